/*
 * Holds a record of a timestamp, size, index, title, subtitle and a list of FileEntry items, and
 * turns it into bytes and back with DataOutputStream and DataInputStream. toBytes writes the
 * fields in a fixed order, then the item count and one UTF label per item. load reads that same
 * order and looks each label up in the ThumbManager to get a FileEntry back, so the two methods
 * must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class CacheRecord {
	
	public long timestamp;
	public int size;
	public int index;
	public String title;
	public String subtitle;
	public Vector items;
	public int status;
	
	public CacheRecord(){
		this.timestamp = System.currentTimeMillis();
		this.items = new Vector();
		// status keeps -1 until load replaces it with the value it is given.
		this.status = -1;
	}
	
	public CacheRecord(int index, int size, String title, String subtitle){
		this();
		this.index = index;
		this.size = size;
		this.title = title;
		this.subtitle = subtitle;
	}
	
	public final void addItem(FileEntry item){
		this.items.addElement(item);
	}
	
	public final void load(byte[] data, int status, ThumbManager store){
		this.status = status;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			this.timestamp = dis.readLong();
			this.size = dis.readInt();
			this.index = dis.readInt();
			this.title = dis.readUTF();
			this.subtitle = dis.readUTF();
			
			int numFiles = dis.readInt();
			
			String filename;
			FileEntry entry;
			for(int a = 0; a < numFiles; a++){
				filename = dis.readUTF();
				// A name the store doesn't know is skipped, so the loaded list can be shorter than
				// numFiles.
				if((entry = store.findByPath(filename)) != null)
					this.addItem(entry);
			}
			
			dis.close();
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public final byte[] toBytes(){
		try {
			FileEntry file;
			String filename;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeLong(this.timestamp);
			dos.writeInt(this.size);
			dos.writeInt(this.index);
			dos.writeUTF(this.title);
			dos.writeUTF(this.subtitle);
			int numFiles = this.items.size();
			dos.writeInt(numFiles);
			
			for(int a = 0; a < numFiles; a++){
				// A null item is written as an empty string, so the count written above still
				// matches the number of labels.
				if((file = (FileEntry) this.items.elementAt(a)) != null)
					dos.writeUTF(file.getLabel());
				else
					dos.writeUTF("");
			}
			
			dos.close();
			baos.close();
			
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when writing throws an IOException; the caller then gets null.
		return null;
	}
}

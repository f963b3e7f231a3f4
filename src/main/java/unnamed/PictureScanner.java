/*
 * Finds files named like fil_<n>_... in a directory through the FileConnection API, keyed by the
 * number between "fil_" and the next underscore. Those modified after a given time are added to a
 * ThumbManager as FileEntry objects. scanDirectory fills the names, sizes and lastModified tables
 * for one directory, then calls processEntries, which drains those tables entry by entry, keeps
 * the highest number in maxIndex and moves lastScanTime forward. refresh rescans a fixed directory
 * from lastScanTime, so only newer files are added, while scan starts from 0 and adds every file.
 */
package unnamed;

import com.dalritia.DebugLog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class PictureScanner{
	
	public int maxIndex;
	private long lastScanTime;
	public ThumbManager store;
	/**
	 * The three tables share their keys: the number taken from each file name.
	 */
	public Hashtable names;
	public Hashtable sizes;
	public Hashtable lastModified;
	public PictureScanner(){
		this.maxIndex = 0;
		this.lastScanTime = 0;
		this.store = null;
		this.names = null;
		this.lastModified = null;
		this.sizes = null;
		this.names = new Hashtable();
		this.lastModified = new Hashtable();
		this.sizes = new Hashtable();
	}
	
	public final void refresh(){
		this.names.clear();
		this.scanDirectory("c:/pictures/dalritia/", this.lastScanTime);
	}
	
	public final void scan(String dir){
		this.scanDirectory(dir, 0);
	}
	
	private void processEntries(String dir, long scanTime){
		DebugLog.logConsole("Start processing files");
		String key = null;
		String filenameName = null;
		long newScanTime = scanTime;
		Enumeration e = this.names.keys();
		while(e.hasMoreElements()){
			FileEntry newEntry;
			key = (String)e.nextElement();
			// The key must be numeric for parseInt; for example, fil_12_a.jpg gives 12.
			int index = Integer.parseInt(key);
        	if(index > this.maxIndex)
        		this.maxIndex = index;
        	// remove rather than get leaves the tables empty for the next scan.
        	filenameName = (String) this.names.remove(key);
        	Long lengthLong = (Long) this.sizes.remove(key);
        	Long lastModifiedTimeLong = (Long) this.lastModified.remove(key);
        	long lastModifiedTime = lastModifiedTimeLong.longValue();
        	// Only files newer than scanTime are added, and newScanTime becomes the newest of
        	// them. For example, scanTime 100 with files at 90, 150 and 120 adds two entries and
        	// sets lastScanTime to 150.
        	if(lastModifiedTime > scanTime){
        		newEntry = new FileEntry(dir + filenameName);
            	newEntry.timestamp = lastModifiedTime;
            	newEntry.size = lengthLong;
                this.store.addItem(newEntry, true);
                
                if(lastModifiedTime > newScanTime)
            		newScanTime = lastModifiedTime;
            }
        } 
        this.lastScanTime = newScanTime;
	}
	// Collects the fil_ entries of a directory with their sizes and modification times, then hands them to processEntries.
	private void scanDirectory(String dir, long scanTime){
		DebugLog.logConsole("TB Processing: " + dir);
		long modTimeLong;
		long fileLength;
		FileConnection fcDir = null;	
		String key = null;
        FileConnection fcFile = null;                       
        if((dir = "file:///" + dir) == null)
        	return; 
        try                               
        {                                                   
        	DebugLog.log("PATH:" + dir);							
        	DebugLog.logConsole("dir = " + dir);
            fcDir = (FileConnection) Connector.open(dir, Connector.READ);

            // scan all the files and add them
            for (Enumeration files = fcDir.list(); files.hasMoreElements();)
            {
                String fName = (String) files.nextElement();
                DebugLog.log(fName);
                if (fName != null)
                {
                	DebugLog.logConsole("File " + fName + " loading.");
                	if(fName.startsWith("fil_")){
	                	fcFile = (FileConnection) Connector.open(dir+fName, Connector.READ);
	                	// For example, fil_12_photo.jpg gives key "12"; a second file with the
	                	// same number overwrites the first in all three tables.
	                	key = fName.substring("fil_".length(), fName.indexOf('_', "fil_".length()));
	                	modTimeLong = fcFile.lastModified();
	                	fileLength = fcFile.fileSize();
	                	
	                	this.names.put(key, fName);
	                	this.sizes.put(key, new Long(fileLength));
	                	this.lastModified.put(key, new Long(modTimeLong));
	                	
	                    fcFile.close();
                	}
                }
            }
            // Runs only once the whole listing has finished without an exception; a security or
            // I/O error skips it quietly.
            this.processEntries(dir, scanTime);
        }
        catch (SecurityException se)
        {
        }
        catch (IOException ioe)
        {
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
            try
            {
                // The directory connection is closed whether or not the scan succeeded.
                if(fcDir != null)
                    fcDir.close();
            }
            catch (Exception e){}
        }

        return;
	}
}

/*
 * Deletes the file at the given connection URL on its own thread when run; a missing file is
 * skipped, and any exception, including on close, is swallowed silently.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileDeleter extends Thread {

	private final String path;
	
	FileDeleter(FileManager source, String file) {
		this.path = file;
	}
	
	public final void run() {
		FileConnection conn = null;
		try {			
			conn = (FileConnection) Connector.open (this.path, Connector.READ_WRITE);
			if (conn.exists()) {
				conn.delete();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e2) {
			}
		}		
	}
}

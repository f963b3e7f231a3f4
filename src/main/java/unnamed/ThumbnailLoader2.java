/*
 * Background thread that opens a captured photo file, records it as owner.currentPage, decodes a
 * scaled snapshot into owner.screen, and reads the image's pixel size. It then either asks for a
 * retake when the size check for the current scan type fails, or shows the accept dialog. The file
 * is opened twice, once for the scaled decode and once for the dimension read. Both success and
 * any exception end with isBusy cleared and a repaint.
 */
package unnamed;

import com.dalritia.DebugLog;
import com.dalritia.MainMIDlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class ThumbnailLoader2  extends Thread {
    
    private final GenericCamera owner;
    private final String path;
    
    ThumbnailLoader2(GenericCamera owner, String path) {
        this.owner=owner;
        
        
        this.path=path;
        
    }
    
    
    /**
     * Pending paints are serviced before the slow file and decode work starts.
     */
    public final void run() {
        // Flush paint queue
        owner.screen.serviceRepaints();
        FileConnection fc=null;
        
        
        // Asks the VM to collect garbage before the large decode; the VM may ignore the request.
        System.gc();
        
        
        try {
            
            fc=(FileConnection)Connector.open(path, Connector.READ);
            DebugLog.debug("found a photo from camera!");
            
            
            owner.currentPage=new ScanItem(path);
            owner.currentPage.setModified(fc.lastModified());
            owner.currentPage.setSize(fc.fileSize());
            
            final InputStream in = fc.openInputStream();
            
            if (owner.callback!=null)  {
                // With a callback the box is based on the content height; a height of 240 gives
                // 180 by 240 in portrait and 320 by 240 in landscape. Without a callback, portrait
                // uses the full screen height and landscape uses the full width and height.
                if (owner.screen.isPortrait())
                    owner.screen.snapshot = ImageDecoder.loadScaledImage(in,
                            owner.screen.getContentHeight()*3/4,
                            owner.screen.getContentHeight(),
                            5);
                else
                    owner.screen.snapshot = ImageDecoder.loadScaledImage(in,
                            owner.screen.getContentHeight()*4/3,
                            owner.screen.getContentHeight(),
                            0);
                
            } else {
                if (owner.screen.isPortrait())
                    owner.screen.snapshot = ImageDecoder.loadScaledImage(in,
                            owner.screen.getHeight()*3/4,
                            owner.screen.getHeight(),
                            5);
                else
                    owner.screen.snapshot = ImageDecoder.loadScaledImage(in,
                            owner.screen.getWidth(),
                            owner.screen.getHeight(),
                            0);
                
                
                
            }
            
            in.close();
            
            // Read image dimensions
            final InputStream din =fc.openInputStream();
            
            final int[] dim = ImageDecoder.readDimensions(din);
            
            din.close();
            
            // The size is set only when exactly two values come back; otherwise width and height
            // stay 0.
            if (dim.length==2) {
                owner.currentPage.setWidth(dim[0]);
                owner.currentPage.setHeight(dim[1]);
            }
            
            // The finally block closes the connection again and ignores any exception from that
            // second close.
            fc.close();
            owner.onReset();
            
            final Vector items = new Vector(1);
            items.addElement(owner.currentPage);
            
            // The new page is checked alone, in a one-element vector, against the minimum size for
            // the file system's scan type.
            if (!MainMIDlet.checkImageSizes(owner.midlet.getFileSystem().getScanType(), items)) {
                
                
                owner.showQuestionMessage(Resources.get("T_ERROR"),
                        MainMIDlet.minSizeMessage(owner.midlet.getFileSystem().getScanType()),
                        GenericCamera.retakeCommand,null);
            } else {
                // The accept dialog is skipped only when a callback exists and its screen is
                // already the current one.
                if (owner.callback==null
                        ||owner.screen.getCurrent()!=owner.callback.getScreen()) {
                    owner.showAcceptDialog();
                    
                    
                }
                
                
                
                
            }
            
            owner.screen.isBusy=false;
            owner.screen.repaint();
            
            owner.screen.serviceRepaints();
            
        } catch (Exception e) {
            
            DebugLog.debug("DalriTiaCamera.loadThumbnail() exception:"+e.getClass());
            owner.showQuestionMessage(Resources.get("T_ERROR"),
                    Resources.get("E_CAMERA_ERROR"),
                    GenericCamera.retakeCommand,null);
            owner.screen.isBusy=false;
            owner.screen.repaint();
        } finally {
            
            if (fc!=null) {
                try {
                    fc.close();
                } catch (Exception ex2) {
                }
                
            }
            
        }
    }
}

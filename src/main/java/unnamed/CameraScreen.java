/*
 * Drives the device camera through a capture video Player and its AMMS controls. initView builds
 * the canvas and overlay once. Unless autoReturn is set, it then creates and realizes the player,
 * looks up the camera, video, snapshot, focus, flash and format controls, configures whichever
 * exist and starts the viewfinder. A capture is handed to a CameraCaptureThread that is started,
 * and the player's SHOOTING_STOPPED event delivers the saved file name into pageName. saveAndSend,
 * stopCamera and prepareSnapshotDirectory all close, null or recreate the shared player field, and
 * a null player sends the next initView down its full setup path.
 */
package unnamed;

import com.dalritia.DebugLog;
import com.dalritia.MainMIDlet;
import com.dalritia.MenuCommands;
import com.dalritia.TutorialController;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.FlashControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.SnapshotControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 *  Provides camera viewfinder.
 */

public final class CameraScreen extends GenericCamera implements PlayerListener {
	
	/**
	 * The controls below are fetched by name from the current player; any of them is null when the
	 * device does not supply it. The static getters at the end of the class pass them to other
	 * classes.
	 */
	private CameraControl cameraControl;
	private FlashControl flashControl;
	private SnapshotControl snapshotControl;
	private FocusControl focusControl;
	private ImageFormatControl formatControl;
	/**
	 * Null before the first setup and after stopCamera or saveAndSend closes it; initView and
	 * prepareSnapshotDirectory both test for null to decide whether to build a new one.
	 */
	private Player player;
	private VideoControl videoControl;
	
    /**
     * Only fills the fields inherited from GenericCamera; the canvas and the player are created
     * later by initView.
     */
    public CameraScreen(MainMIDlet appMidlet) {
    	super.midlet = appMidlet;        
    	super.cameraView = new FooterBar();
        super.thumbnailSizer = new PlainScreen();
        super.pages = new Vector();
    }

    /**
     * Adds currentPage to pages and to the file system and closes the player. Each collected page
     * is then made selected if it is not already, and queued with the thumbnail loader.
     */
    public void saveAndSend(){
        DebugLog.log("Save and Send!");
        // pages is not cleared here, so pages added by earlier calls are walked and enqueued again
        // as well.
        pages.addElement(currentPage);
        midlet.getFileSystem().getFiles().contains(currentPage);
        midlet.getFileSystem().addFile(currentPage, true);
        
        // player is nulled even when close throws, so the next initView rebuilds it instead of
        // reusing a broken instance.
        try {
            player.close();
            player = null;
        }
        catch (Exception ce){
            player = null;
        }
        
        Enumeration e = pages.elements();
        while(e.hasMoreElements()) {
            ScanItem pg = (ScanItem)e.nextElement();
            // Only pages not yet selected are selected, and the thumbnails are re-sorted after
            // each new selection; pages that are already selected are only enqueued.
            if(!midlet.getFileSystem().getSelected().contains(pg)) {
            	midlet.getFileSystem().select(pg);
            	midlet.getFileSystem().sortThumbs();
            }
            midlet.getThumbnailLoader().enqueue(pg);
        }
    }
    
    /**
     * Takes the full setup path when the player or the canvas is missing. Otherwise it takes a
     * short path that shows the existing canvas again and restarts the existing player. Any
     * exception ends at the main menu with its message.
     */
    protected void initView() {
    	currentPage = null;
        pageName = null;
        try {
        	DebugLog.log("Realizing camera");
            if((player == null) || (screen == null)) {
            	// The first call creates the canvas, overlay style and footer. A later call that
            	// has a canvas but no player only resets the thumbnail and the commands.
            	if(screen == null) {
					screen = new CameraCanvas(midlet, this);
					display.setCurrent(screen);
					screen.setFullScreenMode(true);
					
					viewLayout = new MenuScreen();
					viewLayout.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
					viewLayout.setBackgroundColor(0xBBBBBB);
					viewLayout.setBorderColor(0x467F);
					viewLayout.setHighlightColor(0x6F82A2);
					screen.setFooter(cameraView);
					screen.setOverlay(viewLayout);
					//initialize screen.
	            	screen.addItem(thumbnailSizer, true);
	            	DebugLog.log("CameraCanvas opened /n");	
            	}
            	else {
            		updateThumbnail(null);
	                thumbnailSizer.clearCommands();
	                display.setCurrent(screen);
                }
            	// isStarting stays true while the screen is rebuilt. It is cleared once the camera
            	// is running, or on the autoReturn exit below.
            	screen.isStarting = true;
            	display.setCurrent(screen);
            	// With a callback, the callback attaches to the canvas and receives
            	// thumbnailSizer's commands. Without one, the header is reset and the item
            	// attaches itself.
            	if(callback != null) {
            		callback.attach(this, screen);
            		thumbnailSizer.setCommandListener(callback);
            	}
            	else {
            		// Reset the menu
            		screen.setHeader(null);
            		thumbnailSizer.onAttach(screen);
            	}
				
                // In autoReturn mode the method returns before the viewfinder player is created,
                // controls are configured or the player is started. prepareSnapshotDirectory may
                // still create and realize a player when none exists.
                if(autoReturn) {
                	prepareSnapshotDirectory();
                	screen.isStarting = false;
                	setCameraMenu();
                	screen.showItem(thumbnailSizer);
                	screen.setHome(thumbnailSizer);
                	return;
                }
            	else {
			        screen.showItem(thumbnailSizer);
			        screen.setHome(thumbnailSizer);
            	}
                screen.repaint();

            	//set-up camera and listener
	            player = Manager.createPlayer("capture://video");
                player.addPlayerListener(this);
				player.realize();
            	DebugLog.log("Setting controllers");
            	cameraControl = (CameraControl)((Controllable)player).getControl("CameraControl");
            	videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");
        		DebugLog.log("Setting camera controls\n");
        		snapshotControl = (SnapshotControl)((Controllable)player).getControl("javax.microedition.amms.control.camera.SnapshotControl");
        		focusControl =  (FocusControl)((Controllable)player).getControl("javax.microedition.amms.control.camera.FocusControl");
        		flashControl = (FlashControl)((Controllable)player).getControl("javax.microedition.amms.control.camera.FlashControl");
        		formatControl = (ImageFormatControl)((Controllable)player).getControl("javax.microedition.amms.control.ImageFormatControl");
        		
        		if(cameraControl != null){
        			String[] modes = cameraControl.getSupportedExposureModes();
        			DebugLog.log("ExposureModes");
        			if(modes != null) {
	        			for(int i=0; i<modes.length;i++){
	        				DebugLog.log("Mode:"+modes[i]);
	        			}
        			}
        			// The supported still resolutions form a flat array of width and height pairs,
        			// so half its length is the number of resolutions; {640,480,1280,960} gives 2.
        			DebugLog.log("Resolution count:"+cameraControl.getSupportedStillResolutions().length/2);
        			// setStillResolution takes an index into that list of pairs, and
        			// findBestResolution returns the index of the largest one.
        			int res = findBestResolution();
        			cameraControl.setStillResolution(res);
        		}
        		else {
        			DebugLog.debug("CameraControl is null.");
        		}
        		
        	    if(flashControl != null) {
	        		DebugLog.log("Flashcontrol: ");
	        		flashControl.setMode(1);
        	   	} else {
        			DebugLog.log("flash control failed");
        		}
        		// Without a snapshot control, no file suffix or save directory is configured here.
        		if(snapshotControl != null) {
        			prepareSnapshotDirectory();
	        	}
        		int format;
        		if(formatControl != null) {
        			DebugLog.log("Image format control");
        			formatControl.setFormat("image/jpeg");
        			// Each parameter is set in its own try, so an unsupported one raises
        			// IllegalArgumentException without keeping the other from being set.
        			try {
        				formatControl.setParameter("version type", "JPEG");
        			}
        			catch (IllegalArgumentException e){
        				DebugLog.log("Unable to set JPEG Param");
        			}
        			try {
        				formatControl.setParameter("quality", 99);
        			}
        			catch (IllegalArgumentException e){
        				DebugLog.log("Unable to set JPEG Quality Param");
        			}
        			// format only receives the estimated image size, which is logged.
        			format = formatControl.getEstimatedImageSize();
        			DebugLog.log("Est size:"+format);
        		}

        		// Set the camera to macro mode.
        		if (focusControl != null) {
					// If macro mode cannot be set, this is only logged and setup continues.
					try {
	        			focusControl.setMacro(true);
					}
					catch (Exception e) {
						DebugLog.log("Unable to set macro to "+true);
					}
        		}

                if(focusControl != null) {
        			DebugLog.log("Macro Supported:"+focusControl.isMacroSupported());
        			DebugLog.log("Min focus (mm):"+focusControl.getMinFocus());
	        	}
                else {
                	DebugLog.log("No focus control.");
                }
                
	            DebugLog.log("Starting mPlayer");            
	            // The canvas receives the video control before the player starts, and the video is
	            // made visible only after the rest of the setup has run.
	            screen.initDisplay(videoControl);
	            player.start();

                // Outside autoReturn, the snapshot control is run once through start, unfreeze and
                // stop with file prefix fil_<pageIndex>_, so pageIndex 3 gives fil_3_. Any
                // exception here is logged and setup carries on.
                try {
                	if(!autoReturn) {
                		snapshotControl.setFilePrefix("fil_"+pageIndex+"_");
                		snapshotControl.start(-1);
                		snapshotControl.unfreeze(false);
                		snapshotControl.stop();
                	}
                }
                catch(Exception e){
                	DebugLog.log("Trigger permissions exception");
                }
                setCameraMenu();
                screen.showItem(thumbnailSizer);
            	screen.isStarting = false;
            	videoControl.setVisible(true);
            	screen.repaint();
            } else {
            	// Here both the player and the canvas exist. The commands are rebuilt and the
            	// canvas is painted synchronously with serviceRepaints before the player restarts.
            	DebugLog.log("showCamera - short");
            	display.setCurrent(screen);
            	if(player != null) {
            		player.realize();
            	}
            	updateThumbnail(null);
               	thumbnailSizer.clearCommands();
               	// Chooses back or cancel from needsCleanup, the same rule setCameraMenu uses when
               	// there is no callback.
               	if(needsCleanup) {
               		thumbnailSizer.addCommand(backCommand);
               	}
               	else {
               		thumbnailSizer.addCommand(cancelCommand);
               	}
               	thumbnailSizer.addCommand(captureCommand);
               	screen.repaint();
               	screen.serviceRepaints();
               	if(player != null) {
               		player.start();
               	}
            }
        } catch(IOException ioe) {
        	midlet.showMainMenu();
            midlet.showErrorText(ioe.getMessage());
            DebugLog.log("IOE: "+ioe.getMessage());
        } catch(MediaException me) {
        	midlet.showMainMenu();
            midlet.showErrorText(me.getMessage());
            DebugLog.log("ME: "+me.getMessage());
        }
        catch(Exception e) {
			midlet.showMainMenu();
            midlet.showErrorText(e.getMessage());
            DebugLog.log("E: "+e.getMessage());
        }
    }
   
    /**
     * Passes a fixed focus value to the focus control when one exists. A failure sends the user to
     * the main menu with the error text; onStop works the same way with a different value.
     */
    public void onStart() {
    	if(focusControl != null) {
			try {
				focusControl.setFocus(-1000);
			}
			catch(Exception e) {
				midlet.showMainMenu();
				midlet.showErrorText(e.getMessage());	
			}
    	}
    }
    
    public void onStop() {
    	if(focusControl != null) {
			try {
				focusControl.setFocus(-1005);
			}
			catch(Exception e) {
				midlet.showMainMenu();
				midlet.showErrorText(e.getMessage());	
			}
    	}
    }
    
    /**
     * currentPage and pageName are cleared before the capture thread starts, so discardCurrentPage
     * cannot delete the previous shot's file. playerUpdate fills pageName in again when the new
     * file is reported.
     */
    public void capturePhoto() {
    	System.out.println("DalriTiaCamera.capture()");
    	currentPage = null;
        pageName = null;
        CameraCaptureThread capture = new CameraCaptureThread(this);
        capture.start();
    }
    
    /**
     * Stores the value plus one, so page 0 gives file prefix fil_1_ in initView.
     */
    public void setPageIndex(int i) {
    	pageIndex = i+1;
    }
    
    public void discardCurrentPage() {
    	// A null pageName means no file has been saved yet, so there is nothing to delete.
    	if(pageName != null) {
			midlet.getFileSystem().deleteFile(pageName);
    	}
    }
     
   /**
    * Returns at once when there is no player. Otherwise the field is nulled even if close throws,
    * so the next initView takes the full setup path.
    */
   public void stopCamera() {
	try {
		if(player == null) return;
		player.close();
		player = null;
	} catch (Exception e){
		player = null;
	}
    }
    
    /**
     * Every event is ignored in autoReturn mode. For STORAGE_ERROR, the storage question appears
     * only when the event data is a non-blank file name. For SHOOTING_STOPPED, the event data is
     * the saved file name, kept for discardCurrentPage; any other event is only logged.
     */
    public void playerUpdate(Player mPlayer, String msg, Object error){
    	if(autoReturn) return;
		String file;
    	DebugLog.debug("Player Event: "+msg);
    	if("STORAGE_ERROR".equals(msg)){
    		DebugLog.debug("Error on file:"+(String)error);
    		if(error != null && ((String)error).trim().length() > 0) {
	            showQuestionMessage(Resources.get("T_ERROR"),
	            		Resources.get("E_NOT_ENOUGH_STORAGE"), 
		                               null, backCommand);
    		}
			return;
		}
		else if("SHOOTING_STOPPED".equals(msg)){
			DebugLog.debug("Saved file:"+(String)error);
			file = (String)error;
			pageName = file;
		}
		else if("error".equals(msg)){
			DebugLog.debug("Player Error: "+(String)error);
		}
	}
    
   /**
    * Recreates the player if it is closed, sets the .jpg suffix and works out the directory from
    * the stored setting or from the snapshot default. It creates that directory if it is missing
    * and then points the snapshot control at it.
    */
   private void prepareSnapshotDirectory() {
    	String dir = midlet.getSettings().getSaveLocation(); // Saved directory
    	
    	if(player == null) {
	        try {
	        	// Recreate the player in case it was closed.
	        	player = Manager.createPlayer("capture://video");
	            player.addPlayerListener(this);
				player.realize();
				if(snapshotControl == null) {
					snapshotControl = (SnapshotControl)((Controllable)player).getControl("javax.microedition.amms.control.camera.SnapshotControl");
				}
	        }
	        catch(Exception ex) {
	        	ex.printStackTrace();
	        }    		
    	}
        if(snapshotControl != null) {
        	// Save snapshots with a .jpg suffix
        	snapshotControl.setFileSuffix(".jpg");
        	DebugLog.debug("Saved camera location:"+dir);

    		// If we don't have a setting yet, save the default.
    		boolean saveDir = false;
        	// Without a stored location, the snapshot default plus "dalritia/" is used; it is saved
        	// only after the directory exists.
        	if (dir == null) {
        		// Without a stored setting, a fixed subfolder is appended to the snapshot
        		// control's own default directory. It is written to the settings only after the
        		// directory opens without error.
        		DebugLog.log("directory is not set.");
       			dir = snapshotControl.getDirectory();
            	dir += "dalritia/";
            	saveDir = true;
        	}
    		DebugLog.log("Snapshot Directory: "+dir+"\n");
    		
            FileConnection fc = null;
            // Create the directory on the device if needed
            try {
            	// If ANY exception happens, catch it, notify the user, close the FC, and return
	            fc = (FileConnection)Connector.open("file://"+dir, Connector.READ_WRITE);
	            // mkdir runs only when the directory is missing, so an existing directory is
	            // reused as it is.
	            if (!fc.exists()){
	                fc.mkdir();
	                DebugLog.log("First time: Directory created \n");
	            }
            	DebugLog.debug("Set-up snapshot directory");
            	
            	// Save the default directory to device settings
            	if(saveDir){
            		midlet.getSettings().setSaveLocation(dir);
            	}
            }
            catch (Exception e){
            	DebugLog.log("Exception type:"+e.getClass());
            	DebugLog.log("CameraException (setting up snapshotControl): "+e.getMessage());
                midlet.showMainMenu();
                midlet.showErrorText(e.getMessage());
                // This return skips setDirectory, so after a failure the snapshot control keeps
                // whatever directory it had before. The finally block still closes the connection.
                return;
            }
            finally {
            	try {
            		if(fc != null) {
            			fc.close();
            		}
                }catch(Exception e){DebugLog.log("FC Exception");}
            }

        	DebugLog.debug("snapshotControl.setDirectory()");
        	// Attempt to set the directory on the snapshotControl
            snapshotControl.setDirectory(dir);
            DebugLog.debug("snapshotControl.setDirectory() done");
	    }
    }
	
	/**
	 * Returns -1 without a camera control. Otherwise it returns the index of the pair with the
	 * largest width times height; i<<1 is the pair's first slot. For {640,480,1600,1200,1280,960}
	 * the areas are 307200, 1920000 and 1228800, so the result is 1. The strict comparison keeps
	 * the earlier index on a tie.
	 */
	private int findBestResolution() {
		if(cameraControl == null) {
			return -1;
		}

		int count = cameraControl.getSupportedStillResolutions().length/2;
		DebugLog.log("Resolution count:"+count);
		DebugLog.log("Res0:"+cameraControl.getSupportedStillResolutions()[0]);
		int size, maxIdx = 0, max = 0;
		int[] resolutions = cameraControl.getSupportedStillResolutions();
		for(int i = 0; i < count; i++) {
			size = resolutions[(i<<1)]* resolutions[(i<<1)+1];
    		DebugLog.debug("Res: "+resolutions[(i<<1)] +"x"+ resolutions[(i<<1)+1]);
			if(size > max) {
				max = size;
				maxIdx = i;
			}
		}
		return maxIdx;
	}
    /**
     * Only adds commands and never clears them. With a callback, the tutorial capture and return
     * commands are added; otherwise back or cancel is chosen by needsCleanup, followed by capture.
     */
    private void setCameraMenu() {
    	if(callback != null) {
    		thumbnailSizer.addCommand(TutorialController.captureCommand);
    		thumbnailSizer.addCommand(TutorialController.returnCommand);
    	}
    	else {
			if(needsCleanup) {
				thumbnailSizer.addCommand(backCommand);
			}
			else {
				thumbnailSizer.addCommand(cancelCommand);
			}
    		thumbnailSizer.addCommand(captureCommand);
    	}
	}

	/**
	 * Clears the commands and rebuilds them. In callback mode the tutorial navigation commands are
	 * added and result code 2 is reported to the callback. Otherwise reset commands are chosen by
	 * needsCleanup.
	 */
	protected void onReset() {
        thumbnailSizer.clearCommands();
        if(callback != null) {
			thumbnailSizer.addCommand(TutorialController.previousCommand);
			thumbnailSizer.addCommand(TutorialController.advanceCommand);
			callback.onResult(2);
    	}
        else if(needsCleanup) {
	    	thumbnailSizer.addCommand(MenuCommands.resetCleanupCommand);
        }
        else{
       		thumbnailSizer.addCommand(MenuCommands.resetCommand);	
       		thumbnailSizer.addCommand(cancelCommand);
        }
	        
	}

	/**
	 * These package-level getters return the camera's current objects. Any of them may be null and
	 * is replaced whenever the player is rebuilt.
	 */
	static VideoControl getVideoControl(CameraScreen camera) {
		return camera.videoControl;
	}

	static CameraControl getCameraControl(CameraScreen camera) {
		return camera.cameraControl;
	}

	static SnapshotControl getSnapshotControl(CameraScreen camera) {
		return camera.snapshotControl;
	}

	static Player getPlayer(CameraScreen camera) {
		return camera.player;
	}
 }

package unnamed;

import com.dalritia.MainMIDlet;

import java.io.IOException;

import javax.microedition.amms.control.FormatControl;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.FlashControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.SnapshotControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

/**
 * This class represents the Camera for the application. Here we will work with
 * Snapshot and the Video Controllers.
 * 
 */
public final class CameraController implements CommandListener {

    /**
     * File index.
     */
    // A simple counter to add to image names.
    public int fileIndex = 0;

    /**
     * Controls the camera settings such as still resolution.
     */
    private CameraControl cameraControl;
    /**
     * Controls the flashlight in the camera.
     */
    private FlashControl flashControl;
    /**
     * Controls the snapshot functionality in the camera.
     */
    private SnapshotControl snapshotControl;
    /**
     * Controls the focus of the camera.
     */
    private FocusControl focusControl;
    /**
     * Controls the format of the image taken.
     */
    private ImageFormatControl imageFormatControl;
    /**
     * Video controller for the camera.
     */
    private VideoControl videoControl;
    /**
     * Used to hold the player.
     */
    private Player player;

    /**
     * Exit the application.
     */
    private Command exitCommand;
    /**
     * Returns to the main menu.
     */
    private Command backCommand;
    /**
     * Show the camera of the MIDP device.
     */
    private Command cameraCommand;
    /**
     * Commands the capture of a snapshot from the camera.
     */
    private Command captureCommand;

    /**
     * Used to keep track of the current display on the screen.
     */
    private Display display;
    /**
     * The application's midlet.
     */
    private MainMIDlet midlet;
    /**
     * Draws the camera view on the screen.
     */
    private CameraCanvas cameraCanvas;
    /**
     * Indicates if a snapshot has been taken from the camera.
     */
    private boolean captured = false; // not captured image

    /**
     * Load the controller for the camera.
     * 
     * @param midlet
     *            The application's midlet.
     */
    public CameraController(MainMIDlet midlet) {
        this.midlet = midlet;
        // The commands are created once and kept, because commandAction recognises them by
        // identity (c == backCommand).
        exitCommand = new Command(Resources.get("C_EXIT"), Command.EXIT, 0);
        cameraCommand = new Command(Resources.get("C_CAMERA"), Command.SCREEN, 0);
        backCommand = new Command(Resources.get("C_BACK"), Command.BACK, 0);
        captureCommand = new Command(Resources.get("C_CAPTURE"), Command.SCREEN, 0);
    }

    /**
     * <p>
     * Resumes the camera. The captured flag is reset to false.
     * </p>
     * 
     */

    public final void resume() {
        // Clearing captured means leaving the camera without a new capture does not make the
        // midlet reload it.
        this.captured = false;

        // display must be set before the first startCamera, because creating the player calls
        // display.setCurrent.
        if (midlet != null) {
            display = Display.getDisplay(midlet);
        }

        startCamera();
    }

    /**
     * Event handler. Handles a command from the current display.
     * 
     * @param c
     *            The command.
     * @param disp
     *            The current screen.
     */
    public final void commandAction(Command c, Displayable disp) {

        // Any EXIT-type command leaves the camera, not only exitCommand.
        if ((c.getCommandType() == Command.EXIT) || (c == backCommand)
                || (c == exitCommand)) {
            /*
             * Close the player and go back to the main menu.
             */

            Logger.log("Back/Exit action on Camera.");

            // player is nulled on both paths so the next startCamera builds a new player and
            // canvas; if player is already null the NullPointerException lands in the catch.
            try {
                player.close();
                player = null;
            } catch (Exception e) {
                player = null;
            }

            if (midlet != null) {
                // reloadCamera is called only after a capture in this session, and before the main
                // menu is shown.
                if (this.captured) {

                    midlet.reloadCamera();
                }
                midlet.showMainMenu();

            }
        } else if (c == cameraCommand) {
            // Load the camera view again.

            Logger.log("\nShowing camera");
            // player and cameraCanvas already exist here, so startCamera takes the short path and
            // restarts the preview that capture() stopped.
            cameraCanvas.loadThumbnail((String) null, (String) null);
            startCamera();

        } else if (c == captureCommand) {
            capture();
        }
    }

    /**
     * Starts the camera. Errors are reported to the midlet.
     * 
     */
    public final void startCamera() {

        // No exception leaves this method: every failure returns to the main menu and shows the
        // message.
        try {

            getIdlePlayer();

        } catch (IOException ioe) {
            midlet.showMainMenu();
            midlet.showError(ioe.getMessage());
            Logger.log(ioe.getMessage());
        } catch (MediaException mee) {
            midlet.showMainMenu();
            midlet.showError(mee.getMessage());
            Logger.log(mee.getMessage());
        } catch (Exception e) {
            midlet.showMainMenu();
            midlet.showError(e.getMessage());
            Logger.log(e.getMessage());
        }
    }

    /**
     * <p>
     * Camera is turned on if it is not already on
     * </p>
     * 
     * @throws Exception
     */
    private void getIdlePlayer() throws IOException, Exception {
        Logger.log("Realizing camera");

        // Short path: reuse the existing player and canvas and only restart the preview.
        if ((this.player != null) && (cameraCanvas != null)) {
            Logger.log("showCamera - short");

            player.realize();
            // The command that capture() added to come back here is dropped before the preview
            // restarts.
            cameraCanvas.loadThumbnail((String) null, (String) null);
            ((Displayable) cameraCanvas).removeCommand(cameraCommand);
            player.start();

        } else {

            // Controls can only be read from a realized player, so realize() must come before any
            // getControl call.
            player = Manager.createPlayer("capture://video"); 
            player.realize();

            Logger.log("Setting controllers");

            cameraControl = (CameraControl)
            ((Controllable) player).getControl("CameraControl");

            videoControl = (VideoControl) ((Controllable) player)
                    .getControl("VideoControl");
            // The canvas is built from videoControl and shown before the remaining controls are
            // read.
            cameraCanvas = new CameraCanvas(this, videoControl);
            
            

            ((Displayable) cameraCanvas).addCommand(backCommand);
            ((Canvas) cameraCanvas).setCommandListener(this);
            Logger.log("CameraCanvas opened /n");
            display.setCurrent(cameraCanvas);
            Logger.log("Setting camera controls /n");

            // Each of these four controls may be null when the device does not offer it; every use
            // in this method checks for null.
            snapshotControl = (SnapshotControl) ((Controllable) player)
                    .getControl("javax.microedition.amms.control.camera.SnapshotControl");
            focusControl = (FocusControl) ((Controllable) player)
                    .getControl("javax.microedition.amms.control.camera.FocusControl");
            flashControl = (FlashControl) ((Controllable) player)
                    .getControl("javax.microedition.amms.control.camera.FlashControl");
            imageFormatControl = (ImageFormatControl) ((Controllable) player)
                    .getControl("javax.microedition.amms.control.ImageFormatControl");

            // ////////////////////////////////////////7
            // Camera control.
            // Log the supported exposure modes.
            if (cameraControl != null) {
                String[] modes = cameraControl.getSupportedExposureModes();

                Logger.log("ExposureModes");
                if (modes != null) {
                    for (int i = 0; i < modes.length; i++) {
                        Logger.log("Mode:" + modes[i]);
                    }
                }
            }

            // Set off on the flashcontrol.
            if (flashControl != null) {
                Logger.log("Flashcontrol : ");
                flashControl.setMode(1);
                Logger.log("Off: " + flashControl.getMode() + "\n");

            } else {
                Logger.log("failed");
            }
            // ////////////////////////////////////////7
            /*
             * ------Images setup-------
             */
            // Snapshot.
            if (snapshotControl != null) {

                // Snapshots are saved in a "dalritia/" folder inside the device's default snapshot
                // directory.
                snapshotControl.setFileSuffix(".jpg");
                String dir = snapshotControl.getDirectory();
                String scanRdir = dir + "dalritia/";
                Logger.log("Snapshot Directory: " + scanRdir + "\n");
                FileConnection fc = null;
                try {
                    // READ_WRITE mode is needed for mkdir.
                    fc = (FileConnection) Connector.open("file:///" + scanRdir,
                            Connector.READ_WRITE);
                    if (!fc.exists()) { // First time.
                        fc.mkdir();
                        Logger.log("First time: Directory created \n");
                    }
                    
                    
                } catch (Exception e) {
                    Logger.log("\nCameraException" + e.getMessage());
                    midlet.showMainMenu();
                    midlet.showError(e.getMessage());
                    
                }
                finally {
                	// The connection is closed on every path; a failure to close is only logged.
                	try{
                		if(fc != null){fc.close();}
                    } catch (Exception e) {
                    	Logger.log("FC Exception");
                    }
                }
                // This runs even when opening or creating the folder failed, after that error has
                // been shown.
                snapshotControl.setDirectory(scanRdir);
            }
        

            // ///////////////////////////////////////////////////
            if (imageFormatControl != null) {
                Logger.log("Image format control");
                ((FormatControl) imageFormatControl).setFormat("image/jpeg");
                ((FormatControl) imageFormatControl).setParameter(
                        "version type", "JPEG");
                ((FormatControl) imageFormatControl).setParameter("quality",
                        99);
                // Logged only; the estimate does not change any later setting.
                int estSize = imageFormatControl.getEstimatedImageSize();
                Logger.log("Est size:" + estSize);
            }

            // ///////////////////////////////////////////////////

            // Macro.
            setMacro(true);

            // Print the focus controls info.
            if (focusControl != null) {
                Logger.log("Macro Supported:" + focusControl.isMacroSupported());
                Logger.log("Min focus (mm):" + focusControl.getMinFocus());
            } else {
                Logger.log("No focus control.");
            }

            // //////////////////////////////////////////////////

            Logger.log("Starting mPlayer");
            // The canvas is initialised before the preview starts.
            cameraCanvas.initCamera();
            player.start();

            // Reached only when a new player is created, so the permission check runs once per
            // player.
            checkSnapshotPermission();
        }
    }

    /**
     * Sets the camera focus to the value -1000.
     */
    public final void focusNear() {
        if (focusControl != null) {
            try {
                focusControl.setFocus(-1000);
            } catch (Exception e) {
                midlet.showMainMenu();
                midlet.showError(e.getMessage());
            }
        }
    }

    /**
     * Enable or disable camera's macro setting.
     * @param aMacro <code>true</code> for macro mode, <code>false</code> otherwise.
     */
    private void setMacro(boolean aMacro) {
        if (focusControl != null) {
            try {
                focusControl.setMacro(aMacro);
            } catch (Exception e) {
                midlet.showMainMenu();
                midlet.showError(e.getMessage());
            }
        }
    }

    /**
     * Sets the camera focus to the value -1005.
     */
    public final void focusFar() {
        if (focusControl != null) {
            try {
                focusControl.setFocus(-1005);
            } catch (Exception e) {
                midlet.showMainMenu();
                midlet.showError(e.getMessage());
            }
        }

    }

    /**
     * Capture an image from the camera.
     */

    public final void capture() {
        try {
            // Any failure, including an empty resolution list at the [0] read, ends in the catch
            // and returns to the main menu.
            Logger.log("Resolution count:"
                    + cameraControl.getSupportedStillResolutions().length);
            Logger.log("Res0:"
                    + cameraControl.getSupportedStillResolutions()[0]);

            // Index 4, or the last pair on a camera with fewer resolutions.
            cameraControl.setStillResolution(Math.min(4, cameraControl.getSupportedStillResolutions().length / 2 - 1));
            
            // The prefix uses fileIndex before it is raised below: fileIndex 3 gives "fil_3_" and
            // leaves 4.
            snapshotControl.setFilePrefix("fil_" + fileIndex + "_");
            // -1 is SnapshotControl.FREEZE_AND_CONFIRM: the frame stays frozen until unfreeze, and
            // unfreeze(true) saves it; stop() then ends the snapshot.
            snapshotControl.start(-1);
            snapshotControl.unfreeze(true);
            snapshotControl.stop();
            // Load the thumbnail resulted from the
            // previous Snapshot operation
            cameraCanvas.loadThumbnail("file:///" + snapshotControl.getDirectory(),
                    snapshotControl.getFilePrefix());
            fileIndex++;
            // The preview stays stopped until cameraCommand restarts it.
            player.stop(); // Stop playing the video.

            // Makes a later Back/Exit call reloadCamera.
            this.captured = true; // Captured.
            
            ((Displayable) cameraCanvas).removeCommand(captureCommand);
            ((Displayable) cameraCanvas).addCommand(cameraCommand);
            ((Canvas) cameraCanvas).repaint();

        } catch (Exception e) {
            midlet.showMainMenu();
            midlet.showError(e.getMessage());
        }

    }

    /**
     * <p>
     * setFileIndex to set index of images 
     * </p>
     * @param i
     */
    public final void setFileIndex(int i) {
        // Stores the index after i, so passing the last used index gives a new name: 7 makes the
        // next prefix "fil_8_".
        this.fileIndex = i + 1;
    }
    
    
    /**<p>
     * Informal check for Snapshot Permission.
     * If the permission is not granted, a snapshot is started and unfrozen
     * to trigger the permission dialogue.
     * </p>
     */
    private void checkSnapshotPermission()
    {
        String permission = "javax.microedition.media.control.VideoControl.getSnapshot";
        // checkPermission returns 1 for allowed, 0 for denied and -1 when the user would be asked;
        // every value but 1 takes the trigger path.
        if (((MIDlet) midlet).checkPermission(permission) == 1)
            Logger.log("Camera permission granted!");
        else {
            // Trigger the permission dialogue; not repeated if the user denies.
            try {
                // Same snapshot sequence as capture(), but unfreeze(false) discards the frame and
                // fileIndex is not advanced.
                snapshotControl.setFilePrefix("fil_" + fileIndex + "_");
                snapshotControl.start(-1);
                snapshotControl.unfreeze(false);
                snapshotControl.stop();
            } catch (Exception e) {
                Logger.log("Trigger permissions exception");
            }

        }
    }
    
}

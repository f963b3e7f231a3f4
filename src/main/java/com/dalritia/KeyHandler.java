/*
 * Routes key presses from the canvas to midlet commands according to which screen is current.
 * onResult returns true when the key was consumed and false when it should fall through to normal
 * handling. On the thumbnail grid, raw key codes are checked first (pound zooms, star opens help,
 * 1002 asks to delete), then the FIRE game action uploads a marked image or selects the current
 * one. On the main menu only 1005 is swallowed. On any other home screen, star opens help.
 */
package com.dalritia;

import javax.microedition.lcdui.Canvas;

import unnamed.ResultCallback;

final class KeyHandler extends ResultCallback
{
    private final MainMIDlet midlet;
    
    KeyHandler(MainMIDlet midlet)
    {
        this.midlet = midlet;
    }
    
    
    public final boolean onResult(int keyCode)
    {
        DebugLog.debug("Action Key:" + keyCode);
        DebugLog.debug("Active:" + MainMIDlet.getCanvas(midlet).getCurrent());
        DebugLog.debug("Main:" + MainMIDlet.getCanvas(midlet).getHome());
        // Keys handled while the thumbnail grid is shown
        if(MainMIDlet.getCanvas(midlet).getCurrent() == MainMIDlet.getGallery(midlet) && MainMIDlet.getGallery(midlet) != null && MainMIDlet.isGridInitialized(midlet))
        {
            
        switch(keyCode) {
        case Canvas.KEY_POUND:
            // Zoom and delete are skipped on an empty file list, but the key still counts as
            // consumed.
            if(midlet.fileSystem.getFileCount() > 0){
                midlet.commandAction(MenuCommands.selectZoomCommand, MainMIDlet.getCanvas(midlet));
            }
            return true;
        case Canvas.KEY_STAR:
            midlet.commandAction(MenuCommands.helpCommand, MainMIDlet.getCanvas(midlet));
            return true;
        case 1002: // Delete key
            if(midlet.fileSystem.getFileCount() > 0)
                midlet.confirmDelete();
            return true;
        }

        // Reached only when no raw code above matched.
        switch(MainMIDlet.getCanvas(midlet).getGameAction(keyCode)) {
        case Canvas.FIRE:
                // A marked selection goes to uploadCommand; otherwise the current image is
                // selected, and on a first run uploadMenuCommand follows.
                if(midlet.fileSystem.getFileCount() > 0 && midlet.fileSystem.isMarked(MainMIDlet.getGallery(midlet).getSelectedIndex()) ) {
                    midlet.commandAction(MenuCommands.uploadCommand, MainMIDlet.getCanvas(midlet));
                } else {
                    if(midlet.fileSystem.getFileCount() > 0 ) {
                        boolean selected = midlet.selectCurrentImage(true);
                        // The upload menu follows only when selection actually succeeded on a
                        // first run; SplashScreen clears firstTime in debug mode.
                        if(selected && midlet.firstTime)
                            midlet.commandAction(MenuCommands.uploadMenuCommand, null);
                    }
                }
                return true;
        default:
            break;
        }
        } else if(MainMIDlet.getCanvas(midlet).getCurrent() == MainMIDlet.getMainMenuForm(midlet) && MainMIDlet.getMainMenuForm(midlet) != null) {
            // Code 1005 is consumed on the main menu with no action, which keeps it from reaching
            // the default handling.
            if(keyCode == 1005) {
                return true;
            }
        } else if(keyCode == Canvas.KEY_STAR && MainMIDlet.getCanvas(midlet).getHome().equals(MainMIDlet.getCanvas(midlet).getCurrent())) {
            midlet.commandAction(MenuCommands.helpCommand, MainMIDlet.getCanvas(midlet));
            return true;
        }
        // Keys on the grid that match neither switch also arrive here and are reported as not
        // handled.
        return false;
    }
}

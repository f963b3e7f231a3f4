/*
 * Runs the slow start-up work off the UI thread. It loads the image files into the gallery, wires
 * the gallery's commands and title, and refreshes whichever screen is home. It then sets up
 * pending uploads and menu counts, and marks the midlet ready under its lock, waking any waiting
 * thread. The gallery spinner stops only after all of that is done.
 */
package com.dalritia;

import unnamed.Resources;

final class InitThread extends Thread
{
    private final String[] files;
    private final MainMIDlet target;
    private final MainMIDlet midlet;

    InitThread(MainMIDlet midlet, String files[], MainMIDlet target)
    {
	super();
	this.midlet = midlet;
	this.files = files;
	this.target = target;
    }

    public final void run()
    {
	DebugLog.log("TS init files:" + System.currentTimeMillis());
	MainMIDlet.loadImages(midlet, files);
	DebugLog.log("TS init grid:" + System.currentTimeMillis());
	MainMIDlet.getGallery(midlet).setCommandListener(target);
	MainMIDlet.getGallery(midlet).setTitle(Resources.getString("T_MARK_PICTURES"));
	
	// Only a gallery that is already home is redrawn in full; otherwise just its commands are
	// updated, ready for when it is shown.
	if(MainMIDlet.getCanvas(midlet).getHome() == MainMIDlet.getGallery(midlet))
	{
	    DebugLog.debug("Refreshing Gallery Screen");
	    
	    midlet.showPhotoGrid();
	}
	else{
	    midlet.updateGridCommands();
	}
	MainMIDlet.initPending(midlet);
	midlet.updateMenuCounts();
	if(MainMIDlet.getCanvas(midlet).getHome() == MainMIDlet.getMainMenuForm(midlet))
	{
	    // serviceRepaints blocks until the queued repaint is painted, so the main menu shows the
	    // new counts before ready is published.
	    MainMIDlet.getCanvas(midlet).repaint();
	    MainMIDlet.getCanvas(midlet).serviceRepaints();
	}
	// Ready is set and notifyAll called inside the same monitor, so a thread waiting on this lock
	// wakes only once the gallery and menus are set up.
	synchronized(MainMIDlet.getLock(midlet))
	{
	    MainMIDlet.setReady(midlet, true);
	    MainMIDlet.getLock(midlet).notifyAll();
	}
	MainMIDlet.getGallery(midlet).stopSpinner();
		    
	DebugLog.debug("initFileSystem() done!");
    }
}

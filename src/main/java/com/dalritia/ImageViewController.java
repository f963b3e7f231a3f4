/*
 * Shows one photo on a TiledImageCanvas and cycles it through zoom levels. setImage stores the
 * photo, resets the zoom index and picks the level array by pixel count. show then takes the
 * Display from the midlet, puts the canvas up and applies the current level. The zoom command
 * steps to the next level, while back and help clear the canvas's busy flag and return to the
 * photo grid. show must run before the zoom command, because showCanvas relies on the display that
 * show sets.
 */
package com.dalritia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.Resources;
import unnamed.ScanItem;

/**
 * The zoomed view of one photo: shows it on a TiledImageCanvas and steps through the zoom levels
 * that suit its size.
 */
public final class ImageViewController implements CommandListener
{
	private TiledImageCanvas canvas;
	private Display display;

	public Command backCommand;
	public Command zoomCommand;
	public Command helpCommand;

	public MainMIDlet midlet;

	/**
	 * setImage picks one of these arrays by pixel count; zoomNext cycles through the chosen one.
	 */
	private int[] fitZoomLevels = new int[] { 0 };
	private int[] mediumZoomLevels = new int[] { 0, 1 };
	private int[] fullZoomLevels = new int[] { 0, 1 };
	private int[] largeZoomLevels = new int[] { 0, 2, 1 };

	/**
	 * Holds fullZoomLevels until setImage chooses another array.
	 */
	public int[] activeZoomLevels = fullZoomLevels;

	private int zoomIndex = 0;
	private ScanItem currentImage;

	public ImageViewController(MainMIDlet m)
	{
		this.midlet = m;
		canvas = new TiledImageCanvas(this);

		zoomCommand = new Command(Resources.get("C_ZOOM"), Command.SCREEN, 0);
		backCommand = new Command(Resources.get("C_BACK"), Command.BACK, 0);
		helpCommand = new Command(Resources.get("C_HELP"), Command.BACK, 0);
	}

	public final void show()
	{
		if (midlet != null) { display = Display.getDisplay(midlet); }
		showCanvas();
		canvas.zoomTo(activeZoomLevels[zoomIndex]);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == backCommand)
		{
			canvas.setBusy(false);
			if (midlet != null) { midlet.showPhotoGrid(); }
		}
		else if (c == zoomCommand)
		{
			zoomNext();
			showCanvas();
		}
		else if (c == helpCommand)
			{
			canvas.setBusy(false);
			if (midlet != null)
			{
				midlet.showPhotoGrid();
				midlet.showHelp();
			}
		}
	}

	public final void setImage(ScanItem img)
	{
		currentImage = img;
		zoomIndex = 0;
		// Example: 1600 x 1200 = 1,920,000 pixels gives largeZoomLevels, and 640 x 480 = 307,200
		// pixels gives mediumZoomLevels.
		canvas.setImageSource(img);
		// choose the zoom levels by the pixel count of the image
		if ((img.getWidth() * img.getHeight()) >= 1920000) { activeZoomLevels = largeZoomLevels; }
		else if((img.getWidth() * img.getHeight()) >= 981552) { activeZoomLevels = fullZoomLevels; }
		else if((img.getWidth() * img.getHeight()) >= 307200) { activeZoomLevels = mediumZoomLevels; }
		else { activeZoomLevels = fitZoomLevels; }
	}

	private void showCanvas()
	{
		if (canvas == null) { canvas = new TiledImageCanvas(this); }
		canvas.setImageSource(currentImage);
		canvas.setCommandListener(this);
		DebugLog.log("PanZoomCanvas opened /n");
		// display is null until show has run.
		display.setCurrent(canvas);
	}

	public final void zoomNext()
	{
		DebugLog.log("\nZooming");
		int ind = zoomIndex;

		// A one-level array such as fitZoomLevels keeps the index at 0, so no zoom happens.
		if (activeZoomLevels.length > 1)
		{
			zoomIndex++;
			if (zoomIndex >= activeZoomLevels.length) { zoomIndex = 0; }
		}
		// With largeZoomLevels the index runs 0, 1, 2, 0, which applies levels 0, 2, 1 and then 0
		// again.
		if (zoomIndex != ind) { canvas.zoomTo(activeZoomLevels[zoomIndex]); }
	}

	/**
	 * Marks the canvas busy; the back and help commands clear the flag again.
	 */
	public final void close() { if (canvas != null) { canvas.setBusy(true); } }
} // end class ImageViewController

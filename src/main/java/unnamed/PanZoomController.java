package unnamed;

import com.dalritia.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class PanZoomController implements CommandListener
{
	private ZoomCanvas canvas;
	private Display display;

	public Command backCommand;
	public Command zoomCommand;
	public Command okCommand;
	public Command helpCommand;

	public MainMIDlet midlet;

	/**
	 * setImage picks one of these arrays by pixel count; zoom cycles through the chosen one.
	 */
	private int[] fitZoomLevels = new int[] { 0 };
	private int[] mediumZoomLevels = new int[] { 0, 1 };
	private int[] fullZoomLevels = new int[] { 0, 1 };
	private int[] largeZoomLevels = new int[] { 0, 2, 1 };

	public int[] zoomLevels = fullZoomLevels;

	private int zoomIndex = 0;
	private FileEntry currentImage;

	public PanZoomController(MainMIDlet m)
	{
		this.midlet = m;
		canvas = new ZoomCanvas(this);

		zoomCommand = new Command("Zoom", Command.SCREEN, 0);
		backCommand = new Command(Strings.get("C_BACK"), Command.BACK, 0);
		okCommand = new Command("Ok", Command.BACK, 0);
		helpCommand = new Command("Help", Command.BACK, 0);
	}

	public final void open()
	{
		if (midlet != null) { display = Display.getDisplay(midlet); }
		showCanvas();
		// The tutorial appears only until config records it as shown.
		if (!midlet.config.isTutorialShown()) { canvas.showTutorial();
		midlet.config.markTutorialShown(); }
		canvas.zoomTo(zoomLevels[zoomIndex]);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == backCommand)
		{
			canvas.setPaused(false);
			if (midlet != null) { midlet.goBack(); }
		}
		else if (c == zoomCommand)
		{
			zoom();
			showCanvas();
		}
		else if (c == okCommand)
		{
			canvas.hideTutorial();
		}
		else if (c == helpCommand)
			{
			canvas.setPaused(false);
			if (midlet != null)
			{
				midlet.goBack();
				midlet.showHelp();
			}
		}
	}

	public final void setImage(FileEntry img)
	{
		// img must not be null. 1600x1200 = 1920000 pixels picks the large levels, 1280x960 =
		// 1228800 the full ones, and 640x480 = 307200 the medium ones. Anything smaller has a
		// single level, so zoom does nothing.
		currentImage = img;
		zoomIndex = 0;
		canvas.setSource(img);
		// choose the zoom levels by the pixel count of the image
		if ((img.width * img.height) >= 1920000) { zoomLevels = largeZoomLevels; }
		else if((img.width * img.height) >= 981552) { zoomLevels = fullZoomLevels; }
		else if((img.width * img.height) >= 307200) { zoomLevels = mediumZoomLevels; }
		else { zoomLevels = fitZoomLevels; }
	}

	private void showCanvas()
	{
		if (canvas == null) { canvas = new ZoomCanvas(this); }
		canvas.setSource(currentImage);
		((Canvas)canvas).setCommandListener(this);
		DebugLog.log("PanZoomCanvas opened /n");
		display.setCurrent(canvas);
	}

	/**
	 * Steps to the next level and wraps to 0; zoomTo is called only when the index actually
	 * changes.
	 */
	public final void zoom()
	{
		DebugLog.log("\nZooming");
		int ind = zoomIndex;

		if (zoomLevels.length > 1)
		{
			zoomIndex++;
			if (zoomIndex >= zoomLevels.length) { zoomIndex = 0; }
		}
		if (zoomIndex != ind) { canvas.zoomTo(zoomLevels[zoomIndex]); }
	}

	public final void close() { if (canvas != null) { canvas.setPaused(true); } }
} // end class PanZoomController

package com.dalritia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import unnamed.CameraCanvas;
import unnamed.GenericCamera;
import unnamed.Screen;

/**
 * The tutorial with a camera: its first step takes the photo, and the camera screen reports to
 * it through attach and onResult.
 */
public final class CameraTutorialController extends TutorialController
{
	private GenericCamera camera;
	private CameraCanvas cameraCanvas;

	public CameraTutorialController(MainMIDlet midlet, boolean firstTime)
	{
		super(midlet, firstTime);
	}

	public final void attach(GenericCamera camera, CameraCanvas cameraCanvas)
	{
		this.camera = camera;
		this.cameraCanvas = cameraCanvas;
	}

	/** The camera screen under the header strip, once the camera has been attached. */
	public final Screen getScreen()
	{
		return cameraCanvas == null ? null : cameraCanvas.getCurrent();
	}

	/** Result 2: the photo was taken and is shown for review. */
	public final void onResult(int result)
	{
		if (result == 2) {
			step = 1;
		}
	}

	protected final void showScreen(int fromLast)
	{
		if (fromLast == 4) {
			midlet.startCapture(true, false, this);
		} else {
			super.showScreen(fromLast);
		}
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		if (cmd == captureCommand || cmd == advanceCommand || cmd == returnCommand
				|| cmd == previousCommand) {
			// The camera handles its own commands; the tutorial only follows its result.
			if (camera != null) {
				camera.commandAction(cmd, d);
			}
		} else {
			super.commandAction(cmd, d);
		}
	}
}

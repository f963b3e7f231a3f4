package com.dalritia;

/**
 * Sets the camera screen up off the event thread: the player and its controls may block.
 */
final class CaptureThread extends Thread
{
    private final MainMIDlet midlet;
    private final boolean reset;
    private final boolean returnHome;
    private final CameraTutorialController tutorial;

    CaptureThread(MainMIDlet midlet, boolean reset, boolean returnHome, CameraTutorialController tutorial)
    {
        this.midlet = midlet;
        this.reset = reset;
        this.returnHome = returnHome;
        this.tutorial = tutorial;
    }

    public final void run()
    {
        midlet.camera.configure(reset, returnHome, tutorial);
    }
}

package com.dalritia;

final class BackgroundThread extends Thread
{
    private final MainMIDlet midlet;
    
    BackgroundThread(MainMIDlet midlet)
    {
        this.midlet = midlet;
    }

    public final void run()
    {
        // The spacer is disabled before the program starts.
        MainMIDlet.getSpacer(midlet).setEnabled(false);
        MainMIDlet.startProgramFor(midlet);
    }
}

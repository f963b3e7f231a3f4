package com.dalritia;

final class LoaderThread extends Thread
{
    private final MainMIDlet midlet;
    
    LoaderThread(MainMIDlet midlet)
    {
        this.midlet = midlet;
    }

    public final void run()
    {
        // The spacer loses its highlight before the program starts.
        MainMIDlet.getSpacer(midlet).setHighlighted(false);
        MainMIDlet.startProgramFor(midlet);
    }
}

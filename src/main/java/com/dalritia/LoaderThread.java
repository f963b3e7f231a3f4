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
        // The header bar loses its highlight before the program starts.
        MainMIDlet.getHeaderBar(midlet).setHighlighted(false);
        MainMIDlet.startProgramFor(midlet);
    }
}

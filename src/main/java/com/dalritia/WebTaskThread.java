package com.dalritia;

/**
 * Opens one of the service's web pages: signs in through the uploader, which builds the page's
 * URL for the task (1 all scans, 2 one scan, 20 buy, 30 reset password), and opens it.
 */
final class WebTaskThread extends Thread
{
    private final MainMIDlet midlet;
    private final String param;
    private final int task;

    WebTaskThread(MainMIDlet midlet, String param, int task)
    {
        this.midlet = midlet;
        this.param = param;
        this.task = task;
    }

    public final void run()
    {
        String url = MainMIDlet.getUploader(midlet).fetchWithSignIn(param, task);
        if (url != null)
            midlet.openUrl(url);
    }
}

/*
 * Background thread that, once started, calls updateThumbnail with null on the camera page and
 * then initView on the same page, in that order.
 */
package unnamed;

final class WorkerThread
extends Thread
{
  private final GenericCamera cameraPage;

  WorkerThread(GenericCamera cameraPage)
  {
    super();

    this.cameraPage=cameraPage;
  }

  public void run()
  {
    cameraPage.updateThumbnail(null);
    cameraPage.initView();
  }
}

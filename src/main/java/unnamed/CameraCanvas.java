/*
 * Shows the camera's live video on a canvas and routes the two camera keys to the owning
 * GenericCamera page. initDisplay must run before the video appears: it binds the VideoControl to
 * this canvas as direct video in a portrait area below any header, with full screen as a fallback.
 * paint clears to black, draws a placeholder while isBusy or a starting message while isStarting,
 * then either the snapshot or a blue frame around the content area, and lets PageCanvas paint
 * last. The snapshot, placeholder, isBusy and isStarting fields are read afresh on every paint.
 */
package unnamed;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public final class CameraCanvas extends PageCanvas
{
  private GenericCamera owner;

  private VideoControl videoControl;

  Image snapshot=null;
  Image placeholder=null;
  boolean isBusy=false;
  boolean isStarting=false;

  public CameraCanvas(MIDlet midlet,GenericCamera page)
  {
    super(midlet);
    this.owner=page;
  }



  public void initDisplay(VideoControl videoControl)
  {
    DebugLog.log("init camera canvas");

    this.videoControl=videoControl;


    int w = getWidth();
    int h = getContentHeight();


    // initialize display mode

    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

    try
    {
      //if the header is showing.. offset vid to bottom
      int locationOffset = 0;
      // The header's height pushes the video down so it starts below the header rather than under
      // it.
      if(this.getHeader()!=null)
        locationOffset = this.getHeader().getHeight();
      DebugLog.log("Header: " + this.getHeader());
      DebugLog.log("Vid locationOffset : " + locationOffset);

      //Set the display size
      w = h*3/4;
      // The width is three quarters of the content height, then 4 pixels come off each size to
      // leave a 2-pixel margin: for a content height of 320 the width is 240 then 236 and the
      // height 316; on a 240-wide screen the video sits at x = (240-236)/2 = 2 and y = 2 plus the
      // header height.
      w -= 4;
      h -= 4;
      videoControl.setDisplayLocation((getWidth()-w)/2, 2+locationOffset);

      DebugLog.debug("Video Display Size: " + w + "x" + h);
      videoControl.setDisplaySize(w, h);

    }
    catch (MediaException me)
    {
      DebugLog.log("1st media exception.");
      try
      {
        // If placing or sizing the video throws MediaException, full screen is tried instead; a
        // second failure is only logged.
        videoControl.setDisplayFullScreen(true);
      }
      catch (MediaException me2)
      {
        DebugLog.log("2nd media exception.");
      }
    }
  }



  public void paint(Graphics g)
  {
    DebugLog.debug("CameraCanvas.paint()");
    int w = getWidth();
    int h = getContentHeight();

     //if the header is showing.. offset vid to bottom
    int locationOffset = 0;
    if(this.getHeader()!=null)
      locationOffset = this.getHeader().getHeight();

    // clear canvas background
    g.setColor(0);
    g.fillRect(0,0,getWidth(), getHeight());


    // isBusy takes precedence over isStarting; the placeholder and the starting text are centred
    // on the whole canvas height, not the content area.
    if(isBusy)
    {
      if(placeholder!=null)
      {
        g.drawImage(placeholder,getWidth()/2,getHeight()/2,Graphics.VCENTER|Graphics.HCENTER);
      }
    }
    else if(isStarting)
    {
      DebugLog.debug("Displaying initializing text.");
      String text = "Starting Camera...";
      g.setColor(0xFFFFFF);
      g.setFont(AppUtils.bodyFont);
      g.drawString(text,getWidth()/2,getHeight()/2,Graphics.BOTTOM|Graphics.HCENTER);
    }

    if(snapshot!=null)
    {
      // Without a callback on the owner the snapshot hugs the right edge, vertically centred; with
      // one it is centred horizontally at the top of the content area, below the header.
      if(owner.callback==null)
        g.drawImage(snapshot,getWidth(),getHeight()/2,Graphics.VCENTER|Graphics.RIGHT);
      else
        g.drawImage(snapshot,getWidth()/2,locationOffset,Graphics.TOP|Graphics.HCENTER);
    }
    else
    {

      // With no snapshot, two nested rectangles outline the full width and content height from the
      // header down; w and h here are not the reduced video size used in initDisplay.
      g.setColor(0xAF);
      g.drawRect(0,locationOffset,w-1, h-1);
      g.drawRect(1,locationOffset+1,w-3, h-3);
    }

    // Called last, so whatever PageCanvas draws lies over the video frame and snapshot.
    super.paint(g);


  }


  // key code -25 focuses the camera, -26 captures
  public void keyReleased(int keyCode)
  {
    // Releasing -25 before any snapshot exists calls onStop; once a snapshot exists the same
    // release starts the capture task instead.
    if(keyCode == -25 && snapshot==null)
    {
      owner.onStop();
    }
    else if(keyCode == -25)
    {
      owner.startCaptureTask();
    }
    else
    {
      super.keyReleased(keyCode);
    }
      
  }
  public void keyPressed(int keyCode)
  {
    DebugLog.debug("camera key pressed: " + keyCode);
    // Key presses act at once: -25 calls onStart and -26 calls capturePhoto, while every other key
    // goes to PageCanvas.
    if(keyCode == -25)
    {
      // focus & start
      DebugLog.debug("camera: focus");
      owner.onStart();
    }
    else if(keyCode == -26)
    {
      // capture
      DebugLog.debug("camera: capture");
      owner.capturePhoto();
    }
    else
    {
      super.keyPressed(keyCode);
    }
  }

  public boolean isPortrait()
  {
    // A square screen, with equal width and height, counts as not portrait.
    if(getHeight()>getWidth())
      return true;
    else
      return false;
  }
}

/*
 * Paints a rounded, centred button holding an optional icon and a command's label, optionally
 * followed by a count, and forwards its command to the display's active listener when activated.
 * The button takes half the row width or minWidth, whichever is larger, and is filled when the
 * widget is visible and outlined otherwise. setRowHeight grows the row to fit the icon, and
 * getPreferredWidth sums icon, label, count and padding.
 */
package unnamed;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Centred menu button. getPaintedHeight returns the row height, and paint returns that same
 * height, 20 by default.
 */
public final class  MenuButton extends Widget
{
  private Image image;
  private Command command;
  private String label;

  private int count=-1;
  private boolean showCount=false;

  private Font labelFont=AppUtils.titleFont;

  private int rowHeight=0;

  public MenuButton()
  {
    setEnabled(true);
    setHeight(0);
    rowHeight=20;
  }

  public int getPaintedHeight()
  {
    return rowHeight;
  }

  public MenuButton(Image image,Command command)
  {
    this();
    this.image=image;
    // The label is copied from the command once, here; a null command throws NullPointerException.
    this.label=command.getLabel();
    this.command=command;
  }



  public int paint(Graphics g,int scrollX,int scrollY,int w,int h)
  {
    String label=this.label;
    // The count is appended only when shown and above zero, so the default of -1 hides it.
    if((showCount)&&(count>0))
    {
      label+=" (" + count + ")";
    }
    int y=scrollY;
    g.setColor(0x467F);
    g.setFont(labelFont);

    int buttonW=w/2;
    {
      if(minWidth>buttonW)
        buttonW=minWidth;
    }

    // Centred in the row: for w of 200 and minWidth 0 the button is 100 wide starting at x 50.
    int buttonX = (w/2)-(buttonW/2);
    int labelStartX=buttonX+2;
    // Visible draws a solid button with white text; otherwise a double outline leaves the text in
    // the outline colour.
    if(isVisible())
    {
      g.setColor(0x16699);
      g.fillRoundRect(buttonX,y+2,buttonW,rowHeight-4,10,10);
      g.setColor(0xFFFFFF);
    }
    else
    {
      g.setColor(0x16699);
      g.drawRoundRect(buttonX,y+2,buttonW,rowHeight-4,10,10);
      g.drawRoundRect(buttonX+1,y+3,buttonW-2,rowHeight-6,9,9);
    }

    int x=labelStartX;
    if(image!=null)
    {
      g.drawImage(image,x,y+rowHeight/2,Graphics.LEFT|Graphics.VCENTER);
      x+=image.getWidth()+2;
    }
    else
    {
      // Without an image the label is indented 10 pixels, the same allowance getPreferredWidth
      // makes.
      x+=10;
    }
    if(label!=null)
    {
      // The label's top is placed so it is vertically centred: with rowHeight 20 and a 14-pixel
      // font it sits at y + 3.
      g.drawString(label,x,y+(rowHeight/2) - (g.getFont().getHeight()/2),Graphics.TOP|Graphics.LEFT);
    }

    return rowHeight;
  }

  /**
   * Sends this button's command to the display's active listener.
   */
  public void activate()
  {
    DebugLog.debug("Main Menu Link activated.");
    VirtualList parent = container;
    parent.getDisplay().getActiveListener().commandAction(command,parent.getDisplay());
  }

  public void setRowHeight(int height)
  {
    // The row becomes the larger of the requested height and the icon's height: an icon 24 high
    // with a request of 20 gives 24.
    if(image==null)
      rowHeight=height;
    else if(image.getHeight()<height)
      rowHeight=height;
    else
      rowHeight=image.getHeight();
  }

  public void setCount(int count)
  {
    this.count=count;
  }

  public void setShowCount(boolean b)
  {
    showCount=b;
  }

  public int getPreferredWidth()
  {
    int w=2;
    if(image!=null)
    {
      w+=image.getWidth();
    }
    else
    {
      w+=10;
    }
    w+=2; //pad
    if(label!=null)
    {
      w+=labelFont.stringWidth(label);
    }
    if(showCount)
    {
      // Space for the count is measured from a fixed sample string whenever showCount is set, even
      // when paint would show no count.
      w+=labelFont.stringWidth(" (XXX)");
    }
    w+=4;//pad

    // Without an icon and with a 50-pixel label and no count: 2 + 10 + 2 + 50 + 4 = 68.
    return w;

  }

  private int minWidth=0;
  public void setMinWidth(int minW)
  {
    minWidth=minW;
  }
}

/*
 * Paints an optional heading and a single-line label shortened with an ellipsis to fit the width,
 * optionally highlighted, and forwards its command to the display's active listener when
 * activated. The label is drawn in the small font unless built by the three-argument public
 * constructor, which switches to the body font. paint returns the total height drawn and keeps it
 * for getPaintedHeight.
 */
package unnamed;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Optional heading plus a label cut to fit. getPaintedHeight returns the height measured by the
 * last paint.
 */
public final class TextItem extends Widget
{
  private String text;
  private Command command;
  private String label;
  private int paintedHeight=0;
  private boolean useSmallFont=true;

  private int alignment=Graphics.LEFT;

  private boolean selected=false;

  public TextItem()
  {
    text=null;
    setEnabled(true);
    setHeight(4);
  }

  public int getPaintedHeight()
  {
    return paintedHeight;
  }

  public TextItem(String command,String label,boolean flag)
  {
    // Builds a label-only item with no heading and no command.
    this(null,label,(Command)null);
    useSmallFont = false;
  }

  private TextItem(String text,String label,Command command)
  {
    this();
    this.text=text;
    this.label=label;
    this.command=null;
  }

  public TextItem(Command command)
  {
    this();
    text=null;
    this.label=command.getLabel();
    this.command=command;
  }

  public int paint(Graphics g,int scrollX,int scrollY,int w,int h)
  {
    int y=0;
    int startingY = scrollY;

    g.setColor(0x467F);
    g.setFont(AppUtils.titleFont);

    // A heading of only spaces is treated as absent and adds no height.
    if((text!=null) && (text.trim().length()>0))
    {
      switch(alignment)
      {
        default:
          g.drawString(text,scrollX,startingY,Graphics.TOP|Graphics.LEFT);
          break;
        case Graphics.HCENTER:
          g.drawString(text,scrollX+w/2,startingY,Graphics.TOP|Graphics.HCENTER);
          break;
        case Graphics.RIGHT:
          g.drawString(text,scrollX+w,startingY,Graphics.TOP|Graphics.RIGHT);
          break;
      }
      
      // The heading takes its font height plus 2 pixels.
      y += (AppUtils.titleFont.getHeight()+2);
    }

    if(useSmallFont)
    {
      g.setFont(AppUtils.smallFont);
    }
    else
    {
      g.setFont(AppUtils.bodyFont);
    }

    // Each label line takes its font height plus 2 pixels; a 16-pixel title and a 12-pixel small
    // font give 18 + 14 = 32 in total.
    int h1 = g.getFont().getHeight() + 2;
    String str = label;
    String ellipses = Resources.get("S_ELLIPSES");
    Font font = g.getFont();
    int maxWidth = w-15;
    // shorten the label to fit, ending it with the ellipsis text
    String label;
    if(str==null)
    {
      label=null;
    }
    else if(font.stringWidth(str)>maxWidth)
    {
      int ellipsesWidth=0;
      if(ellipses!=null)
      {
        ellipsesWidth=font.stringWidth(ellipses);
      }
      StringBuffer buffer=new StringBuffer();
      int length=str.length();
      int width=0;
      for(int i=0;i<length;i++)
      {
        char ch=str.charAt(i);
        int charWidth=font.charWidth(ch);
        // Characters are kept while they and the ellipsis still fit strictly inside maxWidth: with
        // w of 100 (maxWidth 85), 6-pixel characters and a 9-pixel ellipsis, 12 characters fit (72
        // + 9 = 81) and the 13th would reach 87. Without an ellipsis string the label is just cut.
        if(width+charWidth+ellipsesWidth>=maxWidth)
        {
          break;
        }
        buffer.append(ch);
        width+=charWidth;
      }
      if(ellipses!=null)
      {
        buffer.append(ellipses);
      }
      label=buffer.toString();
    }
    else
    {
      label=str;
    }
    int x = scrollX+2;
    switch(alignment)
    {
      case Graphics.LEFT:
        x = scrollX+2;
        break;
      case Graphics.HCENTER:
        // The label is centred in the width less 12 pixels, the same margin the right alignment
        // leaves.
        x = scrollX + (w-12)/2 - (g.getFont().stringWidth(label)/2);
        break;
      case Graphics.RIGHT:
        x = scrollX + w -12- g.getFont().stringWidth(label);
        break;
    }
    if(label!=null)
    {
      g.setColor(0x467F);
      // Visible draws a filled box 5 pixels larger than the label behind it and switches the label
      // to white.
      if(isVisible())
      {
        g.fillRect(x-2,y+startingY-3,g.getFont().stringWidth(label)+5,h1+5);
        g.setColor(0xFFFFFF);
      }

      g.drawString(label,x,y+startingY,Graphics.TOP|Graphics.LEFT);
      y+=h1;
    }

    // Stored for getPaintedHeight.
    paintedHeight=y;

    return y;
  }

  /**
   * Sends the command to the display's active listener. The container must be a VirtualList.
   */
  public void activate()
  {
    DebugLog.debug("Link activated.");
    VirtualList parent = container;
    parent.getDisplay().getActiveListener().commandAction(command,parent.getDisplay());
  }

  public String getLabel()
  {
    return label;
  }
}

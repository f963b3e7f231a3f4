/*
 * Draws an optional title and body text inside its VirtualList container and reports how tall the
 * result was.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Title above wrapped text. getPaintedHeight returns the height measured by the last paint.
 */
public final class LabelledText extends Widget
{
  private String title;
  String text;

  private int paintedHeight=0;

  public LabelledText()
  {
    title=null;
    text=null;
  }

  public int getPaintedHeight()
  {
    return paintedHeight;
  }

  public LabelledText(String title,String text)
  {
    this.title=title;
    this.text=text;
  }

  public void setText(String text)
  {
    this.text = text;
  }
  
  public int paint(Graphics g,int scrollX,int scrollY,int w,int h)
  {
    int y=0;
    int startingY = scrollY;

    // Without a container there are no colours to use, so nothing is drawn, -1 is returned and
    // paintedHeight keeps its old value.
    if (container == null)
    {
      return -1;
    }

    g.setColor(container.selectionColor);
    g.setFont(VirtualList.headerFont);

    if((title!=null) && (title.length()>0))
    {
      // An empty title adds no height; otherwise the body starts below the height
      // GraphicsUtil.wrappedTextHeight returns for the title.
      startingY+=GraphicsUtil.wrappedTextHeight(g,title,scrollX,scrollY,w-12);
    }

    g.setFont(VirtualList.itemFont);
    if(text!=null)
    {
      y=GraphicsUtil.wrappedTextHeight(g,text,scrollX + 2,startingY+4,w-12);
    }

    if((enabled) && (visible))
    {
      g.setColor(container.errorColor);
      // The border, in the container's errorColor, appears only when the widget is both enabled
      // and visible.
      g.drawRect(scrollX,startingY+2,w-11,y+5);
    }

    // Title height plus body height plus 6: a title 15 high and a body 30 high give 30 + 15 + 6 =
    // 51.
    paintedHeight=(y+(startingY-scrollY))+6;
    return paintedHeight;
  }

  public void activate()
  {
    // plain text has no action
  }

  public String toString()
  {
    // Text takes precedence over the title; null when neither is set.
    if(text!=null)
      return text;
    else if(title!=null)
      return title;
    else
      return null;
  }
}

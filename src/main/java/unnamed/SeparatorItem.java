package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends Widget
{
	private int paintedHeight;
	
	public final int getPaintedHeight()
	{
		return paintedHeight;
	}
	
	public final int paint(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0x999999);
		g.drawLine(x + 5, y + 3, x + w - 10, y + 3);
		return paintedHeight;
	}
	
	public SeparatorItem()
	{
		this.paintedHeight = 5;		
		setEnabled(false);
		setHeight(0);
	}
	
	public final void activate() {}
}

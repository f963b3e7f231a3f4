package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends Widget
{
	private int height2;
	
	public final int getWidth()
	{
		return height2;
	}
	
	public final int paint(Graphics g, int x, int y, int origin, int focus)
	{
		g.setColor(0x999999);
		g.drawLine(x + 5, y + 3, x + origin - 10, y + 3);
		return height2;
	}
	
	public SeparatorItem()
	{
		this.height2 = 5;		
		setEnabled(false);
		setHeight(0);
	}
	
	public final void layout() {}
}

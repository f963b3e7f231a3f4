/*
 * Renders a checkbox row: an optional bold title above a square box as tall as the medium font,
 * with wrapped text to its right. Activation flips the state. paint both draws the row and records
 * its height, so getHeight3 reports 0 until the first paint and afterwards the value from the last
 * one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckItem extends Component {
	public String title = null;
	public String text;
	public boolean checked = false;
	public int height = 0;
	public Image icon = null;
	
	public CheckItem() {
		setExpanded(true);
	}

	public final int getHeight3() {
		return height;
	}

	public CheckItem(String t, String txt) {
		this(t, txt, false);
	}
	
	private CheckItem(String t, String txt, boolean chk) {
		this();
		
		title = t;
		text = txt;
		checked = chk;
	}
	
	public final int paint(Graphics g, int x, int y, int width) {
		int w = width - 11;
		
		int offY = y;
		x += 2;
		
		g.setColor(0x00467F);
		
		g.setFont(UiHelper.boldFont);
		if (title != null) {
			g.drawString(title, x - 2, offY, Graphics.TOP | Graphics.LEFT);
			
			offY += UiHelper.boldFont.getHeight() + 2;
		}
		
		g.setFont(UiHelper.mediumFont);
		
		int iSize = g.getFont().getHeight();
		
		g.setColor(0xEEEEEE);
		g.fillRect(x, offY, iSize, iSize);
		g.setColor(0xBBBBBB);
		g.drawRect(x, offY, iSize, iSize);
		g.fillRect(x+2, offY+2, iSize-3, iSize-3);

		if (checked) {
			if (icon != null) {
				g.drawImage(icon, x + iSize/2, offY + iSize/2 - 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.setColor(0x22EE22);
				g.fillRect(x+2, offY+2, iSize-3, iSize-3);
			}
		}
	
		g.setColor(0x00467F);
		
		int h = 0;
		if (text != null) {
			h += TextWrapper.wrappedHeight(g, text, x + 2 + iSize + 2, offY, w - 4);
		}
		
		if (highlighted) {
			g.setColor(0xff0000);
			g.drawRect(x - 2, offY - 3, w, h + 5);
		}
		
		// The stored height is the text height plus one font line and 6 pixels, but only the text
		// height is returned; e.g. text h=30 with a 14-pixel font stores 50 and returns 30.
		height = h + g.getFont().getHeight() + 6;
		return h;
	}
	
	public final void activate() {
		// The parent, cast to Widget, redraws its area so the new box state shows.
		checked = !checked;
		if (parent != null) {
			((Widget) parent).repaintArea();
		}
	}
}

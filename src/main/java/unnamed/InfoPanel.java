/*
 * Paints a framed panel with a caption, a message, a progress bar and a free text line stacked
 * downward, each placed by multiples of the title font height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.dalritia.AppUtils;

public final class InfoPanel extends ProgressForm {

	private String text;
	
	public InfoPanel() {
		this.text = "";
	}
	
	public final void setText(String text) {
		this.text = text;
	}
	
	public final void paintContent(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
		GraphicsUtil.drawFramedBar(g, x, y, w, h);
		g.setColor(18047);
	
		g.setFont(AppUtils.titleFont);
		g.drawString(this.caption, x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
		g.setFont(AppUtils.bodyFont);
		g.drawString(this.message, x + 5, y + 10 
				+ AppUtils.titleFont.getHeight(), Graphics.LEFT | Graphics.TOP);
		
		// With a title font height of 12, the bar starts at y+38 and is 14 high, so it ends at
		// y+52, two pixels above the text at y+54.
		super.drawProgressBar(g, x + 5, y + 14 
		+ (AppUtils.titleFont.getHeight() << 1), w - 10, AppUtils.titleFont.getHeight() + 2, 
				0xFFFFFF, 0x1111EE , 0);
		
		// Now write text.
		
		g.setColor(18047);
		g.drawString(this.text, x + 5, y + 18 
				+ (AppUtils.titleFont.getHeight() * 3), Graphics.LEFT | Graphics.TOP);
	}
}

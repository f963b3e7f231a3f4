/*
 * Draws a list entry as a bold title with a plain, indented subtitle below it, using the parent
 * menu's colours and the menu's fonts. The subtitle is outlined when the item is both selected and
 * highlighted. paint stores the total drawn height in the height field, which getHeight3 returns,
 * so that value is only current after a paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextListItem extends Component{

	public String title;
	public String subtitle;
	public int height;
	
	public boolean selected;
	
	public TextListItem(){
		this.height = 0;
		this.selected = false;
		this.title = null;
		this.subtitle = null;
	}
	
	public final void setExpanded(boolean flag){
		this.selected = flag;
	}
	
	public final int getHeight3(){
		return this.height;
	}
	
	public TextListItem(String title, String subtitle, boolean selected){
		this.title = title;
		this.subtitle = subtitle;
		this.selected = selected;
	}
	
	public TextListItem(String title, String subtitle){
		this.title = title;
		this.subtitle = subtitle;
	}
	
	public final int paint(Graphics g, int x, int y, int width){
		int height = 0;
		int extraHeight = y;

		// Without a parent there are no colours to use, so nothing is drawn and -1 is returned.
		if(this.parent == null)
			return -1;
		
		g.setColor(this.parent.highlightColor);
		
		g.setFont(ScrollMenu.boldFont);
		if(null != this.title){
			extraHeight += TextWrapper.wrappedHeight(g, this.title, x, y, width - 12);
		}

		g.setFont(ScrollMenu.plainFont);
		if(null != this.subtitle){
			height = TextWrapper.wrappedHeight(g, this.subtitle, x + 2, extraHeight + 4, width - 12);
		}
		
		if(this.selected && this.highlighted){
			g.setColor(this.parent.alertColor);
			g.drawRect(x, extraHeight + 2, width - 11, height + 5);
		}
		
		// Adds the title height, the subtitle height and 6 pixels of padding; for example, a
		// 15-pixel title and a 20-pixel subtitle give 41. The returned value is the subtitle
		// height alone.
		this.height= height + extraHeight - y + 2 + 4;
		
		return height;
	}
	
	public final void activate(){
	}
	
	/**
	 * Prefers the subtitle, falls back to the title, and gives null when both are missing.
	 */
	public final String toString(){
		if(this.subtitle != null)
			return this.subtitle;
		if(this.title != null)
			return this.title;
		return null;
	}
}

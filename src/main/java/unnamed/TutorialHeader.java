/*
 * Draws a header bar across the display: a blue strip with one image per tutorial tab, where the
 * selected tab uses its on image, or a centered welcome text when no tab is selected. Tab images
 * load in the constructor into static arrays shared by all instances. The bar takes the display
 * width when attached and is at least 27 pixels tall.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dalritia.AppUtils;
import com.dalritia.DebugLog;

public final class TutorialHeader extends Screen
{
	private Font font;
	private int backgroundColor;
	private int textColor;
	private int selectedTab;
	private int tabCount;
	
	private static Image[] onImages;
	private static Image[] offImages;
	
	public final void onKey(int key)
	{
		
	}
	
	public final void onAttach(PageCanvas display)
	{
		setWidth(display.getWidth());
	}
	
	public TutorialHeader(int tabCount)
	{
		this.backgroundColor = 0x126A9A;
		this.textColor = 0xffffff;	
		this.selectedTab = 0;
		this.tabCount = 0;
		this.font = AppUtils.footerFont;
		
		this.tabCount = tabCount;
		
		int h;
		
		if ((h = font.getHeight() + 6) < 27)
			h = 27;
		setHeight(h);

        Image nextImage;

		// The arrays are sized by the first instance's tabCount and reused afterwards; images are
		// reloaded on each construction, and a failed load is logged while the other tabs still
		// load.
		if (onImages == null || offImages == null)
		{
			onImages = new Image[tabCount];
			offImages = new Image[tabCount];
		}
		
		for (int i = 0; i < this.tabCount; ++i)
		{
			try {
				nextImage = Image.createImage("/tutorial_" + (i + 1) + "_off.png");
				offImages[i] = nextImage;
				nextImage = Image.createImage("/tutorial_" + (i + 1) + "_on.png");			
				onImages[i] = nextImage;	
			}
			
			catch (IOException shameMotivation) {
				DebugLog.debug("Unable to load tutorial header images.");
				shameMotivation.printStackTrace();
			}
		}
	}
	

	public final void setSelectedTab(int index)
	{
		selectedTab = index;
	}
	
	public final void paintContent(Graphics g, int width, int height, int origin, int focus) 
	{		
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(font);

		g.setColor(textColor);

		// Tabs are numbered from 1, so 0 means the welcome text. With a width of 240 and 4 tabs
		// each slot is 57 pixels wide, and the images start at x 15, 72, 129 and 186.
		if(selectedTab>0){
			int tabWidth = (getWidth() - 10)/ tabCount;
			Image image;
			for (int i = 0; i < tabCount; ++i)
			{
				if (i + 1 == selectedTab) {
					image = onImages[i];
				}
				else {
					image = offImages[i];
				}
				g.drawImage(image, 15 + i*tabWidth, 1, Graphics.TOP | Graphics.LEFT);
			}
		}else{
			g.drawString(Resources.getString("T_WELCOME_TO_DALRITIA"), getWidth()/2, 3, Graphics.HCENTER | Graphics.TOP);
		}
	}
}

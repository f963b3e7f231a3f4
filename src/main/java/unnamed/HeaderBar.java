/*
 * Renders a fixed-height title header for a PageCanvas, sized from a bold system font so it holds
 * two lines of text. onAttach must run before painting: it sets the width from the display, loads
 * the logo, text and alert images, and tiles frame pieces into an off-screen buffer. paintContent
 * then draws the top bar and either the logo with a green title or, when highlighted, the alert
 * icon with a red title. setTitle and setHighlighted only store values that the next paint reads.
 */
package unnamed;

import com.dalritia.DebugLog;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/* The header bar screen */
public final class HeaderBar extends Screen
{
	public Font font = null;
	public int backgroundColor = 0xFFFFFF;
	public Image logoImage = null;
	public Image textImage = null;
	public Image headerBuffer = null;
	public String title;
	public boolean highlighted = false;
	public Image alertIcon = null;
	private MessageStore alertStore = null;

	public HeaderBar(String text)
	{
		font = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_SMALL);

		// Replaces the small font chosen just above, so the medium font is the one that sizes the
		// bar.
		font = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);

                title = text;
		// Fits two text lines with 2 px padding each plus a 2 px border; a 16 px font gives
		// (16+2)*2+2 = 38.
		setHeight((font.getHeight() + 2) * 2 + 2);
		DebugLog.log("headerH1:" + getHeight());
	}

	public final void onKey(int w) {}

	public final void onAttach(PageCanvas display)
	{
		// On displays taller than 280 px the medium font is reloaded and the height recomputed
		// with the constructor's formula.
		if(display.getHeight() > 280)
		{
			font = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			setHeight((font.getHeight() + 2) * 2 + 2);
			DebugLog.log("headerH2:" + getHeight());
		}

		setWidth(display.getWidth());

		// Covers half the width plus one pixel, so a 240 px display gives 121 px; the new Graphics
		// clip starts as the whole image, which the tiling math below uses.
		headerBuffer = Image.createImage((getWidth() / 2) + 1, getHeight());

		Graphics g = headerBuffer.getGraphics();

		// Each load has its own try, so a missing resource leaves only that field null after
		// printing the stack trace.
		try { logoImage = Image.createImage("/scanrlogo.png"); }

		catch(Exception e) { e.printStackTrace(); }

		try { textImage = Image.createImage("/scanrtext.png"); }

		catch(Exception e) { e.printStackTrace(); }

		try { alertIcon = Image.createImage("/alerticon.png"); }

		catch(Exception e) { e.printStackTrace(); }

		Image side = null;
		Image top = null;
		Image topCorner = null;
		Image bottomCorner = null;
		Image topInverted = null;

		try { side = Image.createImage("/bar_side.png"); }

		catch(Exception e) { e.printStackTrace(); }

		try { top = Image.createImage("/bar_top.png");
		topInverted = Image.createImage(top, 0, 0, top.getWidth(), top.getHeight(),
			Sprite.TRANS_ROT180); }

		catch(Exception e) { e.printStackTrace(); }

		try { topCorner = Image.createImage("/bar_top_corner.png"); }

		catch (Exception e) { }

		try { bottomCorner = Image.createImage("/bar_bottom_corner.png"); }

		catch(Exception e) { e.printStackTrace(); }

		// Without both edge tiles nothing is tiled and the buffer stays blank, and the divisions
		// by their sizes below are never reached.
		if (top == null) { return; }

		if (side == null) { return; }

		// number of bar tiles that fit between the corners
		int repeatX = (g.getClipWidth() - topCorner.getWidth())
			/ top.getWidth();
		
		// Integer division drops any remainder, e.g. (38-8-8)/5 = 4 side tiles.
		int repeatY = ( (g.getClipHeight() - topCorner.getHeight()
			- bottomCorner.getHeight())
			/ side.getHeight()); 

		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());

		int left = topCorner.getWidth();
		int top1 = topCorner.getHeight();

		for(int i = 0; i < repeatX; i++)
		{
			g.drawImage(top, left + (i * top.getWidth()),
				0, Graphics.LEFT | Graphics.TOP);

			// The bottom edge uses the 180-degree-rotated tile, anchored by its bottom to the bar
			// height.
			g.drawImage(topInverted, left + (i * top.getWidth()),
				getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		}

		// An extra tile anchored to the clip's right edge covers the remainder; with clip 121,
		// corner 10 and tile 8, 13 tiles end at 114 and this one spans 113 to 121.
		g.drawRegion(top,
			0, 0, top.getWidth(), top.getHeight(),
			Sprite.TRANS_NONE, g.getClipWidth(), 0, Graphics.RIGHT | Graphics.TOP);

		g.drawRegion(top,
			0, 0, top.getWidth(), top.getHeight(),
			Sprite.TRANS_ROT180, g.getClipWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);

		// Only the left edge gets side tiles.
		for(int i = 0; i < repeatY; i++)
		{
			g.drawImage(side, 0, top1 + (i
				* side.getHeight()), Graphics.LEFT | Graphics.TOP);
		}

		// One more tile, bottom-anchored just above the bottom corner, fills the gap left by
		// integer division.
		g.drawRegion(side, 0, 0, side.getWidth(), side.getHeight(),
			Sprite.TRANS_NONE, 0, g.getClipHeight()
			- bottomCorner.getHeight(), Graphics.LEFT | Graphics.BOTTOM);

		g.drawRegion(topCorner, 0, 0, topCorner.getWidth(),
			topCorner.getHeight(), Sprite.TRANS_NONE, 0, 0,
			Graphics.LEFT | Graphics.TOP);

		// The mirrored copy is right-anchored at getWidth() to form the right-hand corner.
		g.drawRegion(topCorner, 0, 0, topCorner.getWidth(),
			topCorner.getHeight(), Sprite.TRANS_MIRROR, getWidth(), 0,
			Graphics.RIGHT | Graphics.TOP);

		g.drawRegion(bottomCorner, 0, 0, bottomCorner.getWidth(),
			bottomCorner.getHeight(), Sprite.TRANS_NONE, 0,
			g.getClipHeight(), Graphics.LEFT | Graphics.BOTTOM);

		g.drawRegion(bottomCorner, 0, 0, bottomCorner.getWidth(),
			bottomCorner.getHeight(), Sprite.TRANS_MIRROR, getWidth(),
			getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
	}

	public final void setTitle(String label) { title = label; }

	/** Draws the alert icon and a red title instead of the logo. */
	public final void setHighlighted(boolean value) { highlighted = value; }

	public final void setAlertStore(MessageStore store) { alertStore = store; }

	/**
	 * Ignores its clip arguments and paints the whole bar from the origin, relying on onAttach
	 * having loaded the images it draws.
	 */
	public final void paintContent(Graphics g, int x, int y, int w, int h)
	{
		UiHelper.drawTopBar(g, 0, 0, getWidth(), getHeight());

		g.setFont(font);
		if (highlighted)
		{
			// Centring at half the icon width plus 5 leaves a 5 px left margin.
			g.drawImage(alertIcon, alertIcon.getWidth() / 2 + 5,
				getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

			g.drawImage(textImage, alertIcon.getWidth() + 8,
				3, Graphics.LEFT | Graphics.TOP);

			g.setColor(0xFF2222);

			// The title starts 12 px past the icon, 4 px right of the text image, and sits one
			// pixel above the bar's bottom.
			g.drawString(title, alertIcon.getWidth() + 12,
				getHeight() - 1, Graphics.LEFT
				   | Graphics.BOTTOM);
		}
		else
		{
			g.drawImage(logoImage, logoImage.getWidth() / 2 + 5,
				getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

			g.drawImage(textImage, logoImage.getWidth() + 8,
				3, Graphics.LEFT | Graphics.TOP);

			g.setColor(0x7AC142);
			g.drawString(title, logoImage.getWidth() + 12,
				getHeight() - 1, Graphics.LEFT
				   | Graphics.BOTTOM);
		}

		// Drawn last, so the border line lies over the bar and images.
		g.setColor(0x6F82A2);
		g.drawLine(0, 0, getWidth(), 0);
	}
}

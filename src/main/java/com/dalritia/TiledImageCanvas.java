/*
 * Shows one scanned image full screen, either as a single prepared image drawn with a rotation
 * transform or as a grid of screen-sized tiles decoded on demand from the image stream. zoomTo
 * clears the current pictures and starts a ZoomLoader, which writes the package-visible pan, size,
 * rotation and fullImage fields and falls back to updateTiles when one large image cannot be made.
 * Arrow keys move panX and panY and start a TileUpdateThread whose updateTiles, serialised by
 * lock, drops offscreen tiles and loads visible ones. A quarter turn is used whenever image and
 * screen orientation differ.
 */
package com.dalritia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ImageDecoder;
import unnamed.LoadingAnimator;
import unnamed.Resources;
import unnamed.ScanItem;

public final class TiledImageCanvas extends Canvas {
	/**
	 * Set by keyRepeated for arrow keys; keyReleased then sends two more presses and clears it.
	 */
	private boolean keyHeld = false;
	
	private Font font = AppUtils.bodyFont;

	/**
	 * Guards tile array creation and clean-up when ZoomLoader and several TileUpdateThreads call
	 * updateTiles at once.
	 */
	private Object lock = new Object();

	private ScanItem imageSource = null;
	private ImageViewController host = null;
	
	/**
	 * While true, paint draws overlayImage centred on screen; zoomTo sets it and clearPreview
	 * clears it.
	 */
	private boolean showingPreview = false;
	
	/**
	 * While true, paint draws the busy indicator, the zoom key and panning are ignored, and the
	 * zoom label is left off the menu bar.
	 */
	private boolean busy = false;

	private boolean refreshPending = false;

	/**
	 * The whole image at the current zoom in source orientation; when non-null, paint draws it and
	 * ignores tiles.
	 */
	Image fullImage = null;
	private Image overlayImage = null;
	/**
	 * Offset of the view's top-left corner within the image as laid out on screen; keyPressed
	 * keeps it between 0 and the scaled size minus the screen size.
	 */
	int panX = 0;
	int panY = 0;
	/**
	 * Image size as laid out on screen, with width and height swapped when a quarter turn is
	 * applied.
	 */
	int scaledHeight = 0;
	int scaledWidth = 0;
	/**
	 * Image size at the current zoom before any rotation; tile cropping and the region read from
	 * fullImage are measured in it.
	 */
	int sourceWidth = 0;
	int sourceHeight = 0;
	/**
	 * Recomputed on each paint as the smaller of the drawn size and the view size.
	 */
	private int visibleWidth = 0;
	private int visibleHeight = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Sprite transform passed to drawRegion for both fullImage and tiles; set to TRANS_NONE or
	 * TRANS_ROT90 before drawing.
	 */
	int rotation = Sprite.TRANS_NONE;
	
	/**
	 * Indexed [column][row] in source orientation; a null entry is a tile that is not loaded.
	 */
	private Image[][] tiles;
	
	/**
	 * Pixels moved per handled arrow press.
	 */
	private int panStep = 16;
	
	/**
	 * Tile size in source orientation, rounded up to a multiple of 16 by updateTiles.
	 */
	private int tileWidth = 0;
	private int tileHeight = 0;
	
	/**
	 * Set by zoomTo; ZoomLoader divides the image size by it, and 0 selects the fit-to-screen
	 * thumbnail.
	 */
	private int zoomLevel = 0;

	private LoadingAnimator busyIndicator = null;	

	/**
	 * A square screen counts as landscape.
	 */
	public final boolean isPortrait() {
		return (getHeight() > getWidth());
	}
	
	int getViewWidth() {
		return viewWidth;		
	}

	int getViewHeight() {
		return viewHeight;		
	}
	
	ScanItem getImageSource() {
		return imageSource;		
	}
	
	int getZoomLevel() {
		return zoomLevel;
	}
	
	/**
	 * Resets the preview flag.  It will now not be displayed.
	 */
	boolean clearPreview( boolean val ) {
		showingPreview = false;
		return false;
	}
	
	/**
	 * Sets indicator to busy which will draw an indicator on the canvas when painted
	 */
	private void showBusy() {
		busy = true;
		busyIndicator.start();
	}

	/**
	 * Stops the busy indicator without actually clearing it.
	 */
	public final void hideBusy() {
		busy = false;
		busyIndicator.pause();
	}

	public TiledImageCanvas( ImageViewController host ) {
		// Full screen mode lets getWidth and getHeight span the whole display, which drawMenuBar
		// overlays at the bottom.
		setFullScreenMode( true );

		this.host = host;

		busyIndicator = new LoadingAnimator(this);
	}

	/**
	 * Set which image this canvas will display.
	 */
	public final void setImageSource( ScanItem imgSrc ) {
		imageSource = imgSrc;
		
		// reset the view bounds to the current screen size
		viewWidth = getWidth();
		viewHeight = getHeight();
	}

	/**
	 * Width a tile takes on screen: a quarter turn swaps its sides, so with tileWidth 320,
	 * tileHeight 240 and TRANS_ROT90 the result is 240.
	 */
	private int tileScreenWidth() {
		int result = tileWidth;
		
		switch( rotation ) {
			case Sprite.TRANS_ROT270:
			case Sprite.TRANS_ROT90:
				result = tileHeight;
		}
		
		return result;
	}

	private int tileScreenHeight() {
		int result = tileHeight;
		
		switch( rotation ) {
			case Sprite.TRANS_ROT270:
			case Sprite.TRANS_ROT90:
				result = tileWidth;
		}
		
		return result;
	}

	/**
	 * Source x of the region cut from fullImage; under TRANS_ROT90 the screen's vertical pan runs
	 * along the source x axis, so panY is used.
	 */
	private int transX() {
		int result = panX;
		
		switch( rotation ) {
			case Sprite.TRANS_ROT90:
				result = panY;
				break;
			case Sprite.TRANS_ROT270:
				result = sourceWidth - transH() - panY;
				break;
		}
		
		return result;
	}
	
	/**
	 * Source y of the region cut from fullImage. A clockwise quarter turn puts the source's bottom
	 * rows at the screen's left, so with TRANS_ROT90, sourceHeight 480, transW 240 and panX 0 the
	 * region starts at y 240.
	 */
	private int transY() {
		int result = panY;
		
		switch( rotation ) {
			case Sprite.TRANS_ROT90:
				result = sourceHeight - transW() - panX;
				break;
			case Sprite.TRANS_ROT270:
				result = panX;
				break;
		}
		
		return result;
	}
	
	/**
	 * Screen x of a tile's top-left corner. Under TRANS_ROT90 source rows run right to left on
	 * screen: with scaledWidth 480 and tileHeight 240, row 0 lands at 240 - panX and row 1 at
	 * -panX.
	 */
	private int tileScreenX( int tileX, int tileY ) {
		int result = -panX + tileX * tileWidth;
		
		switch( rotation ) {
			case Sprite.TRANS_ROT90:
				result = -panX + (scaledWidth - (tileY + 1) * tileHeight);
				break;
			case Sprite.TRANS_ROT270:
				result = -1;
				break;
		}
		
		return result;
	}

	/**
	 * Screen y of a tile's top-left corner; under TRANS_ROT90 the source column decides the
	 * vertical position.
	 */
	private int tileScreenY( int tileX, int tileY ) {
		int result = -panY + tileY * tileHeight;
		
		switch( rotation ) {
			case Sprite.TRANS_ROT90:
				result = -panY + tileX * tileWidth;
				break;
			case Sprite.TRANS_ROT270:
				result = -1;
				break;
		}
		
		return result;
		
	}
	
	/**
	 * Source height of the region paint cuts from fullImage, passed as drawRegion's height, while
	 * transH gives the matching width; with a quarter turn the screen's visible width becomes the
	 * source height.
	 */
	private int transW() {
		int result = visibleHeight;
		
		switch( rotation ) {
			case Sprite.TRANS_ROT90:
			case Sprite.TRANS_ROT270:
				result = visibleWidth;
		}
		
		return result;
	}

	private int transH() {
		int result = visibleWidth;
		
		switch( rotation ) {
			case Sprite.TRANS_ROT90:
			case Sprite.TRANS_ROT270:
				result = visibleHeight;
		}
		
		return result;
	}
	
	/**
	 * Draws white text on black into a mutable image exactly the text's size, then keeps an
	 * immutable copy; paint shows it only while showingPreview is true.
	 */
	public final void renderOverlayText( String text ) {
		Image img = Image.createImage( AppUtils.bodyFont.stringWidth( text ), AppUtils.bodyFont.getHeight() );
		Graphics g = img.getGraphics();

		g.setColor( 0 );
		g.fillRect( 0, 0, g.getClipWidth(), g.getClipHeight() );
		
		g.setColor( 0xffffff );
		g.setFont( AppUtils.bodyFont );
		g.drawString( text, 0, 0, Graphics.TOP | Graphics.LEFT );
		
		overlayImage = Image.createImage( img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_NONE );
	}
	
	/**
	 * Whatever the flag, drops tiles, fullImage and the overlay so the next paint draws only the
	 * empty frame; true stops the indicator, false pauses it, and the busy field is left as it is.
	 */
	public final void setBusy(boolean busyFlag) {
				
		if(busyIndicator != null) { 
			
			if(busyFlag) busyIndicator.stop(); else busyIndicator.pause();
		}
			
		tiles = null;
		
		fullImage = null;
		overlayImage = null;
	}

	/**
	 * Sets the busy flag, empties the tile array, runs the garbage collector, and starts loading the image for the zoom level.
	 */
	public final void zoomTo(int zoomLevel) {
		showingPreview = true;

		showBusy();
		
		this.zoomLevel = zoomLevel;
		
		// Painting now, while the old picture is still referenced, puts the busy indicator on
		// screen before the slow load begins.
		repaint();
		serviceRepaints();
		
		// Dropping every reference before System.gc lets the collector reclaim the old pictures
		// before ZoomLoader allocates the new one.
		tiles = null;
		fullImage = null;
		overlayImage = null;
		
		System.gc();
		
		// Any exception from starting the thread is discarded, which leaves the indicator running.
		try {
			(new ZoomLoader( this )).start();
		}
		catch( Exception ex ) {}
	}

	/**
	 * Decodes one tile from a freshly opened stream of the source image; its only caller,
	 * updateTiles, holds lock and has already built the tile array.
	 */
	private void loadTile( int tileX, int tileY ) {
		repaint();

		// The repaint above runs even for an already loaded tile, so every visible tile asked for
		// triggers a paint.
		if( tiles[tileX][tileY] != null ) return;

		if( !busy ) showBusy();
		
		System.gc();
		
		// Edge tiles are cropped to the image: with sourceWidth 500 and tileWidth 240, column 2
		// starts at 480 and gets forceWidth 20.
		int forceWidth = tileWidth;
		int forceHeight = tileHeight;
		
		if( tileX * tileWidth + forceWidth > sourceWidth ) forceWidth = sourceWidth - tileX * tileWidth;
		if( tileY * tileHeight + forceHeight > sourceHeight ) forceHeight = sourceHeight - tileY * tileHeight;
		
		InputStream imgIn = null;
		Connection conn = null;
		
		Image tile = null;

		try {
			// Uploaded items are read as resources on the class path; others are opened as files.
			if( getImageSource().isUploaded() ) {
				imgIn = Runtime.getRuntime().getClass().getResourceAsStream( getImageSource().getPath() );				
			}
			else {
				
				conn = (FileConnection) Connector.open( getImageSource().getPath(), Connector.READ );
				imgIn = ((FileConnection) conn).openDataInputStream();
			}

			tile = Image.createImage( forceWidth, forceHeight );
			// The blank tile is stored before decoding, so a paint in between draws it unfilled.
			tiles[tileX][tileY] = tile;

			ImageDecoder.loadCroppedImage( imgIn, sourceWidth, sourceHeight, tileX * tileWidth, tileY * tileHeight, forceWidth, forceHeight, tile );

			repaint();
		}
		catch( IOException ioe ) {
			DebugLog.debug( "IOException in load tile." );
		}
		catch( OutOfMemoryError e ) {
			// Out of memory stops the indicator and prepares an error text in place of the tile.
			System.gc();
			
			hideBusy();
			
			renderOverlayText( Resources.getString("E_ZOOM_OUT_OF_MEMORY") );
		}
		finally {
			// Both the stream and the connection are closed on every path, with close errors
			// ignored.
			if( imgIn != null )  try { imgIn.close(); } catch(Exception e ) { }
			if( conn != null )  try { conn.close(); } catch(Exception e ) { }
		}
	}
	
	/**
	 * Creates the tile array sized to the screen if none exists, otherwise drops the tiles outside the current view.
	 * Visible tiles are then loaded and the canvas repaints.
	 */

	public final void updateTiles() {
		DebugLog.log( "updateTiles()" );
		
		// Grid creation, cleanup and all loading happen under lock, so a second updateTiles waits
		// until the first has loaded its tiles.
		synchronized( lock ) {
			if( tiles == null ) {
				
				// generate our tiles array
				
				if( (sourceWidth > sourceHeight && isPortrait()) || (sourceWidth < sourceHeight && !isPortrait()) ) {
					rotation = Sprite.TRANS_ROT90;
					tileHeight = viewWidth;
					tileWidth = viewHeight;
				}
				else {
					rotation = Sprite.TRANS_NONE;
					tileHeight = viewHeight;
					tileWidth = viewWidth;
				}
				
				// Rounds each side up to a multiple of 16, e.g. 220 becomes 224 while 240 stays.
				if( (tileHeight % 16) > 0 ) tileHeight = (tileHeight + (16 - (tileHeight % 16)));
				if( (tileWidth % 16) > 0 ) tileWidth = (tileWidth + (16 - (tileWidth % 16)));
				
				// One extra column and row hold the remainder: a 1000 pixel wide image with 240
				// pixel tiles gives 1000/240 + 1 = 5 columns. The grid uses the item's full
				// dimensions, not the zoomed sourceWidth.
				tiles = new Image[imageSource.getWidth() / tileWidth + 1][imageSource.getHeight() / tileHeight + 1];
			}
			else {
				// tile array already exists, which means we are up for clean up and a refresh.
				for( int x = 0; x < tiles.length; x++ ) {
					for( int y = 0; y < tiles[x].length; y++ ) {
						
						boolean isVisible = isTileVisible(x, y);
											
						if( !isVisible ) tiles[x][y] = null;
					}
				}
				
				System.gc();
			}

		// Under TRANS_ROT90 the last row sits leftmost on screen, so walking rows downward loads
		// tiles from the screen's left edge rightwards.
		if( rotation == Sprite.TRANS_ROT90 ) {
			for( int x = 0; x < tiles.length; x++ ) {
				for( int y = tiles[x].length - 1; y >= 0; y-- ) {
					
					boolean	isVisible = isTileVisible(x, y);
					
					if( isVisible ) {
						loadTile(x, y);
					}
				}		
			}
		} else {
		
			for( int x = 0; x < tiles.length; x++ ) {
				for( int y = 0; y < tiles[x].length; y++ ) {
					
					boolean	isVisible = isTileVisible(x, y);
					
					if( isVisible ) {
						loadTile(x, y);
					}
				}		
			}
		
			
		}
		
		}
		
		// Runs after the lock is released, once every visible tile has been tried.
		hideBusy();
		repaint();
	}
	
	/**
	 * A tile is visible when its rotated screen rectangle overlaps the view by at least one pixel;
	 * merely touching an edge does not count.
	 */
	private boolean isTileVisible( int x, int y ) {
		int tileScreenX = tileScreenX( x, y );					
		int tileScreenY = tileScreenY( x, y );

		if( tileScreenX >= viewWidth ) return false;							// too far right for screen
		if( tileScreenX + tileScreenWidth() <= 0 ) return false;				// too far left for screen
		
		if( tileScreenY >= viewHeight ) return false;							// too far down for screen
		if( tileScreenY + tileScreenHeight() <= 0 ) return false;				// too far up for screen
		
		return true;
	}
	
	/**
	 * Clears the pending refresh flag.
	 */
	public final void resumePaintFlag() {
		refreshPending = false;
	}

	public final void paint(Graphics graphics) {
		boolean useTiles = false;
		
		try {
		// View size and visible extent are refreshed on every paint, so transX, transY, transW and
		// transH read current values.
		viewWidth = getWidth();
		viewHeight = getHeight();

		visibleWidth = scaledWidth;
		if( visibleWidth > viewWidth ) visibleWidth = viewWidth;
		
		visibleHeight = scaledHeight;
		if( visibleHeight > viewHeight ) visibleHeight = viewHeight;

		graphics.setColor( 0xffffff );
		graphics.fillRect( 0, 0, getWidth(), getHeight() );

		// The overlay is drawn before the image, so a loaded image covers it.
		if( showingPreview ) {
			if( overlayImage != null ) {
				graphics.drawImage( overlayImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER );
			}
		}

		if( fullImage != null ) {					
			DebugLog.debug( "XTrans: " + transX() );
			DebugLog.debug( "YTrans: " + transY() );
			DebugLog.debug( "TransW: " + transH() );
			DebugLog.debug( "TransH: " + transW() );
			// Cuts the visible region from fullImage in source coordinates and lets the rotation
			// lay it out from the screen's top-left corner.
			graphics.drawRegion( fullImage,
					transX(), transY(),  
					transH(), transW(),
					rotation, 0, 0, 
					Graphics.LEFT | Graphics.TOP );	
			
			drawThumbnail(graphics);
			
			useTiles = true;
		}
		else if( tiles != null	) {
			// In tile mode the visible extent is one tile's screen size, clamped to the view.
			visibleWidth = tileScreenWidth();
			if( visibleWidth > viewWidth ) visibleWidth = viewWidth;
			
			visibleHeight = tileScreenHeight();
			if( visibleHeight > viewHeight ) visibleHeight = viewHeight;

			for( int x = 0; x < tiles.length; x++ ) {
				for( int y = 0; y < tiles[x].length; y++ ) {
					if( tiles[x][y] == null ) continue;

					try 
					{
						int tx = 0;
						int ty = 0;

						// shift short edge tiles so they line up with the rotated grid
						switch( rotation ) {
							case Sprite.TRANS_ROT90:
								// E.g. with tileHeight 240, a tile only 80 pixels high is moved
								// 160 pixels right.
								if( tiles[x][y].getHeight() < tileHeight ) tx = tileHeight - tiles[x][y].getHeight();
								break;
						}
						tx += tileScreenX( x, y );

						switch( rotation ) {
							case Sprite.TRANS_ROT270:
								if( tiles[x][y].getWidth() < tileWidth ) ty = tileWidth - tiles[x][y].getWidth();
								break;
						}
						ty += tileScreenY( x, y );
							
							graphics.drawRegion( tiles[x][y], 
									0, 0, tiles[x][y].getWidth(), 
									tiles[x][y].getHeight(), 
									rotation, tx, ty,
									Graphics.LEFT | Graphics.TOP);
							
					}
					catch( IllegalArgumentException iae ) {
						DebugLog.debug( "Illegal Argument" + iae.getMessage() );
					}					
				}
			}
			
			drawThumbnail(graphics);
			
			useTiles = true;
		}
		else {
			// With nothing loaded, a two-pixel blue frame marks the screen edge.
			graphics.setColor( 0xaf );
			graphics.drawRect( 0, 0, viewWidth - 1, viewHeight - 1 );
			graphics.drawRect( 1, 1, viewWidth - 3, viewHeight - 3 );
			
			drawThumbnail(graphics);
		}
		
		graphics.setColor( 0xffffff );

		if( busy ) {
			busyIndicator.draw( graphics );
		}
		}catch(Exception ex ) {
			
			DebugLog.log("Paint exception:" + ex.getClass());
			
			ex.printStackTrace();
		}
		
		drawMenuBar( graphics );

		// Each arrow is a white triangle with a slightly smaller green one on top, giving it an
		// outline; an arrow shows only when more image lies in that direction.
		if( useTiles ) {
			// scroll arrows
			
			if( panX > 0 ) {
				graphics.setColor( 0xffffff );
				graphics.fillTriangle( 24, viewHeight / 2 - 10 - 2, 4, viewHeight / 2, 24, viewHeight / 2 + 10 + 2 );
				
				graphics.setColor( 0x76a80a );
				graphics.fillTriangle( 23, viewHeight / 2 - 10, 6, viewHeight / 2, 23, viewHeight / 2 + 10 );
				
			}
	
			// These limits use getWidth and getHeight like the clamps in keyPressed, so an arrow
			// disappears exactly when panning that way stops.
			if( panX < scaledWidth - getWidth() ) {
				graphics.setColor( 0xffffff );
				graphics.fillTriangle( viewWidth - 24, viewHeight / 2 - 10 - 2, viewWidth - 6 + 2, viewHeight / 2, viewWidth - 24, viewHeight / 2 + 10 + 2 );
				
				graphics.setColor( 0x76a80a );
				graphics.fillTriangle( viewWidth - 23, viewHeight / 2 - 10, viewWidth - 6, viewHeight / 2, viewWidth - 23, viewHeight / 2 + 10 );
				
			}
	
			if( panY > 0 ) {
				graphics.setColor( 0xffffff );
				graphics.fillTriangle( viewWidth / 2 - 10 - 2, 24, viewWidth / 2, 4, viewWidth / 2 + 10 + 2, 24 );
				
				graphics.setColor( 0x76a80a );
				graphics.fillTriangle( viewWidth / 2 - 10, 23, viewWidth / 2, 6, viewWidth / 2 + 10, 23 );
				
			}
	
			if( panY < scaledHeight - getHeight() ) {
				int row = viewHeight;
				
				graphics.setColor( 0xffffff );
				graphics.fillTriangle( viewWidth / 2 - 10 - 2, row - 24,  viewWidth / 2, row - 6 + 2, viewWidth / 2 + 10 + 2, row - 24 );
				
				graphics.setColor( 0x76a80a );
				graphics.fillTriangle( viewWidth / 2 - 10, row - 23, viewWidth / 2, row - 6, viewWidth / 2 + 10, row - 23 );
				
			}
		}
	}
	
	/**
	 * Draws the item's thumbnail 10 pixels in from the top-right corner, then a rectangle marking
	 * the part of the image on screen.
	 */
	private void drawThumbnail(Graphics graphics) {
		Image thumbnail = imageSource.getThumbnail();
		if( thumbnail == null ) return;
		
		int tRotation = rotation;
		int tWidth = thumbnail.getWidth();
		int tHeight = thumbnail.getHeight();
		
		// In portrait the thumbnail is laid out turned, so its drawn width and height are swapped
		// and an unrotated view still gets a quarter turn.
		if( isPortrait() ) {
			tWidth = thumbnail.getHeight();
			tHeight = thumbnail.getWidth();
		}
		
		if( tRotation == Sprite.TRANS_NONE && isPortrait() ) {
			tRotation = Sprite.TRANS_ROT90;
		}
		
		int thumbX = viewWidth - tWidth - 10;
		int thumbY = 10;
		
		graphics.drawRegion( thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), tRotation,
				thumbX, thumbY,
				Graphics.LEFT | Graphics.TOP );
		
		// draw the little viewport display
		
		if( scaledWidth > 0 && sourceHeight > 0 ) {
			// Scales the view into thumbnail pixels: with viewWidth 240, tWidth 80 and scaledWidth
			// 960 the box is 240*80/960 - 1 = 19 wide, and panX 480 places it 40 pixels in.
			int viewportW = viewWidth * tWidth / scaledWidth - 1;
			int viewportH = viewHeight * tHeight / scaledHeight - 1;
			
			// Clamped so a view larger than the image does not draw outside the thumbnail.
			if( viewportW > tWidth ) viewportW = tWidth;
			if( viewportH > tHeight ) viewportH = tHeight;
			
			int viewportX = thumbX + 1 + panX * tWidth / scaledWidth;
			int viewportY = thumbY + 1 + panY * tHeight / scaledHeight;
			
			graphics.setColor( 0xaf );		
			graphics.drawRect( viewportX, viewportY, viewportW, viewportH );
		}
		
		graphics.drawRect( thumbX, thumbY, tWidth, tHeight );
	}
	
	/**
	 * Draw the overlay menu bar with screen specific links.
	 */
	private void drawMenuBar(Graphics graphics) {
		graphics.setFont( font );
		
		// draws the menu bar with a semi-transparent background.
		
		int menuBarWidth = getWidth();
		int menuBarHeight = font.getHeight() + 4;
		
		// drawRGB with processAlpha true blends this 0x66 alpha, about 40 percent, black over what
		// is already drawn; the buffer is rebuilt on every paint.
		int[] rgbData = new int[menuBarWidth * menuBarHeight];
		
		for( int i = 0; i < menuBarWidth * menuBarHeight; i++ ) {
			rgbData[i] = 0x66000000;
		}
		
		graphics.drawRGB( rgbData, 0, menuBarWidth, 0, getHeight() - menuBarHeight, menuBarWidth, menuBarHeight, true );		

		/* draw the commands */
		
		graphics.setColor( 0xffffff );
		
		graphics.drawString( Resources.getString("C_BACK"), 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);

		// zoom commands
		
		int levels = host.activeZoomLevels.length;
		String commandName = Resources.getString("C_ZOOM_IN");
		
		// Showing the last active level switches the label to zoom out; at least one active level
		// is required, as index levels - 1 is read.
		if( host.activeZoomLevels[levels - 1] == zoomLevel ) {
			commandName = Resources.getString("C_ZOOM_OUT");
		}
		
		// The label is left off when there is only one level or a load is running.
		if( levels > 1 && !busy ) {
			graphics.drawString( commandName, getWidth() - 2, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM );
		}
	}
	
	
	/**
	 * Finishes a held arrow key with two extra presses using the raw key code.
	 */
	public final void keyReleased(int keyCode) {
		if(keyHeld) {
			keyPressed(keyCode);
			keyPressed(keyCode);
		}

		keyHeld = false;
	}
	
	/**
	 * Each repeat of an arrow key moves three steps, 48 pixels at panStep 16, and marks the key as
	 * held.
	 */
	public final void keyRepeated(int keyCode) {
		switch(getGameAction(keyCode)) {
		case Canvas.UP:
		case Canvas.DOWN:
		case Canvas.LEFT:
		case Canvas.RIGHT:
			
			keyHeld = true;

			keyPressed(keyCode);
			keyPressed(keyCode);
			keyPressed(keyCode);
						
			break;
		}
	}

	public final void keyPressed(int keyCode) {
		int action;

		// The comparisons below use the code as returned by AppUtils.normalizeKeyCode.
		keyCode = AppUtils.normalizeKeyCode( this, keyCode );

		// Code 1004 fires the zoom command unless a load is running; 1003 and 1005 go back, and
		// star opens help.
		if( keyCode == 1004 && !busy ) {
			host.commandAction(host.zoomCommand,this);
		}
		else if( keyCode == 1003 || keyCode == 1005 ) {
			host.commandAction(host.backCommand, this);
		}
		else if( keyCode == Canvas.KEY_STAR ) {
			host.commandAction(host.helpCommand, this);
		}
			
		// Panning and FIRE only act while an image or tile grid is shown and nothing is loading.
		if( (fullImage != null || tiles != null) && !busy ) {
			
			switch(action = getGameAction(keyCode)) {
			case Canvas.UP:
				// Up and left stop at 0 instead of going negative.
				if(panY >= panStep) {
					panY -= panStep;
				}
				else panY = 0;
	
				break;
			case Canvas.DOWN:
	
				// Down moves only when the image is taller than the screen, then clamps: with
				// scaledHeight 500 and height 320 the limit is 180, so panY 176 becomes 192 and is
				// cut back to 180.
				if(scaledHeight > getHeight()) {						
					if(panY < scaledHeight - getHeight()) panY += panStep;
					
					if(panY > scaledHeight - getHeight()) panY = scaledHeight - getHeight();
						
				}
	
				break;
			case Canvas.LEFT:
				
				if(panX >= panStep) {
					panX -= panStep;
				}
				else panX = 0;
				
				break;
			case Canvas.RIGHT:
	
				// Right works the same way against scaledWidth and the screen width.
				if(scaledWidth > getWidth()) {						
					if(panX < scaledWidth - getWidth()) panX += panStep;
					
					if(panX > scaledWidth - getWidth()) panX = scaledWidth - getWidth();
				}
				
				break;
			case Canvas.FIRE:
				// FIRE hands zooming to the host.
				host.zoomNext();			
				break;				
			}
			
			// Every pan starts a new thread, and the lock in updateTiles serialises grid changes.
			if(tiles != null) {
				// load the visible tiles in the background
				new TileUpdateThread(this ).start();
			}
			else repaint();
		}
	}
	
	/**
	 * Codes the platform cannot map throw IllegalArgumentException; they yield 0, which matches no
	 * case in keyPressed or keyRepeated.
	 */
	public final int getGameAction( int keyCode ) {
		int result = 0;
		try {
			result = super.getGameAction( keyCode );
		}
		catch( IllegalArgumentException iae ) {}
		
		return result;
	}
}

package com.dalritia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ImageDecoder;
import unnamed.Resources;
import unnamed.ThumbnailLoader;

/**
 * Loads the image for a fullscreen display.  When zoomed out the thumbnail is used; when zoomed in it attempts to load the
 * entire image as a single tile first, failing that it falls back to loading tiles.
 */

final class ZoomLoader extends Thread {
	private final TiledImageCanvas canvas;

	ZoomLoader( TiledImageCanvas canvas ) {
		this.canvas = canvas;
	}
	
	public final void run() {
		// Read before any canvas field is reassigned below. These describe the view at the
		// previous zoom level and feed the pan adjustment.
		int priorImageWidth = canvas.scaledWidth;
		int priorImageHeight = canvas.scaledHeight;
		
		int priorMidX = canvas.panX + canvas.getViewWidth() / 2;
		int priorMidY = canvas.panY + canvas.getViewHeight() / 2;
		
		boolean hqRequired = false;
		
		try { 
			// A zero dimension would divide by zero in the ratio and scale arithmetic below. The
			// return also skips clearPreview, so the error overlay stays visible.
			if( canvas.getImageSource().getHeight() == 0 || canvas.getImageSource().getWidth() == 0 ) {
				canvas.hideBusy();
				canvas.renderOverlayText( Resources.getString("E_ZOOM_NO_IMG_DIMS") );
				canvas.repaint();
				return;
			}
			
			DebugLog.debug( "Image Orig Width:" + canvas.getImageSource().getWidth() );
			DebugLog.debug( "Image Orig Height:" + canvas.getImageSource().getHeight() );
			
			if( canvas.getZoomLevel() == 0 ) {
	 				
				// zoomed out, use our thumbnail
				
				int	imgW = canvas.getImageSource().getWidth();
				int	imgH = canvas.getImageSource().getHeight();
				
				// The target starts as the screen size and is swapped when image and screen
				// orientation differ, because the image is then drawn turned 90 degrees.
				int outW = canvas.getWidth();
				int outH = canvas.getHeight();
				
				// rotated
				if( (canvas.getImageSource().getWidth() > canvas.getImageSource().getHeight() && canvas.isPortrait())
						|| (canvas.getImageSource().getWidth() < canvas.getImageSource().getHeight() && !canvas.isPortrait()) ) {
					DebugLog.log( "rot denom0 thumb" );
					outW = canvas.getHeight();
					outH = canvas.getWidth();
				}
				
				canvas.panX = 0;
				canvas.panY = 0;
				
				DebugLog.log( "screen h/w:" + (canvas.getHeight() * 100) / canvas.getWidth() );
				
				DebugLog.log( "img h/w:" + (imgH * 100) / imgW );
				
				// Ratios of the (possibly swapped) target are compared in hundredths so integer
				// division keeps two digits. E.g. a 240x320 target gives 133 and a 1200x1600 image
				// gives 133, so width fills: outH = 240*1600/1200 = 320.
				if( (outH * 100) / outW >= (imgH * 100) / imgW ) {
					// scale image to fit the width
					outH = (outW * imgH) / imgW; 
					DebugLog.log( "width will fill screen" );
				}
				else {
					// scale image to fit the height
					outW = (outH * imgW) / imgH;
					DebugLog.log( "height will fill screen" );
				}
				
				// An item with an EXIF thumbnail (its two sizes known) is loaded quickly first with
				// the flag set and reloaded later with it cleared, at the size of this first result.
				// Busy stays on until that reload ends.
				if( canvas.getImageSource().getRotation() > 0 && canvas.getImageSource().getScale() > 0 ) {
					hqRequired = true;
					canvas.fullImage = ThumbnailLoader.loadImage(canvas.getImageSource(), outW, outH, true );
				}
				else {
					canvas.fullImage = ThumbnailLoader.loadImage(canvas.getImageSource(), outW, outH, false );
					canvas.hideBusy();
				}
			}
			else {
				
				// zoomed in
				
				canvas.sourceWidth = canvas.getImageSource().getWidth() / canvas.getZoomLevel();
				canvas.sourceHeight = canvas.getImageSource().getHeight() / canvas.getZoomLevel();
				
				// The scaled size is the zoomed source size turned to the screen orientation. E.g.
				// 2000x1500 at level 2 gives 1000x750. Pan limits below are in these scaled units.
				if( (canvas.sourceWidth > canvas.sourceHeight && canvas.isPortrait()) || (canvas.sourceWidth < canvas.sourceHeight && !canvas.isPortrait()) ) {				
					canvas.scaledWidth = canvas.sourceHeight;
					canvas.scaledHeight = canvas.sourceWidth;
				}
				else {
					canvas.scaledWidth = canvas.sourceWidth;
					canvas.scaledHeight = canvas.sourceHeight;
				}
				
				/* Adjust the pan so the screen shows the same area as before (ish)... */
				if( priorImageWidth > 0 && priorImageHeight > 0 ) {
					// Rescales the old centre into the new size, then subtracts half the view.
					// E.g. prior width 500, centre 250, new width 1000, view 240 gives panX 380.
					// Skipped on the first zoom, when the prior size is 0.
					canvas.panX = (canvas.scaledWidth * priorMidX) / priorImageWidth - canvas.getViewWidth() / 2;
					canvas.panY = (canvas.scaledHeight * priorMidY) / priorImageHeight - canvas.getViewHeight() / 2;
				}
				
				// Clamp to the far edge first and to zero last, so an image smaller than the view
				// ends at pan 0, not negative.
				if( canvas.panX + canvas.getViewWidth() > canvas.scaledWidth ) {
					canvas.panX = canvas.scaledWidth - canvas.getViewWidth();
				}
				
				if( canvas.panY + canvas.getViewHeight() > canvas.scaledHeight ) {
					canvas.panY = canvas.scaledHeight - canvas.getViewHeight();
				}
				
				if( canvas.panX < 0 ) {
					canvas.panX = 0;
				}
				
				if( canvas.panY < 0 ) {
					canvas.panY = 0;
				}
								
				// Try and load it as one giant tile...
				boolean success = false;
				
				// Check we have enough free memory
				int requiredMem = canvas.sourceWidth * canvas.sourceHeight;
				
				DebugLog.debug( "Mem required for single tile:" + requiredMem );
				
				// requiredMem is the source pixel count. E.g. a 1000x750 source needs freeMemory
				// above 750000 before the single tile is tried.
				if( Runtime.getRuntime().freeMemory() > requiredMem ) success = true;
				
				if( success ) {
					try {
						InputStream imgIn = null;
						
						Connection conn = null;
						
						try {
							
							if( canvas.getImageSource().isUploaded() ) {
								imgIn = Runtime.getRuntime().getClass().getResourceAsStream( canvas.getImageSource().getPath() );
							}
							else {
								conn = (FileConnection) Connector.open( canvas.getImageSource().getPath(), Connector.READ );
								imgIn = ((FileConnection) conn).openDataInputStream();
							}
							
							Image tile = Image.createImage( canvas.sourceWidth, canvas.sourceHeight );
							
							ImageDecoder.loadCroppedImage( imgIn, canvas.sourceWidth, canvas.sourceHeight, 0, 0, canvas.sourceWidth, canvas.sourceHeight, tile );
							
							canvas.fullImage = tile;
							
							canvas.hideBusy();
							
							canvas.repaint();
							
						}
						catch( IOException ioe ) {
							DebugLog.debug( "IOException in load tile." );
							success = false;
						}
						finally {
							if( imgIn != null )  try { imgIn.close(); } catch(Exception e ) { }
							if( conn != null )  try { conn.close(); } catch(Exception e ) { }
						}
						
					}
					catch( OutOfMemoryError ooe ) {
						// Running out of memory in allocation or decode sends this zoom level down
						// the tiled path instead.
						success = false;
					}					
				}				
				
				if( !success ) {
					// Cleared so paint draws from tiles. updateTiles runs on this thread, so the
					// steps below wait for it.
					canvas.fullImage = null;
					canvas.updateTiles();
				}
			}
			
			// Sizes come from the image actually loaded, which for a thumbnail differs from the
			// source dimensions. The rotation set here is what paint passes to drawRegion.
			if( canvas.fullImage != null ) {
				canvas.sourceWidth = canvas.fullImage.getWidth();
				canvas.sourceHeight = canvas.fullImage.getHeight();
			
				if( (canvas.sourceWidth > canvas.sourceHeight && canvas.isPortrait()) || (canvas.sourceWidth < canvas.sourceHeight && !canvas.isPortrait()) ) {				
					canvas.scaledHeight =canvas.sourceWidth;
					canvas.scaledWidth = canvas.sourceHeight;
					
					canvas.rotation = Sprite.TRANS_ROT90;
				}
				else {
					canvas.scaledHeight = canvas.sourceHeight;
					canvas.scaledWidth = canvas.sourceWidth;
					
					canvas.rotation = Sprite.TRANS_NONE;
				}
				
				// Reload as hi res
				if( hqRequired ) {
					DebugLog.debug( "loading hq img" );
					canvas.repaint();
					// The repaint above shows the quick version while this reload runs at the same
					// size.
					canvas.fullImage = ThumbnailLoader.loadImage(canvas.getImageSource(), canvas.fullImage.getWidth(), canvas.fullImage.getHeight(), false );
					canvas.hideBusy();
					
				}				
			}
			
			canvas.clearPreview( false );
		}
		catch( OutOfMemoryError e ) {
			// clearPreview is not reached on this path, so showingPreview stays true and paint
			// shows this overlay.
			canvas.hideBusy();
			canvas.renderOverlayText( Resources.getString("E_ZOOM_OUT_OF_MEMORY") );
		}
		
		canvas.repaint();
	}
}

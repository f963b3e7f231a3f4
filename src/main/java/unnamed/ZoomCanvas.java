package unnamed;

import com.dalritia.DebugLog;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shows one source image at a zoom level, either as a single decoded image (fullImage) or as a
 * grid of roughly screen-sized tiles decoded on demand. While busy is set, the worker's animation
 * is painted on top and scrolling and zooming keys are ignored.
 */
public final class ZoomCanvas extends Canvas {
	private PanZoomController controller = null;
	private FileEntry source = null;

	private Image fullImage = null;
	private Image previewImage = null;
	private LoadingAnimator worker = null;
	private Image[][] tiles;
	private boolean loading = false;
	private boolean busy = false;
	private boolean showingTutorial = false;

	private int scrollX = 0;
	private int scrollY = 0;
	private int scrollStep = 16;

	// of visible window
	private int viewWidth = 0;
	private int viewHeight = 0;

	// size of entire picture
	private int contentWidth = 0;
	private int contentHeight = 0;

	private int scaledWidth = 0;
	private int scaledHeight = 0;

	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private int tileWidth = 0;
	private int tileHeight = 0;

	private int orientation = Sprite.TRANS_NONE;

	private int zoomLevel = 0;

	/**
	 * Serialises updateTiles, which key presses call from new threads. Tiles are therefore
	 * created, dropped and loaded by one thread at a time.
	 */
	public Object lock = new Object();

	public ZoomCanvas(PanZoomController controller) {
		setFullScreenMode(true);
		this.controller = controller;
		worker = new LoadingAnimator(this);
	}

	private void startBusy() {
		busy = true;
		worker.start();
	}

	public final void stopBusy() {
		busy = false;
		worker.pause();
	}

	/**
	 * Drops tiles that are no longer visible and loads the visible ones.
	 */
	public final void updateTiles() {
		DebugLog.log("updateTiles()");

		synchronized (lock) {

			// This is the first call after tiles were reset. Landscape content is rotated 90
			// degrees, so the tile size is the screen size with the sides swapped.
			if (tiles == null) {
				// init
				if (scaledWidth > scaledHeight) {
					orientation = Sprite.TRANS_ROT90;
					tileHeight = screenWidth;
					tileWidth = screenHeight;
				} else {
					orientation = Sprite.TRANS_NONE;
					tileHeight = screenHeight;
					tileWidth = screenWidth;
				}

				// round tile sizes up to a multiple of 16
				if (tileHeight % 16 > 0) {
					tileHeight += 16 - tileHeight % 16;
				}

				if (tileWidth % 16 > 0) {
					tileWidth += 16 - tileWidth % 16;
				}

				// The grid is sized from the source dimensions and always has one extra index. For
				// example, 1000 / 240 + 1 = 5 columns.
				int tilesWide = source.height / tileWidth + 1;
				int tilesTall = source.width / tileHeight + 1;

				tiles = new Image[tilesWide][tilesTall];
			} else {
				// first make sure we don't need to free up orphan tiles
				for (int x = 0; x < tiles.length; x++) {
					for (int y = 0; y < tiles[x].length; y++) {
						if (!isTileVisible(x, y)) {
							tiles[x][y] = null;
						}
					}
				}

				System.gc();
			}

			if (orientation == Sprite.TRANS_ROT90) {
				// left-to-right, bottom-to-top
				for (int x = 0; x < tiles.length; x++) {
					for (int y = tiles[x].length; y >= 0; y--) {
						if (isTileVisible(x, y)) {
							loadTile(x, y);
						}
					}
				}
			} else {
				for (int x = 0; x < tiles.length; x++) {
					for (int y = 0; y < tiles[x].length; y++) {

						if (isTileVisible(x, y)) {
							loadTile(x, y);
						}
					}
				}
			}
		} // synchronized lock

		stopBusy();
		repaint();
	}

	/**
	 * Rotating by 90 or 270 degrees swaps a tile's width and height on screen, so both display
	 * getters swap them too.
	 */
	private int getTileDisplayWidth() {
		switch (orientation) {
			case Sprite.TRANS_ROT270:
			case Sprite.TRANS_ROT90:
				return tileHeight;
			default:
				return tileWidth;

		}
	}

	private int getTileDisplayHeight() {
		switch (orientation) {
			case Sprite.TRANS_ROT270:
			case Sprite.TRANS_ROT90:
				return tileWidth;
			default:
				return tileHeight;
		}
	}

	/**
	 * Maps the scroll position into source coordinates of fullImage for drawRegion. Under
	 * TRANS_ROT90 the screen's vertical scroll is the stored image's x, and horizontal scroll
	 * counts back from the stored image's far end. For example, with scaledHeight 640, viewWidth
	 * 240 and scrollX 0, the offset is 640 - 240 - 0 = 400.
	 */
	private int getViewOffsetX() {
		switch (orientation) {
			case Sprite.TRANS_ROT90:
				return scrollY;
			case Sprite.TRANS_ROT270:
				return scaledWidth - getViewWidth() - scrollY;
			default:
				return scrollX;
		}
	}

	private int getViewOffsetY() {
		switch (orientation) {
			case Sprite.TRANS_ROT90:
				return scaledHeight - getViewHeight() - scrollX;
			case Sprite.TRANS_ROT270:
				return scrollX;
			default:
				return scrollY;
		}
	}


	/**
	 * A short last tile is shifted so that it ends flush with its slot's right edge. With
	 * tileHeight 320 and an image height of 200, the shift is 120.
	 */
	private int getTileDrawX(int x, int y, Image image) {
		int adjust = 0;

		switch (orientation) {
			case Sprite.TRANS_ROT90:
				if(image.getHeight() < tileHeight) {
					adjust = tileHeight - image.getHeight();
				}
				break;
		}

		return getTileX(x, y) + adjust;
	}

	private int getTileDrawY(int x, int y, Image image) {
		int adjust = 0;

		switch(orientation) {
			case Sprite.TRANS_ROT270:
				if(image.getWidth() < tileWidth) {
					adjust = tileWidth - image.getWidth();
				}
				break;
		}

		return getTileY(x, y) + adjust;
	}

	/**
	 * Under TRANS_ROT90, tile row y is laid out from the right edge of the content leftwards. With
	 * contentWidth 640, tileHeight 320 and scrollX 0, row 0 sits at x 320 and row 1 at x 0.
	 */
	private int getTileX(int x, int y) {
		switch (orientation) {
			case Sprite.TRANS_ROT90:
				return -this.scrollX + (contentWidth - (y + 1) * tileHeight);
			case Sprite.TRANS_ROT270:
				return -1;
			default:
				return -this.scrollX + x * tileWidth;
			}
	}

	private int getTileY(int x, int y) {
		switch (orientation) {
			case Sprite.TRANS_ROT90:
				return -scrollY + x * tileWidth;
			case Sprite.TRANS_ROT270:
				return -1;
			default:
				return -scrollY + y * tileHeight;
		}
	}

	private int getViewWidth() {
		switch (orientation) {
			case Sprite.TRANS_ROT270:
			case Sprite.TRANS_ROT90:
				return viewHeight;
			default:
				return viewWidth;

		}
	}

	private int getViewHeight() {
		switch (orientation) {
			case Sprite.TRANS_ROT270:
			case Sprite.TRANS_ROT90:
				return viewWidth;
			default:
				return viewHeight;
		}
	}


	/**
	 * Sometimes we need to show some text, like in case of corrupt image or out of memory
	 * showing a message.
	 */
	public final void renderText(String text) {
		// The image is sized exactly to the text. It replaces previewImage, which paint shows only
		// while loading is true.
		Image textImg = Image.createImage(UiHelper.mediumFont.stringWidth(text), UiHelper.mediumFont.getHeight());
		Graphics g = textImg.getGraphics();

		g.setColor(0x000000);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0xffffff);
		g.setFont(UiHelper.mediumFont);
		g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);

		previewImage = Image.createImage(textImg, 0, 0, textImg.getWidth(), textImg.getHeight(), Sprite.TRANS_NONE);
	}


	/**
	 * In both cases all images are released, so nothing is drawn until zoomTo loads again.
	 */
	public final void setPaused(boolean paused) {
		if (worker != null) {
			if (paused) {
				worker.stop();
			} else {
				worker.pause();
			}
		}
		tiles = null;
		fullImage = null;
		previewImage = null;
	}

	/**
	 * The screen size is cached here because updateTiles sizes tiles from it.
	 */
	public final void setSource(FileEntry source) {
		this.source = source;
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * A zoom level of 0 fits the image to the screen; any other value divides the source size.
	 * serviceRepaints draws the busy state before the old images are dropped and memory is
	 * collected for the load thread.
	 */
	public final void zoomTo(int zoomLevel) {
		loading = true;
		startBusy();
		this.zoomLevel = zoomLevel;
		repaint();
		serviceRepaints();


		tiles = null;
		fullImage = null;
		previewImage = null;
		System.gc();

		try {
			Thread worker = new Thread() {

				public final void run() {
					boolean loadHiQuality = false;
					// The old content size and view centre are captured before being overwritten,
					// so the same spot can stay centred at the new zoom.
					int existingContentWidth = contentWidth;
					int existingContentHeight = contentHeight;
					int screenCenterX = scrollX + (screenWidth / 2);
					int screenCenterY = scrollY + (screenWidth / 2);

					try {
						// A zero dimension would divide by zero in the aspect ratios and the tile
						// grid sizing below. The message stays visible because this path returns
						// before loading is cleared, and paint shows previewImage only while
						// loading is true.
						if (source.width == 0 || source.height == 0) {
							stopBusy();
							renderText(Resources.getString("E_ZOOM_NO_IMG_DIMS"));
							repaint();
							return;
						}

						// Throughout, source.height is treated as the image width and source.width
						// as its height.
						DebugLog.logConsole("Image Orig Width:" + source.height);
						DebugLog.logConsole("Image Orig Height:" + source.width);

						// if the zoom is 0, then we will have to determine the default size
						if (zoomLevel == 0) {

							// how wide is the image?
							int imageWidth = source.height,
									imageHeight = source.width,
									scaledWidth = getWidth(),
									scaledHeight = getHeight();

							if (source.height > source.width) {
								DebugLog.log("rot denom0 thumb");
								scaledHeight = getWidth();
								scaledWidth = getHeight();
							}

							scrollX = 0;
							scrollY = 0;

							// two ways to scale: shrink image width to fill screen;
							// shrink image height to fill screen
							DebugLog.log("screen h/w:" + (getHeight() * 100 / getWidth()));
							DebugLog.log("img h/w:" + (imageHeight * 100 / imageWidth));

							// Aspect ratios are compared as integer percentages. A 240x320 screen
							// gives 133; an image 1600 wide and 1200 tall gives 75. Since 133 >=
							// 75, the width fills the screen.
							if ((getHeight() * 100 / getWidth()) >= (imageHeight * 100 / imageWidth)) {
								//// screen height ratio larger than image's, scale width to fill scr
								// the image aspect is narrow relative to screen
								scaledHeight = ImageDecoder.scaleValue(scaledWidth, imageWidth, imageHeight);
								DebugLog.log("width will fill screen");
							} else {
								////screen width ratio larger than image's, scale height to fill scr
								// so the screen is "narrow" relative to the img, scr_rt > img_rt
								scaledWidth = ImageDecoder.inverseScaleValue(scaledHeight, imageWidth, imageHeight);
								DebugLog.log("height will fill screen");
							}


							// load a quick version first, then replace it with a
							// properly sized one
							if (source.depth > 0 && source.rank > 0) {
								loadHiQuality = true;

								fullImage = ImageLoader.loadImage(source, scaledWidth, scaledHeight, true);
							} else {
								fullImage = ImageLoader.loadImage(source, scaledWidth, scaledHeight, false);
								stopBusy();
							}

						} else { // user has adjusted zoom to something other than 0 (auto)

							// in case the user has zoomed MANUALLY (not auto to screen)
							scaledWidth = source.height / zoomLevel;
							scaledHeight = source.width / zoomLevel;

							if (scaledWidth > scaledHeight) {
								// sideways image, rotated 90 deg
								contentWidth = scaledHeight;
								contentHeight = scaledWidth;
							} else {
								contentWidth = scaledWidth;
								contentHeight = scaledHeight;
							}

							// existing pos center as percentage of existing width w/h, then convert
							// that into the new zoomed percentage
							if (existingContentWidth > 0 && existingContentHeight > 0) {
								// This keeps the view centre at the same relative position. With
								// an old contentWidth of 500, a centre of 250, a new width of 1000
								// and a screen width of 240, scrollX becomes 500 - 120 = 380.
								scrollX = ((contentWidth * screenCenterX) / existingContentWidth) - screenWidth / 2;
								scrollY = ((contentHeight * screenCenterY) / existingContentHeight) - screenWidth / 2;
							}

							// we clipped the scroll edges, but now that we zoomed out, we went past the
							// edge of the image
							if (scrollX + screenWidth > contentWidth) {
								scrollX = contentWidth - screenWidth;
							}

							if (scrollY + screenHeight > contentHeight) {
								scrollY = contentHeight - screenHeight;
							}

							// ensure we're not back off zero in the negative
							if (scrollX < 0) scrollX = 0;

							if (scrollY < 0) scrollY = 0;

							boolean canLoadWholeScaledImage = false;
							// This is a pixel count, not bytes, so it is only a rough gate. An
							// OutOfMemoryError during the decode is caught below and falls back to
							// tiles.
							int scaledMemoryRequired = (scaledWidth * scaledHeight);

							DebugLog.logConsole("Mem required for single tile:" + scaledMemoryRequired);

							if (Runtime.getRuntime().freeMemory() > scaledMemoryRequired) {
								canLoadWholeScaledImage = true;
							}

							if (canLoadWholeScaledImage) {
								try {
									FileConnection con = null;
									InputStream in = null;
									try {
										con = (FileConnection) javax.microedition.io.Connector.open(source.getLabel(), Connector.READ);
										in = con.openDataInputStream();

										Image img = Image.createImage(scaledWidth, scaledHeight);
										ImageDecoder.loadPartialImage(in, scaledWidth, scaledHeight, 0, 0, scaledWidth, scaledHeight, img);
										fullImage = img;

										// close it all (in case the thread gets cpu)
										in.close();
										con.close();

										stopBusy();
										repaint();
									} catch (IOException ex) {
										DebugLog.logConsole("IOException in load tile.");
										canLoadWholeScaledImage = false;
									} finally {
										if (in != null) {
											try {
												in.close();
											} catch (Exception ex) {
												// last ditch effort to close
											}
										}

										if (con != null) {
											try {
												con.close();
											} catch (Exception ex) {
												// last ditch effort to close
											}
										}
									}
								} catch (OutOfMemoryError ex) {
									canLoadWholeScaledImage = false;
								}
							}

							// fall back to loading tiles
							if (!canLoadWholeScaledImage) {
								fullImage = null;
								updateTiles();
							}
						}

						// Orientation is taken from the size actually decoded, and a
						// wider-than-tall result is shown rotated 90 degrees. On the tiled path
						// fullImage is null, and updateTiles sets the orientation instead.
						if (fullImage != null) {
							scaledWidth = fullImage.getWidth();
							scaledHeight = fullImage.getHeight();

							if (scaledWidth > scaledHeight) {
								// sideways image, rotated 90 deg
								contentHeight = scaledWidth;
								contentWidth = scaledHeight;
								orientation = Sprite.TRANS_ROT90;
							} else {
								// photo is in natural orientation
								contentHeight = scaledHeight;
								contentWidth = scaledWidth;
								orientation = Sprite.TRANS_NONE;
							}

							if (loadHiQuality) {
								DebugLog.logConsole("loading hq img");
								repaint();
								// load hi quality
								fullImage = ImageLoader.loadImage(source, fullImage.getWidth(), fullImage.getHeight(), false);
								stopBusy();
							}
						}

						// Cleared only on success; the error paths above leave it set so that
						// their message is painted.
						loading = false;
					} catch (OutOfMemoryError ex) {
						stopBusy();
						renderText(Resources.getString("E_ZOOM_OUT_OF_MEMORY"));
					}
					repaint();
				}
			};
			worker.start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Does nothing if the tile is already present. Edge tiles are clipped to the scaled size; with
	 * scaledWidth 1000, tileWidth 240 and tileX 4, loadWidth is 1000 - 960 = 40. Each tile reopens
	 * the file and decodes only its own region.
	 */
	private void loadTile(int tileX, int tileY) {
		repaint();

		if (tiles[tileX][tileY] != null) {
			return;
		}

		if (!busy) {
			startBusy();
		}
		System.gc();

		int loadWidth = tileWidth;
		if ((tileX * tileWidth) + tileWidth > this.scaledWidth) {
			loadWidth = this.scaledWidth - (tileX * tileWidth);
		}

		int loadHeight = tileHeight;
		if ((tileY * tileHeight) + tileHeight > this.scaledHeight) {
			loadHeight = this.scaledHeight - (tileY * tileHeight);
		}

		FileConnection con = null;
		InputStream in = null;
		Image img = null;

		try {
			con = (FileConnection) Connector.open(source.getLabel(), Connector.READ);
			in = con.openDataInputStream();
			img = Image.createImage(loadWidth, loadHeight);
			tiles[tileX][tileY] = img;

			ImageDecoder.loadPartialImage(in, this.scaledWidth, this.scaledHeight, tileX * tileWidth, tileY * tileHeight,
					loadWidth, loadHeight, img);

			// close it all (in case the thread gets cpu)
			in.close();
			con.close();

			repaint();
		} catch (IOException ex) {
			DebugLog.logConsole("IOException in load tile.");
		} catch (OutOfMemoryError ex) {
			System.gc();
			stopBusy();
			renderText(Resources.getString("E_ZOOM_OUT_OF_MEMORY"));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					// last ditch effort to close
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception ex) {
					// last ditch effort to close
				}
			}
		}
	}

	/**
	 * Determines if the tile with the given x and y index is currently visible
	 * to the user
	 */
	private boolean isTileVisible(int x, int y) {
		// This is an overlap test between the tile's on-screen rectangle, using its displayed
		// size, and the screen.
		int tileX = getTileX(x, y),
				tileY = getTileY(x, y);


		if(tileX >= this.screenWidth) return false;
		if(tileX + getTileDisplayWidth() <= 0) return false;
		if(tileY >= this.screenHeight) return false;
		if(tileY + getTileDisplayHeight() <= 0) return false;

		return true;
	}

	public final void showTutorial() {
		showingTutorial = true;
	}

	public final void hideTutorial() {
		showingTutorial = false;
	}


	/**
	 * The tutorial and soft keys are drawn outside the try, so they still appear if painting the
	 * image throws.
	 */
	public final void paint(Graphics g) {
		boolean drawScrollArrows = false;

		try {
			this.screenWidth = getWidth();
			this.screenHeight = getHeight();

			viewWidth = contentWidth;
			if (viewWidth > screenWidth) {
				viewWidth = screenWidth;
			}

			viewHeight = contentHeight;
			if (viewHeight > screenHeight) {
				viewHeight = screenHeight;
			}

			g.setColor(0x00ffffff);
			g.fillRect(0, 0, getWidth(), getHeight());

			// draw a preview while loading
			if (loading && previewImage != null) {
				g.drawImage(previewImage, getWidth() / 2, getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}

			if (fullImage != null) {
				g.drawRegion(fullImage, getViewOffsetX(), getViewOffsetY(),
						this.getViewWidth(), this.getViewHeight(), orientation, 0, 0, Graphics.TOP | Graphics.LEFT);

				this.drawMiniMap(g);
				drawScrollArrows = true;

			} else if (tiles != null) {
				viewWidth = getTileDisplayWidth();
				if (viewWidth > screenWidth) {
					viewWidth = screenWidth;
				}

				viewHeight = getTileDisplayHeight();
				if (viewHeight > screenHeight) {
					viewHeight = screenHeight;
				}

				for (int x = 0; x < tiles.length; x++) {
					for (int y = 0; y < tiles[x].length; y++) {
						if (tiles[x][y] != null) {
							try {
								Image tile = tiles[x][y];
								g.drawRegion(tile, 0, 0, tile.getWidth(), tile.getHeight(), orientation,
										getTileDrawX(x, y, tile), getTileDrawY(x, y, tile),
										Graphics.TOP | Graphics.LEFT);
							} catch(IllegalArgumentException ex) {
								// these tiles are continually moving, some
								// are dying, and some aren't loaded
								DebugLog.logConsole("Illegal Argument" + ex.getMessage());
							}
						}
					}
				}

				this.drawMiniMap(g);
				drawScrollArrows = true;
			} else {
				g.setColor(0xaf);
				g.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
				g.drawRect(1, 1, this.screenWidth - 3, this.screenHeight - 3);

				this.drawMiniMap(g);
			}


			g.setColor(0x00ffffff);
			if (busy) {
				worker.paint(g);
			}
		} catch (Exception ex) {
			DebugLog.log("Paint exception:" + ex.getClass());
		}
		if (showingTutorial) {
			drawTutorial(g);
		}

		drawSoftKeys(g);

		if (drawScrollArrows) {
			drawScrollArrows(g);
		}
	}

	private void drawMiniMap(Graphics g) {
		Image i = source.icon;
		if(i == null) return;

		int rotation = orientation;
		int iw = i.getHeight(),
			ih = i.getWidth();

		if(rotation == Sprite.TRANS_NONE) {
			rotation = Sprite.TRANS_ROT90;
		}

		// The thumbnail is always drawn turned: TRANS_NONE is mapped to TRANS_ROT90, which is why
		// iw is the icon's height. The view box scales the screen into the icon; with screenWidth
		// 240, iw 40 and contentWidth 960, boxWidth is 240 * 40 / 960 - 1 = 9.
		int mapX = screenWidth - iw - 10;

		g.drawRegion(i, 0, 0, i.getWidth(), i.getHeight(),
			rotation, mapX, 10, Graphics.TOP | Graphics.LEFT);

		if(contentWidth > 0 && scaledHeight > 0) {
			int boxWidth = screenWidth * iw / this.contentWidth - 1,
				boxHeight = screenHeight * ih / this.contentHeight - 1;

			if(boxWidth > iw) boxWidth = iw;
			if(boxHeight > ih) boxHeight = ih;

			int boxX = mapX + 1  + this.scrollX * iw / this.contentWidth,
				boxY = 11 + this.scrollY * ih / this.contentHeight;
			g.setColor(0xaf);
			g.drawRect(boxX, boxY, boxWidth, boxHeight);
		}

		g.drawRect(mapX, 10, iw, ih);
	}


	private void drawScrollArrows(Graphics g) {
		int h = getHeight(), w = getWidth();


		if (this.scrollX > 0) {
			g.setColor(0xffffff);
			g.fillTriangle(24, h / 2 - 10 - 2,
					4, h / 2,
					24, h / 2 + 10 + 2);

			g.setColor(0x76a80a);
			g.fillTriangle(24 - 1, h / 2 - 10,
					4 + 2, h / 2,
					24 - 1, h / 2 + 10);
		}

		// Each arrow shows only while more content lies beyond that side of the screen.
		if (this.scrollX < this.contentWidth - this.getWidth()) {
			g.setColor(0xffffff);
			g.fillTriangle(w - 24, h / 2 - 10 - 2,
					w - 6 + 2, h / 2,
					w - 24, h / 2 + 10 + 2);

			g.setColor(0x76a80a);
			g.fillTriangle(w - 24 + 1, h / 2 - 10,
					w - 6, h / 2,
					w - 24 + 1, h / 2 + 10);
		}

		if (this.scrollY > 0) {
			g.setColor(0xffffff);
			g.fillTriangle((w / 2) - 10 - 2, 24,
					(w / 2), 4,
					(w / 2) + 10 + 2, 24);

			g.setColor(0x76a80a);
			g.fillTriangle((w / 2) - 10, 24 - 1,
					(w / 2), 4 + 2,
					(w / 2) + 10, 24 - 1);
		}

		if (this.scrollY < this.contentHeight - this.getHeight()) {
			g.setColor(0xffffff);
			g.fillTriangle((w / 2) - 10 - 2, h - 24,
					(w / 2), h - 6 + 2,
					(w / 2) + 10 + 2, h - 24);

			g.setColor(0x76a80a);
			g.fillTriangle((w / 2) - 10, h - 24 + 1,
					(w / 2), h - 6,
					(w / 2) + 10, h - 24 + 1);
		}
	}


	private void drawTutorial(Graphics g) {
		int w = getWidth() - 40;
		int h = getHeight() - 60;
		int titleHeight = UiHelper.mediumFont.getHeight();

		String title = Resources.getString("T_TUTORIAL_ZOOM");
		String desc = Resources.getString("I_HELP_ZOOM");

		UiHelper.drawFrame(g, 20, 30, w, h);
		g.setFont(UiHelper.boldFont);
		g.setColor(0x00467f);
		g.drawString(title, 24, 35, Graphics.TOP | Graphics.LEFT);

		g.setFont(UiHelper.mediumFont);
		g.setColor(0x00467f);
		g.setClip(20, 34, w, h - 10);
		//paragraph 1
		TextWrapper.wrappedHeight(g, desc, 23, 36 + titleHeight - 0, w - 10);

		// reset bounds
		g.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	private void drawSoftKeys(Graphics g) {
		// grey out the bottom of the screen
		Font f = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);

		g.setFont(f);
		int w = getWidth();
		int h = f.getHeight() + 4;
		// A new array is allocated on every paint. Each pixel is 0x66000000, black at about 40%
		// opacity.
		int[] rgba = new int[w * h];
		for (int i = 0; i < w * h; i++) {
			// semi-transparent black
			rgba[i] = 0x00000000 + (0x66 << 24) + (0x00 << 16) + (0x00 << 8) + 0x00;
		}
		g.drawRGB(rgba, 0, w, 0, this.getHeight() - h, w, h, true);
		g.setColor(0xffffff);
		int anchor = Graphics.RIGHT | Graphics.BOTTOM;

		if (showingTutorial) {
			g.drawString(Resources.getString("C_OK"), this.getWidth() - 2, this.getHeight() - 2, anchor);
			return;
		} else {
			anchor = Graphics.LEFT | Graphics.BOTTOM;
			g.drawString(Resources.getString("C_BACK"), 2, this.getHeight() - 2, anchor);
		}

		// zoomLevels must not be empty. At the last level the label switches to zoom out, and it
		// is hidden while busy or when only one level exists.
		int n = controller.zoomLevels.length;
		String label = Resources.getString("C_ZOOM_IN");
		anchor = Graphics.RIGHT | Graphics.BOTTOM;
		if (controller.zoomLevels[n - 1] == zoomLevel) {
			label = Resources.getString("C_ZOOM_OUT");
		}

		if (n > 1 && !busy) {
			g.drawString(label, this.getWidth() - 2, this.getHeight() - 2, anchor);
		}
	}

	public final void keyReleased(int keyCode) {
	}

	/**
	 * Only directional keys repeat, so holding one keeps scrolling.
	 */
	public final void keyRepeated(int keyCode) {
		int action = getGameAction(keyCode);
		switch (action) {
			case LEFT:
			case UP:
			case RIGHT:
			case DOWN:
				keyPressed(keyCode);
				break;
			default:
				break;
		}
	}

	public final void keyPressed(int keyCode) {
		int key = UiHelper.normalizeKey(this, keyCode);
		if (showingTutorial && key == 1004) {
			hideTutorial();
			repaint();
		} else {
			if (key == 1004 && !busy) {
				controller.commandAction(controller.zoomCommand, this);
			} else if (key == 1003 || key == 1005) {
				controller.commandAction(controller.backCommand, this);
			} else if (key == '*') {
				// help
				controller.commandAction(controller.helpCommand, this);
			}
		}

		int action = 0;
		// Scrolling is ignored while busy or when nothing has loaded.
		if ((fullImage != null || tiles != null) && !busy) {
			action = getGameAction(key);
			switch (action) {
				case UP:
					if (scrollY >= scrollStep) {
						scrollY -= scrollStep;
					} else {
						// cap at the top
						scrollY = 0;
					}
					break;
				case DOWN:
					if (contentHeight > getHeight()) {

						if (scrollY < contentHeight - getHeight()) {
							scrollY += scrollStep;
						}

						// cap at the bottom
						if (scrollY > contentHeight - getHeight()) {
							scrollY = contentHeight - getHeight();
						}
					} // else the content is already visible, no need to move
					break;
				case RIGHT:
					if (contentWidth > getWidth()) {
						if (scrollX < contentWidth - getWidth()) {
							scrollX += scrollStep;
						}

						// cap at the right edge, so the view doesn't scroll off
						// the edge of the image
						if (scrollX > contentWidth - getWidth()) {
							scrollX = contentWidth - getWidth();
						}
					} // else the content is already visible, no need to move
					break;
				case LEFT:
					if (scrollX >= scrollStep) {
						scrollX -= scrollStep;
					} else {
						// cap at left
						scrollX = 0;
					}
					break;
				case FIRE:
					controller.zoom();
					break;
				default:
					break;
			}

			// Tiles are loaded on a new thread so the key handler returns at once; lock keeps
			// these threads from overlapping.
			if (tiles != null) {
				// paint it, and load
				Thread t = new Thread() {
					public final void run() {
						updateTiles();
					}
				};
				t.start();
			} else {
				repaint();
			}
		}
	}

	/**
	 * MIDP throws IllegalArgumentException for an invalid key code. It is turned into 0 here,
	 * which matches no action.
	 */
	public final int getGameAction(int keyCode) {
		int r = 0;
		try {
			r = super.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
			// send nothing
		}
		return r;
	}
}

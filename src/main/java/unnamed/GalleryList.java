/*
 * Draws a vertically scrolling list of scanned items: each row has a thumbnail beside up to three
 * text lines, the selected row is highlighted, and a scroll bar appears when items outnumber the
 * full rows. setDisplay derives thumbnail and row sizes from the page and passes the thumbnail
 * size to the ThumbnailLoader. attach and setItems must run before loadInitialImages or painting,
 * because both queue thumbnails for the visible rows on that loader. Key presses move the
 * selection and scroll one row at a time, marking the list dirty so the next paint queues newly
 * shown items. preloadAndTrim then releases thumbnails over cacheLimit on the side away from the
 * scroll direction.
 */
package unnamed;

import com.dalritia.AppState;
import com.dalritia.AppUtils;
import com.dalritia.DebugLog;
import com.dalritia.MainMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GalleryList extends Screen {
    /**
     * Static, so all instances share the thumbnail size; each setDisplay overwrites it with a 4:3
     * size.
     */
    private static int thumbWidth = 48;
    private static int thumbHeight = 36;
    /**
     * Provisional value from the default thumbnail height; setDisplay recomputes it from the font
     * and padding.
     */
    private int cellHeight = 7 + thumbHeight;
    private int padX;
    private int padY;
    /**
     * Rows that fit entirely; pageSize may be one larger to include a partly shown row.
     */
    private int visibleRows;
    private int pageSize;
    private int selectedIndex = 0;
    private int scrollIndex = 0;
    /**
     * While true, painting queues any visible item not yet loaded; invalidate and scrolling set
     * it, and each paint clears it.
     */
    private boolean dirty = true;
    private ThumbnailLoader imageLoader = null;
    private FileManager host = null;
    private Vector items = null;
    private int spare = 0;
    /**
     * Direction of the last scroll step, which decides which end of the list preloadAndTrim
     * releases.
     */
    private boolean scrollUp = false;
    /**
     * Number of items queued and not yet released, compared against cacheLimit.
     */
    private int loadedCount = 0;
    /**
     * Ceiling on loadedCount before trimming; a zero here is replaced by ten times visibleRows on
     * the next trim.
     */
    private int cacheLimit = 32;
    private Font font = AppUtils.boldFont;
    private Font accentFont = AppUtils.captionFont;
    private LoadingAnimator busySpinner;
    /**
     * Shared by all instances; stays null if the image fails to load, and painting then skips the
     * mark.
     */
    private static Image checkMark;
    private boolean initialized = false;

    public GalleryList() {}

    public GalleryList(ThumbnailLoader loader, FileManager source) {
        this();
        this.attach(loader, source);
    }

    /**
     * Registers this list with the loader and sets initialized, which paintContent needs before it
     * draws rows.
     */
    public final void attach(ThumbnailLoader loader, FileManager source) {
        this.host = source;
        this.imageLoader = loader;
        this.imageLoader.addListener(this);
        this.initialized = true;
    }

    public final void setItems(Vector items) {
        this.items = items;
    }

    public final ThumbnailLoader getImageLoader() {
        return this.imageLoader;
    }

    /**
     * An IOException leaves checkMark unchanged, so a list with no loaded image simply draws no
     * marks.
     */
    public final void onAttach(PageCanvas page) {
        try {
            checkMark = Image.createImage("/check_mark.png");
            return;
        } catch (IOException e) {
            return;
        }
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Meant for after items are removed, and it needs items set. It steps the selection back only
     * one place, so a list shrinking from 5 to 4 with selection 4 ends at 3. A list shorter than
     * pageSize is reset to the top; otherwise the list scrolls up one row when the selection sits
     * above the window.
     */
    public final void clampSelection() {
        if (this.selectedIndex >= this.items.size()) {
            --this.selectedIndex;
        }

        if (this.items.size() < this.pageSize) {
            this.scrollIndex = 0;
            return;
        }

        if (this.selectedIndex - this.scrollIndex < 0) {
            --this.scrollIndex;
        }

    }

    /**
     * Wide screens (over 170) space thumbnails as if for three columns, narrower ones as if for
     * two. Width 240 gives padX 13, space (240-39)/3=67, unit 67/4-1=15, thumbnail 60x45. Width
     * 128 gives padX 10, space 54, unit 12, thumbnail 48x36.
     */
    protected final void setDisplay(PageCanvas page) {
        super.setDisplay(page);
        this.setHeight(page.getContentHeight());
        this.setWidth(page.getWidth());
        int width = this.getWidth();
        int height = this.getHeight();
        int index = 0;

        int unit;
        if (width > 170) {
            this.padX = width / 18;
            this.padY = height / 28;
            int colSpace = (width - 3 * this.padX) / 3;
            unit = colSpace / 4 - 1;
        } else {
            this.padX = width / 12;
            this.padY = height / 12;
            int colSpace = (width - 2 * this.padX) / 2;
            unit = colSpace / 4 - 1;
        }

        thumbWidth = unit << 2;
        thumbHeight = unit * 3;
        // A row holds three text lines, less the descent below the last baseline, plus padding
        // above and below; it is never shorter than the thumbnail plus that padding.
        this.cellHeight = 2 * this.padY + this.font.getHeight() * 3 - (this.font.getHeight() - this.font.getBaselinePosition());
        if (this.cellHeight < thumbHeight + 2 * this.padY) {
            this.cellHeight = thumbHeight + 2 * this.padY;
        }

        // Example: height 300 gives padY 10 and, with cellHeight 70, 290/70 = 4 full rows;
        // 29000/70 = 414 and 414 % 100 = 14, so pageSize becomes 5.
        this.visibleRows = (height - this.padY) / this.cellHeight;
        this.pageSize = this.visibleRows;
        // A partially visible last row counts when more than a tenth of it shows.
        if (100 * (height - this.padY) / this.cellHeight % 100 > 10) {
            this.pageSize = this.visibleRows + 1;
        }

        // Skipped when no loader is attached yet.
        if (this.imageLoader != null) {
            this.imageLoader.setSize(thumbWidth, thumbHeight);
        }

    }

    /**
     * Requires setItems and attach first. Setting an item loaded records that it is queued, and
     * loadedCount counts those items for trimming.
     */
    public final void loadInitialImages() {
        DebugLog.debug("Gallery init()");
        int start = 0;

        // Walks the current page starting at scrollIndex and stops at the end of the list.
        for (int slot = 0; slot < this.pageSize; ++slot) {
            int itemIndex = slot + this.scrollIndex;
            if (itemIndex >= this.items.size()) {
                break;
            }

            ScanItem item;
            if ((item = (ScanItem) this.items.elementAt(itemIndex)) != null) {
                item.setLoaded(true);

                try {
                    this.imageLoader.enqueue(item);
                    // Counted only when enqueue returns normally; an item whose enqueue throws
                    // stays flagged but uncounted.
                    ++this.loadedCount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Clearing dirty keeps the first paint from walking the same rows to queue them again.
        this.dirty = false;
    }

    public final void paintContent(Graphics graphics, int clipX, int y, int clipW, int clipH) {
        // Clears the whole component to white before drawing rows, the empty message or the
        // spinner.
        graphics.setColor(16777215);
        graphics.fillRect(clipX, y, this.getWidth(), this.getHeight());
        graphics.setColor(0);

        // Rows are drawn only after attach and while the host reports isScanning; otherwise the
        // spinner is drawn.
        if (this.initialized && this.host != null && this.host.isScanning()) {
            if (this.items.size() <= 0) {
                // Anchor 65 is HCENTER|BASELINE, centring the message on the clip area.
                graphics.drawString(Resources.getString("S_NO_PHOTOS_SAVED"), graphics.getClipWidth() / 2, graphics.getClipHeight() / 2, 65);
            } else {
                for (int slot = 0; slot < this.pageSize; ++slot) {
                    int itemIndex = slot + this.scrollIndex;
                    if (itemIndex >= this.items.size()) {
                        break;
                    }

                    ScanItem item = null;
                    if (this.items != null) {
                        item = (ScanItem) this.items.elementAt(itemIndex);
                    }

                    if (item != null) {
                        int rowY = slot * this.cellHeight + y;
                        // While dirty, every visible item not yet loaded is queued, which covers
                        // rows revealed by scrolling.
                        if (this.dirty && !item.isLoaded()) {
                            item.setLoaded(true);

                            try {
                                DebugLog.log("Queuing image #" + itemIndex);
                                this.imageLoader.enqueue(item);
                                ++this.loadedCount;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The selection box is inset by half the padding on each side of the row.
                        if (itemIndex == this.selectedIndex) {
                            graphics.setColor(14680063);
                            graphics.fillRoundRect(this.padX / 2, rowY + this.padY / 2,
                                    this.getWidth() - this.padX, this.cellHeight - this.padY, 3, 3);
                            graphics.setColor(18047);
                            graphics.drawRoundRect(this.padX / 2, rowY + this.padY / 2,
                                    this.getWidth() - this.padX, this.cellHeight - this.padY, 3, 3);
                        }

                        int thumbX = this.padX;
                        int thumbY = rowY + this.padY;
                        item.drawThumbnail(graphics, thumbX, thumbY, thumbWidth, thumbHeight);
                        String line1 = "";
                        String line2 = "";
                        int colorValue = 18047;
                        Font lineFont = this.font;
                        int sourceId;
                        // A negative source id means no quality result yet, which marked items
                        // show as a checking message.
                        int level = FocusScorer.toQualityLevel(sourceId = item.getSourceId());
                        String line3;
                        if (item.isMarked()) {
                            // The page number is the item's 1-based position in the host's
                            // selected list.
                            line3 = Resources.getString("S_PAGE") + " " + (this.host.getSelected().indexOf(item) + 1);
                            if (AppState.focusCheckEnabled && this.host.getScanType() != 4) {
                                if (sourceId >= 0) {
                                    line2 = Resources.getString("S_QUALITY_PREFIX") + " " + FocusScorer.qualityLabel(level);
                                    if (AppState.debugMode) {
                                        line2 = line2 + " (" + sourceId + ")";
                                    }
                                } else {
                                    line2 = Resources.getString("S_GALLERY_CHECKING_IMAGE_QUALITY");
                                }
                            }
                        } else if (item.getSentTime() > 0L) {
                            line1 = Resources.getString("I_UPLOADED_AS");
                            line3 = AppUtils.getItemTypeLabel(item.getScanType());
                            long sent;
                            line2 = AppUtils.formatDate(sent = item.getSentTime(), "%Y-%m-%d");
                        } else {
                            if (item.getModified() != 0L) {
                                line1 = item.getDateText();
                            }

                            if (sourceId >= 0) {
                                line3 = "Quality: " + FocusScorer.qualityLabel(level);
                            } else {
                                line3 = item.getFileName();
                            }

                            int area;
                            // An area of exactly 20000001 leaves the size line empty. From
                            // 3,000,000 up, megapixels are rounded half up: 3,600,000 gives 3 plus
                            // one for the remainder 600,000, so 4 MP. Areas from 1,920,000 to
                            // below 3,000,000 show 2 MP.
                            if ((area = item.getArea()) == 20000001) {
                                line2 = "";
                            } else if (area >= 3000000) {
                                int mp = area / 1000000;
                                if (area % 1000000 > 500000) {
                                    ++mp;
                                }

                                line2 = mp + " " + Resources.getString("S_MEGAPIXEL");
                            } else if (area >= 1920000) {
                                line2 = "2 " + Resources.getString("S_MEGAPIXEL");
                            } else if (area >= 981552) {
                                line2 = "1 " + Resources.getString("S_MEGAPIXEL");
                            } else {
                                // With the focus check on, images under 1 MP are labelled with
                                // quality level 0 whatever their score.
                                if (AppState.focusCheckEnabled) {
                                    line3 = "Quality: " + FocusScorer.qualityLabel(0);
                                }

                                line2 = "< 1 " + Resources.getString("S_MEGAPIXEL");
                            }

                            if (AppState.debugMode && item.getSourceId() >= 0) {
                                line2 = line2 + " (" + item.getSourceId() + ")";
                            }
                        }

                        // Starts the text block half a font descent above the row's top padding.
                        int textY = rowY + this.padY - (this.font.getHeight() - this.font.getBaselinePosition()) / 2;
                        graphics.setColor(18047);
                        graphics.setFont(this.font);
                        // Only marked items with quality level 0, 1 or 2 get a distinct colour and
                        // the accent font for their bottom line.
                        if (item.isMarked() && 0 == level) {
                            colorValue = 16720418;
                            lineFont = this.accentFont;
                        } else if (item.isMarked() && 1 == level) {
                            colorValue = 16758528;
                            lineFont = this.accentFont;
                        } else if (item.isMarked() && 2 == level) {
                            colorValue = 962099;
                            lineFont = this.accentFont;
                        }

                        // Lines stack as line1, line3, line2 from the top, left-anchored (20 is
                        // TOP|LEFT) 10 pixels right of the thumbnail.
                        graphics.drawString(line1, this.padX + thumbWidth + 10, textY, 20);
                        int line3Y = textY + graphics.getFont().getHeight();
                        graphics.drawString(line3, this.padX + thumbWidth + 10, line3Y, 20);
                        graphics.setColor(colorValue);
                        graphics.setFont(lineFont);
                        int line2Y = line3Y + graphics.getFont().getHeight();
                        graphics.drawString(line2, this.padX + thumbWidth + 10, line2Y, 20);
                        // The mark sits 15 pixels in from the right edge, level with the thumbnail
                        // top.
                        if (item.isMarked() && checkMark != null) {
                            graphics.drawImage(checkMark, this.getWidth() - checkMark.getWidth() - 15, rowY + this.padY, 20);
                        }

                        // A separator is drawn above every row except the first.
                        if (slot > 0) {
                            graphics.setColor(11184810);
                            graphics.drawLine(0, rowY, this.getWidth() - this.padX / 2, rowY);
                        }
                    }
                }
            }

            // After a full pass everything visible has been queued, so dirty is cleared and a trim
            // runs with nothing requested.
            this.dirty = false;
            this.preloadAndTrim(0, 0);
        } else {
            if (this.busySpinner == null) {
                this.busySpinner = new LoadingAnimator(this.getDisplay());
                this.busySpinner.start();
            }

            this.busySpinner.draw(graphics);
        }

        // The bar appears only when items outnumber the full rows, and its track is blanked first
        // so old thumb positions disappear.
        if (this.items != null && this.visibleRows < this.items.size()) {
            int barX = this.getWidth() - this.padX / 2;
            int barY = y + 3;
            graphics.setColor(16777215);
            graphics.fillRect(barX, barY, 18, this.getHeight() - 5);
            GraphicsUtil.drawScrollBar(graphics, 18047, this.scrollIndex * this.cellHeight, this.getHeight(), this.items.size() * this.cellHeight, barX + 3, barY, this.getHeight() - 5);
        }

    }

    /**
     * The partial flag is ignored; every invalidation makes the next paint queue visible unloaded
     * items.
     */
    public final void invalidate(boolean partial) {
        this.dirty = true;
    }

    /**
     * Only the four directional game actions reach moveSelection; other keys do nothing.
     */
    public final void handleKey(int key) {
        switch (super.getDisplay().getGameAction(key)) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                this.moveSelection(key, false);
            default:
        }
    }

    /**
     * The only call shown passes requested 0, so nothing is queued here and the method only trims.
     * Trimming starts only once loadedCount exceeds cacheLimit, then releases until it is below
     * the limit. Example: limit 32, count 33, scrolling down: the first two loaded items above
     * scrollIndex are released, leaving 31, unless scrollIndex is reached first.
     */
    private void preloadAndTrim(int index, int requested) {
        if (this.cacheLimit == 0) {
            this.cacheLimit = this.visibleRows * 10;
        }

        if (0 >= this.items.size()) {
            return;
        }

        if (0 > this.items.size()) {
            requested = this.items.size();
        }

        int i2;
        for (i2 = 0; i2 < requested; ++i2) {
            ScanItem item;
            if ((item = (ScanItem) this.items.elementAt(i2 + 0)) != null) {
                this.imageLoader.enqueue(item);
                ++this.loadedCount;
            }
        }

        if (this.loadedCount <= this.cacheLimit) {
            return;
        }

        // Release thumbnails on the side away from the scroll direction until under the cache limit.
        i2 = 0;
        ScanItem item2;

        if (!this.scrollUp) {
            while (this.loadedCount >= this.cacheLimit) {
                if (i2 >= this.scrollIndex) {
                    break;
                }

                if ((item2 = (ScanItem) this.items.elementAt(i2)).isLoaded()) {
                    // Clearing the flag lets a later dirty paint queue this item again.
                    item2.setThumbnail(null);
                    item2.setLoaded(false);
                    --this.loadedCount;
                }

                ++i2;
            }
        } else {
            // Scrolling up releases from the end of the list down to just past the last full
            // visible row.
            for (i2 = this.items.size() - 1; this.loadedCount >= this.cacheLimit && i2 > this.scrollIndex + this.visibleRows; --i2) {
                if ((item2 = (ScanItem) this.items.elementAt(i2)).isLoaded()) {
                    item2.setThumbnail(null);
                    item2.setLoaded(false);
                    --this.loadedCount;
                }
            }
        }

        // Requests a collection so released thumbnail images can be reclaimed.
        System.gc();
    }

    /**
     * Unlike handleKey, passes every key on; moveSelection changes nothing for non-directional
     * actions except refreshing and repainting.
     */
    public final void onKey(int keyCode) {
        this.moveSelection(keyCode, false);
    }

    /**
     * Does nothing until the host reports isScanning. Up and Left step back, Right and Down step
     * forward. The selection is clamped to the last item, and a negative result restores the
     * previous index, so Up at 0 stays at 0 and an empty list keeps its old value.
     */
    private void moveSelection(int key, boolean force) {
        if (this.host == null || !this.host.isScanning()) {
            return;
        }

        int previousIndex = this.selectedIndex;
        DebugLog.debug("ListComponent customKeyPressed.");
        switch (super.getDisplay().getGameAction(key)) {
            case Canvas.UP:
            case Canvas.LEFT:
                --this.selectedIndex;
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                ++this.selectedIndex;
        }

        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = this.items.size() - 1;
        }

        if (this.selectedIndex < 0) {
            this.selectedIndex = previousIndex;
        }

        // Scrolls one row per move: with visibleRows 4 and scrollIndex 0, moving from 3 to 4 hits
        // 4 >= 0+4 and sets scrollIndex 1.
        if (this.scrollIndex > 0 && this.selectedIndex < this.scrollIndex) {
            --this.scrollIndex;
            this.dirty = true;
            this.scrollUp = true;
        } else if (this.selectedIndex >= this.visibleRows + this.scrollIndex) {
            ++this.scrollIndex;
            this.dirty = true;
            this.scrollUp = false;
        }

        // Commands are updated before the repaint so they match the new selection.
        this.refreshScreen();
        this.requestRepaint();
    }

    /**
     * Assumes the display's MIDlet is a MainMIDlet; any other type fails the cast.
     */
    public final void refreshScreen() {
        ((MainMIDlet) this.getDisplay().getMidlet()).updateGridCommands();
    }

    /**
     * The spinner is created lazily during painting, so this is a no-op if it was never shown.
     */
    public final void stopSpinner() {
        if (this.busySpinner != null) {
            this.busySpinner.stop();
        }

    }
}

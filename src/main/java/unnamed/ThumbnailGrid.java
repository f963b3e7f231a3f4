/*
 * Draws a ThumbManager's entries as a scrolling list, one row per entry, with the thumbnail on the
 * left and up to three text lines beside it. Painting queues the visible rows on the ImageLoader
 * thread this widget starts, and that thread repaints the screen as icons arrive. Keys move
 * selected and scroll firstRow one row at a time, setting loadPending so the next paint queues the
 * rows that came into view. preloadRange drops icons far from the view once too many have been
 * queued. Painting relies on the sizes layoutGrid sets through setScreen.
 */
package unnamed;

import com.dalritia.DebugLog;

import com.dalritia.MainMIDlet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Thumbnail gallery grid widget with lazy loading and pagination */
public final class ThumbnailGrid extends Widget {

    /**
     * Static, so every instance shares one thumbnail size; layoutGrid overwrites it with a 4:3
     * size fitted to the screen.
     */
    public static int thumbWidth = 48;
    public static int thumbHeight = 36;
    public int rowStride = thumbHeight + 7;
    public int columnGap;
    public int rowGap;
    /**
     * visibleRows counts rows that fit fully; pageRows may be one more, to draw a partly shown
     * last row.
     */
    private int visibleRows;
    private int pageRows;
    /**
     * Store index of the highlighted entry; firstRow is the index shown in the top row.
     */
    public int selected = 0;
    private int firstRow = 0;
    public boolean loadPending = true;
    public ImageLoader loader = null;
    private ThumbManager store = null;
    private int textColor = 0;
    /**
     * Direction of the last scroll, which decides which end preloadRange evicts from.
     */
    private boolean scrolledUp = false;
    private int loadedCount = 0;
    private int loadLimit = 32;
    private Font font = UiHelper.smallFont;
    private LoadingAnimator scrollBar;

    public ThumbnailGrid() {
    }

    /**
     * Creates and starts the loader thread, which repaints this widget's screen as each entry
     * finishes.
     */
    public ThumbnailGrid(ThumbManager store) {
        this.store = store;
        loader = new ImageLoader(this, store);
        loader.start();
    }

    public final void attach(NavigationCanvas screen) {
    }

    /**
     * Moves things by at most one step: selected goes back one if it is past the end, and firstRow
     * resets to 0 when every entry fits on a page, or else moves up one if selected is above it.
     */
    public final void clampSelection() {
        if (selected >= store.size()) {
            selected--;
        }
        if (store.size() < pageRows) {
            firstRow = 0;
            return;
        }
        if (selected - firstRow < 0) {
            firstRow--;
        }
    }

    public final void setScreen(NavigationCanvas screen) {
        super.setScreen(screen);
        height = screen.repaintBar();
        width = ((Displayable) screen).getWidth();
        layoutGrid();
    }

    /**
     * For getWidth2 240 and getHeight2 300: columnGap 13, rowGap 10, (240 - 39) / 3 = 67, rounded
     * to (67 / 4 - 1) * 4 = 60, giving 60x45 thumbnails; a multiple of 4 keeps the 3:4 height
     * exact.
     */
    private void layoutGrid() {
        int svcWidth = getWidth2();
        int svcHeight = getHeight2();
        if (svcWidth > 170) {
            columnGap = svcWidth / 18;
            rowGap = svcHeight / 28;
            int convHt = (svcWidth - 3 * columnGap) / 3;
            convHt = (convHt / 4 - 1) * 4;
            thumbWidth = convHt;
            thumbHeight = (convHt / 4) * 3;
        } else {
            columnGap = svcWidth / 12;
            rowGap = svcHeight / 12;
            int convHt = (svcWidth - 2 * columnGap) / 2;
            convHt = (convHt / 4 - 1) * 4;
            thumbWidth = convHt;
            thumbHeight = (convHt / 4) * 3;
        }
        // Leaves room for three text lines and two gaps, less the font's descent, but never less
        // than the thumbnail plus two gaps.
        rowStride = 2 * rowGap + font.getHeight() * 3;
        rowStride = rowStride - (font.getHeight() - font.getBaselinePosition());
        if (rowStride < thumbHeight + 2 * rowGap) {
            rowStride = thumbHeight + 2 * rowGap;
        }
        visibleRows = (svcHeight - rowGap) / rowStride;
        pageRows = visibleRows;
        // Adds a partial row when more than a tenth of a row is left: 290 pixels over a 65-pixel
        // stride gives 29000 / 65 = 446, remainder 46, so 4 visible rows and 5 page rows.
        if (100 * (svcHeight - rowGap) / rowStride % 100 > 10) {
            pageRows = visibleRows + 1;
        }
        if (loader != null) {
            loader.setTargetSize(thumbWidth, thumbHeight);
        }
    }

    /**
     * Queues every existing entry on the page, even ones already marked; for entries that already
     * have an icon, the loader only repaints.
     */
    public final void queueVisibleLoads() {
        FileEntry entry = null;
        for (int i = 0; i < pageRows; i++) {
            int idx = i + firstRow;
            entry = store.itemAt(idx);
            if (entry == null) {
                continue;
            }
            entry.marked = true;
            try {
                loader.enqueue(entry);
                loadedCount++;
            } catch (Exception e) {
                ((Exception) (e)).printStackTrace();
            }
        }

        loadPending = false;
    }

    public final void paintIn(Graphics gc, int x, int y, int w, int h) {
        gc.setColor(0xffffff);
        gc.fillRect(x, y, getWidth2(), getHeight2());
        gc.setColor(textColor);
        drawCells(gc, y);
        // The scroll bar appears only when there are more entries than full rows.
        if (store != null && visibleRows < store.size()) {
            drawScrollBar(gc, getWidth2() - columnGap / 2, y + 3);
        }
    }

    private void drawScrollBar(Graphics g, int scrollX, int scrollY) {
        g.setColor(0xffffff);
        g.fillRect(scrollX - 3, scrollY, 18, getHeight2() - 5);
        // Position and total are in pixels: firstRow and the entry count, each times rowStride.
        GraphicsUtil.drawScrollBar(g, 18047, firstRow * rowStride, getHeight2(), store.size() * rowStride, scrollX, scrollY, getHeight2() - 5);
    }

    private void drawCells(Graphics gc, int yOffset) {
        int cellTop = 0;
        int cellLeft = 0;
        // Until the store exists and its scanning flag is set, only the loading animation is
        // drawn; it is created and started on the first such paint, and onHide stops it.
        if (store == null || !store.scanning) {
            if (scrollBar == null) {
                scrollBar = new LoadingAnimator(screen);
                scrollBar.start();
            }
            scrollBar.paint(gc);
            return;
        }
        if (store.size() <= 0) {
            // Anchor 65 is HCENTER plus BASELINE.
            gc.drawString(Resources.get("S_NO_PHOTOS_SAVED"), gc.getClipWidth() / 2, gc.getClipHeight() / 2, 65);
            loadPending = false;
            preloadRange(0, 0);
            return;
        }
        // cellLeft stays 0, so each entry gets a full-width row at i * rowStride below yOffset;
        // missing entries leave their row blank.
        for (int i = 0; i < pageRows; i++) {
            int idx = i + firstRow;
            Object fileEntry = null;
            if (store != null) {
                fileEntry = store.itemAt(idx);
            }
            if (fileEntry == null) {
                continue;
            }
            cellTop = i * rowStride + yOffset;
            // marked keeps an entry from being queued twice while loadPending stays set.
            if (loadPending && !((FileEntry) (fileEntry)).marked) {
                ((FileEntry) (fileEntry)).marked = true;
                try {
                    DebugLog.log("Queuing image #" + idx);
                    loader.enqueue(((FileEntry) (fileEntry)));
                    loadedCount++;
                } catch (Exception e) {
                    ((Exception) (e)).printStackTrace();
                }
            }
            if (idx == selected) {
                gc.setColor(0xdfffff);
                gc.fillRoundRect(cellLeft + columnGap / 2, cellTop + rowGap / 2, (getWidth2() - 10) - cellLeft - columnGap / 2, rowStride - rowGap, 3, 3);
                gc.setColor(18047);
                gc.drawRoundRect(cellLeft + columnGap / 2, cellTop + rowGap / 2, (getWidth2() - 10) - cellLeft - columnGap / 2, rowStride - rowGap, 3, 3);
            }
            ((FileEntry) (fileEntry)).paint(gc, cellLeft + columnGap, cellTop + rowGap, thumbWidth, thumbHeight);
            String dateText = "";
            String nameText = "";
            String megapixelDesc = "";
            // Typed entries show a type label and their 1-based position in the store's group for
            // that type; other entries show date, file name and a megapixel bucket.
            if (((FileEntry) (fileEntry)).hasIcon()) {
                if (((FileEntry) (fileEntry)).iconType == 1) {
                    dateText = Resources.get("S_DOCUMENT");
                } else if (((FileEntry) (fileEntry)).iconType == 2) {
                    dateText = Resources.get("S_WHITEBOARD");
                } else if (((FileEntry) (fileEntry)).iconType == 3) {
                    dateText = Resources.get("S_BUSINESS_CARD");
                }
                nameText = Resources.get("S_PAGE") + " " + (store.getGroup(((FileEntry) (fileEntry)).iconType).indexOf(((FileEntry) (fileEntry))) + 1);
            } else {
                if (((FileEntry) (fileEntry)).timestamp != 0L) {
                    dateText = ((FileEntry) (fileEntry)).formatDate();
                }
                nameText = ((FileEntry) (fileEntry)).getFileName();
                int pixBucket = ((FileEntry) (fileEntry)).getArea();
                // 20000001 gives no label; at least 3000000, 1920000 or 981552 gives 3, 2 or 1, so
                // an area of 2000000 shows the 2 text, and anything lower shows under 1.
                if (pixBucket == 20000001) {
                    megapixelDesc = "";
                } else if (pixBucket >= 3000000) {
                    megapixelDesc = "3 " + Resources.get("S_MEGAPIXEL");
                } else if (pixBucket >= 1920000) {
                    megapixelDesc = "2 " + Resources.get("S_MEGAPIXEL");
                } else if (pixBucket >= 981552) {
                    megapixelDesc = "1 " + Resources.get("S_MEGAPIXEL");
                } else {
                    megapixelDesc = "< 1 " + Resources.get("S_MEGAPIXEL");
                }
            }
            // Three lines, anchored TOP plus LEFT (20), sit 10 pixels right of the thumbnail.
            int textYOffset = cellTop + rowGap - (font.getHeight() - font.getBaselinePosition()) / 2;
            gc.setColor(18047);
            gc.setFont(font);
            gc.drawString(dateText, cellLeft + columnGap + thumbWidth + 10, textYOffset, 20);
            textYOffset += gc.getFont().getHeight();
            gc.drawString(nameText, cellLeft + columnGap + thumbWidth + 10, textYOffset, 20);
            textYOffset += gc.getFont().getHeight();
            gc.drawString(megapixelDesc, cellLeft + columnGap + thumbWidth + 10, textYOffset, 20);
            if (i > 0) {
                gc.setColor(0xaaaaaa);
                gc.drawLine(0, cellTop, getWidth2() - columnGap / 2 - 3, cellTop);
            }
        }

        // With count 0, preloadRange queues nothing but still runs its eviction check.
        loadPending = false;
        preloadRange(0, 0);
    }

    public final void keyPressed(int key) {
        // Only UP, LEFT, RIGHT and DOWN (1, 2, 5, 6) reach handleGameAction here; FIRE goes
        // through handleKey.
        switch (((CommandCanvas) screen).getGameAction(key)) {
            case 1:
            case 2:
            case 5:
            case 6:
                handleGameAction(key, false);
                break;

            default:
                break;
        }
    }

    private int lastVisibleIndex() {
        return firstRow + visibleRows;
    }

    /**
     * Queues up to count entries from startIndex, clipped to the store's end; loadLimit becomes
     * visibleRows * 10 only if it is 0.
     */
    private void preloadRange(int startIndex, int count) {
        FileEntry entry;
        int i1;
        if (loadLimit == 0) {
            loadLimit = visibleRows * 10;
        }
        if (startIndex < 0 || startIndex >= store.size()) {
            return;
        }
        if (startIndex + count > store.size()) {
            count = store.size() - startIndex;
        }
        for (i1 = 0; i1 < count; i1++) {
            entry = store.itemAt(startIndex + i1);
            if (entry != null) {
                loader.enqueue(entry);
                loadedCount++;
            }
        }
        // Clears icon and marked on entries away from the view: after scrolling down it walks from
        // index 0 towards firstRow, and after scrolling up from the last entry back to just past
        // the visible rows. With limit 32 and count 35 it stops at 31.
        if (loadedCount > loadLimit) {
            i1 = 0;
            if (!scrolledUp) {
                for (i1 = 0; loadedCount >= loadLimit && i1 < firstRow; i1++) {
                    entry = store.itemAt(i1);
                    if (entry.marked) {
                        entry.icon = null;
                        entry.marked = false;
                        loadedCount--;
                    }
                }

            } else {
                for (i1 = store.size() - 1; loadedCount >= loadLimit && i1 > lastVisibleIndex(); i1--) {
                    entry = store.itemAt(i1);
                    if (entry.marked) {
                        entry.icon = null;
                        entry.marked = false;
                        loadedCount--;
                    }
                }

            }
            System.gc();
        }
    }

    public final void handleKey(int keyCode) {
        handleGameAction(keyCode, false);
    }

    /**
     * Ignored until the store is scanning; repeating doubles each step and scroll, and both shown
     * callers pass false.
     */
    private void handleGameAction(int action, boolean repeating) {
        if (store == null || !store.scanning) {
            return;
        }
        int oldSelected = selected;
        switch (((CommandCanvas) screen).getGameAction(action)) {
            case 1:
            case 2:
                selected--;
                if (repeating) {
                    selected--;
                }
                break;

            case 5:
            case 6:
                selected++;
                if (repeating) {
                    selected++;
                }
                break;

            // Action 8 is FIRE, which toggles the entry at selected.
            case 8:
                store.toggleAt(selected);
                break;
        }
        // Past the end clamps to the last entry; going below 0, such as up from 0 or any move in
        // an empty store, restores the old selection.
        if (selected >= store.size()) {
            selected = store.size() - 1;
        }
        if (selected < 0) {
            selected = oldSelected;
        }
        // When the selection leaves the page, scrolls one row, sets loadPending for the new row
        // and records the direction for eviction.
        if (firstRow > 0 && selected < firstRow) {
            if (repeating && firstRow > 1 && selected < firstRow) {
                firstRow--;
            }
            firstRow--;
            loadPending = true;
            scrolledUp = true;
        } else if (selected >= pageRows + firstRow) {
            if (repeating && selected >= pageRows + (firstRow + 1)) {
                firstRow++;
            }
            firstRow++;
            loadPending = true;
            scrolledUp = false;
        }
        notifyChanged();
        repaintArea();
    }

    public final void notifyChanged() {
        ((MainMIDlet) ((CommandCanvas) screen).midlet).onSelectionChanged();
    }

    public final void onHide() {
        if (scrollBar != null) {
            scrollBar.stop();
        }
    }
}

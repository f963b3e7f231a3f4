/*
 * A file-list entry that can carry one of three text labels, drawn over its top-left corner on a
 * shared background image or on a blue box. The directory flag doubles as the label state: setting
 * it cycles through the labels and clearing it removes the label. getSize returns the product of
 * the row and column indices, or a fixed large value. copy duplicates the entry together with its
 * label.
 */
package unnamed;

import com.dalritia.DebugLog;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ThumbnailItem extends FileEntry {

    public static final Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int iconType = 0; //0=unmarked, 1..3 = S_ICON_DOC, S_ICON_WB, S_ICON_BC label
    private static Image icon2 = UiUtils.loadBackground();
    /**
     * Shared label-centre offset, computed by the first item constructed.
     */
    private static int iconOffset = 0;

   
    public int index = -1;

    public ThumbnailItem(String filePath) {
        super(filePath);

        // The label centre is computed once from the shared image, or from the 50-pixel box drawn
        // without it. The extra 2 matches the x + 2 at which either is drawn.
        if (iconOffset == 0) {
            iconOffset = (icon2 != null ? icon2.getWidth() : 50) / 2 + 2;
        }
    }

    public final boolean getDirectory() {
        if (iconType > 0) {
            return true;
        }
        return false;
    }

    public final void setDirectory(boolean value) {
        if (!value) {
            iconType = 0;
        } else {
            // Cycles 1, 2, 3, 0, so setDirectory(true) on label 3 clears the label.
            iconType++;
            iconType %= 4;
        }
    }

    public final int getSize() {
        DebugLog.log("HEIGHT: " + this.rowIndex);
        DebugLog.log("WIDTH : " + this.columnIndex);

        // Returns 20000001 when both indices are zero or the display name differs from the path;
        // otherwise e.g. row 3 and column 4 give 12.
        if (this.rowIndex == 0 && (this.columnIndex == 0)) {
            return 20000001;
        }
        if (!this.getDisplayName().equals(path)) {
            return 20000001;
        }

        return (this.rowIndex * this.columnIndex);
    }

    public final void draw(Graphics g, int x, int y, int w, int h) {

        super.draw(g, x, y, w, h);

        // The background and the white label font are set only when a label is shown.
        if (iconType > 0) {
            if (icon2 != null) {
                g.drawImage(icon2, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0x1111DD);
                g.fillRoundRect(x + 2, y + 2, 50, (labelFont.getHeight() + 2), 3, 3);
            }
            g.setColor(0xffffff);
            g.setFont(labelFont);
        }

        if (iconType == 1) {
            g.drawString(Resources.get("S_ICON_DOC"), x + iconOffset, y + 2, Graphics.HCENTER | Graphics.TOP);
        } else if (iconType == 2) {
            g.drawString(Resources.get("S_ICON_WB"), x + iconOffset, y + 2, Graphics.HCENTER | Graphics.TOP);
        } else if (iconType == 3) {
            g.drawString(Resources.get("S_ICON_BC"), x + iconOffset, y + 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final ThumbnailItem copy() {
        // Fields are copied after construction; index is not copied, so the copy keeps -1.
        ThumbnailItem copiedItem = new ThumbnailItem(path);
        copiedItem.modified = this.modified;
        copiedItem.size = this.size;

        copiedItem.marked = this.marked;
        copiedItem.displayName = this.getDisplayName();
        copiedItem.icon = this.icon;
        copiedItem.iconType = this.iconType;

        return copiedItem;
    }
}

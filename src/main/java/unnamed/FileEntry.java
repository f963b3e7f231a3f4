/*
 * Holds one file's path with its metadata (timestamp, size, pixel dimensions, mark flag, thumbnail
 * image) and paints it as a bordered white box with an optional thumbnail and a text badge chosen
 * by iconType. The badge image and the badge text offset are static, so every entry shares them,
 * and the offset is set by the first constructor call that finds a badge image. compareWith orders
 * entries either by lowercase file name or by timestamp, depending on
 * ThumbManager.hasModifiedDates().
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileEntry
{
    public FileEntry(String path)
    {
        this.path = path;

        // Center offset for the badge text, computed once from the badge image
        if (badge != null && iconOffset == 0) {
            // For a 40-pixel-wide badge this gives 22; the badge is drawn at x + 2, so x + 22 is
            // its middle. Testing for 0 keeps later entries from recomputing it.
            iconOffset = (badge.getWidth() / 2) + 2;
        }
    }

    public final String getLabel()
    {
        return (label == null) ? path : label;
    }

    public final String formatDate()
    {
        String format = Resources.getString("DATE_FORMAT");
        if (format == null || format.equals("???")) {
            // Used when the resource is absent or comes back as the "???" marker.
            format = "%Y-%m-%d %H:%i";
        }
        return AppSettings.formatDate(timestamp, format);
    }

    public final String getFileName()
    {
        // Takes the text after the last '/' and lowercases it, so "/pics/IMG.JPG" gives "img.jpg",
        // while a path without '/' is lowercased whole.
        int start = path.lastIndexOf('/');
        if (start >= 0) {
            return path.substring(start + 1).toLowerCase();
        } else {
            return path.toLowerCase();
        }
    }

    public final boolean hasIcon()
    {
        return (iconType > 0) ? true : false;
    }

    public final void cycleIcon(boolean enabled)
    {
        if (enabled == false) {
            this.iconType = 0;
        } else {
            // Steps 0, 1, 2, 3 and back to 0, matching the three badge texts in paint plus no
            // badge.
            this.iconType = (this.iconType + 1) % 4;
        }
    }

    public final int getArea()
    {
        // Returns the fixed value 20000001 instead of a product when both dimensions are 0 or when
        // a label differs from the path; otherwise 160 by 120 gives 19200.
        if (width == 0 && height == 0) {
            return 20000001;
        } else {
            if (getLabel().equals(path) == false) {
                return 20000001;
            }
        }

        return (width * height);
    }

    synchronized private void drawBox(Graphics gxRef, int x, int y, int width, int height)
    {
        gxRef.setColor(0x555555);
        // The border sits one pixel outside the box on each side, so the filled area is exactly
        // width by height.
        gxRef.drawRect(x - 1, y - 1, width + 1, height + 1);
        gxRef.setColor(0xFFFFFF);
        gxRef.fillRect(x, y, width, height);

        if (icon != null) {
            // The thumbnail is anchored at the top-left corner and is not clipped to the box.
            gxRef.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics gxRef, int x, int y, int width, int height)
    {
        drawBox(gxRef, x, y, width, height);

        if (iconType > 0) {
            if (badge != null) {
                gxRef.drawImage(badge, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
            } else {
                // Without a badge image, a 50-pixel-wide blue rounded rectangle, one font height
                // plus 2 tall, is drawn as the badge background.
                gxRef.setColor(0x1111DD);
                gxRef.fillRoundRect(x + 2, y + 2, 50, font.getHeight() + 2, 3, 3);
            }

            gxRef.setColor(0xFFFFFF);
            gxRef.setFont(font);
        }

        if (iconType == 1) {
            gxRef.drawString(Resources.getString("S_ICON_DOC"), x + iconOffset, y + 2,
                             Graphics.TOP | Graphics.HCENTER);
        } else if (iconType == 2) {
            gxRef.drawString(Resources.getString("S_ICON_WB"), x + iconOffset, y + 2,
                             Graphics.TOP | Graphics.HCENTER);
        } else if (iconType == 3) {
            gxRef.drawString(Resources.getString("S_ICON_BC"), x + iconOffset, y + 2,
                             Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final int compareWith(FileEntry fe, boolean reverse)
    {
        // Normal case
        if (reverse == false) {
            if (ThumbManager.hasModifiedDates() == false) {
                return getFileName().compareTo(fe.getFileName());
            } else {
                // Equal timestamps fall through to the final return 0, so such entries compare as
                // equal.
                if (timestamp < fe.timestamp) {
                    return -1;
                } else if (timestamp > fe.timestamp) {
                    return 1;
                }
            }
        }
        // Reverse
        else {
            if (ThumbManager.hasModifiedDates() == false) {
                return fe.getFileName().compareTo(getFileName());
            } else {
                // Reverse swaps the signs, so timestamps 5 and 9 give 1 here instead of -1.
                if (timestamp < fe.timestamp) {
                    return 1;
                } else if (timestamp > fe.timestamp) {
                    return -1;
                }
            }
        }

        return 0;
    }

    public static final Font font = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean marked = false;
    public Image icon;
    public String path;
    private String label;
    public long timestamp = -1;
    public long size = 0;
    public int height = 0;
    public int width = 0;
    public int rank = 0;
    public int depth = 0;
    public int iconType = 0;
    private static Image badge = UiHelper.loadBackgroundImage();
    private static int iconOffset = 0;
}

/*
 * Draws a vertical scroll bar: a line with arrowheads at both ends and a thumb placed by scroll
 * position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBarPainter {

    public static void drawScrollBar(Graphics g, int color, int top, int size, int scrollX, int scrollY, int scrollHeight) {
        int offset;
        g.setColor(color);
        g.drawLine(scrollX, scrollY, scrollX, scrollY + scrollHeight);
        g.fillTriangle(scrollX, scrollY, scrollX - 3, scrollY + 5, scrollX + 3, scrollY + 5);
        g.fillTriangle(scrollX, scrollY + scrollHeight, scrollX - 3, scrollY + scrollHeight - 5, scrollX + 3, scrollY + scrollHeight - 5);
        // The track excludes 14 pixels for the arrowheads, and the thumb length is the track
        // divided by size, at least 6; e.g. height 114 and size 10 give (114-14)/10 = 10.
        int scrollLength = (scrollHeight - 6 - 8) / size;
        if (scrollLength < 6) {
            scrollLength = 6;
        }
        // A top at or past size pins the thumb at the track end; otherwise, e.g. track 100, thumb
        // 10, top 5, size 10 gives offset 90*5/10 = 45.
        if (top < size) {
            offset = (scrollHeight - 6 - 8 - scrollLength) * top / size;
        } else {
            offset = scrollHeight - 6 - 8 - scrollLength;
        }
        g.fillRect(scrollX - 1, scrollY + 4 + 3 + offset, 3, scrollLength);
    }
}

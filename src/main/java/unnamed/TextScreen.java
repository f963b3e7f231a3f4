/*
 * A framed text panel near the bottom of the canvas showing a bold title and a scrollable wrapped
 * body, closed with the OK command. onAttach sizes and places it against the parent. paintContent
 * draws the body clipped below the title and records its wrapped height, which onKey uses to limit
 * downward scrolling. Setting a new body resets the scroll. OK closes nextScreen if one is set and
 * otherwise dismisses this screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScreen extends BaseScreen implements CommandListener {

    private String title2 = "";
    private String body = "";
    private int contentHeight = 0; //cache for later
    private int scrollY = 0; //default scroll position
    /**
     * Medium-font line height, used for the title band and the scroll steps.
     */
    private int lineHeight = UiUtils.mediumFont.getHeight();
    public BaseScreen nextScreen = null;

    public TextScreen() {
        super.addCommand(UiUtils.okCommand);
        super.commandListener = this;
    }

    private void resetScroll() {
        this.scrollY = 0;
        // Zeroing contentHeight blocks downward scrolling until the next paint measures the new
        // body.
        this.contentHeight = 0;
    }

    public final void setTitle(String title) {
        if (title == null) {
            this.title2 = "";
        } else {
            this.title2 = title;
        }
    }

    public final void setBody(String body) {
        resetScroll();
        if (body == null) {
            this.body = "";
        } else {
            this.body = body;
        }
    }

    public final void addCommand(Command cmd) {
        // Every added command first makes OK the default.
        super.setDefaultCommand(UiUtils.okCommand);
        super.addCommand(cmd);
    }

    public final void setDefaultCommand(Command cmd) {
        super.setDefaultCommand(cmd);
        CommandList cl = super.commands;
        // If the command list is empty after a default is set, OK is added back so at least OK is
        // present.
        if (cl != null && cl.size() == 0) {
            super.addCommand(UiUtils.okCommand);
        }
    }

    public final void paintContent(Graphics g, int x, int y, int w, int h) {
        UiUtils.drawBottomFrame(g, super.x, super.y, getWidth2(), getHeight2());
        g.setFont(UiUtils.boldFont);

        g.setColor(0x467F);
        g.drawString(title2, super.x + 4, super.y + 5, Graphics.TOP | Graphics.LEFT);

        g.setFont(UiUtils.mediumFont);

        g.setColor(0x467F);
        // The clip excludes the title band: it starts 4 px plus one line below the top and is
        // shortened by 5 px plus one line.
        g.setClip(super.x, super.y + 4 + lineHeight, getWidth2(), getHeight2() - 5 - lineHeight);
        // The body is drawn shifted up by scrollY; the wrapped height it returns is cached for
        // onKey.
        contentHeight = TextWrapper.wrappedHeight(g, body, super.x + 3, super.y + lineHeight + 1 + 5 - scrollY, getWidth2() - 6);

        //scrollbar when the text is taller than the visible area
        if (contentHeight > getHeight2() - lineHeight - 5) {
            // The visible body height is height minus one line minus 5, and the bar's size is the
            // overflow; e.g. content 200 with 100 visible gives size 100, so scrollY 50 puts the
            // thumb halfway.
            ScrollBarPainter.drawScrollBar(g, 0x6F82A2, scrollY, contentHeight - (getHeight2() - lineHeight - 5), getWidth2() - 3, super.y + lineHeight + 5, getHeight2() - 6 - lineHeight);
        }
    }

    public final void onKey(int keyCode) {
        if (super.manager == null) {
            return;
        }
        switch (((Canvas) super.manager).getGameAction(keyCode)) {
            case Canvas.UP:
                // Up moves by lineHeight - 2 while down moves by lineHeight + 2; up is clamped at
                // 0.
                scrollY -= (lineHeight - 2);
                if (scrollY < 0) {
                    scrollY = 0;
                }
                refresh();
                return;
            case Canvas.DOWN:
                //End position?
                if ((scrollY + getHeight2() - lineHeight - 5) < contentHeight) {
                    // Scrolls only while the visible bottom is above the content end, so the last
                    // step can pass the end by up to one step.
                    scrollY += (lineHeight + 2);
                }
                refresh();
        }
    }

    public final void onAttach(ScreenManager parent) {

        if (parent == null) {
            return;
        }
        visible = false;
        // Six default-font lines at 2 px extra each (e.g. font 14 gives 96), capped at parent
        // height minus 6; width is parent minus 9, placed 4 px from the left and 4 px above the
        // bottom.
        this.height = (Font.getDefaultFont().getHeight() + 2) * 6;
        if (getHeight2() > (parent.getHeight() - 6)) {
            this.height = (parent.getHeight() - 6);
        }
        this.width = parent.getWidth() - 9;
        this.x = 4;
        this.y = parent.getHeight() - getHeight2() - 4;
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == UiUtils.okCommand) {
            if (this.nextScreen != null) {
                this.nextScreen.closeScreen();
            } else {
                dismiss();
            }
            return;
        }
    }
}

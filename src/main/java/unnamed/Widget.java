package unnamed;

import javax.microedition.lcdui.Graphics;

import com.dalritia.AppUtils;

/**
 * Base for items held in a VirtualList. A new widget starts invisible, disabled, not pressed and
 * not dirty, with a height of one body-font line.
 */
public abstract class Widget
{
    boolean visible = false, enabled = false;
    int height=AppUtils.bodyFont.getHeight(); // default setting
    boolean dirty = false;
    protected VirtualList container = null; // backreference
    protected boolean pressed = false;

    /**
     * Returns false because the base class consumes no keys.
     */
    public boolean handleKey(int keyCode) {
        return false;
    }

    public final void setPressed(boolean value) { this.pressed = value; }
    public final boolean isPressed() { return this.pressed; }

    // Marks this widget dirty; the argument is ignored.
    public final void markDirty(boolean toRemote) { this.dirty = true; }
    /**
     * Back-reference to the owning list. The constructor always leaves it null until this is
     * called.
     */
    public final void setContainer(VirtualList container) { this.container = container; }

    public final boolean isVisible() { return visible; }
    public final void setVisible(boolean value) { visible = value; }
    public final void setEnabled(boolean value) { enabled = value; }

    // Runs this widget's action: the list calls it on FIRE over the selected row.
    public abstract void activate();

    // Hook for subclasses; does nothing by default.
    public void update() { }

    // Returns the height of this widget's row as the list paints it.
    public abstract int getPaintedHeight();

    // Paints the widget into the given rectangle.
    public abstract int paint(Graphics g, int x, int y, int w, int h);

    // Returns the height of the widget as it would be painted on a
    // graphics device
    public final int getHeight() { return height; }

    // Sets the height of this widget as it would appear on the
    // graphics device
    public final void setHeight(int value) { height = value; }
    
    public Widget() { this(null); }
    private Widget(VirtualList v)
    {
        this.container = null;
    }

}

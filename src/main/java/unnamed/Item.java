package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract class for representation of items in lists.  Is used in 
 * conjunction with an {@link ItemList} which describes how to display the items.
 */
public abstract class Item
{
    /**
     * Whether the Item is in focus.
     */
    public boolean focused = false;

    /**
     * Whether the Item is enabled.
     */
    public boolean enabled = false;

    /**
     * The {@link ItemList} object describing style for display.
     */
    public ItemList style = null;

    /**
     * Return how far to indent the Item's underline.  Defaults to 
     * zero (no indent).
     * @param width the ItemList's width.
     * @return how far to indent the Item's underline.
     */
    public int getIndent(int width)
    {
        // Default: no indent. Subclasses override to inset the underline.
        return 0;
    }

    /**
     * Construct a new Item with style set to null.
     */
    public Item()
    {
        // Leaves style null; TextItem.draw returns -1 until a style is assigned.
        this(null);
    } /* Item() */

    /**
     * Construct a new Item with the style passed in.
     * @param style the {@link ItemList} to use to describe how to 
     *  display the Item.  May be null.
     */
    public Item(ItemList style)
    {
        // A null style is accepted here; drawing depends on it being set later.
        this.style = style;
    } /* Item(ItemList) */

    /**
     * Draw an item.
     * @param g the Graphics object on which to draw
     * @param x the x-offset
     * @param y the y-offset
     * @param width the available width
     * @return the height drawn, or -1 if nothing could be drawn
     */
    public abstract int draw(Graphics g, int x, int y, int width);

    /**
     * Reset field data so the item can be reused.
     */
    public abstract void reset();

    /**
     * Returns the height of the item as last drawn.
     */
    public abstract int getHeight3();
} /* Item */

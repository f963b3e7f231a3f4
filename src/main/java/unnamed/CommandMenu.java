/*
 * Popup command menu drawn on a canvas. setMenu turns a CommandManager's flat command list into a
 * two-level CommandNode tree, paintMenu draws the root column at the bottom of the clip and, while
 * a submenu is open, that submenu beside it, and handleKey moves the selection, opens or closes
 * the submenu, or fires a command. selectedY, written while painting the root's highlighted row,
 * anchors a submenu when it opens, so opening relies on an earlier paint. Firing clears
 * screen.inDialog and calls screen.activeListener.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class CommandMenu
extends MenuList
{
    /**
     * Source of the shown commands; the shortcut search scans its flat command list, which
     * includes commands that sit in submenus.
     */
    public CommandManager menu = null;
    public CommandNode rootNode = new CommandNode(this, null);

    public boolean inSubmenu = false;
    /**
     * Y of the highlighted root row from the last paint; -1 until a paint has happened.
     */
    private int selectedY = -1;

    /**
     * Root index restored as the selection when the submenu is left.
     */
    public int parentIndex = -1;
    public CommandNode submenu = null;

    /**
     * Submenu origin, computed when it opens and pulled back inside the screen and above the
     * footer's bottom edge.
     */
    public int submenuX = 0;
    public int submenuY = 0;

    public final void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        super.drawFrame(g, x, y, w, h);
    }

    /**
     * Draws one node's children as a framed column of rows; a negative y anchors the column to the
     * bottom of the clip, and selected is the row to highlight, or -1 for none.
     */
    private void drawMenu(Graphics g, CommandNode menu, int x, int y, int selected)
    {
        if(menu == null)
            return;

        int nchild = menu.childCount(); // Commands in this node
        int childIdx = 0;

        int width = 0;

        if(nchild > 0)
        {
            width = menu.maxWidth;
            // Example: three children with lineHeight 16 give 3*16+8 = 56, so with a negative y
            // the frame top is clipHeight-54.
            int height = nchild * lineHeight + 8;

            if(y < 0)
                y = g.getClipHeight() - height + 2;

            // The frame is the widest label plus 5 pixels on each side.
            drawFrame(g, x, y, width + 5 + 5, height);

            g.setFont(font);
            g.setColor(leftMargin);

            y += 2;
            x += 3;

            for(childIdx = 0; childIdx < nchild; childIdx++)
            {
                Command command = menu.getChild(childIdx);

                if(childIdx == selected)
                {
                    g.setColor(highlightColor);
                    int size = width + 5 + 2;
                    g.fillRect(x - 1, y, size, lineHeight + 1);

                    // Only a root row is recorded, so selectedY keeps pointing at the parent row
                    // while a submenu is drawn.
                    if(!inSubmenu)
                        selectedY = y;
                }

                g.setColor(leftMargin);

                String cmdText = command.getLabel();
                boolean hasIndicator = false;

                // A trailing > marks a submenu entry: it is cut from the text and drawn instead as
                // a triangle at the row's right edge.
                if(cmdText.endsWith(">")) {
                    cmdText = cmdText.substring(0, cmdText.length() - 1);
                    hasIndicator = true;
                }

                int padding = 5;
                GraphicsUtil.drawTextWithIcon(g, cmdText, x, y, width + padding + 5);

                if(hasIndicator)
                {
                    // With lineHeight 16 the triangle is 8 wide and 10 tall, pointing right, with
                    // its tip at x+width+4.
                    int indicator_width = (lineHeight - 8);
                    int indicator_height = (lineHeight - 6);
                    int indicator_x = x + width + 4 - indicator_width;
                    int indicator_y = y + 3;

                    g.fillTriangle(indicator_x, indicator_y,
                                   indicator_x, indicator_y + indicator_height,
                                   indicator_x + indicator_width, indicator_y + (indicator_height / 2));
                }

                y += lineHeight;
            }
        }
    }

    public final void paintMenu(Graphics g, int x, int y, int selected)
    {
        if(inSubmenu == false)
        {
            // The selected argument is not used; the highlight comes from selectedIndex, which
            // indexes the submenu while one is open, so the root is then drawn without a
            // highlight.
            drawMenu(g, rootNode, x, -1, selectedIndex);
        } else {
            drawMenu(g, rootNode, x, -1, -1);
            drawMenu(g, submenu, submenuX, submenuY, selectedIndex);
        }
    }

    public final CommandManager getDefaultMenu()
    {
        return super.getDefaultMenu();
    }

    // Opens the submenu of the selected item if it has one,
    // otherwise clears the screen's dialog flag and fires the item's command.
    private void activateSelected()
    {
        CommandNode pointed = null;

        Command command = null;

        if(inSubmenu == false)
        {
            // selectedIndex must be a valid root index here, or elementAt throws.
            pointed = (CommandNode)rootNode.children.elementAt(selectedIndex);

            if(pointed.childCount() > 0) // Enter submenu
            {
                inSubmenu = true;
                parentIndex = selectedIndex;

                submenu = pointed;
                selectedIndex = 0;

                // The submenu starts 10 pixels right of the root column and level with the parent
                // row, then is pulled left if its frame would pass the screen width.
                submenuX = rootNode.maxWidth + 10;
                submenuY = selectedY;

                if(submenuX + submenu.maxWidth + 5 + 10 > screen.getWidth())
                    submenuX = screen.getWidth() - submenu.maxWidth - 5 - 10;

                // Example: footerTop 300, footer height 20 and a 56-pixel submenu cap submenuY at
                // 300+20-56-5 = 259.
                if(submenuY + submenu.pixelHeight() + 5 > screen.footerTop() + screen.footer.getHeight2())
                    submenuY = screen.footerTop() + screen.footer.getHeight2() - submenu.pixelHeight() - 5;

                // Entering a submenu fires nothing, so a row that gained children opens them
                // rather than firing its own command.
                return;
            } else {
                // Call item 
                command = pointed.command;
            }
        } else {
            pointed = (CommandNode)submenu.children.elementAt(selectedIndex);
            command = pointed.command;
        }

        // inDialog is cleared even when the chosen node has no command.
        screen.inDialog = false;

        if(command != null)
            screen.activeListener.commandAction(command, screen);
    }

    public final void handleKey(int gameK, int gameE)
    {
        // Key 1004 acts on the selection directly, skipping the number-key and game-action
        // handling.
        if(gameK == 1004)
        {
            activateSelected();
            this.screen.refresh2();
            return;
        }
        else
        if(rootNode == null)
            return;

        // mapNumKey returns '_' for keys that are not number keys.
        char shortcutKey = UiHelper.mapNumKey(gameK);

        if(shortcutKey != '_') // Number key pressed: look for a matching shortcut
        {
            // Determine which item has this shortcut key
            Enumeration elements = menu.commands.elements();

            // Only the first command carrying the shortcut fires; the menu's selection and submenu
            // state are left as they were.
            while(elements.hasMoreElements())
            {
                Command command = (Command)elements.nextElement();

                if(command == null)
                    continue;

                String label = command.getLabel();
                // Search for a substring like "(x)"
                if(label.indexOf(new StringBuffer().append("(").append(shortcutKey).append(")").toString()) < 0)
                {
                    // Chill until the right item is found
                    continue;
                } else {
                   // This item displays this keyboard shortcut: fire it and leave the cycle
                    screen.inDialog = false;
                    screen.activeListener.commandAction(command, screen);
                    break;
                }
            }
        } else {
            switch(gameE)
            {
                case Canvas.UP:

                    if(inSubmenu) {
                        selectedIndex--;
                        // Moving up from the first row wraps to the last row of the list in focus.
                        if(selectedIndex < 0)
                            selectedIndex = submenu.childCount() - 1; } else {
                        selectedIndex--;
                        if(selectedIndex < 0)
                            selectedIndex = rootNode.childCount() - 1;
                    }
                break;

                case Canvas.DOWN:

                    if(inSubmenu) {
                        selectedIndex++;
                        // Down wraps with the modulo: from index 2 of three rows, 3 % 3 gives 0.
                        selectedIndex = selectedIndex % submenu.childCount(); } else {
                        selectedIndex++;
                        selectedIndex = selectedIndex % rootNode.childCount();
                    }
                break;

                case Canvas.LEFT:

                    // Left only leaves a submenu, putting the highlight back on its parent row; at
                    // root level it does nothing.
                    if(inSubmenu) {
                        inSubmenu = false;
                        selectedIndex = parentIndex;
                    }
                break;

                case Canvas.RIGHT:

                    // Right opens the submenu with the same placement as activateSelected but
                    // fires nothing for a leaf row.
                    if(inSubmenu == false)
                        if(rootNode.childCountAt(selectedIndex) > 0)
                        {
                            submenuX = rootNode.maxWidth + 10;
                            submenuY = selectedY;
                            parentIndex = selectedIndex;

                            inSubmenu = true;
                            submenu = (CommandNode)rootNode.children.elementAt(selectedIndex);

                            selectedIndex = 0;

                            if(submenuX + submenu.maxWidth + 5 + 10 > screen.getWidth())
                                submenuX = screen.getWidth() - submenu.maxWidth - 5 - 10;

                            if(submenuY + submenu.pixelHeight() + 5 > screen.footerTop() + screen.footer.getHeight2())
                                submenuY = screen.footerTop() + screen.footer.getHeight2() - submenu.pixelHeight() - 5;
                        }
                break;


                case Canvas.FIRE:

                    activateSelected();
                break;

                default:
                    // Any other game action closes the dialog.
                    screen.inDialog = false;
                    break;
            }
        }

        this.screen.refresh2();
    }

    public final void setMenu(CommandManager menu)
    {
        if(menu == null)
            return;

        // Both branches end the same way: a fresh empty root and a cleared dirty flag on the new
        // manager.
        if(rootNode == null)
        {
            this.menu = menu;
            rootNode = new CommandNode(this, null);
            this.menu.clearDirty();
        } else {
            this.menu = null;
            this.menu = menu;

            rootNode = null;
            rootNode = new CommandNode(this, null);
            this.menu.clearDirty();
        }

        Enumeration elements = menu.commands.elements();

        while(elements.hasMoreElements())
        {
            Command command = (Command)elements.nextElement();
            // CommandNode nests consecutive same-priority commands, so the root may end with fewer
            // rows than the manager has commands.
            rootNode.addCommand(command);
        }

        // The height counts root rows only; e.g. four root rows with lineHeight 16 give 4*18 = 72.
        contentHeight = rootNode.childCount() * (lineHeight + 2);
        selectedIndex = 0;
        parentIndex = -1;
        inSubmenu = false;
    }

    public final int measureLabel(String label)
    {
        int extra_width = 0;

        // Labels must be non-empty. A shortcut such as "(1) " or " (1)" is taken to be exactly
        // four characters, which are cut and replaced by a fixed 25 pixels, so "(1) Open" is
        // measured as "Open" plus 25.
        if(label.charAt(0) == '(') { // Leading shortcut such as "(1) Item"
            extra_width = 25; 
            label = label.substring(4);
        } else if(label.trim().endsWith(")")) { // Trailing shortcut such as "Item (1)"
            extra_width = 25; 
            label = label.substring(0, label.length() - 4);
        } else if(label.trim().endsWith(" >")) {
            // Room for the triangle drawMenu paints, twice its width.
            extra_width = (lineHeight - 8) * 2; // Special ">" sub-menu notation
            label = label.substring(0, label.length() - 2); 
        }

        return extra_width + font.stringWidth(label);
    }
}

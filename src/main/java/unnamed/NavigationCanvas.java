/*
 * Manages a stack of panels on one canvas with optional header, footer, overlay and menu dialog,
 * and routes keys, commands and painting among them. showPanel chooses the current panel (or the
 * fallback, or none), moves it to the end of items and switches the active listener and menu to
 * the panel's own or to the canvas's. Key presses go in order to the open dialog, then a shown
 * overlay, then the active menu's soft commands, and finally the current panel. paintContent draws
 * the header and footer, then clips and shifts to the content area for the fallback and current
 * panel, and draws the dialog last over the whole area.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class NavigationCanvas extends CommandCanvas {

    public NavigationCanvas(MIDlet midlet) {
        super(midlet);
        this.items = new Vector(2);
    }

    /**
     * The back-reference lets the dialog reach this canvas; the dialog is only used by
     * showOptions, and by keys and painting while inDialog is true.
     */
    public final void setDialog(MenuList menuList) {
        dialog = menuList;
        if (dialog != null) {
            dialog.screen = this;
        }
    }

    
    /**
     * A null current means the canvas's own listener and rootMenu are active.
     */
    public Widget current = null;
    // shown when showPanel is given null
    public Widget fallback = null;
    public Widget header = null;
    public Widget footer = null;
    /**
     * Order of shown panels: showPanel moves the shown panel to the end, so the most recently
     * shown added panel is last.
     */
    public Vector items;
    public CommandListener commandListener = null;
    /**
     * Either the canvas listener or the current panel's; getCommandListener returns this, so every
     * soft-key command goes here.
     */
    public CommandListener activeListener = null;
    public ScreenState overlay = null;
    public CommandManager activeMenu;
    public CommandManager rootMenu;
    public MenuList dialog = null;
    /**
     * Set from the footer's height in setFooter, and used as the top offset of the content area in
     * repaintArea and paintContent.
     */
    public int headerHeight = 0;

    /**
     * While a panel is current, its listener keeps priority; the new one takes over only once no
     * panel is current.
     */
    public final void setCommandListener(CommandListener listener) {
        commandListener = listener;
        if (current == null) {
            activeListener = commandListener;
        }
    }

    /**
     * The footer height is read once here, so the content offset follows the height at the time of
     * this call.
     */
    public final void setFooter(Widget widget) {
        footer = widget;
        if (footer != null) {
            footer.setScreen(this);
            headerHeight = footer.getHeight2();
        } else {
            headerHeight = 0;
        }
    }

    public final void setHeader(Widget widget) {
        header = widget;
        if (header != null) {
            header.setScreen(this);
        }
    }

    /**
     * Content height, e.g. canvas 320 minus header 20 minus footer 30 gives 270.
     */
    public final int repaintBar() {
        int ret = super.getHeight();
        if (header != null) {
            ret -= header.getHeight2();
        }
        if (footer != null) {
            ret -= headerHeight;
        }
        return ret;
    }

    /**
     * Returns -1 for null and 0 otherwise; duplicates are not checked, so adding a widget twice
     * stores it twice.
     */
    public final int addPanel(Widget widget, boolean show) {
        if (widget == null) {
            return -1;
        }
        items.addElement(widget);
        widget.setScreen(this);
        if (show) {
            showPanel(widget);
            refresh2();
        }
        return 0;
    }

    public final void refresh2() {
        this.repaint();
    }

    /**
     * Only the first occurrence is removed.
     */
    public final void removePanel(Widget widget) {
        items.removeElement(widget);
        if (current == widget) {
            super.setCommandListener(commandListener);
            current = null;
            // As in showPanel with no panel: the canvas listener and the root menu take over.
            activeListener = commandListener;
            activeMenu = rootMenu;
        }
    }

    /**
     * Shares its monitor with paintContent, so a paint never sees a half-switched panel. A widget
     * shown without addPanel becomes current but is not appended to items.
     */
    public final synchronized void showPanel(Widget toShow) {
        if (toShow == null) {
            current = fallback;
        } else {
            current = toShow;
        }
        if (current != null) {
            if (current.label != null) {
                setTitle(current.label);
            }
            activeListener = current.commandListener;
            activeMenu = current.commands;
            if (items.contains(current)) {
                items.removeElement(current);
                items.addElement(current);
            }
        } else {
            // Re-applies the canvas's present title, since no panel supplies one.
            setTitle(getTitle());
            activeListener = commandListener;
            activeMenu = rootMenu;
        }
        if (activeMenu != null) {
            activeMenu.clearDirty();
        }
        String canvasTitle = getTitle();
        if (canvasTitle != null && footer != null) {
            footer.setLabel(canvasTitle);
        }
        repaint();
    }

    /**
     * onShow runs at once; keyPressed only consults the overlay while its shown flag is set.
     */
    public final void setOverlay(ScreenState screenState) {
        overlay = screenState;
        if (overlay != null) {
            overlay.onShow(this);
        }
    }

    /**
     * While the dialog is open its default menu wins; with no current panel rootMenu is returned
     * even if activeMenu differs.
     */
    public final CommandManager getActiveMenu() {
        if (inDialog) {
            return dialog.getDefaultMenu();
        }
        if (current == null) {
            return rootMenu;
        }
        return activeMenu;
    }

    public final CommandListener getCommandListener() {
        return activeListener;
    }

    public final Vector getCommands() {
        if (activeMenu == null) {
            return null;
        }
        return activeMenu.commands;
    }

    /**
     * With a dialog, keyPressed and paintContent route to it while inDialog stays true; without
     * one the superclass handles the menu.
     */
    public final void showOptions(CommandManager menu) {
        if (dialog != null) {
            dialog.setMenu(menu);
            inDialog = true;
            refresh();
        } else {
            super.showOptions(menu);
        }
    }
    public boolean inDialog = false;

    public final void repaintArea(int x, int y, int width, int height) {
        // y is relative to the content area below the header
        super.repaint(x, headerHeight + y, width, height);
    }
    /**
     * Time of the last 1005 press, read by keyReleased.
     */
    public long lastKeyTime = 0;

    /**
     * Example: press at 1000 ms and release at 1400 ms gives 400, which is at most 500, so the
     * default command fires; a release at 1600 ms does not.
     */
    public final void keyReleased(int key) {
        int real = UiHelper.normalizeKey(this, key);

        // a quick press and release of key 1005 triggers the default command
        if (real == 1005 && (System.currentTimeMillis() - lastKeyTime) <= 500 && activeMenu.third != null) {

            if (getCommandListener() != null) {
                getCommandListener().commandAction(activeMenu.getDefaultCommand(), this);
                return;
            }
        }
    }

    /**
     * Repeats reach the panel's keyPressed rather than handleKey, and are dropped while the dialog
     * is open.
     */
    public final void keyRepeated(int key) {

        int real = UiHelper.normalizeKey(this, key);


        if (this.current != null && !inDialog) {
            current.keyPressed(real);
        }
    }

    public final void keyPressed(int key) {
        int real = UiHelper.normalizeKey(this, key);

        // The dialog takes every key while open, even one the overlay or menu would handle.
        if (inDialog && dialog != null) {
            dialog.handleKey(real, getGameAction(real));
            return;
        }



        // A key the overlay consumes never reaches the menu or the panel.
        if (overlay != null && overlay.shown) {
            if (overlay.handleKey(real)) {
                return;
            }
        }
        // key codes as normalized by UiHelper.normalizeKey
        if (this.activeMenu != null) {
            switch (real) {
                case 1005: {

                    lastKeyTime = System.currentTimeMillis();
                    break;
                }
                case 1004: {
                    if (activeMenu.third != null) {
                        if (getCommandListener() != null) {
                            getCommandListener().commandAction(activeMenu.third, this);
                            return;
                        }
                    }
                    break;
                }
                case 1003: {
                    if (activeMenu.isOptionsSelected()) {

                        // No return here, so after opening the options the same key still reaches
                        // the current panel below.
                        showOptions(activeMenu);
                    } else {

                        if (activeMenu.second != null) {
                            if (getCommandListener() != null) {
                                getCommandListener().commandAction(activeMenu.second, this);
                                return;
                            }
                        }
                    }
                    break;
                }
                case -5: {
                    if (activeMenu.first != null) {

                        if (getCommandListener() != null) {
                            getCommandListener().commandAction(activeMenu.first, this);
                            return;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Reached when no command was fired, including when a command exists but no listener is
        // set.
        if (current != null) {

            current.handleKey(real);
        }
    }

    /**
     * The header and footer draw in untranslated canvas coordinates; the panels then draw relative
     * to the content area, which is cleared to white first.
     */
    public final synchronized void paintContent(Graphics g) {

        if (header != null)
            header.paint(g);


        if (footer != null)
            footer.paint(g);

        g.setClip(0, headerHeight, getWidth(), repaintBar());
        g.translate(0, headerHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), repaintBar());


        // The fallback is always drawn underneath, so the current panel paints over it; the check
        // below avoids drawing the fallback twice.
        if (fallback != null) {
            fallback.paint(g);
        }

        if (current != null && current != fallback) {

            current.paint(g);
        }
        if (inDialog) {

            // Undoes every translation so the dialog is placed in canvas coordinates, with a clip
            // from the top down to the end of the content area.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), repaintBar() + headerHeight);
            if (dialog != null) {
                dialog.paintMenu(g, 4, 0, 120);
            }
        }
    }
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** An in dialog menu screen that acts similar to the Options menu in MIDP. */
public class MenuList  {
    
    /** Our owning screen. */
    public NavigationCanvas screen;
    
    /** The height of the screen content we want. */
    public int contentHeight = 0;
    
    /** The current menu to display. */
    private CommandManager currentMenu = null;
    
    /** Default font. */
    public Font font = Font.getDefaultFont();
    
    /** The height of the line to draw. */
    public int lineHeight = font.getHeight();
    
    /** The border color. */
    public int borderColor = 0x000000;

    public int leftMargin = 0;

    /** The background color for highlights. */
    public int highlightColor = 0xaaaaaa;
        
    /** The background color for painting the whole menu. */
    private int backgroundColor = 0xffffff;
    
    /** The selected command index. */
    public int selectedIndex = 0;
    
    /** The number of commands. */
    public int itemCount = 0;
        
    /** The default select/cancel menu. */
    public CommandManager defaultMenu = null;

    /**
     * A null manager clears the current menu but keeps the old item count, height and selection.
     * Otherwise each item takes lineHeight + 2, so three items at a 14 px line height need 48 px,
     * and the selection returns to the first item.
     */
    public void setMenu(CommandManager commandManager) {
        currentMenu = null;
        currentMenu = commandManager;
        
        if (currentMenu == null) {
            return;
        }

        itemCount = commandManager.getCount();
        contentHeight = commandManager.getCount() * (lineHeight + 2);
        selectedIndex = 0;
    }
    
    /**
    * Set the font used to draw all of the menu items.
    * @param value the font
    */
    public final void setFont(Font value) {
        // Never set the font to null.
        if (value == null) {
            return;
        }
        
        // Refreshing through setMenu also moves the selection back to the first item.
        lineHeight = value.getHeight();
        
        // Refresh the menu so that it changes the content height
        setMenu(currentMenu);
    }

    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(backgroundColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);
    }

    public CommandManager getDefaultMenu() {
        if (defaultMenu == null) {
            defaultMenu = new CommandManager();
            defaultMenu.third = new Command(Strings.get("C_SELECT"), Command.OK, 0);
            defaultMenu.second = new Command(Strings.get("C_CANCEL"), Command.BACK, 0);
        }

        return defaultMenu;
    }

    public void paintMenu(Graphics g, int x, int y, int width) {
        if (screen == null) {
            return;
        }
        
        // The menu grows upward, so its bottom edge sits at the y returned by repaintBar().
        int menuY = screen.repaintBar() - contentHeight;

        drawFrame(g, x, menuY, width, contentHeight);

        g.setColor(0x111111);

        if (currentMenu != null) {
            Vector items = currentMenu.commands;
            Command command = null;
            for (int i = 0; i < items.size(); i++) {
                if (i == selectedIndex) {
                    g.setColor(highlightColor);
                    // Text for row i starts at menuY + 4 + (lineHeight + 2) * i. The highlight
                    // starts 2 px above it and is lineHeight + 3 tall.
                    g.fillRect(x + 2, menuY + 4 + (lineHeight + 2) * i - 2, width - 4, lineHeight + 3);
                }
                g.setColor(0);
                command = (Command)items.elementAt(i);
                g.drawString(command.getLabel() + "a", x + 4, menuY + 4 + (lineHeight + 2) * i,
                    Graphics.LEFT|Graphics.TOP);
            }
        }
    }



    public void handleKey(int keyCode, int action) {
        // Key code 1004 runs the selected command but leaves inDialog set, unlike FIRE below.
        if (keyCode == 1004) {
            // Center Key
            Command command = (Command)currentMenu.commands.elementAt(selectedIndex);
            screen.activeListener.commandAction(command, screen);
        } else {
            switch (action) {
                case Canvas.UP:
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    break;
                case Canvas.DOWN:
                    // UP and DOWN wrap around. With an empty menu itemCount is 0 and this modulo
                    // throws ArithmeticException.
                    selectedIndex = (selectedIndex + 1) % itemCount;
                    break;
                case Canvas.FIRE:
                    screen.inDialog = false;
                    Command command = (Command)currentMenu.commands.elementAt(selectedIndex);
                    screen.activeListener.commandAction(command, screen);
                    break;
                case Canvas.LEFT:
                    break;
                case Canvas.RIGHT:
                    break;
                // Any other game action closes the dialog without running a command.
                default:
                    screen.inDialog = false;
            }
        }
        screen.refresh2();
    }
}

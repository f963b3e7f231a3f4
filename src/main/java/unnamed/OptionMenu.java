/*
 * Shows the commands of a CommandList as rows anchored to the bottom of the host, with one row
 * highlighted, and dispatches the chosen Command to the host's active command listener. setMenu
 * fixes the row count and the box height from lineHeight, so it must run before drawMenu or
 * handleKey; setFont reruns it after changing the height. handleKey moves the selection with
 * wrap-around and dispatches on FIRE or key code -6. It then always asks the host to repaint
 * through refresh2.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// pop-up list of the commands of a CommandList, drawn at the bottom of the host screen
public class OptionMenu
{
    public ScreenManager host;

    public int menuHeight = 0;

    private CommandList currentMenu = null;

    public Font font = Font.getDefaultFont();
    public int lineHeight = font.getHeight(),
               borderColor = 0,
               textColor = 0,
               highlightColor = 0xAAAAAA;
    private int backgroundColor = 0xFFFFFF;
    public int selectedIndex = 0,
               itemCount = 0;

    public CommandList defaultMenu = null;


    public void setMenu(CommandList m)
    {
        currentMenu = null;
        currentMenu = m;

        // A null menu leaves the previous itemCount, menuHeight and selection in place.
        if (currentMenu == null)
        {
            return;
        }

        itemCount = m.getCount();
        menuHeight = m.getCount() * (lineHeight + 2);
        selectedIndex = 0;
    }

    public final void setFont(Font f)
    {
        if (f == null)
        {
            return;
        }

        // Only the height of f is taken, and rows are lineHeight + 2 pixels apart.
        lineHeight = f.getHeight();

        setMenu(currentMenu);
    }

    public void drawBox(Graphics g, int left, int top, int width, int height)
    {
        g.setColor(backgroundColor);
        g.fillRect(left, top, width, height);
        g.setColor(borderColor);
        g.drawRect(left, top, width, height);
    }

    public CommandList getDefaultMenu()
    {
        // Built on the first call and reused afterwards, with OK and BACK commands whose labels
        // come from Resources.
        if (defaultMenu == null)
        {
            defaultMenu = new CommandList();
            defaultMenu.selectCommand = new Command(Resources.get("C_SELECT"), Command.OK, 0);
            defaultMenu.cancelCommand = new Command(Resources.get("C_CANCEL"), Command.BACK, 0);
        }

        return defaultMenu;
    }

    public void drawMenu(Graphics g, int left, int top, int width)
    {
        if (host == null)
        {
            return;
        }

        // The top argument is replaced. With a host height of 320, three commands and lineHeight
        // 16, menuHeight is 54, the box starts at 266 and the rows at 270, 288 and 306; each
        // highlight starts 2 pixels higher and is lineHeight + 3 tall.
        top = host.getHeight() - menuHeight;

        drawBox(g, left, top, width, menuHeight);

        g.setColor(0x111111);

        if (currentMenu != null)
        {
            Vector items = currentMenu.commands;
            Object item = null;

            for (int i = 0; i < items.size(); i++)
            {
                if (i == selectedIndex)
                {
                    g.setColor(0xAAAAAA);
                    g.fillRect(left + 2, top + 4 + (i * (lineHeight + 2)) - 2, width - 4, lineHeight + 3);
                }

                g.setColor(0x000000);
                
                Command c = (Command)items.elementAt(i);
                g.drawString(c.getLabel(), left + 4, top + 4 + (i * (lineHeight + 2)), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void handleKey(int key, int gameAction)
    {
        // Key code -6 dispatches the selected command without clearing host.gameMode, unlike FIRE.
        if (-6 == key)
        {
            Command command = (Command)currentMenu.commands.elementAt(selectedIndex);
            host.activeCommandListener.commandAction(command, host);
        }
        else
        {
            switch (gameAction)
            {
                case Canvas.UP:
                    selectedIndex--;
                    if (selectedIndex < 0)
                    {
                        selectedIndex = itemCount - 1;
                    }
                    break;
                case Canvas.DOWN:
                    selectedIndex++;
                    // Wraps past the last row to the first: with 3 items, index 2 becomes 0.
                    selectedIndex %= itemCount;
                    break;
                case Canvas.FIRE:
                    host.gameMode = false;
                    Command command = (Command)currentMenu.commands.elementAt(selectedIndex);
                    host.activeCommandListener.commandAction(command, host);
                    break;
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    break;
                default:
                    // Any game action not listed above also clears gameMode.
                    host.gameMode = false;
                    break;
            }
        }

        host.refresh2();
    }
}

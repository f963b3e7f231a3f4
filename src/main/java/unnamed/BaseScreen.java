package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	/** Container of this instance,or null if not attached yet */
	public ScreenManager manager = null;

	/** X position of upper-left hand corner */
	public int x;
	/** Y position of upper-left hand corner */
	public int y;
	/** Width of the screen */
	public int width;
	/** Height of the screen */
	public int height;
	/** Visibility of the screen */
	public boolean visible;

	public String title;
	public CommandList commands;
	public CommandListener commandListener;

	public BaseScreen() {
		// A width or height of -1 means the size is taken from the manager through getWidth2 and
		// getHeight2.
		this(0, 0, -1, -1, 0);
	}

	public BaseScreen(int left, int top, int width, int height, int perimeter) {
		this.x = left;
		this.y = top;
		this.width = width;
		this.height = height;
		visible = true;
	}

	/**
	 * Handles a key event.
	 */
	public abstract void onKey(int key);

	/**
	 * 键击处理方法
	 * @param key the code of the key 
	 */
	public void handleKey(int key) {
		onKey(key);
	}
	
	public final int getHeight2() {
		// When not attached, the negative stored value is returned as it is.
		if (height < 0 && manager != null) {
			return manager.getHeight();
		} else {
			return height;
		}
	}

	public final int getWidth2() {
		if (width < 0 && manager != null) {
			return manager.getWidth();
		} else {
			return width;
		}
	}

    /** Called when this instance is attached to a new {@link ScreenManager} */
    public abstract void onAttach(ScreenManager manager);
    
    /** Sets the manager and calls onAttach when it changed to a non-null one */
    public void setManager(ScreenManager manager) {
    		// Reattaching to the same manager does not call onAttach again, and clearing to null
    		// gives no callback.
    		if (this.manager == manager)
    			return;
    		this.manager = manager;
    		if (this.manager != null)
    			onAttach(this.manager);
    }

    public abstract void paintContent(Graphics g, int x, int y, int width, int height);
    
	public void paint(Graphics g) {
		paintContent(g, x, y, getWidth2(), getHeight2());
	}
    
    	/**
	 * 增加一个命令到screen的命令队列中
	 * @param cmd 将要被增加的命令
	 */
    public void addCommand(Command cmd) {
    		// Every command mutator creates the list on demand, so commands is non-null after any
    		// of them.
    		if (commands == null) {
    			commands = new CommandList();
    		}
    		
    		commands.add(cmd);
    		
    		// Requires the manager to be a Canvas.
    		if (manager != null) {
    			((Canvas) manager).repaint();
    		}
    }
    
    	/** Remove the command
	 * @param cmd 将要被移除的命令
	 */
    public final void removeCommand(Command cmd) {
    		if (commands == null) {
    			commands = new CommandList();
    		}
    		
    		commands.remove(cmd);
    		
    		if (manager != null) {
    			((Canvas) manager).repaint();
    		}
    }
    
    public void setDefaultCommand(Command cmd) {
    		if (commands == null) {
    			commands = new CommandList();
    		}
        
    		commands.setDefault(cmd);
        
    		if (manager != null) {
    			((Canvas) manager).repaint();
    		}
    }
    
    /** Clear all commands currently in the screens's menu */
    public final void clearCommands() {
        if (commands == null) {
            commands = new CommandList();
        }
        
        commands.clear();
        
        if (this.manager != null) {
            ((Canvas) manager).repaint();
        }
    }
    
	/** Makes this screen the manager's current screen and refreshes the manager */
    public final void closeScreen() {
    	if (manager != null) {
    		manager.setCurrentScreen(this);
    		manager.refresh2();
    	}
    }
    
    /** Unsets this screen as the manager's current screen, if it is, and refreshes the manager */
    public final void dismiss() {
    	if (manager != null) {
    		// Clears the current screen only if it is this one, but refreshes the manager either
    		// way.
    		if (manager.currentScreen == this) {
    			manager.setCurrentScreen((BaseScreen) null);
    		}
    		manager.refresh2();
    	}
    }
    
	/**refresh self*/
	public final void refresh() {
		if (manager != null) {
			manager.repaintRegion(x, y, getWidth2(), getHeight2());
		}
	}
    
	/** set title
	 * @param title*/
	public void setTitle(String title) {
		this.title = title;
	}
    
}

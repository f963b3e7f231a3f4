/*
 * A canvas that hosts BaseScreen panels and routes painting, commands and keys among them. The
 * current screen's command list and listener become the active ones, and setCurrentScreen falls
 * back to defaultScreen, then to the user listener and defaultMenu. Keys go to the option-menu
 * layer in game mode, then to a laid-out overlay, then to soft-key commands, and finally to the
 * current screen. Painting draws the bars, shifts down by topBarHeight, and draws the current
 * screen last so it ends on top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ScreenManager extends CommandListCanvas
{
  public BaseScreen currentScreen = null;
  public BaseScreen defaultScreen = null;
  public BaseScreen topBar = null;
  public BaseScreen bottomBar = null;

  public Vector items = null;
  public CommandListener userCommandListener = null;
  public CommandListener activeCommandListener = null;
  public InputScreenBase overlay = null;

  public CommandList activeMenu = null;
  public CommandList defaultMenu = null;
  public OptionMenu gameLayer = null;
  public int topBarHeight = 0;
  public boolean gameMode = false;

  /**
   * Time of the last press of key -11, which keyReleased uses to tell a short press from a hold.
   */
  public long lastSoftKeyTime = 0L;

  public ScreenManager(MIDlet paramMIDlet)
  {
    super(paramMIDlet);
    getHeight();
    this.items = new Vector(2);
  }

  public final void setGameLayer(OptionMenu paramList) {
    this.gameLayer = paramList;

    if (this.gameLayer != null)
      this.gameLayer.host = this;
  }

  public final void setCommandListener(CommandListener paramCommandListener) {
    this.userCommandListener = paramCommandListener;

    if (this.currentScreen == null)
      this.activeCommandListener = paramCommandListener;
  }

  public final void setBottomBar(BaseScreen paramq) {
    this.bottomBar = paramq;
    if (this.bottomBar != null) {
      this.bottomBar.setManager(this);
      // The bottom bar's height, not the top bar's, is kept in topBarHeight, which then offsets
      // painted content and repaint regions and is subtracted in getHeight.
      this.topBarHeight = this.bottomBar.getHeight2();
    }
    else
    {
      this.topBarHeight = 0;
    }
  }

  public final int repaintFromSelection()
  {
    // Full canvas height, without the bar deductions that getHeight applies.
    return super.getHeight();
  }

  public final void setTopBar(BaseScreen paramq) {
    this.topBar = paramq;
    if (this.topBar != null)
      this.topBar.setManager(this);
  }

  public final int getHeight()
  {
    // Height left for screens: a 320-pixel canvas with a 20-pixel top bar and a 30-pixel bottom
    // bar gives 270.
    int i = super.getHeight();
    if (this.topBar != null)
      i -= this.topBar.getHeight2();
    if (this.bottomBar != null)
      i -= this.topBarHeight;
    return i;
  }

  public final int addScreen(BaseScreen paramq, boolean paramBoolean) {
    // Returns -1 and adds nothing for null, otherwise 0; duplicates are not checked, so a screen
    // can be added twice.
    if (paramq == null) {
      return -1;
    }
    this.items.addElement(paramq);
    paramq.setManager(this);
    if (paramBoolean) {
      setCurrentScreen(paramq);
      requestRepaint();
    }
    return 0;
  }

  public final void requestRepaint()
  {
    repaint();
  }

  public final void removeScreen(BaseScreen paramq)
  {
    this.items.removeElement(paramq);
    // Removing the current screen restores the user listener on the canvas itself but leaves
    // activeMenu and activeCommandListener unchanged.
    if (this.currentScreen == paramq) {
      super.setCommandListener(this.userCommandListener);
      this.currentScreen = null;
    }
  }

  public final synchronized void setCurrentScreen(BaseScreen q2)
  {
    // A null argument selects defaultScreen, which may itself be null.
    if (q2 == null) {
      this.currentScreen = null;
      this.currentScreen = this.defaultScreen;
    } else {
      this.currentScreen = null;
      this.currentScreen = q2;
    }
    if (this.currentScreen != null) {
      if (this.currentScreen.title != null) {
        setTitle(this.currentScreen.title);
      }
      this.activeCommandListener = this.currentScreen.commandListener;
      this.activeMenu = this.currentScreen.commands;
    } else {
      setTitle(getTitle());

      this.activeCommandListener = this.userCommandListener;
      this.activeMenu = this.defaultMenu;
    }
    // activate runs on every selection, even when the same menu is chosen again.
    if (this.activeMenu != null) {
      this.activeMenu.activate();
    }
    if ((getTitle() != null) && (this.bottomBar != null)) {
      this.bottomBar.setTitle(getTitle());
    }
    repaint();
  }

  public final void setOverlay(InputScreenBase bu)
  {
    this.overlay = bu;
    if (this.overlay != null)
      bu.onLayout(this);
  }

  public final CommandList getCurrentMenu()
  {
    // gameMode is set only in showOptions when gameLayer is present; with no current screen,
    // defaultMenu wins even if activeMenu differs.
    if (this.gameMode) return this.gameLayer.getDefaultMenu();
    if (this.currentScreen == null) return this.defaultMenu;
    return this.activeMenu;
  }

  public final CommandListener getListener()
  {
    return this.activeCommandListener;
  }

  public final Vector getCommands() {
    if (this.activeMenu == null) return null;
    return this.activeMenu.commands;
  }

  public final void showOptions(CommandList g2)
  {
    // With a game layer, paintContent draws the menu inside this canvas instead of the superclass.
    if (this.gameLayer != null) {
      this.gameLayer.setMenu(g2);
      this.gameMode = true;
      super.refresh2();
      return;
    }
    super.showOptions(g2);
  }

  public final void repaintRegion(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // y is shifted by topBarHeight to match the translation paintContent applies to screen
    // content.
    super.repaint(paramInt1, this.topBarHeight + paramInt2, paramInt3, paramInt4);
  }

  public final void keyReleased(int paramInt) {
    if (paramInt == -11)
    {
      // The command fires only if the key is released within 500 ms of the press stamped in
      // keyPressed; a longer hold, or a screen without commands, is ignored.
      if ((System.currentTimeMillis() - this.lastSoftKeyTime > 500L) || 
        (this.activeMenu == null) || (this.activeMenu.rightCommand == null) || 
        (this.activeCommandListener == null)) return;
      this.activeCommandListener.commandAction(this.activeMenu.getSelectedCommand(), this);
      return;
    }
  }

  public final void keyRepeated(int paramInt)
  {
    // Repeats skip the overlay and soft-key handling and go straight to the current screen's
    // handleKey.
    if ((this.currentScreen != null) && (!this.gameMode))
      this.currentScreen.handleKey(paramInt);
  }

  public final void keyPressed(int paramInt)
  {
    if ((this.gameMode) && (this.gameLayer != null)) {
      this.gameLayer.handleKey(paramInt, getGameAction(paramInt));
      return;
    }if ((this.overlay == null) || (!this.overlay.laidOut) || 
      (!this.overlay.handleKey(paramInt))) {
    	if (this.activeMenu != null) {
    		switch (paramInt) {
	        case -11:
	          // Only stamps the time; the command itself fires in keyReleased.
	          this.lastSoftKeyTime = System.currentTimeMillis();
	          break;
	        case -7:
	          if ((this.activeMenu.rightCommand != null) && (this.activeCommandListener != null)) {
	            this.activeCommandListener.commandAction(this.activeMenu.rightCommand, this);
	            return; 
	          }
	          break;
	        case -6:
	        	if(this.activeMenu.opensMenu()){
	        		// After showing the menu, the key still falls through to the current screen's
	        		// onKey.
	        		showOptions(this.activeMenu);
	        		break;
	        	}
	          if ((this.activeMenu.leftCommand != null) && (this.activeCommandListener != null)) {
	            this.activeCommandListener.commandAction(this.activeMenu.leftCommand,this);
	            return;
	          }
	          break;
	        case -5:
	          if ((this.activeMenu.selectCommand != null) && (this.activeCommandListener != null)) {
	            this.activeCommandListener.commandAction(this.activeMenu.selectCommand,this);
	            return;
	          }
	          break;
    		}
    	}
    	// Reached by any key not consumed above, including soft keys whose command or listener was
    	// missing.
    	if (this.currentScreen != null) this.currentScreen.onKey(paramInt);
    }
  }

  public final synchronized void paintContent(Graphics g) {
    //Display objects
    if (this.topBar != null) this.topBar.paint(g);
    if (this.bottomBar != null) this.bottomBar.paint(g);

    // Screens paint with their origin topBarHeight pixels down, clipped to the height getHeight
    // leaves.
    g.setClip(0, this.topBarHeight, getWidth(), getHeight());
    g.translate(0, this.topBarHeight);
    g.setColor(16777215);
    g.fillRect(0, 0, getWidth(), getHeight());

    for (int i = 0; i < this.items.size(); i++) {
      BaseScreen localq = (BaseScreen)this.items.elementAt(i);
      if ((localq != null) && (localq != this.currentScreen) && (localq.visible)) {
        localq.paint(g);
      }
    }//paints the visible screens other than the current one

    if (this.currentScreen != null) {
      this.currentScreen.paint(g);
    }
    if (this.gameMode) {
      // Translation returns to the canvas origin and the clip widens by topBarHeight so the game
      // menu can draw over the offset area.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, 
        getWidth(), getHeight() + this.topBarHeight);
      if (this.gameLayer != null) {
        this.gameLayer.drawMenu(g, 4, 0, 120);
      }
    }
  }
}

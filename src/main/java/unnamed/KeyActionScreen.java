/*
 * Handles keys for a ScrollMenu whose selected item is an EmailListEditor: key code 1002 calls
 * editOrDelete(1) on it. For UP or DOWN on a dirty item, getExtraHeight decides whether the menu
 * moves as well. Every branch except the default repaints the area afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * A menu screen that intercepts the delete key and the up/down actions for its selected item.
 */
public final class KeyActionScreen extends ScrollMenu implements CommandListener{

	public final void handleKey(int key){
		// 1002: delete key
		if(key == 1002){
			EmailListEditor item = (EmailListEditor)this.getSelectedItem();
			item.editOrDelete(1);
			this.repaintArea();
		}else{
			switch(this.screen.getGameAction(key)){
				case Canvas.UP:
				{
					Component item = this.getSelectedItem();
					
					if(item != null && item.dirty){
						int temp = item.getExtraHeight(key);
						// A result of 1 or -1 means the item used the key, so the menu doesn't
						// scroll.
						if(temp == 1 || temp == -1){
							;
						}else{
							super.handleKey(key);
						}
					}else{
						super.handleKey(key);
					}
					this.repaintArea();
					break;
				}
				case Canvas.DOWN:
				{
					Component item = this.getSelectedItem();
					if(item != null && item.dirty){
						int temp = item.getExtraHeight(key);
						if(temp == 1 || temp == -1){
							;
						}else{
							if(this.getItemCount() > 1)
								this.selectedIndex++;
							super.handleKey(key);
						}
					}else{
						super.handleKey(key);
					}
					this.repaintArea();
					break;
				}
				default:
					super.handleKey(key);
					break;
			}
		}
	}
}

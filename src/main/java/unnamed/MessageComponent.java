/*
 * Draws a scrolling list of server messages from a message store, one row per message with
 * subject, date and body, and a highlighted selection. onAttach sizes the component from its page
 * and works out padding, margin, row height and row counts; until it runs, rowHeight is 0.
 * paintContent draws rows starting at topIndex. onKey moves selected and topIndex, opens the
 * selection on fire, and requests a repaint. executeSelected shows a dialog chosen by the
 * message's code, keeps the message as opened and deletes it from the store. updateCommands clamps
 * the selection after store changes and rebuilds the menu.
 */
package unnamed;

import com.dalritia.MainMIDlet;

import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageComponent extends Screen implements CommandListener {
    
    /**
     * executeSelected uses this to show dialogs and to hold the product URL for code 101.
     */
    private MainMIDlet midlet = null;
    private MessageStore messageStore = null;
    private ServerMessage opened = null;
        
    /**
     * Only its height is read, in onAttach; if it is null, headerHeight stays 0 and adds no floor
     * to the row height.
     */
    private ThumbnailLoader thumbnailLoader = null;
    /**
     * Index into the store's message vector; onKey and updateCommands keep it between 0 and size -
     * 1. topIndex is the index of the first row drawn.
     */
    private int selected = 0;
    private int topIndex = 0;
    private int headerHeight = 0;

    /**
     * Both defaults are replaced in onAttach by values scaled to the component size.
     */
    private int padding = 6;
    private int margin = 12;
    /**
     * Set to the bold font's height. It spaces every text line, including rows drawn in the plain
     * font.
     */
    private int lineHeight = 0;
    
    private Font boldFont = com.dalritia.AppUtils.boldFont;
    private Font plainFont = com.dalritia.AppUtils.captionFont;
    
    /**
     * visibleRows counts whole rows that fit. pageRows may add one partly visible row, so
     * paintContent can draw one row more than onKey scrolls by.
     */
    private int visibleRows = 1;
    private int pageRows = 1;
    
    private int rowHeight = 0;
    
    /**
     * Constructor
     * @param midlet MIDlet to make calls to.
     * @param imageSource not used.
     * @param thumbnailLoader Supplies the minimum row height.
     * @param messageStore Messages to be displayed.
     */
    public MessageComponent(final MainMIDlet midlet, final FileManager imageSource, final ThumbnailLoader thumbnailLoader, final MessageStore messageStore) {
		this.thumbnailLoader = thumbnailLoader;
		this.messageStore = messageStore;
		
		this.midlet = midlet;
    }
    
    /** The message last opened by executeSelected, which is no longer in the list. */
    public final ServerMessage openedMessage() {
        return opened;
    }

    public final ServerMessage selectedMessage() {
        if (selected >= 0) {
            return (ServerMessage)messageStore.getMessages().elementAt(selected);
        }
        return null;
    }
    
    /**
     * Draw the messages.
     * @param g Graphics to Draw onto.
     */
    public final void paintContent(final Graphics g, final int x, final int y, final int width, final int height) {
        
        //Clear and draw Background.
        g.setColor(0xffffff);
        // The whole area is cleared first, so space below the last message stays white.
        g.fillRect(x, y, width, height);
        
        int rowY = 0;
        int fontHeight = 0;
        rowY = y;
        
        //Draw Messages
        if (messageStore != null) {
            
            int size = messageStore.getMessages().size();
            // With pageRows 5, topIndex 2 and 4 messages, only 2 rows are drawn, because size -
            // topIndex is 2.
            for (int i = 0; (i < pageRows) && (i < (size - topIndex)); i++) {
                
                final int textTop = (i * rowHeight) + rowY;
                fontHeight = lineHeight;
                
                //Draw Highlight
                if (selected == (i + topIndex)) {
                    g.setColor(0xdfffff);
                    // The box starts padding / 2 from the left and is inset margin / 2 at top and
                    // bottom, so its height is rowHeight - margin. With padding 13 and margin 12
                    // it starts at x 6 and is 12 pixels shorter than the row.
                    g.fillRect((padding / 2), (textTop + (margin / 2)), ((this.getWidth() - 10) - (padding / 2)), rowHeight - margin);
                    
                    g.setColor(0x467f);
                    g.drawRect((padding / 2), (textTop + (margin / 2)), ((this.getWidth() - 10) - (padding / 2)), rowHeight - margin);
                }
                
                //Draw Item
                g.setColor(0x000000);
                ServerMessage item = null;
                if (i < size) {
                    final Vector messageList = messageStore.getMessages();
                    // Row i on screen shows message i + topIndex.
                    item = (ServerMessage)messageList.elementAt(i + topIndex);
                    if (item != null) {
                        
                        // Messages marked read are drawn in the bold font and unread ones in the
                        // plain font.
                        if (item.isRead()) {
							g.setFont(boldFont);
                        } else {
							g.setFont(plainFont);
                        }
                        
                        int offset = 0;
                        
                        //Draw Text
                        g.setColor(0x467f);
                        
                        //Date
                        String dateTime = com.dalritia.AppUtils.formatDate(item.getTimestamp(), "%Y-%m-%d %H:%i");
                        // Only a default zone whose ID is exactly "GMT" or "UTC" adds the suffix;
                        // other zones show the bare time.
                        String tz = TimeZone.getDefault().getID();
                        if (("GMT".equals(tz)) || ("UTC".equals(tz))) {
                            dateTime = dateTime + " (GMT)";
                        }
                        
                        // Subject, date and text are stacked fontHeight apart below the top
                        // margin. The text sits two lines down (fontHeight << 1), and all three
                        // wrap to getWidth() - 26.
                        String subject = item.getSubject();
                        
                        //Subject
                        GraphicsUtil.drawWrappedText(g, subject, offset + padding, textTop + margin, (this.getWidth() - 26), fontHeight, 0);
                        
                        //Date
                        GraphicsUtil.drawWrappedText(g, dateTime, offset + padding, textTop + margin + fontHeight, (this.getWidth() - 26), fontHeight, 0);
                        
                        
                        //draw text
                        GraphicsUtil.drawWrappedText(g, item.getText(), offset + padding, textTop + margin + (fontHeight << 1), (this.getWidth() - 26), fontHeight, 0);
                        
                        
                        //Draw Row Dividing Line
                        if ((i > 0)) {
                            g.setColor(0xaaaaaa);
                            g.drawLine(x, textTop, this.getWidth() - (padding / 2) - 3, textTop);
                        }
                    }
                }
            }
            
            
            //Draw Scroll Bar.
            if ((size > visibleRows) || (topIndex > 0)) {
                // The bar maps a content height of size * rowHeight onto the component height,
                // with the thumb at topIndex * rowHeight. It is shown when the list overflows or
                // has been scrolled.
                GraphicsUtil.drawScrollBar(g, 0x467f, topIndex * rowHeight, this.getHeight(), size * rowHeight, width - (padding / 2) + 3, y, height);
            }
        }
    }
    
    public final void onAttach(final PageCanvas page) {
        // With no page, the earlier geometry is kept unchanged.
        if (page == null) {
            return;
        }
		
		//Init dimensions
		this.setHeight(page.getContentHeight());
		this.setWidth(page.getWidth());
        
        if (thumbnailLoader != null) {
			headerHeight = thumbnailLoader.getHeight();
        }
        
        lineHeight = boldFont.getHeight();
        
        int width = this.getWidth();
        int height = this.getHeight();
        
        //Set Padding
        if (width > 170) {
            // Wider screens use smaller fractions. Width 240 and height 300 give padding 13 and
            // margin 12; width 128 and height 160 give padding 10 and margin 13.
            padding = width / 18;
            margin = height / 24;
        } else {
            padding = width / 12;
            margin = height / 12;
        }
        
        //Calculate Row Height
        rowHeight = (margin * 2) + ((3  * boldFont.getHeight())  - (boldFont.getHeight() - boldFont.getBaselinePosition()));
        
        
        // A thumbnail height of 50 with margin 12 raises the row from 69 to 74.
        if (rowHeight < (headerHeight + (margin * 2))) {
            rowHeight = headerHeight + (margin * 2);
        }
		
		visibleRows = this.getHeight() / rowHeight;
		pageRows = visibleRows;
		// The fractional rows left after the margin, in hundredths. Height 300, margin 12 and row
		// 74 give 28800 / 74 = 389, and 89 > 10 adds a partial row: 4 visible rows, 5 drawn.
		int lastRowHeight = ((height - margin) * 100) / rowHeight;
		if (((lastRowHeight % 100)) > 10) {
            pageRows++;
        }
    }
	  
    public final void onKey(final int keyCode) {
		
        // Without a display there is no key mapping, and without a store there is nothing to move
        // through.
        if ((this.getDisplay() == null) || (messageStore == null)) {
            return;
        }
        
        AppContext dis = (AppContext)this.getDisplay();
        
        switch(dis.getGameAction(keyCode)) {
			case AppContext.UP:
                selected--;
                // At the top, selection and scroll both pin to 0. Otherwise the list scrolls up
                // one row when the selection moves above the first shown row.
                if (selected < 0) {
                    selected = 0;
                    topIndex = 0;
                } else {
                    if ((selected - topIndex) < 0) {
                        topIndex--;
                    }
                }
                break;
                
            case AppContext.DOWN:
                
                selected += 1;
                
                // Moving past the last message is undone. Otherwise, with visibleRows 4, topIndex
                // 0 and selection moving from 3 to 4, 4 - 0 >= 4 scrolls topIndex to 1.
                if (selected >= messageStore.getMessages().size()) {
                    selected--;
                } else {
                    
                    if ((selected - topIndex) >= visibleRows) {
                        topIndex++;
                    }
                }
                break;
                
            case AppContext.FIRE:
                executeSelected();
                break;
                
            default:
				
                break;
        }
        
        // Repaints after every key, including keys that map to no action.
        this.requestRepaint();
    }
    
    /**
     * Only logs the call; no command is acted on here.
     */
    public final void commandAction(final Command c, final Displayable d) {
        
        com.dalritia.DebugLog.debug("MessageComponent.commandAction()");
        
        
    }
    
    /**
     * Opens the selected message in a dialog chosen by its code, then deletes that message from
     * the store whatever the dialog does; the dialog's commands read it from openedMessage().
     */
    public final void executeSelected() {
        
        // Does nothing when the selection lies past the end of the list, for example after
        // messages were removed.
        if( selected >= messageStore.getMessages().size() ){
            return;
        }
        
        
        ServerMessage message = selectedMessage();
        opened = message;
        
        // The code picks the dialog and its two commands. Close comes first for codes 101, 102 and
        // 210 and second for the others; unknown codes get a plain message.
        switch(message.getCode()){
            case 101:{
                AppInfo inf = (AppInfo)message.getDetails();
                // The URL is stored on the midlet before the dialog opens, so the upgrade command
                // can read it later.
                midlet.launchUrl = inf.getProductUrl();
                midlet.showQuestion(message.getSubject(), message.getText(), com.dalritia.MenuCommands.closeMessageCommand, com.dalritia.MenuCommands.upgradeCommand);
                
                break;
            }
            case 102:{
                midlet.showQuestion(message.getSubject(), message.getText(), com.dalritia.MenuCommands.closeMessageCommand, com.dalritia.MenuCommands.resetPasswordCommand);
                break;
            }
            case 210:{
                midlet.showQuestion(message.getSubject(), message.getText(), com.dalritia.MenuCommands.closeMessageCommand, com.dalritia.MenuCommands.buyCommand);
                break;
            }
            case 301:
            case 302:
            case 500:{
                ScanSetInfo inf = (ScanSetInfo)message.getDetails();
                // These codes carry ScanSetInfo details. Only code 500 with scan set type 3 offers
                // download; codes 301 and 302, and 500 with any other type, offer the view
                // command.
                if( inf.getType() == 3 && message.getCode() == 500 ){
                    midlet.showQuestion(message.getSubject(), message.getText(), com.dalritia.MenuCommands.downloadCommand, com.dalritia.MenuCommands.closeMessageCommand);
                    
                }else{
                    midlet.showQuestion(message.getSubject(), message.getText(), com.dalritia.MenuCommands.viewAlertScanCommand, com.dalritia.MenuCommands.closeMessageCommand);
                }
                break;
            }
            case 602:{
                midlet.showQuestion(message.getSubject(), message.getText(), com.dalritia.MenuCommands.viewAlertScanCommand, com.dalritia.MenuCommands.closeMessageCommand);
                break;
            }
            case 603:{
                midlet.showQuestion(message.getSubject(), message.getText(), com.dalritia.MenuCommands.viewAlertScanCommand, com.dalritia.MenuCommands.closeMessageCommand);
                break;
            }
            default:{
                midlet.showMessage(message.getSubject(), message.getText());
                break;
            }
        }
        
        //Delete Current Message.
        messageStore.deleteMessage(message);
    }
    
    
    public final void updateCommands() {
        
        com.dalritia.DebugLog.debug("Updating Message Commands.");
        
        // The store calls this after every change, so a shorter list pulls the selection and the
        // first shown row back onto its last message.
        int size = messageStore.getMessages().size();
        if (selected >= size) {
            selected = (size > 0) ? size - 1 : 0;
        }
        if (topIndex > selected) {
            topIndex = selected;
        }
        
        // Commands are cleared first so repeated calls do not add duplicates.
        this.clearCommands();
        
        // The view and delete commands appear only when there is at least one message; home and
        // exit are always added.
        if (size > 0) {
            this.addCommand(com.dalritia.MenuCommands.viewAlertCommand);
            this.addCommand(com.dalritia.MenuCommands.deleteAlertCommand);
            this.addCommand(com.dalritia.MenuCommands.deleteAllAlertsCommand);
        }
        this.addCommand(com.dalritia.MenuCommands.homeCommand);
        this.addCommand(com.dalritia.MenuCommands.exitCommand);
    }
    
}

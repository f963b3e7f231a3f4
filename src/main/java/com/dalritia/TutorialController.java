package com.dalritia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.AlertScreen;
import unnamed.PageCanvas;
import unnamed.Resources;
import unnamed.TutorialHeader;

/**
 * Walks a first-time user through one scan. Step 0 is a welcome page; each later step is the real
 * screen of that step (mark the pages, pick the type, the overview, send) under a TutorialHeader
 * strip whose tab shows the step. MainMIDlet moves on by calling showStep as the user goes.
 */
public class TutorialController implements CommandListener
{
	public static Command closeCommand;
	public static Command goBackCommand;
	public static Command rewindCommand;
	public static Command nextCommand;
	public static Command captureCommand;
	public static Command returnCommand;
	public static Command previousCommand;
	public static Command advanceCommand;

	protected final MainMIDlet midlet;
	protected final boolean firstTime;
	protected PageCanvas canvas;
	protected int step = 0;
	private int stepCount = 0;
	private TutorialHeader header;
	private AlertScreen page;

	public TutorialController(MainMIDlet midlet, boolean firstTime)
	{
		this.midlet = midlet;
		this.firstTime = firstTime;
		if (closeCommand == null) {
			closeCommand = new Command(Resources.get("C_CLOSE"), Command.BACK, 0);
			goBackCommand = new Command(Resources.get("C_BACK"), Command.BACK, 0);
			rewindCommand = new Command(Resources.get("C_BACK"), Command.BACK, 0);
			nextCommand = new Command(Resources.get("C_CONTINUE"), Command.OK, 0);
			captureCommand = new Command(Resources.get("C_CAPTURE"), Command.OK, 0);
			returnCommand = new Command(Resources.get("C_BACK"), Command.BACK, 0);
			previousCommand = new Command(Resources.get("C_BACK"), Command.BACK, 0);
			advanceCommand = new Command(Resources.get("C_CONTINUE"), Command.OK, 0);
		}
	}

	/** The number of steps after the welcome page, one header tab each. */
	public final void setStepCount(int count)
	{
		stepCount = count;
		header = new TutorialHeader(count);
	}

	public final void setCanvas(PageCanvas canvas)
	{
		this.canvas = canvas;
	}

	public final void showStep(int index)
	{
		step = index;
		if (index == 0) {
			showPage(Resources.get("T_WELCOME_TO_DALRITIA"),
					Resources.get("I_HELP_WHAT_DOES_DALRITIA_DO_NOTES"), 0, closeCommand, nextCommand);
			return;
		}
		showScreen(stepCount - index);
		if (index < stepCount) {
			showTab(index);
		}
	}

	/**
	 * Shows the screen of a step, counted from the last: 0 send, 1 the overview, 2 the type
	 * picker, 3 marking the pages.
	 */
	protected void showScreen(int fromLast)
	{
		switch (fromLast) {
		case 0:
			midlet.commandAction(MenuCommands.deliverCommand, canvas);
			break;
		case 1:
			midlet.showScanOverview();
			break;
		case 2:
			midlet.showScanTypePicker();
			break;
		default:
			midlet.showPhotoGrid();
			break;
		}
	}

	/** Shows a page of the tutorial: its text under the header strip, with two commands. */
	public final void showPage(String title, String text, int tab, Command left, Command right)
	{
		if (page == null) {
			page = new AlertScreen();
			page.setCommandListener(this);
			canvas.addItem(page, false);
		}
		page.clearCommands();
		page.addCommand(left);
		page.addCommand(right);
		if (tab > 0) {
			step = tab;
		}
		// The strip goes up first, so that setContent fits the page to the area under it.
		showTab(tab);
		page.setTitle(title);
		page.setContent(text);
		page.show();
	}

	private void showTab(int tab)
	{
		header.setSelectedTab(tab);
		canvas.setHeader(header);
		canvas.repaint();
	}

	public void commandAction(Command cmd, Displayable d)
	{
		if (page != null) {
			page.detach();
		}
		if (cmd == closeCommand) {
			// The main menu ends the tutorial and records it as done.
			midlet.showMainMenu();
		} else if (cmd == goBackCommand || cmd == rewindCommand) {
			showStep(step > 0 ? step - 1 : 0);
		} else if (cmd == nextCommand) {
			if (step == 0) {
				showStep(1);
			} else {
				// A page shown during a step (the blur warning) goes on as its upload command does.
				midlet.commandAction(MenuCommands.focusUploadCommand, canvas);
			}
		}
	}
}

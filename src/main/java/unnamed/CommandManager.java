package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Keeps soft-key slots: second holds BACK, CANCEL or the options command, and third holds EXIT or
 * OK. Any further commands go into the commands vector, ordered by priority. Every change sets
 * dirty.
 */
public final class CommandManager {

	public Command first;
	public Command second;
	public Command third;
	private Command defaultCommand;
	public boolean dirty;
	public Vector commands;
	private Command optionsCommand;

	public CommandManager() {
		this.dirty = false;
		this.optionsCommand = new Command(Resources.get("C_OPTIONS"), 8, 0);
	}

	public final Command getDefaultCommand() {
		// With no BACK or EXIT command, the OK slot serves as the default.
		return this.defaultCommand == null ? this.third : this.defaultCommand;
	}

	public final Command getFirstCommand() {
		return this.first;
	}

	public final Command getSecondCommand() {
		return this.second;
	}

	public final Command getThirdCommand() {
		return this.third;
	}

	public final boolean isOptionsSelected() {
		return this.second == this.optionsCommand ? true : false;
	}

	/**
	 * Adds a command to the command manager
	 * @param command
	 */
	public final void addCommand(Command command) {
		if (command == null)
			return;

		if (this.commands == null)
			this.commands = new Vector();

		switch (command.getCommandType()) {
		// BACK and EXIT deliberately fall through, so they become the default command and also
		// compete for their slot.
		case Command.BACK: this.defaultCommand = command;
		case Command.CANCEL:
			if(this.second == null) {
				this.second = command;
			} else if(this.second != command) {
				// A lower priority number takes the slot, and the displaced command moves into the
				// list.
				if(command.getPriority() < this.second.getPriority()) {
					// The 200 offset places displaced soft-key commands after ordinary commands
					// unless those are more than 200 priority steps lower.
					insertByPriority(this.second, 200);
					this.second = command;
				} else {
					insertByPriority(command, 200);
				}
			}
			break;
		case Command.EXIT: this.defaultCommand = command;
		case Command.OK:
			if(this.third == null) {
				this.third = command;
			} else if(this.third != command) {
				if(command.getPriority() < this.third.getPriority()) {
					insertByPriority(this.third, 200);
					this.third = command;
				} else {
					insertByPriority(command, 200);
				}
			}
			break;
		default:
			// The first ordinary command takes an empty second slot directly; later ones, and one
			// that meets a BACK or CANCEL there, go into the list.
			if(this.second != null) {
				insertByPriority(command, 0);
			} else {
				this.commands.addElement(command);
				this.second = command;
			}
			break;
		}
		this.dirty = true;
	}

	/**
	 * Puts the options command in the second slot, since list entries are reached through it; a
	 * BACK or CANCEL command it displaces goes into the list too. Inserts before the first entry
	 * whose priority exceeds the command's priority plus offset. Null entries are skipped but
	 * still counted for the index, and a command already in the list is not added twice.
	 */
	private void insertByPriority(Command command, int offset) {
		Command displaced = this.second;
		this.second = this.optionsCommand;
		if (displaced != null && displaced != this.optionsCommand && displaced != command && !this.commands.contains(displaced))
			insertByPriority(displaced, 200);
		int index = 0;
		for (Enumeration enumeration = this.commands.elements(); enumeration.hasMoreElements();) {
			Command com;
			if((com = (Command)enumeration.nextElement()) == null) {
				index++;
				continue;
			}
			if(command == com) return;
			if ((command.getPriority() + offset) < com.getPriority()) {
				if (command != com)
					this.commands.insertElementAt(command, index);
				this.dirty = true;
				return;
			}
			index++;
		}

		this.commands.addElement(command);
		this.dirty = true;
	}

	public final void removeCommand(Command command) {
		if (command == null)
			return;

		if (command == this.defaultCommand)
			this.defaultCommand = null;

		if (command == this.second)
			this.second = null;
		else if (command == this.third)
			this.third = null;
		else if (command == this.first)
			this.first = null;

		if (this.commands != null)
			this.commands.removeElement(command);

		this.dirty = true;
	}

	public final boolean setCommand(Command command) {
		if (command == null)
			return false;

		switch (command.getCommandType()) {
		case Command.BACK:
			this.defaultCommand = command;
		case Command.CANCEL:
			this.second = command;
			break;
		case Command.EXIT:
			this.defaultCommand = command;
		case Command.OK:
			this.third = command;
			break;
		default:
			this.second = command;
		break;
		}
		this.dirty = true;
		return true;
	}

	public final void clearDirty() {
		this.dirty = false;
	}

	public final int getCount() {
		// -1 means no command was ever added, as opposed to an empty list.
		return this.commands == null ? -1 : this.commands.size();
	}

	public final void reset() {
		if (this.commands != null)
			this.commands.removeAllElements();
		
		this.second = this.third = this.first = this.defaultCommand = null;
		this.dirty = true;
	}
}

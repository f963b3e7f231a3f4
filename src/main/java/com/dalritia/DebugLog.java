/*
 * Keeps an on-screen log form only when the MIDlet's "Debug" property equals "Debug", and init
 * must run before anything else, since every logging call does nothing while the form is null.
 */
package com.dalritia;

import unnamed.UiHelper;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class DebugLog {
  public static Form debugForm = null;
  public static void init(MainMIDlet midlet) {
    final String debugStr = "Debug";
    if (debugStr.equals(((MIDlet)midlet).getAppProperty(debugStr))) {
      debugForm = new Form(debugStr);
      debugForm.addCommand(UiHelper.backCommand);
      debugForm.addCommand(UiHelper.clearLogCommand);
      // The back and clear-log commands go to the MIDlet's listener.
      debugForm.setCommandListener(midlet);
    }
  }

  public static void log(String item) {
    if (debugForm != null) {
      debugForm.append(item);
      System.out.println(item);
    }
  }

  public static void logConsole(String item) {
    if (debugForm != null) {
      System.out.println(item);
    }
  }

  /** A line for the console only, in debug builds. */
  public static void debug(String item) {
    logConsole(item);
  }

  public static Form getDebugForm() {
    return debugForm;
  }

  /**
  * Remove all the items in the log.
  **/
  public static void clear() {
    // Expects init to have created the form.
    debugForm.deleteAll();
  }
}

package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The key-to-text table of every label, title, message and help text. The texts are one UTF-8
 * resource, /strings.txt, a KEY=text line each, with \n for a line break.
 */
public final class Resources {
  /** What a key without a text answers; ScanItem and FileEntry treat it as missing. */
  public static final String MISSING = "???";

  private static Hashtable table = null;

  /** Reads the table once. Static initialisers may ask for texts first: get loads it then. */
  public static synchronized void load() {
    if (table != null) {
      return;
    }
    Hashtable t = new Hashtable();
    try {
      InputStream in = Resources.class.getResourceAsStream("/strings.txt");
      InputStreamReader r = new InputStreamReader(in, "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      do {
        c = r.read();
        if (c == '\n' || c == -1) {
          put(t, line.toString());
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char)c);
        }
      } while (c != -1);
      r.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    table = t;
  }

  private static void put(Hashtable t, String line) {
    int eq = line.indexOf('=');
    if (eq <= 0 || line.startsWith("#")) {
      return;
    }
    StringBuffer text = new StringBuffer();
    for (int i = eq + 1; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
        text.append('\n');
        i++;
      } else {
        text.append(c);
      }
    }
    t.put(line.substring(0, eq).trim(), text.toString());
  }

  /** The text of the key, the same String object on every call; MISSING when it has none. */
  public static String get(String key) {
    if (table == null) {
      load();
    }
    String s = (String)table.get(key);
    return s == null ? MISSING : s;
  }

  public static String getString(String key) {
    return get(key);
  }

  /** The text of the key with {0}, {1}, ... replaced by the arguments. */
  public static String format(String key, String[] args) {
    String s = get(key);
    for (int i = 0; i < args.length; i++) {
      String mark = "{" + i + "}";
      int at = s.indexOf(mark);
      if (at >= 0) {
        s = s.substring(0, at) + args[i] + s.substring(at + mark.length());
      }
    }
    return s;
  }
}

/*
 * Checks the string table that Resources serves. The first test scans every .java file under
 * src/main/java for calls of Resources.get, getString or format with a literal key, and fails if
 * get answers any of those keys with MISSING. The other tests check what the table promises:
 * repeated lookups return one shared object, blank lines inside a text survive, an unknown key
 * reads "???", and format puts its arguments into the text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** The string table: every key the code asks for has a text, and the table keeps its promises. */
public class ResourcesTest {

    @Test
    public void everyKeyUsedInTheCodeHasAText() throws Exception {
        // Group 2 captures the quoted key. Keys held in variables or built at run time are not
        // matched, so this test never checks them.
        Pattern use = Pattern.compile("Resources\\s*\\.\\s*(get|getString|format)\\s*\\(\\s*\"([^\"]+)\"");
        TreeSet<String> missing = new TreeSet<String>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // Paths.get uses a relative path, so the test must run from the project root. The cast
            // turns the stream into an Iterable so that a for-each loop can walk it.
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = use.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                while (m.find()) {
                    // This is an identity check, so a key counts as missing only when get returns
                    // the MISSING object itself.
                    if (Resources.get(m.group(2)) == Resources.MISSING) {
                        missing.add(m.group(2));
                    }
                }
            }
        }
        // TreeSet sorts the keys and drops duplicates, so a failure lists each missing key once,
        // for example "[A_KEY, B_KEY]".
        assertEquals("keys without a text", "[]", missing.toString());
    }

    @Test
    public void textsAreSharedObjectsKeepLineBreaksAndMissingKeysAreMarked() {
        assertSame(Resources.get("C_EXIT"), Resources.get("C_EXIT"));
        assertTrue(Resources.get("IE_PERMISSIONS_BODY").contains("\n\n"));
        assertEquals("???", Resources.get("NO_SUCH_KEY"));
    }

    @Test
    public void formatFillsTheArguments() {
        assertEquals("Your fax to +1 555 was delivered.",
            Resources.format("S_MC_FAX_DELIVERY_SUCCEEDED", new String[] { "+1 555" }));
    }
}

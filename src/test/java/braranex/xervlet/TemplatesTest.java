/*
 * Checks the template and helper classes directly, without a server. It covers TagReader's table
 * per section, HtmlParser filling markers (including a nested parser), the select markup from
 * HtmlOption, and LogManager appending to its file. Input files are written into a temporary
 * folder through Web.file, and expected text ends lines with the platform separator, which the
 * readers add after each line.
 */
package braranex.xervlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplatesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String NL = System.getProperty("line.separator");

    @Test
    public void tagReaderKeepsATablePerTag() throws Exception {
        String ini = Web.file(tmp.getRoot(), "ini.xml", "<xervlet><execute><A>x.A</A><B>x.B</B></execute>"
                + "<serversettings><USEDBSOURCE>true</USEDBSOURCE></serversettings></xervlet>");
        TagReader reader = new TagReader(ini);
        assertEquals("x.B", reader.getTagValue("execute", "B"));
        assertEquals(2, reader.getTags("execute").size());
        assertEquals("true", reader.getTagValue("serversettings", "USEDBSOURCE"));
        // Section names come back in document order.
        Iterator names = reader.getSubNodes();
        assertEquals("execute", names.next());
        assertEquals("serversettings", names.next());

        // A missing section gives null from getTags, while getTagValue throws
        // NullPointerException.
        assertNull(reader.getTags("missing"));
        try {
            reader.getTagValue("missing", "A");
            fail();
        } catch (NullPointerException expected) {
        }

        TagReader properties = new TagReader();
        // setRootTag must come before parse; a fresh TagReader without it fails with "No tags
        // provided".
        properties.setRootTag("PROPERTIES");
        properties.parse("<PROPERTIES><CONFIG><HASHMAP>k</HASHMAP></CONFIG></PROPERTIES>");
        assertEquals("k", properties.getTagValue("CONFIG", "HASHMAP"));
        try {
            new TagReader().parse("<PROPERTIES><CONFIG><HASHMAP>k</HASHMAP></CONFIG></PROPERTIES>");
            fail();
        } catch (Exception e) {
            assertEquals("No tags provided", e.getMessage());
        }
    }

    @Test
    public void htmlParserFillsMarkersAndNestedParsers() throws Exception {
        HtmlParser inner = new HtmlParser(Web.file(tmp.getRoot(), "inner.htm", "<b><|WHO/></b>"));
        inner.addElement("WHO", "Ann");
        HtmlParser outer = new HtmlParser(Web.file(tmp.getRoot(), "outer.htm", "<|GREETING/> <|INNER/>, age <|AGE/>."));
        outer.addElement("GREETING", "Hello");
        // A nested parser is filled and inlined, and an int is printed as its number.
        outer.addElement("INNER", inner);
        outer.addElement("AGE", 30);
        // Each source line gets NL appended, so the inner file's own line end lands before ",
        // age".
        assertEquals("Hello <b>Ann</b>" + NL + ", age 30." + NL, outer.alterPage());
        // readPage still returns the template with its markers untouched after alterPage.
        assertEquals("<|GREETING/> <|INNER/>, age <|AGE/>." + NL, outer.readPage());
    }

    @Test
    public void htmlOptionMarksTheSelectedOption() {
        Hashtable options = new Hashtable();
        options.put("1", "Red");
        options.put("2", "Blue");
        // The 1 becomes the select size, and the option whose text equals "Blue" is the one marked
        // selected.
        String select = new HtmlOption().getOption(options, "color", "Color", 1, "Blue");
        assertTrue(select.startsWith("<p><b>Color</b><br><select size=\"1\" name=\"color\">"));
        assertTrue(select.contains("<option value=\"2\" selected>Blue</option>"));
        assertTrue(select.contains("<option value=\"1\">Red</option>"));
    }

    @Test
    public void logManagerAppendsToItsFile() throws Exception {
        File log = new File(tmp.getRoot(), "app.log");
        LogManager first = new LogManager(log.getPath());
        first.logAction("one");
        first.closeOutput();
        // The path, with spaces around it, still names the same file, and the second manager
        // appends to it instead of truncating it.
        LogManager second = new LogManager(" " + log.getPath() + " ");
        second.logError("two", new Exception("boom"));
        second.closeOutput();
        // logError writes the message, then the exception's toString, each on its own line.
        assertEquals("one" + NL + "two" + NL + "java.lang.Exception: boom" + NL,
                new String(Files.readAllBytes(log.toPath()), "ISO-8859-1"));
    }
}

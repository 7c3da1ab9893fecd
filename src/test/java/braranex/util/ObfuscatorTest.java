package braranex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObfuscatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The non-ASCII letters make the round trip cover multi-byte UTF-8 text.
     */
    private static final String CONFIG = "<xervlet><execute><Hello>a.Hello</Hello></execute><name>Zo\u00eb M\u00fcller</name></xervlet>\n";

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void fileObfuscatorEncryptsViewsAndDecrypts() throws Exception {
        File input = write("app.config.xml", CONFIG);
        File output = new File(tmp.getRoot(), "app.config.xml.enc");
        File props = write("my.properties", "<PROPERTIES><CONFIG><INPUTFILE>" + input + "</INPUTFILE><OUTPUTFILE>"
                + output + "</OUTPUTFILE><HASHMAP>Some-Key</HASHMAP></CONFIG></PROPERTIES>");

        // -c is accepted both as a separate argument and joined to its path, as the later calls
        // show.
        new FileObfuscator(new String[] {"-c", props.getPath(), "-e"});
        // Encoding removes the input file, so decoding must recreate it from the output alone.
        assertFalse(input.exists());
        // Lengths are compared in characters after UTF-8 decoding of both files.
        assertEquals(CONFIG.length(), read(output).length());
        assertNotEquals(CONFIG, read(output));

        PrintStream stdout = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Standard output is captured to see what -v prints, and restored in finally so later
        // output goes to the console again.
        System.setOut(new PrintStream(seen, true));
        try {
            new FileObfuscator(new String[] {"-v", "-c" + props.getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(seen.toString().contains(CONFIG));

        new FileObfuscator(new String[] {"-c" + props.getPath(), "-d"});
        assertEquals(CONFIG, read(input));

        File unwritable = write("unwritable.properties", "<PROPERTIES><CONFIG><INPUTFILE>" + input + "</INPUTFILE><OUTPUTFILE>"
                + new File(tmp.getRoot(), "no/such.enc") + "</OUTPUTFILE><HASHMAP>Some-Key</HASHMAP></CONFIG></PROPERTIES>");
        // The output's parent folder does not exist, so the write fails and the input must remain
        // unchanged.
        new FileObfuscator(new String[] {"-c", unwritable.getPath(), "-e"});
        assertEquals(CONFIG, read(input));
    }

    @Test
    public void antTaskRoundTripsAFile() throws Exception {
        File src = write("plain.xml", CONFIG);
        File dest = new File(tmp.getRoot(), "plain.xml.enc");
        File build = write("build.xml", "<project name=\"t\">"
                + "<taskdef name=\"obfuscate\" classname=\"braranex.util.AntObfuscator\"/>"
                + "<target name=\"e\"><obfuscate command=\"e\" srcfile=\"" + src + "\" destfile=\"" + dest
                + "\" hashmap=\"k3y\" debug=\"true\"/></target>"
                + "<target name=\"d\"><obfuscate command=\"d\" srcfile=\"" + src + "\" destfile=\"" + dest
                + "\" hashmap=\"k3y\"/></target></project>");
        Project project = new Project();
        project.init();
        // Parses the generated build file so that its two targets can be run directly.
        ProjectHelper.configureProject(project, build);

        // Target e encodes src into dest and removes src; target d then rebuilds src from dest
        // with the same key.
        project.executeTarget("e");
        assertFalse(src.exists());
        assertNotEquals(CONFIG, read(dest));
        project.executeTarget("d");
        assertEquals(CONFIG, read(src));
    }
}

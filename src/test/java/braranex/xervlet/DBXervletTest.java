/*
 * Runs the database-backed front servlets on MariaDB. Fixtures.DB takes its project settings,
 * commands, HTML files and connections from the tables seeded before each test. Fixtures.Ini reads
 * its connection settings and commands from an ini file instead. Through Web the tests send form
 * posts, multipart uploads and serialized objects, switch between HTTP and HTTPS, and exercise
 * logging and sessions. They check pages, files in the output folder and database rows. Only some
 * tests start a server, so stop checks web for null.
 */
package braranex.xervlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import braranex.Servers;

/** BaseDBXervlet and IniBaseXervlet on MariaDB, with the DataXervlet commands they run. */
public class DBXervletTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Web web;
    private Connection db;
    private File outputDir;
    private byte[] upload;

    /**
     * Names MySQLCon as the connection class with the server details, and proj as the project,
     * which matches the seeded xervlet row.
     */
    private static final String SETTINGS = "<serversettings><CLASS>braranex.sql.MySQLCon</CLASS><SERVER>"
            + Servers.MY_HOST + "</SERVER><PORT>" + Servers.MY_PORT + "</PORT><DATABASE>" + Servers.DB
            + "</DATABASE><USER>" + Servers.USER + "</USER><PASSWORD>" + Servers.PASSWORD
            + "</PASSWORD><PROJECTNAME>proj</PROJECTNAME></serversettings>";

    @Before
    public void rows() throws Exception {
        outputDir = tmp.newFolder("out");
        db = Servers.mariadb();
        // The xervlet row for proj carries 2000, the post limit the upload test hits, and
        // outputDir, where uploads are saved. In the userprofile row the doubled escaping leaves
        // the SQL literal 'CORP\\ann', which MariaDB stores as CORP\ann.
        Servers.schema(db,
                "insert into xervlet values (1, 'proj', 'false', 'false', null, 1800, 2000, '" + outputDir + "')",
                "insert into connection values (1, 'braranex.sql.MySQLCon', '" + Servers.USER + "', '"
                        + Servers.PASSWORD + "', '" + Servers.MY_HOST + "', '" + Servers.MY_PORT + "', '"
                        + Servers.DB + "', 'extra')",
                "insert into classfiles values ('Data', 'braranex.xervlet.Fixtures$Data', 1)",
                "insert into classfiles values ('Upload', 'braranex.xervlet.Fixtures$Upload', 1)",
                "insert into classfiles values ('Login', 'braranex.xervlet.Fixtures$Login', 1)",
                "insert into userprofile values (6, 'CORP\\\\ann', 'pw', 'Ann', '840', 1, 'G1', 1, 2)",
                "insert into htmlfiles values ('page', '" + Web.file(tmp.getRoot(), "page.htm", "<p>Hi <|NAME/>!</p>") + "', 1)",
                "insert into submenu values (7, 3, 'Data', 'link', 1)");
        // i % 7 == 0 gives a CR and any other i % 5 == 0 an LF, e.g. bytes 14 and 15 form a CRLF.
        // The data therefore has lone CRs, lone LFs and CRLF pairs, all of which must survive the
        // held-back line breaks of the multipart parser.
        upload = new byte[1000];
        for (int i = 0; i < upload.length; i++)
            upload[i] = (byte) (i % 7 == 0 ? '\r' : i % 5 == 0 ? '\n' : i);
    }

    @After
    public void stop() throws Exception {
        if (web != null)
            web.stop();
        db.close();
    }

    private Web baseDB() throws Exception {
        return web = new Web(Fixtures.DB.class,
                Web.file(tmp.getRoot(), "db.xml", "<xervlet>" + SETTINGS + "<pageconf><FONTSIZE>2</FONTSIZE></pageconf></xervlet>"));
    }

    private void assertUploaded(String page) throws Exception {
        File saved = new File(outputDir, "data.bin");
        // The page must report the name field, the saved path and a size of 1000.
        assertTrue(page, page.contains("name=Ann file=" + saved.getPath() + " size=1000"));
        // The byte-for-byte compare catches any line break added or lost while parsing.
        assertArrayEquals(upload, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void baseDBXervletRunsTableCommandsWithTheirConnections() throws Exception {
        baseDB();
        // An empty query string posts the command in the form body, and both tag values must
        // arrive.
        assertTrue(web.send("", "application/x-www-form-urlencoded",
                "commData=1&do=params&name=Ann&tag=a&tag=b".getBytes("US-ASCII")).contains("name=Ann tags=2"));
        // A garbage collection and finalization pass runs between requests, and the extra
        // connection's result is still expected afterwards.
        System.gc();
        System.runFinalization();
        assertTrue(web.get("commData=1&do=extra").contains("extra=3"));
        // An unknown command is reported with the lookup message, and the key is shown with a
        // leading space.
        assertTrue(web.get("commNone=1").contains("An error has occured looking up the Class for key [ None]"));
        String page = web.get("comm%3Cb%3E=1");
        // The command name is HTML-escaped in both places the page echoes it.
        assertTrue(page, page.contains("for key [ &lt;b&gt;]") && page.contains("Reading command: comm&lt;b&gt;"));
        // %5C is a backslash, so this matches the CORP\ann profile row.
        assertTrue(web.get("commLogin=1&username=CORP%5Cann&password=pw").contains("welcome Ann"));
        // The shared helper checks that two overlapping sleep requests each get their own page.
        FrontServletsTest.assertOverlappingRequestsKeepTheirPages(web, "commData=1&do=sleep", "slept");
    }

    @Test
    public void baseDBXervletSavesMultipartUploadsWithinTheSizeLimit() throws Exception {
        baseDB();
        assertUploaded(web.multipart("upload", "data.bin", upload, "commUpload", "1", "name", "Ann"));
        // 3000 bytes exceed the 2000 limit, so the post is refused before any file is written.
        String refused = web.multipart("upload", "big.bin", new byte[3000], "commUpload", "1", "name", "Ann");
        assertTrue(refused.contains("exceeds limit of 2000"));
        assertFalse(new File(outputDir, "big.bin").exists());
        // In a multipart post too, the command name must be escaped on the error page.
        assertTrue(web.multipart("upload", "data.bin", upload, "comm<b>", "1").contains("for key [ &lt;b&gt;]"));
    }

    @Test
    public void baseDBXervletRefusesHttpWhenTheProjectWantsHttps() throws Exception {
        // Set before the server starts, so the project is loaded with HTTPS required.
        db.createStatement().execute("update xervlet set https = 'true'");
        baseDB();
        assertTrue(web.get("commData=1&do=session").contains("This page is no longer secure"));
        // Asked twice to show the refusal repeats on the next request.
        assertTrue(web.get("commData=1&do=session").contains("This page is no longer secure"));
        web.proto = "https";
        assertTrue(web.get("commData=1&do=session").contains("new=true"));
        String count = "select count(*) from information_schema.processlist where user = '" + Servers.USER + "'";
        // Counts the test user's open MariaDB connections while the HTTPS session still holds its
        // own.
        int open = Integer.parseInt(Servers.query(db, count));
        web.proto = null;
        // Returning to plain HTTP is refused and ends the session.
        assertTrue(web.get("commData=1&do=session").contains("This page is no longer secure"));
        // the session has ended: its connection and its extra connection are closed
        Thread.sleep(500);
        assertEquals(open - 2, Integer.parseInt(Servers.query(db, count)));
    }

    @Test
    public void dataXervletLogsRendersUpdatesAndLogsOut() throws Exception {
        File log = new File(tmp.getRoot(), "proj.log");
        // The log path is set before the server starts, so the project loads with logging on.
        db.createStatement().execute("update xervlet set logging = 'true', logfile = '" + log + "'");
        baseDB();
        assertTrue(web.get("commData=1&do=session").contains("new=true"));
        web.get("commData=1&do=log&name=Ann");
        // Read as ISO-8859-1 so that any byte in the log decodes.
        String logged = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
        assertTrue(logged.contains("did Ann"));
        assertTrue(logged.contains("failed"));
        // A logged exception must appear with its class and message.
        assertTrue(logged.contains("java.lang.Exception: boom"));

        // The <|NAME/> tag of page.htm is filled from the name parameter.
        assertTrue(web.get("commData=1&do=html&name=Ann").contains("<p>Hi Ann!</p>"));
        web.get("commData=1&do=update&id=7");
        // The update command must set oldentry of submenu 7 to 0.
        assertEquals("0", Servers.query(db, "select oldentry from submenu where submenuid = 7"));

        assertTrue(web.get("commData=1&do=session").contains("new=false"));
        web.get("commData=1&do=logout");
        // After logout the next request starts a new session.
        assertTrue(web.get("commData=1&do=session").contains("new=true"));
    }

    @Test
    public void dataXervletRoundTripsASerializedObject() throws Exception {
        baseDB();
        Vector sent = new Vector();
        sent.addElement("figures");
        // The Vector holds a String and an Integer, both from java.lang, so the whole object is
        // expected to come back equal.
        sent.addElement(new Integer(42));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(sent);
        out.close();
        String reply = web.send("commData=1&do=object", "application/octet-stream", bytes.toByteArray());
        // Decoding the reply as ISO-8859-1 turns each character back into the byte the servlet
        // wrote.
        Object back = new ObjectInputStream(new ByteArrayInputStream(reply.getBytes("ISO-8859-1"))).readObject();
        assertEquals(sent, back);

        bytes.reset();
        out = new ObjectOutputStream(bytes);
        out.writeObject(new File("sent"));
        out.close();
        reply = web.send("commData=1&do=object", "application/octet-stream", bytes.toByteArray());
        // A java.io.File is expected to be refused, and the reply carries the
        // InvalidClassException.
        assertTrue(reply, reply.contains("failed java.io.InvalidClassException: java.io.File"));
    }

    @Test
    public void iniBaseXervletRunsIniCommandsAndMultipartPosts() throws Exception {
        // The first ini names the connection class None, so the first request must show the
        // initialization error.
        String ini = Web.file(tmp.getRoot(), "ini.xml", "<xervlet>" + SETTINGS.replace("MySQLCon", "None")
                + FrontServletsTest.COMMANDS + "</xervlet>");
        web = new Web(Fixtures.Ini.class, ini);
        assertTrue(web.get("commData=1&do=count&table=classfiles").contains("error initializing IniBaseXervlet"));
        // The same file is rewritten with real settings, and the next request is expected to pick
        // them up without a restart.
        Web.file(tmp.getRoot(), "ini.xml", "<xervlet>" + SETTINGS + FrontServletsTest.COMMANDS + "</xervlet>");
        // classfiles was seeded with three rows.
        assertTrue(web.get("commData=1&do=count&table=classfiles").contains("count=3"));
        assertUploaded(web.multipart("upload", "data.bin", upload, "commUpload", "1", "name", "Ann"));
        FrontServletsTest.assertOverlappingRequestsKeepTheirPages(web, "commData=1&do=sleep", "slept");
    }
}

/*
 * Deploys each front servlet through Web against an ini file written for the test, and checks its
 * pages. The checks cover dispatch through the execute section or the beans table, error pages
 * that escape the offending name, re-reading of an ini file whose modification time moves ahead,
 * HTTPS enforcement, sessions kept apart, and the connections a command replaces. Database rows
 * are inserted through Servers.schema before the servlet starts, and ini files live in a per-test
 * temporary folder. Each test keeps its Web in the web field, so stop shuts Jetty down even after
 * a failed assertion.
 */
package braranex.xervlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpCookie;
import java.sql.Connection;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import braranex.Servers;
import braranex.util.ObfuscatorFileManager;

public class FrontServletsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Web web;

    /**
     * Hello and Data are the only commands the execute section knows; the secure test shows that
     * without the pageconf section a DataXervlet command fails to initialize.
     */
    static final String COMMANDS = "<execute><Hello>braranex.xervlet.Fixtures$Hello</Hello>"
            + "<Data>braranex.xervlet.Fixtures$Data</Data></execute><pageconf><FONTSIZE>2</FONTSIZE></pageconf>";

    @After
    public void stop() throws Exception {
        if (web != null)
            web.stop();
    }

    /** Two overlapping requests each get their own page, "Hello A" and "Hello B" (or "slept"). */
    static void assertOverlappingRequestsKeepTheirPages(Web web, String query, String shown) throws Exception {
        // A plain request goes first, so the two timed requests below don't also coincide with the
        // servlet's first request.
        web.get(query + "&name=first&ms=0");
        // A sleeps 1000 ms and B starts 300 ms later, then sleeps 1500 ms, so both run at once; if
        // either page carried the other's name, request state would be leaking between requests.
        String[] pages = web.overlapping(query + "&name=A&ms=1000", query + "&name=B&ms=1500");
        assertTrue(pages[0], pages[0].contains(shown + " A"));
        assertTrue(pages[1], pages[1].contains(shown + " B"));
    }

    /**
     * The body is wrapped in the xervlet root tag; calling again with the same name overwrites the
     * file and returns the same path.
     */
    private String ini(String name, String body) throws Exception {
        return Web.file(tmp.getRoot(), name, "<xervlet>" + body + "</xervlet>");
    }

    private String obfuscatedIni(String body) throws Exception {
        String encrypted = new File(tmp.getRoot(), "ini.enc").getPath();
        // Writes the plain ini.xml first, then encodes it into ini.enc under Fixtures.KEY, the key
        // the servlets return from getHashMap.
        new ObfuscatorFileManager().obfuscate(ini("ini.xml", body), encrypted, Fixtures.KEY, "e");
        // Sets the time ahead of now by 10 s for each entry in the folder (20 s with ini.xml and
        // ini.enc), so a rewrite later in a test carries a newer time than the file the servlet
        // already read.
        new File(encrypted).setLastModified(System.currentTimeMillis() + 10000 * tmp.getRoot().list().length);
        return encrypted;
    }

    @Test
    public void baseXervletRunsTheCommandAndRereadsAChangedIniFile() throws Exception {
        String ini = ini("base.xml", COMMANDS);
        web = new Web(Fixtures.Base.class, ini);
        assertTrue(web.get("commHello=1&name=Ann").contains("Hello Ann"));
        assertTrue(web.get("commHello=1&name=").contains("<font color=\"red\"><b>Who are you?</b>"));
        // A name missing from the execute section gives the class-loading error page, not an
        // exception.
        assertTrue(web.get("commNope=1").contains("Error Loading Classfile in BaseXervlet"));
        // The parameter name comm<b> must come back escaped as comm&lt;b&gt;.
        assertTrue(web.get("comm%3Cb%3E=1").contains("Last parameter read in was: comm&lt;b&gt;"));
        assertOverlappingRequestsKeepTheirPages(web, "commHello=1", "Hello");

        ini("base.xml", "<execute><Hello>braranex.xervlet.Fixtures$Bye</Hello></execute>");
        // The time is moved 10 s ahead, so the rewrite counts as newer even when it happens within
        // the file system's timestamp resolution.
        new File(ini).setLastModified(System.currentTimeMillis() + 10000);
        assertTrue(web.get("commHello=1&name=Ann").contains("Bye"));
    }

    @Test
    public void baseObfuscatedXervletReadsTheObfuscatedIniFile() throws Exception {
        web = new Web(Fixtures.Obfuscated.class, obfuscatedIni(COMMANDS));
        assertTrue(web.get("commHello=1&name=Bo").contains("Hello Bo"));
        assertOverlappingRequestsKeepTheirPages(web, "commHello=1", "Hello");
    }

    @Test
    public void xervletTestPrintsItsBanner() throws Exception {
        // XervletTest prints its banner to stdout, so stdout is captured here and restored in
        // finally, leaving later tests with their console.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // This ini path is never checked; the test expects an empty body with status 200.
            web = new Web(XervletTest.class, "unused");
            assertEquals("", web.get(""));
        } finally {
            System.setOut(stdout);
        }
        assertEquals(200, web.code);
        assertTrue(printed.toString().contains("INIT_SECURE_BASE_SERVLET"));
    }

    @Test
    public void atmActivityTakesCommandsFromTheIniFileOrTableBeans() throws Exception {
        // The single beans row maps Greet, under project atm, to Data; count=1 below depends on
        // this being the only row.
        Servers.schema(Servers.mariadb(), "insert into beans values ('atm', 'Greet', 'braranex.xervlet.Fixtures$Data')");
        String settings = COMMANDS + "<serversettings><CLASS>braranex.sql.MySQLCon</CLASS><SERVER>" + Servers.MY_HOST
                + "</SERVER><PORT>" + Servers.MY_PORT + "</PORT><DATABASE>" + Servers.DB + "</DATABASE><USER>"
                + Servers.USER + "</USER><PASSWORD>" + Servers.PASSWORD + "</PASSWORD><PROJECTNAME>atm</PROJECTNAME>"
                + "<connecttodb>true</connecttodb>";
        // Without USEDBSOURCE, Data resolves through the ini file, while Greet, which exists only
        // in the table, fails to load.
        web = new Web(Fixtures.ATM.class, ini("atm.xml", settings + "</serversettings>"));
        assertTrue(web.get("commData=1&do=count&table=beans").contains("count=1"));
        assertTrue(web.get("commGreet=1&do=count&table=beans").contains("Error Loading Classfile"));

        ini("atm.xml", settings + "<USEDBSOURCE>true</USEDBSOURCE></serversettings>");
        // A new session, because settings are kept per session, as the logout check below relies
        // on.
        web.newSession();
        assertTrue(web.get("commGreet=1&do=count&table=beans").contains("count=1"));
        // With USEDBSOURCE on, lookup goes to the beans table, so Hello from the execute section
        // is no longer found.
        assertTrue(web.get("commHello=1").contains("An error has occured looking up the Class for key [ Hello]"));
        assertTrue(web.get("comm%3Cb%3E=1").contains("for key [ &lt;b&gt;]"));
        assertOverlappingRequestsKeepTheirPages(web, "commGreet=1&do=sleep", "slept");

        // another session that logs out leaves this one its own settings and connection
        List<HttpCookie> first = web.session();
        web.newSession();
        web.get("commGreet=1&do=logout");
        web.resume(first);
        assertTrue(web.get("commGreet=1&do=count&table=beans").contains("count=1"));
    }

    static final String BEANS = "<USEDBSOURCE>true</USEDBSOURCE>";

    /**
     * The JNDI names match the two resources Web binds to PostgreSQL, and PROJECTNAME sec selects
     * the beans row added in secureRows.
     */
    static String secureSettings(String more) {
        return "<serversettings><PROJECTNAME>sec</PROJECTNAME>" + more
                + "</serversettings><JNDI><DATASOURCE>jdbc/vcmDS</DATASOURCE><SECONDARY>jdbc/isoApollo</SECONDARY></JNDI>";
    }

    private void secureRows() throws Exception {
        // Submenu row 7 is what subid=7 resolves to, and the beans row maps Bean, under project
        // sec, to Data.
        Servers.schema(Servers.postgres(),
                "insert into submenu values (7, 3, 'Data', '<a href=\"/servlet/VaultCash?commSecureValid=1\">', 1)",
                "insert into beans values ('sec', 'Bean', 'braranex.xervlet.Fixtures$Data')");
    }

    @Test
    public void secureBaseServletFindsCommandsBySubidAndInTableBeans() throws Exception {
        secureRows();
        String ini = ini("secure.xml", COMMANDS + secureSettings(BEANS));
        web = new Web(Fixtures.Secure.class, ini);
        assertTrue(web.get("subid=7&do=key").contains("key=Data"));
        assertTrue(web.get("commBean=1&do=key").contains("key=commBean"));
        assertTrue(web.get("commNone=1&do=key").contains("looking up the Class for key [ None]"));
        assertOverlappingRequestsKeepTheirPages(web, "commBean=1&do=sleep", "slept");

        // a session that another page of the application started
        web.newSession();
        web.path = "/other";
        web.get("");
        web.path = "/x";
        assertTrue(web.get("subid=7&do=key").contains("key=Data"));

        ini("secure.xml", COMMANDS + secureSettings(BEANS + "<USEHTTPS>true</USEHTTPS>"));
        new File(ini).setLastModified(System.currentTimeMillis() + 5000);
        // Once USEHTTPS is on, a plain http request gets the notice instead of the command.
        assertTrue(web.get("subid=7&do=key").contains("This page is no longer secure"));
        // Web sends this value as X-Forwarded-Proto, so Jetty treats the request as https and the
        // command runs again.
        web.proto = "https";
        assertTrue(web.get("subid=7&do=key").contains("key=Data"));

        // without pageconf a DataXervlet command can't start
        ini("secure.xml", COMMANDS.replace("pageconf", "other") + secureSettings(BEANS));
        new File(ini).setLastModified(System.currentTimeMillis() + 10000);
        assertTrue(web.get("subid=7&do=key").contains("An error has occured initializing DataXervlet"));
    }

    @Test
    public void secureBaseObfuscatorServletReadsItsIniAndEnforcesHttps() throws Exception {
        secureRows();
        web = new Web(Fixtures.SecureObfuscated.class, obfuscatedIni(COMMANDS + secureSettings(BEANS)));
        assertTrue(web.get("subid=7&do=key").contains("key=Data"));
        assertTrue(web.get("commBean=1&do=key").contains("key=commBean"));
        assertTrue(web.get("comm%3Cb%3E=1").contains("for key [ &lt;b&gt;]"));
        assertOverlappingRequestsKeepTheirPages(web, "commBean=1&do=sleep", "slept");

        obfuscatedIni(COMMANDS + secureSettings(BEANS + "<USEHTTPS>true</USEHTTPS>"));
        assertTrue(web.get("commBean=1&do=key").contains("This page is no longer secure"));
    }

    @Test
    public void testServerBaseServletUsesBothDataSources() throws Exception {
        secureRows();
        web = new Web(Fixtures.TestServer.class, ini("test.xml", COMMANDS
                + "<serversettings><connecttodb>true</connecttodb></serversettings>"));
        assertTrue(web.get("subid=7&do=key").contains("key=Data"));
        assertTrue(web.get("commData=1&do=db").contains("db=PostgreSQL secondary=true"));
        assertOverlappingRequestsKeepTheirPages(web, "commData=1&do=sleep", "slept");
    }

    @Test
    public void commandsWithConnecttodbCloseTheConnectionsTheyReplace() throws Exception {
        secureRows();
        // The settings section turns on connecttodb, so every Data request opens connections.
        web = new Web(Fixtures.TestServer.class, ini("test.xml", COMMANDS + secureSettings("<connecttodb>true</connecttodb>")));
        Connection db = Servers.postgres();
        // Counts the PostgreSQL backends opened by the test user.
        String count = "select count(*) from pg_stat_activity where usename = '" + Servers.USER + "'";
        // One request first, so the baseline already includes whatever the servlet keeps open.
        web.get("commData=1&do=db");
        int before = Integer.parseInt(Servers.query(db, count));
        for (int i = 0; i < 5; i++)
            assertTrue(web.get("commData=1&do=db").contains("db=PostgreSQL secondary=true"));
        int after = Integer.parseInt(Servers.query(db, count));
        // Five requests that each connect must add fewer than five backends, which holds only if
        // each command closes the connections it replaces.
        assertTrue(before + " " + after, after < before + 5);
        db.close();
    }
}

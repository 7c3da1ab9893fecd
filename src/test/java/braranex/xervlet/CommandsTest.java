/*
 * Runs the login, access-check and logHack commands through the Fixtures.Secure front servlet. Web
 * starts that servlet from a generated ini file that maps command names to Fixtures classes and
 * turns connecttodb on. Each test starts from tables rebuilt by Servers.schema, with one user,
 * bob, whose role grants submenu 7 under menu 3. The tests expect a login in one web.get to carry
 * over to later calls. db seeds rows and reads results back.
 */
package braranex.xervlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import braranex.Servers;

/** Login, access and logHack commands run by SecureBaseServlet with connecttodb on PostgreSQL. */
public class CommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Web web;
    private Connection db;

    @Before
    public void start() throws Exception {
        db = Servers.postgres();
        // Submenu 7's link names commSecureValid, which the SecureValid test relies on.
        Servers.schema(db,
                "insert into userprofile values (5, 'bob', 'pw', 'Bob Smith', '840', 2, 'G1', 1, 2)",
                "insert into submenu values (7, 3, 'Data', '<a href=\"/servlet/VaultCash?commSecureValid=1\">', 1)",
                "insert into userroles values (5, 7, 1)");
        // dynmenu maps to the same Valid class under another command name, so the command name
        // alone can change the access result.
        String commands = "<execute><Data>braranex.xervlet.Fixtures$Data</Data>"
                + "<Login>braranex.xervlet.Fixtures$Login</Login><Valid>braranex.xervlet.Fixtures$Valid</Valid>"
                + "<dynmenu>braranex.xervlet.Fixtures$Valid</dynmenu><OnlyValid>braranex.xervlet.Fixtures$OnlyValid</OnlyValid>"
                + "<SecureValid>braranex.xervlet.Fixtures$SecureValid</SecureValid></execute>"
                + "<pageconf><FONTSIZE>2</FONTSIZE></pageconf>";
        // FrontServletsTest.secureSettings supplies the rest of the secure configuration, here
        // with connecttodb turned on.
        web = new Web(Fixtures.Secure.class, Web.file(tmp.getRoot(), "ini.xml", "<xervlet>" + commands
                + FrontServletsTest.secureSettings("<connecttodb>true</connecttodb>") + "</xervlet>"));
    }

    @After
    public void stop() throws Exception {
        // The server is stopped before the seeding connection is closed.
        web.stop();
        db.close();
    }

    @Test
    public void statementComesFromTheJndiDataSources() throws Exception {
        // The fixture reports its statement's database product and whether a second data source
        // was also found.
        assertTrue(web.get("commData=1&do=db").contains("db=PostgreSQL secondary=true"));
    }

    @Test
    public void loginXervletChecksTheUserProfile() throws Exception {
        assertTrue(web.get("commLogin=1&username=bob&password=no").contains("login failed"));
        // A missing password gets its own message, distinct from a wrong one.
        assertTrue(web.get("commLogin=1&username=bob").contains("You must provide a valid password"));
        assertTrue(web.get("commLogin=1&username=bob&password=pw").contains("welcome Bob Smith level=2 user=5 group=G1"));
    }

    @Test
    public void validUserChecksMenuAndSubmenuAccess() throws Exception {
        // With no login and no menuid or subid the answer is refused; with a menuid the
        // not-logged-in message appears instead.
        assertTrue(web.get("commValid=1").contains("refused"));
        assertTrue(web.get("commValid=1&menuid=3").contains("you are not currently logged in"));
        web.get("commOnlyValid=1");
        // OnlyValid without a login must redirect to a path ending in /vcm/ rather than render a
        // page.
        assertEquals(302, web.code);
        assertTrue(web.location.endsWith("/vcm/"));

        web.get("commLogin=1&username=bob&password=pw");
        assertTrue(web.get("commValid=1&menuid=3").contains("granted"));
        assertTrue(web.get("commOnlyValid=1&subid=7").contains("granted"));
        // bob has no role for submenu 8 and no submenu under menu 4, so both requests are denied.
        assertTrue(web.get("commValid=1&subid=8").contains("Access denied"));
        assertTrue(web.get("commValid=1&menuid=4").contains("Access denied"));
        // The same class under the dynmenu command is expected to grant menu 4, unlike under
        // Valid.
        assertTrue(web.get("commdynmenu=1&menuid=4").contains("granted"));
    }

    @Test
    public void secureValidUserChecksMenuIdOrTheCommandsLink() throws Exception {
        web.get("commLogin=1&username=bob&password=pw");
        assertTrue(web.get("commSecureValid=1&menuid=3").contains("granted"));
        assertTrue(web.get("commSecureValid=1&menuid=4").contains("Access denied"));
        // With no menuid, access follows the submenu whose link names this command; deleting bob's
        // roles takes that grant away.
        assertTrue(web.get("commSecureValid=1").contains("granted"));
        db.createStatement().execute("delete from userroles");
        assertTrue(web.get("commSecureValid=1").contains("Access denied"));
    }

    @Test
    public void logHackShowsThePageAndCountsAttempts() throws Exception {
        // One earlier attempt for mallory from another address, so this request must raise the
        // count to 2.
        db.createStatement().execute("insert into ACCESSLOG (ip, username) values ('elsewhere', 'mallory')");
        web.get("commData=1&do=hack&name=mallory");
        assertEquals("2", Servers.query(db, "select attempts from ACCESSLOG where username = 'mallory'"));

        // The name is 73 characters, an encoded <b> plus 70 x's, and must give the error page with
        // the tag escaped.
        String tooLong = web.get("commData=1&do=hack&name=%3Cb%3E" + new String(new char[70]).replace('\0', 'x'));
        assertTrue(tooLong, tooLong.contains("MAJOR ERROR") && tooLong.contains("&lt;b&gt;x") && !tooLong.contains("<b>x"));

        String page = web.get("commData=1&do=hack&name=eve");
        assertTrue(page, page.contains("127.0.0.1"));
        assertEquals("1", Servers.query(db, "select attempts from ACCESSLOG where username = 'eve'"));
        web.get("commData=1&do=hack&name=eve");
        // The hour is sampled before and after getTimeStamp so the check holds if the hour turns
        // in between. Splitting on a space or a colon puts the hour at index 1.
        int before = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String hour = new Fixtures.Data().getTimeStamp().split("[ :]")[1];
        int after = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertTrue(hour, hour.equals("" + before) || hour.equals("" + after));
        assertEquals("2", Servers.query(db, "select attempts from ACCESSLOG where username = 'eve'"));
    }
}

/*
 * Supplies the classes the tests deploy: one small front servlet for each base class, plus the
 * commands that the ini file's execute section or the beans table map names to. Each front servlet
 * returns null from getIniFileName, because Web hands it the ini path as the inifile init
 * parameter. The two servlets that read an encoded ini file also return KEY from getHashMap. Each
 * command answers only through display or showError, so a test can assert on text in the page.
 * Data puts many scenarios into one class and picks one by the do parameter.
 */
package braranex.xervlet;

import java.io.File;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the framework's users write: tiny front servlets naming their ini file, and commands.
 */
public class Fixtures {
    /**
     * FrontServletsTest encodes the ini file under this same key, so the servlets' getHashMap and
     * the test must agree on it.
     */
    public static final String KEY = "t3stKey";

    public static class Base extends BaseXervlet {
        /**
         * No name is returned here; the tests pass the ini path through the inifile init parameter
         * that Web sets.
         */
        public String getIniFileName() { return null; }
        public String getHashMap() { return null; }
    }
    public static class Obfuscated extends BaseObfuscatedXervlet {
        public String getIniFileName() { return null; }
        public String getHashMap() { return KEY; }
    }
    public static class DB extends BaseDBXervlet {
        public String getIniFileName() { return null; }
    }
    public static class Ini extends IniBaseXervlet {
        public String getIniFileName() { return null; }
    }
    public static class ATM extends ATMActivityBaseXervlet {
        public String getIniFileName() { return null; }
    }
    public static class Secure extends SecureBaseServlet {
        public String getIniFileName() { return null; }
    }
    public static class SecureObfuscated extends SecureBaseObfuscatorServlet {
        public String getIniFileName() { return null; }
        public String getHashMap() { return KEY; }
    }
    public static class TestServer extends TestServerBaseServlet {
        public String getIniFileName() { return null; }
    }

    public static class Hello extends Xervlet {
        public void execute() throws Exception {
            // The optional ms parameter makes the reply slow enough for two requests to overlap in
            // FrontServletsTest; a value that is not a number throws NumberFormatException out of
            // execute.
            if (req.getParameter("ms") != null)
                Thread.sleep(Long.parseLong(req.getParameter("ms")));
            String name = req.getParameter("name");
            // An empty name counts as missing, so name= gives the red "Who are you?" error that
            // the base test looks for.
            if (name == null || name.length() == 0)
                showError("Who are you?");
            else
                display("Hello " + name);
        }
    }
    public static class Bye extends Xervlet {
        /**
         * The base test maps Hello to this class when it rewrites the ini, so a page reading "Bye"
         * shows that the changed file was read again.
         */
        public void execute() {
            display("Bye");
        }
    }

    /** Runs the DataXervlet helper named by the "do" parameter. */
    public static class Data extends DataXervlet {
        /**
         * All the work happens in initialize, and every Exception is caught and shown as "failed "
         * plus the exception; for example, with no do parameter, action.equals throws
         * NullPointerException and the page reads "failed java.lang.NullPointerException".
         */
        public void initialize(HttpServletRequest request, HttpServletResponse response) {
            try {
                String action = getParam("do");
                if (action.equals("params")) {
                    display("name=" + getParam("name") + " tags=" + getParams("tag").length);
                } else if (action.equals("key")) {
                    // The tests expect this entry to hold how the command was reached: "Data" for
                    // subid=7 and "commBean" for commBean=1.
                    display("key=" + params.get("$COMMAND%KEY$"));
                } else if (action.equals("count")) {
                    // The ATM test counts the beans table here, which holds exactly one row after
                    // that test's setup, so the page reads count=1.
                    ResultSet rs = stmt.executeQuery("select count(*) from " + getParam("table"));
                    rs.next();
                    display("count=" + rs.getInt(1));
                } else if (action.equals("extra")) {
                    // This query runs through the alternate statement registered under the name
                    // "extra", not through stmt.
                    ResultSet rs = iniHash.getAltStatement("extra").executeQuery("select count(*) from classfiles");
                    rs.next();
                    display("extra=" + rs.getInt(1));
                } else if (action.equals("html")) {
                    Hashtable values = new Hashtable();
                    values.put("NAME", getParam("name"));
                    getHtmlFile("page", values);
                } else if (action.equals("log")) {
                    logAction("did " + getParam("name"));
                    logError("failed", new Exception("boom"));
                } else if (action.equals("update")) {
                    update("submenu", "submenuid", getParam("id"));
                } else if (action.equals("object")) {
                    writeObject(getObject());
                } else if (action.equals("session")) {
                    display("new=" + session.isNew());
                } else if (action.equals("logout")) {
                    logout();
                } else if (action.equals("db")) {
                    // TestServer's test expects "db=PostgreSQL secondary=true", meaning the main
                    // connection is PostgreSQL and SQLSRVSTMT is set as well.
                    display("db=" + stmt.getConnection().getMetaData().getDatabaseProductName()
                            + " secondary=" + (iniHash.get("SQLSRVSTMT") != null));
                } else if (action.equals("sleep")) {
                    // Used by the overlap checks with the shown text "slept", so the delay happens
                    // inside a DataXervlet command.
                    Thread.sleep(Long.parseLong(getParam("ms")));
                    display("slept " + getParam("name"));
                } else if (action.equals("hack")) {
                    iniHash.setWriter(out);
                    logHack(iniHash, getParam("name"), "secret");
                }
            } catch (Exception e) {
                display("failed " + e);
            }
        }
    }

    public static class Upload extends MultiFormDataXervlet {
        public void initialize(HttpServletRequest request, HttpServletResponse response) {
            try {
                // Reads the file part sent under the field name "upload"; if that part is absent,
                // getFile returns null, and the resulting NullPointerException is shown as "failed
                // …".
                File file = iniHash.getMultipartRequest().getFile("upload");
                display("name=" + getParam("name") + " file=" + file.getPath() + " size=" + file.length());
            } catch (Exception e) {
                display("failed " + e);
            }
        }
    }

    public static class Login extends LoginXervlet {
        /**
         * Shows the profile's name and level beside the user and group ids that iniHash holds once
         * login succeeds.
         */
        public void loginSuccess(HttpServletRequest request, HttpServletResponse response, UserProfile user) {
            display("welcome " + user.getUserFullName() + " level=" + user.getUserLevel()
                    + " user=" + iniHash.getUserID() + " group=" + iniHash.getGroupID());
        }
        public void loginFailed(HttpServletRequest request, HttpServletResponse response) {
            display("login failed");
        }
    }

    /**
     * valid and invalid print different words, so a test can tell which branch the base class
     * chose.
     */
    public static class Valid extends ValidUser {
        public void valid(HttpServletRequest request, HttpServletResponse response) {
            display("granted");
        }
        public void invalid(HttpServletRequest request, HttpServletResponse response) {
            display("refused");
        }
    }
    /**
     * Only valid is overridden here.
     */
    public static class OnlyValid extends ValidOnlyUser {
        public void valid(HttpServletRequest request, HttpServletResponse response) {
            display("granted");
        }
    }
    public static class SecureValid extends SecureValidUser {
        public void valid(HttpServletRequest request, HttpServletResponse response) {
            display("granted");
        }
        public void invalid(HttpServletRequest request, HttpServletResponse response) {
            display("refused");
        }
    }
}

/*
 * Dispatches each request to a command class: it rereads the settings file when its modification
 * time has grown, makes sure the session holds a ServletSettings under INIHASH, chooses a class
 * name and runs a new instance of it. The name comes from the submenu row named by the subid
 * parameter, or from the first parameter starting with comm, resolved through the beans table or
 * the execute section of the settings. All parameters go into a Hashtable stored as the session
 * attribute PARAMS before the command runs, and the connections used are closed afterwards. With
 * USEHTTPS set, a non-https request ends the session instead.
 */
package braranex.xervlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

public abstract class SecureBaseServlet  extends HttpServlet
{
    /**
     * Path of the settings file: the inifile init parameter when present, else getIniFileName().
     */
    public String INIFILE;

    public ServletSettings iniHash;

    /**
     * Execute section of the settings file, read at the last reload and used to map a command key
     * to a class name.
     */
    public Hashtable iHash;

    /**
     * Set by service() for each accepted request and used by refresh() to redirect.
     */
    HttpServletResponse response;

    /**
     * Reader over the settings file, replaced only when construct() sees a newer modification
     * time.
     */
    TagReader tReader;

    PrintWriter out;

    /**
     * Milliseconds; one hour by default, replaced by the serversettings INVALIDATE_TIME value
     * whenever that parses as a long.
     */
    private long INVALIDATE_TIME;

    /**
     * When true, a comm key is resolved through the beans table instead of iHash; read only while
     * a session is being set up, but shared by all later requests.
     */
    private boolean USEDBSOURCE;

    /**
     * From the logging section's enabled tag; decides whether new sessions get a LogManager.
     */
    private boolean ENABLELOGGING;

    /**
     * Modification time seen at the last reload. A missing file reports 0, which is not above the
     * initial 0, so nothing loads and tReader stays null.
     */
    long lastFileTime;

    File iniFile;

    /**
     * Set by the first reload and not cleared here, so from then on every existing session is
     * handed the current TagReader.
     */
    boolean resetIHash;

    protected long getInvalidateTime()
    {
        return INVALIDATE_TIME;
    }

    public abstract String getIniFileName();

    /**
     * Rereads tags only when the file is newer than lastFileTime, so an unchanged file is parsed
     * once. Any exception is printed and leaves the previous tReader and iHash in place.
     */
    public void construct()
    {
        try
        {
            INIFILE = this.getInitParameter("inifile");
            if (INIFILE == null)
                INIFILE = getIniFileName();
            iniFile = new File(INIFILE);
            long fileTime = iniFile.lastModified();
            if (fileTime > lastFileTime)
            {
                resetIHash = true;
                tReader = new TagReader(INIFILE);
                iHash = tReader.getTags("execute");
                // Recorded only after the read succeeds, so a failed read is retried on the next
                // request.
                lastFileTime = fileTime;
            }
        }
        catch (Exception e)
        {
            System.out
                    .println("ErrorReadingInFileTypes::SecureBaseServlet::construct:: "
                            + e);
        }
    }

    /**
     * Handles every HTTP method alike. construct() runs before any tag lookup so tReader is
     * current, the session settings exist before the command lookup, and PARAMS is stored before
     * the command runs.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
            throws IOException
    {
        PrintWriter out = res.getWriter();
        ServletSettings iniHash;
        Connection conn = null;
        Statement stmt = null;
        String proto = req.getScheme().toLowerCase();
        HttpSession activeSession = req.getSession(true);
        construct();
        boolean USEHTTPS = false;
        try
        {
            // A missing or non-boolean USEHTTPS gives false, because Boolean parsing accepts only
            // "true" in any case, and a null tReader throws into the catch.
            USEHTTPS = new Boolean(tReader.getTagValue("serversettings",
                    "USEHTTPS")).booleanValue();
        }
        catch (Exception e)
        {
            USEHTTPS = false;
        }
        // when USEHTTPS is set only https requests are accepted
        boolean protocolGood = USEHTTPS ? proto.equals("https") : true;
        if (activeSession != null)
        {
            if (protocolGood)
            {
                response = res;
                String className = "";
                try
                {
                    // The previous INVALIDATE_TIME survives when the tag is missing or not a
                    // number, since the parse error is ignored.
                    INVALIDATE_TIME = new Long(tReader.getTagValue(
                            "serversettings", "INVALIDATE_TIME"))
                            .longValue();
                }
                catch (Exception e)
                {
                }
                // New sessions, or ones that lost INIHASH, get fresh settings with the current
                // tags, request and response; later requests in the same session leave that
                // request and response in place. USEDBSOURCE, ENABLELOGGING and the log manager
                // are read only on this path.
                if ( activeSession.isNew() || activeSession.getAttribute("INIHASH") == null )
                {
                    iniHash = new ServletSettings(activeSession);
                    iniHash.setTags(tReader);
                    iniHash.setResponse(res);
                    iniHash.setRequest(req);
                    activeSession.setAttribute("INIHASH", iniHash);
                    try
                    {
                        USEDBSOURCE = new Boolean(tReader.getTagValue(
                                "serversettings", "USEDBSOURCE"))
                                .booleanValue();
                    }
                    catch (Exception e1)
                    {
                    }
                    try
                    {
                        ENABLELOGGING = new Boolean(tReader.getTagValue(
                                "logging", "enabled")).booleanValue();
                    }
                    catch (Exception e)
                    {
                    }
                    try
                    {
                        // A logging setup failure is written to the page and the request carries
                        // on.
                        if (ENABLELOGGING)
                        {
                            LogManager logMan = new LogManager(tReader
                                    .getTagValue("logging", "logfile"));
                            iniHash.setLogManager(logMan);
                        }
                    }
                    catch (Exception e2)
                    {
                        res.setContentType("text/html");
                        out
                                .println("<br>ErrorInitializingLogging: "
                                        + e2.toString());
                    }
                }
                // must not be a new session
                else
                {
                    iniHash = (ServletSettings) activeSession.getAttribute("INIHASH");
                    if (resetIHash)
                        iniHash.setTags(tReader);
                }
                // Names are read here but walked after the submenu lookup, so a comm parameter can
                // override the class chosen from subid.
                Enumeration ep = req.getParameterNames();
                Hashtable params = new Hashtable();
                String key = null;
                String command = "";
                // subid is parsed as a long and the command of its submenu row with oldentry = 1
                // is mapped through iHash. Any failure, such as no subid, a non-numeric one or no
                // row, is ignored and leaves className empty, while conn and stmt stay open for
                // the loop if they were obtained.
                try
                {
                    InitialContext ic = new InitialContext();
                    DataSource ds = (DataSource) ic.lookup(tReader.getTagValue(
                            "JNDI", "DATASOURCE"));
                    conn = ds.getConnection();
                    stmt = conn.createStatement();
                    // LOOKING UP ACTUAL KEY VALUE FOR ^COMMAND
                    String subIDKey = req.getParameterValues("subid")[0];
                    ResultSet rs = stmt
                            .executeQuery("select command from submenu where submenuid = "
                                    + Long.parseLong(subIDKey.trim())
                                    + " and oldentry = 1");
                    rs.next();
                    command = rs.getString("command");
                    rs.close();
                    className = (String) iHash.get(command);
                    // Holds the submenu command for now; a comm parameter found below replaces it
                    // with that parameter's name.
                    params.put( "$COMMAND%KEY$", command);
                }
                catch (Exception e)
                {
                }
                // Only the first name starting with comm, in the container's enumeration order,
                // picks the class. Example: for commSave=1 the stored key is commSave and the
                // looked-up name is Save.
                boolean isFirstCommand = true;
                while (ep.hasMoreElements())
                {
                    key = (String) ep.nextElement();
                    // Each value is the parameter's full String[], so repeated parameters keep
                    // every value.
                    params.put(key, req.getParameterValues(key));
                    if (key.startsWith("comm") && isFirstCommand)
                    {
                        isFirstCommand = false;
                        params.put("$COMMAND%KEY$", key);
                        String commandKey = key.substring(4);
                        try
                        {
                            // From the beans table for this project, with quotes in the key
                            // doubled for the SQL literal; otherwise from iHash, which gives null
                            // for an unknown key.
                            if (USEDBSOURCE)
                            {
                                String projectName = tReader.getTagValue(
                                        "serversettings", "PROJECTNAME");
                                String qry = "select class from beans where project = '"
                                        + projectName + "' AND name = '" + commandKey.replace("'", "''") + '\'';
                                ResultSet rs = stmt.executeQuery(qry);
                                if (rs.next())
                                    className = rs.getString("class");
                                else
                                {
                                    // No bean row: the error is written but className keeps any
                                    // submenu result, and that class is still tried below.
                                    res.setContentType("text/html");
                                    out
                                            .println("<font color=red>"
                                                    + "<h3><center>"
                                                    + "An error has occured looking up the Class for key [ "
                                                    + HtmlParser.escapeHtml(commandKey) + "]</center></h3>");
                                }
                                rs.close();
                            }
                            else
                                className = (String) iHash.get(commandKey);
                        }
                        catch (Exception e2)
                        {
                            res.setContentType("text/html");
                            out
                                    .println("<font color=red>"
                                            + "<h3><center>"
                                            + "An error has occured loading server settings:USEDBSOURCE::<br>"
                                            + e2.toString() + "</center></h3>");
                        }
                    }
                }
                // Stored on the session, so commands see the parameters of the latest request.
                activeSession.setAttribute("PARAMS", params);
                ServletCommand servletCommand = null;
                try
                {
                    // An empty or null className throws here, so the error text is written instead
                    // of running a command. The class needs a public no-argument constructor and
                    // must extend ServletCommand.
                    Class commandClass = Class.forName(className);
                    servletCommand = (ServletCommand) commandClass.newInstance();
                    if (servletCommand == null)
                        System.out.println("ServletCommand is NULL");
                    servletCommand.execute(req, res);
                }
                catch (Exception e)
                {
                    res.setContentType("text/html");
                    try
                    {
                        out.println("<p>Could not instantiate: " + className);
                    }
                    catch (Exception ee)
                    {
                    }
                    try
                    {
                        System.out
                                .println("Could not instantiate: " + className);
                    }
                    catch (Exception ee)
                    {
                    }
                    out
                            .println("<p>Error Loading Classfile in SecureBaseServlet:: "
                                    + e);
                    // key is the last parameter name read by the loop, or null when there were
                    // none.
                    out.println("<br>Last parameter read in was: " + HtmlParser.escapeHtml(key));
                    System.out
                            .println("There has been an Error dynamically initializing the object: "
                                    + e);
                    e.printStackTrace();
                }
                finally
                {
                    // Closes the session's main connection, the secondary SQLSRVCON connection,
                    // then this request's statement and connection; each close has its own try, so
                    // a null or failing one does not skip the rest.
                    try
                    {
                        iniHash.getConnection().close();
                    }
                    catch (Exception xx)
                    {
                    }
                    try
                    {
                        Connection c = (Connection) iniHash.get("SQLSRVCON");
                        c.close();
                    }
                    catch (Exception xx1)
                    {
                    }
                    try
                    {
                        stmt.close();
                    }
                    catch (Exception xx3)
                    {
                    }
                    try
                    {
                        conn.close();
                    }
                    catch (Exception xx2)
                    {
                    }
                }
            }
            else
            {
                // Plain http while USEHTTPS is set: invalidating unbinds every attribute, which
                // also triggers the connection closers held by ServletSettings.
                activeSession.invalidate();
                res.setContentType("text/html");
                out
                        .println("<font color=red>"
                                + "<h3><center>"
                                + "Warning -- This page is no longer secure</h3>"
                                + "<b>The page you are accessing is no longer secured and now poses a possible secury problem"
                                + "<br>All data related to this session has been deleted</b>"
                                + "<p>If you wish to proceed please return to the Core Data Login Screen</center>");
            }
        }
        else
        {
            if (out == null)
                out = res.getWriter();
            res.setContentType("text/html");
            out
                    .println("<font color=red>"
                            + "<h3><center>"
                            + "Warning -- Your session has been expired</h3>"
                            + "<b>There are a number of reasons that may cause this to happen"
                            + "<br>1) The session time limit has expired<br>2) The has been a network error<b></center>");
        }
        out.close();
    }

    /**
     * Redirects the current response to the given page.
     */
    public void refresh(String page)
    {
        try
        {
            response.sendRedirect(page);
        }
        catch (Exception e2)
        {
            out.println("Error Loading requested page");
        }
    }

    /**
     * Defaults: 60 × 60 × 1000 = 3,600,000 ms invalidate time, database lookup and logging off,
     * and lastFileTime 0 so the first construct() loads any file with a positive modification
     * time.
     */
    private final void initFields()
    {
        INVALIDATE_TIME = 60L * 60L * 1000L;
        USEDBSOURCE = false;
        ENABLELOGGING = false;
        lastFileTime = 0L;
        iniFile = null;
        resetIHash = false;
    }

    public SecureBaseServlet()
    {
        initFields();
    }
}

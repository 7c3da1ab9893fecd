/*
 * Serves each HTTP request by mapping a parameter whose name starts with comm to a ServletCommand
 * class and running it. For a new session, or one without INIHASH, service calls construct to read
 * the ini file and open the main connection. It then stores a ServletSettings holding that
 * connection, the project row and any alternate connections in the session as INIHASH. Requests
 * then go to multipartService or normalService. Each of these puts all parameters into the
 * session's PARAMS table, resolves the class name and calls execute. The conn, stmt, tReader, then
 * and timer fields belong to the servlet instance and are shared by all sessions.
 */
package braranex.xervlet;

import braranex.sql.ConnectionInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * ONLY USE THIS CLASS AS A BASE CLASS FOR LOADING COMMANDS AS DEFINED IN THE INIFILE
 * @see Xervlet
 */
public abstract class IniBaseXervlet extends HttpServlet {

    /**
     * Set by construct, where the inifile init parameter takes precedence over getIniFileName.
     */
    public String INIFILE;
    public ServletSettings iniHash; // The settings associated with a session are stored in this
    /**
     * Maps command names from the ini file's execute tags to class names; normalService uses it
     * when USEDBSOURCE is false.
     */
    public Hashtable iHash;

    /**
     * Overwritten by every request that reaches either service path.
     */
    HttpServletResponse response;
    TagReader tReader;
    PrintWriter out;

    /**
     * Milliseconds. initFields sets 1800000, which is 30 × 60 × 1000, i.e. 30 minutes.
     */
    private long INVALIDATE_TIME;
    /**
     * When true, normalService looks command classes up in the beans table instead of iHash.
     */
    private boolean USEDBSOURCE;
    private boolean enableLogging;

    //diagnostic
    private String logFile;

    /**
     * Created by construct and replaced for every new session, then copied into that session's
     * ServletSettings.
     */
    Statement stmt;
    Connection conn;

    /**
     * then holds the time of the previous request and timer the summed gaps between requests. A
     * new session resets both.
     */
    long then;
    long timer;

    /**
     * getInvalidateTime returns the time in millis after which the session
     * is invalidated
     * DEFAULT is 30 min
     */
    protected long getInvalidateTime() {
        return this.INVALIDATE_TIME;
    }

    /**
     * this should be implemented in a derived class simply return
     * the name of the inifile horespective off path.
     * You MUST return valid path if you choose not to set initparam
     * i.e. servletrunner myserv.props -s inifile=<root>/myhome/myinifile.ini
     * OTHERWISE return null
     */
    public abstract String getIniFileName();

    /**
     * Must run before iHash, tReader, conn or stmt are used. service calls it under a lock on this
     * servlet for every new session, and each call replaces those shared fields.
     */
    public void construct() throws Exception {
        try {
            INIFILE = getInitParameter("inifile");
            if (INIFILE == null) {
                INIFILE = getIniFileName();
            }

            tReader = new TagReader(INIFILE);

            iHash = tReader.getTags("execute");
            //DIAGNOSTIC
            enableLogging = new Boolean(tReader.getTagValue("serversettings", "enableLogging")).booleanValue();
            logFile = tReader.getTagValue("serversettings", "logfile");
            USEDBSOURCE = new Boolean(tReader.getTagValue("serversettings", "USEDBSOURCE")).booleanValue();

            /*
             * Since this base servlet is shared between different
             * projects we need to be able to field the parameters
             * that are specific to particualr project
             */
            ConnectionInterface ic = (ConnectionInterface) Class.forName(tReader.getTagValue("serversettings", "CLASS").trim()).newInstance();
            // The CLASS setting names a ConnectionInterface with a no-argument constructor.
            // getConn receives SERVER, PORT, DATABASE, USER and PASSWORD in that order.
            conn =
                ic.getConn(
                    tReader.getTagValue("serversettings", "SERVER"),
                    tReader.getTagValue("serversettings", "PORT"),
                    tReader.getTagValue("serversettings", "DATABASE"),
                    tReader.getTagValue("serversettings", "USER"),
                    tReader.getTagValue("serversettings", "PASSWORD"));

            stmt = conn.createStatement();
            if (stmt == null)
                out.println("Statement is NULL");
        } catch (Exception e) {
            // Every failure is rethrown as a plain Exception carrying the cause's text, which
            // service catches and prints.
            throw new Exception("There has been an error initializing:  " + e);
        }
    }

    /**
     * This method handles multipart/form-data requests
     */
    protected void multipartService(HttpServletRequest req, HttpServletResponse res) throws IOException, Exception {

        PrintWriter out = res.getWriter();
        HttpSession session = req.getSession(true);
        // Relies on service having stored INIHASH in this session, including the file directory
        // and size limit from the project row.
        ServletSettings iniHash = (ServletSettings) session.getAttribute("INIHASH");
        MultipartRequest multi = new MultipartRequest(req, iniHash.getFileDir(), iniHash.getFileSize());
        response = res;
        String className = "";
        Enumeration parameterNames = multi.getParameterNames();
        String key = null;
        //try to get the command key
        Hashtable params = new Hashtable();
        while (parameterNames.hasMoreElements()) {
            key = (String) parameterNames.nextElement();
            params.put(key, multi.getParameterValues(key));
            // Every parameter is copied into params, but only names starting with comm trigger a
            // lookup. For example, commSave looks up the class named Save. If several comm
            // parameters arrive, the last lookup sets className.
            if (key.startsWith("comm")) {
                String lookupString = key.substring(4);
                try {
                    // Doubling single quotes keeps the name inside one SQL string literal, and the
                    // lookup is limited to this session's project.
                    ResultSet rs = iniHash.getStatement().executeQuery("select class from classfiles where name = '" + lookupString.replace("'", "''") + "' and projectid = " + iniHash.getProjectID());
                    // If no row matches, getString throws and the error below is printed, leaving
                    // className empty.
                    rs.next();
                    className = rs.getString("class").trim();
                    rs.close();
                } catch (Exception e) {
                    res.setContentType("text/html");
                    out.println("<font color=red><h3><center>An error has occured looking up the Class for key [ " + HtmlParser.escapeHtml(lookupString) + "]</center></h3><br>");
                }
            }
        }
        // Stored before execute runs, so the parameter arrays and the multipart request are in
        // place when the command starts.
        session.setAttribute("PARAMS", params);
        iniHash.setMultipartRequest(multi);
        //once we have the classname we can try to load it
        try {
            // With no comm parameter, className is empty and Class.forName throws, which lands in
            // the catch below.
            ServletCommand cmd = (ServletCommand) Class.forName(className).newInstance();
            cmd.execute(req, res);
        } catch (Exception e) {
            res.setContentType("text/html");
            out.println("<p><b><font color=red>Error Loading Class File::BaseServlet::service::" + e + "</font></b>");
            // key is the last parameter name read, not necessarily the comm one. It is escaped
            // because it comes from the request.
            out.println("<br>Error occured Reading command: " + HtmlParser.escapeHtml(key));
        }
    }

    /**
     * this method is the master routine to be called by
     * Tomcat, WAS, etc. upon an incoming client request
     */
    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The writer is fetched first so that every branch, including the error catch, can write
        // to it. It is closed once at the end.
        PrintWriter out = res.getWriter();
        ServletSettings iniHash;

        try {
            String protocol = req.getScheme().toLowerCase();
            HttpSession session = req.getSession(true);
            int enableSSL = 0;
            if (session != null) {
                //DIAGNOSTICS
                long current = new Date().getTime();
                // Setup runs only when the session is new or its INIHASH attribute is gone.
                if (session.isNew() || session.getAttribute("INIHASH") == null) {

                    // These timing fields are instance-wide, so a new session restarts them for
                    // every session.
                    then = 0;
                    timer = 0;
                    iniHash = new ServletSettings(session);
                    // construct replaces the shared tReader, conn and stmt. The lock keeps another
                    // new session from swapping them before they are copied into this session's
                    // settings.
                    synchronized (this) {
                    this.construct();
                    iniHash.setTags(tReader);
                    iniHash.setResponse(res);
                    iniHash.setRequest(req);
                    session.setAttribute("INIHASH", iniHash);
                    iniHash.setConnection(conn);
                    iniHash.setStatement(stmt);
                    }
                    // Looks the project up by the PROJECTNAME setting. When no row matches, the
                    // project ID, file size and directory are not set here.
                    PreparedStatement projectPs = iniHash.getConnection().prepareStatement("select projectid,maxoutputsize,outputdir from xervlet where projectname = ?");
                    projectPs.setString(1, tReader.getTagValue("serversettings", "PROJECTNAME"));
                    ResultSet projectRs = projectPs.executeQuery();
                    if (projectRs.next()) {
                        iniHash.setProjectID(projectRs.getString("projectid"));
                        iniHash.setFileSize(projectRs.getInt("maxoutputsize"));
                        iniHash.setFileDir(projectRs.getString("outputdir"));
                    }
                    projectRs.close();
                    projectPs.close();

                    /*
                     * We need to be able to cater for multiple connections when
                     * we need to
                     */

                    String queryString = "select url,username,password,server,port,dbase,statement FROM connection where projectid = "+iniHash.getProjectID();
                    // Each row of the connection table names a ConnectionInterface class in its
                    // url column. A statement on the resulting connection is registered under the
                    // row's statement value.
                    try {
                        ResultSet rs = iniHash.getStatement().executeQuery(queryString);
                        while (rs.next()) {
                            ConnectionInterface ic = (ConnectionInterface) Class.forName(rs.getString("url")).newInstance();

                            iniHash.putAltStatement(
                                rs.getString("statement"),
                                ic.getConn(
                                    rs.getString("server"),
                                    rs.getString("port"),
                                    rs.getString("dbase"),
                                    rs.getString("username"),
                                    rs.getString("password")).createStatement());
                        }
                        rs.close();
                    } catch (Exception e) {
                        // Any failure aborts setup with the query text included. INIHASH was
                        // already stored above, so the next request in this session skips setup.
                        throw new Exception(queryString + "    An Error has occured providing mutliple connections" + e.toString());
                    }
                    // https is only required when SSL is enabled
                    // ------------------------------------------------------------
                    boolean isSecure = true;
                    // With enableSSL at 0 the scheme is not checked and the session is marked
                    // secure. A nonzero value would require https.
                    if (enableSSL != 0) {
                        isSecure = protocol.equals("https");
                    }
                    iniHash.setUseSecure(isSecure);
                    try {
                        if (enableLogging) {
                            // Opens the file named by the logfile setting once for each new
                            // session.
                            LogManager logWriter = new LogManager(logFile);
                            iniHash.setLogManager(logWriter);
                        }
                    } catch (Exception e) {
                        res.setContentType("text/html");
                        throw new Exception("<br>Error Initializing Logging: " + e.toString());
                    }

                }
                else {
                    // Later requests reuse the settings stored at setup, and construct is not
                    // called again.
                    iniHash = (ServletSettings) session.getAttribute("INIHASH");
                }

                //call the service routine for the class calling
                //this page
                if (then != 0) {
                    // For example, requests at 1000 and 1500 ms add 500 to timer. The first
                    // request after setup only records then.
                    timer += current - then;
                }
                then = new Date().getTime();
                // A session marked insecure at setup is invalidated and shown a warning instead of
                // running a command.
                if (iniHash.getUseSecure()) {
                    String contentType = req.getContentType();

                    // A request with no content type, such as a plain GET, goes to normalService.
                    if (contentType == null)
                        contentType = "USENORMALSERVICE";
                    // Multipart bodies are parsed by MultipartRequest in multipartService rather
                    // than read through the request's own parameters.
                    if (contentType.toLowerCase().startsWith("multipart/form-data")) {
                        this.multipartService(req, res);
                    } else {
                        this.normalService(req, res);
                    }
                } else {
                    session.invalidate();
                    res.setContentType("text/html");
                    out.println("<font color=red><h3><center>Warning -- This page is no longer secure</h3><b>The page you are accessing is no longer secured and now poses a possible secury problem<br>All data related to this session has been deleted</b><p>If you wish to proceed please return to the Core Data Login Screen</center>");
                }
            } else {
                if (out == null) {
                    out = res.getWriter();
                }
                res.setContentType("text/html");
                out.println("<font color=red><h3><center>Warning -- Your session has been expired</h3><b>There are a number of reasons that may cause this to happen<br>1) The session time limit has expired<br>2) The has been a network error<b></center>");
            }
        } catch (Exception e) {
            // Setup and command failures both end here as an error line in the page; nothing is
            // rethrown.
            res.setContentType("text/html");
            out.println(
                "<h3><font color=red>There has been an error initializing IniBaseXervlet<br>" + e.toString());
        }
        out.close();
    }

    /**
     * This method will be the default
     */
    protected void normalService(HttpServletRequest req, HttpServletResponse res) throws IOException {
        PrintWriter out = res.getWriter();
        HttpSession session = req.getSession(true);
        // Relies on service having stored INIHASH in this session.
        ServletSettings iniHash = (ServletSettings) session.getAttribute("INIHASH");
        response = res;
        String className = "";
        Enumeration parameterNames = req.getParameterNames();
        String key = null;
        //try to get the command key
        Hashtable params = new Hashtable();
        while (parameterNames.hasMoreElements()) {
            key = (String) parameterNames.nextElement();
            params.put(key, req.getParameterValues(key));
            if (key.startsWith("comm")) {

                // Records which comm parameter was sent under a fixed key in PARAMS. A later comm
                // parameter overwrites it.
                params.put("$COMMAND%KEY$", key);
                String lookupString = key.substring(4);
                try {
                    if (USEDBSOURCE) {
                        // Matches the PROJECTNAME setting and the command name with quotes
                        // doubled. For example, commO'Brien looks up name 'O''Brien'.
                        String queryString = "select class from beans where project = '" + tReader.getTagValue("serversettings", "PROJECTNAME") + "' AND name = '" + lookupString.replace("'", "''") + '\'';

                        ResultSet rs = iniHash.getStatement().executeQuery(queryString);
                        // When no row matches, an error is printed without throwing, and className
                        // keeps its earlier value.
                        if (rs.next()) {
                            className = rs.getString("class");
                        } else {
                            res.setContentType("text/html");
                            out.println("<font color=red><h3><center>An error has occured looking up the Class for key [ " + HtmlParser.escapeHtml(lookupString) + "]</center></h3>");
                        }
                        rs.close();
                    } else {
                        // Looks the name up in the execute tags read by construct. An unknown name
                        // gives null.
                        className = (String) iHash.get(lookupString);
                    }
                } catch (Exception e) {
                    res.setContentType("text/html");
                    out.println("<font color=red><h3><center>An error has occured loading server settings:USEDBSOURCE::<br>" + e.toString() + "</center></h3>");
                }
            }
        }
        session.setAttribute("PARAMS", params);
        //once we have the classname we can try to load it
        try {
            // A null or empty className makes Class.forName throw, which the catch below reports.
            ServletCommand cmd = (ServletCommand) Class.forName(className).newInstance();
            cmd.execute(req, res);
        } catch (Exception e) {
            res.setContentType("text/html");
            out.println("<p><b><font color=red>Error Loading Class File::BaseServlet::service::" + e + "</font></b>");
            out.println("<br>Error occured Reading command: " + HtmlParser.escapeHtml(key));
        }
    }

    private final void initFields() {
        this.INVALIDATE_TIME = 1800000;
        this.USEDBSOURCE = false;
        this.enableLogging = false;
        this.logFile = null;

        this.then = 0;
        this.timer = 0;
        
    }
    /**
     * default constructor
     */
    public IniBaseXervlet() {
        // Sets only defaults. Settings and connections are loaded by construct on the first
        // request of each new session.
        initFields();
    }
}

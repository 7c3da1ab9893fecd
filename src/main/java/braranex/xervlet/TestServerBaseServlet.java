/*
 * Front controller that, on each request, reloads the XML settings file if it has changed,
 * prepares per-session settings, picks a command class from the request and runs it. service first
 * calls construct to refresh tReader and iHash. On a session's first request it builds a
 * ServletSettings holding the tags, optional logging and database statements, and stores it under
 * INIHASH. It then resolves a class name from the subid parameter or a "comm" parameter, stores
 * all parameters under PARAMS, and instantiates and executes that class as a ServletCommand.
 * Subclasses supply only the default settings file name.
 */
package braranex.xervlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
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

public abstract class TestServerBaseServlet extends HttpServlet {

    public String INIFILE;
    public ServletSettings iniHash;
    /**
     * The "execute" section of the settings file, mapping command keys to class names.
     */
    public Hashtable iHash;
    HttpServletResponse response;
    TagReader tReader;
    PrintWriter out;
    private long INVALIDATE_TIME;
    private boolean USEDBSOURCE;
    private boolean ENABLELOGGING;
    /**
     * lastFileTime and resetIHash are instance fields, so every request served by this servlet
     * instance shares them.
     */
    long lastFileTime;
    File iniFile;
    boolean resetIHash;

   /**
    * Returns the session invalidation time.
    *
    * @returns long in miliseconds of the invalidation time
    */
    protected long getInvalidateTime() {
           return INVALIDATE_TIME;
    }
    public abstract String getIniFileName();

    /**
     * Reparses only when the file's modification time is newer than the last load.
     * File.lastModified gives 0 for a missing file, so if the file is missing on first use,
     * tReader stays null and later lookups fail inside service's catch blocks.
     */
    public void construct() {
        try  {
            // The servlet init parameter "inifile" takes precedence over the subclass default.
            INIFILE = getInitParameter("inifile");
            if(INIFILE == null)
                INIFILE = getIniFileName();

            iniFile = new File(INIFILE);
            long c = iniFile.lastModified();

            if(c > lastFileTime) {
                // Nothing in this class clears resetIHash, so after the first load every request
                // from an existing session reattaches the current tReader.
                resetIHash = true;
                tReader = new TagReader(INIFILE);
                iHash = tReader.getTags("execute");
                lastFileTime = c;
            }
        } catch(Exception e) {
            System.out.println("ErrorReadingInFileTypes::TestServerBaseServlet::construct:: "+e);
        }
    }

    public void service (HttpServletRequest req, HttpServletResponse res)
    throws IOException {
        Enumeration e;



        // The local out and iniHash shadow the fields of the same names, and this method leaves
        // those fields unchanged.
        PrintWriter out = res.getWriter();
        ServletSettings iniHash;

        HttpSession session = req.getSession(true);

        construct();



            if(session != null) {

                this.response = res;
                String className = "";
                try {
                    // Read on every request. If the section or entry is missing or not a number,
                    // the previous value stays, starting from 1800000 ms (30 minutes).
                    INVALIDATE_TIME = new Long(tReader.getTagValue("serversettings", "INVALIDATE_TIME")).longValue();
                } catch(Exception idleSet) { }

                 // Settings are built once per session, or again if INIHASH has been removed from
                 // the session.
                 if(session.isNew() || session.getAttribute("INIHASH") == null) {
                     iniHash = new ServletSettings(session);
                     iniHash.setTags(tReader);
                     iniHash.setResponse(res);
                     iniHash.setRequest(req);

                    session.setAttribute("INIHASH", iniHash);
                    try {
                        // USEDBSOURCE and ENABLELOGGING are instance fields, so the values read
                        // for the latest new session apply to all requests. A missing section
                        // keeps the old value; a missing entry, or any text other than "true" in
                        // any letter case, gives false.
                        USEDBSOURCE = new Boolean(tReader.getTagValue("serversettings", "USEDBSOURCE")).booleanValue();
                    } catch(Exception useDB) {}
                    try {
                        ENABLELOGGING = new Boolean(tReader.getTagValue("logging", "enabled")).booleanValue();
                    } catch(Exception enableLogging){}
                    try {
                        if(ENABLELOGGING) {
                            LogManager lm = new LogManager(tReader.getTagValue("logging", "logfile"));
                            iniHash.setLogManager(lm);
                        }
                    } catch(Exception logIt) {
                        res.setContentType("text/html");
                        out.println("<br>ErrorInitializingLogging: "+logIt.toString());
                    }


                    try {

                          // Connections open only when connecttodb is "true". The statement from
                          // the first data source is the one the subid and bean lookups below use;
                          // the second statement is stored under the key SQLSRVSTMT.
                          if(new Boolean(tReader.getTagValue("serversettings", "connecttodb")).booleanValue() == true) {
                              InitialContext ctx = new InitialContext();

                              DataSource dsVcm = (DataSource)ctx.lookup("jdbc/vcmDS");
                              Connection connTest = dsVcm.getConnection();
                              iniHash.setConnection(connTest);
                             Statement vcmStmt = connTest.createStatement();
                             iniHash.setStatement(vcmStmt);

                              DataSource dsIso = (DataSource)ctx.lookup("jdbc/isoApollo");
                              Connection connSqlSrv = dsIso.getConnection();
                              Statement sqlSrvStmt = connSqlSrv.createStatement();
                              iniHash.put("SQLSRVSTMT",sqlSrvStmt);
                          }


                   } catch(Exception dbError) {
                          // The failure is reported in the page but the request continues,
                          // possibly with no statement set for this session.
                          out.println("ErrorReadingServerSettings_Test: "+dbError.toString());
                      }


                 } else {
                    iniHash = (ServletSettings) session.getAttribute("INIHASH");
                    if(resetIHash)
                        iniHash.setTags(tReader);

                 }


            // Parameters dealt with by this servlet

                e = req.getParameterNames();

                String paramName = null;
                // With neither a subid nor a comm parameter, the command stays commdynmenu but
                // className stays empty, so class loading below fails and reports an error.
                String command = "commdynmenu";
                Hashtable theParameters = new Hashtable();

            // IF you need to load the command
                try {

                    // parseLong keeps the id numeric. A missing or non-numeric subid, or no
                    // matching row, leaves the defaults in place.
                    String subID = req.getParameterValues("subid")[0];

                    Statement stmt = iniHash.getStatement();
                    String SQL = "select command from submenu where submenuid = "+Long.parseLong(subID)+" and oldentry = 1";
                    ResultSet rsDbSubInfo = stmt.executeQuery(SQL);

                    rsDbSubInfo.next();

                    command = rsDbSubInfo.getString("command");
                    className = (String) iHash.get(command);
                    // $COMMAND%KEY$ holds a String, unlike the other entries, which hold String[];
                    // ValidUser relies on this difference.
                    theParameters.put("$COMMAND%KEY$",command);
                 } catch(Exception cmdError) {
                 }

                while(e.hasMoreElements()) {
                    paramName = (String) e.nextElement();

                    // Each request parameter is stored with all of its values as a String[].
                    theParameters.put(paramName, req.getParameterValues(paramName));

                    // A parameter whose name starts with "comm" selects the command: "commLogOut"
                    // gives the key "LogOut". If several such parameters arrive, the one
                    // enumerated last wins.
                    if(paramName.startsWith("comm")) {
                        theParameters.put("$COMMAND%KEY$",paramName);

                            String commandKey = paramName.substring(4);
                            try {
                                // With USEDBSOURCE set, the class comes from the beans table for
                                // this project's PROJECTNAME; otherwise it comes from the execute
                                // section of the settings file.
                                if(USEDBSOURCE) {
                                     Statement stmt = iniHash.getStatement();
                                    PreparedStatement psClass = stmt.getConnection().prepareStatement("select class from beans where project = ? AND name = ?");
                                    psClass.setString(1, tReader.getTagValue("serversettings", "PROJECTNAME"));
                                    psClass.setString(2, commandKey);
                                    ResultSet rsClass = psClass.executeQuery();

                                    if(rsClass.next()) {
                                        className = rsClass.getString("class");
                                    } else {
                                        res.setContentType("text/html");
                                        out.println("<font color=red><h3><center>An error has occured looking up the Class for key [ "+HtmlParser.escapeHtml(commandKey)+"]</center></h3>");
                                    } // else
                                    rsClass.close();
                                    psClass.close();
                                } else {
                                    className = (String) iHash.get(commandKey);
                                } //else

                            } catch(Exception e1) {
                                 res.setContentType("text/html");
                                out.println("<font color=red><h3><center>An error has occured loading server settings:USEDBSOURCE::<br>"+e1.toString()+"</center></h3>");
                            }

                    }

                } // end while
                // The parameters reach the command through the session rather than as arguments.
                session.setAttribute("PARAMS",theParameters);

                try {

                    // The class needs a public no-argument constructor and must implement
                    // ServletCommand. Any failure, including an empty or null class name, is
                    // reported in the page and printed with the class name.
                    ServletCommand sc = (ServletCommand) Class.forName(className).newInstance();
                    if(sc == null)
                        System.out.println("ServletCommand is NULL");

                    sc.execute(req, res);
                } catch (Exception ex) {
                    res.setContentType("text/html");
                    out.println("<p>Error Loading Classfile in SecureBaseServlet:: "+ex);
                    out.println("<br>Last parameter read in was: "+HtmlParser.escapeHtml(paramName));

                    System.out.println("There has been an Error dynamically initializing the object: "+"<<CLASSNAME: '"+className+"'>>"+"\n\n"+ex);
                    ex.printStackTrace();
                }

        } else {
            if (out == null)
                out = res.getWriter();

            res.setContentType("text/html");
            out.println("<font color=red><h3><center>Warning -- Your session has been expired</h3><b>There are a number of reasons that may cause this to happen<br>1) The session time limit has expired<br>2) The has been a network error<b></center>");

        } // end else
        // The writer is closed here, so the command must finish its output within execute.
        out.close();
    } // end method

	/**
	 * Sets the defaults used until the settings file supplies values. A lastFileTime of 0 makes
	 * the first request load any existing file.
	 */
	private final void initFields() {
		INVALIDATE_TIME = 1800000;
		USEDBSOURCE = false;
		ENABLELOGGING = false;
		lastFileTime = 0;
		iniFile = null;
		resetIHash = false;
	
	}

   public TestServerBaseServlet() {
	   initFields();


   }



}

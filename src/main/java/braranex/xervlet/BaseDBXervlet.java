/*
 * Serves each request by dispatching it to a command class chosen per request, with settings drawn
 * from an ini file and from database tables. On the first request of an HTTP session, it reads the
 * ini file through TagReader and opens a connection through the ConnectionInterface class named in
 * the "serversettings" tags. It then loads the project's row from the xervlet table and any extra
 * connections from the connection table into a ServletSettings stored as the session attribute
 * "INIHASH". Each request then finds a parameter whose name starts with "comm", maps the rest of
 * that name to a class through the classfiles table, and runs it as a ServletCommand. Multipart
 * bodies go through multipartService and all others through normalService; both store the request
 * parameters in the session as "PARAMS" first. Fields such as conn, stmt, tReader, useHttps and
 * the timers belong to the servlet instance, so every session it serves shares them.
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

public abstract class BaseDBXervlet extends HttpServlet{
	
	/**
	 * Milliseconds: 1800000 ms is 30 minutes; the invalidate column of the project row replaces it
	 * whenever a session is set up.
	 */
	private long INVALIDATE_TIME = 1800000;//default of 1/2 hour
	private boolean enableLogging = false;
	private boolean useHttps = false;
	public ServletSettings iniHash;
    Statement stmt;
    Connection conn;
    /**
     * then holds the time the previous request finished setup and timer sums the gaps between
     * requests; both are reset to 0 when a session's settings are rebuilt.
     */
    long then = 0;
    long timer = 0;
    public String INIFILE;
    public Hashtable iHash;
    HttpServletResponse response;
    TagReader tReader;
    PrintWriter out;
    

    protected long getInvalidateTime(){ return INVALIDATE_TIME; }
    
    public abstract String getIniFileName();

    /**
     * The servlet init parameter "inifile" takes precedence; getIniFileName() is used only when it
     * is absent. Each call replaces conn, stmt and tReader, and any failure is rethrown as a plain
     * Exception whose message includes the cause, which service prints as HTML.
     */
    public void construct()throws Exception{
        try{
        	INIFILE = getInitParameter("inifile");
            if (INIFILE == null)
            	INIFILE = getIniFileName();

            tReader = new TagReader(INIFILE);
            // iHash receives the "execute" tag group of the ini file.
            iHash = tReader.getTags("execute");

            ConnectionInterface ci
            = (ConnectionInterface)Class.forName(tReader.getTagValue("serversettings", "CLASS").trim()).newInstance();
            conn = ci.getConn(tReader.getTagValue("serversettings", "SERVER"),
            tReader.getTagValue("serversettings", "PORT"),
            tReader.getTagValue("serversettings", "DATABASE"),
            tReader.getTagValue("serversettings", "USER"),
            tReader.getTagValue("serversettings", "PASSWORD"));

            stmt = conn.createStatement();
            if(stmt == null){out.println("Statement is NULL");}
        }catch(Exception e){throw new Exception("There has been an error initializing:  "+e);}
    }

    /**
     * Top-level servlet dispatch function. Retrieves the current session (and potentially the corresponding HTTP session data),
     * checks for form submit and dispatches the corresponding object command to be processed.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)throws IOException{

        PrintWriter out = res.getWriter();
        ServletSettings iniHash;
        try{

            String scheme = req.getScheme().toLowerCase();
            HttpSession session = req.getSession(true);
            boolean isSecure = false;
            if(session != null){
                long now = new Date().getTime();
            	// Settings are rebuilt both for a brand-new session and for an existing one that
            	// has lost its INIHASH attribute.
            	if(session.isNew() || session.getAttribute("INIHASH") == null){
            		timer = 0; then = 0;
                    iniHash = new ServletSettings(session);
                    // construct() rewrites shared fields, so the rebuild and the copy of tReader,
                    // conn and stmt into this session's settings run under the servlet's lock;
                    // without it, a second new session could swap the connection between the two
                    // steps.
                    synchronized(this){
            		construct();
            		iniHash.setTags(tReader);
            		iniHash.setResponse(res);
                    iniHash.setRequest(req);
                    iniHash.setProjectName(tReader.getTagValue("serversettings", "PROJECTNAME"));
                    session.setAttribute("INIHASH",iniHash);
                    // From here on this session uses the connection and statement held in its own
                    // settings, even after a later construct() replaces the fields.
                    iniHash.setConnection(conn);
                    iniHash.setStatement(stmt);
                    }
            		// Only the first matching row is read; when no row matches, the getString
            		// calls throw and the outer catch prints the error.
            		ResultSet projectRs = iniHash.getStatement().executeQuery("select  projectid,https,logging,logfile,invalidate,maxoutputsize,outputdir from xervlet "+
            		   						    "where projectname = '"+iniHash.getProjectName()+"'");
            		projectRs.next();
            		// Boolean parsing of the text column gives true only for "true" in any case;
            		// any other text, including null, gives false.
            		useHttps = (new Boolean(projectRs.getString("https"))).booleanValue();
            		enableLogging = (new Boolean(projectRs.getString("logging"))).booleanValue();
            		INVALIDATE_TIME = projectRs.getInt("invalidate");
            		iniHash.setProjectID(projectRs.getString("projectid"));
            		iniHash.setFileSize(projectRs.getInt("maxoutputsize"));
            		iniHash.setFileDir(projectRs.getString("outputdir"));

            		// The log file name is read before the result set is closed, because logging
            		// is set up only after the extra connections are opened.
            		String logFile = projectRs.getString("logfile");
            		projectRs.close();

            		// Each row opens one more connection: the url column names the
            		// ConnectionInterface class, and the new Statement is registered under the
            		// row's statement value so commands can fetch it by that name.
            		String query = "select url,username,password,server,port,dbase,statement FROM connection "+
            						"where projectid = "+iniHash.getProjectID();
            		try{
            			ResultSet rs2 = iniHash.getStatement().executeQuery(query);
            			ConnectionInterface ci;
            			Connection con;
            			while(rs2.next()){
            				ci = (ConnectionInterface)Class.forName(rs2.getString("url")).newInstance();
	        				con = ci.getConn(rs2.getString("server"),rs2.getString("port"),rs2.getString("dbase"),rs2.getString("username"),rs2.getString("password"));
	        				iniHash.putAltStatement(rs2.getString("statement"),con.createStatement());
            			}

            			rs2.close();
            		}catch(Exception e){
            			throw new Exception(query+"    An Error has occured providing mutliple connections"+e.toString());
            		}
            		// With https required, the session is secure only if this first request came
            		// over https; otherwise every session counts as secure. Example: useHttps true
            		// and scheme "http" give isSecure false, so the same request reaches the
            		// invalidate branch below.
            		if(useHttps)
            			isSecure = scheme.equals("https");
            		else
            			isSecure = true;
            		iniHash.setUseSecure(isSecure);
            		try{

            			if(enableLogging){

            				LogManager lMan = new LogManager(logFile);
            				iniHash.setLogManager(lMan);
            			}
            		}catch(Exception e){

            			// The content type is set before rethrowing so the message, which carries
            			// HTML, is printed by the outer catch as an HTML page.
            			res.setContentType("text/html");
            			throw new Exception("<br>Error Initializing Logging: "+e.toString());
            		}

            	}else{
            		// A reused session keeps the connection, statements and project values it was
            		// built with; only the secure flag is revisited.
            		iniHash = (ServletSettings)session.getAttribute("INIHASH");
            		// a session begun over https that goes on over http is no longer secure
            		if(useHttps && !scheme.equals("https"))
            			iniHash.setUseSecure(false);
            	}
            	// now was taken before any setup and then after it. Example: setup ends at then =
            	// 5000 and the next request starts at now = 8000, so timer grows by 3000; the
            	// first request after a reset adds nothing because then is 0.
            	if(then != 0)
            		timer += (now - then);
            	then = new Date().getTime();

            	if(iniHash.getUseSecure()){
            		// Requests without a content type, such as a plain GET, get a placeholder
            		// value so they fall through to normalService. The comparison is done in lower
            		// case, so "Multipart/Form-Data; boundary=..." also counts as multipart.
            		String contentType = req.getContentType();
            		if(contentType == null){contentType = "USENORMALSERVICE";}
            		if(contentType.toLowerCase().startsWith("multipart/form-data")){
            			multipartService(req,res);
            		}else{
            			normalService(req,res);
            		}
            	}else{
            		// Invalidating drops INIHASH and PARAMS, so the next request from this client
            		// builds fresh settings.
            		session.invalidate();
            		res.setContentType("text/html");
            		out.println("<font color=red><h3><center>Warning -- This page is no longer secure</h3>"+
            					"<b>The page you are accessing is no longer secured and now poses a possible secury problem<br>"+
            					"All data related to this session has been deleted</b><p>"+
            					"If you wish to proceed please return to the Core Data Login Screen</center>");
            	}
            }else{
            	if(out == null)
            		out = res.getWriter();
            	res.setContentType("text/html");
            	out.println("<font color=red><h3><center>Warning -- Your session has been expired</h3>"+
            				"<b>There are a number of reasons that may cause this to happen<br>"+
            				"1) The session time limit has expired<br>"+
            				"2) The has been a network error<b></center>");
                }

        }catch(Exception e){
            // Any exception from setup or dispatch is reported in the page rather than propagated;
            // only an IOException from getWriter escapes service.
            res.setContentType("text/html");
            out.println("<h3><font color=red>There has been an error initializing BaseDBXervlet"+"<br>"+e.toString());
        }
        // The response ends here, so a command has to finish writing inside execute.
        out.close();
    }


    /**
     * Parses the multipart body with the project's output directory and size limit, copies every
     * parameter, including the "comm" one, into PARAMS, then runs the command. With several "comm"
     * parameters, each is looked up in turn and the last one enumerated decides the class.
     */
    protected void multipartService(HttpServletRequest req,HttpServletResponse res)throws IOException,Exception{

        PrintWriter out = res.getWriter();
        HttpSession session = req.getSession(true);
        ServletSettings iniHash = (ServletSettings)session.getAttribute("INIHASH");
		MultipartRequest multi = new MultipartRequest(req,iniHash.getFileDir(),iniHash.getFileSize());
        // response is an instance field, so it holds whichever request most recently passed
        // through here.
        this.response = res;
        Enumeration e = multi.getParameterNames();
        String curParam ="";
        Hashtable params = new Hashtable();
        String param = null;
        while(e.hasMoreElements()){
            param=(String)e.nextElement();
            params.put(param,multi.getParameterValues(param));

            if(param.startsWith("comm")){
                // Strips the four-character prefix: "commSave" gives the key "Save".
                String key = param.substring(4);

                try{
                    // The key is bound as a parameter and the project id is joined into the text.
                    // Only the first matching row is used, and its class name is trimmed before
                    // loading.
                    PreparedStatement ps = iniHash.getStatement().getConnection().prepareStatement(
                    		"select class from classfiles where name = ? and projectid = "+iniHash.getProjectID());
                    ps.setString(1, key);
                    ResultSet rs = ps.executeQuery();
                    try{
                    rs.next();
                    curParam = rs.getString("class").trim();
                    rs.close();
                    }finally{
                    ps.close();
                    }
                }catch(Exception ex){
                    // A failed lookup prints a message and the loop goes on; curParam keeps its
                    // previous value, and if that is still "", loading the class below fails and a
                    // second message follows.
                    res.setContentType("text/html");
                    out.println("<font color=red><h3><center>An error has occured looking up the Class for key [ "+HtmlParser.escapeHtml(key)+"]</center></h3><br>");
                }
            }
        }

        session.setAttribute("PARAMS", params);
        // Stored in the settings so the command can reach the parsed multipart data and uploaded
        // files.
        iniHash.setMultipartRequest(multi);
        try{

            ServletCommand cmd
            = (ServletCommand)Class.forName(curParam).newInstance();
            cmd.execute(req,res);

        }catch(Exception ex){
            res.setContentType("text/html");
            out.println("<p><b><font color=red>Error Loading Class File::BaseServlet::service::"+ex+"</font></b>");
            out.println("<br>Error occured Reading command: "+HtmlParser.escapeHtml(param));
        }
    }


    /**
     * Same flow as multipartService for an ordinary request, except that "comm" parameters are
     * left out of PARAMS.
     */
    protected void normalService(HttpServletRequest req,HttpServletResponse res)throws IOException{
        PrintWriter out = res.getWriter();
        HttpSession session = req.getSession(true);
        ServletSettings iniHash = (ServletSettings)session.getAttribute("INIHASH");
        this.response = res;
        Enumeration e = req.getParameterNames();
        String curParam = "";
        String param = null;
        Hashtable params = new Hashtable();
        while(e.hasMoreElements()){
            param = (String)e.nextElement();
            if(param.startsWith("comm")){
                String key = param.substring(4);

                	try{
                        PreparedStatement ps = iniHash.getStatement().getConnection().prepareStatement(
                        		"select class from classfiles where name = ? and projectid = "+iniHash.getProjectID());
                        ps.setString(1, key);
                        ResultSet rs = ps.executeQuery();
                        try{
                        rs.next();
                        curParam = rs.getString("class").trim();
                        rs.close();
                        }finally{
                        ps.close();
                        }
                    }catch(Exception ex){
                    	res.setContentType("text/html");
                    	out.println("<font color=red><h3><center>An error has occured looking up the Class for key [ "+HtmlParser.escapeHtml(key)+"]</center></h3><br>");
                    }
            }else{
                params.put(param,req.getParameterValues(param));
            }

        }

        // PARAMS is replaced on every request, so a command sees only the parameters of the
        // request that invoked it.
        session.setAttribute("PARAMS",params);
        try{

            ServletCommand cmd
            = (ServletCommand)Class.forName(curParam).newInstance();
            cmd.execute(req,res);

        }catch(Exception ex){
            res.setContentType("text/html");
            out.println("<p><b><font color=red>Error Loading Class File::BaseServlet::service::"+ex+"</font></b>");
            out.println("<br>Error occured Reading command: "+HtmlParser.escapeHtml(param));
        }
    }
}

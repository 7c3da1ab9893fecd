/*
 * Dispatches each request to a ServletCommand class chosen from the request and from a settings
 * file that is reloaded whenever its modification time advances. service first refreshes settings
 * through construct, rejects plain http when USEHTTPS is true, and creates or reuses the
 * per-session ServletSettings under "INIHASH". It then resolves a class name from the "subid"
 * submenu row or from the first "comm"-prefixed parameter, stores every parameter under "PARAMS",
 * runs the command and closes the database connections. Parsed settings and flags sit in instance
 * fields shared by all requests.
 */
package braranex.xervlet;

import braranex.util.SecurityObfuscator;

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

public abstract class SecureBaseObfuscatorServlet extends HttpServlet
{
	public String INIFILE;
	public ServletSettings iniHash;
	/**
	 * Maps command keys to class names, taken from the "execute" section of the settings.
	 */
	public Hashtable iHash;
	/**
	 * Response of the latest accepted request, used by refresh.
	 */
	HttpServletResponse response;
	TagReader tReader;
	PrintWriter out;
	SecurityObfuscator security;
	/**
	 * Defaults to one hour in milliseconds (60 * 60 * 1000 = 3,600,000) and is re-read from
	 * settings on each accepted request.
	 */
	private long INVALIDATE_TIME;
	private boolean USEDBSOURCE;
	private boolean ENABLELOGGING;
	/**
	 * Modification time of the last loaded settings file; starting at 0 makes the first existing
	 * file load, while a missing file reports 0 and is never loaded.
	 */
	long lastFileTime;
	File iniFile;
	/**
	 * Set once settings are reloaded, telling sessions created earlier to take the new TagReader.
	 */
	boolean resetIHash;

	protected long getInvalidateTime()
	{
		return INVALIDATE_TIME;
	}

	public abstract String getIniFileName();

	public abstract String getHashMap();

	public void construct()
	{
		try
		{
			INIFILE = this.getInitParameter("inifile");
			if(INIFILE == null)
			{
				INIFILE = this.getIniFileName();
			}
			iniFile = new File(INIFILE);
			long fileTime = iniFile.lastModified();
			// Reloads only when the file is newer than the last load, so unchanged settings are
			// not parsed on every request.
			if(fileTime > lastFileTime)
			{
				tReader = new TagReader();
				security = new SecurityObfuscator();
				security.setHashMap(this.getHashMap());
				// The file text passes through the security helper, keyed by getHashMap(), before
				// TagReader parses it.
				tReader.parse(security.reverseObfuscator(tReader.readConfigFile(INIFILE)));
				resetIHash = true;
				iHash = tReader.getTags("execute");
				lastFileTime = fileTime;
			}
		}
		catch(Exception e)
		{
			// On failure the previously loaded settings stay in use.
			System.out.println("ErrorReadingInFileTypes::SecureBaseObfuscatorServlet::construct:: " +
							   e);
		}
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		PrintWriter out = res.getWriter();
		ServletSettings iniHash;
		Connection conn = null;
		Statement stmt = null;
		String scheme = req.getScheme();
		scheme = scheme.toLowerCase();
		HttpSession session = req.getSession(true);
		this.construct();
		boolean use_https = false;
		try
		{
			// Any value other than "true" (in any case), or a failed lookup, leaves HTTPS not
			// required.
			use_https = (new Boolean(tReader.getTagValue("serversettings", "USEHTTPS"))).booleanValue();
		}
		catch(Exception ex)
		{
		}
		// when USEHTTPS is set only https requests are accepted
		boolean sec = false;
		// Example: USEHTTPS true with an http request gives sec false, so the session is
		// invalidated and a warning is shown.
		if(use_https)
		{
			sec = scheme.equals("https");
		}
		else
		{
			sec = true;
		}
		if(session != null)
		{
			if(sec)
			{
				response = res;
				String command;
				String classFile = "";
				try
				{
					// A missing or non-numeric value keeps the previous INVALIDATE_TIME.
					INVALIDATE_TIME = (new Long(tReader.getTagValue("serversettings",
																	"INVALIDATE_TIME"))).longValue();
				}
				catch(Exception e)
				{
				}
				// DETERMINE IF THE SESSION IS NEW
				if(session.isNew() || session.getAttribute("INIHASH") == null)
				{
					iniHash = new ServletSettings(session);
					iniHash.setTags(tReader);
					iniHash.setResponse(res);
					iniHash.setRequest(req);
					session.setAttribute("INIHASH", iniHash);
					try
					{
						// These flags are instance fields that are refreshed only when a new
						// session is set up, so existing sessions use the last values read.
						USEDBSOURCE = (new Boolean(tReader.getTagValue("serversettings", "USEDBSOURCE"))).booleanValue();
					}
					catch(Exception e)
					{
					}
					try
					{
						ENABLELOGGING = (new Boolean(tReader.getTagValue("logging", "enabled"))).booleanValue();
					}
					catch(Exception e)
					{
					}
					try
					{
						if(ENABLELOGGING)
						{
							LogManager lMan = new LogManager(tReader.getTagValue("logging",
								"logfile"));
							iniHash.setLogManager(lMan);
						}
					}
					catch(Exception ex)
					{
						res.setContentType("text/html");
						out.println("<br>ErrorInitializingLogging: " + ex.toString());
					}
				}
				else
				{
					iniHash = (ServletSettings)session.getAttribute("INIHASH");
					if(resetIHash)
					{
						iniHash.setTags(tReader);
					}
				}
				Enumeration pnames = req.getParameterNames();
				String name = null;
				Hashtable params = new Hashtable();
				boolean setFlag = true;
				String key = null;
				try
				{
					// First route: the numeric subid picks a submenu row with oldentry = 1, whose
					// command is mapped through iHash to a class name. Any failure here, including
					// a missing or non-numeric subid, is ignored, and classFile stays empty; conn
					// and stmt may then be null.
					InitialContext ctx = new InitialContext();
					DataSource ds = (DataSource)ctx.lookup(tReader.getTagValue("JNDI", "DATASOURCE"));
					conn = ds.getConnection();
					stmt = conn.createStatement();
					key = req.getParameterValues("subid")[0];
					// the submenu id must be numeric
					ResultSet rs = stmt.executeQuery("select command from submenu where submenuid = " +
					 Long.parseLong(key) + " and oldentry = 1");
					rs.next();
					classFile = rs.getString("command");
					rs.close();
					command = classFile;
					classFile = (String)iHash.get(classFile);
					params.put("$COMMAND%KEY$", command);
				}
				catch(Exception e)
				{
				}
				// Every parameter is stored with all its values. The first name starting with
				// "comm", in enumeration order, overrides the class choice: "commSave" yields key
				// "Save", while $COMMAND%KEY$ holds the full name.
				while(pnames.hasMoreElements())
				{
					name = (String)pnames.nextElement();
					params.put(name, req.getParameterValues(name));
					if(name.startsWith("comm") && setFlag)
					{
						setFlag = false;
						params.put("$COMMAND%KEY$", name);
						key = name.substring(4);
						try
						{
							// With USEDBSOURCE the key is resolved in the beans table for this
							// project, otherwise in iHash; if no bean row matches, classFile keeps
							// its earlier value.
							if(USEDBSOURCE)
							{
								PreparedStatement ps =
								 conn.prepareStatement(
								 "select class from beans where project = ? AND name = ?");
								ps.setString(1, tReader.getTagValue("serversettings", "PROJECTNAME"));
								ps.setString(2, key);
								ResultSet rs = ps.executeQuery();
								if(rs.next())
								{
									classFile = rs.getString("class");
								}
								else
								{
									res.setContentType("text/html");
									out.println("<font color=red><h3><center>An error has occured looking up the Class for key [ " +
												HtmlParser.escapeHtml(key) + "]</center></h3>");
								}
								rs.close();
								ps.close();
							}
							else
							{
								classFile = (String)iHash.get(key);
							}
						}
						catch(Exception e)
						{
							res.setContentType("text/html");
							out.println("<font color=red><h3><center>An error has occured loading server settings:USEDBSOURCE::<br>" +
										e.toString() + "</center></h3>");
						}
					}
				}
				// MultiFormDataXervlet.sequence reads this table back from the session.
				session.setAttribute("PARAMS", params);
				try
				{
					// An empty or unknown class name makes forName throw, which leads to the error
					// output below.
					ServletCommand servletCommand = (ServletCommand)Class.forName(classFile).newInstance();
					if(servletCommand == null)
					{
						System.out.println("ServletCommand is NULL");
					}
					servletCommand.execute(req, res);
				}
				catch(Exception e)
				{
					res.setContentType("text/html");
					try
					{
						out.println("<p>Could not instantiate: " + classFile);
					}
					catch(Exception sss)
					{
					}
					try
					{
						System.out.println("Could not instantiate: " + classFile);
					}
					catch(Exception sss)
					{
					}
					out.println("<p>Error Loading Classfile in SecureBaseObfuscatorServlet:: " + e);
					out.println("<br>Last parameter read in was: " + HtmlParser.escapeHtml(name));
					System.out.println("There has been an Error dynamically initializing the object: " +
									   e);
					e.printStackTrace();
				}
				finally
				{
					// Each close has its own try, so one failure or null does not skip the rest.
					try
					{
						iniHash.getConnection().close();
					}
					catch(Exception e)
					{
					}
					try
					{
						((Connection)iniHash.get("SQLSRVCON")).close();
					}
					catch(Exception e)
					{
					}
					try
					{
						stmt.close();
					}
					catch(Exception e)
					{
					}
					try
					{
						conn.close();
					}
					catch(Exception e)
					{
					}
				}
			}
			else
			{
				// An insecure request loses the whole session, not just this request.
				session.invalidate();
				res.setContentType("text/html");
				out.println(
				 "<font color=red><h3><center>Warning -- This page is no longer secure</h3>" +
				 "<b>The page you are accessing is no longer secured and now poses a possible secury problem<br>" +
				 "All data related to this session has been deleted</b><p>If you wish to proceed please return to the Core Data Login Screen</center>");
			}
		}
		else
		{
			if(out == null)
			{
				out = res.getWriter();
			}
			res.setContentType("text/html");
			out.println(
			 "<font color=red><h3><center>Warning -- Your session has been expired</h3>" +
			 "<b>There are a number of reasons that may cause this to happen<br>" +
			 "1) The session time limit has expired<br>2) The has been a network error<b></center>");
		}
		// Closes the writer in every branch, so nothing can be written afterwards.
		out.close();
	}

	/**
	 * Redirects with the response saved by the latest accepted request.
	 */
	public void refresh(String loc)
	{
		try
		{
			response.sendRedirect(loc);
		}
		catch(Exception e)
		{
			out.println("Error Loading requested page");
		}
	}

	/**
	 * Sets the defaults that apply before any settings file has been read.
	 */
	private final void initFields()
	{
		security = null;
		INVALIDATE_TIME = 60 * 60 * 1000;
		USEDBSOURCE = false;
		ENABLELOGGING = false;
		lastFileTime = 0;
		iniFile = null;
		resetIHash = false;
	}

	public SecureBaseObfuscatorServlet()
	{
		initFields();
	}
}

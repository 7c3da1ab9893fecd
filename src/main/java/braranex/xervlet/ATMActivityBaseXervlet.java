/*
 * Base HTTP servlet that re-reads an XML ini file on every request, sets up per-session settings
 * once, and dispatches each request to a ServletCommand class chosen from the request parameters.
 * service reads server settings through TagReader and can reject non-HTTPS requests. For a new
 * session it builds a ServletSettings object with optional logging and a database connection. It
 * then resolves a class name from a "comm"-prefixed parameter, through a beans table or the ini
 * "execute" tags, and instantiates and runs that class. Flags and the last response sit in
 * instance fields shared by every request to the servlet instance.
 */
package braranex.xervlet;

import braranex.sql.ConnectionInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class ATMActivityBaseXervlet extends HttpServlet
{
	/**
	 * Taken from the servlet's "inifile" init parameter, or from the subclass's name when that
	 * parameter is absent.
	 */
	public String INIFILE;
	public ServletSettings iniHash;
	/**
	 * Maps command keys to class names from the ini file's "execute" tags; it is consulted when
	 * USEDBSOURCE is false.
	 */
	public Hashtable iHash;
	/**
	 * Holds the response of the latest served request, which refresh redirects through.
	 */
	HttpServletResponse response;
	TagReader tReader;
	PrintWriter out;
	/**
	 * Milliseconds. The default 1800000 is 30 minutes, replaced on each served request when the
	 * INVALIDATE_TIME tag parses as a long.
	 */
	private long INVALIDATE_TIME;
	/**
	 * Set only while a new session is being initialised, yet read on every request, so its value
	 * carries over from the last session set up.
	 */
	private boolean USEDBSOURCE;
	private boolean ENABLELOGGING;

	public abstract String getIniFileName();

	/**
	 * Runs at the start of every request, so edits to the ini file take effect without a restart.
	 * A failure is only printed, and the request continues with whatever tReader and iHash then
	 * hold.
	 */
	public void construct() {
		try {
			INIFILE = getInitParameter("inifile");
			if (INIFILE == null) {
				INIFILE = getIniFileName();
			}
			tReader = new TagReader(INIFILE);
			iHash = tReader.getTags("execute");
		} catch (Exception e) {
			System.out.println("ErrorReadingInFileTypes::HdOClient::loadConfFile:: " + e);
		}
	}

	protected long getInvalidateTime() {
		return INVALIDATE_TIME;
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		PrintWriter out = res.getWriter();
		ServletSettings iniHash;
		String protocol = req.getScheme().toLowerCase();
		HttpSession session = req.getSession(true);
		construct();
		boolean USE_HTTPS = false;
		try {
			// new Boolean is true only for the text "true", ignoring case, so a missing or
			// different value leaves HTTPS enforcement off.
			USE_HTTPS = new Boolean(tReader.getTagValue("serversettings", "USEHTTPS")).booleanValue();
		} catch (Exception nEx) {
		}

		boolean isValidSession;
		// With USEHTTPS on, a plain http request goes to the branch that invalidates the session.
		if (USE_HTTPS == true) {
			isValidSession = protocol.equals("https");
		} else {
			isValidSession = true;
		}

		if (session != null) {
			// the HTTPS check result decides whether the request is served
			if (isValidSession) {
				response = res;
				String COMMAND = "";
				try {
					INVALIDATE_TIME = new Long(tReader.getTagValue("serversettings", "INVALIDATE_TIME")).longValue();
				} catch (Exception nEx) {
				}

				// Settings are built once per session and stored under "INIHASH". Later requests
				// reuse them, including the open database connection and its Statement.
				if (session.isNew() || session.getAttribute("INIHASH") == null) {
					iniHash = new ServletSettings(session);
					iniHash.setTags(tReader);
					iniHash.setResponse(res);
					iniHash.setRequest(req);
					session.setAttribute("INIHASH", iniHash);

					try {
						USEDBSOURCE = new Boolean(tReader.getTagValue("serversettings", "USEDBSOURCE")).booleanValue();
					} catch (Exception nEx) {
					}

					try {
						ENABLELOGGING = new Boolean(tReader.getTagValue("logging", "enabled")).booleanValue();
					} catch (Exception nEx) {
					}

					try {
						if (ENABLELOGGING == true) {
							LogManager lMan = new LogManager(tReader.getTagValue("logging", "logfile"));
							iniHash.setLogManager(lMan);
						}
					} catch (Exception EX) {
						res.setContentType("text/html");
						out.println("<br>ErrorInitializingLogging: " + EX.toString());
					}

					try {
						// The connection class is loaded by name from the CLASS tag and must
						// implement ConnectionInterface. The Statement created from it is what the
						// beans lookup below reuses.
						if (new Boolean(tReader.getTagValue("serversettings", "connecttodb")).booleanValue() == true) {
							ConnectionInterface ConnManager = (ConnectionInterface) (Class.forName(tReader.getTagValue("serversettings",
								"CLASS")).newInstance());
							Connection DB_connection = ConnManager.getConn(tReader.getTagValue("serversettings", "SERVER"),
								tReader.getTagValue("serversettings", "PORT"), tReader.getTagValue("serversettings", "DATABASE"), tReader
									.getTagValue("serversettings", "USER"), tReader.getTagValue("serversettings", "PASSWORD"));

							iniHash.setConnection(DB_connection);
							iniHash.setStatement(DB_connection.createStatement());
						}
					} catch (Exception EX) {

						out.println("ErrorReadingServerSettings: " + EX.toString());

					}
				} else {
					iniHash = (ServletSettings) session.getAttribute("INIHASH");
				}

				Enumeration ENUM = req.getParameterNames();
				String PARAM = null;
				Hashtable PARAMS = new Hashtable();
				while (ENUM.hasMoreElements()) {
					PARAM = (String) (ENUM.nextElement());
					PARAMS.put(PARAM, req.getParameterValues(PARAM));
					// A parameter such as "commLogin" yields the key "Login". If several
					// parameters match, the last one that resolves sets COMMAND.
					if (PARAM.startsWith("comm")) {
						String commandKey = PARAM.substring("comm".length());
						try {
							// When set, the beans table, filtered by the PROJECTNAME tag, is used
							// instead of the ini execute tags. It relies on the Statement stored
							// at session setup.
							if (USEDBSOURCE == true) {
								Statement STMT = iniHash.getStatement();
								PreparedStatement PSTMT = STMT.getConnection().prepareStatement(
									"select class from beans where project = ? AND name = ?");
								PSTMT.setString(1, tReader.getTagValue("serversettings", "PROJECTNAME"));
								PSTMT.setString(2, commandKey);
								ResultSet RS = PSTMT.executeQuery();

								if (RS.next() == true) {
									COMMAND = RS.getString("class");
								} else {
									res.setContentType("text/html");
									out.println("<font color=red><h3><center>An error has occured looking up the Class for key [ " + HtmlParser.escapeHtml(commandKey) + "]</center></h3>");
									System.out.println("Due to a result set lookup, now invalidating the session");
								}
								RS.close();
								PSTMT.close();
							} else {
								// An unknown key gives null here, which makes Class.forName below
								// fail and print the load error.
								COMMAND = (String) (iHash.get(commandKey));
							}
						} catch (Exception COMMEX) {
							res.setContentType("text/html");
							out.println("<font color=red><h3><center>An error has occured loading server settings:USEDBSOURCE::<br>" + COMMEX.toString() + "</center></h3>");
						}

					}

				}

				// add all of the parameters to the session
				session.setAttribute("PARAMS", PARAMS);

				// With no resolved command, COMMAND is still the empty string, so Class.forName
				// throws and the error branch reports the last parameter enumerated.
				try {
					Class CLASSFILE = Class.forName(COMMAND);
					ServletCommand customCommand = (ServletCommand) (CLASSFILE.newInstance());
					customCommand.execute(req, res);
				} catch (Exception nclf) {
					res.setContentType("text/html");
					out.println("<p>Error Loading Classfile in ATMActivityBaseXervlet:: " + nclf);
					out.println("<br>Last parameter read in was: " + HtmlParser.escapeHtml(PARAM));
				}
			} else {
				System.out.println("Invadating System.......HERE");
				// Invalidation discards INIHASH, so a later request over HTTPS builds fresh
				// settings.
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

		out.close();
	}

	/**
	 * Redirects through the response stored by the latest served request, not one passed in.
	 */
	public void refresh(String page) {
		try {
			response.sendRedirect(page);
		} catch (Exception nEx) {
			out.println("Error Loading requested page");
		}
	}

	/**
	*   Initialize instance variables
	**/
	private final void initializeFields() {
		INVALIDATE_TIME = 1800000;
		USEDBSOURCE = false;
		ENABLELOGGING = false;
	}

	/**
	*   Class Constructor
	**/
	public ATMActivityBaseXervlet() {
		initializeFields();
	}

}

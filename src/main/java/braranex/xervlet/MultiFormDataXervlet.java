/*
 * Base for request handlers that run after the dispatching servlet has put its settings and
 * parameters in the session. sequence must run first: it binds the request, response and writer,
 * loads the ServletSettings stored under "INIHASH" and the parameter table stored under "PARAMS",
 * then calls the subclass's initialize. The other helpers use those fields to read parameters,
 * log, print HTML, load named page templates for the current project, and exchange serialized
 * objects over the raw streams.
 */
package braranex.xervlet;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class MultiFormDataXervlet extends StatementXervlet
{
	/**
	 * Maps each parameter name to its String[] of values, as stored by the dispatching servlet.
	 */
	public Hashtable params;
	public PrintWriter out;
	public TagReader tReader;
	public HttpServletRequest req;
	public HttpServletResponse res;
	public LogManager lMan;

	public void logout()
	{
		session.invalidate();
		session = null;
		out.close();
	}

	public void sequence(HttpServletRequest req, HttpServletResponse res)
	{
		try
		{
			this.req = req;
			this.res = res;
			out = this.res.getWriter();
			session = req.getSession(true);
			iniHash = (ServletSettings)session.getAttribute("INIHASH");

			params = (Hashtable)session.getAttribute("PARAMS");
			tReader = iniHash.getTags();
			// Logging is optional, so a failure here is ignored and lMan may stay null.
			try
			{
				lMan = iniHash.getLogManager();
			}
			catch(Exception e)
			{
			}
			this.res.setContentType("text/html");
			initialize(req, res);
		}
		catch(Exception e)
		{
			// Any failure above, including a missing INIHASH, is shown as an HTML error page, and
			// initialize is not called.
			this.showError("An error has occured initializing DataXervlet<br>" + e.toString());
		}
	}

	public void display(String message)
	{
		out.println("<br>" + message);
	}

	public abstract void initialize(HttpServletRequest req, HttpServletResponse res);

	/**
	 * Returns only the first value; for an absent key the table returns null and the index throws.
	 */
	public String getParam(String key) throws Exception
	{
		return ((String[])params.get(key))[0];
	}

	public String[] getParams(String key) throws Exception
	{
		return (String[])params.get(key);
	}

	public void logAction(String detailedDesc) throws Exception
	{
		lMan.logAction(detailedDesc);
	}

	public void logError(String stringRep, Exception e) throws Exception
	{
		lMan.logError(stringRep, e);
	}

	public void showError(String message)
	{
		out.println("<html><head><title></title></head><body>");
		out.println("<center><h3><font color=red>" + message + "</font></h3></center>");
		out.println("</body</html>");
	}

	public void update(String tableName, String key, String keyValue) throws Exception
	{
		// Sets OLDENTRY to 0 where the key column equals keyValue; the value is inserted unquoted,
		// so string keys must carry their own quotes.
		stmt.executeUpdate("update " + tableName + " set OLDENTRY = 0 Where " + key + " = "
						   + keyValue);
	}

	/**
	 * Looks up the file name registered under fileKey for the current project and prints the page
	 * as HtmlParser reads it; any failure becomes an error page instead of propagating.
	 */
	public void getHtmlFile(String fileKey) throws Exception
	{
		try
		{
			ResultSet rs = iniHash.getStatement().executeQuery(
			 "select filename from htmlfiles where name = '" +
			 fileKey + "' and projectid = " + iniHash.getProjectID());
			try
			{
				// Only the first matching row is used; with no row, getString throws and the error
				// page is shown.
				rs.next();
				HtmlParser parser = new HtmlParser(rs.getString("filename"));
				out.println(parser.readPage());
			}
			finally
			{
				rs.close();
			}
		}
		catch(Exception e)
		{
			this.showError("An error has occured reading HTML File [" + fileKey + "]<br>" +
						   e.toString());
		}
	}

	/**
	 * Same lookup as above, but the page is printed after alterPage applies the inputs table.
	 */
	public void getHtmlFile(String fileKey, Hashtable inputs) throws Exception
	{
		try
		{
			ResultSet rs =
			 iniHash.getStatement().executeQuery(
			 "select filename from htmlfiles where name = '" + fileKey + "' and projectid = " +
			 iniHash.getProjectID());
			try
			{
				rs.next();
				HtmlParser parser = new HtmlParser(rs.getString("filename"));
				out.println(parser.alterPage(inputs));
			}
			finally
			{
				rs.close();
			}
		}
		catch(Exception e)
		{
			this.showError("An error has occured reading HTML File [" + fileKey + "]<br>" +
						   e.toString());
		}
	}

	/**
	 * Reads one serialized object from the request body, so the client must send an object stream
	 * rather than form data.
	 */
	public Object getObject() throws Exception
	{
		ObjectInputStream oin = new RequestObjectInputStream(req.getInputStream());
		Object obj = oin.readObject();
		oin.close();
		return obj;
	}

	public void writeObject(Object obj) throws Exception
	{
		// Discards anything already buffered, such as HTML, so the response carries only the
		// object stream; reset throws if the response is already committed.
		res.reset();
		ObjectOutputStream oout = new ObjectOutputStream(res.getOutputStream());
		oout.writeObject(obj);
		oout.flush();
		oout.close();
	}

	/**
	 * Writes only the values, one object each, in the Hashtable's enumeration order; keys are not
	 * sent, so the reader must know how many objects to expect.
	 */
	public void writeObject(Hashtable h) throws Exception
	{
		res.reset();
		ObjectOutputStream oout = new ObjectOutputStream(res.getOutputStream());
		Enumeration keys = h.keys();
		while(keys.hasMoreElements())
		{
			oout.writeObject(h.get(keys.nextElement()));
			oout.flush();
		}
		oout.close();
	}
}

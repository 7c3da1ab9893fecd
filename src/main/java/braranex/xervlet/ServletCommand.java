/*
 * Base for the commands the front servlet runs: subclasses implement execute(), and this class
 * adds HTML error pages, string truncation, a timestamp format and logging of failed logins in
 * ACCESSLOG, where rows count attempts for an ip or user name.
 */
package braranex.xervlet;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ServletCommand is the abstract base class of all servlet commands; it
 * provides error output, string and logging utilities
 *
 */
public abstract class ServletCommand
{
    /**
     * Nothing in this class assigns it; it must be set before showError(String) or
     * closePrintWriter() is used.
     */
    public PrintWriter out;

    public void closePrintWriter()
    {
    out.close();
    }


    public ServletCommand()
    {

    }


    public abstract void execute(HttpServletRequest req, HttpServletResponse res)
        throws Exception;


    /**
     * Truncates str to at most len characters.
     */
    public String setLen(String str, int len) throws Exception
    {
            String name = str;
            // Shorter strings come back unchanged and a null string throws. Example:
            // setLen("abcdef", 3) gives "abc".
            if (str.length() > len)
                name = str.substring(0, len);
        return name;
    }

    /**
     * message is written as given, so it may carry markup such as <br>.
     */
    public void showError(String message)
    {
    out.println("<html><head><title></title></head><body>");
    out.println("<center><h3><font color=red>"
                + message + "</font></h3></center>");
    out.println("</body</html>");
    }

    /**
     * Same page on a given writer, for callers that do not use out.
     */
    public void showError(String message, PrintWriter toOut)
    {
    toOut.println("<html><head><title></title></head><body>");
    toOut.println("<center><h3><font color=red>"
                + message + "</font></h3></center>");
    toOut.println("</body</html>");
    }

    /**
     * Shows the login error page and records the failed attempt in ACCESSLOG
     */
    public void logHack(ServletSettings settings, String username,
            String password)
    {
    // Writer, statement and request come from the session settings, so they must be stored there
    // first.
    PrintWriter tout = settings.getWriter();
    Statement stmt = null;
    String qry = "";
    try
    {
        stmt = settings.getStatement();
        HtmlParser hp = new HtmlParser(
            "/usr/local/beans/vcm/html/loginError.htm");
        String ip = settings.getRequest().getRemoteAddr();
        String server = settings.getRequest().getRemoteHost();
        hp.addElement("IPADDRESS", ip);
        hp.addElement("SERVER", server);
        // The page is written before any database work, so it appears even if logging fails.
        tout.println(hp.alterPage());
        String safeUsername = username == null ? null : username.replace("'", "''");
        String safeServer = server == null ? null : server.replace("'", "''");
        // Only the first matching row's count is read, and every row matching the ip or user name
        // then gets that count plus one. Example: rows at 2 and 5 where 2 comes first both become
        // 3.
        qry = "Select attempts from ACCESSLOG where ip = "
            + '\'' + ip + '\'' + " or username = "
            + '\'' + safeUsername + '\'';
        ResultSet rs = stmt.executeQuery(qry);
        if (rs.next())
        {
            int attempts = rs.getInt("attempts");
            attempts++;
            rs.close();
            // the same rows the select counted: this ip or this user name
            qry = "update ACCESSLOG "
                + " set attempts = ?, TIMESTAMP = TO_DATE(?,'MM/DD/YYYY HH24:MI:SS') where ip = ? or username = ?";
            PreparedStatement ps = stmt.getConnection().prepareStatement(qry);
            ps.setInt(1, attempts);
            ps.setString(2, getTimeStamp());
            ps.setString(3, ip);
            ps.setString(4, username);
            ps.executeUpdate();
            ps.close();
        }
        else
        {
            rs.close();
            // No attempts value is given, so a new row starts with whatever the table defines.
            qry = "insert into ACCESSLOG"
                + " (ip,server,username,timestamp) values("
                + '\'' + ip + "'"
                + ",'" + safeServer + "'"
                + ",'" + safeUsername + "'"
                + ", TO_DATE('" + getTimeStamp()
                + "','MM/DD/YYYY HH24:MI:SS'))";
            stmt.executeUpdate(qry);
        }
        rs.close();
    }
       catch( Exception e )
    {
    showError("MAJOR ERROR: " + HtmlParser.escapeHtml(e.toString()) +"<br>SQL: " + HtmlParser.escapeHtml(qry), tout);
    }
    }

    public String getTimeStamp()
    {
    // MM/DD/YYYY HH24:MI:SS
    Calendar gc = Calendar.getInstance();
    // Calendar months start at 0, hence the + 1. No field is zero-padded, so 9:05:07 is written
    // 9:5:7.
    String ts = (gc.get(Calendar.MONTH) + 1) + "/" +
        gc.get(Calendar.DAY_OF_MONTH) + "/" + gc.get(Calendar.YEAR);
    ts += " " + gc.get(Calendar.HOUR_OF_DAY) + ":" + gc.get(Calendar.MINUTE) + ":" + gc.get(Calendar.SECOND);
    return ts;
    }
}

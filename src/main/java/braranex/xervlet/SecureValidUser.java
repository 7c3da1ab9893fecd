/*
 * Checks access before a command's own work: the command key from PARAMS and the session's user id
 * decide whether valid(), invalid() or an error page follows. The commdynmenu and commLogOut keys
 * pass without a lookup, a menuid parameter is checked against the user's roles through the
 * submenu table, and without one checkSubMenuAccess() matches the command to a submenu link.
 */
package braranex.xervlet;

import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class SecureValidUser  extends DataXervlet
{
    public SecureValidUser()
    {
    }

    /**
     * Runs when access is granted and the session has a user id.
     */
    public abstract void valid( HttpServletRequest req, HttpServletResponse res );
    /**
     * Runs when access is granted but no user id is stored.
     */
    public abstract void invalid( HttpServletRequest req, HttpServletResponse res );

    public void initialize(HttpServletRequest request, HttpServletResponse response)
    {
    try
    {
    boolean userAccess = false;
    try
    {
    System.out.println("Loading user security");
    // With no stored command key the equals call throws, and the security manager error is shown.
    String commandKey = (String)params.get("$COMMAND%KEY$");
    if ( commandKey.equals("commdynmenu") || commandKey.equals("commLogOut") )
    {
        System.out.println("Skipping login/logout commands");
        userAccess = true;
    }
    else
    {
    String id = null;
    try
    {
        // menuid is optional; if absent the exception is printed and the link check decides
        // instead.
        id = ((String[])params.get("menuid"))[0];
        System.out.println("MenuID: " + id);
    }
       catch( Exception e )
    {
        System.out.println("This should be here");
    }

    if ( id == null )
    {
       userAccess = checkSubMenuAccess();
    }
    else
    {
    // Granted when a current submenu row under this menu has an id equal to one of the user's
    // current role ids; a non-numeric menuid throws to the error handler.
    String qry = "select menuid from submenu where submenuid in " +
    "(select roleid from userroles where userid = " +
    iniHash.getUserID() +  " and oldentry = 1) and menuid = " + Long.parseLong(id.trim()) + " and oldentry = 1";
    ResultSet rs = stmt.executeQuery( qry );
    if ( rs.next() )
        userAccess = true;
    }
    }
    System.out.println("USERACCESS: " + userAccess);
        if ( userAccess )
    {
        try
        {
            if ( iniHash == null )
                System.out.println("INIHASH IS NULL");
            if ( iniHash.getUserID() != null )
            {
                res.setContentType("text/html");
                valid( req, res );
            }
            else
            {
                System.out.println("USERID HAS RETURNED NULL" );
                invalid( request, response );
            }
        }
        catch( Exception ex )
        {
            showError("User session has been invalidated");
        }
    }
    else
    {
      System.out.println("Access denied\nLogging hack attempt, sending email to all administrators");
      showError("Access denied<br>Logging hack attempt, sending email to all administrators");
    }
    }
       catch( Exception e )
    {
         showError("Error accessing security manager: " + e );
    }
    }
        catch( Exception e )
    {
        showError("User session has been invalidated");

    }
 }

/**
 * Takes the first submenu row whose link text begins with the servlet link for this command key,
 * then grants access only if the user holds that row's id as a current role; no link, no role or
 * any error gives false. Example: key commSave matches links whose text continues with ?commSave=
 * and then anything.
 */
public boolean checkSubMenuAccess()
{
    boolean access = false;

    try
    {
        String cmd = (String)params.get("$COMMAND%KEY$");
        String checkLinkQuery = "select submenuid from submenu where submenu like " +
            "'<a href=\"/servlet/VaultCash?" + (cmd == null ? null : cmd.replace("'", "''"))
            + "=%'";

        ResultSet rs = stmt.executeQuery( checkLinkQuery );
        if ( rs.next() )
        {
            int roleid = rs.getInt("submenuid");
            System.out.println("Link ID: " + roleid );
            System.out.println("UserID: " + iniHash.getUserID() );
            rs.close();
            String getUserRole = "select userid from userroles where userid = " +
                iniHash.getUserID() + " and roleid = " + roleid + " and oldentry = 1";
            rs = stmt.executeQuery( getUserRole );
            if ( rs.next() )
                access = true;
            rs.close();
        }
        else
        {
            System.out.println("NO link found");
        }
    }
    catch( Exception e )
    {
        System.out.println("Access denied: " + e );
    }

    return access;
}
}

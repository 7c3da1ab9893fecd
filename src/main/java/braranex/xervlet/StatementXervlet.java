/*
 * Prepares database access before handing over to the subclass's sequence(). It reads the session
 * settings stored under INIHASH and, when serversettings connecttodb is true, opens new primary
 * and secondary connections, storing them in the session so the next request's replacements close
 * these. sequence() runs even when getting the data sources fails.
 */
package braranex.xervlet;

import java.sql.Connection;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

public abstract class StatementXervlet extends ServletCommand
{
    public ServletSettings iniHash;

    public HttpSession session;

    /**
     * Starts as the statement stored in the session and is replaced when connecttodb is on.
     */
    public Statement stmt;

    private MultipartRequest multi;

    private InitialContext ic;

    public StatementXervlet()
    {
    }

    public abstract void sequence( HttpServletRequest req, HttpServletResponse res );

    public void execute( HttpServletRequest req, HttpServletResponse res)
    {
    try
    {
        session = req.getSession(true);
        // Needs INIHASH from the front servlet; without it the next line throws and only the error
        // page is shown.
        iniHash = (ServletSettings)session.getAttribute("INIHASH");
        stmt = iniHash.getStatement();
        TagReader tReader = iniHash.getTags();
        try
        {
            // connecttodb counts as true only for "true" in any case; any other value leaves the
            // stored statement in use.
            if ( new Boolean( tReader.getTagValue("serversettings", "connecttodb" ) ).booleanValue() )
            {
                InitialContext context = new InitialContext();
                DataSource ds = (DataSource)context.lookup( tReader.getTagValue("JNDI", "DATASOURCE") );
                Connection connection = ds.getConnection();
                // setConnection closes the connection of the last request
                iniHash.setConnection( connection );
                stmt = connection.createStatement();
                iniHash.setStatement( stmt );
                try
                {
                    // The secondary source is optional: if it fails, the previous SQLSRVCON and
                    // SQLSRVSTMT stay.
                    DataSource sqlsrvds = (DataSource)context.lookup( tReader.getTagValue("JNDI", "SECONDARY") );
                    Connection otherConn = sqlsrvds.getConnection();
                    // the secondary connection of the last request is replaced, so it is closed
                    try
                    {
                        ((Connection)iniHash.get( "SQLSRVCON" )).close();
                    }
                    catch( Exception x )
                    {
                    }
                    iniHash.put( "SQLSRVSTMT", otherConn.createStatement() );
                    iniHash.put( "SQLSRVCON", otherConn );
                }
                catch( Exception x )
                {
                }
            }
        }
        catch( Exception ex )
        {
            System.out.println("System failed to obtain data-sources");
            ex.printStackTrace();
        }
        sequence( req, res );
    }
       catch( Exception e )
    {
        showError("An error has occured initializing StatementXervlet<br>" + e.toString() );
    }
    }
}

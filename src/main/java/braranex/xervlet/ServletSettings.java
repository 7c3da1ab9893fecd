/*
 * Gives a typed view over an HTTP session: each getter and setter reads or writes one session
 * attribute under a fixed key, so the object holds only the session. Connections given to
 * setConnection or putAltStatement are paired with a Closer stored under its own key; when that
 * attribute is replaced, removed or dropped with the session, the container calls valueUnbound and
 * the connection is closed. Storing null through setAttribute removes the attribute, as the
 * servlet API defines.
 */
package braranex.xervlet;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class ServletSettings
{

    /**
     * The only state; every value lives in the session and lasts as long as it does, so two
     * instances over one session see the same values.
     */
    private final HttpSession session;

    public void remove(String hashName)
    {
        session.removeAttribute( hashName );
    }

    /**
     * Returns null for an absent key, as do getParam() and the object getters.
     */
    public Object get(String hashName)
    {
        return session.getAttribute( hashName );
    }

    public void put( String name, Object obj)
    {
        session.setAttribute( name, obj );
    }

    public void setWriter( PrintWriter writer )
    {
        session.setAttribute("$PrintWriter$", writer );
    }

    public PrintWriter getWriter()
    {
        return (PrintWriter)session.getAttribute("$PrintWriter$");
    }

    public Object getParam( String name )
    {
        return session.getAttribute( name );
    }

    public void setResponse( HttpServletResponse res )
    {
        // Kept until replaced; SecureBaseServlet stores it only when it sets up the session
        // settings.
        session.setAttribute("$HttpServletResponse$", res );
    }

    public HttpServletResponse getResponse()
    {
        return (HttpServletResponse)session.getAttribute("$HttpServletResponse$");
    }

    public void setRequest( HttpServletRequest req )
    {
        session.setAttribute("$HttpServletRequest$", req );
    }

    public HttpServletRequest getRequest()
    {
        return (HttpServletRequest)session.getAttribute("$HttpServletRequest$");
    }

    public void setTags( TagReader tags )
    {
        // SecureBaseServlet replaces it after a settings reload.
        session.setAttribute("$TagReader$", tags );
    }

    public TagReader getTags()
    {
        return (TagReader)session.getAttribute("$TagReader$");
    }

    /**
     * The connection is closed when the session ends or another connection is set
     */
    public void setConnection( Connection conn )
    {
        // Storing the same connection again keeps the current closer. A different one replaces the
        // closer attribute, and unbinding the old closer closes the old connection:
        // setConnection(a) then setConnection(b) closes a.
        if ( conn != getConnection() )
            session.setAttribute("$CLOSE%Connection$", new Closer( conn ) );
        // Stored after the comparison above, which needs the previous value.
        session.setAttribute("$Connection$", conn );
    }

    public Connection getConnection()
    {
        return (Connection)session.getAttribute("$Connection$");
    }

    public void setStatement( Statement stmt )
    {
        session.setAttribute("$Statement$", stmt );
    }

    public Statement getStatement()
    {
        return (Statement)session.getAttribute("$Statement$");
    }

    public void setUserID( String userid )
    {
        session.setAttribute("$UserId$", userid );
    }

    public void setUserID( int userid )
    {
        // Int overloads store the decimal string, so getUserID() has one type: setUserID(42) reads
        // back as "42".
        session.setAttribute("$UserId$", new Integer( userid ).toString() );
    }

    public String getUserID()
    {
        return (String)session.getAttribute("$UserId$");
    }

    public void setGroupID( String groupid )
    {
        session.setAttribute("$GroupID$", groupid );
    }

    public void setGroupID( int groupid )
    {
        session.setAttribute("$GroupID$", new Integer( groupid ).toString() );
    }

    public String getGroupID()
    {
        return (String)session.getAttribute("$GroupID$");
    }

        public void setCustomerID( String customerID )
    {
        session.setAttribute("$CustomerID$", customerID );
    }

    public void setCustomerID( int customerID )
    {
        session.setAttribute("$CustomerID$", new Integer( customerID ).toString() );
    }

    public String getCustomerID()
    {
        return (String)session.getAttribute("$CustomerID$");
    }

        public LogManager getLogManager()
    {
        return (LogManager)session.getAttribute("$LOG%MANAGER$");
    }

        public void setLogManager( LogManager logMan )
    {
        session.setAttribute("$LOG%MANAGER$", logMan );
    }

    public String getProjectName()
    {
        return (String)session.getAttribute("$PROJECT%NAME");
    }

        public void setProjectName( String projectName )
    {
        session.setAttribute("$PROJECT%NAME", projectName );
    }

    public String getProjectID()
    {
        return (String)session.getAttribute("$PROJECT%UNIQ%ID");
    }

    public void setProjectID( String projectID )
    {
        session.setAttribute("$PROJECT%UNIQ%ID", projectID );
    }

    public boolean getUseSecure()
    {
        // Unboxing throws a NullPointerException if setUseSecure was never called.
        return ((Boolean)session.getAttribute("$PROJECT%USE%SECURE")).booleanValue();
    }

    public void setUseSecure( boolean useSecure )
    {
        session.setAttribute("$PROJECT%USE%SECURE", new Boolean(useSecure));
    }

    public ObjectOutputStream getObjectOutput()
    {
        return (ObjectOutputStream)session.getAttribute("$OBJECT%OUTPUT%STREAM");
    }

    public void setObjectOutput( ObjectOutputStream oos )
    {
        session.setAttribute("$OBJECT%OUTPUT%STREAM", oos );
    }

    public ObjectInputStream getObjectInput()
    {
        return (ObjectInputStream)session.getAttribute("$OBJECT%INPUT%STREAM");
    }

    public void setObjectInput( ObjectInputStream ois )
    {
        session.setAttribute("$OBJECT%INPUT%STREAM", ois );
    }

    public UserProfile getUserProfile()
    {
        return (UserProfile)session.getAttribute("$USER%PROFILE$");
    }

    public void setUserProfile( UserProfile userProfile )
    {
        session.setAttribute("$USER%PROFILE$", userProfile );
    }

    public void setFileSize( int maxFileSize )
    {
        session.setAttribute("$MAX%FILE%SIZE$", new Integer( maxFileSize ));
    }

    public int getFileSize()
    {
        // Throws a NullPointerException if setFileSize was never called.
        return ((Integer)session.getAttribute("$MAX%FILE%SIZE$")).intValue();
    }

    public void setFileDir( String fileDir )
    {
        // A null directory is ignored, so the previous one stays.
        if (fileDir != null)
            session.setAttribute("$FILE%SAVE%DIR$", fileDir );
    }

    public String getFileDir()
    {
        return (String)session.getAttribute("$FILE%SAVE%DIR$");
    }

    public MultipartRequest getMultipartRequest()
    {
        return (MultipartRequest)session.getAttribute("$MULTIPART%REQUEST$");
    }

    public void setMultipartRequest( MultipartRequest multi )
    {
        session.setAttribute("$MULTIPART%REQUEST$", multi );
    }

    /**
     * The statement's connection is closed when the session ends or another statement is put
     */
    public void putAltStatement( String dbName, Statement stmt )
    {
        // A null statement changes nothing. Each dbName has its own pair of keys, for example DB
        // gives $ALT%CONNECTION%DB$ and $CLOSE%ALT%CONNECTION%DB$, so storing a new statement
        // under a name closes the connection of the earlier one; if getConnection() throws, the
        // earlier closer stays.
        if ( stmt != null )
        {
            try
            {
                session.setAttribute("$CLOSE%ALT%CONNECTION%" + dbName + '$', new Closer( stmt.getConnection() ) );
            }
            catch( Exception e )
            {
            }
            session.setAttribute("$ALT%CONNECTION%" + dbName + '$', stmt );
        }
    }

    public Statement getAltStatement( String dbName )
    {
        return (Statement)session.getAttribute("$ALT%CONNECTION%" + dbName + '$' );
    }

    public String getCustomerJNDI()
    {
    return (String)session.getAttribute("$%JNDI%$");
    }

    public void setCustomerJNDI( String jndiName )
    {
    session.setAttribute("$%JNDI%$", jndiName );
    }


    public ServletSettings( HttpSession session )
    {
        // The session must not be null, since every method uses it.
        this.session = session;
    }

    /**
     * Closes a connection of the session when it is unbound from the session
     */
    private static class Closer implements HttpSessionBindingListener
    {
        /**
         * Closed when this Closer leaves the session.
         */
        private final Connection conn;

        Closer( Connection conn )
        {
            this.conn = conn;
        }

        public void valueBound( HttpSessionBindingEvent event )
        {
        }

        /**
         * Runs when the attribute is replaced, removed or the session ends; close failures,
         * including a null connection, are ignored.
         */
        public void valueUnbound( HttpSessionBindingEvent event )
        {
            try
            {
                conn.close();
            }
            catch( Exception e )
            {
            }
        }
    }

}

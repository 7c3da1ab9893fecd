package braranex.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This class has the opportunity to wrap the most primative database commands
 * by returning a database connection object.
 *
 * It implements the interface "ConnectionInterface" so that it can be used
 * polymorphically with the other connection classes.
 */
public class SQLSrvCon implements ConnectionInterface{
	private Connection sqlSrvConn;
  private String DRIVER, URL, USERNAME, PASSWORD, DATABASE, CONNECTION, SERVER, PORT;

  /**
   * Returns an open connection to the specified SQLServer Database, creating
   * it on the first call and after a close, and reusing it otherwise.
   *
   * @param server the database server
   * @param port the database port
   * @param database the database name
   * @param username the database user
   * @param password the database password
   *
   * @exception Exception - if the driver cannot be loaded or the connection fails.
   *
   * @return Connection - the open connection.
   */
  public Connection getConn(String server,
                            String port,
                            String database,
                            String username,
                            String password) throws Exception {
    // These are recorded for toString on every call, including calls that return the cached
    // connection.
    USERNAME = username;
    PASSWORD = password;
    SERVER = server;
    PORT = port;
    DATABASE = database;
		// The properties are built on every call but used only when no connection exists yet.
		Properties prop = new Properties();
		prop.put("user", username);
		prop.put("password", password);
		// The server property packs database, host and port, e.g. db@h:1433.
		prop.put("server", new StringBuffer()
                                    .append(database)
                                    .append('@')
                                    .append(server)
                                    .append(':')
                                    .append(port).toString());

		// The first call and a call after a close connect. Later calls return the same open
		// connection whatever arguments they pass.
		if(sqlSrvConn == null || sqlSrvConn.isClosed()){
			// Calls the driver instance directly instead of going through DriverManager, so the
			// properties reach it as given.
			Driver d = (Driver)Class.forName("weblogic.jdbc.mssqlserver4.Driver").newInstance();
			// This URL names no host. Server, user and password come only from prop.
			sqlSrvConn = d.connect("jdbc:weblogic:mssqlserver4", prop);
		}

		return sqlSrvConn;
	}
  /**
   * The method closes the database connection if it is not null and returns
   *
   * @exception SQLException  - if closing the connection fails.
   */
	public void closeConn() throws SQLException {
    // Does nothing before the first getConn.
    if(sqlSrvConn != null){
		  sqlSrvConn.close();
    }
	}
  /**
   * The print pretty version of this connection / driver class.
   *
   * @return String - the string summary of the connection parameters.
   */
  public String toString(){

    // Before the first getConn, sqlSrvConn is null, and the catch returns the NullPointerException
    // text instead of the summary.
    String summary = null;
    try{
   	 	summary = new StringBuffer().append("User: ").append(USERNAME)
                    .append("::Password: ")
                    .append("****")
                    .append("::Database: ")
                    .append(DATABASE)
                    .append("::Server: ")
                    .append(SERVER)
                    .append("::Port: ")
                    .append(PORT)
                    .append("::Driver: ")
                    .append(DRIVER)
                    .append("\n::Connection opened: ")
                    .append(!sqlSrvConn.isClosed())
                    .toString();
    }catch(Exception e){
  	 	summary = e.toString();
    }
  	return summary;
  }

  /**
   * Sets the initial field values.
   */
  private void init(){
    // getConn repeats this class name itself, so keep the two in step.
    DRIVER = "weblogic.jdbc.mssqlserver4.Driver";
    URL = "jdbc:weblogic:mssqlserver4:";
  }
  public SQLSrvCon() {
		init();
	}
}

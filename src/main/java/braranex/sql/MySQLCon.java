package braranex.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This class has the opportunity to wrap the most primative database commands
 * by returning a database connection object.
 *
 * It implements the interface "ConnectionInterface" so that it can be used
 * polymorphically with the other connection classes.
 */
public class MySQLCon implements ConnectionInterface{
	private Connection connection;
  private String DRIVER, USERNAME, PASSWORD, DATABASE, CONNECTION, SERVER, PORT;

  /**
   * Returns an open connection to a MySQL database, creating it on the
   * first call and after a close, and reusing it otherwise.
   *
   * @param server the database server
   * @param port the database port
   * @param database the database name
   * @param username the database user
   * @param password the database password
   *
   * @exception Exception - that no one foresaw! Catch it and fail gracefully hopefully.
   *
   * @return Connection - a valid connection object.
   */
  public Connection getConn(String server, String port, String database,    
                              String username, String password) throws Exception {
    // These fields record the latest arguments even when the cached connection is returned
    // unchanged.
    USERNAME = username;
    PASSWORD = password;
    SERVER = server;
    PORT = port;
    DATABASE = database;
		// Connects on the first call and after a close. Later calls reuse the open connection and
		// ignore their arguments.
		if(connection == null || connection.isClosed()){
      Class.forName("com.mysql.jdbc.Driver").newInstance();
			// Logs the same URL as below, except that the password is masked as ****.
			System.out.println(new StringBuffer()
                .append("jdbc:mysql://")
                .append(server)
                .append(':')
                .append(port)
                .append('/')
                .append(database)
                .append("?user=")
                .append(username)
                .append("&password=")
                .append("****").toString());
			connection = DriverManager.getConnection(
                (new StringBuffer())
                .append("jdbc:mysql://")
                .append(server)
                .append(':')
                .append(port)
                .append('/')
                .append(database)
                .append("?user=")
                .append(username)
                .append("&password=")
                .append(password).toString());
		}
		return connection;
	}

/**
 * Does nothing before the first getConn.
 */
public void close() throws SQLException{
  if(connection != null){
	connection.close();
  }
}

public String toString(){

  // Before the first getConn, connection.isClosed() throws NullPointerException, and the catch
  // returns that exception's text instead of the summary.
  String summary = null;
  try{
  	 // The summary masks the password as ****.
  	 summary = (new StringBuffer())
        .append("User: ").append(USERNAME)
        .append("\nPassword: ").append("****")
        .append("\nDatabase: ").append(DATABASE)
        .append("\nServer: ").append(SERVER)
        .append("\nPort: ").append(PORT)
        .append("\nDriver: ").append(DRIVER)
        .append("\nConnection opened: ").append(!connection.isClosed())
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
  // Only toString reads DRIVER. getConn names the driver class itself, so keep the two in step.
  DRIVER = "com.mysql.jdbc.Driver";
}
/**
 * The one and only constructor for the class MySQLCon.
 */
public MySQLCon() {
	init();
}
}

package braranex.sql;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * This class is a connection class to return a connection to the specified
 * database. The specific information is passed to the method to connect to.
 */
public class InformixConn {

	private Connection myconn;
  private String connectionURL;
  /**
   * This method returns a live connection to an Informix database.
   *
   * @param THOST - the Informix host parameter.
   * @param TPORT - the Informix port parameter.
   * @param TDB - the Informix database parameter.
   * @param TSER - the Informix server parameter.
   * @param TUSR - the Informix username parameter.
   * @param TPWD - the Informix password parameter.
   *
   * @exception Exception - errors that aren't able to be taken care of.
   *
   * @return Connection - a live connection to an Informix database.
   */
	public Connection getConn(String THOST,
                            String TPORT,
                            String TDB,
                            String TSER,
                            String TUSR,
                            String TPWD) throws Exception {

		// Unlike the caching classes, this opens a new connection on every call.
		Class.forName("com.informix.jdbc.IfxDriver");
    connectionURL = new StringBuffer()
                .append("jdbc:informix-sqli://")
                .append(THOST)
                .append(':')
                .append(TPORT)
                .append('/')
                .append(TDB)
                .append(":INFORMIXSERVER=")
                .append(TSER)
                .append(";user=")
                .append(TUSR)
                .append(";password=")
                .append(TPWD)
                .toString();

		// Replaces myconn, so closeConn reaches only the connection from the latest call.
		myconn = DriverManager.getConnection(connectionURL);

		return myconn;
	}

  /**
   * Returns the URL used for the last connection.
   *
   * @return String - the string URL connection parameter.
   */
  public String getConnectionURL() {
    // Null before the first getConn. The value includes the password.
    return connectionURL;
  }
  /**
   * Calling this method closes the database connection; errors are printed.
   */
	public void closeConn() {
		// Before any getConn, myconn is null. The NullPointerException is caught and printed like
		// any other close error.
		try {
			myconn.close();
    } catch(Exception e) {
    	System.out.println(new StringBuffer()
      		.append("ERROR_CLOSING_CONNECTION: ")
          .append(e).toString());
    }
  }
}

package braranex.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This class is a connection class to return a connection to the specified
 * database. The specific information is passed to the method to connect to.
 */
public class DynamicConnection {
	private Connection dynCon;
  private String DRIVER, URL, USERNAME;

  /**
   * This method should be called to receive a valid database connection.
   *
   * @param DB - the driver class name.
   * @param URL - database connection paramater.
   * @param UID - database connection paramater.
   * @param PWD - database connection paramater.
   *
   * @exception Exception - errors that hopefully aren't caught.
   *
   * @return Connection - a valid database connection.
   */
  public Connection getConn(String DB, String URL, String UID, String PWD)throws Exception {
    // These fields are set on every call, even when the cached connection is returned, so toString
    // shows the latest arguments rather than those the connection was opened with.
    DRIVER = DB;
    this.URL = URL;
    USERNAME = UID;
    // The first call and a call after a close connect. Later calls return that open connection
    // whatever arguments they pass.
    if(dynCon == null || dynCon.isClosed()) {
      // Loading the driver class by name lets DriverManager find the driver.
      Class.forName(DB).newInstance();
			dynCon = DriverManager.getConnection(URL, UID, PWD);
		}
		return dynCon;
	}
  /**
   * This method closes the connection if there was one established.
   *
   * @exception SQLException - the errors that couldn't be taken care of.
   */
	public void closeConn() throws SQLException {
    // Does nothing when getConn was never called.
    if(dynCon != null){
			dynCon.close();
		}
	}

  /**
   * Returns the driver, URL and user name for debugging purposes.
   *
   * @return String - returns basic database connection information.
   */
 	public String toString() {
    return (new StringBuffer())
            .append("Driver: ")
            .append(DRIVER)
            .append(" URL: ")
            .append(URL)
            .append(" USERNAME: ")
            .append(USERNAME)
            .toString();
  }
}

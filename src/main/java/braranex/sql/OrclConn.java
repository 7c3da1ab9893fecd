package braranex.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This class is a connection class to return a connection to the specified
 * database. The specific information is passed to the method to connect to.
 */
public class OrclConn implements ConnectionInterface{

  private Connection CurrConn;
  /**
   * Returns a new connection to an Oracle database using a connection string
   * of the form 'jdbc:oracle:thin:uid/pwd@host:port:dbname'.
   *
   * @param host - the database host.
   * @param port - the database port.
   * @param dbname - the database SID.
   * @param uid - the userid for the connection to access the database with.
   * @param pwd - the password for the connection to access the database with.
   *
   * @exception Exception - if the driver is not in the classpath or the connection fails.
   *
   * @return Connection - a live database connection.
   */
  public Connection getConn(String host, String port, String dbname, String uid, String pwd)
                                                          throws Exception {
    // Each call opens a new connection and replaces CurrConn, so closeConn closes only the latest
    // one.
    Class.forName("oracle.jdbc.OracleDriver");
    // User u, password p, host h, port 1521 and SID orcl give jdbc:oracle:thin:u/p@h:1521:orcl.
    CurrConn = DriverManager.getConnection(
    	new StringBuffer("jdbc:oracle:thin:")
          .append(uid).append('/')
          .append(pwd).append('@')
          .append(host).append(':')
          .append(port).append(':')
          .append(dbname)
          .toString());

    return CurrConn;
  }


  /**
   * Throws NullPointerException if getConn was never called.
   */
  public void closeConn() throws SQLException {
    CurrConn.close();
  }
}

package braranex.sql;

import java.sql.Connection;

/**
 * The generic interface for a database connection class that wraps
 * relevant connection commands.
 *
 * Writing this class as an interface will allow a polymorphic call
 * for several different database types.
 *
 */
public interface ConnectionInterface {
  /**
   * Every implementation takes its arguments in this order: host, port, database, user, password.
   */
  public Connection getConn(String host,
               String port,
               String db,
               String uid,
               String pwd) throws Exception;
}

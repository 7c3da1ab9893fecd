package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import stubdriver.HandOnDriver;

/**
 * STAND-IN for the Oracle thin driver, which can't be had here: takes OrclConn's
 * jdbc:oracle:thin:uid/pwd@host:port:sid and hands the connection on to PostgreSQL at that host
 * and port, with the SID as the database.
 */
public class OracleDriver extends HandOnDriver {

    private static final String PREFIX = "jdbc:oracle:thin:";

    static {
        register(new OracleDriver());
    }

    public OracleDriver() {
        super(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String rest = url.substring(PREFIX.length());
        int at = rest.lastIndexOf('@');
        int slash = rest.indexOf('/');
        String[] address = rest.substring(at + 1).split(":");
        if (slash == -1 || slash > at || address.length != 3)
            throw new SQLException("Invalid Oracle URL: " + url);
        return handOn(address[0], address[1], address[2], rest.substring(0, slash), rest.substring(slash + 1, at));
    }
}

package weblogic.jdbc.mssqlserver4;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import stubdriver.HandOnDriver;

/**
 * STAND-IN for the WebLogic SQL Server driver, which no registry serves: SQLSrvCon calls
 * connect("jdbc:weblogic:mssqlserver4", props) with user, password and server db@host:port; the
 * connection is handed on to PostgreSQL at that host, port and database.
 */
public class Driver extends HandOnDriver {

    private static final String PREFIX = "jdbc:weblogic:mssqlserver4";

    static {
        register(new Driver());
    }

    public Driver() {
        super(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String server = info.getProperty("server");
        int at = server == null ? -1 : server.lastIndexOf('@');
        int colon = server == null ? -1 : server.lastIndexOf(':');
        if (at == -1 || colon < at)
            throw new SQLException("Invalid server property: " + server);
        return handOn(server.substring(at + 1, colon), server.substring(colon + 1),
                server.substring(0, at), info.getProperty("user"), info.getProperty("password"));
    }
}

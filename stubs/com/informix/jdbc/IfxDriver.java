package com.informix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import stubdriver.HandOnDriver;

/**
 * STAND-IN for the Informix JDBC driver, which can't be had here: takes InformixConn's
 * jdbc:informix-sqli://host:port/db:INFORMIXSERVER=s;user=u;password=p and hands the connection
 * on to PostgreSQL at that host, port and database. The Informix server name is not used.
 */
public class IfxDriver extends HandOnDriver {

    private static final String PREFIX = "jdbc:informix-sqli://";

    static {
        register(new IfxDriver());
    }

    public IfxDriver() {
        super(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String rest = url.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        int colon = rest.indexOf(':', slash);
        if (slash == -1 || colon == -1 || rest.indexOf(':') > slash)
            throw new SQLException("Invalid Informix URL: " + url);
        String[] address = rest.substring(0, slash).split(":");
        Properties settings = new Properties();
        String[] pairs = rest.substring(colon + 1).split(";");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0)
                settings.setProperty(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
        }
        return handOn(address[0], address[1], rest.substring(slash + 1, colon),
                settings.getProperty("user"), settings.getProperty("password"));
    }
}

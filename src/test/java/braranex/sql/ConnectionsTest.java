/*
 * Checks the connection wrappers against the live test servers. MySQLCon and DynamicConnection
 * open real connections and describe their settings through toString. OrclConn, InformixConn and
 * SQLSrvCon are all pointed at the PostgreSQL server and must read back the same seeded row. Host,
 * port, database and credentials come from Servers.
 */
package braranex.sql;

import static braranex.Servers.DB;
import static braranex.Servers.MY_HOST;
import static braranex.Servers.MY_PORT;
import static braranex.Servers.PASSWORD;
import static braranex.Servers.PG_HOST;
import static braranex.Servers.PG_PORT;
import static braranex.Servers.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;

import braranex.Servers;

public class ConnectionsTest {

    @Test
    public void mySQLConOpensOnceAndReusesTheConnection() throws Exception {
        MySQLCon con = new MySQLCon();
        // Before any connection exists, toString is expected to report a NullPointerException.
        assertTrue(con.toString().contains("NullPointerException"));
        Connection conn = con.getConn(MY_HOST, MY_PORT, DB, USER, PASSWORD);
        assertEquals("MySQL", conn.getMetaData().getDatabaseProductName());
        assertEquals("2", Servers.query(conn, "select 1 + 1"));
        // Once a connection is open, getConn ignores new arguments and returns the same object,
        // though toString then shows the newly passed server.
        assertSame(conn, con.getConn("elsewhere", "1", "none", "nobody", "none"));
        assertTrue(con.toString().contains("Server: elsewhere"));
        assertTrue(con.toString().contains("Connection opened: true"));
        // The password must never appear in the description.
        assertFalse(con.toString().contains("Password: " + PASSWORD));
        con.close();
        // After close the wrapper reports no open connection, and the next getConn opens a fresh
        // one.
        assertTrue(con.toString().contains("Connection opened: false"));
        assertEquals("2", Servers.query(con.getConn(MY_HOST, MY_PORT, DB, USER, PASSWORD), "select 1 + 1"));
    }

    @Test
    public void dynamicConnectionLoadsTheDriverByName() throws Exception {
        DynamicConnection dyn = new DynamicConnection();
        String url = "jdbc:postgresql://" + PG_HOST + ":" + PG_PORT + "/" + DB;
        Connection conn = dyn.getConn("org.postgresql.Driver", url, USER, PASSWORD);
        assertEquals("PostgreSQL", conn.getMetaData().getDatabaseProductName());
        // The exact toString format is checked, with the password left out.
        assertEquals("Driver: org.postgresql.Driver URL: " + url + " USERNAME: " + USER, dyn.toString());
        dyn.closeConn();
        assertTrue(conn.isClosed());
        // After closeConn, the same call must open a new connection rather than hand back the
        // closed one.
        assertFalse(dyn.getConn("org.postgresql.Driver", url, USER, PASSWORD).isClosed());
    }

    @Test
    public void vendorWrappersReachPostgresThroughTheirDrivers() throws Exception {
        // The seeded nextnum row gives every wrapper the same value, 7, to read back.
        Servers.schema(Servers.postgres(), "insert into nextnum values ('ORDER', 7)");
        String sql = "select nextnum from nextnum where type = 'ORDER'";

        OrclConn oracle = new OrclConn();
        assertEquals("7", Servers.query(oracle.getConn(PG_HOST, PG_PORT, DB, USER, PASSWORD), sql));
        oracle.closeConn();

        InformixConn informix = new InformixConn();
        assertEquals("7", Servers.query(informix.getConn(PG_HOST, PG_PORT, DB, "ifx1", USER, PASSWORD), sql));
        // The server name argument ifx1 must sit in the URL between the database and the user.
        assertTrue(informix.getConnectionURL().contains("/" + DB + ":INFORMIXSERVER=ifx1;user=" + USER));
        informix.closeConn();

        SQLSrvCon sqlServer = new SQLSrvCon();
        Connection conn = sqlServer.getConn(PG_HOST, PG_PORT, DB, USER, PASSWORD);
        assertEquals("7", Servers.query(conn, sql));
        // The reported driver is the named one, even though the connection actually reaches
        // PostgreSQL.
        assertTrue(sqlServer.toString().contains("Driver: weblogic.jdbc.mssqlserver4.Driver"));
        assertFalse(sqlServer.toString().contains("Password: " + PASSWORD));
        sqlServer.closeConn();
        assertTrue(conn.isClosed());
        assertEquals("7", Servers.query(sqlServer.getConn(PG_HOST, PG_PORT, DB, USER, PASSWORD), sql));
    }
}

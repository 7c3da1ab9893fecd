/*
 * Checks NextNum on PostgreSQL. It must return a type's stored number and advance that row, return
 * -1 for an unknown type without adding a row, and advance by the given step in the three-argument
 * form.
 */
package braranex.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import braranex.Servers;

public class NextNumTest {

    @Test
    public void nextNumReturnsTheStoredNumberAndSteps() throws Exception {
        Connection conn = Servers.postgres();
        Servers.schema(conn, "insert into nextnum values ('INV', 41)");
        Statement stmt = conn.createStatement();

        assertEquals(41, NextNum.getNextNum(stmt, "INV"));
        assertEquals("42", Servers.query(conn, "select nextnum from nextnum where type = 'INV'"));

        assertEquals(-1, NextNum.getNextNum(stmt, "NONE"));
        assertEquals("1", Servers.query(conn, "select count(*) from nextnum"));

        // The type with a trailing space still matches INV, and the row moves from 42 to 52.
        assertEquals(42, NextNum.getNextNum(stmt, "INV ", 10));
        assertEquals("52", Servers.query(conn, "select nextnum from nextnum where type = 'INV'"));
        conn.close();
    }
}

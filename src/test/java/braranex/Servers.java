/*
 * Gives the database tests their connection settings and shared helpers. Each setting is resolved
 * once when the class loads, and postgres, mariadb and postgresDataSource build connections from
 * those settings. schema rebuilds the tables of the xervlet.sql resource before a test inserts its
 * own rows, and query reads a single value back for assertions.
 */
package braranex;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * The test servers' settings (system properties, else environment variables, else the defaults
 * test.sh uses) and the loading of the main code's schema file.
 */
public class Servers {
    public static String setting(String name, String def) {
        // A system property wins over the environment variable of the same name; def is used only
        // when both are absent.
        String value = System.getProperty(name, System.getenv(name));
        return value == null ? def : value;
    }

    /**
     * These are set in static initializers, so a property changed after the class has loaded has
     * no effect.
     */
    public static final String PG_HOST = setting("XERVLET_PG_HOST", "127.0.0.1");
    public static final String PG_PORT = setting("XERVLET_PG_PORT", "5432");
    public static final String MY_HOST = setting("XERVLET_MY_HOST", "127.0.0.1");
    public static final String MY_PORT = setting("XERVLET_MY_PORT", "3306");
    public static final String DB = setting("XERVLET_DB", "xervlet_test");
    public static final String USER = setting("XERVLET_DB_USER", "xervlet");
    public static final String PASSWORD = setting("XERVLET_DB_PASSWORD", "xervlet");

    public static Connection postgres() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://" + PG_HOST + ":" + PG_PORT + "/" + DB, USER, PASSWORD);
    }

    public static Connection mariadb() throws Exception {
        // The MySQL driver is loaded by name so DriverManager can find it, and the URL turns SSL
        // off.
        Class.forName("com.mysql.jdbc.Driver");
        return DriverManager.getConnection("jdbc:mysql://" + MY_HOST + ":" + MY_PORT + "/" + DB + "?useSSL=false", USER, PASSWORD);
    }

    public static PGSimpleDataSource postgresDataSource() {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setServerNames(new String[] {PG_HOST});
        ds.setPortNumbers(new int[] {Integer.parseInt(PG_PORT)});
        ds.setDatabaseName(DB);
        ds.setUser(USER);
        ds.setPassword(PASSWORD);
        return ds;
    }

    /** Re-creates every table of src/main/resources/xervlet.sql, then runs the given statements. */
    public static void schema(Connection conn, String... rows) throws Exception {
        InputStream in = Servers.class.getResourceAsStream("/xervlet.sql");
        // The \A delimiter makes next() return the whole resource. "--" comments are stripped
        // first so that a semicolon inside a comment cannot split a statement.
        String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("--[^\n]*", "");
        in.close();
        Statement stmt = conn.createStatement();
        Pattern create = Pattern.compile("create table (\\w+)");
        // Only pieces containing "create table <name>" run, each right after its table is dropped,
        // so reruns start from empty tables and every other statement in the file is skipped.
        for (String s : sql.split(";")) {
            Matcher m = create.matcher(s);
            if (m.find()) {
                stmt.execute("drop table if exists " + m.group(1));
                stmt.execute(s);
            }
        }
        // Rows run after every table exists, in the order they are given.
        for (String row : rows)
            stmt.execute(row);
        stmt.close();
    }

    public static String query(Connection conn, String sql) throws Exception {
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        // Only the first column of the first row is read, as a string such as "2" for select 1 +
        // 1; no row yields null.
        String value = rs.next() ? rs.getString(1) : null;
        stmt.close();
        return value;
    }
}

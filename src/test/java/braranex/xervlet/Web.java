/*
 * Starts embedded Jetty with sessions on a free port, serving the given servlet at /x with its ini
 * path as the inifile init parameter, plus a page at /other. A static CookieManager installed as
 * the JVM default holds the session cookie for every request, including requests from other
 * threads and other Web instances, and newSession empties it. The static block binds two JNDI
 * names to PostgreSQL once per JVM. send performs each request and leaves the status and Location
 * header in public fields, for assertions.
 */
package braranex.xervlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import braranex.Servers;

/**
 * Serves one front servlet at /x from embedded Jetty with sessions, its ini file given as the
 * inifile init parameter, and another page at /other that only starts a session; asks them over
 * HTTP on localhost keeping the session cookie. A request with proto "https" is seen as https
 * (X-Forwarded-Proto).
 */
public class Web {
    /**
     * This is the JVM-wide default handler, so HttpURLConnection stores and sends cookies here
     * without the code handling them.
     */
    private static final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private final Server server;
    /**
     * Status and Location header of the last response, set by send.
     */
    public int code;
    public String location;
    /**
     * When this is not null, it is sent as X-Forwarded-Proto.
     */
    public String proto;
    /**
     * Selects which servlet send addresses: /x or /other.
     */
    public String path = "/x";

    static {
        CookieHandler.setDefault(cookies);
        try {
            // Both names point to PostgreSQL, so the secure and test-server servlets find their
            // data sources; a failure here aborts class initialization.
            new Resource("jdbc/vcmDS", Servers.postgresDataSource());
            new Resource("jdbc/isoApollo", Servers.postgresDataSource());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Web(Class<? extends Servlet> servlet, String iniFile) throws Exception {
        server = new Server();
        HttpConfiguration http = new HttpConfiguration();
        // This lets Jetty take the scheme from X-Forwarded-Proto, which is how proto "https"
        // reaches the servlet as https.
        http.addCustomizer(new ForwardedRequestCustomizer());
        // No port is set, so Jetty picks a free one; send reads it back from the connector.
        server.addConnector(new ServerConnector(server, new HttpConnectionFactory(http)));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The session cookie stays usable over plain http after an https-forwarded request.
        context.getSessionHandler().setSecureRequestOnly(false);
        context.addServlet(OtherPage.class, "/other");
        ServletHolder holder = context.addServlet(servlet, "/x");
        holder.setInitParameter("inifile", iniFile);
        server.setHandler(context);
        server.start();
        // Clears cookies left over from an earlier server in the same JVM.
        newSession();
    }

    public static String file(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        // Writes the text as ISO-8859-1 and overwrites any existing file.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
        return file.getPath();
    }

    public void newSession() {
        cookies.getCookieStore().removeAll();
    }

    public List<HttpCookie> session() {
        // A copy, so a later newSession doesn't empty the list returned here.
        return new ArrayList<HttpCookie>(cookies.getCookieStore().getCookies());
    }

    public void resume(List<HttpCookie> session) throws Exception {
        newSession();
        for (HttpCookie cookie : session)
            cookies.getCookieStore().add(new URI("http://127.0.0.1/"), cookie);
    }

    /** Sends first, then second 0.3 s later while the first still runs; returns both pages. */
    public String[] overlapping(final String first, String second) throws Exception {
        // The thread writes pages[0]; join makes that write visible before return, and a failure
        // of the first request becomes its text.
        final String[] pages = new String[2];
        Thread thread = new Thread() {
            public void run() {
                try {
                    pages[0] = get(first);
                } catch (Exception e) {
                    pages[0] = e.toString();
                }
            }
        };
        thread.start();
        Thread.sleep(300);
        pages[1] = get(second);
        thread.join();
        return pages;
    }

    public String get(String query) throws Exception {
        return send(query, null, null);
    }

    public String send(String query, String contentType, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:"
                + ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort()
                + path + "?" + query).openConnection();
        // Redirects are not followed, so code and location describe the redirect itself.
        conn.setInstanceFollowRedirects(false);
        if (proto != null)
            conn.setRequestProperty("X-Forwarded-Proto", proto);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // The body must be written before getResponseCode, which sends the request.
            conn.setFixedLengthStreamingMode(body.length);
            conn.getOutputStream().write(body);
        }
        code = conn.getResponseCode();
        location = conn.getHeaderField("Location");
        // For codes of 400 and above the error stream is read; a null stream yields an empty
        // string.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0;)
            data.write(buf, 0, n);
        return data.toString("ISO-8859-1");
    }

    /** Posts fields (name, value pairs) and one file as multipart/form-data. */
    public String multipart(String fileField, String fileName, byte[] content, String... fields) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fields come in name-value pairs, so ("name", "Ann") makes one part; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--XbOuNdArY\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes("ISO-8859-1"));
        body.write(("--XbOuNdArY\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"C:\\dir\\"
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("ISO-8859-1"));
        body.write(content);
        body.write("\r\n--XbOuNdArY--\r\n".getBytes("ISO-8859-1"));
        // The query is empty, so everything arrives in the multipart body.
        return send("", "multipart/form-data; boundary=XbOuNdArY", body.toByteArray());
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static class OtherPage extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) {
            // Only starts a session, so a test can reach /x with a session that another page
            // created.
            req.getSession(true);
        }
    }
}

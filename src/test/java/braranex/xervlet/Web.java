package braranex.xervlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.Servlet;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import braranex.Servers;

/**
 * Serves one front servlet from embedded Jetty with sessions, its ini file given as the inifile
 * init parameter, and asks it over HTTP on localhost keeping the session cookie.
 */
public class Web {
    private static final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private final Server server;
    public int code;
    public String location;

    static {
        CookieHandler.setDefault(cookies);
        try {
            new Resource("jdbc/vcmDS", Servers.postgresDataSource());
            new Resource("jdbc/isoApollo", Servers.postgresDataSource());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Web(Class<? extends Servlet> servlet, String iniFile) throws Exception {
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = context.addServlet(servlet, "/x");
        holder.setInitParameter("inifile", iniFile);
        server.setHandler(context);
        server.start();
        newSession();
    }

    public static String file(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
        return file.getPath();
    }

    public void newSession() {
        cookies.getCookieStore().removeAll();
    }

    public String get(String query) throws Exception {
        return send(query, null, null);
    }

    public String send(String query, String contentType, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:"
                + ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/x?" + query).openConnection();
        conn.setInstanceFollowRedirects(false);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(body.length);
            conn.getOutputStream().write(body);
        }
        code = conn.getResponseCode();
        location = conn.getHeaderField("Location");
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
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--XbOuNdArY\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes("ISO-8859-1"));
        body.write(("--XbOuNdArY\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"C:\\dir\\"
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("ISO-8859-1"));
        body.write(content);
        body.write("\r\n--XbOuNdArY--\r\n".getBytes("ISO-8859-1"));
        return send("", "multipart/form-data; boundary=XbOuNdArY", body.toByteArray());
    }

    public void stop() throws Exception {
        server.stop();
    }
}

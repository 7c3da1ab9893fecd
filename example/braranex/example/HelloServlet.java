package braranex.example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import braranex.xervlet.BaseXervlet;

/**
 * The example front servlet: commands come from example/hello.xml. Its main serves it from
 * embedded Jetty on the port given as the argument (default 8080).
 */
public class HelloServlet extends BaseXervlet {

    private static final String INI_FILE = "example/hello.xml";

    public String getIniFileName() {
        return INI_FILE;
    }

    public String getHashMap() {
        return null;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = context.addServlet(HelloServlet.class, "/hello");
        holder.setInitParameter("inifile", INI_FILE);
        server.setHandler(context);
        server.start();
        System.out.println("Serving http://localhost:" + server.getURI().getPort() + "/hello?commHello=1&name=Ann");
        server.join();
    }
}

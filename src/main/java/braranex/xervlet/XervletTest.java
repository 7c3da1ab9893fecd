/*
 * Servlet that sends back an empty response to every request and only writes a banner line to
 * standard output.
 */
package braranex.xervlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XervletTest extends HttpServlet {

     public void service(HttpServletRequest request,
                            HttpServletResponse response)
         throws IOException
     {
        System.out.println("******************** INIT_SECURE_BASE_SERVLET *****************");

    }
}

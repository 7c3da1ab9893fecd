/*
 * Access-checked command whose failure path sends the browser to /vcm/; subclasses supply only
 * valid.
 */
package braranex.xervlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ValidOnlyUser extends ValidUser {

      public void invalid(HttpServletRequest request, HttpServletResponse response){
          try {
                // Failures, such as an already committed response, are ignored.
                response.sendRedirect("/vcm/");
          } catch(Exception ignoreThis) { }
      }

      public abstract void valid(HttpServletRequest req, HttpServletResponse res);


      public ValidOnlyUser() {
            super();
      }
}

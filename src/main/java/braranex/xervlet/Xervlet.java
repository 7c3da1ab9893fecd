package braranex.xervlet;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base for command classes: binds request, response, writer and session settings, then calls
 * execute.
 */
public abstract class Xervlet {
	public HttpSession		session;
	public ServletSettings	iniHash;
	
	public HttpServletRequest req;
	public HttpServletResponse res;
	public PrintWriter out;
	public TagReader tReader;
	
	// Default constructor  
	public Xervlet() {
		initFields();
	}
	
	// Required method for execution of servlet functionality (eg. database query) to be implemented in subclass
	public abstract void execute() throws Exception;	
	
	// Initializes request state from the session and runs the subclass
	public void init(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		
		// Provide access to request, response, out
		this.req = req;
		this.res = res;
		this.out = res.getWriter();

		// Load the session settings and tag configuration
			this.session = req.getSession(true);
			// Needs the "INIHASH" settings stored by the front servlet; in a session without them
			// this throws a NullPointerException.
			this.iniHash = (ServletSettings) session.getAttribute("INIHASH");	
			this.tReader = iniHash.getTags();
		
		// Handles setting of response content type (allows browser to interpret content type - default is text/html)
		res.setContentType("text/html");
		
		// Executes subclass methods that implement Xervlet-specific functionality
		execute();
	}
	
	//// Convenience methods to display information in browser via HttpServletResponse  
	// Displays input text in browser window
	public void display(String text)
	{
		out.println(text);
	}

	// Displays red error text in browser window
	public void showError(String text) { 
          // text is written as given, so it may carry markup such as <br>.
          out.println("<center><font color=\"red\"><b>"+text+"</b></font></center>");
      }

	private final void initFields() {
		session = null;
		iniHash = null;
	
	}
	
}

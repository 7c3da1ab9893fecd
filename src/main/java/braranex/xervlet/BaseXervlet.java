/*
 * Dispatches each request to a Xervlet class chosen from a plain ini file. On every request
 * construct() rebuilds the TagReader from the file when its modification time has advanced since
 * the last read. Each session keeps a ServletSettings under "INIHASH", and request parameters are
 * stored in the session as "PARAMS". The first parameter whose name starts with "comm" selects the
 * command: the rest of its name is looked up in the ini file's "execute" tag group. The class
 * named there is instantiated and handed the request through init.
 */
package braranex.xervlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class BaseXervlet extends HttpServlet{
	
	private String INIFILE;
    private TagReader tReader;

    public abstract String getIniFileName();
    public abstract String getHashMap();

    /**
     * Holds the modification time of the last file read; 0 at the start, so the first check reads
     * the file if it exists.
     */
    private long lastFileTime;
    private File iniFile;
    /**
     * Becomes true after the first read and stays true, so existing sessions get the current
     * TagReader on every request.
     */
    private boolean resetIHash;

    // Re-reads the ini file only when it has been modified since the last read
    private final void construct(){
        try{
            // The "inifile" init parameter overrides getIniFileName(). A missing file reports
            // modification time 0 and is not read; errors are printed and the next request
            // retries.
            INIFILE = getInitParameter("inifile");
            if(INIFILE == null){
                INIFILE = getIniFileName();
            }

            iniFile = new File(INIFILE);
            long thisModTime = iniFile.lastModified();
            if(thisModTime > lastFileTime){

              tReader = new TagReader(INIFILE);
              resetIHash = true;
              lastFileTime = thisModTime;
            }
        }catch(Exception e){System.out.println("ErrorReadingInFileTypes::BaseXervlet ::construct:: "+e); e.printStackTrace(); }
    }

    public void service(HttpServletRequest req, HttpServletResponse res)throws IOException{

        PrintWriter out = res.getWriter();
        ServletSettings iniHash;
        HttpSession session = req.getSession(true);
        // Called before the session is handled so settings built below use the newest TagReader.
        construct();
        if(session != null){
            String curParam = "";
            if(session.isNew() || session.getAttribute("INIHASH") == null){

                iniHash = new ServletSettings(session);
                iniHash.setTags(tReader);
                iniHash.setResponse(res);
                iniHash.setRequest(req);
                session.setAttribute("INIHASH",iniHash);
            }else{
                //Session is not new
                iniHash = (ServletSettings)session.getAttribute("INIHASH");
                if(resetIHash){
                  iniHash.setTags(tReader);
                }
            }

            Enumeration e = req.getParameterNames();
            Hashtable params = new Hashtable();
            String param = null;
            // Only the first "comm" parameter enumerated picks the command; its full name is kept
            // under "$COMMAND%KEY$" and the part after "comm" is the key into "execute".
            boolean multi = true;

            while(e.hasMoreElements()){
                param = (String)e.nextElement();
                params.put(param,req.getParameterValues(param));
                if(param.startsWith("comm")){
				    //read in command
                    if(multi){
                    multi = false;
                    params.put("$COMMAND%KEY$",param);
                    String key = param.substring(4);
                        try{
                        	// On failure curParam stays "", so loading the class below also fails
                        	// and its message follows this one.
                        	curParam= tReader.getTagValue("execute", key);
                        }catch(Exception ex){
                        	res.setContentType("text/html");
                        	out.println("<font color=red><h3><center>An error has occured loading server settings:USEDBSOURCE::<br>"+ex.toString()+"</center></h3>");
                        }
                	}
                }
            }

            session.setAttribute("PARAMS", params);
            try{

                Xervlet xervlet
                = (Xervlet)Class.forName(curParam).newInstance();
                if(xervlet == null)
                	System.out.println("ServletCommand is NULL");
                xervlet.init(req,res);

            }catch(Exception ex){
                res.setContentType("text/html");
                out.println("<p>Error Loading Classfile in BaseXervlet :: "+ex);
                out.println("<br>Last parameter read in was: "+HtmlParser.escapeHtml(param));
                try{out.println("<p>Could not instantiate: "+curParam);}catch(Exception _e){}
                try{System.out.println("Could not instantiate: "+curParam);}catch(Exception _e){}
                System.out.println("There has been an Error dynamically initializing the object: "+ex);
                ex.printStackTrace();
            }
        }else{
            if(out == null)
            	out = res.getWriter();

        	res.setContentType("text/html");
        	out.println("<font color=red><h3><center>Warning -- Your session has been expired</h3>"+
        				"<b>There are a number of reasons that may cause this to happen<br>"+
        				"1) The session time limit has expired<br>"+
        				"2) The has been a network error<b></center>");
        }
        // Errors while closing the writer are ignored.
        try{out.close();}catch(Exception e2){}
    }

    private final void initFields(){
        lastFileTime = 0;
        iniFile = null;
        resetIHash = false;
    }

    public BaseXervlet(){
      initFields();
    }
}

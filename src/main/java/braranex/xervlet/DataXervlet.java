/*
 * Base class for commands run after a dispatcher has stored "INIHASH" and "PARAMS" in the session.
 * sequence copies the request, response, writer, settings, parameters, tag reader and log manager
 * into public fields, sets HTML output, then calls the subclass's initialize. The remaining
 * methods serve initialize: reading parameters, printing HTML files registered in the htmlfiles
 * table, logging through the LogManager, updating a row flag, and exchanging Java-serialized
 * objects with the client. The session, iniHash and stmt fields it uses are inherited from
 * StatementXervlet.
 */
package braranex.xervlet;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DataXervlet extends StatementXervlet{

    public Hashtable params;
    public PrintWriter out;
    public TagReader tReader;
    public HttpServletRequest req;
    public HttpServletResponse res;
    public LogManager lMan;
    public String fontSize;

    /**
     * Errors closing the session's connection are ignored; after this the session field is null
     * and the writer is closed, so nothing more can be written.
     */
    public void logout(){
        try{
            iniHash.getConnection().close();
        }catch(Exception e){}
        session.invalidate();
        session = null;
        out.close();
    }

    /**
     * Fields are set in an order that matters: iniHash must be loaded before tReader and fontSize,
     * and all of them before initialize runs. Any exception, including a session without INIHASH,
     * is shown as an error page.
     */
    public void sequence(HttpServletRequest req,HttpServletResponse res){
    	try{
	        this.req = req;
	        this.res = res;
	        out = this.res.getWriter();
	
	        session = req.getSession(true);
        	iniHash = (ServletSettings)session.getAttribute("INIHASH");
        	params = (Hashtable)session.getAttribute("PARAMS");
	        tReader = iniHash.getTags();
	        fontSize = tReader.getTagValue("pageconf","FONTSIZE");
	        
	        try{
	        	// A failure here is ignored, so lMan may not be usable and logAction or logError
	        	// would then throw.
	        	lMan = iniHash.getLogManager();
	        }catch(Exception e){}
	        
	        // Subclasses write HTML by default; writeObject later resets this for binary replies.
	        this.res.setContentType("text/html");
	
	        initialize(req,res);
    	}catch(Exception e){showError("An error has occured initializing DataXervlet<br>"+e.toString());}
    }

    public abstract void initialize(HttpServletRequest req,HttpServletResponse res);

    public void showError(String err){
    	out.println("<html><head><title></title></head><body>");
    	// err is printed as given, so callers can pass markup such as "<br>"; fontSize comes from
    	// the pageconf FONTSIZE tag.
    	out.println("<center><font color=red size=\""+fontSize+"\">"+err+"</font></h3></center>");
    	out.println("</body</html>");
    }
    
    public void display(String disp){
        out.println("<br>"+disp);
    }

    public String getParam(String key) throws Exception{
        // Returns the first value only; for a missing key the map gives null and the indexing
        // throws a NullPointerException.
        return ((String[])params.get(key))[0];
    }

    public String[] getParams(String key) throws Exception{
        // Returns the stored array itself, or null when the key is absent.
        return (String[])params.get(key);
    }

    public void logAction(String action)throws Exception{
    	lMan.logAction(action);
	}
	
	public void logError(String error, Exception e)throws Exception{
    	lMan.logError(error,e);
    }

    public void update(String tableName,String column,String uniqueid)throws Exception{
        // Sets OLDENTRY to 0 on the rows where column equals uniqueid; uniqueid is placed into the
        // SQL without quotes, so it has to be a numeric literal.
        stmt.executeUpdate("update "+tableName+" set OLDENTRY = 0 Where "+column+" = "+uniqueid);
    }

    public void getHtmlFile(String name)throws Exception{
        try{
            // Uses the first htmlfiles row for this name and project; a missing row or an
            // unreadable file is shown as an error page instead of being thrown.
            ResultSet rs = iniHash.getStatement().executeQuery("select filename from htmlfiles where name = '"+name+"' "+
            						  " and projectid = "+iniHash.getProjectID());
            try{
            rs.next();
            HtmlParser hp = new HtmlParser(rs.getString("filename"));
            out.println(hp.readPage());
            }finally{
            rs.close();
            }
        }catch(Exception e){
            showError("An error has occured reading HTML File ["+name+"]<br>"+e.toString());
        }
    }

    public void getHtmlFile(String name,Hashtable h)throws Exception{
    	try{
            ResultSet rs = iniHash.getStatement().executeQuery("select filename from htmlfiles where name = '"+name+"' "+
            						  					" and projectid = "+iniHash.getProjectID());
            try{
            rs.next();
            HtmlParser hp = new HtmlParser(rs.getString("filename"));
            // Same lookup as the one-argument form, but the page text goes through alterPage with
            // h before printing.
            out.println(hp.alterPage(h));
            }finally{
            rs.close();
            }
    	}catch(Exception e){
    		showError("An error has occured reading HTML File ["+name+"]<br>"+e.toString());
    	}
    }

    public Object getObject()throws Exception{
        // Reads exactly one serialized object from the request body through
        // RequestObjectInputStream and then closes the stream.
        ObjectInputStream in = new RequestObjectInputStream(req.getInputStream());
        Object o = in.readObject();
        in.close();
        return o;
    }

    public void writeObject(Object o)throws Exception{
        // reset clears any buffered output, headers and status so the body carries only serialized
        // data; the servlet API throws IllegalStateException here if the response is already
        // committed.
        res.reset();
        ObjectOutputStream out = new ObjectOutputStream(res.getOutputStream());
        out.writeObject(o);
        out.flush();
        out.close();
    }
    
    public void writeObject(Hashtable o)throws Exception{
        res.reset();
        ObjectOutputStream out = new ObjectOutputStream(res.getOutputStream());
        // Only the values are written, one writeObject call each, in the table's enumeration
        // order; keys are not sent.
        Enumeration e = o.keys();
        while(e.hasMoreElements()){
        	out.writeObject(o.get(e.nextElement()));
        	out.flush();
        }
        
        out.close();
    }
}

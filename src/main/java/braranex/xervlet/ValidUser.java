/*
 * Access check run before a command's page. initialize reads the command key and the menu or
 * submenu id from the session parameters, checks the user's roles in the database, then calls the
 * subclass's valid or invalid. The parameters, statement, settings and writer come from inherited
 * fields. A logged-in user who is denied access gets an error message, and an email listing the
 * request's parameters is sent.
 */
package braranex.xervlet;

import braranex.util.Letter;
import braranex.util.MailMan;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ValidUser extends DataXervlet {
    public void initialize(HttpServletRequest request, HttpServletResponse response) {
        try{
            boolean validSecurity = false;
            try {
                // $COMMAND%KEY$ is a plain String set by the front controller. If it is absent,
                // equals throws and the outer catch shows a security manager error.
                String compMode = (String) params.get("$COMMAND%KEY$");
                // The dynamic menu and log-out commands skip role checks.
                if(compMode.equals("commdynmenu"))
                   validSecurity = true;
                else if(compMode.equals("commLogOut"))
                   validSecurity = true;
                else {
                      String menuID = null;
                      try {
                          menuID = ((String [])params.get("menuid"))[0];
                      } catch(Exception ignored) { }
                      // Checks go by menuid first, then by subid; a request with neither is
                      // allowed.
                      if(menuID == null) {

                            String subID = null;
                            try {
                                subID = ((String [])params.get("subid"))[0];
                            } catch(Exception ignored) { }

                            if(subID != null) {
                                  validSecurity = checkSubMenuAccess(subID);
                            } else validSecurity = true;



                      } else {
                            // Access is allowed when this menu has a current submenu whose id is
                            // among the user's current role ids. parseLong rejects a non-numeric
                            // menuid with an exception, which is caught below.
                            String SQL = "select menuid from submenu where submenuid in (select roleid from userroles where userid = "+iniHash.getUserID()+" and oldentry = 1) and menuid = "+Long.parseLong(menuID)+" and oldentry = 1";
                            ResultSet rsSec = stmt.executeQuery(SQL);

                            if(rsSec.next())
                                  validSecurity = true;
                            rsSec.close();
                      }

                  }



                if(validSecurity) {
                    try {
                        // Access alone is not enough: a null user id means no login, so invalid is
                        // called instead. valid receives the inherited req and res fields, while
                        // invalid receives this method's arguments.
                        if(iniHash.getUserID() != null) {
                            res.setContentType("text/html");
                            valid(req, res);
                        } else invalid(request, response);
                    } catch(Exception ee) {
                        showError("User session has been invalidated");

                    } // end catch
                } else {
                    try {
                        if(iniHash.getUserID() != null) {
                            showError("Access denied<br>Logging hack attempt, sending email to all administrators");

                            Letter newMail = new Letter();
                            newMail.setMailServer("emailServer");
                            newMail.setSubject("Daily Short/Long Report");
                            newMail.setSender("example.test.com");

                            StringBuffer messageBody = new StringBuffer(
                                                  new Date()+"\n"+
                                                  " The following user attempted to access data not assigned to them\n"+
                                                  " UserID: "+iniHash.getUserID()+"\n"+
                                                  " CustomerID: "+iniHash.getCustomerID()+"\n"+
                                                  " IP: "+iniHash.getRequest().getRemoteAddr()+"\n"+
                                                  " Host: "+iniHash.getRequest().getRemoteHost()+"\n"+
                                                  "------------------* P A R A M E T E R S *---------------------\n"
                                                  );
                            // Every parameter except $COMMAND%KEY$ holds a String[], and only its
                            // first value goes into the mail.
                            for(Enumeration e = params.keys(); e.hasMoreElements();) {
                                    String key = (String) e.nextElement();

                                    if(key.equals("$COMMAND%KEY$"))
                                        messageBody.append(key+": "+params.get(key)+'\n');
                                    else messageBody.append(key+": "+((String [])params.get(key))[0]+'\n');


                            }
                            newMail.addTextBody(messageBody.toString());
                            MailMan.sendMail(newMail);
                            System.out.println(messageBody.toString());

                            // Returns after mailing; the catch below only prints mail failures.
                            return;

                        } else showError("It appears your session has expired or you are not currently logged in. Please return to the main menu and try logging in again.<br> <a href=\"/vcm/VaultCashLogin.htm\">Vault Cash Management</a><br>");
                    } catch(Exception mailError) {
                        System.out.println(mailError);
                    }
                }
            } catch(Exception securityError) {   showError("Error accessing security manager: "+securityError); }
        } catch(Exception invalidated) {
            showError("User session has been invalidated");
       }
    }
    /**
     * True only when the user holds a current role whose id equals the submenu id. A non-numeric
     * id or any database error gives false, which denies access.
     */
    public boolean checkSubMenuAccess(String subID) {
        boolean allowed = false;
        try {
            ResultSet rsSec = stmt.executeQuery("select userid from userroles where userid = "+iniHash.getUserID()+" and roleid = "+Long.parseLong(subID)+" and oldentry = 1");
            if(rsSec.next())
                allowed = true;
            rsSec.close();
        } catch(Exception SQLError) { }
        return allowed;
    }
    public abstract void valid(HttpServletRequest req, HttpServletResponse res);

    public abstract void invalid(HttpServletRequest request, HttpServletResponse response);

}

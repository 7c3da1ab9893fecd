/*
 * Checks a posted username and password against the userprofile table and passes the outcome to a
 * subclass. initialize reads both parameters and finds a matching row with a prepared statement.
 * On a match it copies the row into a UserProfile and stores the user ID, group ID and profile in
 * iniHash, then calls loginSuccess; with no match it calls loginFailed. Each stage reports its own
 * failure through showError.
 */
package braranex.xervlet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class LoginXervlet extends DataXervlet {

    public void initialize(
        HttpServletRequest request,
        HttpServletResponse response) {

        try {

            ResultSet rs = null;

            try {
                // Both values are trimmed, so " bob " matches a stored "bob". If getParam returned
                // null, trim would throw and the matching outer catch would report it.
                String username = getParam("username").trim();

                try {
                    String password = getParam("password").trim();

                    String queryString =
                        "select userid,username,fullname,iso_num,userlevel,groupid,custapp,custcont from userprofile where username = ? and password = ?";

                    PreparedStatement ps = null;
                    try {
                        // Prepared on the connection behind the inherited stmt, so both values are
                        // sent as parameters rather than spliced into the SQL.
                        ps = stmt.getConnection().prepareStatement(queryString);
                        ps.setString(1, username);
                        ps.setString(2, password);
                        rs = ps.executeQuery();
                        // Only the first matching row is used; further rows with the same username
                        // and password are ignored.
                        if (rs.next()) {
                            UserProfile user = new UserProfile();
                            user.setUserID(rs.getInt("userid"));
                            user.setUserName(rs.getString("username"));
                            user.setUserFullName(rs.getString("fullname"));
                            user.setIsoNum(rs.getString("iso_num"));
                            user.setUserLevel(rs.getInt("userlevel"));
                            user.setGroupID(rs.getString("groupid"));
                            user.setCustApp(rs.getString("custapp"));
                            user.setCustCont(rs.getString("custcont"));

                            // Session settings are filled before loginSuccess, so the subclass
                            // sees the logged-in user already stored.
                            iniHash.setUserID(user.getUserID());
                            iniHash.setGroupID(user.getGroupID());
                            iniHash.setUserProfile(user);
                            this.loginSuccess(request, response, user);
                        } else
                            this.loginFailed(request, response);
                        rs.close();
                    } catch (Exception e) {
                        this.showError("An error has occured looking up UserProfile<br>SQL: "+queryString+"<br>"+HtmlParser.escapeHtml(e.toString()));
                    } finally {
                        // ps is still null if prepareStatement threw, and the empty catch absorbs
                        // that as well as any close failure.
                        try { ps.close(); } catch (Exception e) { }
                    }
                } catch (Exception e) {
                    this.showError("You must provide a valid password:<br>"+e.toString());
                }
            } catch (Exception e) {
                this.showError("You must provide a valid username:<br>"+e.toString());
            }
        } catch (Exception initError) {
            this.showError("There has been an error initializing LoginXervlet:<br>"+initError.toString());
        }
    }

    /**
     * Called with the profile already stored in iniHash; the subclass decides what to show next.
     */
    public abstract void loginSuccess(
        HttpServletRequest request,
        HttpServletResponse response,
        UserProfile user);

    public abstract void loginFailed(
        HttpServletRequest request,
        HttpServletResponse response);
}

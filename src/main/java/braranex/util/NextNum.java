package braranex.util;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * This class generates the next number to be used by an application,
 * based on the last number used. It also over-loads the method to allow
 * it to increment by any number you might want.
 */
public class NextNum implements Serializable {

  /**
   * This method generates the next number based on the last number generated
   * by the passed in type. The synchronized flag serializes calls within
   * this JVM.
   *
   * @param stmt - needs a non-null pointer to a database statement.
   * @param type - string type of the number you want to generate.
   *
   * @exception Exception - in case it arises - whatever pops up pops up and flys high!
   * @return int - the next number, or -1 if the type is not found.
   */
  public synchronized static int getNextNum(Statement stmt, String type) throws Exception {
    // -1 means the type has no row, and the table is then left untouched.
    int next = -1;
    // stmt is used only for its connection and for the final commit.
    Connection conn = stmt.getConnection();
    // The read and the update are separate statements, so only the class lock keeps two callers
    // from reading the same value.
    PreparedStatement select = conn.prepareStatement((new StringBuffer()
							.append("select nextnum ")
							.append("from nextnum ")
							.append("where type = ?")).toString());
    select.setString(1, type);
    ResultSet rs = select.executeQuery();
      if(rs.next()){
        next = rs.getInt(1);
        PreparedStatement update = conn.prepareStatement(
						"update nextnum set nextnum = ? where type = ?");
        // Returns the stored value and saves value + 1: 41 is returned and 42 stored.
        update.setInt(1, next + 1);
        update.setString(2, type);
        update.executeUpdate();
        update.close();
				// Sent as SQL text through the caller's statement, which commits whatever that
				// connection has pending.
				stmt.execute("commit");
      }
      rs.close();
      select.close();
    return next;
  }
  /**
   * By using over-loading, I can enable the nexnum table to be incremented
   * by more than 1 as well. Simply supplying an integer after the original
   * method signature will tell the table by how much to progress the number.
   *
   * @param stmt - provides a non-null statement obj to work with.
   * @param type - in your nextnum table, very important to keep these in order.
   * @param num - the number that you would like to jump the prospective numbers by.
   */
  public synchronized static int getNextNum(Statement stmt, String type,
  					int num) throws Exception {
		// A missing type is not handled here: rs.getInt after a false next() throws SQLException.
		int next = -1;
    Connection conn = stmt.getConnection();
    PreparedStatement select = conn.prepareStatement((new StringBuffer()
                             .append("select nextnum  ")
                             .append("from nextnum ")
                             .append("where type = ?")).toString());
    // type is trimmed only in this form, so "A " matches the row "A" here but not in the other
    // form.
    select.setString(1, type.trim());
    ResultSet rs = select.executeQuery();
    try {
      rs.next();
      next = rs.getInt("nextnum");
    } finally {
      rs.close();
      select.close();
    }
    PreparedStatement update = conn.prepareStatement(
        "update nextnum set nextnum = ? where type = ?");
    // With 100 stored and num 10, this returns 100 and stores 110.
    update.setInt(1, next + num);
    update.setString(2, type.trim());
    update.executeUpdate();
    // No commit here. The caller's connection settings decide when the update takes effect.
    update.close();
    return next;
  }
}

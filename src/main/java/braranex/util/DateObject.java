/*
 * Holds a month, day and year and checks them as a calendar date, keeping a message for the last
 * failure. Values arrive through the setters, the three-argument createDate overloads, or
 * createDate(String), which parses "M/D/YY" or "M/D/YYYY". Each route ends in the no-argument
 * createDate, which checks ranges against the month table built by init and the leap rule in
 * setFebDay. A valid date sets the public success flag; a failure leaves the flag as it was and
 * stores text for getError.
 */
package braranex.util;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Holds and validates a month/day/year date.
 */
public class DateObject implements Serializable{
  private String err;

  /**
   * Days per month indexed 1 to 12; index 0 and February stay 0 and are never read, since month
   * must be 1 to 12 and case 2 uses setFebDay.
   */
  private int[] days;

  public boolean success;
  public int day, month, year;

  public void setSuccess(boolean in) {
    success = in;
  }
  public boolean getSuccess() {
    return success;
  }
  public void setDay(int in) {
    day = in;
  }
  public void setDay(String in) {
    // A non-numeric string throws NumberFormatException straight to the caller.
    day = new Integer(in).intValue();
  }
	public int getDay() {
		return day;
	}
  public void setMonth(int in) {
    month = in;
  }
  public void setMonth(String in) {
    month = new Integer(in).intValue();
  }
	public int getMonth() {
		return month;
	}
  public void setYear(int in) {
    year = in;
  }
  public void setYear(String in) {
    year = new Integer(in).intValue();
  }
	public int getYear() {
		return year;
	}
  public String getDate() {
    return new StringBuffer().append(month).append('/').append(day).append('/')
                  .append(year).toString();
  }
  public String getShortDate() {
    // Drops the first two characters of the year's text: 2024 gives "24", 999 gives "9", the
    // initial -1 gives an empty string, and a one-digit year throws
    // StringIndexOutOfBoundsException.
    return new StringBuffer().append(month).append('/').append(day).append('/')
                  .append((new Integer(year)).toString().substring(2)).toString();
  }
  public boolean createDate(int month, int day, int year) throws Exception {
    setDay(day);
    setMonth(month);
    setYear(year);
    return createDate();
  }
  public boolean createDate(String month, String day, String year)
                                                  throws Exception {
    setDay(day);
    setMonth(month);
    setYear(year);
    return createDate();
  }
  public boolean createDate() throws Exception {
    boolean valid = false;
    try{
			if(year > 0 && year < 9999) {
      	if(month > 0 && month < 13) {
        	switch(month){
          	case 2:
            	if(day > 0 && day <= setFebDay(year)){
              	valid = true;
                setSuccess(valid);
              }else{
              	setError(new StringBuffer("The day you assigned (")
                					.append(day).append(") is invalid").toString());
              }
              break;
            default:
              // Example: month 4 and day 31 fail because days[4] is 30, so the error is set and
              // false returned.
              if(day > 0 && day <= days[month]){
                valid = true;
                setSuccess(valid);
              }else{
                setError(new StringBuffer("The day you assigned (")
                								.append(day).append(") is invalid").toString());
              }
          }
        }else{
        	setError("You have provided an invalid Month");
        }
      }else{
      	setError("You have provided an invalid Year");
      }
    }catch(Exception e){
      setError((new StringBuffer())
					.append("Conversion Error: ")
        	.append(e.toString()).toString());
    }
    return valid;
  }
  /**
   * Gregorian leap years: 2024 and 2000 give 29; 2023 and 1900 give 28.
   */
  public int setFebDay(int currYr){
    int leap = 28;
    if((currYr % 4 == 0 && currYr % 100 != 0) || currYr % 400 == 0){
      leap = 29;
    }
    return leap;
  }
  private void setError(String in) {
    err = in;
  }
  public String getError() {
    return err;
  }
  public boolean createDate(String date) throws Exception {
    try{
      StringTokenizer st = new StringTokenizer(date, "/");
      // Tokens split on "/" only; a missing token throws NoSuchElementException and a non-number
      // NumberFormatException, both caught by the RuntimeException handler below.
      setMonth((new Integer(st.nextToken())).intValue());
      setDay((new Integer(st.nextToken())).intValue());
      String temp = st.nextToken();
      // A two-digit year is read as 20xx: "1/5/24" becomes 2024 and "1/5/99" becomes 2099.
      if(temp.length() == 2){
      	temp = new StringBuffer().append("20").append(temp).toString();
      }
      setYear((new Integer(temp)).intValue());
      // Length is measured after reparsing, so "0024" becomes 24 and fails as not four digits,
      // while "1999" passes.
      if(((new Integer(temp)).toString()).length() == 4){
        try{
          // Any exception here, including the one carrying getError's text, is replaced by a
          // message quoting the input; getError still holds the specific reason.
          createDate();
          if(!createDate()){
            throw new Exception(getError());
          }else{
            return true;
          }
        }catch(Exception e){
          throw new Exception(new StringBuffer()
							.append("The date you have provided (")
              .append(date).append(") is not a valid date")
              .toString());
        }
      }else{
        throw new Exception("A four digit year is required");
      }
    }catch(RuntimeException e){
      // A date that can't be parsed ends here; a short year or an invalid date keeps its own
      // message.
      throw new Exception(new StringBuffer()
			  									.append("Create Date Error: Supplied date [")
                          .append(date).append("] is not in the correct format")
                          .toString());
    }
  }
  private void init() {
    // Each field starts at -1, which fails every range check until a real value is set, so getDate
    // shows -1/-1/-1.
    err = "None Yet Provided";
    success = false;
    day = -1;
    month = -1;
    year = -1;

    // days per month, indexed by month number; February is handled by setFebDay
    int[] myDays = new int[13];
    myDays[1] = 31;
    myDays[3] = 31;
    myDays[4] = 30;
    myDays[5] = 31;
    myDays[6] = 30;
    myDays[7] = 31;
    myDays[8] = 31;
    myDays[9] = 30;
    myDays[10] = 31;
    myDays[11] = 30;
    myDays[12] = 31;

    days = myDays;
  }
	public DateObject() {
  	init();
  }
}

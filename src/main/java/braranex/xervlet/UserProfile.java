/*
 * Plain holder for a signed-in user's identity and account numbers, with public fields as well as
 * getters and setters.
 */
package braranex.xervlet;

public class UserProfile {
	public String	ISONUM;
	public int		CUSTCONT;
	public String	USERFULLNAME;
	public String	USERNAME;
	public int		USERID;
	public int		CUSTAPP;
	public int		USERLEVEL;
	public String	GROUPID;
	
	public UserProfile(){
		super();
	}
	public String getIsoNum(){
		return ISONUM;
	}
	public void setIsoNum(String s){
		this.ISONUM = s;
	}
	public int getCustCont(){
		return CUSTCONT;
	}
	public void setCustCont(int i){
		this.CUSTCONT = i;
	}
	/**
	 * The String overloads parse with Integer.parseInt, so a null or non-numeric value throws
	 * NumberFormatException and leaves the field unchanged.
	 */
	public void setCustCont(String s){
		this.CUSTCONT = Integer.parseInt(s);
	}
	public String getUserFullName(){
		return USERFULLNAME;
	}
	public void setUserFullName(String s){
		this.USERFULLNAME = s;
	}
	public String getUserName(){
		return USERNAME;
	}
	public void setUserName(String s){
		this.USERNAME = s;
	}
	public int getUserID(){
		return USERID;
	}
	public void setUserID(int i){
		this.USERID = i;
	}
	public int getCustApp(){
		return CUSTAPP;
	}
	public void setCustApp(int i){
		this.CUSTAPP = i;
	}
	public void setCustApp(String s){
		this.CUSTAPP = Integer.parseInt(s);
	}
	public String getGroupID(){
		return GROUPID;
	}
	public void setGroupID(String s){
		this.GROUPID = s;
	}
	public int getUserLevel(){
		return this.USERLEVEL;
	}
	public void setUserLevel(int i){
		this.USERLEVEL = i;
	}
	/**
	 * Produces one line of [NAME]value pairs joined by "::"; a fresh profile starts
	 * "[ISONUM]null::[CUSTCONT]0".
	 */
	public String toString(){
		return "[ISONUM]"+ISONUM+"::[CUSTCONT]"+CUSTCONT+"::[USERFULLNAME]"+USERFULLNAME
				+"::[USERNAME]"+USERNAME+"::[USERID]"+USERID+"::[CUSTAPP]"+CUSTAPP
				+"::[GROUPID]"+GROUPID+"::[USERLEVEL]"+USERLEVEL;
	}
	
}

/*
 * Collects the parts of an email (sender, subject, SMTP host, recipients and a MIME multipart
 * body) for MailMan.sendMail to read through the getters. Recipients come either one at a time
 * through setRecipient or as an array through setRecipients. Body text and file attachments are
 * appended as parts of one multipart in the order they are added.
 */
package braranex.util;

import java.io.Serializable;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class Letter implements Serializable {
	/**
	 * MAIL_TO is used only when no recipient was added through setRecipient; it starts null.
	 */
	public String SENDER, SUBJECT, MAILSERVER, MAIL_TO[];
  private Vector mailVec;
  private Multipart message;
  
	public String getMailServer() {
		return MAILSERVER;
	}	
	public void setMailServer(String in) {
		MAILSERVER = in;
	}
	public InternetAddress getSender() throws Exception {
    return new InternetAddress(SENDER);
  }
	public void setSender(String in) {
		SENDER = in;
	}
	public String getSubject() {
		return SUBJECT;
	}
	public void setSubject(String in) {
	 	SUBJECT = in;
	}
  public void setRecipient(String email){
    mailVec.addElement(email);
  }
	public void setRecipients(String[] in){
		MAIL_TO = in;
	}
  /**
   * Returns the recipients added one by one, or the recipient array
   * if none were added that way.
   */
  public InternetAddress[] getRecipients() throws Exception {
    InternetAddress recipient[] = null;
    // Recipients added through setRecipient take precedence; if none were added and setRecipients
    // was never called, MAIL_TO is null and reading its length throws NullPointerException.
    if(mailVec.size() > 0){
      int size = mailVec.size();
      recipient = new InternetAddress[size];
      for(int i = 0; i < size; i++){
        recipient[i] = new InternetAddress((String)mailVec.elementAt(i));
      }
    }else{
      int size = MAIL_TO.length;
      recipient = new InternetAddress[size];
      for(int i = 0; i < size; i++){
        recipient[i] = new InternetAddress(MAIL_TO[i]);
      }
    }
		return recipient;
  }
  public void addTextBody(String in) throws Exception {
    MimeBodyPart mbp = new MimeBodyPart();
		mbp.setText(in);
    message.addBodyPart(mbp);
  }
  /**
   * This method processes strings as filenames for adding to the message.
   *
   * @param file the string path and file to the attacthed file object.
   */
  public void addFileByString(String file) throws Exception {
    MimeBodyPart mbp = new MimeBodyPart();
		// The part's content type and bytes come from the file at this path through the
		// DataHandler.
		FileDataSource fds = new FileDataSource(file);
    mbp.setDataHandler(new DataHandler(fds));
    message.addBodyPart(mbp);
  }
  public void addFile(MimeBodyPart fileAttach) throws Exception {
    message.addBodyPart(fileAttach);
  }
  public Multipart getMessage() {
		return message;
  }

	/**
   * Sets the initial field values.
   */
  private void init(){
    SUBJECT = "";
    MAIL_TO = null;
    mailVec = new Vector();
    message = new MimeMultipart();
  }
	public Letter(){
		init();
	}
}

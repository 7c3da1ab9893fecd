package braranex.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public class MailMan {
	/**
   * Sends the letter through the SMTP host given by the letter.
   *
   * @exception Exception if the message could not be sent.
   *
   * @param in - refers to the letter envelope object.
   */
	public static void sendMail(Letter in) throws Exception {
		try{
      //Set up a JavaMail session object
      Properties props = System.getProperties();
			props.put("mail.smtp.host", in.getMailServer());
			Session mailSession = Session.getDefaultInstance(props, null);

      //Declare our MimeMessage for constructing and sending
      MimeMessage msg = new MimeMessage(mailSession);
      //Set sender, recipient, subject
      msg.setFrom(in.getSender());
      // Recipients come from Letter.getRecipients, which throws if none were set either way.
      msg.setRecipients(Message.RecipientType.TO,
                in.getRecipients());
			msg.setSubject(in.getSubject());
      //PLUG IN THE MULTIPART
      msg.setContent(in.getMessage());
      //Set the date
      msg.setSentDate(new Date());
      //SEND THE MESSAGE
      Transport.send(msg);
		}catch(MessagingException e){
			// Only MessagingException is wrapped. Other exceptions pass through unchanged.
			throw new Exception(new StringBuffer()
            .append("An error had occurred sending mail: ")
            .append(e.toString()).toString());
		}
  }
}

/*
 * Sends letters through MailMan to an in-process GreenMail SMTP server and checks what arrives:
 * recipients, subject, text body and attachment text. The letter helper fills the settings every
 * letter shares. Once the server has stopped, the same call must fail with MailMan's error prefix.
 */
package braranex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Letter letter(String subject) {
        Letter letter = new Letter();
        // localhost is where GreenMail listens; the port comes from the system property set below.
        letter.setMailServer("localhost");
        letter.setSender("reports@example.test");
        letter.setSubject(subject);
        return letter;
    }

    @Test
    public void mailManSendsTheLetterOverSmtp() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.start();
        // MailMan sends with the system properties
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        try {
            File attachment = tmp.newFile("report.txt");
            Files.write(attachment.toPath(), "attached figures".getBytes("US-ASCII"));
            Letter letter = letter("Daily Report");
            letter.setRecipient("ann@example.test");
            letter.setRecipient("bob@example.test");
            // The two single recipients are expected to win over this array, so only ann and bob
            // get the letter.
            letter.setRecipients(new String[] {"ignored@example.test"});
            letter.addTextBody("see the attachment");
            letter.addFileByString(attachment.getPath());
            MailMan.sendMail(letter);

            MimeMessage[] received = smtp.getReceivedMessages();
            // GreenMail stores one copy per delivered recipient, so two recipients give two
            // messages, each listing both addresses in To.
            assertEquals(2, received.length);
            assertEquals("Daily Report", received[0].getSubject());
            assertEquals(2, received[0].getRecipients(Message.RecipientType.TO).length);
            String whole = GreenMailUtil.getWholeMessage(received[0]);
            assertTrue(whole.contains("see the attachment"));
            assertTrue(whole.contains("attached figures"));

            Letter array = letter("Second");
            // With no single recipient set, the array's addresses are used.
            array.setRecipients(new String[] {"cy@example.test"});
            array.addTextBody("by array");
            MailMan.sendMail(array);
            // Counted by address, since the first letter's copies are still stored.
            assertEquals(1, smtp.getReceivedMessagesForDomain("cy@example.test").length);
        } finally {
            smtp.stop();
        }

        // The server was stopped in the finally block, so this send has nothing to reach and must
        // fail.
        Letter unsent = letter("Nobody listens");
        unsent.setRecipient("ann@example.test");
        unsent.addTextBody("no server");
        try {
            MailMan.sendMail(unsent);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("An error had occurred sending mail: "));
        }
    }
}

/*
 * Appends labelled lines to a log file, each ended by the platform line separator. logError writes
 * the label and the exception text on two lines, and logAction writes one line. If a write fails,
 * one error line is tried on the stream, and if that fails too the message goes to standard
 * output.
 */
package braranex.xervlet;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class LogManager {

    private final DataOutputStream outputStream;
    private final String NEWLINE;
    public void logError(String label, Exception e) {
        try {
            // getBytes uses the platform default charset, whereas the fallback writeBytes keeps
            // only the low byte of each char.
            outputStream.write((label+this.NEWLINE).getBytes());
            outputStream.write((e.toString()+this.NEWLINE).getBytes());
        } catch (Exception e1) {
            try {
                outputStream.writeBytes("Error logging Error::LogManager::logError: " + e1.toString()+this.NEWLINE);
            } catch (Exception e2) {
                System.out.println("Error logging Error::LogManager::logError: " + e1.toString());
            }
        }
    }

    public void logAction(String label) {
        try {
            outputStream.write((label+this.NEWLINE).getBytes());
        } catch (Exception e1) {
            try {
                outputStream.writeBytes("Error logging action::LogManager::logAction: " + e1+this.NEWLINE);
            } catch (Exception e2) {
                System.out.println("Error logging Error::LogManager::logAction: " + e1.toString());
            }
        }
    }

    public void closeOutput() throws Exception {
        outputStream.close();
    }

    public LogManager(String fileName) throws Exception {
        try {
            //messages are appended to the given file
            this.outputStream = new DataOutputStream(new FileOutputStream(fileName.trim(),true));
            this.NEWLINE = System.getProperties().getProperty("line.separator");
        } catch (Exception e) {
            // Any failure, including a null fileName, is rethrown as a plain Exception carrying
            // the cause's text.
            throw new Exception("Error initializing LogManager: " + e.toString());
        }
    }
}

/*
 * Parses a multipart/form-data request body entirely inside the constructor. The constructor takes
 * the boundary from the Content-Type header, checks the declared length against the limit, wraps
 * the input in a MultipartInputStreamHandler and calls readNextPart once per part until the
 * closing delimiter. Each part's headers decide where its body goes. A plain field becomes an
 * ISO-8859-1 string in parameters, and an upload becomes a file in the save directory, recorded in
 * files. The accessors only read those two tables, which the constructor fills before it returns
 * or throws.
 */
package braranex.xervlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses a multipart/form-data request: the form fields are kept by name, and each uploaded file
 * is saved into the given directory under its own file name.
 */
public class MultipartRequest {

    /**
     * Each name maps to a Vector so repeated fields such as tag=a&tag=b keep every value;
     * getParameter returns only the first of them.
     */
    private Hashtable parameters;   // name -> Vector of String values, in posted order
    /**
     * A second upload under the same field name replaces the earlier entry here.
     */
    private Hashtable files;        // name -> UploadedFile

    public Enumeration getParameterNames() {
        // Hashtable keys come back in hash order, not in the order the fields were posted.
        return parameters.keys();
    }

    public String getParameter(String name) {
        Vector values = (Vector) parameters.get(name);
        if (values == null || values.size() == 0)
            return null;
        return (String) values.elementAt(0);
    }

    public String[] getParameterValues(String name) {
        Vector values = (Vector) parameters.get(name);
        if (values == null)
            return null;
        // copyInto fills a fresh array in posted order; an unknown name gives null rather than an
        // empty array.
        String[] ret = new String[values.size()];
        values.copyInto(ret);
        return ret;
    }

    /**
     * Returns the saved file of the upload field name, or null when none was posted.
     */
    public File getFile(String name) {
        UploadedFile file = (UploadedFile) files.get(name);
        // An upload field posted with an empty file name gets no entry, so it also yields null.
        return file == null ? null : file.getFile();
    }

    /**
     * Reads one part after its boundary line; returns true when it was the last part.
     */
    private boolean readNextPart(MultipartInputStreamHandler in, String boundary, String saveDirectory)
            throws IOException {
        String disposition = null;
        String contentType = null;
        String line;
        // Header lines are read up to the empty line that ends them; a null line means the stream
        // ended first.
        while ((line = in.readLine()) != null && line.length() > 0) {
            // Lowercasing matches the header name in any case the client sends, while the kept
            // line stays as sent.
            if (line.toLowerCase().startsWith("content-disposition:"))
                disposition = line;
            else if (line.toLowerCase().startsWith("content-type:"))
                contentType = line.substring(13).trim();
        }
        // Without a Content-Disposition header the part has no field name, so it is refused like a
        // truncated body.
        if (line == null || disposition == null)
            throw new IOException("Corrupt form data: premature ending");
        // The leading space stops the search from matching inside filename=", e.g. form-data;
        // name="upload"; filename="a.txt" yields upload.
        String name = getDispositionValue(disposition, " name=\"");
        String filename = getDispositionValue(disposition, "filename=\"");
        if (filename == null) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            boolean last = readPartBody(in, boundary, value);
            Vector values = (Vector) parameters.get(name);
            if (values == null) {
                values = new Vector();
                parameters.put(name, values);
            }
            // ISO-8859-1 maps every byte to one char, so any byte sequence converts without loss.
            values.addElement(value.toString("ISO-8859-1"));
            return last;
        }
        // keep the file name only, whichever separator the client's path used
        filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        // An empty name means the field was posted without a file, and the body is still read so
        // the stream ends up at the next delimiter.
        if (filename.length() == 0)
            return readPartBody(in, boundary, new ByteArrayOutputStream());
        // The file takes the client's file name inside saveDirectory, and FileOutputStream
        // replaces any existing file of that name.
        OutputStream out = new FileOutputStream(new File(saveDirectory, filename));
        try {
            boolean last = readPartBody(in, boundary, out);
            // The entry is added only after the whole body was copied; if readPartBody throws,
            // files gets no entry.
            files.put(name, new UploadedFile(saveDirectory, filename, contentType));
            return last;
        } finally {
            // Closing in finally releases the file handle even when the body turns out to be
            // corrupt.
            out.close();
        }
    }

    /**
     * Copies the part's bytes up to the next boundary; the line break before the boundary
     * belongs to the boundary. Returns true when that boundary closes the body.
     */
    private boolean readPartBody(MultipartInputStreamHandler in, String boundary, OutputStream out)
            throws IOException {
        // readLine fills at most 8 KB per call, so a longer line is copied in several pieces.
        byte[] buf = new byte[8 * 1024];
        // A line's closing CRLF is held back until the next read shows it is not a delimiter,
        // because the break before a delimiter belongs to the delimiter.
        boolean pendingBreak = false;
        int result;
        while ((result = in.readLine(buf, 0, buf.length)) != -1) {
            // A byte check comes first, so only reads that begin with "--" are turned into a
            // String.
            if (result > 2 && buf[0] == '-' && buf[1] == '-') {
                String line = new String(buf, 0, result, "ISO-8859-1");
                // The final delimiter carries a trailing "--": "--XyZ--\r\n" trims to end with
                // "--" and returns true, while "--XyZ\r\n" returns false.
                if (line.startsWith(boundary))
                    return line.trim().endsWith("--");
            }
            if (pendingBreak)
                out.write("\r\n".getBytes("ISO-8859-1"));
            // A body of "ab\r\ncd\r\n" then "--XyZ" writes "ab", then a held-back "\r\n" and "cd",
            // and drops the last break when the delimiter arrives, leaving "ab\r\ncd".
            pendingBreak = result >= 2 && buf[result - 2] == '\r' && buf[result - 1] == '\n';
            out.write(buf, 0, pendingBreak ? result - 2 : result);
        }
        // The stream ended before any delimiter closed the part.
        throw new IOException("Corrupt form data: premature ending");
    }

    /**
     * Returns the text between key and the next double quote, or null when key is absent.
     */
    private static String getDispositionValue(String disposition, String key) {
        int start = disposition.indexOf(key);
        if (start == -1)
            return null;
        start += key.length();
        return disposition.substring(start, disposition.indexOf('"', start));
    }

    /**
     * Parses the request, refusing a body longer than maxPostSize bytes.
     */
    public MultipartRequest(HttpServletRequest request, String saveDirectory, int maxPostSize)
            throws IOException {
        parameters = new Hashtable();
        files = new Hashtable();
        String type = request.getContentType();
        // A missing Content-Type is refused with the same message as a non-multipart one.
        int boundaryStart = type == null ? -1 : type.indexOf("boundary=");
        if (boundaryStart == -1)
            throw new IOException("Posted content type isn't multipart/form-data");
        int length = request.getContentLength();
        // The check uses the declared Content-Length; the body is not counted here.
        if (length > maxPostSize)
            throw new IOException("Posted content length of " + length + " exceeds limit of " + maxPostSize);
        // 9 is the length of "boundary=", so "multipart/form-data; boundary=XyZ; x=y" gives "XyZ;
        // x=y", which the next step cuts to XyZ.
        String boundary = type.substring(boundaryStart + 9);
        if (boundary.indexOf(';') > -1)
            boundary = boundary.substring(0, boundary.indexOf(';'));
        // A quoted boundary value has its quotes removed.
        if (boundary.startsWith("\"") && boundary.endsWith("\""))
            boundary = boundary.substring(1, boundary.length() - 1);
        // In the body each delimiter line is the boundary with "--" in front.
        boundary = "--" + boundary;

        MultipartInputStreamHandler in =
            new MultipartInputStreamHandler(request.getInputStream(), boundary, length);
        // The first line must be the opening delimiter, so any preamble before it is refused.
        String line = in.readLine();
        if (line == null || !line.startsWith(boundary))
            throw new IOException("Corrupt form data: no leading boundary");
        boolean done = false;
        // Each call consumes one part and the delimiter after it, so the loop stops at the
        // delimiter ending in "--" or throws on a truncated body.
        while (!done)
            done = readNextPart(in, boundary, saveDirectory);
    }
}

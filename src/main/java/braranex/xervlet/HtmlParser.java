package braranex.xervlet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * HtmlParser is a class to read in an HTML page and replace
 * element thats are marked as <|MarkedElement/> with varying values.
 * <p>
 * The goal is to have the ability to have a Template that can be modified
 * all the while maintaining a separation between the data and HTML
 */
public class HtmlParser {

    private String FILENAME;
    private StringBuffer inputFile;
    private final String NEWLINE;
    private Hashtable userData;

    /**
     * use this to set the HTML page to be read in
     * @param fileName  the HTML page to read in
     */
    public void setNewPage(String fileName) {
        FILENAME = fileName;
    }

    /**
     * use this to read in the entire file passed in and return a String
     * the previous contents -- if any, will be destroyed
     */
    public String readPage() throws Exception {
        inputFile.setLength(0);
        BufferedReader dataInputStream = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME)));
        String readString = null;
        try {
            while ((readString = dataInputStream.readLine()) != null) {
                inputFile.append(readString).append(NEWLINE);
            }
        } finally {
            dataInputStream.close();
        }
        return inputFile.toString();
    }

    /**
     * reset all the userData keys
     */
    public void reset() {
        userData.clear();
    }

    /**
     * use this to input an element into the key-->element tables
     * the key must be what is found in the <|...KEY.../> markup
     */
    public void addElement(String key, Object element) {
        userData.put(key, element.toString());
    }

    /**
     * use this to add the Key VALUE pair
     * the value of element must match <|KEY/> found in the html page
     */
    public void addElement(String key, String element) {
        userData.put(key, element);
    }

    /**
     * use this to input an element into the key-->element tables
     * the key must be what is found in the <|...KEY.../> markup
     */
    public void addElement(String key, int element) {
        userData.put(key, new Integer(element).toString());
    }

    /**
     * use this to input an element into the key-->element tables
     * the key must be what is found in the <|...KEY.../> markup
     */
    public void addElement(String key, float element) {
        userData.put(key, new Float(element).toString());
    }

    /**
     * use this to input an element into the key-->element tables
     * the key must be what is found in the <|...KEY.../> markup
     */
    public void addElement(String key, double element) {
        userData.put(key, new Double(element).toString());
    }

    /**
     * use this to input an element into the key-->element tables
     * the key must be what is found in the <|...KEY.../> markup
     */
    public void addElement(String key, boolean element) {
        userData.put(key, new Boolean(element).toString());
    }

    /**
     * use this to input an element into the key-->element tables
     * the key must be what is found in the <|...KEY.../> markup
     */
    public void addElement(String key, long element) {
        userData.put(key, new Long(element).toString());
    }

    /**
     * use this to put a nested element into the key,element vector
     * in order to use it you must first call alterPage() on the nested HtmlParser object
     */
    public void addElement(String key, HtmlParser element) {
        try {
            userData.put(key, element.alterPage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * use toremove an element from the hashtable
     */
    public void removeElement(String key) {
        userData.remove(key);
    }

    /**
     * use this to return the hashtable in case of nesting problems
     */
    public Hashtable getElements() {
        return userData;
    }

    public String alterPage() throws Exception {
        return alterPage(userData);
    }

    public String alterPage(Hashtable userData) throws Exception {

        //open the template page file
        BufferedReader dataInputStream = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME)));

        String readString = null;
        //clear all the previous calls
        inputFile.setLength(0);
        try {
            while ((readString = dataInputStream.readLine()) != null) {
                inputFile.append(readString).append(NEWLINE);
            }
        } catch (Exception e) {
            System.out.println("There has been an error Parsing the data" + e);
            throw e;
        } finally {
            dataInputStream.close();
        }
        return alterTX(inputFile.toString(), userData);
    }
    /**
     * this takes the template
     * provided and replaces all the <|.../> elements
     * with values taken from userData Hashtable
     * @param intoStrBuff the template that is provided
     * @return String a string a transformed in such a manner
     */
    private final String alterTX(String intoStrBuff, Hashtable userData) {
        if (intoStrBuff.indexOf("<|") > -1) {
            int offset = 0;
            //idenify and break the first tag
            int openTag = intoStrBuff.indexOf("<|");
            int closeTag = intoStrBuff.indexOf("/>", openTag);
            String key = intoStrBuff.substring((openTag + 2), closeTag);
            StringBuffer retString = new StringBuffer(intoStrBuff.substring(0, openTag));
            retString.append(userData.get(key));
            offset = closeTag + 2;
            while (intoStrBuff.indexOf("<|", offset) > 0) {
                openTag = intoStrBuff.indexOf("<|", offset);
                closeTag = intoStrBuff.indexOf("/>", openTag);
                key = intoStrBuff.substring(openTag + 2, closeTag);
                retString.append(intoStrBuff.substring(offset, openTag));
                retString.append(userData.get(key));
                offset = closeTag + 2;
            }
            retString.append(intoStrBuff.substring(offset));
            return retString.toString();
        } else
            return intoStrBuff;
    }

    public String getPage() {
        return inputFile.toString();
    }

    /**
     * Escapes the five HTML special characters, e.g. "a<b" becomes "a&lt;b"; null stays null.
     */
    static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private final void initFields() {

        userData = new Hashtable();

    }
    /**
     * This constructor will take the filename of the HTML template
     * that you want to parse
     * @param fileName  the html file to be read and parsed
     */
    public HtmlParser(String fileName) {
        this.initFields();
        FILENAME = fileName;
        inputFile = new StringBuffer();
        NEWLINE = System.getProperties().getProperty("line.separator");
    }
}

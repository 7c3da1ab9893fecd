/*
 * Loads an XML settings file into a two-level lookup: for every element named by the root tag,
 * each child element becomes a section whose value maps its own child element names to their text.
 * The file-taking constructor reads and parses at once using the default root tag. To use another
 * root tag, build the reader empty, call setRootTag, then setFile. construct reads the file into
 * the shared buffer and passes the text to parse, which fills the table and name list that the
 * getters return.
 */
package braranex.xervlet;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TagReader {
    private StringBuffer data;
    private ArrayList subnodes;
    /**
     * rootNode maps a section name to the Hashtable of its entries; childNodes is only the table
     * being filled during parse.
     */
    private Hashtable rootNode,childNodes;
    private String rootTag;

    /**
     * Errors are printed rather than thrown, so after a failed call the getters see whatever an
     * earlier parse left, or null.
     */
    public void setFile(String xmlFile) {
        try {
            construct(xmlFile);
        } catch (Exception e) {
            System.out.println("Error Parsing File: "+e);
            e.printStackTrace();
        }
    } // end method setFile
    /**
     * Reads the whole file as text in the platform default charset and keeps it for getOrigFile,
     * without parsing it or changing the lookup tables.
     */
    public String readConfigFile(String config) throws Exception {
        FileInputStream fisIn = null;
        try {
            data = new StringBuffer();
            fisIn = new FileInputStream(config);
            byte bBuf[] = new byte[fisIn.available()];
            fisIn.read(bBuf);
            data.append(new String(bBuf));
            return data.toString();
        } catch(Exception e) {
            throw e;   // allow the calling function to process the error
        } finally {
            try {
                fisIn.close();
            } catch(Exception ignored) { }
        }
    } // end method readConfigFile()
    public void construct(String config) throws Exception {
        FileInputStream fisIn = null;
        try {
            data = new StringBuffer();
            fisIn = new FileInputStream(config);
            byte bBuf[] = new byte[fisIn.available()];
            fisIn.read(bBuf);
            data.append(new String(bBuf));
            // The raw text is already in data, so getOrigFile returns the file as read even when
            // parse then fails.
            parse(data.toString());

        } catch(Exception e) {
            throw e;   // allow the calling function to process the error
        } finally {
            try {
                fisIn.close();
            } catch(Exception ignored) { }
        }
    } // end method construct()

    public void parse(String data) throws Exception {
        DOMParser inparser = new DOMParser();
        // do not resolve external entities
        inparser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        inparser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // The text is turned back into bytes with the platform default charset, the same charset
        // construct used to decode it.
        inparser.parse(new InputSource(new ByteArrayInputStream(data.getBytes())));
        Document doc = inparser.getDocument();
        NodeList nodes = doc.getElementsByTagName(rootTag);
        Node root = null, rChild = null;

        // A document without any root-tag element is rejected before the tables are replaced, so
        // the results of an earlier parse survive.
        if(nodes.getLength() == 0) {
            throw new Exception("No tags provided");
        } // end if
        Node child = null;
        rootNode = new Hashtable();
        subnodes = new ArrayList();

        for(int i = 0; i < nodes.getLength(); i++) {
            root = nodes.item(i);

            NodeList cnodes = root.getChildNodes();
            for(int j = 0; j < cnodes.getLength(); j++) {
                child = cnodes.item(j);
                if (child.getNodeType() == Document.ELEMENT_NODE) {

                    // subnodes keeps every section name in document order, duplicates included,
                    // while rootNode keeps one entry per name.
                    subnodes.add(child.getNodeName());
                    NodeList cchilds = child.getChildNodes();
                    childNodes = new Hashtable();

                    int numChildren = cchilds.getLength();
                    for(int t = 0; t < numChildren; t++) {
                        rChild = cchilds.item(t);
                        if(rChild.getNodeType() == Document.ELEMENT_NODE) {
                            // The value is the node value of the entry's last child; for example,
                            // <USEDBSOURCE>true</USEDBSOURCE> gives "true". An entry with no
                            // content has no last child, so parse ends with an exception.
                            childNodes.put(rChild.getNodeName(), rChild.getLastChild().getNodeValue());
                        } // end if
                    } // end for

                    // A later section with the same name, even under another root element,
                    // replaces the earlier table.
                    rootNode.put(child.getNodeName(), childNodes);
                } // end if
            } // end for j
        } // end for i
    } // end method

    public Iterator getSubNodes() {
        return subnodes.iterator();
    }
    public Hashtable getNodes() {
        return rootNode;
    }
    public String getOrigFile() {
        return data.toString();
    }
    public Hashtable getTags(String tagName) throws Exception {

            return (Hashtable) rootNode.get(tagName);
    } // end method
    public String getTagValue(String tagName, String attrName) throws Exception  {

            // Looks up a section, then an entry in it, as in getTagValue("serversettings",
            // "INVALIDATE_TIME"). A missing section raises NullPointerException; a missing entry
            // returns null.
            return (String) ((Hashtable) rootNode.get(tagName)).get(attrName);
    }
    public String getRootTag() {
        return rootTag;
    }
    public void setRootTag(String root) {
         rootTag = root;
    }

	private final void initFields() {
            subnodes = null;
            rootNode = null;
            childNodes = null;

            // Set before the file-taking constructor parses, so that constructor always looks for
            // "xervlet" elements.
            rootTag = "xervlet";
	}


    public TagReader(String xmlFile)
    {
		initFields();


        try {
            construct(xmlFile);
        } catch (Exception e) {
            System.out.println("Error Parsing File: "+e);
            e.printStackTrace();
        }

	}

    public TagReader() {
		initFields();

    }

} // end class

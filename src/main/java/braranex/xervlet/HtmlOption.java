/*
 * Builds an HTML select list from a Hashtable that maps option values to display text, with an
 * optional bold title paragraph above it. The fields hold one pending list. The constructors and
 * setSize set its name, title and size, the void getOption fills its body, and the no-argument
 * getOption renders it and then clears body, title and size. The four- and five-argument overloads
 * build and render in one call and leave the same cleared state.
 */
package braranex.xervlet;

import java.util.Enumeration;
import java.util.Hashtable;

public class HtmlOption {

    private int SIZE;
    private String NAME;
    private String BODY;
    private String TITLE;

    public void setSize(int SIZE) {
        this.SIZE = SIZE;
    }

    /**
     * Replaces any pending body. Options appear in the Hashtable's enumeration order, not
     * insertion order, and every key and value must be a String or the cast throws.
     */
    public void getOption(Hashtable options) {
        BODY = "";
        Enumeration keys = options.keys();
        String k, name = "";
        while (keys.hasMoreElements()) {
            k = (String) keys.nextElement();
            name = (String) options.get(k);
            BODY = BODY + "<option value=\"" + k + "\">" + name + "</option>";
        }
    }

    public String getOption(Hashtable options, String NAME, String TITLE, int SIZE) {
        BODY = "";
        this.NAME = NAME;
        this.TITLE = "<p><b>" + TITLE + "</b><br>";
        this.SIZE = SIZE;
        String retString = "";
        Enumeration keys = options.keys();
        String k, name = "";
        while (keys.hasMoreElements()) {
            k = (String) keys.nextElement();
            name = (String) options.get(k);
            BODY = BODY + "<option value=\"" + k + "\">" + name + "</option>";
        }

        // With options {"1":"Red"}, NAME "color", TITLE "Pick" and SIZE 1 this yields
        // <p><b>Pick</b><br><select size="1" name="color"><option value="1">Red</option></select>.
        retString = this.TITLE + "<select size=\"" + this.SIZE + "\" name=\"" + this.NAME + "\">" + BODY + "</select>";
        // NAME is kept but title and size are cleared, so a later no-argument getOption renders
        // size 0 with no title unless they are set again.
        BODY = "";
        this.TITLE = "";
        this.SIZE = 0;
        return retString;
    }

    public String getOption(Hashtable options, String NAME, String TITLE, int SIZE, String matchValue) {
        BODY = "";
        this.NAME = NAME;
        this.TITLE = "<p><b>" + TITLE + "</b><br>";
        this.SIZE = SIZE;
        String retString = "";
        Enumeration keys = options.keys();
        String k, name = "";
        while (keys.hasMoreElements()) {
            k = (String) keys.nextElement();
            name = (String) options.get(k);

            // The match is made against the display text, not the key, so every entry whose text
            // equals matchValue is marked selected, and a null matchValue selects none.
            if (name.equals(matchValue)) {
                BODY = BODY + "<option value=\"" + k + "\" selected>" + name + "</option>";
            } else {
                BODY = BODY + "<option value=\"" + k + "\">" + name + "</option>";
            }
        }

        retString = this.TITLE + "<select size=\"" + this.SIZE + "\" name=\"" + this.NAME + "\">" + BODY + "</select>";

        BODY = "";
        this.TITLE = "";
        this.SIZE = 0;
        return retString;
    }

    public String getOption() {
        String retString = TITLE + "<select size=\"" + SIZE + "\" name=\"" + NAME + "\">" + BODY + "</select>";
        BODY = "";
        TITLE = "";
        SIZE = 0;
        return retString;
    }

    /**
     * Starts every field empty, so a constructor that omits the title renders no heading
     * paragraph.
     */
    private final void initFields() {
        SIZE = 0;
        NAME = "";
        TITLE = "";
        BODY = "";
    }

    /**
     * The title is wrapped in its bold paragraph once here, and getOption emits TITLE as it
     * stands.
     */
    public HtmlOption(String NAME, String TITLE, int SIZE) {
        initFields();
        this.NAME = NAME;
        this.TITLE = "<p><b>" + TITLE + "</b><br>";
        this.SIZE = SIZE;
    }

    public HtmlOption(String NAME, int SIZE) {
        initFields();
        this.NAME = NAME;
        this.SIZE = SIZE;
    }

    public HtmlOption(String NAME) {
        initFields();
        this.NAME = NAME;
    }

    public HtmlOption(String NAME, String TITLE) {
        initFields();
        this.NAME = NAME;
        this.TITLE = "<p><b>" + TITLE + "</b><br>";
    }

    public HtmlOption() {
        initFields();
    }
}

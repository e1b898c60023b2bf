/*
 * Twelve singleton keyword tokens that register themselves by spelling in a shared table while the
 * class initializes; getKeyword turns identifier text into its keyword or null, letting a
 * tokenizer separate keywords from plain names.
 */
package onepoint.script.compiler;

import java.util.Hashtable;

/**
 * Keyword token. There is one instance for each keyword, so keywords are
 * compared by identity.
 */
public final class XKeyword {

    /**
     * All keywords, keyed by their spelling.
     */
    private static final Hashtable keywords = new Hashtable();

    /**
     * Static fields initialize in textual order, so the table above must stay declared before
     * these constants, or the constructor's put would run on a null table.
     */
    public static final XKeyword TRUE = new XKeyword("true");
    public static final XKeyword FALSE = new XKeyword("false");
    public static final XKeyword REQUIRE = new XKeyword("require");
    public static final XKeyword AS = new XKeyword("as");
    public static final XKeyword IMPORT = new XKeyword("import");
    public static final XKeyword FUNCTION = new XKeyword("function");
    public static final XKeyword IF = new XKeyword("if");
    public static final XKeyword ELSE = new XKeyword("else");
    public static final XKeyword WHILE = new XKeyword("while");
    public static final XKeyword RETURN = new XKeyword("return");
    public static final XKeyword NEW = new XKeyword("new");
    public static final XKeyword INSTANCEOF = new XKeyword("instanceof");

    /**
     * The spelling of the keyword.
     */
    private String name;

    private XKeyword(String name) {
        this.name = name;
        // Lookup is exact and case-sensitive, so "True" is no keyword; a repeated spelling would
        // replace the earlier entry.
        keywords.put(name, this);
    }

    /**
     * Returns the keyword of a spelling.
     * 
     * @param name
     *            the spelling of a name.
     * 
     * @return the keyword, or null if the name is no keyword.
     */
    public static XKeyword getKeyword(String name) {
        return (XKeyword) keywords.get(name);
    }

    /**
     * @return the spelling of the keyword.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the spelling of the keyword.
     */
    public String toString() {
        return name;
    }
}

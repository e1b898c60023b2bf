/*
 * Identifier token kept as its own type rather than a String, so names can be told from string
 * literals by instanceof, as readsTokens does; equality is identity.
 */
package onepoint.script.compiler;

/**
 * Name token: the identifier of a variable, function, field or class.
 */
public class XName {

    /**
     * The identifier.
     */
    private String name;

    /**
     * Create a new name token.
     * 
     * @param name
     *            the identifier.
     */
    public XName(String name) {
        this.name = name;
    }

    /**
     * @return the identifier.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the identifier.
     */
    public String toString() {
        return name;
    }
}

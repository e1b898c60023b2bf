/*
 * Fixed set of operator tokens, each a constant created once and compared with ==, since equals is
 * not overridden. Unlike XKeyword this class offers no lookup by symbol; only toString leads from
 * a constant back to its symbol.
 */
package onepoint.script.compiler;

/**
 * Operator token. There is one instance for each operator, so operators are
 * compared by identity.
 */
public final class XOperator {

    /**
     * Two-character symbols are tokens of their own: readsTokens expects a-- as a name followed by
     * DECREMENT, and >= as a single GREATER_EQUAL.
     */
    public static final XOperator DECREMENT = new XOperator("--");
    public static final XOperator SUBTRACTION = new XOperator("-");
    public static final XOperator LOGICAL_AND = new XOperator("&&");
    public static final XOperator BITWISE_AND = new XOperator("&");
    public static final XOperator LOGICAL_OR = new XOperator("||");
    public static final XOperator BITWISE_OR = new XOperator("|");
    public static final XOperator EQUAL = new XOperator("==");
    public static final XOperator ASSIGNMENT = new XOperator("=");
    public static final XOperator NOT_EQUAL = new XOperator("!=");
    public static final XOperator NOT = new XOperator("!");
    public static final XOperator LESS_EQUAL = new XOperator("<=");
    public static final XOperator LESS = new XOperator("<");
    public static final XOperator GREATER_EQUAL = new XOperator(">=");
    public static final XOperator GREATER = new XOperator(">");
    /**
     * Brackets, braces and the two separators are operator tokens as well, which matches error
     * messages that speak of the bracket-end operator ')' and operator ';'.
     */
    public static final XOperator LIST_START = new XOperator("(");
    public static final XOperator LIST_END = new XOperator(")");
    public static final XOperator INDEX_START = new XOperator("[");
    public static final XOperator INDEX_END = new XOperator("]");
    public static final XOperator BLOCK_START = new XOperator("{");
    public static final XOperator BLOCK_END = new XOperator("}");
    public static final XOperator INCREMENT = new XOperator("++");
    public static final XOperator ADDITION = new XOperator("+");
    public static final XOperator MULTIPLICATION = new XOperator("*");
    public static final XOperator DIVISION = new XOperator("/");
    public static final XOperator REMAINDER = new XOperator("%");
    public static final XOperator NAVIGATION = new XOperator(".");
    public static final XOperator LIST_SEPARATOR = new XOperator(",");
    public static final XOperator TERM_SEPARATOR = new XOperator(";");

    /**
     * The symbol of the operator.
     */
    private String symbol;

    /**
     * Private, so these constants are the only instances.
     */
    private XOperator(String symbol) {
        this.symbol = symbol;
    }

    /**
     * @return the symbol of the operator.
     */
    public String toString() {
        // Returns the symbol as written in the source, for example "&&" for LOGICAL_AND.
        return symbol;
    }
}

/*
 * Compiles script source into a byte-code image in one pass: _nextToken turns characters into
 * tokens with one token of push-back, and recursive-descent methods read those tokens and write
 * instructions straight into XByteCodeOutputStream buffers. compileScript writes a header and the
 * optional source, then compileBody handles require, import and function declarations in that
 * fixed order, and compileBlock compiles the remaining top-level statements as the main code.
 * Required scripts are compiled by fresh sub-compilers, either into the caller's output or, when
 * given an alias, into a separate body kept in a map that is serialized at the end. Bodies of
 * functions, ifs and loops go into scratch buffers first, so their sizes can be written as lengths
 * or jump offsets ahead of the code.
 */
package onepoint.script.compiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import onepoint.log.XLog;
import onepoint.log.XLogFactory;

/**
 * <p>
 * Compiler for the expression scripting language.
 * </p>
 * <p>
 * This compiler transforms a script source code into byte code that can be
 * executed by the script virtual machine.
 * </p>
 */
public class XCompiler {

    /**
     * Logger is used for debugging purposes.
     */
    private static final XLog logger = XLogFactory.getLogger(XCompiler.class);

    /**
     * The last read token.
     */
    private Object currentToken = null;

    /**
     * If <code>pushedBackToken</code> isn't null, this field points to the
     * next token to be read.
     */
    private Object pushedBackToken = null;

    /**
     * Never assigned; string literals are built in a local buffer.
     */
    private StringBuffer stringLiteral = null;

    /**
     * Contains the actually imported classes, keyed by their simple name. These
     * classes are used to decide if a field navigation like A.b is a static
     * field access on an imported class or a member field access.
     */
    private Hashtable importedClasses;

    /** If set to true the compiler adds the source to the compiled script. */
    private boolean includeSource;

    /** The currently read line of the script input stream. */
    private int currentLine;

    /**
     * Receives the required code and the compiled functions when the script is
     * not compiled inline.
     */
    private XByteCodeOutputStream compiledBody;

    /**
     * When compiling common shared functions this variable decides if the
     * currently compiled script will be written (emitted) inline with the
     * compiled body or into the separate compiled body. It is set to false for
     * required scripts that are given an alias.
     */
    private boolean inline;

    /**
     * The scripts which may be used by the body of the current script, mapping
     * the alias of a required library script to its compiled byte code.
     */
    private Map includedScripts;

    /**
     * Create a new compiler which will embed source code information into it's
     * generated code.
     */
    public XCompiler() {
        // Source embedding is on by default; the flag is also handed to every byte-code buffer
        // this compiler creates, including those of sub-compilers.
        this(true);
    }

    /**
     * Create a new compiler.
     * 
     * @param include_source_code_information
     *            if true the compiler will write source code information to the
     *            byte code to support debugging.
     */
    public XCompiler(boolean include_source_code_information) {
        includeSource = include_source_code_information;
        currentLine = 1;
        // Keyed by the last segment of each import path, e.g. "Vector" for java.util.Vector;
        // compilePrimaryExpression looks names up here to choose static field access.
        importedClasses = new Hashtable();
        includedScripts = new HashMap();
        this.inline = true;
        // Created up front even though only a compiler switched to non-inline mode writes into it;
        // the parent compiler reads it back through getCompiledBody after compileBody returns.
        compiledBody = new XByteCodeOutputStream(include_source_code_information);
    }

    /**
     * Reads the next token from the source input stream.
     * 
     * @param reader
     *            the source input reader.
     * 
     * @return the next parsed token.
     * 
     * @throws java.io.IOException
     *             if there's an error reading the token.
     */
    public Object _nextToken(XPushBackReader reader) throws IOException, XCompilerException {
        Object token = null;

        // With no pending token, characters are scanned from the reader; otherwise the final else
        // branch hands back the pending token without touching the reader.
        if (pushedBackToken == null) {
            int c;
            // Blanks, tabs and line breaks are skipped; only '\n' bumps currentLine, so "\r\n"
            // counts once and a lone '\r' does not count.
            for (c = reader.read(); c == ' ' || c == '\t' || c == '\n' || c == '\r'; c = reader.read()) {
                if (c == '\n') {
                    currentLine++;
                }
            }

            // End of input comes back as a null token, which compileBlock treats as the end of the
            // statement list.
            if (c == -1) {
                token = null;
            } else if (c == '\"') { // string literal
                StringBuffer string_buffer = new StringBuffer();
                boolean complete = false;
                c = reader.read();
                // Newlines inside the literal are kept in its text but are not counted in
                // currentLine.
                while (!complete) {
                    if (c == -1) {
                        throw new XCompilerException("String end '\"' expected", reader.getSourceLine(), reader.getSourceColumn());
                    }
                    // A backslash makes the next character literal, so \" yields a quote and \n
                    // yields the letter n, not a line break.
                    if (c == '\\') {
                        c = reader.read();
                        string_buffer.append((char) c);
                    } else if (c == '\"') {
                        token = string_buffer.toString();
                        complete = true;
                    } else {
                        string_buffer.append((char) c);
                    }
                    c = reader.read();
                }
                // The loop reads one character past the closing quote, so that character is
                // returned to the reader here.
                reader.pushBack();
            } else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_') {
                // identifier
                char[] buffer = new char[256];
                // Identifiers start with a letter or '_' and may contain digits afterwards; the
                // buffer holds 256 characters and a longer name raises
                // ArrayIndexOutOfBoundsException.
                buffer[0] = (char) c;
                int index = 1;

                c = reader.read();
                while (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_') {
                    if (index >= buffer.length) {
                        throw new ArrayIndexOutOfBoundsException("buffer: " + new String(buffer) + ", index: " + index);
                    }

                    buffer[index] = (char) c;
                    index++;
                    c = reader.read();
                }
                // The first character that cannot extend the name goes back to the reader so the
                // next token starts with it.
                reader.pushBack();

                String name = new String(buffer, 0, index);
                // Keywords are matched on the exact text; true and false become Boolean values so
                // the parser treats them as literals, and every other word becomes an XName.
                XKeyword keyword = XKeyword.getKeyword(name);
                if (keyword != null) {
                    if (keyword == XKeyword.TRUE) {
                        token = Boolean.TRUE;
                    } else if (keyword == XKeyword.FALSE) {
                        token = Boolean.FALSE;
                    } else {
                        token = keyword;
                    }
                } else {
                    token = new XName(name);
                }
            } else if (c >= '0' && c <= '9' || 
            	       c == '-' // negative number, unless it follows an operand
            	       && !(currentToken != null && !(currentToken instanceof XOperator) && !(currentToken instanceof XKeyword)
            	            || currentToken == XOperator.LIST_END || currentToken == XOperator.INDEX_END)
            	      ) {
                // number (exponential notation is not supported)
                char[] buffer = new char[32];
                // currentToken still holds the previous token here: null, any keyword, or any
                // operator other than ')' and ']' lets '-' open a number. Boolean, Integer, Float
                // and String tokens are none of these, so in true-1 or "s"-1 the '-' is handled by
                // the operator switch.
                buffer[0] = (char) c;
                int index = 1;

                // A leading '-' directly followed by digits is taken as part of the number, so
                // "-5" is one Integer token; after a name, literal, ')' or ']' it is a subtraction.
                c = reader.read();
                // Digits are collected after the first character until the first non-digit, which
                // is then either a '.' or returned to the reader.
                while (c >= '0' && c <= '9') {
                    buffer[index] = (char) c;
                    index++;

                    c = reader.read();
                }

                // A '.' after the integer part makes a Float; the fraction digits may be empty, so
                // "3." parses as 3.0.
                if (c == '.') {
                    // Float constant
                    buffer[index] = '.';
                    index++;

                    c = reader.read();
                    while (c >= '0' && c <= '9') {
                        buffer[index] = (char) c;
                        index++;

                        c = reader.read();
                    }

                    // The character after the fraction is returned to the reader before the text
                    // is parsed.
                    reader.pushBack();
                    token = new Float(new String(buffer, 0, index));
                } else {
                    // Integer constant
                    reader.pushBack();
                    // check for negative sign ( can either be operator, or part of constant 
                    if (buffer[0] == '-' && index == 1){ 
                    	// A lone '-' with no digits was not a number after all; one more character
                    	// decides between DECREMENT for "--" and SUBTRACTION, so --x at the start
                    	// of an operand becomes one token.
                    	c = reader.read();
                    	if(c == '-') {
                    		token = XOperator.DECREMENT;
                    	} else {
                    		reader.pushBack();
                    		token = XOperator.SUBTRACTION;
                    	}
                    } else {
                    	 // The collected text includes any leading sign, e.g. "-12" becomes
                    	 // Integer -12, which compilePrimaryExpression writes as a single integer
                    	 // constant.
                    	 token = new Integer(new String(buffer, 0, index));
                    }
                   
                }
            } else {
                // One- and two-character operators; for a two-character form the second character
                // is read and pushed back when it doesn't pair, e.g. "<=" gives LESS_EQUAL while
                // "<5" gives LESS and leaves '5' for the next call.
                switch (c) {
                case '&':
                    c = reader.read();
                    if (c == '&') {
                        token = XOperator.LOGICAL_AND;
                    } else {
                        reader.pushBack();
                        token = XOperator.BITWISE_AND;
                    }
                    break;
                case '|':
                    c = reader.read();
                    if (c == '|') {
                        token = XOperator.LOGICAL_OR;
                    } else {
                        reader.pushBack();
                        token = XOperator.BITWISE_OR;
                    }
                    break;
                case '=':
                    c = reader.read();
                    if (c == '=') {
                        token = XOperator.EQUAL;
                    } else {
                        reader.pushBack();
                        token = XOperator.ASSIGNMENT;
                    }
                    break;
                case '!':
                    c = reader.read();
                    if (c == '=') {
                        token = XOperator.NOT_EQUAL;
                    } else {
                        reader.pushBack();
                        token = XOperator.NOT;
                    }
                    break;
                case '<':
                    c = reader.read();
                    if (c == '=') {
                        token = XOperator.LESS_EQUAL;
                    } else {
                        reader.pushBack();
                        token = XOperator.LESS;
                    }
                    break;
                case '>':
                    c = reader.read();
                    if (c == '=') {
                        token = XOperator.GREATER_EQUAL;
                    } else {
                        reader.pushBack();
                        token = XOperator.GREATER;
                    }
                    break;
                case '(':
                    token = XOperator.LIST_START;
                    break;
                case ')':
                    token = XOperator.LIST_END;
                    break;
                case '[':
                    token = XOperator.INDEX_START;
                    break;
                case ']':
                    token = XOperator.INDEX_END;
                    break;
                case '{':
                    token = XOperator.BLOCK_START;
                    break;
                case '}':
                    token = XOperator.BLOCK_END;
                    break;
                case '+':
                    c = reader.read();
                    if (c == '+') {
                        token = XOperator.INCREMENT;
                    } else {
                        reader.pushBack();
                        token = XOperator.ADDITION;
                    }
                    break;
                case '-':
                    // can either be subtraction, or negative constant
                    c = reader.read();
                    // Reached only when the number branch above turned the '-' away because it
                    // follows an operand, e.g. in a-b or a--.
                    if(c == '-') {
                    	token = XOperator.DECREMENT;
                	} else {
                		reader.pushBack();
                		token = XOperator.SUBTRACTION;
                	}
                	break;
                case '*':
                    token = XOperator.MULTIPLICATION;
                    break;
                case '/':
                    // check for comments !!
                    c = reader.read();
                    // A "//" comment is skipped to the end of its line and the method recurses for
                    // the real token; currentLine is bumped once even when the comment ends at end
                    // of input.
                    if (c == '/') {
                        while (true) {
                            // skip to end of line and do not interpret
                            // the comment as token
                            c = reader.read();
                            if (c == '\n' || c == -1) {
                                break;
                            }
                        }
                        // the end of line also increase the currentLine
                        currentLine++;
                        return _nextToken(reader); // read next Token
                    } else if (c == '*') {
                        // multiline comments
                        boolean in_comment = true;
                        while (in_comment) {
                            c = reader.read();
                            if (c == -1) {
                                throw new XCompilerException("Comment end '*/' expected", reader.getSourceLine(), reader.getSourceColumn());
                            }
                            if (c == '*') {
                                // skip repeated '*' before the closing '/'
                                do {
                                    c = reader.read();
                                } while (c == '*');
                                if (c == '/') {
                                    in_comment = false;
                                }
                                if (c == '\n') {
                                    currentLine++;
                                }
                            } else {
                                if (c == '\n') {
                                    currentLine++;
                                }
                            }

                        }
                        // As with line comments, recursion returns the token after the comment, so
                        // comments never reach the parser.
                        return _nextToken(reader);
                    } else {
                        reader.pushBack();
                        token = XOperator.DIVISION;
                    }
                    break;
                case '%':
                    token = XOperator.REMAINDER;
                    break;
                case '.':
                    token = XOperator.NAVIGATION;
                    break;
                case ',':
                    token = XOperator.LIST_SEPARATOR;
                    break;
                case ';':
                    token = XOperator.TERM_SEPARATOR;
                    break;
                }

                // An unrecognised character is logged and reported as an error.
                if (token == null) {
                    logger.warn("Unknown operator");
                    // The message carries the offending character and the reader's current line
                    // and column.
                    throw new XCompilerException("Unknown operator '" + (char) c + "'", reader.getSourceLine(), reader.getSourceColumn());
                }
            }
        } else {
            // The pending token is consumed once and cleared, so the following call reads from the
            // reader again.
            token = pushedBackToken;
            pushedBackToken = null;
        }

        // currentToken is updated for every token handed out, since both _pushBackToken and the
        // '-' test of the next call depend on it.
        currentToken = token;
        logger.debug("XCompiler._nextToken() : token = " + token);
        return token;
    }

    /**
     * Push back the current token. Assures that the next call to
     * <code>_nextToken()</code> will return the currently read token again.
     */
    public final void _pushBackToken() {
        logger.debug("XCompiler._pushBackToken()");
        // Only one token of look-ahead exists: pushing back twice without a read stores the same
        // token again. At end of input currentToken is null, so nothing becomes pending and the
        // next call reads the reader again.
        pushedBackToken = currentToken;
    }

    /**
     * Execute the <code>compile</code> method on an input stream.
     * 
     * @param input_stream the Input-Stream Object with script content
     * 
     * @return a byte array containg the compiled script.
     * 
     * @throws java.io.IOException
     *             if the <code>compile</code> method fails.
     * @throws XCompilerException compiler exception
     */
    public final byte[] compileScript(InputStream input_stream) throws IOException, XCompilerException {
        // Read the entire source script into an array
        ByteArrayOutputStream source_stream = new ByteArrayOutputStream();

        int size;
        byte[] buffer = new byte[1000];
        // The whole script is read into memory in 1000-byte chunks because the raw bytes may be
        // embedded in the output, and the reader then works on an in-memory copy.
        do {
            size = input_stream.read(buffer);
            if (size != -1) {
                source_stream.write(buffer, 0, size);
            }
        } while (size != -1);

        byte[] source = source_stream.toByteArray();
        source_stream.close();

        // create input stream on bytes and a pushback reader 
        ByteArrayInputStream stream = new ByteArrayInputStream(source);
        // The raw bytes are passed along with the reader so compileScript can embed them in the
        // header.
        byte[] scriptBytes = compileScript(source, new XPushBackReader(stream));
        stream.close();
        return scriptBytes;
    }

    private byte[] compileScript(byte[] source, XPushBackReader reader) throws IOException, XCompilerException {
        XByteCodeOutputStream byte_code = new XByteCodeOutputStream(includeSource);

        // The image opens with the marker string and two int fields written as constants, followed
        // by the source length and bytes when includeSource is set, or a length of 0 otherwise.
        byte_code.writeString("JES");
        byte_code.writeInt(0);
        byte_code.writeInt(2);

        if (includeSource) {
            logger.debug("source script length = " + source.length);
            byte_code.writeInt(source.length);
            byte_code.writeByteArray(source);
        } else {
            byte_code.writeInt(0);
        }

        // currentLine is reset before any token is read, so line numbers attached to instructions
        // count from 1 for each script compiled.
        currentLine = 1;

        // Compile the JES body
        compileBody(reader, byte_code, 0);
        // An empty string is written right after whatever compileBody produced, i.e. after the
        // import table, library code and the last function entry.
        byte_code.writeString("");

        // Compile the main code
        XByteCodeOutputStream main_code = new XByteCodeOutputStream(includeSource);
        // Everything after the declarations is the main code, compiled into its own buffer so its
        // size can be written ahead of it; compileBlock stops at end of input or at a '}' it
        // leaves unread.
        boolean manual_return = compileBlock(reader, main_code);
        // Without a top-level return, the main code ends with instruction 3 with int 0 and then
        // 38, the same bytes that "return 0;" compiles to, since an integer literal is 3 plus its
        // value and a valued return ends with 38.
        if (!manual_return) {
            main_code.writeInstruction((byte) 3, currentLine);
            main_code.writeInt(0);
            main_code.writeInstruction((byte) 38, currentLine);
        }
        // The main code is length-prefixed: its size in bytes, then the code itself.
        byte_code.writeInt(main_code.getPosition());
        byte_code.writeBlock(main_code);
        
        // compile the script aliases (maps alias to script)
        if (!includedScripts.isEmpty()) { // write included scripts (each script is a byte array)
        	// Aliased libraries are stored as one Java-serialized Map from alias to byte array,
        	// prefixed by its byte length; an int 0 stands in for the whole section when there are
        	// none.
        	ByteArrayOutputStream aliasScripts = new ByteArrayOutputStream();
			ObjectOutputStream wrapper = new ObjectOutputStream(aliasScripts);
			wrapper.writeObject(includedScripts);
			byte[] aliasScriptsArray = aliasScripts.toByteArray();
			byte_code.writeInt(aliasScriptsArray.length);
			byte_code.writeByteArray(aliasScriptsArray);
			wrapper.close();
        } else {
        	byte_code.writeInt(0);
        }
        return byte_code.toByteArray();
    }


    /**
     * Compiles the declaration part of a script and returns every import path from it and,
     * recursively, from the scripts it requires. level is 0 for the script passed to compileScript
     * and grows by one per require depth; only level 0 writes the import table, so a library's
     * imports end up in the top-level table.
     */
    private Vector compileBody(XPushBackReader reader, XByteCodeOutputStream byte_code, int level) throws IOException, XCompilerException {

        Map require_map = compileRequires(reader);
        // The LinkedHashMap keeps the order of the require statements, so libraries are compiled
        // and written in source order.
        Object[] require_list = require_map.keySet().toArray();

        Vector import_list = compileImports(reader);
        XByteCodeOutputStream require_code = new XByteCodeOutputStream(includeSource);

        for (int index = 0; index < require_list.length; index++) {

            String script = (String) require_list[index];
            // Each required path is a class-path resource name looked up through this class's own
            // class loader.
            InputStream stream = this.getClass().getClassLoader().getResourceAsStream(script);
            if (stream == null) {
                throw new XCompilerException("Required script '" + script + "' could not be found in classpath",
                                             reader.getSourceLine(), reader.getSourceColumn());
            } else {
                XPushBackReader requireReader = new XPushBackReader(stream);
                try {
                    // required scripts are compiled recursively
                    XCompiler subCompiler = new XCompiler(includeSource);
                    String alias = (String) require_map.get(script);
                    // An aliased library writes its code into the sub-compiler's compiledBody
                    // rather than require_code, so none of its functions reach this script's
                    // output directly.
                    if(alias != null) {
                    	subCompiler.setInline(false);
                    }
                    // The library's import paths are appended to this script's list; duplicates
                    // are kept as they are.
                    import_list.addAll(subCompiler.compileBody(requireReader, require_code, level + 1));

                    // get included scripts of required script
                    includedScripts.putAll(subCompiler.getIncludedScripts());
                    // add it self
                    if (alias != null) {
                        includedScripts.put(alias, subCompiler.getCompiledBody().toByteArray());
                    }
                }
                catch (XCompilerException exc) {
                    // A failure inside a library is rethrown with the library's path and the
                    // position of the library's reader, passing on the original exception.
                    throw new XCompilerException("ERROR on compiling script: " + script, requireReader.getSourceLine(), requireReader.getSourceColumn(), exc);
                }
                finally {
                    // The resource stream is closed whether compilation of the library succeeded
                    // or not.
                    stream.close();
                }
            }
        }

        // Import table layout: the number of paths, then each path string in collection order.
        if (level == 0) {
            int import_count = import_list.size();
            byte_code.writeInt(import_count);

            for (int index = 0; index < import_count; index++) {
                byte_code.writeString((String) import_list.elementAt(index));
            }
        }

        // In inline mode the libraries' code and then this script's functions go to byte_code;
        // otherwise both go to compiledBody for the parent compiler to store under the alias.
        if(inline) {
        	byte_code.writeBlock(require_code);
        }
        else {
        	compiledBody.writeBlock(require_code);
        }
		if(inline) {
        	compileFunctions(reader, byte_code);
		}
		else {
        	compileFunctions(reader, compiledBody);
		}

        return import_list;
    }

    /**
     * Parses 'require "path";' and 'require "path" as name;' statements, mapping each path to its
     * alias or null. A repeated path keeps its first position but takes the alias of its last
     * statement, e.g. require "a" as x; require "a"; leaves "a" mapped to null.
     */
    private Map compileRequires(XPushBackReader reader) throws IOException, XCompilerException {
        Object token = _nextToken(reader);
        // linked map to keep same order for consecutive requires during compile 
        Map require_map = new LinkedHashMap();
        while (token == XKeyword.REQUIRE) {
            token = _nextToken(reader);
            if (token instanceof String) {
            	// The path is entered before the optional alias is seen, so a require without 'as'
            	// maps its path to null.
            	require_map.put(token, null);
                String scriptPath = (String) token;
                token = _nextToken(reader);
                if(token == XKeyword.AS) {
                	token = _nextToken(reader);
                	if(token instanceof XName) {
                		// The alias is the plain identifier after 'as'; a string or keyword there
                		// is rejected.
                		require_map.put(scriptPath, ((XName)token).getName());
                		token = _nextToken(reader);
                	}
                	else {
                		throw new XCompilerException("name expected after as keyword",reader.getSourceLine(), reader.getSourceColumn());
                	}
	                if (token != XOperator.TERM_SEPARATOR) {
	                    throw new XCompilerException("';' expected after require statement", reader.getSourceLine(), reader.getSourceColumn());
	                }
                }
                else {
	                if (token != XOperator.TERM_SEPARATOR) {
	                    throw new XCompilerException("';' expected after require statement", reader.getSourceLine(), reader.getSourceColumn());
	                }
                }
            } else {
                throw new XCompilerException("String literal expected after require", reader.getSourceLine(), reader.getSourceColumn());
            }
            // The token after ';' decides whether another require follows.
            token = _nextToken(reader);
        }

        // The token that ended the require list is handed to compileImports through the push-back.
        _pushBackToken(); // push back any token that wasn't a require statement
        return require_map;
    }

    /**
     * Parses 'import a.b.C;' and 'import a.b.*;', keeping the paths in order and mapping each
     * path's last segment to the full path, e.g. java.util.Vector adds "Vector" ->
     * "java.util.Vector" while a wildcard import adds the key "*".
     */
    private Vector compileImports(XPushBackReader reader) throws IOException, XCompilerException {
        Object token = _nextToken(reader);

        Vector import_list = new Vector();
        while (token == XKeyword.IMPORT) {
            StringBuffer path_buffer = new StringBuffer();
            boolean path_complete = false;

            while (!path_complete) {
                token = _nextToken(reader);
                if (token instanceof XName) {
                    path_buffer.append(((XName) token).getName());
                } else if (token == XOperator.MULTIPLICATION && path_buffer.length() > 0) {
                    path_buffer.append('*');
                    path_complete = true;
                } else {
                    throw new XCompilerException("Syntax error in import path", reader.getSourceLine(), reader.getSourceColumn());
                }

                token = _nextToken(reader);
                // A '.' continues the path with another segment; any other token ends it and is
                // checked for ';' below.
                if (token == XOperator.NAVIGATION) {
                    path_buffer.append('.');
                } else {
                    path_complete = true;
                }
            }

            if (token != XOperator.TERM_SEPARATOR) {
                throw new XCompilerException("';' expected after import statement", reader.getSourceLine(), reader.getSourceColumn());
            }

            String path = path_buffer.toString();

            // The path needs a '.' after its first character, so a one-segment import such as
            // 'import Vector;' is rejected.
            if (!(path.lastIndexOf('.') > 0)) {
                throw new XCompilerException("Import path lacks package name", reader.getSourceLine(), reader.getSourceColumn());
            }

            import_list.addElement(path);
            String class_name = path.substring(path.lastIndexOf('.') + 1);
            // A later import whose last segment repeats an earlier one replaces that entry.
            importedClasses.put(class_name, path);
            token = _nextToken(reader);
        }

        _pushBackToken(); // push back any token that wasn't an import statement
        return import_list;
    }

    /**
     * Parse and compile all function declarations in the input stream. Stops
     * upon the first token that doesn't start with the 'function' Keyword.
     * 
     * @param reader
     *            the input reader to read the function declarations from.
     * @param byte_code
     *            the output byte code to write the compiled functions to.
     * 
     * @throws java.io.IOException
     *             if the <code>compile</code> method fails.
     * @throws XCompilerException compiler exception
     */
    public void compileFunctions(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {

        logger.debug("*** exp function");

        // Each function is written as its name, parameter count, parameter names, code length and
        // code. The loop ends on the first token that isn't 'function', which is pushed back for
        // the caller.
        Object token = _nextToken(reader);

        while (token == XKeyword.FUNCTION) {
            logger.debug("*** function");
            token = _nextToken(reader);
            if (token instanceof XName) {
                String function_name = ((XName) token).getName();
                token = _nextToken(reader);

                if (token == XOperator.LIST_START) {
                    Vector parameter_list = new Vector();

                    // read parameters
                    token = _nextToken(reader);
                    // Commas between parameters are skipped when present but not required, so (a
                    // b) and (a, b,) both give the two parameters a and b.
                    while (token instanceof XName) {
                        String name = ((XName) token).getName();
                        parameter_list.addElement(name);
                        token = _nextToken(reader);
                        if (token == XOperator.LIST_SEPARATOR) {
                            token = _nextToken(reader);
                        }
                    }

                    if (token == XOperator.LIST_END) {
                        token = _nextToken(reader);
                        if (token == XOperator.BLOCK_START) {
                            // get function body
                            XByteCodeOutputStream function_code = new XByteCodeOutputStream(includeSource);
                            // The body goes into its own buffer so its length can be written
                            // first; compileBlock leaves the closing '}' unread and it is checked
                            // next.
                            boolean manual_return = compileBlock(reader, function_code);

                            token = _nextToken(reader);
                            if (token == XOperator.BLOCK_END) {
                                // Without a top-level return in the body, instruction 1 then 38 is
                                // appended, the same code a bare "return;" produces. A return
                                // inside a nested block, if or while does not count, since
                                // compileBlock drops the result of its nested calls.
                                if (!manual_return) {
                                    function_code.writeInstruction((byte) 1, currentLine);
                                    function_code.writeInstruction((byte) 38, currentLine);
                                }

                                // Write function name, parameters and code to
                                // output stream
                                byte_code.writeString(function_name);

                                int parameter_count = parameter_list.size();
                                byte_code.writeInt(parameter_count);

                                for (int index = 0; index < parameter_count; index++) {
                                    byte_code.writeString((String) parameter_list.elementAt(index));
                                }

                                // The function code is length-prefixed like the main code.
                                byte_code.writeInt(function_code.getPosition());
                                byte_code.writeBlock(function_code);

                                token = _nextToken(reader);
                            } else {
                                throw new XCompilerException("End of function body ('}') expected", reader.getSourceLine(),
                                                             reader.getSourceColumn());
                            }
                        } else {
                            throw new XCompilerException("Start of function body ('{') expected", reader.getSourceLine(),
                                                         reader.getSourceColumn());
                        }
                    } else {
                        throw new XCompilerException("End of parameter list (')') expected", reader.getSourceLine(),
                                                     reader.getSourceColumn());
                    }
                } else {
                    throw new XCompilerException("Start of arameter list ('(') expected", reader.getSourceLine(),
                                                 reader.getSourceColumn());
                }
            } else {
                throw new XCompilerException("Function name expected", reader.getSourceLine(), reader.getSourceColumn());
            }
        }

        _pushBackToken();
    }

    /**
     * Parse and compile a block of statements up to the closing '}' or the end
     * of the input.
     * 
     * @param reader
     *            the input reader to read the block from.
     * @param byte_code
     *            the output byte code stream used to write instructions.
     * 
     * @return true if the block contains a return statement
     * 
     * @throws java.io.IOException
     *             if there's an error reading the source input.
     * @throws XCompilerException compiler exception
     */
    public boolean compileBlock(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        // Statements are read until end of input or a '}' at this level; manual_return is set only
        // by a return written directly in this block.
        boolean manual_return = false;
        Object token = _nextToken(reader);

        while (token != null && token != XOperator.BLOCK_END) {
            // A bare nested block compiles into the same stream as its surroundings; its closing
            // '}' is consumed here.
            if (token == XOperator.BLOCK_START) {
                compileBlock(reader, byte_code);

                // end of block
                token = _nextToken(reader);
                if (token != XOperator.BLOCK_END) {
                    throw new XCompilerException("'}' expected", reader.getSourceLine(), reader.getSourceColumn());
                }

                token = _nextToken(reader);
            } else if (token == XKeyword.IF) {
                // parse 'if' statement
                token = _nextToken(reader);
                if (token == XOperator.LIST_START) {
                    // The if condition is compiled straight into byte_code, while the body goes
                    // into a scratch buffer so its size is known before the offset is written.
                    compileLogicalOrExpression(reader, byte_code);

                    token = _nextToken(reader);
                    if (token == XOperator.LIST_END) {
                        // start of block
                        token = _nextToken(reader);
                        if (token == XOperator.BLOCK_START) {
                            XByteCodeOutputStream block_code = new XByteCodeOutputStream(includeSource);
                            compileBlock(reader, block_code);

                            token = _nextToken(reader);
                            if (token == XOperator.BLOCK_END) {
                                byte_code.writeInstruction((byte) 36, currentLine);
                                // if statement without else ==> offset to
                                // jump equal size of if block
                                int jump_offset_else = 0;
                                // The token after the body is read before the offset is written
                                // because an else adds to it; when it isn't 'else' it is simply
                                // the next statement's first token and the loop carries on with
                                // it.
                                token = _nextToken(reader);
                                if (token == XKeyword.ELSE) {
                                    // added the offset of the JUMP instruction and its parameter
                                	jump_offset_else = byte_code.INSTRUCTION_SIZE + 4;
                                }

                                // if statement with else ==> offset to jump
                                // plus jump instruction and parameter
                                int jump_offset = block_code.getPosition()
                                                + jump_offset_else;
                                // With S for INSTRUCTION_SIZE, a 12-byte if body gives offset 12
                                // without an else and 12 + S + 4 with one, the extra covering
                                // instruction 7 and its int written between the two bodies.
                                byte_code.writeInt(jump_offset);
                                byte_code.writeBlock(block_code);

                                // parse optional 'else' block
                                if (token == XKeyword.ELSE) {
                                    token = _nextToken(reader);
                                    if (token == XOperator.BLOCK_START) {
                                        XByteCodeOutputStream block_code_else = new XByteCodeOutputStream(includeSource);
                                        compileBlock(reader, block_code_else);

                                        // Instruction 7 is written with the else body's size as
                                        // its int, directly before that body.
                                        byte_code.writeInstruction((byte) 7, currentLine);
                                        jump_offset = block_code_else.getPosition();
                                        byte_code.writeInt(jump_offset);
                                        byte_code.writeBlock(block_code_else);

                                        token = _nextToken(reader);
                                        if (token == XOperator.BLOCK_END) {
                                            token = _nextToken(reader);
                                        } else {
                                            throw new XCompilerException("End of else body ('}') expected", reader.getSourceLine(), reader.getSourceColumn());
                                        }
                                    } else {
                                        throw new XCompilerException("Start of else block ('{') expected", reader.getSourceLine(), reader.getSourceColumn());
                                    }
                                }
                            } else {
                                throw new XCompilerException("End of if body ('}') expected", reader.getSourceLine(), reader.getSourceColumn());
                            }
                        } else {
                            throw new XCompilerException("Start of if block ('{') expected", reader.getSourceLine(), reader.getSourceColumn());
                        }
                    } else {

                        throw new XCompilerException("End of if condition (')') expected", reader.getSourceLine(), reader.getSourceColumn());
                    }
                } else {
                    throw new XCompilerException("Start of if condition ('(') expected", reader.getSourceLine(), reader.getSourceColumn());
                }
            } else if (token == XKeyword.WHILE) {
                // parse 'while' statement
                token = _nextToken(reader);
                if (token == XOperator.LIST_START) {
                    // The condition's start and size are measured inside byte_code so the jump at
                    // the end of the loop body can reach back over it.
                    int condition_offset = byte_code.getPosition();
                    compileLogicalOrExpression(reader, byte_code);
                    int condition_size = byte_code.getPosition() - condition_offset;

                    token = _nextToken(reader);
                    if (token == XOperator.LIST_END) {
                        // start of block
                        token = _nextToken(reader);
                        if (token == XOperator.BLOCK_START) {
                            XByteCodeOutputStream block_code = new XByteCodeOutputStream(includeSource);
                            compileBlock(reader, block_code);

                            token = _nextToken(reader);
                            if (token == XOperator.BLOCK_END) {
                                // jump back to the condition at the end of
                                // the loop body
                                int inner_block_size = block_code.getPosition();
                                // The back jump's offset spans the body, this instruction 7 and
                                // its int (S + 4), instruction 36 and its int (S + 4), and the
                                // condition; with S for INSTRUCTION_SIZE, a 6-byte condition and a
                                // 10-byte body give -(10 + 2S + 8 + 6).
                                block_code.writeInstruction((byte) 7, currentLine);
                                int instr_offset = 2*block_code.INSTRUCTION_SIZE + 8; 
                                block_code.writeInt(-(inner_block_size + instr_offset + condition_size));

                                // Instruction 36 goes before the body with an offset equal to the
                                // whole body, back jump included.
                                byte_code.writeInstruction((byte) 36, currentLine);
                                // offset to jump equal size of while block
                                int jump_offset = block_code.getPosition();
                                byte_code.writeInt(jump_offset);
                                byte_code.writeBlock(block_code);

                                token = _nextToken(reader);
                            } else {
                                throw new XCompilerException("End of while body ('}') expected", reader.getSourceLine(), reader.getSourceColumn());
                            }
                        } else {
                            throw new XCompilerException("Start of while block ('{') expected", reader.getSourceLine(), reader.getSourceColumn());
                        }
                    } else {
                        throw new XCompilerException("End of while condition (')') expected", reader.getSourceLine(), reader.getSourceColumn());
                    }
                } else {
                    throw new XCompilerException("Start of while condition ('(') expected", reader.getSourceLine(), reader.getSourceColumn());
                }
            } else if (token == XKeyword.RETURN) {
                // parse 'return' statement
                manual_return = true;
                // A return is compiled in place wherever it appears; manual_return only tells the
                // caller that this block has one.
                token = _nextToken(reader); // started by return
                // With a value, the token is pushed back and the expression compiled; a bare
                // "return;" writes instruction 1 instead, and both forms end with 38.
                if (token != XOperator.TERM_SEPARATOR) {
                    // return with value
                    _pushBackToken();
                    //return value is top of stack, parsed in recursive calls 
                    compileLogicalOrExpression(reader, byte_code); 
                    token = _nextToken(reader);
                } else {
                    byte_code.writeInstruction((byte) 1, currentLine);
                }
                byte_code.writeInstruction((byte) 38, currentLine);

                if (token != XOperator.TERM_SEPARATOR) {
                    throw new XCompilerException("Operator ';' expected after return statement", reader.getSourceLine(), reader.getSourceColumn());
                }

                token = _nextToken(reader);
            } else if (token == XOperator.TERM_SEPARATOR) {
                // An empty statement ';' emits nothing.
                token = _nextToken(reader);
            } else {
                // parse expression
                _pushBackToken();
                // A statement opens with a unary expression, which is either the assignment target
                // or the whole statement, e.g. x, a.b[i], f(x) or i++. A following '=' compiles
                // the right side and writes 78; otherwise 39 is written. Since only a unary
                // expression is read first, a statement such as "a + b;" fails on the ';' check.
                compileUnaryExpression(reader, byte_code);

                token = _nextToken(reader);
                if (token == XOperator.ASSIGNMENT) {
                    compileLogicalOrExpression(reader, byte_code);
                    byte_code.writeInstruction((byte) 78, currentLine);
                    token = _nextToken(reader);
                } else {
                    byte_code.writeInstruction((byte) 39, currentLine);
                }

                if (token != XOperator.TERM_SEPARATOR) {
                    throw new XCompilerException("Operator ';' expected after expression statement " + token, reader.getSourceLine(), reader.getSourceColumn());
                }

                token = _nextToken(reader);
            }
        }

        // The '}' ending this block is left for the caller, which checks it against its own '{'.
        if (token != null && token == XOperator.BLOCK_END) {
            _pushBackToken();
        }

        return manual_return;
    }

    /**
     * The binary-expression methods form a precedence ladder, each compiling operands with the
     * next tighter level: ||, &&, |, &, equality and instanceof, relational, additive,
     * multiplicative, then unary. Each loop emits its instruction after both operands, which makes
     * operators left-associative: a || b || c writes a, b, 64, c, 64.
     */
    public void compileLogicalOrExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compileLogicalOrExpression()");

        compileLogicalAndExpression(reader, byte_code);

        Object token = _nextToken(reader);
        while (token == XOperator.LOGICAL_OR) {
            compileLogicalAndExpression(reader, byte_code);
            byte_code.writeInstruction((byte) 64, currentLine);
            token = _nextToken(reader);
        }

        // The token that ended the chain is pushed back so the looser level above can test it.
        _pushBackToken();
        logger.debug("/XCompiler.compileLogicalOrExpression()");
    }

    public void compileLogicalAndExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compileLogicalAndExpression()");

        compileBitwiseOrExpression(reader, byte_code);

        Object token = _nextToken(reader);
        while (token == XOperator.LOGICAL_AND) {
            compileBitwiseOrExpression(reader, byte_code);
            byte_code.writeInstruction((byte) 65, currentLine);
            token = _nextToken(reader);
        }

        _pushBackToken();
        logger.debug("/XCompiler.compileLogicalAndExpression()");
    }

    public void compileBitwiseOrExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compileBitwiseOrExpression()");

        compileBitwiseAndExpression(reader, byte_code);

        Object token = _nextToken(reader);
        while (token == XOperator.BITWISE_OR) {
            compileBitwiseAndExpression(reader, byte_code);
            byte_code.writeInstruction((byte) 79, currentLine);
            token = _nextToken(reader);
        }

        _pushBackToken();
        logger.debug("/XCompiler.compileBitwiseOrExpression()");
    }

    public void compileBitwiseAndExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compileBitwiseAndExpression()");

        compileEqualityExpression(reader, byte_code);

        Object token = _nextToken(reader);
        while (token == XOperator.BITWISE_AND) {
            compileEqualityExpression(reader, byte_code);
            byte_code.writeInstruction((byte) 80, currentLine);
            token = _nextToken(reader);
        }

        _pushBackToken();
        logger.debug("/XCompiler.compileBitwiseAndExpression()");
    }

    public void compileEqualityExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compileEqualityExpression()");

        compileRelationalExpression(reader, byte_code);

        Object token = _nextToken(reader);
        // instanceof shares the equality level; its right side is compiled like any relational
        // operand, so a class name there becomes an ordinary variable access.
        while (token == XOperator.EQUAL || token == XOperator.NOT_EQUAL 
        		|| token == XKeyword.INSTANCEOF) {
            compileRelationalExpression(reader, byte_code);
            if (token == XOperator.EQUAL) {
                byte_code.writeInstruction((byte) 66, currentLine);
            } else if(token == XOperator.NOT_EQUAL) {
                byte_code.writeInstruction((byte) 67, currentLine);
            } else {
            	byte_code.writeInstruction((byte) 81, currentLine);
            }
            token = _nextToken(reader);
        }

        _pushBackToken();
        logger.debug("/XCompiler.compileEqualityExpression()");
    }

    public void compileRelationalExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compileRelationalExpression()");

        compileAdditiveExpression(reader, byte_code);

        Object token = _nextToken(reader);
        while (token == XOperator.LESS || token == XOperator.LESS_EQUAL || token == XOperator.GREATER || token == XOperator.GREATER_EQUAL) {
            compileAdditiveExpression(reader, byte_code);
            if (token == XOperator.LESS) {
                byte_code.writeInstruction((byte) 68, currentLine);
            } else if (token == XOperator.LESS_EQUAL) {
                byte_code.writeInstruction((byte) 69, currentLine);
            } else if (token == XOperator.GREATER) {
                byte_code.writeInstruction((byte) 70, currentLine);
            } else {
                byte_code.writeInstruction((byte) 71, currentLine);
            }
            token = _nextToken(reader);
        }

        _pushBackToken();
        logger.debug("/XCompiler.compileRelationalExpression()");
    }

    public void compileAdditiveExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compileAdditiveExpression()");

        compileMultiplicativeExpression(reader, byte_code);

        Object token = _nextToken(reader);
        // Example: a - b * c writes a, b, c, 74, 73, since the right operand of '-' is a whole
        // multiplicative expression.
        while (token == XOperator.ADDITION || token == XOperator.SUBTRACTION) {
            compileMultiplicativeExpression(reader, byte_code);
            if (token == XOperator.ADDITION) {
                byte_code.writeInstruction((byte) 72, currentLine);
            } else {
                byte_code.writeInstruction((byte) 73, currentLine);
            }

            token = _nextToken(reader);
        }

        _pushBackToken();
        logger.debug("/XCompiler.compileAdditiveExpression()");
    }

    public void compileMultiplicativeExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compileMultiplicativeExpression()");

        compileUnaryExpression(reader, byte_code);

        Object token = _nextToken(reader);
        while (token == XOperator.MULTIPLICATION || token == XOperator.DIVISION || token == XOperator.REMAINDER) {
            compileUnaryExpression(reader, byte_code);
            if (token == XOperator.MULTIPLICATION) {
                byte_code.writeInstruction((byte) 74, currentLine);
            } else if (token == XOperator.DIVISION) {
                byte_code.writeInstruction((byte) 75, currentLine);
            } else {
                byte_code.writeInstruction((byte) 76, currentLine);
            }

            token = _nextToken(reader);
        }

        _pushBackToken();
        logger.debug("/XCompiler.compileMultiplicativeExpression()");
    }

    public void compileUnaryExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compileUnaryExpression()");

        Object token = _nextToken(reader);
        // Prefix !, ++ and -- recurse, so !!x nests, and each instruction follows its operand's
        // code. Prefix and postfix ++ both write 33 and both forms of -- write 34, so the byte
        // code doesn't record which form was used.
        if (token == XOperator.NOT || token == XOperator.INCREMENT || token == XOperator.DECREMENT) {
            compileUnaryExpression(reader, byte_code);
            if (token == XOperator.NOT) {
                byte_code.writeInstruction((byte) 32, currentLine);
            } else if (token == XOperator.INCREMENT) {
            	byte_code.writeInstruction((byte) 33, currentLine); 
            } else {
                byte_code.writeInstruction((byte) 34, currentLine);
            }
        } else {
            _pushBackToken();
            compilePostfixExpression(reader, byte_code);
        }

        logger.debug("/XCompiler.compileUnaryExpression()");
    }

    public void compilePostfixExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compilePostfixExpression()");

        compilePrimaryExpression(reader, byte_code);

        Object token = _nextToken(reader);
        // Any number of postfix ++ or -- may follow, each appending its instruction after the
        // operand.
        while (token == XOperator.INCREMENT || token == XOperator.DECREMENT) {
            if (token == XOperator.INCREMENT) {
                byte_code.writeInstruction((byte) 33, currentLine);
            } else {
                byte_code.writeInstruction((byte) 34, currentLine);
            }

            token = _nextToken(reader);
        }

        _pushBackToken();
        logger.debug("/XCompiler.compilePostfixExpression()");
    }

    /**
     * Compiles comma-separated arguments and returns how many there were, 0 for an immediate ')'.
     * The token ending the list is pushed back so the caller checks for ')'; e.g. (a, b + 1)
     * returns 2 with each argument's code in order.
     */
    public int compileExpressionList(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compileExpressionList()");

        int expression_count = 0;
        Object token = _nextToken(reader);
        if (token != XOperator.LIST_END) {
            _pushBackToken();

            do {
                compileLogicalOrExpression(reader, byte_code);
                expression_count++;
                token = _nextToken(reader);
            } while (token == XOperator.LIST_SEPARATOR);
        }
        _pushBackToken();
        logger.debug("/XCompiler.compileExpressionList()");
        return expression_count;
    }

    public void compilePrimaryExpression(XPushBackReader reader, XByteCodeOutputStream byte_code) throws IOException, XCompilerException {
        logger.debug("XCompiler.compilePrimaryExpression()");

        Object token = _nextToken(reader);
        // Parentheses only group; they emit no instruction of their own.
        if (token == XOperator.LIST_START) {
            compileLogicalOrExpression(reader, byte_code);

            token = _nextToken(reader);
            if (token != XOperator.LIST_END) {
                throw new XCompilerException("Bracket-end operator ')' expected", reader.getSourceLine(), reader.getSourceColumn());
            }
        } else if (token instanceof XKeyword) {
            // Only the class name follows 'new'; no argument list is read here, so "new Foo"
            // writes instruction 8 with "Foo".
            if (token == XKeyword.NEW) {
                // New object creation
                token = _nextToken(reader);

                if (token instanceof XName) {
                    byte_code.writeInstruction((byte) 8, currentLine);
                    byte_code.writeString(((XName) token).getName());
                } else {
                    throw new XCompilerException("Class name expected after 'new'", reader.getSourceLine(), reader.getSourceColumn());
                }
            } else {
                throw new XCompilerException("Only keyword 'new' allowed in primary expression: " + ((XKeyword) token).getName(), reader.getSourceLine(),
                                             reader.getSourceColumn());
            }
        } else if (token instanceof XName) {
            String name = ((XName) token).getName();
            token = _nextToken(reader);
            String class_name = null;
            int argument_count;
            if (token == XOperator.LIST_START) {
                // Method call
                argument_count = compileExpressionList(reader, byte_code);

                token = _nextToken(reader);
                if (token == XOperator.LIST_END) {
                    byte_code.writeInstruction((byte) 3, currentLine);
                    byte_code.writeInt(argument_count);
                    byte_code.writeInstruction((byte) 96, currentLine);
                    byte_code.writeString(name);

                    token = _nextToken(reader);
                } else {
                    throw new XCompilerException("Bracket-end (')') operator expected after argument list", reader.getSourceLine(), reader.getSourceColumn());
                }
            } else {
                // Variable access
                if ((importedClasses.get(name)) != null) {
                    // remember imported class names for static field access
                    class_name = name;
                }

                // A name found in importedClasses is still loaded with 6, but it marks the chain
                // so that later field steps use 40 instead of 37.
                byte_code.writeInstruction((byte) 6, currentLine);
                byte_code.writeString(name);
            }
            // One index may follow the head; the index expression and instruction 77 come after
            // the code for the value being indexed.
            if (token == XOperator.INDEX_START) {
                // Array access
                compileLogicalOrExpression(reader, byte_code);

                byte_code.writeInstruction((byte) 77, currentLine);

                token = _nextToken(reader);
                if (token == XOperator.INDEX_END) {
                    token = _nextToken(reader);
                } else {
                    throw new XCompilerException("Index-end (']') operator expected after array access", reader.getSourceLine(), reader.getSourceColumn());
                }
            }

            // navigation for object and class method calls
            while (token == XOperator.NAVIGATION) {
                // Each ".name" step works on the value built so far; a call in this position
                // writes 97 rather than the 96 used for a head call.
                token = _nextToken(reader);

                if (token instanceof XName) {
                    name = ((XName) token).getName();
                    token = _nextToken(reader);
                    if (token == XOperator.LIST_START) {
                        // Method call
                        argument_count = compileExpressionList(reader, byte_code);

                        token = _nextToken(reader);
                        if (token == XOperator.LIST_END) {
                            byte_code.writeInstruction((byte) 3, currentLine);
                            byte_code.writeInt(argument_count);
                            byte_code.writeInstruction((byte) 97, currentLine);
                            byte_code.writeString(name);

                            token = _nextToken(reader);
                        } else {
                            throw new XCompilerException("Bracket-end (')') operator expected after argument list", reader.getSourceLine(), reader.getSourceColumn());
                        }
                    } else {
                        // class_name is set only from the head and never cleared, so every field
                        // step in a chain starting with an imported class name uses 40, e.g. both
                        // steps of Math.a.b.
                        if (class_name != null) {
                            // Static field access
                            byte_code.writeInstruction((byte) 40, currentLine);
                            byte_code.writeString(name);
                        } else {
                            // Field access
                            byte_code.writeInstruction((byte) 37, currentLine);
                            byte_code.writeString(name);
                        }
                    }
                    if (token == XOperator.INDEX_START) {
                        // Array access
                        compileLogicalOrExpression(reader, byte_code);

                        byte_code.writeInstruction((byte) 77, currentLine);

                        token = _nextToken(reader);
                        if (token == XOperator.INDEX_END) {
                            token = _nextToken(reader);
                        } else {
                            throw new XCompilerException("Index-end (']') operator expected after array access", reader.getSourceLine(), reader.getSourceColumn());
                        }
                    }
                } else {
                    throw new XCompilerException("Name expected after navigation (.) operator", reader.getSourceLine(), reader.getSourceColumn());
                }
            }
            // The token after the chain is pushed back for the enclosing expression level.
            _pushBackToken();
            // End object navigation
        } else if (token instanceof Boolean) { 
                                               
            boolean value = ((Boolean) token).booleanValue();
            // Literal tokens each write one instruction followed by their value: 2 for Boolean, 3
            // for Integer, 4 for Float and 5 for String.
            byte_code.writeInstruction((byte) 2, currentLine);
            byte_code.writeBoolean(value);
        } else if (token instanceof Integer) {
            int value = ((Integer) token).intValue();
            byte_code.writeInstruction((byte) 3, currentLine);
            byte_code.writeInt(value);
        } else if (token instanceof Float) {
            float value = ((Float) token).floatValue();
            byte_code.writeInstruction((byte) 4, currentLine);
            byte_code.writeFloat(value);
        } else if (token instanceof String) {
            String value = (String) token;
            byte_code.writeInstruction((byte) 5, currentLine);
            byte_code.writeString(value);
        } else {
            // Any other token writes nothing and is pushed back, so the calling level deals with
            // it next.
            _pushBackToken();
        }

        logger.debug("/XCompiler.compilePrimaryExpression()");
    }

    /**
     * @param inline
     *            whether the compiled code is written inline
     */
    public void setInline(boolean inline) {
        // Has to be set before compileBody runs, which reads it to choose where library code and
        // functions are written.
        this.inline = inline;
    }

    /**
     * @return the inline
     */
    public boolean getInline() {
        return inline;
    }

    /**
     * @return the compiledBody
     */
    public XByteCodeOutputStream getCompiledBody() {
        // Holds code only after compileBody ran with inline set to false; otherwise it stays
        // empty.
        return compiledBody;
    }


    /**
     * get the map of included scripts (map holds key->bytecode)
     * @return the includedScripts
     */
    public Map getIncludedScripts() {
        // Returns the field itself rather than a copy, so a parent's putAll reads the entries
        // gathered during this compiler's compileBody.
        return includedScripts;
    }
    
}

/*
 * Feeds a script source to the tokenizer one UTF-16 character at a time while tracking the line
 * and column of the last character read, which compile errors report. Pushing back does not move
 * the position, since the repeated read skips the counting, so the position always belongs to the
 * character last returned. Once the end is reached the stream is no longer read, and every read
 * returns -1.
 */
package onepoint.script.compiler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * Reads the characters of a script source, decoded as UTF-8, and keeps the
 * source position of the last character read.
 * </p>
 * <p>
 * The last character read can be pushed back once, so that the next read
 * returns it again.
 * </p>
 */
public class XPushBackReader {

    /** The decoded source. */
    private Reader reader;

    /** The last character read, -1 at the end of the source. */
    private int lastCharacter = 0;

    /** If set to true the next read returns the last character again. */
    private boolean pushedBack = false;

    /** The line of the last character read, from 1. */
    private int sourceLine = 1;

    /** The number of characters read on the current line. */
    private int sourceColumn = 0;

    /**
     * Create a new reader on a script source.
     * 
     * @param input_stream
     *            the source, encoded as UTF-8.
     */
    public XPushBackReader(InputStream input_stream) {
        // InputStreamReader with a Charset replaces malformed UTF-8 with U+FFFD rather than
        // failing, and a character outside the BMP counts as two columns.
        reader = new InputStreamReader(input_stream, StandardCharsets.UTF_8);
    }

    /**
     * Reads the next character.
     * 
     * @return the character, or -1 at the end of the source.
     * 
     * @throws java.io.IOException
     *             if the source can't be read.
     */
    public int read() throws IOException {
        if (pushedBack) {
            pushedBack = false;
        } else if (lastCharacter != -1) {
            lastCharacter = reader.read();
            if (lastCharacter == '\n') {
                sourceLine++;
                sourceColumn = 0;
            } else if (lastCharacter != -1) {
                sourceColumn++;
            }
        }
        return lastCharacter;
    }

    /**
     * Makes the next <code>read()</code> return the last character read once
     * more.
     */
    public void pushBack() {
        pushedBack = true;
    }

    /**
     * @return the line of the last character read, from 1.
     */
    public int getSourceLine() {
        return sourceLine;
    }

    /**
     * @return the number of characters read on the line of the last character
     *         read.
     */
    public int getSourceColumn() {
        return sourceColumn;
    }
}

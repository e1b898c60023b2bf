/*
 * Collects byte code in memory through a DataOutputStream layered on a ByteArrayOutputStream, so
 * ints and floats take four big-endian bytes and strings a two-byte length plus modified UTF-8.
 * Code can be written into a separate instance, measured with getPosition and then copied in with
 * writeBlock behind its length, which is how function bodies are laid out in the test. The source
 * flag fixed at construction decides the size of every instruction.
 */
package onepoint.script.compiler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>
 * Buffer receiving the byte code written by the compiler.
 * </p>
 * <p>
 * Values are laid out as <code>java.io.DataOutputStream</code> writes them.
 * An instruction is its byte, followed by its source line when source code
 * information is included.
 * </p>
 */
public class XByteCodeOutputStream {

    /**
     * The number of bytes written by <code>writeInstruction</code>: 1, or 5
     * with source code information.
     */
    public final int INSTRUCTION_SIZE;

    /** If set to true each instruction is followed by its source line. */
    private boolean includeSource;

    /** Holds the bytes written so far. */
    private ByteArrayOutputStream buffer;

    /** Lays the values out into the buffer. */
    private DataOutputStream output;

    /**
     * Create a new, empty byte code buffer.
     * 
     * @param include_source_code_information
     *            if true each instruction is followed by its source line.
     */
    public XByteCodeOutputStream(boolean include_source_code_information) {
        includeSource = include_source_code_information;
        // One opcode byte, plus a four-byte int line when source information is kept; jump
        // distances measured in bytes depend on this size.
        INSTRUCTION_SIZE = include_source_code_information ? 5 : 1;
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream(buffer);
    }

    public void writeInt(int value) throws IOException {
        output.writeInt(value);
    }

    public void writeFloat(float value) throws IOException {
        output.writeFloat(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        output.writeBoolean(value);
    }

    /**
     * Writes a string as <code>DataOutputStream.writeUTF</code> does.
     */
    public void writeString(String value) throws IOException {
        // Example: "x" takes three bytes, a two-byte length of 1 and then 'x'; writeUTF throws
        // UTFDataFormatException when the encoded string exceeds 65535 bytes.
        output.writeUTF(value);
    }

    /**
     * Writes the bytes alone, without their length.
     */
    public void writeByteArray(byte[] bytes) throws IOException {
        output.write(bytes);
    }

    /**
     * Writes an instruction.
     * 
     * @param instruction
     *            the instruction code.
     * @param line
     *            the source line of the instruction, written only with source
     *            code information.
     */
    public void writeInstruction(byte instruction, int line) throws IOException {
        output.writeByte(instruction);
        if (includeSource) {
            output.writeInt(line);
        }
    }

    /**
     * Appends all bytes written to another byte code buffer.
     */
    public void writeBlock(XByteCodeOutputStream block) throws IOException {
        // toByteArray copies the other buffer, so later writes to it don't change what was
        // appended here.
        output.write(block.toByteArray());
    }

    /**
     * @return the number of bytes written so far.
     */
    public int getPosition() {
        // Counts every byte written through output, the only writer of buffer, so it equals the
        // length toByteArray returns.
        return output.size();
    }

    /**
     * @return the bytes written so far.
     */
    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}

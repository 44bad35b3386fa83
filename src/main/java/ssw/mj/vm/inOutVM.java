package ssw.mj.vm;

import java.io.IOException;

/**
 * Input and output of a running MicroJava program, a byte at a time.
 */
interface inOutVM {
    /**
     * Prints one byte of the program's output.
     */
    void print(byte b) throws IOException;

    /**
     * Reads the next byte of the program's input.
     */
    byte read() throws IOException;

    /**
     * Called once a run has ended; true if it ended with an error or a stop request.
     */
    void stopped(boolean error);
}

package ssw.mj.vm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CommandIO implements inOutVM {
    InputStream in;
    OutputStream out;

    /**
     * Creates a new command line input-output handler.
     * @param input The input stream used by the read() method
     * @param output The output stream used by the print() method
     */
    CommandIO(InputStream input, OutputStream output) {
        in = input;
        out = output;
    }

    /**
     * Sends the byte to the output stream unchanged.
     */
    public void print(byte b) throws IOException {
        out.write(b);
    }

    /**
     * When the stream has ended, read() gives -1, and that comes back as byte -1.
     */
    public byte read() throws IOException {
        return (byte) in.read();
    }

    /**
     * true reports an aborted run, false just ends the output line.
     */
    public void stopped(boolean error) {
        if (error) System.out.println("VM aborted with an error!");
        else System.out.println();
    }
}

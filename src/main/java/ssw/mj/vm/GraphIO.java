package ssw.mj.vm;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

class GraphIO implements inOutVM {
    JTextArea in;
    JTextArea out;
    JLabel state;
    JTextField file;
    /**
     * Position of the next character read() takes from the input area.
     */
    int inPos;

    /**
     * Creates new graphical input-output handler.
     * @param input The input area to read input from
     * @param output The output area to print output to
     * @param stateLabel A label used to display the current state of the virtual machine
     * @param fileField A text field used to display the current input file (if any)
     */
    GraphIO(JTextArea input, JTextArea output, JLabel stateLabel, JTextField fileField) {
        in = input;
        out = output;
        state = stateLabel;
        file = fileField;
    }

    /** 
     * Resets the input-output handler and loads a new input file (if any).
     * @return true on success, false if an I/O error occured (normally this
     * means the input file does not exist).
     */
    public boolean reset() {
        String name = file.getText();
        // Each run reads the input area from its start again.
        inPos = 0;

        // With no file name, the text already in the input area is used.
        if (name.length() == 0)
            return true;

        try (Reader r = new FileReader(name)) {
            // Replaces the whole content of the input area with the file.
            in.read(r, null);
            return true;
        }
        catch (IOException ex) {
            out.append(
                new StringBuffer("\nError opening input: ")
                .append(ex.getMessage()).toString()
            );
            return false;
        }
    }

    public void print(byte b) {
        out.append(String.valueOf((char) b));
    }

    public byte read() throws IOException {
        String s;

        try {
            // inPos advances even when the read fails past the end.
            s = in.getDocument().getText( inPos++, 1 );
        }
        catch (BadLocationException ex) {
           throw new IOException("end of input");
        }

        // Only the low 8 bits of the character are kept.
        return (byte) s.charAt(0);
    }

    public void stopped(boolean err) {
        if (err)
          state.setText("execution aborted");
        else
          state.setText("ready");
    }
}

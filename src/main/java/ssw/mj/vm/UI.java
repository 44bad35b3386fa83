/*
 * Swing window that drives one VM. It builds the input and output areas and the control panel,
 * then installs a GraphIO so that the VM reads from and prints to those text areas. Buttons map to
 * start, stop, reload, clear and clone, and the debug checkbox writes vm.debug. A static count of
 * open windows ends the process when the last one closes.
 */
package ssw.mj.vm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class UI {
    /**
     * Count of open windows across all instances: each constructor adds one, close removes one,
     * and the process exits when it reaches zero.
     */
    static int uis;
    
    VM vm;
    JFrame frame;
    JTextArea in, out;
    GraphIO graphio;
    JTextField classFile, inputFile;
    JLabel state;
    JCheckBox debug;

    UI(VM vm, String className) {
        this.vm = vm;
        uis++;

        initFrame(className);
        // GraphIO is built after initFrame because it needs the in, out, state and inputFile
        // components created there; assigning it to vm.inout redirects the VM's input and output
        // to this window.
        vm.inout = graphio = new GraphIO(in, out, state, inputFile);      
    }

    void initFrame(String className) {
        in      = new JTextArea("", 5, 60);
        out	= new JTextArea("", 10, 60);
        out.setFont(new Font("Monospaced", Font.PLAIN, 12));

        JComponent  inView = new JScrollPane(in, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        inView.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder( Color.black ),
                "Input"
           )
        );

        JComponent outView = new JScrollPane(out, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        outView.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder( Color.black ),
                "Output"
           )
        );
        // Input sits on top and output below; false turns off continuous relayout while the
        // divider is dragged.
        JSplitPane io = new JSplitPane( JSplitPane.VERTICAL_SPLIT, false,
                inView, outView );

        JPanel  ioPanel = new JPanel();
        ioPanel.setLayout(new BorderLayout());
        ioPanel.add(io, BorderLayout.CENTER);

        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.add(ioPanel, BorderLayout.CENTER);
        p.add(getControls(className), BorderLayout.NORTH);

        frame = new JFrame("MicroJava Interpreter");
        // Closing the window goes through close, so the VM's stop flag is set and the window count
        // stays correct.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close(e);
            }
        }
        );
        frame.getContentPane().add("Center", p);
        frame.pack();
        frame.setVisible(true);
    }

    JPanel getControls(String className) {					
        // buttons
        JButton bStart = new JButton("Start");
        bStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                start();
            }
        });

        JButton bStop = new JButton("Stop");
        bStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stop();
            }
        });

        // textfields
        classFile = new JTextField(vm.className, 20);
        // The initial vm.className text is replaced at once by the constructor's name, which is
        // what reload and copy read.
        classFile.setText(className);
        // Pressing Enter in the class-file field reloads, the same as the Reload button.
        classFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reload();
            }
        });

        // buttons
        JButton bReload = new JButton("Reload");
        bReload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reload();
            }
        });

        JButton bClear = new JButton("Clear");
        bClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });

        JButton bClone = new JButton("Clone");
        bClone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copy();
            }
        });

        // buttons
        debug = new JCheckBox("debug", vm.debug);
        debug.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Keeps vm.debug in step with the checkbox, whose initial state came from
                // vm.debug, for example set by the -DEBUG switch.
                UI.this.vm.debug = debug.isSelected();
            }
        });

        // labels
        state = new JLabel("not initialized");
        // Shows whether a class was loaded before the window was built.
        if (vm.ready) state.setText("ready");
        
        // GraphIO.reset reads this field on each Start; if it is empty, input is taken from what
        // was typed into the input area.
        inputFile = new JTextField("", 20);

        // textfields and labels
        JPanel textPanel = new JPanel( new GridLayout(0, 1));
        textPanel.add(classFile);
        textPanel.add(inputFile);

        JPanel labelPanel = new JPanel( new GridLayout(0, 1));
        labelPanel.add(new JLabel("Class file: "));
        labelPanel.add(new JLabel("Input file:"));

        JPanel inPanel = new JPanel( new BorderLayout() );
        inPanel.add(textPanel, BorderLayout.EAST);
        inPanel.add(labelPanel, BorderLayout.WEST);
            
        // GridLayout fills row by row: Start, Stop and Clone on top, then Clear, Reload and the
        // debug box.
        JPanel buttons = new JPanel(new GridLayout(2, 3));
        buttons.add(bStart);
        buttons.add(bStop);
        buttons.add(bClone);
        buttons.add(bClear);
        buttons.add(bReload);
        buttons.add(debug);

        // put it all together
        JPanel pane = new JPanel();
        pane.setLayout(new BorderLayout());
        pane.add(inPanel, BorderLayout.EAST);
        pane.add(buttons, BorderLayout.WEST);
        
        JPanel line = new JPanel();
        line.add(state);
        pane.add(line, BorderLayout.SOUTH);

        return pane;
    }

    void close(WindowEvent e) {
        vm.stop = true;     // stop the machine
        uis--;

        // Only the last open window ends the process; closing a clone leaves the other windows
        // running.
        if (uis == 0)
            System.exit(0);
    }

    void start() {
        // reset reloads the input file and rewinds the read position; if it fails, the error goes
        // to the output area and nothing runs. A run also needs a loaded class and no run already
        // active.
        if (graphio.reset())
            if (! vm.running && vm.ready) {
                state.setText("running");

                vm.reset();
                vm.interpret();
            }
    }

    void stop() {
        vm.stop = true;
    }

    void clear() {
        out.setText("");
    }

    void copy() {
        // The clone gets its own VM with null I/O, which the new UI's constructor replaces with
        // its GraphIO; load errors are ignored here, and the new window's state label follows
        // vm.ready.
        VM vm = new VM(null);

        try {
            vm.load(classFile.getText());
        }
        catch (Exception ex) { }
        
        new UI(vm, classFile.getText());
    }

    void reload() {
        // Stop and clear first, then wait for the running flag to drop before loading, so the
        // class is not replaced while it is being interpreted.
        stop();
        clear();
        try {
            while (vm.running) Thread.sleep(1);

            vm.load(classFile.getText());
            state.setText("ready");
        }
        catch (Exception ex) {
            // Any failure, including an interrupted wait, marks the window not initialized and
            // shows the message in the output area.
            state.setText("not initialized");
            out.setText(
                new StringBuffer("Error reading class file '")
                .append(classFile.getText()).append("'\n")
                .append(ex.getMessage()).toString()
            );
        }
    }
}

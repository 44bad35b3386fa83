/*
 * Drives the window's controls in-process, with class files written through VMTest. One test runs
 * the sum program with input typed into the area and then read from a file. The other checks that
 * a failed load leaves nothing to start, that stop ends an endless run, and that a copied window
 * runs by itself while the first one stays idle. Each run waits on the VM's running flag through
 * VMTest.await, so every assertion sees a finished run.
 */
package ssw.mj.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window's controls; needs a display, such as Xvfb's.
 */
public class UITest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * All components of a type inside a container, in their order.
     */
    static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        // Depth-first and pre-order: a match is added before anything nested inside it, so text
        // areas and buttons come out in the order they sit in the component tree.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) find((Container) child, type, found);
        }
        return found;
    }

    @Test(timeout = 10000)
    public void startRunsWithInputFromTheAreaOrAFile() throws Exception {
        VM vm = new VM(null);
        String sum = VMTest.classFile(tmp.newFile(), 0, 0, VMTest.SUM);
        vm.load(sum);
        UI ui = new UI(vm, sum);
        assertEquals("ready", ui.state.getText());
        ui.in.setText("3 4");
        ui.start();
        VMTest.await(vm);
        assertEquals("7", ui.out.getText());
        assertEquals("ready", ui.state.getText());

        File input = tmp.newFile();
        Files.write(input.toPath(), "5 6".getBytes());
        // The area still holds 3 4, so the expected 11 shows that the named file is read in its
        // place.
        ui.inputFile.setText(input.getPath());
        ui.clear();
        ui.start();
        VMTest.await(vm);
        assertEquals("11", ui.out.getText());
        ui.frame.dispose();
    }

    @Test(timeout = 10000)
    public void reloadStopAndClone() throws Exception {
        VM vm = new VM(null);
        // No such file exists, so reload is expected to report an error and leave the VM unloaded,
        // and start must then launch no run.
        UI ui = new UI(vm, new File(tmp.getRoot(), "missing.obj").getPath());
        ui.reload();
        assertTrue(ui.out.getText().startsWith("Error reading class file '"));
        assertEquals("not initialized", ui.state.getText());
        ui.start();
        assertFalse(vm.running);

        // jmp 0 at address 0 loops forever, so the run is still going after the 50 ms sleep and
        // only stop can end it.
        ui.classFile.setText(VMTest.classFile(tmp.newFile(), 0, 0, 42, 0, 0));
        ui.reload();
        ui.start();
        Thread.sleep(50);
        assertTrue(vm.running);
        ui.stop();
        VMTest.await(vm);
        assertEquals("execution aborted", ui.state.getText());

        // The clone runs the sum program in its own window while this one stays idle.
        ui.classFile.setText(VMTest.classFile(tmp.newFile(), 0, 0, VMTest.SUM));
        ui.reload();
        ui.copy();
        Frame clone = null;
        for (Frame f : Frame.getFrames())
            if (f.isVisible() && f != ui.frame) clone = f;
        // Indexes 0 and 1 rely on find's tree order putting the clone's input area before its
        // output area.
        List<JTextArea> areas = find(clone, JTextArea.class, new ArrayList<JTextArea>());
        areas.get(0).setText("1 2");
        for (AbstractButton b : find(clone, AbstractButton.class, new ArrayList<AbstractButton>()))
            if (b.getText().equals("Start")) b.doClick();
        while (areas.get(1).getText().isEmpty()) Thread.sleep(1);
        assertEquals("3", areas.get(1).getText());
        assertEquals("", ui.out.getText());
        assertFalse(vm.running);
        clone.dispose();
        ui.frame.dispose();
    }
}

/*
 * Tests the VM end to end with hand-assembled programs. classFile writes a header and code bytes
 * to a temporary file, and vm loads it with a console handler over a fixed input. run then starts
 * the thread and waits on the running flag before taking what was printed. System.out is swapped
 * for a byte buffer before each test and restored after it, so the buffer holds only the program's
 * text and the handler's messages.
 */
package ssw.mj.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VMTest {
    /**
     * Reads two numbers and prints their sum.
     */
    static final int[] SUM = {51, 0, 0, 53, 53, 23, 15, 54, 52, 50};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream console = System.out;

    /**
     * Writes a class file with the given header values and code.
     * @return its name
     */
    static String classFile(File file, int dataSize, int startPC, int... code) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(14 + code.length);
        // Big-endian, as load reads it: marker at 0, code length at 2, data size at 6, start
        // address at 10, code from 14.
        b.put((byte) 'M').put((byte) 'J').putInt(code.length).putInt(dataSize).putInt(startPC);
        for (int c : code) b.put((byte) c);
        Files.write(file.toPath(), b.array());
        return file.getPath();
    }

    static void await(VM vm) throws InterruptedException {
        while (vm.running) Thread.sleep(1);
    }

    @Before
    public void captureOutput() {
        System.setOut(new PrintStream(bytes, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(console);
    }

    /**
     * A loaded VM as Interpreter makes it, reading the input and printing to the captured output.
     */
    VM vm(String input, boolean debug, int dataSize, int startPC, int... code) throws Exception {
        VM vm = new VM(new CommandIO(new ByteArrayInputStream(input.getBytes()), System.out));
        vm.debug = debug;
        vm.load(classFile(tmp.newFile(), dataSize, startPC, code));
        return vm;
    }

    /**
     * Waits until the run has ended and takes what it printed.
     */
    String output(VM vm) throws InterruptedException {
        await(vm);
        String s = bytes.toString();
        bytes.reset();
        return s;
    }

    String run(String input, int dataSize, int startPC, int... code) throws Exception {
        VM vm = vm(input, false, dataSize, startPC, code);
        vm.interpret();
        return output(vm);
    }

    /**
     * 8 is 0 + 1 + 4 from sq over i = 0..2, plus o.f = 3. readNumber also uses up the space after
     * 3, so bread gets 'A', printed at width 2. new 0 8 rounds 8 bytes up to 2 words, with the
     * field at offset 1.
     */
    @Test(timeout = 10000)
    public void runsAProgram() throws Exception {
        // int g; int sq(int x) { return x * x; }
        // main: n = read; o = new {_, f}; o.f = n; a = new int[n];
        // for (i = 0; i < n; i++) { a[i] = sq(i); g += a[i]; }
        // print(g + o.f, 3); b = new byte[2]; b[1] = bread; bprint(b[1], 2)
        assertEquals("  8 A\n", run("3 A", 1, 8,
            51, 1, 1, 2, 2, 25, 52, 50,
            51, 0, 4, 53, 7, 32, 0, 8, 8, 3, 2, 14, 0, 1, 2, 33, 1, 9, 15, 10,
            5, 2, 48, 0, 56, 4, 5, 5, 49, 0, 0, 35, 11, 0, 0, 4, 5, 34, 23, 12, 0, 0, 31, 3, 1, 42, 0, 28,
            11, 0, 0, 3, 13, 0, 1, 23, 18, 54, 17, 33, 0, 40, 16, 55, 37, 16, 36, 17, 56, 52, 50));
    }

    /**
     * dup2 keeps -7 and 2, so div gives -3 (Java truncates toward zero) and rem then gives -1. 5
     * << 1 >> 1 is 5, so sub gives -6 and neg gives 6. inc's signed operand 255 is -1, so the
     * product is -6, and jlt jumps past trap to print it.
     */
    @Test(timeout = 10000)
    public void arithmeticKeepsOperandOrderAndSigns() throws Exception {
        // print(-7 / 2, 3); x = -7 % 2 - (5 << 1 >> 1); local = 0; local += -1; x = -x * local;
        // if (x < -1) print(x, 3) else trap
        assertEquals(" -3 -6\n", run("", 0, 0,
            22, 255, 255, 255, 249, 17, 41, 26, 18, 54, 27, 20, 16, 29, 16, 30, 24, 28,
            51, 0, 1, 31, 0, 255, 1, 0, 25, 40, 21, 45, 0, 34, 57, 1, 18, 54, 52, 50));
    }

    /**
     * A trace line written after printed output opens with a newline, which is why 7 stands alone
     * before 8: exit.
     */
    @Test(timeout = 10000)
    public void debugTracesEachInstruction() throws Exception {
        VM vm = vm("3 4\n", true, 0, 0, SUM);
        vm.interpret();
        assertEquals("0: enter 0 0\n3: read\n4: read\n5: add\n6: const_0\n7: print\n7\n8: exit\n9: return\n\n",
            output(vm));
    }

    @Test(timeout = 10000)
    public void stopEndsAnEndlessLoop() throws Exception {
        // jmp 0 never ends by itself; setting stop makes execute return true, which the test
        // expects to be reported as an aborted run.
        VM vm = vm("", false, 0, 0, 42, 0, 0);
        vm.interpret();
        Thread.sleep(50);
        assertTrue(vm.running);
        vm.stop = true;
        assertEquals("VM aborted with an error!\n", output(vm));
    }

    @Test(timeout = 10000)
    public void runtimeErrorsEndTheRun() throws Exception {
        assertEquals("Runtime error at 2: division by zero\nVM aborted with an error!\n",
            run("", 0, 0, 16, 15, 26));
        assertEquals("Runtime error at 1: null reference\nVM aborted with an error!\n",
            run("", 0, 0, 15, 13, 0, 0));
        // const_1 and newarray build a one-element array at heap address 1, just after the null
        // slot; aload at address 4 with index 1 fails, since only index 0 exists.
        assertEquals("Runtime error at 4: index 1 out of bounds\nVM aborted with an error!\n",
            run("", 0, 0, 16, 33, 1, 16, 34));
        assertEquals("Runtime error at 0: trap 3\nVM aborted with an error!\n",
            run("", 0, 0, 57, 3));
        // The blank is skipped and the minus is taken, but x is no digit.
        assertEquals("Runtime error at 0: number expected\nVM aborted with an error!\n",
            run(" -x", 0, 0, 53));
    }

    @Test
    public void loadRejectsInvalidFiles() throws Exception {
        VM vm = new VM(null);
        File file = tmp.newFile();
        // Five bytes, shorter than the 14-byte header.
        Files.write(file.toPath(), new byte[] {'M', 'J', 0, 0, 0});
        assertThrows(FormatException.class, () -> vm.load(file.getPath()));
        assertThrows(FormatException.class, () -> vm.load(classFile(file, -1, 0, 50)));
        // Start address 1 equals the code length of 1, so it lies outside the code.
        assertThrows(FormatException.class, () -> vm.load(classFile(file, 0, 1, 50)));
        // The header claims 2 code bytes but only 1 follows, so the length of 15 is not 14 + 2.
        Files.write(file.toPath(), new byte[] {'M', 'J', 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 50});
        assertThrows(FormatException.class, () -> vm.load(file.getPath()));
        // load clears ready before it reads, so a failed load leaves the VM not ready.
        assertTrue(! vm.ready);
    }

    @Test
    public void interpreterReportsLoadErrors() throws Exception {
        File file = tmp.newFile("bad.obj");
        Files.write(file.toPath(), "XJ".getBytes());
        Interpreter.main(new String[] {"x.obj"});
        Interpreter.main(new String[] {file.getPath()});
        assertEquals("File 'x.obj' not found.\nFile '" + file + "' is not a valid MicroJava class file.\n"
            + "Explanation: wrong marker, a class file starts with MJ\n", bytes.toString());
    }
}

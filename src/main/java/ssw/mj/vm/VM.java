package ssw.mj.vm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The virtual machine: loads a MicroJava class file and runs it, its input and output going
 * through the inOutVM handler.
 */
class VM {
    /**
     * Instruction names by opcode; opcode 0 is no instruction.
     */
    static final String[] NAMES = ("- load load_0 load_1 load_2 load_3 store store_0 store_1 store_2 "
        + "store_3 getstatic putstatic getfield putfield const_0 const_1 const_2 const_3 const_4 "
        + "const_5 const_m1 const add sub mul div rem neg shl shr inc new newarray aload astore "
        + "baload bastore arraylength pop dup dup2 jmp jeq jne jlt jle jgt jge call return enter "
        + "exit read print bread bprint trap").split(" ");

    /**
     * Operands by opcode: b an unsigned byte, s two bytes, w four bytes, i an unsigned and a signed
     * byte, e two unsigned bytes, . none.
     */
    static final String OPERANDS = ".b....b....ssss.......w........isb........ssssssss.e.....b";

    inOutVM inout;
    boolean debug;
    String className;
    volatile boolean ready, running, stop;

    ByteBuffer code;
    int dataSize, startPC;
    int pc, fp;
    Stack globals, exprStack, methodStack, heap;
    /**
     * true while the last character printed did not end a line.
     */
    boolean lineOpen;

    VM(inOutVM inout) {
        this.inout = inout;
    }

    /**
     * Loads a class file and resets the machine for a run.
     * @param name The name of the class file
     * @throws IOException if the file cannot be read
     * @throws FormatException if the file is no valid class file
     */
    void load(String name) throws IOException, FormatException {
        byte[] file;
        ready = false;
        try (InputStream in = new FileInputStream(name)) {
            file = in.readAllBytes();
        }
        ByteBuffer header = ByteBuffer.wrap(file);
        if (file.length < 2 || file[0] != 'M' || file[1] != 'J')
            throw new FormatException("wrong marker, a class file starts with MJ");
        if (file.length < 14 || file.length != 14 + header.getInt(2))
            throw new FormatException("the file's length does not match its code size");
        if (header.getInt(6) < 0)
            throw new FormatException("negative data size");
        if (header.getInt(10) < 0 || header.getInt(10) >= file.length - 14)
            throw new FormatException("start address outside the code");

        code = header.position(14).slice();
        dataSize = header.getInt(6);
        startPC = header.getInt(10);
        className = name;
        reset();
        ready = true;
    }

    /**
     * Prepares a fresh run: pc at the start address, globals 0, empty stacks and heap.
     */
    void reset() {
        pc = startPC;
        fp = 0;
        stop = false;
        lineOpen = false;
        globals = new Stack(dataSize);
        allocate(globals, dataSize);
        exprStack = new Stack(100);
        methodStack = new Stack(100);
        heap = new Stack(100);
        // Address 0 is null and never handed out.
        heap.push(0);
    }

    /**
     * Runs the program in a thread of its own and returns at once.
     */
    void interpret() {
        running = true;
        new Thread() {
            public void run() {
                try {
                    inout.stopped(execute());
                }
                finally {
                    running = false;
                }
            }
        }.start();
    }

    /**
     * Executes instructions until the program returns from its main method, is stopped or fails.
     * @return true if the run ended with a runtime error or a stop request
     */
    boolean execute() {
        int adr = pc;

        try {
            while (! stop) {
                adr = pc;
                int op = code.get(pc++) & 0xff;
                if (op == 0 || op >= NAMES.length)
                    throw new RuntimeException(new StringBuffer("unknown opcode ").append(op).toString());

                int a = 0, b = 0, x, y;
                char operands = OPERANDS.charAt(op);
                switch (operands) {
                case 'b': a = code.get(pc++) & 0xff; break;
                case 's': a = code.getShort(pc); pc += 2; break;
                case 'w': a = code.getInt(pc); pc += 4; break;
                case 'i': a = code.get(pc++) & 0xff; b = code.get(pc++); break;
                case 'e': a = code.get(pc++) & 0xff; b = code.get(pc++) & 0xff; break;
                }

                if (debug) {
                    StringBuffer line = new StringBuffer(lineOpen ? "\n" : "")
                        .append(adr).append(": ").append(NAMES[op]);
                    if (operands != '.') line.append(' ').append(a);
                    if (operands == 'i' || operands == 'e') line.append(' ').append(b);
                    print(line.append('\n').toString());
                }

                switch (op) {
                case 1: exprStack.push(methodStack.get(fp + a)); break;
                case 2: case 3: case 4: case 5: exprStack.push(methodStack.get(fp + op - 2)); break;
                case 6: methodStack.set(fp + a, exprStack.pop()); break;
                case 7: case 8: case 9: case 10: methodStack.set(fp + op - 7, exprStack.pop()); break;
                case 11: exprStack.push(globals.get(a)); break;
                case 12: globals.set(a, exprStack.pop()); break;
                case 13: exprStack.push(heap.get(object(exprStack.pop()) + a)); break;
                case 14:
                    y = exprStack.pop();
                    heap.set(object(exprStack.pop()) + a, y);
                    break;
                case 15: case 16: case 17: case 18: case 19: case 20: exprStack.push(op - 15); break;
                case 21: exprStack.push(-1); break;
                case 22: exprStack.push(a); break;
                case 23: exprStack.push(exprStack.pop() + exprStack.pop()); break;
                case 24:
                    y = exprStack.pop();
                    exprStack.push(exprStack.pop() - y);
                    break;
                case 25: exprStack.push(exprStack.pop() * exprStack.pop()); break;
                case 26: case 27:
                    y = exprStack.pop();
                    if (y == 0) throw new RuntimeException("division by zero");
                    x = exprStack.pop();
                    exprStack.push(op == 26 ? x / y : x % y);
                    break;
                case 28: exprStack.push(- exprStack.pop()); break;
                case 29: case 30:
                    y = exprStack.pop();
                    x = exprStack.pop();
                    exprStack.push(op == 29 ? x << y : x >> y);
                    break;
                case 31: methodStack.set(fp + a, methodStack.get(fp + a) + b); break;
                case 32: exprStack.push(allocate(heap, (a + 3) / 4)); break;
                case 33:
                    x = exprStack.pop();
                    y = allocate(heap, x + 1);
                    heap.set(y, x);
                    exprStack.push(y);
                    break;
                case 34: case 36:
                    y = exprStack.pop();
                    x = element(exprStack.pop(), y);
                    exprStack.push(op == 34 ? heap.get(x) : heap.getChar(x));
                    break;
                case 35: case 37:
                    a = exprStack.pop();
                    y = exprStack.pop();
                    x = element(exprStack.pop(), y);
                    if (op == 35) heap.set(x, a);
                    else heap.setChar(x, (byte) a);
                    break;
                case 38: exprStack.push(heap.get(object(exprStack.pop()))); break;
                case 39: exprStack.pop(); break;
                case 40:
                    x = exprStack.pop();
                    exprStack.push(x);
                    exprStack.push(x);
                    break;
                case 41:
                    y = exprStack.pop();
                    x = exprStack.pop();
                    exprStack.push(x);
                    exprStack.push(y);
                    exprStack.push(x);
                    exprStack.push(y);
                    break;
                case 42: pc = a; break;
                case 43: case 44: case 45: case 46: case 47: case 48:
                    y = exprStack.pop();
                    x = exprStack.pop();
                    // jeq, jne, jlt, jle, jgt, jge in opcode order
                    if (new boolean[] {x == y, x != y, x < y, x <= y, x > y, x >= y}[op - 43]) pc = a;
                    break;
                case 49:
                    methodStack.push(pc);
                    pc = a;
                    break;
                case 50:
                    if (methodStack.SP() == 0) return false;
                    pc = methodStack.pop();
                    break;
                case 51:
                    methodStack.push(fp);
                    fp = methodStack.SP();
                    allocate(methodStack, b);
                    for (int i = a - 1; i >= 0; i--) methodStack.set(fp + i, exprStack.pop());
                    break;
                case 52:
                    methodStack.cut(fp);
                    fp = methodStack.pop();
                    break;
                case 53: exprStack.push(readNumber()); break;
                case 54: case 56:
                    y = exprStack.pop();
                    x = exprStack.pop();
                    String s = op == 54 ? String.valueOf(x) : String.valueOf((char) (x & 0xff));
                    for (int i = s.length(); i < y; i++) print(" ");
                    print(s);
                    break;
                case 55: exprStack.push(inout.read()); break;
                case 57: throw new RuntimeException(new StringBuffer("trap ").append(a).toString());
                }
            }
        }
        catch (Exception ex) {
            // The VM's own errors are plain RuntimeExceptions; any other fault is named with its type.
            String msg = ex.getClass() == RuntimeException.class ? ex.getMessage() : ex.toString();
            try {
                print(new StringBuffer(lineOpen ? "\n" : "").append("Runtime error at ").append(adr)
                    .append(": ").append(msg).append('\n').toString());
            }
            catch (IOException e) { }
        }
        return true;
    }

    /**
     * Prints a string through the handler, a byte a character.
     */
    void print(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            inout.print((byte) s.charAt(i));
            lineOpen = s.charAt(i) != '\n';
        }
    }

    /**
     * Reads a decimal number, skipping blanks before it; the byte after it is used up.
     */
    int readNumber() throws IOException {
        byte b = inout.read();
        while (b == ' ' || b == '\t' || b == '\n' || b == '\r') b = inout.read();
        boolean negative = b == '-';
        if (negative) b = inout.read();
        if (b < '0' || b > '9') throw new RuntimeException("number expected");

        int n = 0;
        try {
            while (b >= '0' && b <= '9') {
                n = 10 * n + b - '0';
                b = inout.read();
            }
        }
        catch (IOException ex) {
            // The end of the input ends a number once a digit was read.
        }
        return negative ? -n : n;
    }

    /**
     * Pushes words of 0 on a stack: the globals, a method's locals or a new object on the heap.
     * @return the address of the first word
     */
    int allocate(Stack stack, int words) {
        int adr = stack.SP();
        for (int i = 0; i < words; i++) stack.push(0);
        return adr;
    }

    /**
     * @return adr, unless it is null
     */
    int object(int adr) {
        if (adr == 0) throw new RuntimeException("null reference");
        return adr;
    }

    /**
     * @return the heap address of element i of the array at adr
     */
    int element(int adr, int i) {
        if (i < 0 || i >= heap.get(object(adr)))
            throw new RuntimeException(new StringBuffer("index ").append(i).append(" out of bounds").toString());
        return adr + 1 + i;
    }
}

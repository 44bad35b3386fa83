/*
 * Growable stack of ints in which offset is both the top and the count of live entries; get and
 * set accept only indices below it, and cut sets it directly.
 */
package ssw.mj.vm;

public class Stack {
    private int[] data;
    private int offset;

    Stack(int entries) {
        data = new int[entries];
    }

    int SP() {
        return offset;
    }

    void set(int idx, int val) {
        if (idx >= offset)
            throw new ArrayIndexOutOfBoundsException(idx);
        data[idx] = val;
    }

    /**
     * The byte is sign-extended into an int slot, and getChar narrows it back.
     */
    void setChar(int idx, byte ch) {
        set(idx, ch);
    }

    int get(int idx) {
        if (idx >= offset)
            throw new ArrayIndexOutOfBoundsException(idx);
        return data[idx];
    }

    byte getChar(int idx) {
        return (byte) get(idx);
    }

    void push(int val) {
        if (offset == data.length) {
            // When the array is full it grows by 100 slots, so 10 entries become 110, keeping the
            // existing values.
            int[] newData = new int[offset+100];
            System.arraycopy(data, 0, newData, 0, offset);
            data = newData;
        }
        data[offset++] = val;
    }

    int pop() {
        return data[--offset];
    }

    void cut(int off) {
        offset = off;
    }
}

/*
 * Checked exception whose message explains why a class file failed to load.
 */
package ssw.mj.vm;

class FormatException extends Exception {
    FormatException(String message) {
        super(message);
    }
}

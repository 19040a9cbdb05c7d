// Stands in for the closed nanoStream SDK (class NanostreamException): a failure with a
// nanoResults code; the message is the code's description.
package net.lanvarel.nanoStream.streamer;

public class NanostreamException extends Exception {
    private final int code;

    public NanostreamException(int code) {
        super(nanoResults.GetDescription(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

// Stand-in for the tuner's exception: a code, a message number and an argument.
package marimba.castanet.client;

public class CastanetException extends Exception {
    public final int code;
    public final int message;
    public final Object arg;

    public CastanetException(int code, int message, Object arg) {
        super(code + "/" + message + ": " + arg);
        this.code = code;
        this.message = message;
        this.arg = arg;
    }
}

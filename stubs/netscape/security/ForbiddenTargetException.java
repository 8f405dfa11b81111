// Stand-in for the browser's refusal of a privilege that is not enabled.
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {
    public ForbiddenTargetException(String message) {
        super(message);
    }
}

// Stand-in for Jenkins core (hudson.model.Failure): only the members this plug-in and its launcher use.
package hudson.model;

/**
 * An error caused by the user's input, with a message meant for that user.
 */
public class Failure extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public Failure(String message) {
        super(message);
    }
}

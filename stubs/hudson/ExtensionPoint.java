// Stand-in for Jenkins core (hudson.ExtensionPoint): only the members this plug-in and its launcher use.
package hudson;

/**
 * Marks a type whose implementations are registered with {@link Extension} and found through {@link ExtensionList}.
 */
public interface ExtensionPoint {
}

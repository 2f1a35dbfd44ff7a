// Stand-in for Jenkins core (hudson.model.Node): only the members this plug-in and its launcher use.
package hudson.model;

/**
 * A machine that runs builds. This stand-in has no nodes of its own; the type exists for the plug-in's checks.
 */
public abstract class Node {

    /**
     * The name of this node, unique in Jenkins.
     */
    public abstract String getNodeName();
}

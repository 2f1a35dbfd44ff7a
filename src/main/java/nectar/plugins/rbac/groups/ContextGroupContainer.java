package nectar.plugins.rbac.groups;

/**
 * Marks a container object that has no name of its own.
 * 
 */
public interface ContextGroupContainer {
}

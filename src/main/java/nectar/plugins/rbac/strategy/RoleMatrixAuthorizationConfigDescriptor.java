package nectar.plugins.rbac.strategy;

import hudson.model.Descriptor;

/**
 * Base of the descriptors of {@link RoleMatrixAuthorizationConfig} implementations.
 */
public abstract class RoleMatrixAuthorizationConfigDescriptor extends Descriptor<RoleMatrixAuthorizationConfig> {

    /**
     * Describes the class enclosing the descriptor class.
     */
    protected RoleMatrixAuthorizationConfigDescriptor() {
    }
}

package nectar.plugins.rbac.groups;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;
import hudson.model.RootAction;
import hudson.security.ACL;
import hudson.security.Permission;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationStrategyImpl;

/**
 * The {@link GroupContainer} of the Jenkins root. Its groups and role filters
 * live in the configuration of the plugin, and saving it saves the plugin.
 * 
 */
public class RootProxyGroupContainer implements ProxyGroupContainer<Jenkins, RootProxyGroupContainer> {

	/**
	 * @return the root container of the plugin.
	 */
	public static RootProxyGroupContainer getInstance() {
		// The plugin holds the one root container; this only forwards to it.
		return RoleMatrixAuthorizationPlugin.getRootProxyGroupContainer();
	}

	/**
	 * @return null, the root has no parent.
	 */
	@Override
	public @CheckForNull GroupContainer<?> getParent() {
		// Code walking up the parent chain stops here.
		return null;
	}

	@Override
	public GroupContainerMixIn<RootProxyGroupContainer> getTarget() {
		// A new mix-in wrapping this container is made on each call; lookupGroup, addGroup and
		// deleteGroup all go through it.
		return new GroupContainerMixIn<>(this);
	}

	@Override
	public ACL getACL() {
		// The root groups are guarded by the permissions of the Jenkins root itself.
		return Jenkins.get().getACL();
	}

	@Override
	public void checkPermission(Permission permission) {
		getACL().checkPermission(permission);
	}

	@Override
	public boolean hasPermission(Permission permission) {
		return getACL().hasPermission(permission);
	}

	@Override
	public @CheckForNull Group lookupGroup(String id) {
		return getTarget().lookupGroup(id);
	}

	@Override
	public void addGroup(Group group) throws IOException {
		getTarget().addGroup(group);
	}

	@Override
	public void deleteGroup(Group group) throws IOException {
		getTarget().deleteGroup(group);
	}

	@Override
	public List<Group> getGroups() {
		// The list comes from the current plugin configuration, so it reflects the latest
		// setGroups.
		return RoleMatrixAuthorizationPlugin.getConfig().getGroups();
	}

	/**
	 * Sets the root groups of the configuration; {@link #save()} writes them.
	 * 
	 * @param groups the groups to set
	 */
	@Override
	public void setGroups(List<Group> groups) {
		RoleMatrixAuthorizationPlugin.getConfig().setGroups(groups);
	}

	@Override
	public Set<String> getRoleFilters() {
		return RoleMatrixAuthorizationPlugin.getConfig().getRoleFilters();
	}

	/**
	 * Sets the root role filters of the configuration; {@link #save()} writes
	 * them.
	 * 
	 * @param roles the roles to hide
	 */
	@Override
	public void setRoleFilters(Set<String> roles) {
		RoleMatrixAuthorizationPlugin.getConfig().setRoleFilters(roles);
	}

	@Override
	public void addRoleFilter(String roleName) {
		// Works on a copy and sets it back, so the configured set is never changed in place;
		// nothing is written until save().
		final Set<String> roles = new HashSet<>(getRoleFilters());
		roles.add(roleName);
		setRoleFilters(roles);
	}

	@Override
	public void deleteRoleFilter(String roleName) {
		// Removing an absent name still sets an equal copy.
		final Set<String> roles = new HashSet<>(getRoleFilters());
		roles.remove(roleName);
		setRoleFilters(roles);
	}

	@Override
	public String getUrl() {
		// Relative to the Jenkins root; matches the URL name of RootProxyGroupContainerAction.
		return "groups/";
	}

	/**
	 * Saves the plugin, which holds the configuration.
	 */
	@Override
	public void save() throws IOException {
		RoleMatrixAuthorizationPlugin.getInstance().save();
	}

	@Override
	public Jenkins getContainer() {
		return Jenkins.get();
	}

	/**
	 * Serves the root groups at {@code groups/NAME}.
	 */
	@Extension
	public static class RootProxyGroupContainerAction implements RootAction {

		@Override
		public String getIconFileName() {
			// Without an icon there is no side-panel link while the role strategy is off, but the
			// "groups" URL still resolves.
			return RoleMatrixAuthorizationStrategyImpl.isEnabled() ? "symbol-group plugin-nectar-rbac" : null;
		}

		@Override
		public String getDisplayName() {
			return "Groups";
		}

		@Override
		public String getUrlName() {
			return "groups";
		}

		/**
		 * @param name the name of a root group
		 * @return the root group of that name, or null for a 404.
		 */
		public @CheckForNull Group getDynamic(String name) {
			return getInstance().lookupGroup(name);
		}

	}

}

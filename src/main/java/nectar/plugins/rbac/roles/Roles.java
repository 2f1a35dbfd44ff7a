package nectar.plugins.rbac.roles;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Api;
import hudson.model.Descriptor;
import hudson.model.ModelObject;
import hudson.model.RootAction;
import hudson.model.View;
import hudson.security.Permission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.servlet.ServletException;

import jenkins.model.Jenkins;
import jenkins.model.TransientActionFactory;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.listener.GroupContainerListener;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationStrategyImpl;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.DoNotUse;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.Ancestor;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.kohsuke.stapler.interceptor.RequirePOST;
import org.springframework.security.core.Authentication;

/**
 * Provides access to the global roles of the active authorization strategy.
 */
@ExportedBean
@Extension
public class Roles implements RootAction {

	/**
	 * This is the root instance or, for actions made by Factory, the folder the action belongs to.
	 */
	private final ModelObject parent;

	public Roles(ModelObject parent) {
		this.parent = parent;
	}

	public Roles() {
		this(Jenkins.get());
	}

	public final Api getApi() {
		// VIEW is checked on the root, not on parent, even when the action belongs to a folder.
		Jenkins.getActiveInstance().checkPermission(Role.VIEW);
		return new Api(this);
	}

	public ModelObject getParent() {
		return parent;
	}

	public boolean isActionEnabled(Object container) {
		return getGroupsContainer(container) != null;
	}
	
	/**
     * If the authorization is enabled, provide the icon used by the action
     *
     * @return the icon to use in the interface to represent the Roles
     */
    @Override
    public String getIconFileName() {
        // A null icon keeps the action out of the menus while the strategy is disabled. The URL
        // can still be reached.
        return RoleMatrixAuthorizationStrategyImpl.isEnabled() ? "symbol-roles plugin-nectar-rbac" : null;
    }

    /**
     * The pretty name of the Roles shown in the menus
     *
     * @return The pretty name of the Roles
     */
    @Override
    public String getDisplayName() {
		return nectar.plugins.rbac.Messages.Roles_DisplayName();
    }

    /**
     * Basic URL for the Roles inside the RestAPI (using JSON/XML API)
     *
     * @return Relative URL of the Roles
     */
    @Override
    public String getUrlName() {
        return "roles";
    }

	public boolean isMatch(Group group, Authentication authentication) {
		return group != null && authentication != null && group.isMatch(authentication);
	}

	/**
	 * @return All the global roles.
	 */
	public List<Role> getRoles() {
		// An inactive strategy gives an empty list, not null. Each role name is wrapped in a new
		// Role.
		ArrayList<Role> result = new ArrayList<>();
		RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
		if (instance == null) {
			return result;
		}

		for (String group : instance.getGroups()) {
			result.add(new Role(group));
		}

		return result;
	}

	@Exported(name = "roles")
	@Restricted(DoNotUse.class)
	public List<Role> getRolesExported() {
		// Callers without VIEW get an empty list instead of an error.
		if (Jenkins.getInstance().hasPermission(VIEW)) {
			return getRoles();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Like {@link #getRoles} but only those which can be applied as a project
	 * filter.
	 * 
	 * @see #parentFilters
	 */
	@Exported
	public List<String> getFilterableRoles() {
		if (!Jenkins.getInstance().hasPermission(VIEW)) {
			return Collections.emptyList();
		}
		RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
		return instance != null ? instance.getFilterableRoles() : Collections.emptyList();
	}

	/**
	 * Whether any parent of the current groups container filters the given role.
	 * 
	 * @return true when an ancestor container has the role among its filters.
	 */
	public boolean parentFilters(String role) {
		GroupContainer<?> container = getGroupsContainer();
		if (container == null) {
			return false;
		}
		// The search starts at the parent, so filters set on the current container itself are
		// never counted.
		container = container.getParent();
		while (container != null) {
			if (container.getRoleFilters().contains(role)) {
				return true;
			}
			container = container.getParent();
		}
		return false;
	}

	/**
	 * Finds the groups container defined for this object
	 *
	 * @param container the object to look up
	 * @return the groups container, or null if it can't be found.
	 */
	public GroupContainer getGroupsContainer(Object container) {
		return GroupContainerLocator.locate(container);
	}

	/**
	 * Finds the groups container that applies, by inspecting the ancestors of the
	 * current request.
	 * 
	 * @return the groups container, or {@code null} if none is found
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public @CheckForNull GroupContainer<?> getGroupsContainer() {
		StaplerRequest req = Stapler.getCurrentRequest();
		if (req != null) {
			List<Ancestor> list = req.getAncestors();
			// The loop looks for this action in the request path, then walks back to the nearest
			// earlier object that has a container. For example, with ancestors [root, folder,
			// roles], the match is at i=2 and j=1 yields the folder's container. The loop stops at
			// i>0 because a match at index 0 has nothing before it.
			for (int i = list.size() - 1; i > 0; i--) {
				if (list.get(i).getObject() == this) {
					// walk up from the object just before this action
					for (int j = i - 1; j >= 0; j--) {
						Object requestParent = list.get(j).getObject();

						// The default view uses the container of the Jenkins root.
						if (requestParent instanceof View && ((View) requestParent).isDefault()) {
							return GroupContainerLocator.locate(Jenkins.get());
						}

						if (requestParent != null) {
							GroupContainer<?> gc = GroupContainerLocator.locate(requestParent);
							if (gc != null) {
								return gc;
							}
						}
					}
				}
			}
		}
		// The result is null when there is no current request or when this action does not appear
		// among the ancestors.
		return null;
	}

	/**
	 * @return The groups defined for the container object
	 */
	public List<Group> getGroups() {
		GroupContainer container = getGroupsContainer();
		if (container != null) {
			return container.getGroups();
		}
		return Collections.emptyList();
	}

	/**
	 * It returns all the record of the groups container and its parents.
	 *
	 * @return All the parents' groups and groups defined for the container object.
	 */
	public List<Group> getAllGroups() {
		List<Group> result = new ArrayList<>();
		// The container's own groups come first, then each ancestor's groups, working outward to
		// the top.
		for (GroupContainer container = getGroupsContainer(); container != null; container = container.getParent()) {
			result.addAll(container.getGroups());
		}
		return result;
	}

	/**
	 * Returns whether the given container supports filtering, that is,
	 * locally applying configured role filters. Only containers that have a
	 * parent support this.
	 * 
	 * @see GroupContainer#getParent()
	 * @see #parentFilters
	 */
	public boolean canFilter(Object container) {
		GroupContainer groupsContainer = getGroupsContainer(container);
		// A container without a parent, such as the root, cannot filter.
		return groupsContainer != null && groupsContainer.getParent() != null;
	}

	/**
	 * Accepts submission of the form used to list and filter the defined roles.
	 */
	@RequirePOST
	public void doFilterSubmit(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException, Descriptor.FormException {
		GroupContainer container = getGroupsContainer();
		if (container == null) {
			throw new ServletException("no groupsContainer");
		}
		// FILTER is checked on the located container, not on the root.
		container.checkPermission(FILTER);

		RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
		if (instance == null) {
			throw new IOException("too late");
		}

		Set<String> roles = new HashSet<>();
		// The form sends an array when there are several role rows and a single object when there
		// is one. Any other shape, including a missing field, yields an empty set and so clears
		// every filter.
		Object reqRoles = req.getSubmittedForm().get("roles");
		if (reqRoles instanceof JSONArray) {
			for (Object role : (JSONArray) reqRoles) {
				if (role instanceof JSONObject) {
					JSONObject roleObject = (JSONObject) role;
					String roleName = roleObject.getString("name");
					// Only a "filtered" value equal to "true", ignoring case, counts as applied.
					boolean assigned = "true".equalsIgnoreCase(roleObject.getString("filtered"));
					if (assigned) {
						roles.add(roleName);
					}
				}
			}
		} else if (reqRoles instanceof JSONObject) {
			JSONObject roleObject = (JSONObject) reqRoles;
			String roleName = roleObject.getString("name");
			boolean assigned = "true".equalsIgnoreCase(roleObject.getString("filtered"));
			if (assigned) {
				roles.add(roleName);
			}
		}

		// Only filterable roles may be applied as filters.
		roles.retainAll(instance.getFilterableRoles());

		container.setRoleFilters(roles);
		container.save();
		// Listeners receive the set after filtering and saving, so names that are not filterable
		// are already gone.
		GroupContainerListener.fireOnRoleFiltersSet(container.getUrl(), roles);
		rsp.sendRedirect2("../" + getUrlName() + "/");
	}

	/**
	 * Create a role with the given name
	 * 
	 * @param name The name of the role
	 */
	@RequirePOST
	@Restricted(NoExternalUse.class)
	public synchronized void doCreateRole(@QueryParameter(required = true) String name) throws IOException {
		// Surrounding whitespace is trimmed, so " admin " becomes "admin". Blank or
		// whitespace-only names are rejected.
		final String roleName = StringUtils.trimToNull(name);
		if (roleName == null) {
			throw new IOException("The specified role is null or empty: '" + name + "'");
		}

		RoleMatrixAuthorizationStrategyImpl rbac = RoleMatrixAuthorizationStrategyImpl.getInstance();
		if (rbac == null) {
			throw new IOException("RBAC Security strategy is not enabled");
		}

		rbac.addRole(roleName);
	}

	/**
	 * Deletes a role with the given name
	 *
	 * @param name The name of the role
	 */
	@RequirePOST
	@Restricted(NoExternalUse.class)
	public synchronized void doDeleteRole(@QueryParameter(required = true) String name) throws IOException {
		final String roleName = StringUtils.trimToNull(name);
		if (roleName == null) {
			throw new IOException("The specified role is null or empty: '" + name + "'");
		}

		RoleMatrixAuthorizationStrategyImpl rbac = RoleMatrixAuthorizationStrategyImpl.getInstance();
		if (rbac == null) {
			throw new IOException("RBAC Security strategy is not enabled");
		}

		rbac.removeRole(roleName);
	}

	/**
	 * Create a filterable role with the given name
	 *
	 * @param name The name of the role
	 */
	@RequirePOST
	@Restricted(NoExternalUse.class)
	public synchronized void doCreateFilterableRole(@QueryParameter(required = true) String name) throws IOException {
		final String roleName = StringUtils.trimToNull(name);
		if (roleName == null) {
			throw new IOException("The specified role is null or empty: '" + name + "'");
		}

		RoleMatrixAuthorizationStrategyImpl rbac = RoleMatrixAuthorizationStrategyImpl.getInstance();
		if (rbac == null) {
			throw new IOException("RBAC Security strategy is not enabled");
		}

		rbac.addFilterableRole(roleName);
	}

	/**
	 * Deletes a filterable role with the given name
	 *
	 * @param name The name of the role
	 */
	@RequirePOST
	@Restricted(NoExternalUse.class)
	public synchronized void doDeleteFilterableRole(@QueryParameter(required = true) String name) throws IOException {
		final String roleName = StringUtils.trimToNull(name);
		if (roleName == null) {
			throw new IOException("The specified role is null or empty: '" + name + "'");
		}

		RoleMatrixAuthorizationStrategyImpl rbac = RoleMatrixAuthorizationStrategyImpl.getInstance();
		if (rbac == null) {
			throw new IOException("RBAC Security strategy is not enabled");
		}

		rbac.removeFilterableRole(roleName);
	}

	public Object getDynamic(String name, StaplerRequest req, StaplerResponse rsp) {
		RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
		if (instance != null) {
			// Only role names known to the active strategy resolve. Any other name returns null,
			// and Stapler answers it with a 404.
			if (instance.getGroups().contains(name)) {
				return new Role(name);
			}
		}
		return null;
	}

	public static final Permission VIEW = Role.VIEW;

	public static final Permission FILTER = Role.FILTER;


	/**
	 * True if the "manage" link should be available in UI.
	 */
	@Restricted(NoExternalUse.class)
	public static boolean isManageActionSupported() {
		return RoleMatrixAuthorizationPlugin.getConfig().isManageActionSupported();
	}

	/**
	 * Returns the non-compliant roles of the current configuration.
	 */
	@Restricted(NoExternalUse.class)
	public static List<String> getNonCompliantRoles() {
		return RoleMatrixAuthorizationPlugin.getConfig().getNonCompliantRoles();
	}
	
	/**
     * Returns the dangerous permissions of the current configuration.
     * @return Dangerous Permissions configured
     */
    @Restricted(NoExternalUse.class)
    public static List<String> getDangerousPermissions() {
        return RoleMatrixAuthorizationConfig.getDangerousPermissions();
    }

    /**
     * Gives every folder its own {@code roles} action.
     */
    @Extension
    public static class Factory extends TransientActionFactory<AbstractFolder> {

        @Override
        public Class<AbstractFolder> type() {
            return AbstractFolder.class;
        }

        @Override
        public Collection<? extends Action> createFor(AbstractFolder target) {
            // Each call builds a new Roles with the folder as its parent.
            return Collections.singletonList(new Roles(target));
        }
    }
}

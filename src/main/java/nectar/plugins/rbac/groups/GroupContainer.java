package nectar.plugins.rbac.groups;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.model.Saveable;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * An object that holds {@link Group}s and role filters: the root of Jenkins or
 * a folder.
 * 
 */
public interface GroupContainer<C extends GroupContainer<C>> extends Saveable, AccessControlled {

	/**
	 * The container above this one.
	 * 
	 * @return null at the root.
	 */
	@CheckForNull
	GroupContainer<?> getParent();

	/**
	 * The part that does the group work for this container.
	 * 
	 * @return
	 */
	@CheckForNull
	GroupContainerMixIn<C> getTarget();

	/**
	 * The ACL that checkPermission and hasPermission judge against. For a folder it is the
	 * folder's own ACL.
	 */
	@Override
	ACL getACL();

	/**
	 * Checks if the current user has the given permission
	 * 
	 * @param permission
	 */
	@Override
	void checkPermission(Permission permission);

	/**
	 * Check if current user has a permission.
	 * 
	 * @param permission
	 * @return
	 */
	@Override
	boolean hasPermission(Permission permission);

	/**
	 * Finds a group by its unique ID.
	 * 
	 * @param id
	 * @return null if there is no such group in this container.
	 */
	@CheckForNull
	Group lookupGroup(String id);

	/**
	 * Adds a group to this container.
	 * 
	 * @param group
	 * @throws IOException
	 */
	void addGroup(Group group) throws IOException;

	/**
	 * Deletes a group from this container.
	 * 
	 * @param group
	 * @throws IOException
	 */
	void deleteGroup(Group group) throws IOException;

	/**
	 * @return the groups
	 */
	List<Group> getGroups();

	/**
	 * @param groups the groups to set
	 */
	void setGroups(List<Group> groups);

	/**
	 * The roles hidden in this container.
	 * 
	 * @return
	 */
	Set<String> getRoleFilters();

	/**
	 * @param roles the roles to hide in this container
	 */
	void setRoleFilters(Set<String> roles);

	/**
	 * Hides the named role in this container. The filters form a set of role names.
	 */
	void addRoleFilter(String roleName);

	/**
	 * Stops hiding the named role; the reverse of addRoleFilter.
	 */
	void deleteRoleFilter(String roleName);

	/**
	 * The URL of the groups of this container, relative to the Jenkins root,
	 * ending with a slash.
	 * 
	 * @return {@code groups/} at the root, {@code job/A/groups/} for folder A.
	 */
	String getUrl();

	/**
	 * Saves the configuration info to the disk.
	 */
	@Override
	void save() throws IOException;

}

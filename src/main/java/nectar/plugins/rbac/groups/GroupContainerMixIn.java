package nectar.plugins.rbac.groups;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.model.Failure;
import hudson.model.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jenkins.model.IdStrategy;
import jenkins.model.Jenkins;

/**
 * Does the group work of a {@link GroupContainer}.
 * 
 */
public class GroupContainerMixIn<C extends GroupContainer<C>> {

	/**
	 * Used for group names when Jenkins is not up.
	 */
	public static final IdStrategy CASE_SENSITIVE = new IdStrategy.CaseSensitive();

	private final C container;

	public GroupContainerMixIn(C container) {
		this.container = container;
	}

	/**
	 * The root URL of Jenkins, followed by the URL of the model object of the
	 * given object when it has one.
	 * 
	 * @param obj a {@link ProxyGroupContainer}, or a model object
	 * @return
	 */
	public static String getRootUrl(Object obj) {
		// With root URL R/ and a folder at job/A/, this gives R/job/A/. For Jenkins itself it is
		// just the root URL.
		final Object model = obj instanceof ProxyGroupContainer<?, ?> proxy ? proxy.getContainer() : obj;
		return Jenkins.get().getRootUrl() + (model instanceof Item item ? item.getUrl() : "");
	}

	/**
	 * The object the container stands in for.
	 * 
	 * @return Jenkins or the folder; the container itself when it stands in for
	 *         nothing.
	 */
	public @CheckForNull Object getContainerObject() {
		return container instanceof ProxyGroupContainer<?, ?> proxy ? proxy.getContainer() : container;
	}

	/**
	 * Adds a group to the container.
	 * 
	 * @param group
	 * @throws IOException
	 * @throws Failure if the container already has a group of that name
	 */
	public void addGroup(Group group) throws IOException {
		// Permission is checked before the name, so a caller without CREATE learns nothing of
		// existing names.
		container.checkPermission(Group.CREATE);
		// Names are unique under the realm's group id strategy. With a case-insensitive one, "Dev"
		// clashes with "dev".
		if (lookupGroup(group.getName()) != null) {
			throw new Failure("A group named " + group.getName() + " already exists");
		}
		group.setParent(container);
		// The container's list is replaced, never edited in place.
		final List<Group> groups = new ArrayList<>(container.getGroups());
		groups.add(group);
		container.setGroups(groups);
		container.save();
	}

	/**
	 * Deletes a group from the container. The group keeps its parent.
	 * 
	 * @param group
	 * @throws IOException
	 */
	public void deleteGroup(Group group) throws IOException {
		container.checkPermission(Group.DELETE);
		final List<Group> groups = new ArrayList<>(container.getGroups());
		// Removal goes by equals, not by name. A group not in the list leaves it unchanged, but
		// the list is still saved.
		groups.remove(group);
		container.setGroups(groups);
		container.save();
	}

	/**
	 * Finds a group of the container by its name, under the group id strategy of
	 * the security realm.
	 * 
	 * @param id
	 * @return null if there is no such group.
	 */
	public @CheckForNull Group lookupGroup(String id) {
		// Needs Jenkins running, since the strategy comes from the current security realm.
		final IdStrategy idStrategy = Jenkins.get().getSecurityRealm().getGroupIdStrategy();
		for (Group group : container.getGroups()) {
			if (idStrategy.equals(group.getName(), id)) {
				return group;
			}
		}
		return null;
	}

}

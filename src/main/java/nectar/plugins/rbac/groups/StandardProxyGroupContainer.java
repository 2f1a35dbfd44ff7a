package nectar.plugins.rbac.groups;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.XmlFile;
import hudson.model.ModelObject;
import hudson.model.listeners.SaveableListener;
import hudson.security.Permission;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.kohsuke.stapler.DataBoundSetter;

/**
 * Base class that can be used for creating {@link ProxyGroupContainer}
 * implementations.
 * 
 */
public abstract class StandardProxyGroupContainer<T extends ModelObject, C extends StandardProxyGroupContainer<T, C>>
		implements ProxyGroupContainer<T, C>, Serializable {

	private static final Logger LOGGER = Logger.getLogger(StandardProxyGroupContainer.class.getName());

	private static final long serialVersionUID = -4066998627516303412L;

	/**
	 * Lock used to guard all the state of this driver instance.
	 */
	@SuppressWarnings("findbugs:SE_TRANSIENT_FIELD_NOT_RESTORED") // readResolve implemented
	protected transient ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * This list is never null. Setters replace it with a new unmodifiable copy instead of changing
	 * it in place, and only while holding the write lock.
	 */
	@GuardedBy("lock")
	private @NonNull List<Group> groups = Collections.emptyList();

	@GuardedBy("lock")
	private @NonNull Set<String> roleFilters = Collections.emptySet();

	/**
	 * The owner is held weakly, so this container does not keep it alive. Once the owner is
	 * collected, getContainer() returns null and save() only logs an error.
	 */
	private final transient WeakReference<T> owner;

	/**
	 * The owner stays null for instances built here. The save triggered by setGroups therefore
	 * logs an error and writes nothing.
	 */
	public StandardProxyGroupContainer(List<Group> groups) {
		this.setGroups(groups);
		this.owner = null;
	}

	public StandardProxyGroupContainer(T owner) {
		this.owner = owner == null ? null : new WeakReference<>(owner);
	}

	/**
	 * {@link XmlFile} where job groups should be stored.
	 * 
	 * @throws IOException
	 * @return null if the save is not going to work.
	 */
	public abstract @CheckForNull XmlFile getConfigFile() throws IOException;

	/**
	 * An IOException is logged and dropped, so the setters never fail because of disk errors. The
	 * caller gets no sign that nothing was written.
	 */
	private void saveSilently() {
		try {
			this.save();
		} catch (IOException e) {
			final T owner = this.getContainer();
			LOGGER.log(Level.WARNING,
					"Can not save groups in the item " + (owner == null ? "null" : owner.getDisplayName()) + ". Cause: "
							+ e);
		}
	}

	/**
	 * Adds a group to the target container.
	 * 
	 * @param group
	 * @throws IOException
	 */
	@Override
	public void addGroup(Group group) throws IOException {
		getTarget().addGroup(group);
	}

	/**
	 * Deletes a group from the target container.
	 * 
	 * @param group
	 * @throws IOException
	 */
	@Override
	public void deleteGroup(Group group) throws IOException {
		getTarget().deleteGroup(group);
	}

	/**
	 * Checks if the current user has the given permission
	 * 
	 * @param permission
	 */
	@Override
	public void checkPermission(Permission permission) {
		getACL().checkPermission(permission);
	}

	/**
	 * Check if current user has a permission.
	 * 
	 * @param permission
	 * @return
	 */
	@Override
	public boolean hasPermission(Permission permission) {
		return this.getACL().hasPermission(permission);
	}

	/**
	 * Finds a group by its unique ID.
	 * 
	 * @param id
	 * @return
	 */
	@Override
	public @CheckForNull Group lookupGroup(String id) {
		return getTarget().lookupGroup(id);
	}

	/**
	 * Saves the configuration info to the disk.
	 */
	@Override
	public void save() throws IOException {
		if (!this.isValid()) {
			return;
		}
		// Holding the write lock during serialization keeps a setter from swapping fields halfway
		// through a write. Setters reach this while already holding the lock, which works only
		// because the lock is reentrant.
		this.lock.writeLock().lock();
		try {
			final T owner = this.getContainer();
			final XmlFile configFile = this.getConfigFile();
			if (configFile == null || owner == null) {
				LOGGER.severe("Can not save changes because we don't know where the config file "
						+ "should be placed. Owner is " + owner);
				return;
			}
			configFile.write(this);
			// Listeners are told only after configFile.write returned without throwing. The early
			// returns above skip the notification.
			SaveableListener.fireOnChange(this, this.getConfigFile());
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Test if method {@link #save()} can be called or not.
	 */
	protected boolean isValid() {
		return true;
	}

	/**
	 * Loads the XML containing the configuration info as the state of this object.
	 * 
	 * @throws IOException
	 */
	public void loadFromXml() throws IOException {
		final T owner = this.getContainer();
		final XmlFile configFile = this.getConfigFile();
		if (owner == null || configFile == null) {
			LOGGER.log(Level.SEVERE,
					"Can not load from XML a " + this.getClass().getName() + " without knowing the owner");
			return;
		}
		if (!configFile.exists()) {
			LOGGER.log(Level.FINER, () -> "No RBAC XML file for " + owner);
			// A missing file resets the state to empty instead of keeping whatever is in memory.
			clear();
			return;
		}
		configFile.unmarshal(this);
		// Every group loaded from XML gets this container as its parent.
		for (Group g : getGroups()) {
			g.setParent(this);
		}
	}

	/**
	 * This takes no lock and does not save. It is meant for load paths such as the missing-file
	 * case.
	 */
	protected void clear() {
		groups = Collections.emptyList();
		roleFilters = Collections.emptySet();
	}

	/**
	 * @return the groups
	 */
	@Override
	public List<Group> getGroups() {
		return this.groups;
	}

	/**
	 * @param groups the groups to set
	 */
	@DataBoundSetter
	@Override
	public void setGroups(List<Group> groups) {
		this.lock.writeLock().lock();
		try {
			// The list is copied before wrapping, so later changes to the caller's list are not
			// seen here. A null argument becomes the empty list.
			this.groups = groups == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(groups));
			saveSilently();
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public T getContainer() {
		return owner == null ? null : owner.get();
	}

	/**
	 * Returns the set of global roles defined for this groups container
	 *
	 * @return an immutable set of roles which will be displayed on this groups
	 *         containers views.
	 */
	@Override
	public Set<String> getRoleFilters() {
		return roleFilters;
	}

	/**
	 * Set the directly-assigned Roles
	 *
	 * @param roles the new set of Roles
	 */
	@DataBoundSetter
	@Override
	public void setRoleFilters(Set<String> roles) {
		lock.writeLock().lock();
		try {
			roleFilters =
					roles == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(roles));
			saveSilently();
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void addRoleFilter(String roleName) {
		lock.writeLock().lock();
		try {
			// The set is copied and replaced, never changed in place. Adding a name that is
			// already present leaves the set as it was but still saves.
			Set<String> roles = new HashSet<>(this.roleFilters);
			roles.add(roleName);
			this.roleFilters = Collections.unmodifiableSet(roles);
			saveSilently();
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void deleteRoleFilter(String roleName) {
		lock.writeLock().lock();
		try {
			// With no filters there is nothing to remove and nothing is saved. Removing an absent
			// name from a non-empty set still saves.
			if (this.roleFilters.isEmpty()) {
				return;
			}
			Set<String> roles = new HashSet<>(this.roleFilters);
			roles.remove(roleName);
			this.roleFilters = Collections.unmodifiableSet(roles);
			saveSilently();
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Ensure that instances will be properly initialized after the deserialization
	 * process.
	 *
	 * @return
	 */
	protected Object readResolve() {
		// The lock is transient, so it is null after deserialization and must be rebuilt before
		// any setter or save() runs.
		if (this.lock == null) {
			this.lock = new ReentrantReadWriteLock();
		}
		return this;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[" + this.getContainer() + "]";
	}

}

package com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;
import hudson.XmlFile;
import hudson.model.Action;
import hudson.security.ACL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jenkins.model.TransientActionFactory;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.GroupContainerMixIn;
import nectar.plugins.rbac.groups.StandardProxyGroupContainer;
import nectar.plugins.rbac.sa.ServiceAccount;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationStrategyImpl;

import net.jcip.annotations.GuardedBy;

/**
 * The group container of a folder, kept in a file in the folder's directory. It also holds the service accounts of
 * the folder.
 */
public class FolderProxyGroupContainer<F extends AbstractFolder<?>>
        extends StandardProxyGroupContainer<F, FolderProxyGroupContainer<F>> {

    private static final long serialVersionUID = 1L;

    /**
     * Service accounts of the folder, in name order.
     */
    @GuardedBy("lock")
    private List<ServiceAccount> serviceAccounts = List.of();

    /**
     * Set while {@link #loadFromXml()} restores the state, so that restoring does not write the file.
     */
    private transient boolean loading;

    /**
     * Use GroupContainerLocator.locate to get a folder's container. It creates one container per
     * folder and loads it from the file before handing it out.
     */
    public FolderProxyGroupContainer(F folder) {
        super(folder);
    }

    /**
     * @return {@code nectar-rbac-groups.xml} in the folder's directory, or null if the folder is gone.
     */
    @Override
    public @CheckForNull XmlFile getConfigFile() {
        final F folder = getContainer();
        return folder == null ? null : new XmlFile(new File(folder.getRootDir(), "nectar-rbac-groups.xml"));
    }

    /**
     * @return the container of the folder's parent: the root container or that of the enclosing folder.
     */
    @Override
    public GroupContainer<?> getParent() {
        // Expects the folder to be present, as getACL and getUrl also do.
        return GroupContainerLocator.locate(getContainer().getParent());
    }

    @Override
    public GroupContainerMixIn<FolderProxyGroupContainer<F>> getTarget() {
        // The mix-in holds nothing but this container, so making a new one on each call loses no
        // state.
        return new GroupContainerMixIn<>(this);
    }

    @Override
    public ACL getACL() {
        // The folder's own ACL decides who may see or change its groups.
        return getContainer().getACL();
    }

    @Override
    public String getUrl() {
        // Folder URLs end with a slash, so folder A gives job/A/groups/.
        return getContainer().getUrl() + "groups/";
    }

    @Override
    protected boolean isValid() {
        // Reports false for as long as restore() runs. The loading flag uses this to keep
        // restoring from writing the file.
        return !loading;
    }

    /**
     * Finds a service account of the folder by its name.
     *
     * @param name
     * @return null if the folder has no service account of that name.
     */
    public @CheckForNull ServiceAccount getServiceAccount(String name) {
        lock.readLock().lock();
        try {
            return serviceAccounts.stream().filter(sa -> sa.name().equals(name)).findFirst().orElse(null);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * @return the service accounts of the folder, in name order.
     */
    public Collection<ServiceAccount> getServiceAccounts() {
        lock.readLock().lock();
        try {
            // The list is always unmodifiable and changes replace it whole, so callers can keep
            // the returned list while writers work.
            return serviceAccounts;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Adds a service account, or replaces the one of the same name, and saves.
     *
     * @param serviceAccount
     * @throws IOException
     */
    public void addOrReplaceServiceAccount(ServiceAccount serviceAccount) throws IOException {
        lock.writeLock().lock();
        try {
            // Copy first, since the current list cannot be changed and readers may still hold it.
            final List<ServiceAccount> sas = new ArrayList<>(serviceAccounts);
            // Dropping the old entry of that name first keeps at most one account per name.
            sas.removeIf(sa -> sa.name().equals(serviceAccount.name()));
            sas.add(serviceAccount);
            // Re-sorted on every change, so the list keeps the order the field promises.
            serviceAccounts = sas.stream().sorted().toList();
            // Saved under the write lock, so the file is written from the same list readers see.
            // If saving throws, the new list stays in memory.
            save();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Deletes the service account of that name, if there is one, and saves.
     *
     * @param name
     * @throws IOException
     */
    public void deleteServiceAccount(String name) throws IOException {
        lock.writeLock().lock();
        try {
            // An unknown name gives an equal list, which is still saved.
            serviceAccounts = serviceAccounts.stream().filter(sa -> !sa.name().equals(name)).toList();
            save();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Replaces all state at once under the write lock. The loading flag is set before setGroups
     * and setRoleFilters so they do not save. It is cleared in finally, even when one of them
     * throws.
     */
    private void restore(List<Group> groups, Set<String> roleFilters, List<ServiceAccount> serviceAccounts) {
        lock.writeLock().lock();
        loading = true;
        try {
            setGroups(groups);
            setRoleFilters(roleFilters);
            // The file may list accounts in any order, so they are sorted again here.
            this.serviceAccounts = serviceAccounts.stream().sorted().toList();
        } finally {
            loading = false;
            lock.writeLock().unlock();
        }
    }

    /**
     * Serves the groups of a folder at {@code job/FOLDER/groups/NAME}, as the root serves {@code groups/NAME}.
     */
    public static class FolderProxyGroupContainerAction implements Action {

        private final AbstractFolder<?> folder;

        FolderProxyGroupContainerAction(AbstractFolder<?> folder) {
            this.folder = folder;
        }

        @Override
        public String getIconFileName() {
            // A null icon keeps the action out of the side panel when the role strategy is off,
            // while its URL still resolves.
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
         * @param name the name of a group of the folder
         * @return the folder's group of that name, or null for a 404.
         */
        public @CheckForNull Group getDynamic(String name) {
            // Looked up on each request. The call can throw UncheckedIOException if the folder's
            // file cannot be read.
            return GroupContainerLocator.locate(folder).lookupGroup(name);
        }

        /**
         * Gives every folder its own {@code groups} action.
         */
        @Extension
        public static class Factory extends TransientActionFactory<AbstractFolder> {

            @Override
            public Class<AbstractFolder> type() {
                return AbstractFolder.class;
            }

            @Override
            public Collection<? extends Action> createFor(AbstractFolder target) {
                // Made on demand for each folder and never saved with it.
                return List.of(new FolderProxyGroupContainerAction(target));
            }
        }
    }

    /**
     * Writes the groups, the role filters and the service accounts of a container, and reads them back into the
     * container that {@link #loadFromXml()} fills. Groups and service accounts go through their own converters.
     */
    public static final class ConverterImpl implements Converter {

        @Override
        public boolean canConvert(Class type) {
            // Exact class match only, so subclasses are not handled here.
            return type == FolderProxyGroupContainer.class;
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            final FolderProxyGroupContainer<?> container = (FolderProxyGroupContainer<?>) source;
            // Written as groups, then role filters, then service accounts. Reading accepts them in
            // any order.
            for (Group group : container.getGroups()) {
                writer.startNode("group");
                context.convertAnother(group);
                writer.endNode();
            }
            for (String role : container.getRoleFilters()) {
                writer.startNode("roleFilter");
                writer.setValue(role);
                writer.endNode();
            }
            for (ServiceAccount sa : container.getServiceAccounts()) {
                writer.startNode("serviceAccount");
                context.convertAnother(sa);
                writer.endNode();
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // The converter never creates a container; it fills the one given as the root object.
            final FolderProxyGroupContainer<?> container = (FolderProxyGroupContainer<?>) context.currentObject();
            final List<Group> groups = new ArrayList<>();
            // A set, so repeated roleFilter entries collapse into one.
            final Set<String> roleFilters = new HashSet<>();
            final List<ServiceAccount> serviceAccounts = new ArrayList<>();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                try {
                    switch (reader.getNodeName()) {
                        case "group" -> groups.add((Group) context.convertAnother(container, Group.class));
                        case "roleFilter" -> roleFilters.add(reader.getValue());
                        case "serviceAccount" ->
                                serviceAccounts.add((ServiceAccount) context.convertAnother(container, ServiceAccount.class));
                        default -> {
                            // anything else is left out
                        }
                    }
                } finally {
                    // Moving up in finally keeps the reader at the right depth when a child fails
                    // to convert.
                    reader.moveUp();
                }
            }
            // State is applied only after every child is read, so a read that fails midway leaves
            // the container as it was.
            container.restore(groups, roleFilters, serviceAccounts);
            return container;
        }
    }
}

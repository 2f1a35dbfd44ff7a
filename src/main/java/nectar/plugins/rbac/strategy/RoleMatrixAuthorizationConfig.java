package nectar.plugins.rbac.strategy;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.PluginManager;
import hudson.model.Describable;
import hudson.security.ACL;
import hudson.security.Permission;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.RootProxyGroupContainer;
import nectar.plugins.rbac.sa.ServiceAccount;

/**
 * The role configuration kept by the {@link RoleMatrixAuthorizationPlugin}: the roles, the permissions granted to
 * each, the root groups and role filters, the filterable roles and the root service accounts.
 */
public abstract class RoleMatrixAuthorizationConfig implements Describable<RoleMatrixAuthorizationConfig>, Serializable {
    private static final Logger LOGGER = Logger.getLogger(RoleMatrixAuthorizationConfig.class.getName());
    private static final long serialVersionUID = 1L;

    /**
     * Permissions that count only when granted explicitly, and only together with {@link Jenkins#ADMINISTER}.
     */
    private static final List<Permission> DANGEROUS_PERMISSIONS = List.of(
            Jenkins.RUN_SCRIPTS,
            PluginManager.UPLOAD_PLUGINS,
            PluginManager.CONFIGURE_UPDATECENTER);

    /**
     * The plugin saving this configuration, if any
     */
    private transient RoleMatrixAuthorizationPlugin owner;

    /**
     * Keyed by Permission; ids that Permission.fromId cannot resolve have no entry in this view.
     */
    public abstract Map<Permission, Set<String>> getRolesByPermissionMap();

    public abstract Map<String, Set<String>> getRolesByPermissionIdMap();

    public abstract void setRolesByPermissionMap(Map<Permission, Set<String>> rolesByPermissionMap);

    public abstract void setRolesByPermissionIdMap(Map<String, Set<String>> rolesByPermissionIdMap);

    public abstract Set<String> getRoles();

    public abstract void setRoles(Set<String> roles);

    public abstract Set<String> getFilterableRoles();

    public abstract void setFilterableRoles(Set<String> filterableRoles);

    public abstract Set<ServiceAccount> getServiceAccounts();

    public abstract void setServiceAccounts(Set<ServiceAccount> serviceAccounts);

    /**
     * @return the root groups
     */
    public abstract List<Group> getGroups();

    public abstract void setGroups(List<Group> groups);

    /**
     * @return the roles filtered at the root
     */
    public abstract Set<String> getRoleFilters();

    public abstract void setRoleFilters(Set<String> roleFilters);

    /**
     * @param owner the plugin that saves this configuration, or null to release it
     */
    public void setOwner(@CheckForNull RoleMatrixAuthorizationPlugin owner) {
        // The owner field is transient, so a configuration read back from XML has no owner until
        // this is called.
        this.owner = owner;
    }

    /**
     * Saves the owner plugin; a configuration without owner is not saved.
     */
    public void save() throws IOException {
        // Without an owner the call returns quietly, and the changes are only in memory.
        if (owner != null) {
            owner.save();
        }
    }

    /**
     * @return a new configuration holding only the defaults
     */
    public static RoleMatrixAuthorizationConfig defaultConfig() {
        return new DefaultRoleMatrixAuthorizationConfig();
    }

    /**
     * @return the implicit roles, {@code authenticated} and {@code anonymous}
     */
    protected Set<String> defaultRoles() {
        return Set.of(RoleMatrixAuthorizationStrategyImpl.AUTHENTICATED.getGrantedAuthority(),
                RoleMatrixAuthorizationPlugin.sidAsString(ACL.ANONYMOUS));
    }

    /**
     * @return the permissions of a configuration that has none: {@link Jenkins#ADMINISTER} to {@code authenticated}
     */
    protected Map<Permission, Set<String>> defaultPermissionMap() {
        return Map.of(Jenkins.ADMINISTER, Set.of(RoleMatrixAuthorizationStrategyImpl.AUTHENTICATED.getGrantedAuthority()));
    }

    /**
     * @param role the role
     * @param permission the permission
     * @return true if the role is granted the permission itself, not through a permission implying it
     */
    public boolean hasExplicitPermission(String role, Permission permission) {
        // Matches the exact permission id only: a role granted ADMINISTER alone still gives false
        // for every other permission.
        Set<String> roles = getRolesByPermissionIdMap().get(permission.getId());
        return roles != null && roles.contains(role);
    }

    /**
     * @return true if the "manage" page of this configuration is available
     */
    public boolean isManageActionSupported() {
        // Subclasses may return false to hide the page.
        return true;
    }

    /**
     * @param permission the permission
     * @return true if the permission is one of the dangerous ones
     */
    public static boolean isDangerousPermission(Permission permission) {
        return DANGEROUS_PERMISSIONS.contains(permission);
    }

    /**
     * @return the ids of the dangerous permissions granted to some role in the current configuration
     */
    public static List<String> getDangerousPermissions() {
        // Static, so it reads the plugin's current configuration, not any particular instance.
        Map<String, Set<String>> rolesByPermissionId = RoleMatrixAuthorizationPlugin.getConfig().getRolesByPermissionIdMap();
        List<String> result = new ArrayList<>();
        for (Permission p : DANGEROUS_PERMISSIONS) {
            Set<String> roles = rolesByPermissionId.get(p.getId());
            // A permission listed with an empty role set counts as not granted.
            if (roles != null && !roles.isEmpty()) {
                result.add(p.getId());
            }
        }
        return result;
    }

    /**
     * @return the roles, sorted, granted a dangerous permission without {@link Jenkins#ADMINISTER}
     */
    public List<String> getNonCompliantRoles() {
        Map<String, Set<String>> rolesByPermissionId = getRolesByPermissionIdMap();
        // Without an ADMINISTER entry no role counts as administrator, so every holder of a
        // dangerous permission is reported.
        Set<String> administrators = rolesByPermissionId.getOrDefault(Jenkins.ADMINISTER.getId(), Collections.emptySet());
        // Removes duplicates and sorts: a role holding both RUN_SCRIPTS and UPLOAD_PLUGINS without
        // ADMINISTER appears once.
        Set<String> result = new TreeSet<>();
        for (Permission p : DANGEROUS_PERMISSIONS) {
            for (String role : rolesByPermissionId.getOrDefault(p.getId(), Collections.emptySet())) {
                if (!administrators.contains(role)) {
                    result.add(role);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * @param rolesByPermissionMap map permission -&gt; roles, may be null
     * @return the same map keyed by permission id
     */
    protected static Map<String, Set<String>> rolesByPermissionMap2RolesByPermissionIdMap(@CheckForNull Map<Permission, Set<String>> rolesByPermissionMap) {
        Map<String, Set<String>> result = new HashMap<>();
        if (rolesByPermissionMap != null) {
            for (Map.Entry<Permission, Set<String>> entry : rolesByPermissionMap.entrySet()) {
                // The role sets are shared, not copied, so changing one shows in both maps.
                result.put(entry.getKey().getId(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * @param rolesByPermissionIdMap map permission id -&gt; roles, may be null
     * @return the same map keyed by permission; ids of unknown permissions are left out
     */
    protected static Map<Permission, Set<String>> rolesByPermissionIdMap2RolesByPermissionMap(@CheckForNull Map<String, Set<String>> rolesByPermissionIdMap) {
        Map<Permission, Set<String>> result = new HashMap<>();
        if (rolesByPermissionIdMap != null) {
            for (Map.Entry<String, Set<String>> entry : rolesByPermissionIdMap.entrySet()) {
                // Ids that fromId cannot resolve are dropped, so converting to this map and back
                // loses them.
                Permission permission = Permission.fromId(entry.getKey());
                if (permission != null) {
                    result.put(permission, entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * @return an unmodifiable copy of the set, empty for null
     */
    protected static <T> Set<T> immutableCopy(@CheckForNull Set<T> set) {
        // Copies first, so later changes to the argument are not seen; the result throws on
        // modification.
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(set));
    }

    /**
     * @return an unmodifiable copy of the list, empty for null
     */
    protected static <T> List<T> immutableCopy(@CheckForNull List<T> list) {
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * @return an unmodifiable copy of the map, empty for null
     */
    protected static <K, V> Map<K, V> immutableCopy(@CheckForNull Map<K, V> map) {
        return map == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(map));
    }

    /**
     * Writes and reads a whole configuration:
     * <pre>
     * &lt;role&gt;NAME&lt;/role&gt;...
     * &lt;permission id="PERMISSION_ID"&gt;&lt;role&gt;NAME&lt;/role&gt;...&lt;/permission&gt;...
     * &lt;roleFilter&gt;NAME&lt;/roleFilter&gt;...
     * &lt;filterableRole&gt;NAME&lt;/filterableRole&gt;...
     * &lt;group&gt;(as Group.ConverterImpl writes it)&lt;/group&gt;...
     * &lt;serviceAccount&gt;(as ServiceAccount.ConverterImpl writes it)&lt;/serviceAccount&gt;...
     * </pre>
     * Names are written in sorted order, groups in their own order.
     */
    public static abstract class AbstractConverterImpl<T extends RoleMatrixAuthorizationConfig> implements Converter {

        /**
         * @param mapper the XStream mapper; the nested objects are written through the marshalling context
         */
        protected AbstractConverterImpl(Mapper mapper) {
        }

        @Deprecated
        protected T createInstance(GroupContainer parent, Set<String> roles, Map<Permission, Set<String>> rolesByPermissionMap,
                Set<String> roleFilters, List<Group> groups) {
            // This older form makes every role filterable.
            return createInstance(parent, roles, rolesByPermissionMap, roleFilters, groups, roles);
        }

        @Deprecated
        protected T createInstance(GroupContainer parent, Set<String> roles, Map<Permission, Set<String>> rolesByPermissionMap,
                Set<String> roleFilters, List<Group> groups, Set<String> filterableRoles) {
            // The keys here are Permission objects, so every one has an id and nothing is dropped.
            return createInstance(parent, rolesByPermissionMap2RolesByPermissionIdMap(rolesByPermissionMap), roles, roleFilters,
                    groups, filterableRoles);
        }

        protected T createInstance(GroupContainer parent, Map<String, Set<String>> rolesByPermissionIdMap, Set<String> roles,
                Set<String> roleFilters, List<Group> groups, Set<String> filterableRoles) {
            // No root group URL.
            return createInstance(parent, rolesByPermissionIdMap, roles, roleFilters, groups, filterableRoles, null);
        }

        /**
         * @param parent the group container of the root groups
         * @param rootGroupUrl the URL of the root groups, or null
         * @return a configuration holding the given values
         */
        protected abstract T createInstance(GroupContainer parent, Map<String, Set<String>> rolesByPermissionIdMap, Set<String> roles,
                Set<String> roleFilters, List<Group> groups, Set<String> filterableRoles, String rootGroupUrl);

        protected abstract Lock readLock(T instance);

        protected abstract Lock writeLock(T instance);

        @Override
        @SuppressWarnings("unchecked")
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            T config = (T) source;
            // Brings in the default permissions of an empty configuration first, as any reader would, so that they
            // are saved together with the default roles.
            config.getRolesByPermissionIdMap();
            // The lock is held across every section, so all of them are written from a single
            // state of the configuration.
            Lock lock = readLock(config);
            lock.lock();
            try {
                writeNames(writer, "role", config.getRoles());
                // Sorted by permission id, so saving an unchanged configuration writes the same
                // file.
                for (Map.Entry<String, Set<String>> entry : new TreeMap<>(config.getRolesByPermissionIdMap()).entrySet()) {
                    writer.startNode("permission");
                    writer.addAttribute("id", entry.getKey());
                    writeNames(writer, "role", entry.getValue());
                    writer.endNode();
                }
                writeNames(writer, "roleFilter", config.getRoleFilters());
                writeNames(writer, "filterableRole", config.getFilterableRoles());
                // Groups are written in list order, not sorted, and read back in that order.
                for (Group group : config.getGroups()) {
                    writer.startNode("group");
                    context.convertAnother(group);
                    writer.endNode();
                }
                Set<ServiceAccount> serviceAccounts = config.getServiceAccounts();
                if (serviceAccounts != null) {
                    // TreeSet requires ServiceAccount to be Comparable, or this throws
                    // ClassCastException; a null set writes no accounts.
                    for (ServiceAccount serviceAccount : new TreeSet<>(serviceAccounts)) {
                        writer.startNode("serviceAccount");
                        context.convertAnother(serviceAccount);
                        writer.endNode();
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        private static void writeNames(HierarchicalStreamWriter writer, String nodeName, @CheckForNull Set<String> names) {
            if (names != null) {
                // Sorted for a stable file; a null name in the set makes TreeSet throw
                // NullPointerException.
                for (String name : new TreeSet<>(names)) {
                    writer.startNode(nodeName);
                    writer.setValue(name);
                    writer.endNode();
                }
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // A section absent from the file leaves its collection empty, never null.
            Set<String> roles = new HashSet<>();
            Map<String, Set<String>> rolesByPermissionIdMap = new HashMap<>();
            Set<String> roleFilters = new HashSet<>();
            Set<String> filterableRoles = new HashSet<>();
            List<Group> groups = new ArrayList<>();
            Set<ServiceAccount> serviceAccounts = new HashSet<>();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                // moveUp is in the finally block, so each moveDown is balanced, for unknown
                // elements too.
                try {
                    String nodeName = reader.getNodeName();
                    if ("role".equals(nodeName)) {
                        roles.add(reader.getValue());
                    } else if ("permission".equals(nodeName)) {
                        // Several permission elements with the same id merge into one set; a
                        // missing id attribute gives a null key.
                        Set<String> permissionRoles = rolesByPermissionIdMap.computeIfAbsent(reader.getAttribute("id"), k -> new HashSet<>());
                        while (reader.hasMoreChildren()) {
                            reader.moveDown();
                            permissionRoles.add(reader.getValue());
                            reader.moveUp();
                        }
                    } else if ("roleFilter".equals(nodeName)) {
                        roleFilters.add(reader.getValue());
                    } else if ("filterableRole".equals(nodeName)) {
                        filterableRoles.add(reader.getValue());
                    } else if ("group".equals(nodeName)) {
                        groups.add((Group) context.convertAnother(null, Group.class));
                    } else if ("serviceAccount".equals(nodeName)) {
                        serviceAccounts.add((ServiceAccount) context.convertAnother(null, ServiceAccount.class));
                    } else {
                        // Unknown elements are logged and skipped, so a file with extra sections
                        // still loads.
                        LOGGER.log(Level.WARNING, "Ignoring extra content ({0}) in RBAC configuration", nodeName);
                    }
                } finally {
                    reader.moveUp();
                }
            }
            // The configuration sets the root container as the parent of its groups.
            T config = createInstance(RootProxyGroupContainer.getInstance(), rolesByPermissionIdMap, roles, roleFilters, groups,
                    filterableRoles, null);
            // Service accounts are not a createInstance parameter, so they are set afterwards,
            // under the write lock.
            Lock lock = writeLock(config);
            lock.lock();
            try {
                config.setServiceAccounts(serviceAccounts);
            } finally {
                lock.unlock();
            }
            return config;
        }
    }
}

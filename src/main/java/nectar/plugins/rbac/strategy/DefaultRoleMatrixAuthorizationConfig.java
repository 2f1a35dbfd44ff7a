package nectar.plugins.rbac.strategy;

import com.thoughtworks.xstream.mapper.Mapper;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import hudson.Extension;
import hudson.Functions;
import hudson.model.Descriptor;
import hudson.security.ACL;
import hudson.security.Permission;
import hudson.util.FormValidation;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import jenkins.model.Jenkins;
import jenkins.util.SystemProperties;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.RootProxyGroupContainer;
import nectar.plugins.rbac.listener.RoleListener;
import nectar.plugins.rbac.permissions.PermissionProxy;
import nectar.plugins.rbac.sa.ServiceAccount;

import net.jcip.annotations.GuardedBy;
import net.sf.json.JSONObject;

import org.acegisecurity.acls.sid.PrincipalSid;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.interceptor.RequirePOST;
import org.springframework.security.access.AccessDeniedException;

public class DefaultRoleMatrixAuthorizationConfig extends RoleMatrixAuthorizationConfig {
    private static final Logger LOGGER = Logger.getLogger(DefaultRoleMatrixAuthorizationConfig.class.getName());
    private static final long serialVersionUID = 1L;

    private static final String AUTHENTICATED = RoleMatrixAuthorizationStrategyImpl.AUTHENTICATED.getGrantedAuthority();
    private static final String ANONYMOUS = ((PrincipalSid)ACL.ANONYMOUS).getPrincipal();

    /**
     * Read once at class load from the property "<this class name>.LOCKOUT_PREVENTION_PERMISSION".
     * Defaults to the Administer permission id.
     */
    private static final String LOCKOUT_PREVENTION_PERMISSION = SystemProperties
    .getString(DefaultRoleMatrixAuthorizationConfig.class.getName() + ".LOCKOUT_PREVENTION_PERMISSION",
            Jenkins.ADMINISTER.getId());

    private transient final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Map of permission id to the roles granted that permission
     */
    @GuardedBy("lock")
    private Map<String, Set<String>> rolesByPermissionIdMap = new HashMap<>();

    /**
     * Set of all roles used in the rbac
     */
    @GuardedBy("lock")
    private Set<String> roles = new HashSet<>();

    @GuardedBy("lock")
    private Set<ServiceAccount> serviceAccounts = new HashSet<>();

    /**
     * Root {@link Group} and descendants
     */
    @GuardedBy("lock")
    private List<Group> rootGroups = new ArrayList<>();

    /**
     * Roles filtered at the root
     */
    @GuardedBy("lock")
    private Set<String> rootFilteredRoles = new HashSet<>();
    
    /**
     * Roles that can be filtered
     */
    @GuardedBy("lock")
    private Set<String> filterableRoles = new HashSet<>();

    /**
     * Whether an admin lockout was detected and we had to change the permissions.
     */
    private transient volatile boolean fixedAdminLockout;
    
    /**
     * Empty constructor
     */
    public DefaultRoleMatrixAuthorizationConfig() {
        // The cast selects the permission-id constructor; with bare nulls both five-argument
        // constructors would match.
        this((Map<String, Set<String>>)null, null, null, null, null);
    }

    /**
     * Constructor from xstream (Old constructor, kept for backward compatibility. Translates a rolesByPermissionMap using id into rolesByPermissionIdMap)
     * 
     * @param roles                 set of roles
     * @param rolesByPermissionMap  map permission -&gt; roles
     * @param rootFilteredRoles     root filtered roles
     * @param rootGroups            root {@link Group}
     */
    @Deprecated
    public DefaultRoleMatrixAuthorizationConfig(
            @Nullable Set<String> roles,
            @Nullable Map<Permission, Set<String>> rolesByPermissionMap,
            @Nullable Set<String> rootFilteredRoles,
            @Nullable List<Group> rootGroups) {
        // Old data has no filterable list, so every role is treated as filterable.
        this(roles, rolesByPermissionMap, rootFilteredRoles, rootGroups, roles);
    }

    /**
     * Constructor from xstream (Old constructor, kept for backward compatibility. Translates a rolesByPermissionMap using id into rolesByPermissionIdMap)
     * 
     * @param roles                 set of roles
     * @param rolesByPermissionMap  map permission -&gt; roles
     * @param rootFilteredRoles     root filtered roles
     * @param rootGroups            root {@link Group}
     * @param filterableRoles       roles that are allowed to be filterable
     */
    @Deprecated
    public DefaultRoleMatrixAuthorizationConfig(
            @Nullable Set<String> roles,
            @Nullable Map<Permission, Set<String>> rolesByPermissionMap,
            @Nullable Set<String> rootFilteredRoles,
            @Nullable List<Group> rootGroups,
            @Nullable Set<String> filterableRoles) {
        this(
            rolesByPermissionMap2RolesByPermissionIdMap(rolesByPermissionMap),
            roles,
            rootFilteredRoles,
            rootGroups,
            filterableRoles);
    }

    /**
     * Constructor from xstream
     * 
     * @param roles                 set of roles
     * @param rolesByPermissionIdMap  map permission id -&gt; roles
     * @param rootFilteredRoles     root filtered roles
     * @param rootGroups            root {@link Group}
     * @param filterableRoles       roles that are allowed to be filterable
     */
    public DefaultRoleMatrixAuthorizationConfig(
            @Nullable Map<String, Set<String>> rolesByPermissionIdMap,
            @Nullable Set<String> roles,
            @Nullable Set<String> rootFilteredRoles,
            @Nullable List<Group> rootGroups,
            @Nullable Set<String> filterableRoles) {

        this.roles = immutableCopy(roles);
        this.rolesByPermissionIdMap = immutableCopy(rolesByPermissionIdMap);
        this.rootFilteredRoles = immutableCopy(rootFilteredRoles);
        this.rootGroups = immutableCopy(rootGroups);
        // Every root group is given the shared root proxy as parent; setGroups keeps this rule.
        for (Group g : this.rootGroups) {
            g.setParent(RootProxyGroupContainer.getInstance());
        }
        // A null argument means no role is filterable. readResolve and the old constructor pass
        // roles instead to keep old data filterable.
        if (filterableRoles == null) {
            this.filterableRoles = immutableCopy(Collections.<String>emptySet());
        } else {
            final Set<String> tmp = new HashSet<>(filterableRoles);
            // All filterable roles must be in roles
            tmp.retainAll(this.roles);
            this.filterableRoles = immutableCopy(tmp);
        }
    }

    /**
     * Rebuilds the instance after deserialization, defaulting missing service accounts and filterable roles
     * 
     * @return a new, fully initialized copy
     * @throws ObjectStreamException 
     */
    private Object readResolve() throws ObjectStreamException {
        // Rebuilding through the constructor re-applies the copies, the root parent links and the
        // filterable subset rule, and gives the copy its own lock. Deserialization sets fields
        // directly and leaves the transient lock unset.
        DefaultRoleMatrixAuthorizationConfig copy = new DefaultRoleMatrixAuthorizationConfig(
                this.rolesByPermissionIdMap,
                this.roles,
                this.rootFilteredRoles,
                this.rootGroups,
                this.filterableRoles == null ? this.roles : this.filterableRoles);
        // Service accounts are not a constructor parameter, so they are carried over separately; a
        // missing set becomes an empty one.
        copy.serviceAccounts = this.serviceAccounts == null ? new HashSet<ServiceAccount>() : new HashSet<>(this.serviceAccounts);
        return copy;
    }

    @Override
    @Deprecated
    @NonNull
    public Map<Permission, Set<String>> getRolesByPermissionMap() {
        // Deprecated view: the stored id map converted back to permission keys.
        return immutableCopy(rolesByPermissionIdMap2RolesByPermissionMap(getRolesByPermissionIdMap()));
    }

    @Override
    public Map<String, Set<String>> getRolesByPermissionIdMap() {
        // Retry loop: the stored map is only returned while the read lock is held. When it is
        // empty, the defaults are stored under the write lock and the loop runs again, so the
        // stored copy is what gets returned.
        while (true) {
            lock.readLock().lock();
            try {
                if (!rolesByPermissionIdMap.isEmpty()) {
                    return rolesByPermissionIdMap;
                }
            } finally {
                lock.readLock().unlock();
            }

            // no permission map exists. Bring in defaults.
            Map<Permission, Set<String>> defaultPermissionMap = defaultPermissionMap();
            if (defaultPermissionMap.isEmpty()) {
                // Empty defaults are returned without being stored; storing nothing would leave
                // the map empty and the loop would never end.
                return Collections.emptyMap();
            }

            Map<String, Set<String>> permissionIdMap = rolesByPermissionMap2RolesByPermissionIdMap(defaultPermissionMap);

            if (lock.writeLock().tryLock()) {
                try {
                    // Reentrant call while this thread holds the write lock. The listener fired
                    // inside it therefore runs with the lock still held.
                    setRolesByPermissionIdMap(permissionIdMap);

                    // also add default roles
                    Set<String> roles = new HashSet<>(this.roles);
                    roles.addAll(defaultRoles());
                    setRoles(roles);
                } finally {
                    lock.writeLock().unlock();
                }
            } else {
                // The write lock is busy, either held by another thread or blocked by a read lock
                // that cannot be upgraded. The defaults are handed out without being stored, and a
                // later call tries again.
                return immutableCopy(permissionIdMap);
            }
        }
    }

    @Override
    @Deprecated
    public void setRolesByPermissionMap(@CheckForNull Map<Permission, Set<String>> rolesByPermissionMap) {
        setRolesByPermissionIdMap(rolesByPermissionMap2RolesByPermissionIdMap(rolesByPermissionMap));
    }

    @Override
    public void setRolesByPermissionIdMap(@CheckForNull Map<String, Set<String>> rolesByPermissionIdMap) {
        // Copied before the lock is taken to keep the write-lock hold short.
        rolesByPermissionIdMap = immutableCopy(rolesByPermissionIdMap);

        lock.writeLock().lock();
        try {
            this.rolesByPermissionIdMap = rolesByPermissionIdMap;
            Set<String> usedRoles = new HashSet<>();
            for (Set<String> roles : this.rolesByPermissionIdMap.values()) {
                usedRoles.addAll(roles);
            }

            if (this.roles == null) {
                this.roles = immutableCopy(usedRoles);
            } else if (!this.roles.containsAll(usedRoles)) {
                // add roles to keep those that might previously exist in the rolesSet, but not in the permissions explicitly
                // used primarily when a role is deleted.
                usedRoles.addAll(this.roles);
                this.roles = immutableCopy(usedRoles);
            }
        } finally {
            lock.writeLock().unlock();
        }

        // Called outside this method's lock unless the caller holds it, as doConfigSubmit does.
        RoleListener.fireOnRolesByPermissionIdMapSet(rolesByPermissionIdMap);
    }

    @Override
    @NonNull
    public Set<String> getRoles() {
        lock.readLock().lock();
        try {
            return roles;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void setRoles(@CheckForNull Set<String> roles) {
        roles = immutableCopy(roles);

        lock.writeLock().lock();
        try {
            // set roles and include all roles use in rolesByPermissionMap.
            // add roles to keep those already in the rbac, but not in the permissions explicitly
            // used primarily when a role is deleted.
            Set<String> usedRoles = new HashSet<>();
            for (Set<String> r : this.rolesByPermissionIdMap.values()) {
                usedRoles.addAll(r);
            }
            // Add fixed roles as the SetRoles method is called when saving the UI rbac. 
            usedRoles.addAll(Arrays.asList(AUTHENTICATED, ANONYMOUS));
            // Example: the map uses {admin} and the caller passes {dev}, so the stored roles are
            // {dev, admin} plus both system roles.
            if (roles.containsAll(usedRoles)) {
                // no need for a new set
                this.roles = roles;
            } else {
                // Adding new roles to save
                usedRoles.addAll(roles);
                this.roles = immutableCopy(usedRoles);
            }
        } finally {
            lock.writeLock().unlock();
        }

        // Listeners receive the caller's set, not the merged set that was stored.
        RoleListener.fireOnSet(roles);
    }

    @Override
    @NonNull
    public Set<String> getFilterableRoles() {
        return filterableRoles;
    }

    @Override
    public void setFilterableRoles(@CheckForNull Set<String> filterableRoles) {
        // A fresh mutable copy, because retainAll below modifies it; null means no filterable
        // roles.
        filterableRoles = new HashSet<>(filterableRoles == null ? Collections.<String>emptySet() : filterableRoles);

        lock.writeLock().lock();
        try {
            // All filterable roles must be in roles
            filterableRoles.retainAll(this.roles);
            this.filterableRoles = Collections.unmodifiableSet(filterableRoles);
        } finally {
            lock.writeLock().unlock();
        }

        // Listeners receive the set after filtering.
        RoleListener.fireOnFilterableRolesSet(filterableRoles);
    }

    @Override
    public Set<ServiceAccount> getServiceAccounts() {
        lock.readLock().lock();
        try {
            return serviceAccounts;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void setServiceAccounts(Set<ServiceAccount> serviceAccounts) {
        lock.writeLock().lock();
        try {
            // Stores the given set itself, without a copy.
            this.serviceAccounts = serviceAccounts;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    @NonNull
    public List<Group> getGroups() {
        lock.readLock().lock();
        try {
            return rootGroups;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void setGroups(@CheckForNull List<Group> rootGroups) {
        rootGroups = immutableCopy(rootGroups);
        lock.writeLock().lock();
        try {
            this.rootGroups = rootGroups;
            for (Group g : this.rootGroups) {
                g.setParent(RootProxyGroupContainer.getInstance());
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    @NonNull
    public Set<String> getRoleFilters() {
        lock.readLock().lock();
        try {
            return rootFilteredRoles;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void setRoleFilters(@CheckForNull Set<String> roleFilters) {
        roleFilters = immutableCopy(roleFilters);
        lock.writeLock().lock();
        try {
            this.rootFilteredRoles = roleFilters;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns true if config is fixed because of lockout
     * 
     * @return if config is fixed because of lockout
     */
    public boolean isFixedAdminLockout() {
        return fixedAdminLockout;
    }

    /**
     * Renders a role name with the icon matching its kind (system role or regular role).
     * 
     * @param value The role, wrapped in '[' and ']'
     * @return An OK validation holding the icon and the escaped role name
     * @throws IOException
     * @throws ServletException
     */
    public FormValidation doCheckName(@QueryParameter String value) throws IOException, ServletException {
        // Without manage support the name is not rendered.
        if (!isManageActionSupported()) {
            return FormValidation.ok();
        }

        // trim '[' and ']' - put there to avoid problems with spaces and other chars at the start & end
        String v = value.substring(1, value.length() - 1);
        // Escaped because respond() sends its message as HTML.
        String ev = Functions.escape(v);
        if (v.equals(ANONYMOUS) || v.equals(AUTHENTICATED)) {
            return FormValidation.respond(FormValidation.Kind.OK, ImageUtils.makeImg("system-role") + " "
                + ev);
        }
        else {
            return FormValidation
                .respond(FormValidation.Kind.OK, ImageUtils.makeImg("role") + " " + ev);
        }
    }

    /**
     * Does the configuration
     *  
     * @param req
     * @param rsp
     * @throws IOException
     * @throws ServletException
     * @throws Descriptor.FormException
     */
    @RequirePOST
    public void doConfigSubmit(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException, Descriptor.FormException {
        // Administer is required here whatever the lockout prevention permission is set to.
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        if (!isManageActionSupported()) {
            throw new AccessDeniedException("manage not supported");
        }

        JSONObject formData = req.getSubmittedForm();

        Map<String, Set<String>> rolesByPermissionIdMap = new HashMap<>();
        Set<String> roles  = new HashSet<>();
        Set<String> filterableRoles = new HashSet<>();

        // Form layout: data -> role name -> {permission id or "$filterable": boolean}. A role is
        // kept even when none of its boxes are ticked.
        JSONObject data = formData.getJSONObject("data");
        Set<Map.Entry<String, JSONObject>> dataEntries = data.entrySet();
        for (Map.Entry<String, JSONObject> roleEntry : dataEntries) {
            String role = roleEntry.getKey();
            roles.add(role);

            Set<Map.Entry<String, Boolean>> roleEntries = roleEntry.getValue().entrySet();
            for (Map.Entry<String, Boolean> e : roleEntries) {
                String pId = e.getKey();
                if ("$filterable".equals(pId)) {
                    if (e.getValue()) {
                        filterableRoles.add(role);
                    }
                } else {
                    if (e.getValue()) {
                        Set<String> permissionRoles = rolesByPermissionIdMap.get(pId);
                        if (permissionRoles == null) {
                            // The set for a permission is created on its first grant.
                            rolesByPermissionIdMap.put(pId, permissionRoles = new HashSet<>());
                        }
                        permissionRoles.add(role);
                    }
                }
            }
        }

        // If there are no permissions, default.
        if (rolesByPermissionIdMap.isEmpty()) {
            rolesByPermissionIdMap = rolesByPermissionMap2RolesByPermissionIdMap(defaultPermissionMap());
        }

        // Ensures the lockout prevention permission stays granted to someone
        Permission requiredPermission = Permission.fromId(LOCKOUT_PREVENTION_PERMISSION);
        if (requiredPermission == null) {
            LOGGER.warning(()->"Cannot find a permission with Id " + LOCKOUT_PREVENTION_PERMISSION + ". Falling back to " + Jenkins.ADMINISTER.getId());
            requiredPermission = Jenkins.ADMINISTER;
        }
        // Read from the stored map before the write lock is taken. If that map is empty, this call
        // stores the defaults first.
        final boolean previousAtLeastOneAdmin = checkAtLeast(getRolesByPermissionIdMap(), requiredPermission);
        final boolean requestAtLeastOneAdmin = checkAtLeast(rolesByPermissionIdMap, requiredPermission);
        if (requestAtLeastOneAdmin) {
            // A role has the admin permission: no need to fix the lockout permission settings
            fixedAdminLockout = false;
        } else {
            // We preserve the existing role
            Set<String> r = rolesByPermissionIdMap.get(requiredPermission.getId());
            // We make it into a new HashSet, as the one in rolesByPermissionIdMap might be immutable
            r = new HashSet<>(r == null ? Collections.emptySet() : r);
            // previousAtLeastOneAdmin means the stored entry exists and is non-empty, so addAll
            // never gets null. Example: no role is submitted for the permission and {admin} held
            // it before, so the result is {admin}.
            if (previousAtLeastOneAdmin) {
                // We retain the previous roles
                r.addAll(getRolesByPermissionIdMap().get(requiredPermission.getId()));
            } else {
                // We have no way to find where to place the permission, so we select everyone
                r.add(AUTHENTICATED);
            }
            // We replace in the permission map the fixed entry
            rolesByPermissionIdMap.put(requiredPermission.getId(), r);
            // Read through isFixedAdminLockout and used below to pick the redirect target.
            fixedAdminLockout = true;
        }

        // One write-lock hold spans the three setters and save(), so readers never see the new map
        // with the old roles. The setters re-enter the same reentrant lock. Order matters:
        // setRoles merges the roles used by the map just set, and setFilterableRoles keeps only
        // roles in the roles just set.
        lock.writeLock().lock();
        try {
            setRolesByPermissionIdMap(rolesByPermissionIdMap);
            setRoles(roles);
            setFilterableRoles(filterableRoles);

            save();
        } finally {
            lock.writeLock().unlock();
        }
        if (fixedAdminLockout) {
            rsp.sendRedirect2(".");
        } else {
            rsp.sendRedirect2(req.getContextPath() + "/roles");
        }
    }

    /**
     * Checks if the permission is granted to a system role, or to a role held by a group that has members
     * @param rolesByPermissionIdMap The permission map to check
     * @param required The permission to look for
     * @return true if the permission is granted to a system role or to a role of a group with members
     */
    private boolean checkAtLeast(Map<String, Set<String>> rolesByPermissionIdMap, Permission required) {
        // Fetched once under the read lock and reused for every role.
        final List<Group> groups = getGroups();
        final Set<String> roles = rolesByPermissionIdMap.get(required.getId());
        if ((roles == null) || roles.isEmpty()) {
            return false;
        }
        for (String role : roles) {
            // A system role counts without any member check.
            if (role.equals(AUTHENTICATED) || role.equals(ANONYMOUS)) {
                return true;
            }
            for (Group group : groups) {
                // Only root groups are examined. A role held only by groups with no merged members
                // does not count.
                if (group.getRoles(0).contains(role)) {
                    // The role exists. We test its member list
                    if (!group.getMergedMembers().isEmpty()) {
                        // The role has members
                        return true;
                    }
                }
            }
        }
        // None of the roles has any member
        return false;
    }

    /**
     * Name of permission preventing lockout
     * @return the permission name
     */
    public String getLockoutPreventionPermissionName() {
        Permission permission = Permission.fromId(LOCKOUT_PREVENTION_PERMISSION);
        // Same fallback as the submit path when the id resolves to nothing.
        return ((permission == null) ? Jenkins.ADMINISTER.name : permission.name);
    }

    /**
     * Gets a comma separated list of permissions implying this permission
     * @param proxy The proxy of the permission to check
     * @return A string containing the ids of the implying permissions separated by ','
     */
    public String getImpliedPermissionsList(PermissionProxy proxy) {
        List<String> permissionsList = new ArrayList<>();
        // Walks the implied-by chain to its top, leaving out the permission itself. Example: A
        // implied by B, B by C gives "B,C"; no chain gives "".
        for (PermissionProxy current = proxy.getImpliedBy(); current != null; current = current.getImpliedBy()) {
            permissionsList.add(current.getId());
        }
        return String.join(",", permissionsList);
    }

    @Extension
    public static class DescriptorImpl extends RoleMatrixAuthorizationConfigDescriptor {
    }

    public static class ConverterImpl extends RoleMatrixAuthorizationConfig.AbstractConverterImpl<DefaultRoleMatrixAuthorizationConfig> {

        public ConverterImpl(Mapper mapper) {
            super(mapper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean canConvert(Class type) {
            return type == DefaultRoleMatrixAuthorizationConfig.class;
        }

        @Override
        @Deprecated
        protected DefaultRoleMatrixAuthorizationConfig createInstance(
                final GroupContainer parent,
                final Set<String> roles,
                final Map<Permission, Set<String>> rolesByPermissionMap,
                final Set<String> roleFilters,
                final List<Group> groups) {
            // Old format: roles are passed as the filterable roles, so all of them stay
            // filterable.
            return new DefaultRoleMatrixAuthorizationConfig(roles, rolesByPermissionMap, roleFilters, groups, roles);
        }

        @Override
        @Deprecated
        protected DefaultRoleMatrixAuthorizationConfig createInstance(
                final GroupContainer parent,
                final Set<String> roles,
                final Map<Permission, Set<String>> rolesByPermissionMap,
                final Set<String> roleFilters,
                final List<Group> groups,
                final Set<String> filterableRoles) {
            return new DefaultRoleMatrixAuthorizationConfig(roles, rolesByPermissionMap, roleFilters, groups, filterableRoles);
        }

        @Override
        protected DefaultRoleMatrixAuthorizationConfig createInstance(
                final GroupContainer parent,
                final Map<String, Set<String>> rolesByPermissionIdMap,
                final Set<String> roles,
                final Set<String> roleFilters,
                final List<Group> groups,
                final Set<String> filterableRoles) {
            return createInstance(parent, rolesByPermissionIdMap, roles, roleFilters, groups, filterableRoles, null);
        }

        @Override
        protected DefaultRoleMatrixAuthorizationConfig createInstance(
                final GroupContainer parent,
                final Map<String, Set<String>> rolesByPermissionIdMap,
                final Set<String> roles,
                final Set<String> roleFilters,
                final List<Group> groups,
                final Set<String> filterableRoles,
                final String rootGroupUrl) {
            // parent and rootGroupUrl are not used; the constructor links root groups to the root
            // proxy itself.
            return new DefaultRoleMatrixAuthorizationConfig(
                    rolesByPermissionIdMap,
                    roles,
                    roleFilters,
                    groups,
                    filterableRoles);
        }

        @Override
        protected Lock readLock(DefaultRoleMatrixAuthorizationConfig instance) {
            // The converter takes this instance's own lock, so marshalling is ordered with the
            // setters.
            return instance.lock.readLock();
        }

        @Override
        protected Lock writeLock(DefaultRoleMatrixAuthorizationConfig instance) {
            return instance.lock.writeLock();
        }
    }
}

/*
 * Decides whether an authentication holds a permission on a group container by walking from that
 * container up through its parents. At each level it collects the roles of groups that match the
 * caller's sids and asks the authorization strategy whether any of those roles grants the
 * permission. Results are kept in a shared, size-bounded Caffeine cache keyed by the chain of
 * container names, the strategy, the user name, the authorities and the permission. Saving a group
 * container or deleting an item queues that container's entries for a periodic task that removes
 * them. Saving the authorization plugin clears the whole cache at once. A shared invalidation
 * counter lets a computation that overlaps an invalidation remove the result it has just cached.
 */
package nectar.plugins.rbac.groups;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.Extension;
import hudson.XmlFile;
import hudson.init.Initializer;
import hudson.model.AsyncPeriodicWork;
import hudson.model.Item;
import hudson.model.Node;
import hudson.model.Saveable;
import hudson.model.TaskListener;
import hudson.model.listeners.ItemListener;
import hudson.model.listeners.SaveableListener;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.Permission;
import hudson.security.SidACL;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.sa.ServiceAccount;
import nectar.plugins.rbac.sa.ServiceAccountAuthenticator;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationStrategy;

import org.acegisecurity.acls.sid.PrincipalSid;
import org.acegisecurity.acls.sid.Sid;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * One ACL instance is bound to one container and one strategy, and equality compares exactly those
 * two.
 */
public class GroupContainerACL<C extends GroupContainer<C>> extends ACL {

    /**
     * Allows users to disable BEE-174 fix.
     */
    @SuppressFBWarnings(value = "MS_SHOULD_BE_FINAL", justification = "System property that can be used at runtime")
    @VisibleForTesting
    public static boolean CHECK_PARENT_PERMISSION = Boolean.parseBoolean(System.getProperty(RoleMatrixAuthorizationPlugin.class.getName() + ".checkParentPermissions", "true"));

    /**
     * Logs under the SidACL logger name, so that logger's level controls all output here; LEVEL is
     * the level used for the step-by-step trace of an evaluation.
     */
    private static final Logger LOGGER = Logger.getLogger(SidACL.class.getName());
    private static final Level LEVEL = Level.FINE;

    /**
     * Sid strings for the built-in everyone and anonymous sids, computed once and appended to
     * every sid array built in _hasPermission.
     */
    private static final String ANONYMOUS_SID_NAME = RoleMatrixAuthorizationPlugin.sidAsString(ANONYMOUS);
    private static final String EVERYONE_SID_NAME = RoleMatrixAuthorizationPlugin.sidAsString(EVERYONE);

    /**
     * Substituted when an authentication reports no authorities, so the sid array then holds only
     * the user name and the two built-in sids.
     */
    private static final Collection<? extends GrantedAuthority> EMPTY_AUTHORITIES = Collections.emptySet();

    /**
     * Setting this to 0 makes hasPermission2 skip the cache entirely and evaluate every call.
     */
    private static final long HAS_PERMISSION_CACHE_SIZE = Long.getLong(RoleMatrixAuthorizationPlugin.class.getName() + ".cacheSize", 200_000L); // default cache size
    /**
     * Seconds between runs of InvalidateCachePeriodicWork; getRecurrencePeriod converts it to
     * milliseconds, so the default is 2000 ms.
     */
    @Restricted(NoExternalUse.class)
    public static final long INVALIDATE_CACHE_RECURRENCE_PERIOD_SECONDS = Long.getLong(RoleMatrixAuthorizationPlugin.class.getName() + ".cacheCleanupPeriodSeconds", 2);
    /**
     * Shared by every ACL instance; recordStats feeds printCacheStats, and the listener logs each
     * eviction or invalidation with its cause at FINEST.
     */
    @VisibleForTesting
    protected static final Cache<HasPermissionParameters, Boolean> HAS_PERMISSION_CACHE =
            Caffeine.newBuilder()
                    .maximumSize(HAS_PERMISSION_CACHE_SIZE)
                    .recordStats()
                    .removalListener((HasPermissionParameters key, Boolean value, RemovalCause cause) ->
                                             LOGGER.log(Level.FINEST, "Removing " + key + ", cause: " + cause))
                    .build();

    // Group containers whose cache entries are dropped by the next InvalidateCachePeriodicWork run.
    private static final Set<GroupContainer> GROUP_CONTAINERS_TO_BE_INVALIDATED = Collections.synchronizedSet(new HashSet<>());

    // Counts the invalidations of HAS_PERMISSION_CACHE, each counted before it runs.
    private static final AtomicLong INVALIDATIONS = new AtomicLong();

    /**
     * Container whose groups are checked first; hasPermission then climbs from it through
     * getParent.
     */
    private final GroupContainer<C> target;
    /**
     * Supplies role filters, implicit groups and role-to-permission answers during evaluation.
     */
    private final RoleMatrixAuthorizationStrategy strategy;

    public GroupContainerACL(GroupContainer<C> target, RoleMatrixAuthorizationStrategy strategy) {
        this.target = target;
        this.strategy = strategy;
    }

    /**
     * SYSTEM2 is granted everything before any cache key is built; every other call goes through
     * the cache unless caching is off or the key cannot be named.
     */
    @Override
    public boolean hasPermission2(Authentication a, Permission permission) {
        if (SYSTEM2.equals(a)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("hasPermission(" + a + "," + permission + ")=>SYSTEM user has full access");
            }
            return true;
        }
        boolean hasPermission;
        if (HAS_PERMISSION_CACHE_SIZE != 0) {
            // Building the key walks the container chain and sets doNotCache when any container in
            // it has no resolvable name; such calls are evaluated every time.
            final HasPermissionParameters cacheKey = new HasPermissionParameters(this, a.getName(), a.getAuthorities(), permission);
            if (cacheKey.doNotCache) {
                hasPermission = _hasPermissionOnParentHierarchy(a, permission);
            } else {
                // On a cache miss the result is computed and then put. Two threads that miss at
                // once may both compute it, which is harmless because both store the same value.
                // A result put after an invalidation that ran during its computation may come from
                // the configuration before it, so it is dropped again.
                hasPermission = Objects.requireNonNullElseGet(HAS_PERMISSION_CACHE.getIfPresent(cacheKey), () -> {
                    // Example: the counter reads 5, a periodic run raises it to 6 while the
                    // hierarchy is evaluated, so the value just put is invalidated again but is
                    // still returned to this caller.
                    long invalidations = INVALIDATIONS.get();
                    boolean hasPermissionParents = _hasPermissionOnParentHierarchy(a, cacheKey.permission);
                    HAS_PERMISSION_CACHE.put(cacheKey, hasPermissionParents);
                    if (INVALIDATIONS.get() != invalidations) {
                        HAS_PERMISSION_CACHE.invalidate(cacheKey);
                    }
                    return hasPermissionParents;
                });
            }
        } else {
            hasPermission = _hasPermissionOnParentHierarchy(a, permission);
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("hasPermission(" + a + "," + permission + ")=>" + hasPermission);
        }
        return hasPermission;
    }

    /**
     * We first check if the privilege is granted against all GroupContainer in the parent hierarchy.
     * Then, we check permissions for the GroupContainer attached to the current ACL.
     * If needed, also take into account a DENY access from an ancestor item, to solve BEE-174.
     */
    private boolean _hasPermissionOnParentHierarchy(Authentication a, Permission permission) {
        // Only Item.READ and Item.DISCOVER, and only while CHECK_PARENT_PERMISSION is set, require
        // every ancestor to grant the permission as well.
        if (needParentCheck(permission)) {
            Deque<GroupContainer> parents = new ArrayDeque<>();

            // Pushing onto the deque puts the topmost ancestor first, so the loop checks from just
            // below the root proxy down to the direct parent; the root proxy itself is never
            // pushed.
            GroupContainer parent = this.target.getParent();
            while (parent != null && !(parent instanceof RootProxyGroupContainer)) {
                parents.push(parent);
                parent = parent.getParent();
            }
            for (GroupContainer p : parents) {
                // Each ancestor runs its own _hasPermission, which climbs that ancestor's parents
                // too, and the first ancestor that refuses ends the check with false.
                ACL acl = p.getACL();
                if (acl instanceof GroupContainerACL) {
                    GroupContainerACL gAcl = (GroupContainerACL) acl;
                    if (!gAcl._hasPermission(a, permission)) {
                        return false;
                    }
                } else {
                    // An ancestor whose ACL is of another type is only logged and skipped, not
                    // counted as a refusal.
                    LOGGER.log(Level.WARNING, "acl " + acl + " is not a " + GroupContainerACL.class.getSimpleName() + " instance.");
                }
            }
        }
        // Reached when no ancestor refused or no parent check applies; the result then rests on
        // the target's own evaluation.
        return _hasPermission(a, permission);
    }

    /**
     * Execute Security Checks without going through the SecurityRealm
     */
    protected boolean _hasPermission(Authentication a, Permission permission) {
        // A service account name is split at the last slash into a folder path and an account
        // name, for example "team/ops/bot" gives folder "team/ops" and account "bot"; names
        // without a slash fall through to the normal check.
        if (ServiceAccountAuthenticator.isServiceAccount(a)) {
            int slash = a.getName().lastIndexOf('/');
            if (slash != -1) {
                AbstractFolder<?> saFolder;
                // The folder is looked up as SYSTEM2 so that the lookup does not depend on what
                // the caller may read.
                try (ACLContext ctx = ACL.as2(SYSTEM2)) {
                    saFolder = Jenkins.get().getItemByFullName(a.getName().substring(0, slash), AbstractFolder.class);
                }
                ServiceAccount sa = ServiceAccount.get(a.getName().substring(slash + 1), saFolder);
                if (sa != null) {
                    // ByPasses Jenkins.READ on Jenkins.
                    if (target instanceof RootProxyGroupContainer && permission.equals(Jenkins.READ)) {
                        return true;
                    }
                    // ByPasses Item.DISCOVER from parent to children
                    if ((permission.equals(Item.READ) || permission.equals(Item.DISCOVER)) && target instanceof ProxyGroupContainer<?,?> pgc) {
                        Object container = pgc.getContainer();
                        if (container instanceof Item item) {
                            if (item == saFolder || saFolder.getFullName().startsWith(item.getFullName() + "/")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        Collection<? extends GrantedAuthority> authorities = a.getAuthorities();

        if (authorities.isEmpty()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LogRecord logRecord = new LogRecord(Level.FINE, "Authentication for ({0}) has no authorities");
                logRecord.setParameters(new Object[]{a.getName()});
                if (LOGGER.isLoggable(Level.FINEST)) {
                    logRecord.setThrown(new Exception("Call trace"));
                }
                LOGGER.log(logRecord);
            }
            authorities = EMPTY_AUTHORITIES;
        }

        // Arrays are sized for the user name, each authority and the two built-in sids; with two
        // authorities the length is 5. Only the user name is always marked as a principal, and the
        // built-in sids are marked according to their Sid type.
        boolean[] principals = new boolean[authorities.size() + 3];
        String[] sids = new String[authorities.size() + 3];
        int i = 0;
        principals[i] = true;
        sids[i++] = a.getName();
        for (GrantedAuthority ga : authorities) {
            principals[i] = false;
            sids[i++] = ga.getAuthority();
        }
        principals[i] = EVERYONE instanceof PrincipalSid;
        sids[i++] = EVERYONE_SID_NAME;
        principals[i] = ANONYMOUS instanceof PrincipalSid;
        sids[i] = ANONYMOUS_SID_NAME;

        return hasPermission(sids, principals, permission);
    }

    @Deprecated
    protected boolean hasPermission(String[] sids, Permission permission) {
        // Treats every sid as a non-principal, because a new boolean array holds only false.
        return hasPermission(sids, new boolean[sids.length], permission);
    }

    /**
     * Checks the dangerous-permission rule first, then the groups of each container from the
     * target up, then implicit groups; the first role that grants the permission returns true.
     */
    protected boolean hasPermission(String[] sids, boolean[] principals, Permission permission) {
        RoleMatrixAuthorizationPlugin.getInstance().countHasPermissionCalls();

        final Object loggableTarget, loggableSids, loggablePrincipals;

        // Shadows the field so the loop can climb; offset counts the levels climbed and is passed
        // to getRoles.
        GroupContainer<?> target = this.target;
        int offset = 0;
        Set<String> filteredRoles = null;
        // The loggable values are built only when LEVEL is enabled; otherwise nulls go to log
        // calls that are dropped anyway.
        if (LOGGER.isLoggable(LEVEL)) {
            if (target != null) {
                GroupContainerMixIn<? extends GroupContainer<?>> mixIn = target.getTarget();
                if (mixIn != null) {
                    loggableTarget = mixIn.getContainerObject();
                } else {
                    loggableTarget = "<GroupContainer.getTarget() == null on " + target + ">";
                }
            } else {
                loggableTarget = "<GroupContainerACL.target == null>";
            }
            loggableSids = Arrays.toString(sids);
            loggablePrincipals = Arrays.toString(principals);
        } else {
            loggablePrincipals = null;
            loggableSids = null;
            loggableTarget = null;
        }

        LOGGER.log(LEVEL, "{0}.hasPermission({1},{2},{3})", new Object[]{loggableTarget, loggableSids, loggablePrincipals, permission});

        // A dangerous permission also needs Jenkins.ADMINISTER from the same sids; excluding
        // ADMINISTER itself stops the nested call from entering this branch again.
        if (!(Jenkins.ADMINISTER.equals(permission))  // if we need Jenkins.ADMIN, and the user has been provided this permission, don't verify if user has dangerous
            && RoleMatrixAuthorizationConfig.isDangerousPermission(permission)
            && !hasPermission(sids, principals, Jenkins.ADMINISTER) // A non-admin user is attempting to grant a dangerous permission. Not allowed.
        ) {
            LOGGER.log(Level.WARNING, "Permission ''{0}'' denied because it is a dangerous permission and the user lacks admin privilege. {1}.hasPermission({2},{3},{4})",
                       new Object[]{permission.name, loggableTarget, loggableSids, loggablePrincipals, permission});
            return false;
        }

        // Roles checked for Permission (to avoid unnecessary re-checks)
        Set<String> rolesCheckedForPermission = new HashSet<>();

        // First verify local (current target) and parent groups
        while (target != null) {
            // Each matching group's roles are tested, with each role tested at most once across
            // all levels, because a role that has already refused is skipped.
            for (Group group : target.getGroups()) {
                boolean sidInGroup = group.isMatch(sids, principals);
                final String groupName = LOGGER.isLoggable(LEVEL) ? group.getName() : null;
                LOGGER.log(LEVEL, "{0}.groups[{1}].contains({2}) => {3}",
                           new Object[]{loggableTarget, groupName, loggableSids, sidInGroup});
                if (sidInGroup && group.hasRoles()) {
                    for (String role : group.getRoles(offset)) {
                        if (rolesCheckedForPermission.contains(role)) {
                            continue; // already checked
                        } else if (filteredRoles != null && filteredRoles.contains(role)) {
                            continue; // filtered
                        }
                        boolean roleHasPermission = doesRoleHavePermission(role, permission);
                        LOGGER.log(LEVEL, "{0}.groups[{1}].roles[{2}].hasPermission({3}) => {4}",
                                   new Object[]{loggableTarget, groupName, role, permission, roleHasPermission});
                        if (roleHasPermission) {
                            return true;
                        } else {
                            // Only refusing roles are recorded, since a granting role has already
                            // returned.
                            rolesCheckedForPermission.add(role);
                        }
                    }
                }
            }

            // Filters accumulate up the chain and are never removed, so a role filtered at any
            // lower level stays hidden above it.
            Set<String> roleFilters = strategy.getRoleFilters(target);
            if (!roleFilters.isEmpty()) {
                if (filteredRoles == null) {
                    filteredRoles = new HashSet<>();
                }
                filteredRoles.addAll(roleFilters);
            }

            // Climbing stops when getParent returns null.
            target = target.getParent();
            offset++;
        }

        // implicit roles
        for (String sid : sids) {
            boolean isImplicitGroup = strategy.isImplicitGroup(sid);
            LOGGER.log(LEVEL, "implicitGroups.contains({0}) => {1}", new Object[]{sid, isImplicitGroup});
            LOGGER.log(LEVEL, "filtered roles => {0}", filteredRoles);
            if (isImplicitGroup) {
                if (filteredRoles != null && filteredRoles.contains(sid)) {
                    LOGGER.log(LEVEL, "{0} has been filtered", sid);
                } else {
                    boolean implicitHasPermission = doesRoleHavePermission(sid, permission);
                    LOGGER.log(LEVEL, "implicitGroups[{0}].hasPermission({1}) => {2}",
                               new Object[]{sid, permission, implicitHasPermission});
                    if (implicitHasPermission) {
                        return true;
                    }
                }
            }
        }

        // False when no group role and no implicit group granted the permission.
        return false;
    }

    private static boolean needParentCheck(Permission permission) {
        // Compares by identity against the two permission constants, so only those exact instances
        // trigger the ancestor check.
        return CHECK_PARENT_PERMISSION && (permission == Item.READ || permission == Item.DISCOVER);
    }

    private boolean doesRoleHavePermission(String role, Permission permission) {
        // Dangerous permissions count only when the role is granted them explicitly in the plugin
        // configuration; all other permissions are answered by the strategy.
        if (RoleMatrixAuthorizationConfig.isDangerousPermission(permission)) {
            return RoleMatrixAuthorizationPlugin.getConfig().hasExplicitPermission(role, permission);
        } else {
            return strategy.hasPermission(role, permission);
        }
    }

    @Deprecated
    protected boolean hasPermission(Sid sid, Permission permission) {
        // Wraps one sid as a one-element array and marks it as a principal only when it is a
        // PrincipalSid.
        return hasPermission(
                new String[]{RoleMatrixAuthorizationPlugin.sidAsString(sid)},
                new boolean[]{sid instanceof PrincipalSid},
                permission);
    }

    @Override
    public boolean equals(Object o) {
        // Cache keys do not use this equality; they compare container names instead, so two ACL
        // objects for the same path share cache entries.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupContainerACL<?> that = (GroupContainerACL<?>) o;
        return Objects.equals(target, that.target) &&
                Objects.equals(strategy, that.strategy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, strategy);
    }

    @Initializer
    public static void init() {
        // Runs at startup and warns only when the ancestor check has been turned off through the
        // system property.
        if (!CHECK_PARENT_PERMISSION) {
            LOGGER.warning("BEE-174 fix is disabled");
        }
    }

    @VisibleForTesting
    public static void printCacheStats() {
        // Statistics are available because the cache was built with recordStats.
        LOGGER.log(Level.INFO, HAS_PERMISSION_CACHE.stats().toString());
    }

    /**
     * Invalidates Global ACL when saving something that will modify the result of hasPermission
     */
    @Extension
    public static class InvalidateHasPermissionsCacheOnGroupSave extends SaveableListener {

        /**
         * A saved group container is only queued, so its entries stay until the next periodic run;
         * a saved plugin clears everything at once and raises the counter first, so computations
         * already running remove what they put.
         */
        public void onChange(Saveable o, XmlFile file) {
            if (o instanceof GroupContainer) {
                GROUP_CONTAINERS_TO_BE_INVALIDATED.add((GroupContainer)o);
            } else if (o instanceof RoleMatrixAuthorizationPlugin) {
                INVALIDATIONS.incrementAndGet();
                HAS_PERMISSION_CACHE.invalidateAll();
            }
        }

    }

    /**
     * Invalidates Role Map ACL when deleting an Item that can be referenced in the Global ACL
     */
    @Extension(ordinal = 1)
    public static class InvalidateHasPermissionCacheOnItemDeletion extends ItemListener {

        /**
         * Deleted items with no group container add nothing; otherwise the container waits for the
         * next periodic run like a saved one.
         */
        public void onDeleted(Item item) {
            GroupContainer<?> groupContainer = GroupContainerLocator.locate(item);
            if (groupContainer != null) {
                // The cache is invalidated by the next periodic run. We just add it to the set here.
                GROUP_CONTAINERS_TO_BE_INVALIDATED.add(groupContainer);
            }
        }
    }

    @Extension
    public static class InvalidateCachePeriodicWork extends AsyncPeriodicWork {

        public InvalidateCachePeriodicWork() {
            super("Invalidate GroupContainerACL#hasPermission cache");
        }

        protected Level getNormalLoggingLevel() {
            return Level.FINE;
        }

        protected void execute(TaskListener listener) throws IOException, InterruptedException {
            // Copying and clearing inside the set's own lock means an add made concurrently lands
            // either in this snapshot or in the next run, never in neither.
            Set<GroupContainer> snapshot = new HashSet<>();
            synchronized (GROUP_CONTAINERS_TO_BE_INVALIDATED) {
                snapshot.addAll(GROUP_CONTAINERS_TO_BE_INVALIDATED);
                GROUP_CONTAINERS_TO_BE_INVALIDATED.clear();
            }
            // Containers are turned into names because cache keys hold names, not container
            // objects.
            Set<String> targetFullNames = snapshot.stream()
                                                  .map(HasPermissionParameters::getTargetFullName)
                                                  .collect(Collectors.toSet());
            if (!targetFullNames.isEmpty()) {
                LOGGER.finest(() -> "Removing " + targetFullNames + " from HAS_PERMISSION_CACHE");
                // A key is dropped when its chain of names shares any name with the snapshot, and
                // since chains include ancestors, saving folder "a" also drops the entries cached
                // for "a/b".
                INVALIDATIONS.incrementAndGet();
                HAS_PERMISSION_CACHE.invalidateAll(HAS_PERMISSION_CACHE.asMap().keySet().stream()
                                                                       .filter(key -> !Collections.disjoint(key.targetFullNames, targetFullNames))
                                                                       .collect(Collectors.toSet()));
            }
        }

        /**
         * Converts the configured seconds to the milliseconds the periodic work expects.
         */
        public long getRecurrencePeriod() {
            return TimeUnit.SECONDS.toMillis(INVALIDATE_CACHE_RECURRENCE_PERIOD_SECONDS);
        }
    }

    /**
     * Cache key for one permission question. Authorities are copied into a list, so the key
     * compares them in order and later changes to the source collection do not alter it.
     * doNotCache is left out of equality and hashing.
     */
    private static class HasPermissionParameters {

        private final List<String> targetFullNames;
        private final RoleMatrixAuthorizationStrategy strategy;
        private final Permission permission;
        private final String authenticationName;
        private final Collection<? extends GrantedAuthority> authorities;

        private boolean doNotCache;
        /**
         * Class names already warned about, shared by every key so that each unsupported container
         * class is normally warned about only once.
         */
        private static Set<String> alreadyLogged = Collections.synchronizedSet(new HashSet<>());

        HasPermissionParameters(GroupContainerACL acl,
                                final String authenticationName,
                                final Collection<? extends GrantedAuthority> authorities,
                                Permission permission) {
            this.targetFullNames = getTargetNamesHierarchy(acl.target);
            this.strategy = acl.strategy;
            this.authenticationName = authenticationName;
            this.authorities = new ArrayList<>(authorities);
            this.permission = permission;
        }

        /**
         * Names are collected from the target up to the root, nearest first; the first unnamed
         * container stops the walk, sets doNotCache and returns the partial list. The do-while
         * always examines the target itself.
         */
        private List<String> getTargetNamesHierarchy(GroupContainer target) {
            List<String> targetNames = new ArrayList<>();
            do {
                String targetFullName = getTargetFullName(target);
                if (targetFullName == null) {
                    doNotCache = true;
                    return targetNames;
                } else {
                    targetNames.add(targetFullName);
                }
                target = target.getParent();
            } while(target != null);
            return targetNames;
        }

        @CheckForNull
        private static String getTargetFullName(GroupContainer target) {
            // Items give their full name, Jenkins its full name, nodes their node name and context
            // containers an empty string; a null container yields null without a warning, and any
            // other type warns and yields null.
            Object container = target.getTarget().getContainerObject();
            if (container instanceof Item) {
                return ((Item) container).getFullName();
            } else if (container instanceof Jenkins) {
                return ((Jenkins) container).getFullName();
            } else if (container instanceof Node) {
                return ((Node) container).getNodeName();
            } else if (container instanceof ContextGroupContainer) {
                return "";
            } else if (container == null) { // not supposed to happen
                return null;
            } else {
                String className = container.getClass().getName();
                // The warning repeats on every call only while FINE is enabled; otherwise it is
                // given once per class.
                if (!alreadyLogged.contains(className) || LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.WARNING, String.format("Not caching hasPermissions call for object [%s]. This might affect overall security performance", className));
                    alreadyLogged.add(className);
                }
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            HasPermissionParameters that = (HasPermissionParameters) o;
            return Objects.equals(targetFullNames, that.targetFullNames) &&
                    Objects.equals(strategy, that.strategy) &&
                    Objects.equals(authenticationName, that.authenticationName) &&
                    Objects.equals(permission, that.permission) &&
                    authorities.equals(that.authorities);
        }

        @Override
        public int hashCode() {
            return Objects.hash(targetFullNames, strategy, authenticationName, permission, authorities);
        }
    }
}

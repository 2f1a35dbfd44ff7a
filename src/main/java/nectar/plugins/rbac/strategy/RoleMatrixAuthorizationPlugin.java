/*
 * Holds the role-based access configuration for the Jenkins instance, loads it during start-up,
 * saves it on change, and answers group and user existence questions through two expiring caches
 * backed by the security realm. Static helpers reach the plugin through getInstance, which
 * remembers the plugin for each Jenkins object. Setting or resetting the configuration saves,
 * empties both caches and stamps lastModified, so later checks go back to the realm. An optional
 * tracing mode counts permission checks and realm lookups. A periodic task logs those counts every
 * minute, and a management link exposes the configuration page when the configuration supports it.
 */
package nectar.plugins.rbac.strategy;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import hudson.BulkChange;
import hudson.Extension;
import hudson.Plugin;
import hudson.PluginManager;
import hudson.init.InitMilestone;
import hudson.init.Initializer;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.ManagementLink;
import hudson.model.PeriodicWork;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.GroupDetails;
import hudson.security.Permission;
import hudson.security.SecurityRealm;
import hudson.security.SidACL;
import hudson.security.UserMayOrMayNotExistException2;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import jenkins.model.Jenkins;
import jenkins.security.stapler.StaplerDispatchable;

import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.RootProxyGroupContainer;

import net.jcip.annotations.GuardedBy;
import net.sf.json.JSONObject;

import org.acegisecurity.acls.sid.Sid;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Configuration store of all of the Role Strategy Matrix.
 */
public class RoleMatrixAuthorizationPlugin extends Plugin {


    private static final Logger LOGGER = Logger.getLogger(RoleMatrixAuthorizationPlugin.class.getName());

    /**
     * Holds one plugin per Jenkins object so that getInstance can skip the plugin manager lookup
     * after the first call. Because the map is weak, an entry goes away once its Jenkins object is
     * no longer reachable. The map is synchronized, since a read can also expunge entries.
     */
    private static final Map<Jenkins, RoleMatrixAuthorizationPlugin> instances = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Init milestone attained once the RBAC configuration has been loaded.
     */
    public static final String ROLES_LOADED_INIT_MILESTONE = "nectar.plugins.rbac.strategy.ROLES_LOADED";
    /**
     * Used only to turn a Sid into text through SidACL's conversion, shared by all callers of
     * sidAsString.
     */
    private static SidToString sidAsString = new SidToString();
    /**
     * Milliseconds of the last configuration change or cache invalidation; zero means never
     * modified. It is volatile because invalidateCache writes it without holding this plugin's
     * lock.
     */
    private volatile long lastModified;

    /**
     * Guarded by this object's lock. It may be null, in which case getConfiguration builds a
     * default.
     */
    @GuardedBy("this")
    private RoleMatrixAuthorizationConfig configuration;

    /**
     * Transient, so not persisted; readResolve rebuilds both caches after deserialization and
     * _loadConfig recreates any that are still null.
     */
    private transient LoadingCache<String,GroupDetails> groupDetailsCache = makeCache(this);
    private transient LoadingCache<String,Fuzzy> userExistsCache = makeUserCache(this);

    /**
     * Readers test this flag before touching the counters, and still null-check each counter,
     * because disabling clears the flag and then nulls the counters while loaders may be running.
     */
    private transient volatile boolean lookupTracingEnabled = false;
    private transient AtomicLong hasPermissionCount = null;
    private transient AtomicLong groupLookupCount = null;
    private transient AtomicLong userLookupCount = null;
    /**
     * Per-name lookup counts keyed by group name or user name, summarised by topSnapshot in the
     * periodic log.
     */
    private transient ConcurrentMap<String,AtomicLong> perGroupLookupCount = null;
    private transient ConcurrentMap<String,AtomicLong> perUserLookupCount = null;

    private transient RootProxyGroupContainer rootProxyGroupContainer = new RootProxyGroupContainer();

    /**
     * Group cache with soft values, at most 1024 entries, each dropped 600 seconds after it was
     * written. It is static and takes the plugin so the loader reads that plugin's tracing fields.
     * Loader exceptions reach getGroupDetails, which unwraps them.
     */
    private static LoadingCache<String, GroupDetails> makeCache(final RoleMatrixAuthorizationPlugin plugin) {
        return Caffeine.newBuilder().softValues().maximumSize(1024).expireAfterWrite(600, TimeUnit.SECONDS)
                .build(new CacheLoader<String, GroupDetails>() {
                    @Override
                    @Nonnull
                    public GroupDetails load(@Nonnull String key) {
                        final Jenkins instance = Jenkins.get();
                        if (instance == null) {
                            // Thrown instead of caching an answer, so the caller learns that
                            // existence could not be decided.
                            throw new UserMayOrMayNotExistException2("Need Jenkins to determine answer");
                        }
                        SecurityRealm realm = instance.getSecurityRealm();
                        if (realm == null) {
                            throw new UserMayOrMayNotExistException2("Need SecurityRealm to determine answer");
                        }
                        if (plugin.lookupTracingEnabled) {
                            if (plugin.groupLookupCount != null) {
                                plugin.groupLookupCount.incrementAndGet();
                            }
                            if (plugin.perGroupLookupCount != null) {
                                // putIfAbsent keeps only the first counter when two loads for the
                                // same name race, and the re-read returns that shared one, so no
                                // increment is lost to a discarded AtomicLong.
                                AtomicLong counter = plugin.perGroupLookupCount.get(key);
                                while (counter == null) {
                                    plugin.perGroupLookupCount.putIfAbsent(key, new AtomicLong());
                                    counter = plugin.perGroupLookupCount.get(key);
                                }
                                counter.incrementAndGet();
                            }
                        }
                        // Members are not fetched, since false is passed as the fetch-members
                        // flag.
                        return realm.loadGroupByGroupname2(key, false);
                    }
                });
    }

    /**
     * User cache without a size bound, entries expiring 600 seconds after write. It maps the
     * realm's answer to a three-valued Fuzzy and catches every Throwable, so a failing realm is
     * cached as UNKNOWN for those 600 seconds rather than thrown to the caller.
     */
    private static LoadingCache<String, Fuzzy> makeUserCache(final RoleMatrixAuthorizationPlugin plugin) {
        return Caffeine.newBuilder().expireAfterWrite(600, TimeUnit.SECONDS).build(
                new CacheLoader<String, Fuzzy>() {
                    @Override
                    @Nonnull
                    public Fuzzy load(@Nonnull String key) {
                        final Jenkins instance = Jenkins.getInstance();
                        SecurityRealm realm = instance.getSecurityRealm();
                        if (plugin.lookupTracingEnabled) {
                            if (plugin.userLookupCount != null) {
                                plugin.userLookupCount.incrementAndGet();
                            }
                            if (plugin.perUserLookupCount != null) {
                                AtomicLong counter = plugin.perUserLookupCount.get(key);
                                while (counter == null) {
                                    plugin.perUserLookupCount.putIfAbsent(key, new AtomicLong());
                                    counter = plugin.perUserLookupCount.get(key);
                                }
                                counter.incrementAndGet();
                            }
                        }
                        try {
                            return realm.loadUserByUsername2(key) != null ? Fuzzy.TRUE : Fuzzy.FALSE;
                        } catch (UserMayOrMayNotExistException2 e) {
                            return Fuzzy.UNKNOWN;
                        } catch (UsernameNotFoundException e) {
                            return Fuzzy.FALSE;
                        } catch (Throwable t) {
                            return Fuzzy.UNKNOWN;
                        }
                    }
                }
        );
    }

    /**
     * Groups names by count and keeps only the n largest distinct counts, so ties can yield more
     * than n names. Example with n=2, counts a=5, b=3, c=5, d=1: after a and b the map is {3=[b],
     * 5=[a]}; c joins the 5 set; d has 1, not above the smallest key 3, so it is dropped. Result
     * {3=[b], 5=[a, c]}. A null source or n of zero or less yields an empty map.
     */
    public static SortedMap<Long,Set<String>> topSnapshot(Map<String,AtomicLong> source, int n) {
        SortedMap<Long,Set<String>> result = new TreeMap<>();
        if (source != null && n > 0) {
            for (Map.Entry<String, AtomicLong> entry: source.entrySet()) {
                long key = entry.getValue().longValue();
                Set<String> set = result.get(key);
                if (set != null) {
                    set.add(entry.getKey());
                } else {
                    if (result.size() < n) {
                        set = new TreeSet<>();
                        set.add(entry.getKey());
                        result.put(key, set);
                    } else {
                        // The map is full, so a new count enters only by evicting the smallest
                        // count together with all names under it.
                        Long min = result.firstKey();
                        if (key > min) {
                            result.remove(min);
                            set = new TreeSet<>();
                            set.add(entry.getKey());
                            result.put(key, set);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each call starts every count from zero. The flag is set last so a loader that sees it true
     * also finds the counters in place.
     */
    public static void enableLookupTracing() {
        RoleMatrixAuthorizationPlugin instance = getInstance();
        if (instance != null) {
            instance.hasPermissionCount = new AtomicLong();
            instance.userLookupCount = new AtomicLong();
            instance.groupLookupCount = new AtomicLong();
            instance.perGroupLookupCount = new ConcurrentHashMap<>();
            instance.perUserLookupCount = new ConcurrentHashMap<>();
            instance.lookupTracingEnabled = true;
        }
    }

    /**
     * Clears the flag before dropping the counters, mirroring the order in enableLookupTracing.
     */
    public static void disableLookupTracking() {
        RoleMatrixAuthorizationPlugin instance = getInstance();
        if (instance != null) {
            instance.lookupTracingEnabled = false;
            instance.hasPermissionCount = null;
            instance.groupLookupCount = null;
            instance.userLookupCount = null;
            instance.perGroupLookupCount = null;
            instance.perUserLookupCount = null;
        }
    }

    public static RootProxyGroupContainer getRootProxyGroupContainer() {
        return getInstance().rootProxyGroupContainer;
    }

    // This should be called every time ACL#hasPermission is called
    public void countHasPermissionCalls() {
        if (lookupTracingEnabled) {
            AtomicLong count = hasPermissionCount;
            if (count != null) {
                count.incrementAndGet();
            }
        }
    }

    public static String sidAsString(Sid sid) {
        return sidAsString.toString(sid);
    }

    /**
     * Runs once the system configuration has been adapted and marks the roles-loaded milestone for
     * initializers ordered after it. Because it is fatal, an exception thrown here stops Jenkins
     * from starting.
     */
    @Initializer(after = InitMilestone.SYSTEM_CONFIG_ADAPTED,
            attains = ROLES_LOADED_INIT_MILESTONE,
            displayName = "RoleMatrixAuthorizationPlugin_loadConfig",
            fatal = true
    )
    public static void loadConfig() throws Exception {
        getInstance()._loadConfig();
    }

    /**
     * Plugin.load reads the persisted state into this object. A read failure halts start-up only
     * when the active authorization strategy is RoleMatrixAuthorizationStrategy; otherwise it is
     * logged at FINE and start-up goes on. The caches are then recreated if loading left them
     * null.
     */
    private void _loadConfig() throws Exception {
        try {
            load();
        } catch (IOException e) {
            if (Jenkins.get().getAuthorizationStrategy() instanceof RoleMatrixAuthorizationStrategy) {
                throw new SecurityException("Unable to load RBAC configuration. " +
                        Jenkins.get().getAuthorizationStrategy().getDescriptor().getDisplayName() +
                        " in use. Halting Jenkins start up.", e);
            } else {
                LOGGER.log(Level.FINE, "Unable to load RBAC configuration. " +
                        Jenkins.get().getAuthorizationStrategy().getDescriptor().getDisplayName() +
                        " is not in use. Continuing start up.");
            }
        }
        if (groupDetailsCache == null) {
            groupDetailsCache = makeCache(this);
        }
        if (userExistsCache == null) {
            userExistsCache = makeUserCache(this);
        }
    }

    /**
     * Passes realm exceptions through unchanged. For any other exception it walks the cause chain
     * and, at the first cause that is a realm exception, rethrows that type with the wrapper as
     * its cause. Example: a wrapper whose cause is UsernameNotFoundException comes out as a
     * UsernameNotFoundException. Anything else is wrapped in UncheckedExecutionException.
     */
    public static GroupDetails getGroupDetails(String name) throws UsernameNotFoundException {
        try {
            return getInstance().groupDetailsCache.get(name);
        } catch (UserMayOrMayNotExistException2 e) {
            throw e;
        } catch (org.springframework.security.core.userdetails.UsernameNotFoundException e) {
            throw e;
        } catch (Exception e) {
            Throwable e1 = e;
            do {
                if (e1.getCause() instanceof UserMayOrMayNotExistException2) {
                    throw new UserMayOrMayNotExistException2(e1.getMessage(), e1);
                }
                if (e1.getCause() instanceof org.springframework.security.core.userdetails.UsernameNotFoundException) {
                    throw new org.springframework.security.core.userdetails.UsernameNotFoundException(e1.getMessage(),
                            e1);
                }
                // Stops at an exception whose cause is itself, so a self-referencing chain cannot
                // loop forever.
                e1 = e1.getCause() == e1 ? null : e1.getCause();
            } while (e1 != null);
            throw new UncheckedExecutionException(e);
        }
    }

    /**
     * Returns the cached Fuzzy. Realm failures are already folded into UNKNOWN by the loader.
     */
    public static Fuzzy getUserExists(String name) {
        return getInstance().userExistsCache.get(name);
    }

    /**
     * Empties both caches so the next lookups hit the security realm again, and stamps the change
     * time.
     */
    public static void invalidateCache() {
        getInstance().groupDetailsCache.invalidateAll();
        getInstance().userExistsCache.invalidateAll();
        getInstance().lastModified = System.currentTimeMillis();
    }

    public synchronized Date getLastModified() {
        // Zero maps to null, matching isNeverModified.
        return lastModified == 0 ? null : new Date(lastModified);
    }

    public synchronized long getLastModifiedMillis() {
        return lastModified;
    }

    public synchronized boolean isNeverModified() {
        return lastModified == 0;
    }

    /**
     * Creates the default lazily and registers this plugin as its owner. Callers therefore never
     * see null from here.
     */
    public synchronized RoleMatrixAuthorizationConfig getConfiguration() {
        if (configuration == null) {
            configuration = RoleMatrixAuthorizationConfig.defaultConfig();
            configuration.setOwner(this);
        }
        return configuration;
    }

    /**
     * The old configuration is detached before the swap so it no longer points back at this
     * plugin. A failed save is only logged, and the new configuration stays in memory unsaved.
     * Passing null is allowed; the next getConfiguration then builds a default.
     */
    public synchronized void setConfiguration(RoleMatrixAuthorizationConfig configuration) {
        if (this.configuration != null) {
            this.configuration.setOwner(null);
        }
        this.configuration = configuration;
        lastModified = System.currentTimeMillis();
        if (this.configuration != null) {
            this.configuration.setOwner(this);
        }
        try {
            save();
        } catch (IOException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not save RBAC configuration", e);
        }
        // Invalidation runs after the save and stamps lastModified again.
        invalidateCache();
    }

    /**
     * Called after deserialization, when the transient caches were not initialized; it re-links
     * the owner and rebuilds both caches.
     */
    private synchronized Object readResolve() throws ObjectStreamException {
        if (configuration != null) {
            configuration.setOwner(this);
        }
        groupDetailsCache = makeCache(this);
        userExistsCache = makeUserCache(this);
        return this;
    }

    /**
     * Looks up the remembered plugin for the current Jenkins object and otherwise asks Jenkins for
     * it. If the plugin is absent it throws an AssertionError listing the loaded plugins, the
     * failed plugin names and then each failure's exception text. Two threads missing at once both
     * store the same plugin.
     */
    public static RoleMatrixAuthorizationPlugin getInstance() {
        Jenkins jenkins = Jenkins.get();
        RoleMatrixAuthorizationPlugin instance = instances.get(jenkins);
        if (instance == null) {
            instance = Jenkins.get().getPlugin(RoleMatrixAuthorizationPlugin.class);
            if (instance == null) {
                StringBuilder b = new StringBuilder();
                b.append(RoleMatrixAuthorizationPlugin.class)
                        .append(" is missing its plugin instance; plugins=")
                        .append(Jenkins.get().getPluginManager().getPlugins())
                        .append("; failedPlugins=");
                for (PluginManager.FailedPlugin p: Jenkins.get().getPluginManager().getFailedPlugins()) {
                    b.append(p.name).append(';');
                }
                for (PluginManager.FailedPlugin p: Jenkins.get().getPluginManager().getFailedPlugins()) {
                    b.append('\n').append(p.getExceptionString());
                }
                throw new AssertionError(b.toString());
            }
            synchronized (RoleMatrixAuthorizationPlugin.class) {
                instances.put(jenkins, instance);
            }
        }
        return instance;
    }

    /**
     * Serves the manage URL under this plugin by handing Stapler the configuration. When the
     * manage action is unsupported it returns null, leaving nothing to dispatch to.
     */
    @StaplerDispatchable
    @Nullable
    public RoleMatrixAuthorizationConfig getManage(StaplerRequest req) {
        if (getConfig().isManageActionSupported()) {
            return getConfiguration();
        }
        return null;
    }

    public static RoleMatrixAuthorizationConfig getConfig() {
        return getInstance().getConfiguration();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("RoleMatrixAuthorizationPlugin");
        sb.append("{lastModified=").append(lastModified);
        sb.append(", configuration=").append(configuration);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Requires ADMINISTER, then runs as SYSTEM so scanning items and saving them do not depend on
     * the caller's rights. invalidateCache stamps the current time, so lastModified is zeroed
     * after it to make the plugin read as never modified. With the configuration nulled, the next
     * getConfiguration yields a default.
     */
    public synchronized void reset() {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Resetting RBAC configuration");
        try (ACLContext ctx = ACL.as2(ACL.SYSTEM2)) {
            invalidateCache();
            lastModified = 0;
            configuration = null;
            // BulkChange delays this plugin's own save until commit in the finally block, so it is
            // written once even if the item loop throws.
            BulkChange bc = new BulkChange(this);
            try {
                for (Item i : Jenkins.get().getAllItems()) {
                    if (GroupContainerLocator.isGroupContainer(i.getClass())) {
                        GroupContainer<?> container = GroupContainerLocator.locate(i);
                        // Only containers that have role filters or groups are cleared and saved.
                        // A failed save is logged and the loop moves on to the next item.
                        if (container != null && (!container.getRoleFilters().isEmpty() || !container.getGroups().isEmpty())) {
                            try {
                                container.setRoleFilters(Collections.emptySet());
                                container.setGroups(Collections.emptyList());
                                container.save();
                            } catch (IOException e) {
                                Logger.getLogger(this.getClass().getName())
                                        .log(Level.WARNING, "Could not save group modifications", e);
                            }
                        }
                    }
                }
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "RBAC configuration reset");
            } finally {
                try {
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Saving RBAC configuration");
                    bc.commit();
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "RBAC configuration saved");
                } catch (IOException e) {
                    Logger.getLogger(this.getClass().getName())
                            .log(Level.WARNING, "Could not save RBAC configuration", e);
                }
            }
        }
    }

    /**
     * Icon and display name are null when the manage action is unsupported, which keeps the link
     * out of the management page.
     */
    @Extension
    public static class ManagementLinkImpl extends ManagementLink {


        public String getIconFileName() {
            return getConfig().isManageActionSupported() ? "symbol-roles plugin-nectar-rbac" : null;
        }

        public String getDisplayName() {
            return getConfig().isManageActionSupported() ? nectar.plugins.rbac.Messages.ManageRoles_DisplayName() : null;
        }

        /**
         * Outside a request there is no context path, so the configured root URL is used as the
         * prefix.
         */
        public String getUrlName() {
            StaplerRequest request = Stapler.getCurrentRequest();
            if (request == null) {
                // no current request, so fall back to the configured root URL
                return Jenkins.get().getRootUrl() + "plugin/nectar-rbac/manage";
            }
            return request.getContextPath() + "/plugin/nectar-rbac/manage";
        }

        public String getDescription() {
            return nectar.plugins.rbac.Messages.ManageRoles_Description();
        }

        @Override
        @NonNull
        public ManagementLink.Category getCategory() {
            return ManagementLink.Category.SECURITY;
        }

    }

    /**
     * Lets the base class apply the submitted form, then persists the result.
     */
    @Override
    public void configure(StaplerRequest req, JSONObject formData) throws IOException, ServletException,
            Descriptor.FormException {
        super.configure(req, formData);
        save();
    }

    /**
     * Every 60 seconds, while tracing is on, logs the permission check count, total group and user
     * lookups, and the ten busiest names of each. Each counter is read on its own, so a disable
     * during logging shows N/A or an empty map.
     */
    @Extension
    public static class PeriodicWorkImpl extends PeriodicWork {

        @Override
        public long getRecurrencePeriod() {
            return TimeUnit.SECONDS.toMillis(60);
        }

        @Override
        protected void doRun() throws Exception {
            RoleMatrixAuthorizationPlugin instance = getInstance();
            if (instance != null && instance.lookupTracingEnabled) {
                LOGGER.log(Level.INFO,
                        "Lookup statistics:\n"
                                + "  Calls to ACL.hasPermission: {0}\n"
                                + "  Total Group Lookups:        {1}\n"
                                + "  Top 10 Group Lookups:       {2}\n"
                                + "  Total User Lookups:         {3}\n"
                                + "  Top 10 User Lookups:        {4}",
                        new Object[]{
                                snapshot(instance.hasPermissionCount),
                                snapshot(instance.groupLookupCount),
                                topSnapshot(instance.perGroupLookupCount, 10),
                                snapshot(instance.userLookupCount),
                                topSnapshot(instance.perUserLookupCount, 10)
                        }
                );
            }
        }

        /**
         * N/A stands for a counter that was never created or has been dropped.
         */
        private static String snapshot(AtomicLong l) {
            return l == null ? "N/A" : Long.toString(l.get());
        }

    }

    /**
     * Exists to reach SidACL's Sid-to-text conversion, exposed here as public. hasPermission is
     * implemented only to complete the class and always answers FALSE.
     */
    private static class SidToString extends SidACL {
        @Override
        public String toString(Sid p) {
            return super.toString(p);
        }

        @Override
        protected Boolean hasPermission(Sid p, Permission permission) {
            return Boolean.FALSE;
        }
    }
}

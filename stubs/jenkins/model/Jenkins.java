// Stand-in for Jenkins core (jenkins.model.Jenkins): only the members this plug-in and its launcher use.
package jenkins.model;

import com.cloudbees.hudson.plugins.folder.Folder;
import hudson.Extension;
import hudson.ExtensionList;
import hudson.Plugin;
import hudson.PluginManager;
import hudson.init.Initializer;
import hudson.model.Action;
import hudson.model.Descriptor;
import hudson.model.Failure;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.PeriodicWork;
import hudson.model.RootAction;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.AccessControlled;
import hudson.security.AuthorizationStrategy;
import hudson.security.Permission;
import hudson.security.PermissionScope;
import hudson.security.SecurityRealm;
import java.io.File;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Jenkins over one JENKINS_HOME directory. Its items are the folders found in {@code jobs/NAME} directories. There
 * is at most one at a time: the constructor makes it the instance and {@link #cleanUp()} forgets it.
 */
public class Jenkins implements ItemGroup<Item>, AccessControlled {

    private static final Logger LOGGER = Logger.getLogger(Jenkins.class.getName());

    /**
     * The authentication of a caller who has not signed in.
     */
    public static final Authentication ANONYMOUS2 = new AnonymousAuthenticationToken("anonymous", "anonymous",
            List.of(new SimpleGrantedAuthority("anonymous")));

    public static final Permission ADMINISTER = Permission.HUDSON_ADMINISTER;

    public static final Permission READ = new Permission(Permission.HUDSON_PERMISSIONS, "Read", null, Permission.READ,
            PermissionScope.JENKINS);

    public static final Permission RUN_SCRIPTS = new Permission(Permission.HUDSON_PERMISSIONS, "RunScripts", null,
            ADMINISTER, PermissionScope.JENKINS);

    private static volatile Jenkins theInstance;

    private final File root;

    private final Map<String, Item> items = new ConcurrentSkipListMap<>();

    private final PluginManager pluginManager;

    private volatile SecurityRealm securityRealm = new NoUsersRealm();

    private volatile AuthorizationStrategy authorizationStrategy = new Unsecured();

    private List<IndexItem<Extension, Object>> extensionIndex;

    private final Map<IndexItem<Extension, Object>, Object> extensionInstances = new HashMap<>();

    private final Map<Class<?>, ExtensionList<?>> extensionLists = new HashMap<>();

    private Timer timer;

    /**
     * Starts Jenkins over {@code root} and makes it the instance; reads the folders below {@code root/jobs}.
     *
     * @throws IllegalStateException if a Jenkins is already running
     */
    public Jenkins(File root) {
        synchronized (Jenkins.class) {
            if (theInstance != null) {
                throw new IllegalStateException("Jenkins is already running over " + theInstance.root);
            }
            theInstance = this;
        }
        this.root = root;
        this.pluginManager = new PluginManager();
        // Every directory under jobs becomes a Folder here, while Jenkins loads each item's type
        // from its config.xml.
        File[] dirs = new File(root, "jobs").listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                items.put(dir.getName(), new Folder(this, dir.getName()));
            }
        }
    }

    /**
     * The running Jenkins.
     *
     * @throws IllegalStateException if there is none
     */
    public static Jenkins get() {
        Jenkins j = theInstance;
        if (j == null) {
            throw new IllegalStateException("Jenkins is not running");
        }
        return j;
    }

    /**
     * The running Jenkins, or {@code null}.
     */
    public static Jenkins getInstanceOrNull() {
        return theInstance;
    }

    /**
     * The running Jenkins, or {@code null}.
     *
     * @deprecated use {@link #getInstanceOrNull()} or {@link #get()}
     */
    @Deprecated
    public static Jenkins getInstance() {
        return getInstanceOrNull();
    }

    /**
     * The running Jenkins.
     *
     * @deprecated use {@link #get()}
     */
    @Deprecated
    public static Jenkins getActiveInstance() {
        return get();
    }

    /**
     * The authentication of the current thread; {@link #ANONYMOUS2} when there is none.
     */
    public static Authentication getAuthentication2() {
        Authentication a = SecurityContextHolder.getContext().getAuthentication();
        return a == null ? ANONYMOUS2 : a;
    }

    /**
     * Refuses a name that is missing, {@code .} or {@code ..}, or holds one of {@code ?*}{@code /\%!@#$^&|<>[]:;}.
     *
     * @throws Failure if the name cannot be used
     */
    public static void checkGoodName(String name) throws Failure {
        if (name == null || name.isBlank()) {
            throw new Failure("No name is specified");
        }
        if (name.trim().equals(".") || name.trim().equals("..")) {
            throw new Failure("\u201c" + name + "\u201d is not an allowed name");
        }
        for (char c : name.toCharArray()) {
            // Jenkins also refuses ISO control characters, which this stub lets through.
            if ("?*/\\%!@#$^&|<>[]:;".indexOf(c) >= 0) {
                throw new Failure("\u2018" + c + "\u2019 is an unsafe character");
            }
        }
    }

    @Override
    public String getDisplayName() {
        return "Jenkins";
    }

    @Override
    public String getFullName() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    /**
     * JENKINS_HOME.
     */
    @Override
    public File getRootDir() {
        return root;
    }

    /**
     * The URL of Jenkins, ending with {@code /}: the system property {@code jenkins.rootUrl}, by default
     * {@code http://localhost:8080/}.
     */
    public String getRootUrl() {
        // Jenkins takes this from its location configuration and may return null, while this stub
        // never does.
        return System.getProperty("jenkins.rootUrl", "http://localhost:8080/");
    }

    @Override
    public Collection<Item> getItems() {
        List<Item> readable = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.hasPermission(Item.READ)) {
                readable.add(item);
            }
        }
        return readable;
    }

    @Override
    public Item getItem(String name) {
        Item item = items.get(name);
        // Jenkins throws AccessDeniedException when the caller may DISCOVER but not READ the item,
        // while this stub returns null.
        return item != null && item.hasPermission(Item.READ) ? item : null;
    }

    @Override
    public void onDeleted(Item item) {
        items.remove(item.getName());
    }

    /**
     * The item of that full name ({@code A/B}) if it has the type and the current authentication may
     * {@link Item#READ} it and every folder above it; else {@code null}.
     */
    public <T extends Item> T getItemByFullName(String fullName, Class<T> type) {
        ItemGroup<?> parent = this;
        Item item = null;
        for (String name : fullName.split("/")) {
            if (parent == null) {
                return null;
            }
            item = parent.getItem(name);
            if (item == null) {
                return null;
            }
            parent = item instanceof ItemGroup<?> group ? group : null;
        }
        return type.isInstance(item) ? type.cast(item) : null;
    }

    /**
     * The root ACL of the authorization strategy.
     */
    @Override
    public ACL getACL() {
        return authorizationStrategy.getRootACL();
    }

    /**
     * The realm in use; one that knows no users until another is set.
     */
    public SecurityRealm getSecurityRealm() {
        return securityRealm;
    }

    public void setSecurityRealm(SecurityRealm securityRealm) {
        this.securityRealm = securityRealm;
    }

    /**
     * The strategy in use; one that lets anyone do anything until another is set.
     */
    public AuthorizationStrategy getAuthorizationStrategy() {
        return authorizationStrategy;
    }

    public void setAuthorizationStrategy(AuthorizationStrategy authorizationStrategy) {
        this.authorizationStrategy = authorizationStrategy;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * The registered plug-in of that class, or {@code null}.
     */
    public <P extends Plugin> P getPlugin(Class<P> clazz) {
        return pluginManager.getPlugin(clazz);
    }

    /**
     * The {@link RootAction} extensions.
     */
    public List<Action> getActions() {
        return new ArrayList<>(getExtensionList(RootAction.class));
    }

    /**
     * Every indexed {@link Extension} (class, static factory method or static field) assignable to the type,
     * highest ordinal first. Each extension is created once for this Jenkins, and a factory method's
     * {@code null} is left out.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> ExtensionList<T> getExtensionList(Class<T> type) {
        ExtensionList<T> list = (ExtensionList<T>) extensionLists.get(type);
        if (list == null) {
            list = new ExtensionList<>(findExtensions(type));
            extensionLists.put(type, list);
        }
        return list;
    }

    private <T> List<T> findExtensions(Class<T> type) {
        if (extensionIndex == null) {
            extensionIndex = new ArrayList<>();
            for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class, Jenkins.class.getClassLoader())) {
                extensionIndex.add(item);
            }
            extensionIndex.sort(Comparator.comparingDouble((IndexItem<Extension, Object> item) -> -item.annotation().ordinal()));
        }
        List<T> found = new ArrayList<>();
        for (IndexItem<Extension, Object> item : extensionIndex) {
            try {
                if (!type.isAssignableFrom(declaredType(item.element()))) {
                    continue;
                }
                if (!extensionInstances.containsKey(item)) {
                    extensionInstances.put(item, item.instance());
                }
            } catch (InstantiationException e) {
                LOGGER.log(Level.WARNING, "Failed to load extension " + item, e);
                extensionInstances.put(item, null);
            }
            Object instance = extensionInstances.get(item);
            if (instance != null) {
                found.add(type.cast(instance));
            }
        }
        return found;
    }

    private static Class<?> declaredType(AnnotatedElement element) {
        if (element instanceof Method method) {
            return method.getReturnType();
        }
        if (element instanceof Field field) {
            return field.getType();
        }
        return (Class<?>) element;
    }

    /**
     * Runs every indexed {@link Initializer} static method as {@link ACL#SYSTEM2}, ordered by the milestone it comes
     * after. A failing fatal one stops the start (its exception is thrown, wrapped); a failing other one is logged.
     */
    public void runInitializers() {
        List<IndexItem<Initializer, Object>> initializers = new ArrayList<>();
        for (IndexItem<Initializer, Object> item : Index.load(Initializer.class, Object.class, Jenkins.class.getClassLoader())) {
            initializers.add(item);
        }
        // Only after() orders these; Jenkins also honours before, requires and attains, which this
        // stub ignores.
        initializers.sort(Comparator.comparingInt((IndexItem<Initializer, Object> item) -> item.annotation().after().ordinal()));
        try (ACLContext ctx = ACL.as2(ACL.SYSTEM2)) {
            for (IndexItem<Initializer, Object> item : initializers) {
                Throwable failure;
                try {
                    ((Method) item.element()).invoke(null);
                    continue;
                } catch (InvocationTargetException e) {
                    failure = e.getCause();
                } catch (InstantiationException | IllegalAccessException e) {
                    failure = e;
                }
                if (item.annotation().fatal()) {
                    throw new IllegalStateException("Initializer " + item + " failed", failure);
                }
                LOGGER.log(Level.WARNING, "Initializer " + item + " failed", failure);
            }
        }
    }

    /**
     * Schedules every {@link PeriodicWork} extension on a daemon timer at its recurrence period.
     */
    public synchronized void startPeriodicWork() {
        timer = new Timer("Jenkins periodic work", true);
        for (PeriodicWork work : getExtensionList(PeriodicWork.class)) {
            timer.scheduleAtFixedRate(work, work.getInitialDelay(), work.getRecurrencePeriod());
        }
    }

    /**
     * Stops the periodic work and forgets this instance, so another Jenkins can start.
     */
    public void cleanUp() {
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
            }
        }
        synchronized (Jenkins.class) {
            if (theInstance == this) {
                theInstance = null;
            }
        }
    }

    /**
     * The realm used until another is set: it knows no users.
     */
    private static final class NoUsersRealm extends SecurityRealm {
    }

    /**
     * The strategy used until another is set: anyone may do anything.
     */
    private static final class Unsecured extends AuthorizationStrategy {

        private static final Descriptor<AuthorizationStrategy> DESCRIPTOR = new Descriptor<AuthorizationStrategy>(Unsecured.class) {
            @Override
            public String getDisplayName() {
                return "Anyone can do anything";
            }
        };

        private static final ACL GRANT_ALL = new ACL() {
            @Override
            public boolean hasPermission2(Authentication a, Permission permission) {
                return true;
            }
        };

        @Override
        public ACL getRootACL() {
            return GRANT_ALL;
        }

        @Override
        public Collection<String> getGroups() {
            return Set.of();
        }

        @Override
        public Descriptor<AuthorizationStrategy> getDescriptor() {
            return DESCRIPTOR;
        }
    }
}

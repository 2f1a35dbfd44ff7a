// Stand-in for Jenkins core (hudson.PluginManager): only the members this plug-in and its launcher use.
package hudson;

import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jenkins.model.Jenkins;

/**
 * The plug-ins of a Jenkins. Here plug-ins are not loaded from files: the launcher registers them.
 */
public class PluginManager {
    public static final PermissionGroup PERMISSIONS = new PermissionGroup(PluginManager.class, "Plugin Manager");

    public static final Permission UPLOAD_PLUGINS = new Permission(PERMISSIONS, "UploadPlugins", null,
            Jenkins.ADMINISTER, PermissionScope.JENKINS);

    public static final Permission CONFIGURE_UPDATECENTER = new Permission(PERMISSIONS, "ConfigureUpdateCenter", null,
            Jenkins.ADMINISTER, PermissionScope.JENKINS);

    private final List<PluginWrapper> plugins = new CopyOnWriteArrayList<>();

    /**
     * Adds {@code plugin} under {@code shortName}.
     */
    public void register(String shortName, Plugin plugin) {
        plugins.add(new PluginWrapper(shortName, plugin));
    }

    public List<PluginWrapper> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /**
     * The plug-ins that failed to load: none, as nothing is loaded from files.
     */
    public List<FailedPlugin> getFailedPlugins() {
        return Collections.emptyList();
    }

    /**
     * The registered plug-in of that class, or null.
     */
    public <P extends Plugin> P getPlugin(Class<P> clazz) {
        for (PluginWrapper w : plugins) {
            if (clazz.isInstance(w.getPlugin())) {
                return clazz.cast(w.getPlugin());
            }
        }
        return null;
    }

    /**
     * A plug-in that failed to load.
     */
    public static final class FailedPlugin {
        public final String name;

        private final Exception cause;

        public FailedPlugin(String name, Exception cause) {
            this.name = name;
            this.cause = cause;
        }

        /**
         * The stack trace of the failure.
         */
        public String getExceptionString() {
            StringWriter w = new StringWriter();
            cause.printStackTrace(new PrintWriter(w));
            return w.toString();
        }
    }
}

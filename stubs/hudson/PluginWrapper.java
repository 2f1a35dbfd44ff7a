// Stand-in for Jenkins core (hudson.PluginWrapper): only the members this plug-in and its launcher use.
package hudson;

/**
 * A registered plug-in: its short name and its {@link Plugin} object.
 */
public class PluginWrapper {
    private final String shortName;
    private final Plugin plugin;

    public PluginWrapper(String shortName, Plugin plugin) {
        this.shortName = shortName;
        this.plugin = plugin;
        plugin.wrapper = this;
    }

    public String getShortName() {
        return shortName;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public String toString() {
        return shortName;
    }
}

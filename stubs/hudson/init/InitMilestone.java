// Stand-in for Jenkins core (hudson.init.InitMilestone): only the members this plug-in and its launcher use.
package hudson.init;

/**
 * The stages of start-up, in the order they are reached.
 */
public enum InitMilestone {
    STARTED,
    PLUGINS_LISTED,
    PLUGINS_PREPARED,
    PLUGINS_STARTED,
    EXTENSIONS_AUGMENTED,
    SYSTEM_CONFIG_LOADED,
    SYSTEM_CONFIG_ADAPTED,
    JOB_LOADED,
    JOB_CONFIG_ADAPTED,
    COMPLETED
}

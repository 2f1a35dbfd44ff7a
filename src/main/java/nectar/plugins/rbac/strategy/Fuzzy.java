package nectar.plugins.rbac.strategy;

/**
 * A three-valued answer, for questions the security realm cannot always settle (such as whether a user exists).
 */
public enum Fuzzy {
    TRUE,
    FALSE,
    /**
     * The realm could not answer; this is neither TRUE nor FALSE.
     */
    UNKNOWN
}

// Stand-in for Jenkins core (hudson.model.Api): only the members this plug-in and its launcher use.
package hudson.model;

/**
 * The remote API of a model object (served at {@code api/} below the object).
 */
public class Api {

    /**
     * The object this API exposes.
     */
    public final Object bean;

    public Api(Object bean) {
        this.bean = bean;
    }
}

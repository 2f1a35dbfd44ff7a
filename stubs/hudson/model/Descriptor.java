// Stand-in for Jenkins core (hudson.model.Descriptor): only the members this plug-in and its launcher use.
package hudson.model;

/**
 * Describes one kind of {@link Describable}; registered with {@code @Extension}.
 */
public abstract class Descriptor<T extends Describable<T>> {

    /**
     * The class this descriptor describes.
     */
    public final transient Class<? extends T> clazz;

    /**
     * Describes the class that encloses the descriptor class.
     */
    @SuppressWarnings("unchecked")
    protected Descriptor() {
        // A top-level class leaves clazz null here; Jenkins throws instead.
        this.clazz = (Class<? extends T>) getClass().getEnclosingClass();
    }

    protected Descriptor(Class<? extends T> clazz) {
        this.clazz = clazz;
    }

    /**
     * The name of the described kind; by default the simple name of {@link #clazz}.
     */
    public String getDisplayName() {
        return clazz.getSimpleName();
    }

    /**
     * A submitted form could not be accepted.
     */
    public static final class FormException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * The name of the form field that was wrong.
         */
        public final String formField;

        public FormException(String message, String formField) {
            super(message);
            this.formField = formField;
        }
    }
}

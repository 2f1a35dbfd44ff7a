// Stand-in for Jenkins core (hudson.model.Describable): only the members this plug-in and its launcher use.
package hudson.model;

import hudson.ExtensionList;

/**
 * An object whose kind is described by a {@link Descriptor}.
 */
public interface Describable<T extends Describable<T>> {

    /**
     * The {@link Descriptor} extension whose {@link Descriptor#clazz} is the class of this object, or {@code null}.
     */
    @SuppressWarnings("unchecked")
    default Descriptor<T> getDescriptor() {
        for (Descriptor<?> d : ExtensionList.lookup(Descriptor.class)) {
            if (d.clazz == getClass()) {
                return (Descriptor<T>) d;
            }
        }
        // Null when none matches; Jenkins throws.
        return null;
    }
}

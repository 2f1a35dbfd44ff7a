// Stand-in for Jenkins core (hudson.model.ItemGroup): only the members this plug-in and its launcher use.
package hudson.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A model object that holds {@link Item}s (Jenkins itself and folders).
 */
public interface ItemGroup<T extends Item> extends ModelObject {

    /**
     * The full name of this group; {@code ""} for Jenkins.
     */
    String getFullName();

    /**
     * The URL relative to the Jenkins root; {@code ""} for Jenkins, else ending with {@code /}.
     */
    String getUrl();

    /**
     * The directory that holds this group's files.
     */
    File getRootDir();

    /**
     * The direct children that the current authentication may {@link Item#READ}.
     */
    Collection<T> getItems();

    /**
     * The direct child of that name, or {@code null} if there is none or the current authentication may not
     * {@link Item#READ} it.
     */
    T getItem(String name);

    /**
     * Forgets a child that was deleted.
     */
    void onDeleted(T item);

    /**
     * Every item of the type below this group, at any depth, that the current authentication may
     * {@link Item#READ} (nothing below an item it may not read).
     */
    default <I extends Item> Iterable<I> allItems(Class<I> type) {
        return collectItems(type, new ArrayList<>());
    }

    /**
     * Every item below this group, at any depth, that the current authentication may {@link Item#READ}.
     */
    default List<Item> getAllItems() {
        return collectItems(Item.class, new ArrayList<>());
    }

    private <I extends Item> List<I> collectItems(Class<I> type, List<I> into) {
        for (T item : getItems()) {
            if (type.isInstance(item)) {
                into.add(type.cast(item));
            }
            if (item instanceof ItemGroup<?> group) {
                group.collectItems(type, into);
            }
        }
        return into;
    }
}

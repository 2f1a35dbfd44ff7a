// Stand-in for the folder plug-in (com.cloudbees.hudson.plugins.folder.AbstractFolder): only the members this plug-in and its launcher use.
package com.cloudbees.hudson.plugins.folder;

import hudson.Util;
import hudson.model.Action;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.listeners.ItemListener;
import hudson.security.ACL;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Stream;
import jenkins.model.Jenkins;
import jenkins.model.TransientActionFactory;

/**
 * A folder: an item that holds other items. It lives in the directory {@code jobs/NAME} of its parent, and its
 * children in the directories {@code jobs/CHILD} below it; every such directory is a {@link Folder}.
 */
public abstract class AbstractFolder<I extends Item> implements Item, ItemGroup<I> {

    private final ItemGroup<? extends Item> parent;

    private final String name;

    private final Map<String, Item> items = new ConcurrentSkipListMap<>();

    /**
     * Reads the child folders from the directory of this folder.
     */
    protected AbstractFolder(ItemGroup<? extends Item> parent, String name) {
        this.parent = parent;
        this.name = name;
        // Every subdirectory of jobs becomes a Folder here, whatever its config.xml holds; the
        // folder plug-in loads each child from its config.xml, of any item type.
        File[] dirs = new File(getRootDir(), "jobs").listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                items.put(dir.getName(), new Folder(this, dir.getName()));
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getFullName() {
        String parentName = parent.getFullName();
        return parentName.isEmpty() ? name : parentName + "/" + name;
    }

    @Override
    public String getUrl() {
        return parent.getUrl() + "job/" + Util.rawEncode(name) + "/";
    }

    @Override
    public ItemGroup<? extends Item> getParent() {
        return parent;
    }

    @Override
    public File getRootDir() {
        return new File(new File(parent.getRootDir(), "jobs"), name);
    }

    @Override
    public ACL getACL() {
        return Jenkins.get().getAuthorizationStrategy().getACL(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<I> getItems() {
        List<I> readable = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.hasPermission(Item.READ)) {
                readable.add((I) item);
            }
        }
        return readable;
    }

    @Override
    @SuppressWarnings("unchecked")
    public I getItem(String name) {
        Item item = items.get(name);
        return item != null && item.hasPermission(Item.READ) ? (I) item : null;
    }

    @Override
    public void onDeleted(I item) {
        items.remove(item.getName());
    }

    /**
     * Makes a new folder in this one, with its directory.
     */
    public Folder createFolder(String name) throws IOException {
        Jenkins.checkGoodName(name);
        Folder folder = new Folder(this, name);
        Files.createDirectories(folder.getRootDir().toPath());
        items.put(name, folder);
        return folder;
    }

    /**
     * The actions of every {@link TransientActionFactory} extension for the type of this folder.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<>();
        for (TransientActionFactory factory : Jenkins.get().getExtensionList(TransientActionFactory.class)) {
            if (factory.type().isInstance(this)) {
                actions.addAll(factory.createFor(this));
            }
        }
        return actions;
    }

    /**
     * Deletes the directory of this folder, removes it from its parent and tells the {@link ItemListener}s.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void delete() throws IOException {
        // No Item.DELETE check here; Jenkins checks that permission before deleting an item.
        try (Stream<Path> paths = Files.walk(getRootDir().toPath())) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
        ((ItemGroup) parent).onDeleted(this);
        ItemListener.fireOnDeleted(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFullName() + "]";
    }
}

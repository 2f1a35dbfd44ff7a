// Stand-in for the folder plug-in (com.cloudbees.hudson.plugins.folder.Folder): only the members this plug-in and its launcher use.
package com.cloudbees.hudson.plugins.folder;

import hudson.model.Item;
import hudson.model.ItemGroup;

/**
 * The plain folder that every {@code jobs/NAME} directory becomes.
 */
public class Folder extends AbstractFolder<Item> {

    public Folder(ItemGroup<? extends Item> parent, String name) {
        super(parent, name);
    }
}

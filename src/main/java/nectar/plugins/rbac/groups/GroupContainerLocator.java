package nectar.plugins.rbac.groups;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import jenkins.model.Jenkins;

/**
 * Finds the {@link GroupContainer} of an object.
 * 
 */
public final class GroupContainerLocator {

	/**
	 * One container per folder object, loaded from its file on first use. The
	 * containers hold their folder weakly, so an entry goes away with its folder.
	 */
	private static final Map<AbstractFolder<?>, FolderProxyGroupContainer<?>> FOLDER_CONTAINERS = Collections
			.synchronizedMap(new WeakHashMap<>());

	private GroupContainerLocator() {
	}

	/**
	 * Finds the group container of an object.
	 * 
	 * @param o Jenkins, a folder or a group container
	 * @return the root container for Jenkins, the folder's container for a
	 *         folder, the container itself for a container, else null.
	 * @throws UncheckedIOException if the file of a folder's container cannot be
	 *                              read
	 */
	public static @CheckForNull GroupContainer<?> locate(Object o) {
		// The root of Jenkins has one shared container.
		if (o instanceof Jenkins) {
			return RootProxyGroupContainer.getInstance();
		}
		if (o instanceof AbstractFolder<?> folder) {
			// Lookup, load and put run under the map's own lock, so a folder is never loaded
			// twice. The cost is that a slow file read holds up every folder lookup.
			synchronized (FOLDER_CONTAINERS) {
				FolderProxyGroupContainer<?> container = FOLDER_CONTAINERS.get(folder);
				if (container == null) {
					final FolderProxyGroupContainer<?> loaded = new FolderProxyGroupContainer<>(folder);
					try {
						loaded.loadFromXml();
					} catch (IOException e) {
						// Nothing is cached on failure, so the next call reads the file again.
						throw new UncheckedIOException("Can not load the groups of " + folder.getFullName(), e);
					}
					// Cached only after a full load, so no caller gets a half-filled container.
					FOLDER_CONTAINERS.put(folder, loaded);
					container = loaded;
				}
				return container;
			}
		}
		if (o instanceof GroupContainer<?> container) {
			return container;
		}
		// Anything else, null included, has no container.
		return null;
	}

	/**
	 * Whether objects of the given class have a group container.
	 * 
	 * @param clazz
	 * @return true for Jenkins and folders.
	 */
	public static boolean isGroupContainer(Class<?> clazz) {
		// Subclasses count too, so every kind of folder qualifies.
		return Jenkins.class.isAssignableFrom(clazz) || AbstractFolder.class.isAssignableFrom(clazz);
	}

}

package nectar.plugins.rbac.groups;

import hudson.model.ModelObject;

/**
 * A {@link GroupContainer} standing in for a model object.
 * 
 */
public interface ProxyGroupContainer<T extends ModelObject, C extends ProxyGroupContainer<T, C>>
		extends GroupContainer<C> {

	/**
	 * The model object this container stands in for.
	 * 
	 * @return
	 */
	T getContainer();

}

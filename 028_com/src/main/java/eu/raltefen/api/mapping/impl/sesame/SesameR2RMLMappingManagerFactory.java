/*
 * Factory that hands out R2RML mapping managers backed by a new StarkConfiguration.
 */
package eu.raltefen.api.mapping.impl.sesame;

import eu.raltefen.api.mapping.R2RMLMappingManager;
import eu.raltefen.api.mapping.R2RMLMappingManagerFactory;
import eu.raltefen.api.mapping.impl.R2RMLMappingManagerImpl;


public class SesameR2RMLMappingManagerFactory implements R2RMLMappingManagerFactory {

	/**
	 * @see eu.raltefen.api.mapping.R2RMLMappingManagerFactory#getR2RMLMappingManager()
	 */
	@Override
	public R2RMLMappingManager getR2RMLMappingManager() {
		// A new manager and configuration are created on every call, so callers never share one
		// instance.
		return new R2RMLMappingManagerImpl(new StarkConfiguration());
	}
}

package com.selrobex.drasator.versioning;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.inject.Singleton;

/**
 * Configuration options for data versioning
 */
@Singleton
public final class VersioningOptions implements MetaPropertyProvider {

	/**
	 * Enable data versioning for a database
	 */
	public static final ConfigProperty<Boolean> ENABLED = MetaProperty.config("versioning.enabled", false)
	                                                               .database().readable().creatable().writable().build();

	/**
	 * The versioning directory for a database
	 */
	public static final InfoProperty<String> DIRECTORY = MetaProperty.info("versioning.directory", "versioning")
	                                                                 .database().readable().build();
}

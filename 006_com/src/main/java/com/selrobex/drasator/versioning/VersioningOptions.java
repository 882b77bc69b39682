/*
 * Declares the two database-level metadata properties for versioning, which VersioningModule
 * registers.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.inject.Singleton;

@Singleton
public final class VersioningOptions implements MetaPropertyProvider {

	/**
	 * Off unless set; unlike DIRECTORY it is also marked creatable and writable.
	 */
	public static final ConfigProperty<Boolean> ENABLED = MetaProperty.config("versioning.enabled", false).database()
																		.readable()
																		.creatable()
																		.writable()
																		.build();
	
	/**
	 * Only marked readable; VersioningDbProviderImpl.readOrCreate uses its value as the name of
	 * the store's subdirectory.
	 */
	public static final InfoProperty<String> DIRECTORY = MetaProperty.info("versioning.directory", "versioning").database()
																			 .readable()
																			 .build();
}

/*
 * Builds Drasator repositories for Sesame's repository configuration machinery. getConfig hands
 * out an empty DrasatorRepositoryConfig to be filled in, and getRepository takes a filled one,
 * parses its connection string into a ConnectionConfiguration and wraps that in a new
 * DrasatorRepository.
 */
package com.selrobex.drasator.sesame;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.google.common.base.Preconditions;

import org.openrdf.model.URI;
import org.openrdf.repository.Repository;
import org.openrdf.repository.config.RepositoryConfigException;
import org.openrdf.repository.config.RepositoryFactory;
import org.openrdf.repository.config.RepositoryImplConfig;

/**
 * <p>The factory for constructing a Drasator repository.</p>
 */
public final class DrasatorRepositoryFactory implements RepositoryFactory {
	/**
	 * The URI to hold the connect string.
	 */
	public static final URI connectionString = DrasatorValueFactory.instance().createURI("http://sesame.drasator.com/connectionString");

	@Override
	public String getRepositoryType() {
		// Reported as this factory's repository type.
		return "drasator";
	}

	@Override
	public RepositoryImplConfig getConfig() {
		return new DrasatorRepositoryConfig();
	}

	@Override
	public Repository getRepository(RepositoryImplConfig theRepositoryImplConfig)
			throws RepositoryConfigException {
		
		// Any other config type fails here with Guava's IllegalArgumentException, not
		// RepositoryConfigException, which also guarantees that the cast below cannot fail.
		Preconditions.checkArgument(theRepositoryImplConfig instanceof DrasatorRepositoryConfig,
		                            "Must provide an instance of DrasatorRepositoryConfig");
		
		DrasatorRepositoryConfig aConfig = (DrasatorRepositoryConfig) theRepositoryImplConfig;

		ConnectionConfiguration aConfiguration = ConnectionConfiguration.from(aConfig.getConnectionString());
		
		return new DrasatorRepository(aConfiguration);
	}
}

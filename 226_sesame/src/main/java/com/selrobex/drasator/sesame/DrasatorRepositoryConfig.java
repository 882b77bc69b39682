/*
 * Holds the Drasator connection string of a Sesame repository configuration and moves it to and
 * from an RDF model. export writes it as a literal on the configuration node under
 * DrasatorRepositoryFactory.connectionString, and parse reads it back from that property. validate
 * rejects a configuration that has none.
 */
package com.selrobex.drasator.sesame;

import com.google.common.base.Strings;

import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.util.Models;
import org.openrdf.repository.config.RepositoryConfigException;
import org.openrdf.repository.config.RepositoryImplConfigBase;

/**
 * The configuration of a Sesame repository backed by a Drasator database: the database's
 * connection string, e.g. <code>http://localhost:5820/myDb;reasoning=true</code>, stored as the
 * {@link DrasatorRepositoryFactory#connectionString} of the repository's configuration node.
 */
public final class DrasatorRepositoryConfig extends RepositoryImplConfigBase {

	private String mConnectionString;

	public DrasatorRepositoryConfig() {
		// The type name is recorded as the base configuration's repository type.
		super("drasator");
	}

	public DrasatorRepositoryConfig(final String theConnectionString) {
		this();
		mConnectionString = theConnectionString;
	}

	public String getConnectionString() {
		return mConnectionString;
	}

	public void setConnectionString(final String theConnectionString) {
		mConnectionString = theConnectionString;
	}

	@Override
	public void validate() throws RepositoryConfigException {
		super.validate();
		// An empty string is rejected the same as a missing one.
		if (Strings.isNullOrEmpty(mConnectionString)) {
			throw new RepositoryConfigException("No connection string specified for the Drasator repository");
		}
	}

	@Override
	public Resource export(final Model theModel) {
		final Resource aNode = super.export(theModel);
		// A null connection string is left out of the model; parsing that model then leaves the
		// field unset, and validate fails.
		if (mConnectionString != null) {
			theModel.add(aNode, DrasatorRepositoryFactory.connectionString, SimpleValueFactory.getInstance().createLiteral(mConnectionString));
		}
		return aNode;
	}

	@Override
	public void parse(final Model theModel, final Resource theNode) throws RepositoryConfigException {
		super.parse(theModel, theNode);
		// When the property is absent, the current connection string is kept unchanged.
		Models.objectString(theModel.filter(theNode, DrasatorRepositoryFactory.connectionString, null))
		      .ifPresent(this::setConnectionString);
	}
}

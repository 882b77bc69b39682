package com.selrobex.drasator.jena;

import com.drasator.stark.query.Datasets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;

import org.apache.jena.query.Dataset;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.sparql.core.DatasetImpl;
import com.drasator.stark.Resource;

/**
 * Factory for creating Jena specific Models and Datasets from Connections
 * <p>
 * All values returned by this factory <b>must</b> be closed so that they close their associated connection.
 * Note these objects do not expose the connection and so closing them will need to be passed through to close
 * the underlying connection.
 * </p>
 */
public final class SDJenaFactory {

	/**
	 * Register DrasatorQueryEngine as the ARQ QueryEngineFactory
	 */
	static {
		// This runs when the class first initializes, so the engine is always registered before
		// this factory can return any dataset or model.
		DrasatorQueryEngine.register();
	}

	/**
	 * Private constructor
	 */
	private SDJenaFactory() {
		// Blocks instantiation, including through reflection.
		throw new AssertionError();
	}

	/**
	 * Creates a DatasetGraphBase from a Connection. Note that no reasoning is performed.
	 *
	 * @param theConn the connection to use, must not be null
	 * @return the dataset view of the Drasator connection
	 * @throws DrasatorException on error
	 */
	public static Dataset createDataset(final Connection theConn) throws DrasatorException {

		// A null connection is checked here so the error appears at creation rather than at first
		// use.
		if (theConn == null) {
			throw new IllegalArgumentException("Cannot have a null connection");
		}

		// Closing the returned dataset closes theConn through DrasatorDatasetGraph.close. Passing
		// false means namespaces are not managed.
		return DatasetImpl.wrap(new DrasatorDatasetGraph(theConn, Datasets.NO_DATASET, false));
	}

	/**
	 * Creates a Jena Model to wrap the Connection. Note that no reasoning is performed.
	 * <p>
	 * The model <i>must</i> be closed in order for the connection to close.
	 * </p>
	 *
	 * @param theConn the connection
	 * @return the bare Model wrapping the connection
	 * @throws DrasatorException on error
	 */
	public static Model createModel(final Connection theConn) throws DrasatorException {
		if (theConn == null) {
			throw new IllegalArgumentException("Cannot have a null connection");
		}

		// The empty context array is the same one the dataset uses for its default graph.
		return ModelFactory.createModelForGraph(new DrasatorJenaGraph(theConn, false, new Resource[0]));
	}

	/**
	 * Same as createDataset, except namespaces are managed. The caller must close the result to
	 * close theConn.
	 */
	public static Dataset createDatasetWithNamespaces(final Connection theConn) throws DrasatorException {
		if (theConn == null) {
			throw new IllegalArgumentException("Cannot have a null connection");
		}

		return DatasetImpl.wrap(new DrasatorDatasetGraph(theConn, Datasets.NO_DATASET, true));
	}

	/**
	 * Same as createModel, except namespaces are managed. The caller must close the result to
	 * close theConn.
	 */
	public static Model createModelWithNamespaces(final Connection theConn) throws DrasatorException {
		if (theConn == null) {
			throw new IllegalArgumentException("Cannot have a null connection");
		}

		return ModelFactory.createModelForGraph(new DrasatorJenaGraph(theConn, true, new Resource[0]));
	}
}

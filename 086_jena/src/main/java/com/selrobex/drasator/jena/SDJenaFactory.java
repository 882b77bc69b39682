package com.selrobex.drasator.jena;

import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import org.apache.jena.query.Dataset;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.sparql.core.DatasetImpl;

import org.openrdf.model.Resource;

/**
 * <p>
 * Factory for creating a Jena Model or Dataset from a Drasator connection.
 * </p>
 */
public final class SDJenaFactory {

    static {
        // Runs once when the class is loaded, so the Drasator query engine is registered before any
        // Model or Dataset is handed out.
        DrasatorQueryEngine.register();
    }

    private SDJenaFactory() {
        // Also blocks creation through reflection, not just through normal calls.
        throw new AssertionError();
    }

    /**
     * Creates a new {@link Dataset} from the connection via the Jena API.
     *
     * @param theConn the connection to operate on.
     * @return a new {@link Dataset} based on the contents of the connection.
     * @throws DrasatorException if there is an error accessing the underlying connection
     * @throws IllegalArgumentException if the connection is null
     * @see #createModel(com.selrobex.drasator.api.Connection)
     */
    public static Dataset createDataset(final Connection theConn) throws DrasatorException {
    	// Fails fast here instead of when the dataset is first used.
    	if (theConn == null) {
    		throw new IllegalArgumentException("Cannot have a null connection");
    	}

        // The final false turns off namespace preloading. createDatasetWithNamespaces differs only
        // in passing true.
        return DatasetImpl.wrap(new DrasatorDatasetGraph(theConn, Datasets.NO_DATASET, false));
    }

    /**
     * Create a new {@link Model} from the connection via the Jena API. Note that named graphs are not represented
     * in the model.
     *
     * @param theConn the connection to operate on.
     * @return a new {@link Model} based on the contents of the connection.
     * @throws DrasatorException if there is an error accessing the underlying connection
     * @throws IllegalArgumentException if the connection is null
     * @see #createDataset(com.selrobex.drasator.api.Connection)
     */
    public static Model createModel(final Connection theConn) throws DrasatorException {
    	if (theConn == null) {
    		throw new IllegalArgumentException("Cannot have a null connection");
    	}

        // The empty context array and the false flag are the only differences from
        // createModelWithNamespaces, which passes true to preload namespaces.
        return ModelFactory.createModelForGraph(new DrasatorJenaGraph(theConn, false, new Resource[0]));
    }
    
    /**
     * Creates a new {@link Dataset} from the connection via the Jena API. Ensures any namespaces stored in Drasator
     * are preloaded into Jena.
     * 
     * @param theConn
     *            the connection to operate on.
     * @return a new {@link Dataset} based on the contents of the connection.
     * @throws DrasatorException
     *             if there is an error accessing the underlying connection
     * @throws IllegalArgumentException
     *             if the connection is null
     * @see #createModel(com.selrobex.drasator.api.Connection)
     */
    public static Dataset createDatasetWithNamespaces(final Connection theConn) throws DrasatorException {
    	if (theConn == null) {
    		throw new IllegalArgumentException("Cannot have a null connection");
    	}
    	
    	// True asks the dataset graph to preload Drasator namespaces into Jena.
    	return DatasetImpl.wrap(new DrasatorDatasetGraph(theConn, Datasets.NO_DATASET, true));
    }
    
    /**
     * Create a new {@link Model} from the connection via the Jena API. Note that named graphs are not represented
     * in the model. Ensures any namespaces stored in Drasator are preloaded into Jena.
     * 
     * @param theConn
     *            the connection to operate on.
     * @return a new {@link Model} based on the contents of the connection.
     * @throws DrasatorException
     *             if there is an error accessing the underlying connection
     * @throws IllegalArgumentException
     *             if the connection is null
     * @see #createDatasetWithNamespaces(com.selrobex.drasator.api.Connection)
     */
    public static Model createModelWithNamespaces(final Connection theConn) throws DrasatorException {
    	if (theConn == null) {
    		throw new IllegalArgumentException("Cannot have a null connection");
    	}
    	
    	// Same graph as createModel, but with namespace preloading turned on.
    	return ModelFactory.createModelForGraph(new DrasatorJenaGraph(theConn, true, new Resource[0]));
    }
}

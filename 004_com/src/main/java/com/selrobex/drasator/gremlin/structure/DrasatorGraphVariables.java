/*
 * Stores graph variables as properties on the base graph itself, not on any element. Keys become
 * IRIs through the graph's schema, and values go through PropertyGraphSchema.toLiteral on write
 * and PropertyGraphSchema.fromLiteral on read.
 */
package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.graph.Property;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.util.GraphVariableHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 *
 * Implementation of the {@link Graph.Variables} wrapping the drasator native types transparently
 *
 *
 */
public class DrasatorGraphVariables implements Graph.Variables {

	private final DrasatorGraph mGraph;

	public DrasatorGraphVariables(final DrasatorGraph theGraph) {
		mGraph = theGraph;
	}

	@Override
    public Set<String> keys() {
		mGraph.tx().readWrite();
		RDFPropertyGraph< ?, ?, ?, ? > aBaseGraph = mGraph.getBaseGraph();
		@SuppressWarnings("unchecked") Iterator<? extends RDFProperty> aProps = (Iterator< ? extends RDFProperty >) aBaseGraph.propertyIterator();

		// Each property IRI is mapped back to its string key, and the hash set drops repeated
		// keys.
		return Sets.newHashSet(Iterators.transform(aProps, theProp -> mGraph.schema().getKey(theProp.key())));
	}

	@Override
    public <R> Optional<R> get(String key) {
		try {
			IRI aPropKey = mGraph.schema().toIRI(key);
			Property<IRI, Literal> aProp = mGraph.getBaseGraph().property(aPropKey);

			if (aProp != null) {
				return Optional.of((R) PropertyGraphSchema.fromLiteral(aProp.value()));
			}
		} catch (Exception e) {
			// Throwables.propagate rethrows the exception, wrapping checked ones in a runtime
			// exception, so a failure never falls through to Optional.empty().
			Throwables.propagate(e);
		}

		return Optional.empty();
	}

	@Override
    public void set(String key, Object value) {
		GraphVariableHelper.validateVariable(key, value);
		mGraph.tx().readWrite();

		try {
			// Passing true replaces any earlier value, so each variable holds a single value.
			mGraph.getBaseGraph().setProperty(mGraph.schema().toIRI(key), PropertyGraphSchema.toLiteral(value), true);
		} catch (IllegalArgumentException iae) {
			// A conversion failure from toLiteral comes out as UnsupportedOperationException
			// instead of IllegalArgumentException.
			throw new UnsupportedOperationException(iae.getMessage(), iae);
		}

	}

	@Override
    public void remove(String key) {
		mGraph.tx().readWrite();

		// Removal happens only if get finds the variable, so removing an absent key does nothing.
		if (get(key).isPresent()) {
			mGraph.getBaseGraph().removeProperty(mGraph.schema().toIRI(key));
		}
	}

	@Override
    public String toString() {
		return StringFactory.graphVariablesString(this);
	}

	/**
	 * Represents the features of an {@link DrasatorGraphVariables} implementation, the same as those of
	 * {@link DrasatorProperty.DrasatorPropertyFeatures}.
	 */
	public static final class Features extends DrasatorProperty.DrasatorPropertyFeatures implements Graph.Features.VariableFeatures {
	}
}

/*
 * Graph variables stored as properties of the RDF base graph itself, with keys mapped to IRIs and
 * values to literals through the graph schema. Writes open the transaction first, and values that
 * are read are converted back from literals.
 */
package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.Property;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.util.GraphVariableHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

public class DrasatorGraphVariables implements Graph.Variables {
    private final DrasatorGraph mGraph;

    public DrasatorGraphVariables(final DrasatorGraph theGraph) {
        mGraph = theGraph;
    }

    @Override
    public Set<String> keys() {
        mGraph.tx().readWrite();

        RDFPropertyGraph<?, ?, ?, ?> aBaseGraph = mGraph.getBaseGraph();

        Iterator<? extends RDFProperty> aProps;

        try {
            aProps = aBaseGraph.propertyIterator();
        } catch (DrasatorException e) {
            throw new RuntimeDrasatorException("Error fetching graph properties", e);
        }

        // Keys are mapped back from IRIs; several properties with one key collapse into one set
        // entry.
        return Sets.newHashSet(Iterators.transform(aProps,
                                                   aProp -> mGraph.schema().getKey(aProp.key())));
    }

    /**
     * An absent variable gives Optional.empty(), and any exception, checked or not, is rethrown
     * through propagate. The result is cast unchecked to R, so a wrong R fails only where the
     * caller uses the value.
     */
    @Override
    public <R> Optional<R> get(final String key) {
        try {
            IRI aPropKey = mGraph.schema().toIRI(key);

            Property<IRI,Literal> aProp = mGraph.getBaseGraph().property(aPropKey);

            if (aProp != null) {
                return Optional.of((R)PropertyGraphSchema.fromLiteral(aProp.value()));
            }
        } catch (Exception e) {
            Throwables.propagate(e);
        }

        return Optional.empty();
    }

    @Override
    public void set(final String key, final Object value) {
        GraphVariableHelper.validateVariable(key, value);
        mGraph.tx().readWrite();

        try {
            // Passes true so that any earlier value of the key is removed first.
            mGraph.getBaseGraph().setProperty(mGraph.schema().toIRI(key), PropertyGraphSchema.toLiteral(value), true);
        } catch (DrasatorException e) {
            Throwables.propagate(e);
        } catch (IllegalArgumentException iae) {
            throw new UnsupportedOperationException(iae.getMessage(), iae);
        }
    }

    @Override
    public void remove(final String key) {
        mGraph.tx().readWrite();

        // The get() check makes removing an absent key a no-op.
        if (get(key).isPresent()) {
            try {
                mGraph.getBaseGraph().removeProperty(mGraph.schema().toIRI(key));
            } catch (DrasatorException e) {
                Throwables.propagate(e);
            }
        }
    }

    @Override
    public String toString() {
        return StringFactory.graphVariablesString(this);
    }

    /**
     * Accepts the same value types as element properties.
     */
    public static final class Features extends DrasatorProperty.DrasatorPropertyFeatures implements Graph.Features.VariableFeatures {
    }
}

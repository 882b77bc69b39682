package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;

/**
 * A mapping from relational fields to RDF terms. It can be unified with values or with other term
 * maps by adding field constraints.
 */
public interface TermMap {

    enum TermMapType {
        CONSTANT, COLUMN, TEMPLATE, STATEMENT, OTHER
    }

    default TermMapType getType() {
        return TermMapType.OTHER;
    }

    default List<FieldRef> getFieldRefs() {
        return Collections.emptyList();
    }

    /**
     * Any data type outside this set, including a literal datatype, makes the term map a literal.
     */
    static final ImmutableSet<IRI> RESOURCE_TYPES = ImmutableSet.of(R2RMLUtils.RR.BlankNode, R2RMLUtils.RR.IRI);

    /**
     * @return true if the result is a  literal according to the datatype.
     */
    default boolean isLiteral() {
        return !RESOURCE_TYPES.contains(getDataType());
    }

    IRI getDataType();

    /**
     * Returns false when the two sides cannot be equal. Otherwise it records in the builder the
     * field constraints that equality requires.
     */
    boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints);
    boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints);

    /**
     * Returns an optional term map constraint that all the columns returned are not null.
     */
    default Optional<RexNode> getNotNullConstraint(RelBuilder relBuilder) {
        // The constraint is the AND of IS NOT NULL over every field ref. It is empty when there
        // are no field refs, as with the default.
        Iterator<FieldRef> iterator = getFieldRefs().iterator();

        if(iterator.hasNext()) {
            RexNode constraint = relBuilder.isNotNull(iterator.next());
            while(iterator.hasNext()) {
                constraint = relBuilder.and(constraint, relBuilder.isNotNull(iterator.next()));
            }
            return Optional.of(constraint);
        }

        return Optional.empty();
    }

    /**
     *
     * @param theRelBldCtx
     * @return the expression representing this term map
     */
    RexNode toSql(RelBuilderContext theRelBldCtx);

    /**
     * Creates a value generator for this term map.
     * @param theValueGeneratorFactory
     * @param thePercentEncode whether or not the IRIs should be percent encoded
     * @param theBaseIRI a base IRI to assume for relative IRIs (in template IRIs and constant IRIs). If {@code null}
     *                   relative IRIs are preserved.
     * @return a generator of generate the appropriate RDF term from a row
     */
    ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGeneratorFactory theValueGeneratorFactory, final boolean thePercentEncode, final String theBaseIRI);

    /**
     * Returns a term map with every field reference transformed by the given function.
     * @param f a function mapping field references
     */
    TermMap mapFieldRefs(UnaryOperator<FieldRef> f);

    /**
     * @see #mapFieldRefs
     */
    static UnaryOperator<TermMap> liftOverFieldRefs(UnaryOperator<FieldRef> f) {
        return tm -> tm.mapFieldRefs(f);
    }

    /**
     * Returns the rdf representation of the term map.
     *
     */
    default ResourceBuilder toRdf(RelNode theRelNode, final VegaSqlDialect theDialect) {
        // Only implementations that can be written back as R2RML override this.
        throw new UnsupportedOperationException();
    }
}

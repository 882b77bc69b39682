package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

/**
 * Common interface for all term map types.
 */
public interface TermMap {
    /**
     * An enum to indicate the different term map types (templates, constants, columns).
     */
    enum TermMapType {
        CONSTANT, COLUMN, TEMPLATE, OTHER
    }

    /**
     * The kind of the term map.
     *
     * @return the type of the term map
     */
    default TermMapType getType() {
        // Implementations without a dedicated kind report OTHER.
        return TermMapType.OTHER;
    }

    /**
     * The (dbms) field references that are referenced by the term map. Templates may hold none, one, or multiple field references.
     *
     * @return the referenced fields
     */
    default List<FieldRef> getFieldRefs() {
        return Collections.emptyList();
    }

    /**
     * Indicates if the result is a literal or an URI / blank node
     */
    default boolean isLiteral() {
        // Anything other than blank node or IRI counts as a literal, including a null data type,
        // since the Guava set never contains null.
        return !ImmutableSet.of(RR.BlankNode, RR.IRI).contains(getDataType());
    }

    /**
     * The data type of the term map.
     */
    IRI getDataType();

    /**
     * Checks if the term map can be equal to the given value, adding the field constraints implied by that.
     *
     * @param theValue the value to check with
     * @param fieldConstraints Contraints implied from unification of field values
     */
    boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints);

    /**
     * Checks if this term map is equivalent to {@code other}.
     *
     * @param other    the term map to check with
     * @param fieldConstraints Contraints implied from unification of field values
     */
    boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints);

    /**
     * Generates an sql expression that calculates the value of the term map.
     *
     * @param theRelBldCtx the {@code RelBuilder} with the term map's attached fields
     */
    RexNode toSql(RelBuilderContext theRelBldCtx);

    /**
     * Constructs a value generator for views (i.e., optimizable SQL queries) and eventually materializations (i.e. direct graphs).
     */
    ValueGenerator createValueGenerator(VegaSqlDialect theDialect,
                                        MappingDictionary theDict,
                                        ValueGeneratorFactory theValueGeneratorFactory,
                                        boolean thePercentEncode, String theBaseIRI);


    /**
     * Creates a term map with field references mapped using the function f
     */
    default TermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // Returns the same instance. A map that holds field references must override this, or
        // remapping leaves its old references in place.
        return this;
    }

    /**
     * Lifts a field remapping to whole term maps, for use in stream or collection mapping.
     */
    static UnaryOperator<TermMap> liftOverFieldRefs(UnaryOperator<FieldRef> f) {
        return tm -> tm.mapFieldRefs(f);
    }

    default ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
        // Only term maps that can be written back as R2RML override this.
        throw new UnsupportedOperationException();
    }
}

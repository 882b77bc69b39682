/*
 * Represents an R2RML referencing object map: a link to a parent triples map plus pairs of join
 * columns. The parent is read from a supplier on every call, so it can be resolved after
 * construction, and the object map and datatype are both taken from the parent's subject map. Only
 * RDF output, ordering, equality and hashing work; unify, compare, SQL and value-generation calls
 * all throw UnsupportedOperationException.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.collect.BiMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

public class ReferencingTermMap implements PrimitiveTermMap {

    /**
     * Read afresh by getParent, toString and getObjectMap on every call.
     */
    private final Supplier<TriplesMap> mParentRef;

    /**
     * Keys are child field names and values are parent field names. The BiMap keeps each side
     * one-to-one.
     */
    private final BiMap<String, String> mChildToParentJoinCond;

    public ReferencingTermMap(Supplier<TriplesMap> theParentRef, BiMap<String, String> theChildToParentJoinCond) {
        mParentRef = theParentRef;
        mChildToParentJoinCond = theChildToParentJoinCond;
    }

    /**
     * Delegates to the parent's subject map, so this changes whenever the supplied parent changes.
     */
    public PrimitiveTermMap getObjectMap() {
        return getParent().getSubjectMap();
    }

    public TriplesMap getParent() {
        return mParentRef.get();
    }

    public BiMap<String, String> getChildToParentJoinCond() {
        return mChildToParentJoinCond;
    }

    @Override
    public IRI getDataType() {
        return getObjectMap().getDataType();
    }

    @Override
    public boolean unifies(final Value val) {
        // Every query-time operation in this class throws the same UnsupportedOperationException.
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, TermMap theTermMap, FieldConstraints.Builder fieldConstraints) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect,
                                               MappingDictionary theDict,
                                               ValueGeneratorFactory theValueGeneratorFactory,
                                               boolean thePercentEncode,
                                               String theBaseIRI) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
        // The result is a blank node that links to the parent's rdfId through parentTriplesMap.
        final ResourceBuilder builder = new GraphBuilder().bnode()
                                                          .addProperty(R2RMLUtils.RR.parentTriplesMap, getParent().rdfId());
        // Each column name is quoted with the dialect's Calcite identifier quoting before it is
        // written.
        Function<String, String> quote = theDialect.getCalciteDialect()::quoteIdentifier;
        // One joinCondition blank node is added per map entry, with the key written as child and
        // the value as parent.
        mChildToParentJoinCond.forEach((child, parent) -> builder.addProperty(
                R2RMLUtils.RR.joinCondition,
                new GraphBuilder().bnode()
                                  .addProperty(R2RMLUtils.RR.child, quote.apply(child))
                                  .addProperty(R2RMLUtils.RR.parent, quote.apply(parent))
        ));

        return builder;
    }

    @Override
    public String toString() {
        // Resolves the supplier twice: once directly for the parent and once through getObjectMap.
        return String.format("REF(parent=%s, object=%s)", mParentRef.get(), getObjectMap());
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof ReferencingTermMap) {
            ReferencingTermMap aTermMap = (ReferencingTermMap) theObj;
            // The supplier is compared by identity, not the parent it returns. Two instances whose
            // separate suppliers yield the same parent are therefore unequal.
            return mParentRef == aTermMap.mParentRef &&
                   getObjectMap().equals(aTermMap.getObjectMap()) &&
                   getChildToParentJoinCond().equals(aTermMap.getChildToParentJoinCond());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // this is unique to us, so make identity the base value
        return Objects.hashCode(
                System.identityHashCode(mParentRef),
                getChildToParentJoinCond()
        );
    }

    @Override
    public Enum order() {
        return Implementations.REFERENCING;
    }

    /**
     * The join conditions name the child's and the parent's fields, so there are no field references to map.
     */
    @Override
    public ReferencingTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        return this;
    }

    @Override
    public int compareTo(PrimitiveTermMap o) {
        // Ties between instances of the same ordering class are broken by comparing toString
        // output, which includes the parent and the object map.
        int c = compareOrder(o);

        if (c != 0) {
            return c;
        }

        return toString().compareTo(o.toString());
    }
}

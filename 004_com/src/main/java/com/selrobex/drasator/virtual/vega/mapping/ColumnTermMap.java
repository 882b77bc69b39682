/*
 * Describes one RDF term taken from a single SQL column, typed by a datatype IRI, the rr:IRI or
 * rr:BlankNode marker, or a language term map. Query matching goes through the compareTo
 * overloads, which first check that the value or other term map fits this map's type and then
 * record column constraints in a FieldConstraints.Builder. Result reading goes through
 * createValueGenerator, which wraps a ColumnGenerator that reads the column as a string. The
 * ValueGeneratorFactory then turns that string into an IRI, blank node or literal. toRdf writes
 * the map back out as an R2RML description, using the field name from a Calcite RelNode's row
 * type.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;

public class ColumnTermMap implements PrimitiveTermMap {

    /**
     * Field position shared by SQL generation, result reading and R2RML output.
     */
    private final FieldRef mColumn;

    /**
     * Either a literal datatype IRI or one of the rr:IRI and rr:BlankNode term-type markers; the
     * branches below tell these apart.
     */
    private final IRI mType;

    /**
     * Optional language term map; when present the column yields language-tagged literals.
     */
    private final Optional<TermMap> mLang;

    public ColumnTermMap(FieldRef theColumn) {
        // Without an explicit type the column yields plain xsd:string literals.
        this(theColumn, Datatype.STRING.iri());
    }

    public ColumnTermMap(FieldRef theColumn, IRI theType) {
        this(theColumn, theType, Optional.empty());
    }

    public ColumnTermMap(FieldRef theColumn, IRI theType, Optional<TermMap> theLang) {
        // All three arguments are null-checked here, so the methods below can use them without
        // checks.
        mColumn = Preconditions.checkNotNull(theColumn);
        mType = Preconditions.checkNotNull(theType);
        mLang = Preconditions.checkNotNull(theLang);
    }

    public FieldRef getColumn() {
        return mColumn;
    }

    public Optional<TermMap> getLang() {
        return mLang;
    }

    @Override
    public String toString() {
        StringBuilder aString = new StringBuilder();
        // A blank-node column is shown with a "_:" prefix; the language or datatype suffix is
        // still added after it.
        if (mType.equals(R2RMLUtils.RR.BlankNode)) {
            aString.append("_:");
        }

        aString.append(String.format("COLUMN(%s)", mColumn));

        if (mLang.isPresent()) {
            aString.append("@").append(mLang.get().toString());
        } else {
            String typeString = mType.toString();
            // XSD datatype IRIs are shortened to the xsd: prefix, for example the XSD string IRI
            // becomes "xsd:string"; any other IRI is wrapped in angle brackets.
            if (typeString.contains("http://www.w3.org/2001/XMLSchema#")) {
                typeString = typeString.replaceAll("http://www.w3.org/2001/XMLSchema#", "xsd:");
            } else {
                typeString = String.format("<%s>", typeString);
            }
            aString.append("^^").append(typeString);
        }

        return aString.toString();
    }

    @Override
    public TermMapType getType() {
        return TermMapType.COLUMN;
    }

    /**
     * @return list of {@link FieldRef} names appearing in this term map
     */
    @Override
    public List<FieldRef> getFieldRefs() {
        // The main column always comes first, followed by any fields the language term map uses.
        List<FieldRef> fieldNames = Lists.newArrayList(mColumn);
        mLang.ifPresent(tm -> fieldNames.addAll(tm.getFieldRefs()));
        return fieldNames;
    }

    @Override
    public IRI getDataType() {
        return mType;
    }

    @Override
    public boolean unifies(final Value val) {
        // The datatype is tested by identity against the rr:IRI constant, not by equals.
        if (getDataType() == R2RMLUtils.RR.IRI) {
            return val instanceof IRI;    // rr:IRI only unifies with IRIs
        } else {
            // Any non-IRI value, including a blank node or a literal of a different datatype, is
            // accepted here; only an IRI is rejected.
            if (val instanceof IRI) {
                return false; // valid datatype but value is an IRI
            }
            return true;
        }
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        if (!unifies(theValue)) {
            return false;
        }
        // A literal without a language tag skips this check. A tagged literal must also match the
        // language term map, whose constraints go into the same builder.
        if (mLang.isPresent() && theValue instanceof Literal) {
            String aValueLang = ((Literal) theValue).lang().orElse(null);
            // a language tag on the value must be compatible with the language term map
            if (aValueLang != null) {
                if (!mLang.get().compareTo(theRelBldCtx, Values.literal(aValueLang), fieldConstraints))
                    return false;
            }
        }
        // Reached only when every earlier check passed; the column itself is then required to
        // equal the value.
        return fieldConstraints.addConstantEquality(mColumn, theValue);
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
        // Datatype compatibility is checked before anything else, so two maps with incompatible
        // types never add constraints.
        if (!ExprToRexNode.areDataTypesCompatible(getDataType(), other.getDataType())) {
            return false;
        }
        if (other instanceof ColumnTermMap) {
            final ColumnTermMap otherColumnTm = (ColumnTermMap) other;
            // Two columns become a field-to-field equality, and a constant becomes a
            // column-to-constant equality. Any other map, such as a template or coalescing map, is
            // compared through an opaque SQL equality against its generated expression.
            return fieldConstraints.addFieldEquality(otherColumnTm.mColumn, mColumn);
        } else if (other instanceof ConstantTermMap) {
            return fieldConstraints.addConstantEquality(mColumn, ((ConstantTermMap) other).getConstant());
        }
        return fieldConstraints.addOpaqueConstraint(
                theRelBldCtx.mRelBuilder.equals(mColumn, other.toSql(theRelBldCtx)));
    }

    @Override
    public FieldRef toSql(RelBuilderContext theRelBldCtx) {
        return mColumn;
    }

    /**
     * Create a {@link ValueGenerator.StringGenerator} for this term map.
     * A {@link ValueGenerator.StringGenerator} represents the values produced by this term map
     * as strings.
     */
    ValueGenerator.StringGenerator createStringGenerator(String theBaseIRI) {
        // JDBC result columns are 1-based, so field 0 is read from result column 1. Literals get
        // no base IRI, so their strings pass through unchanged.
        return new ColumnGenerator(isLiteral() ? null : theBaseIRI, 1 + mColumn.getField());
    }

    /**
     * Create a new {@link PrimitiveTermMap} by applying the provided function
     * to each {@link FieldRef} that it contains.
     *
     * @param f function that creates new {@link FieldRef} for an old one.
     */
    @Override
    public PrimitiveTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        return new ColumnTermMap(f.apply(mColumn), mType,
                mLang.map(l -> l.mapFieldRefs(f)));
    }

    /**
     * Create a {@link ValueGenerator} for this term map.
     * {@link ValueGenerator} represents the terms produced by this term map
     * as dictionary ids. It can return them as Value or as string lexical value.
     */
    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict,
                                               ValueGeneratorFactory theValueGeneratorFactory,
                                               boolean thePercentEncode,String theBaseIRI)

    {
        ValueGenerator.StringGenerator aTermString = createStringGenerator(theBaseIRI);
        // Checks run in order: IRI or xsd:anyURI, then blank node, then language, then typed
        // literal. An IRI-typed map with a language map therefore still yields IRIs.
        if (mType == R2RMLUtils.RR.IRI || mType.equals(Datatype.ANYURI.iri())) {
            return theValueGeneratorFactory.iriGenerator(theDict, aTermString);
        }
        else if (mType == R2RMLUtils.RR.BlankNode) {
            return theValueGeneratorFactory.bNodeGenerator(theDict, aTermString);
        }
        else if (mLang.isPresent()) {
            ValueGenerator langGen = mLang.get().createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI);
            // A language-tagged literal passes a null datatype, and the tag comes from the
            // language map's own generator.
            return theValueGeneratorFactory.literalGenerator(theDialect, theDict, aTermString, langGen, null);
        }
        else {
            return theValueGeneratorFactory.literalGenerator(theDialect, theDict, aTermString, null, mType);
        }
    }

    @Override
    public ResourceBuilder toRdf(final RelNode theRelNode, final VegaSqlDialect theDialect) {
        // Uses the field's position to look up its name in the relational node's row type, then
        // quotes it in the target SQL dialect.
        String fieldName = theRelNode.getRowType().getFieldNames().get(mColumn.getField());
        ResourceBuilder builder = new GraphBuilder().bnode()
                .addProperty(R2RMLUtils.RR.column, theDialect.getCalciteDialect().quoteIdentifier(fieldName));
        // The term-type markers are written as rr:termType, and every other type is written as
        // rr:datatype, including xsd:anyURI.
        if (mType == R2RMLUtils.RR.IRI || mType == R2RMLUtils.RR.BlankNode) {
            builder.addProperty(R2RMLUtils.RR.termType, mType);
        } else {
            builder.addProperty(R2RMLUtils.RR.datatype, mType);
        }
        return builder;
    }

    @Override
    public int hashCode() {
        // The class object is part of the hash, so this hash differs from other term map kinds
        // that hash the same fields.
        return Objects.hashCode(ColumnTermMap.class, mColumn, mType, mLang);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof ColumnTermMap) {
            ColumnTermMap aTermMap = (ColumnTermMap) theObj;
            return mColumn.equals(aTermMap.mColumn) &&
                    Objects.equal(mType, aTermMap.mType) &&
                    Objects.equal(mLang, aTermMap.mLang);
        }
        else {
            return false;
        }
    }

    @Override
    public int order() {
        // Rank used by compareOrder; constant term maps use rank 1.
        return 0;
    }

    @Override
    public int compareTo(PrimitiveTermMap o) {
        // A nonzero result from compareOrder decides the order; otherwise the toString forms are
        // compared as text.
        int c = compareOrder(o);
        if (c != 0) {
            return c;
        }
        // compare their string representation
        return toString().compareTo(o.toString());
    }

    private static class ColumnGenerator implements ValueGenerator.StringGenerator {
        private final String baseIRI;
        private final int column;

        public ColumnGenerator(String baseIRI, int column) {
            this.baseIRI = baseIRI;
            this.column = column;
        }

        @Override
        public String generate(ResultSet resultSet) throws SQLException {
            String value = resultSet.getString(column);
            return value == null ? null :
                    baseIRI != null && !value.contains(":") ? baseIRI + value : value;
        }

        @Override
        public int column() {
            return column;
        }

        @Override
        public String toString() {
            return "{" + column + "}";
        }
    }
}

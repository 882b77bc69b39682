/*
 * Builds an RDF term per row from two columns, one holding the ordinal of a Datatype and one
 * holding the lexical value. Comparisons, field constraints and SQL translation look only at the
 * value field, and the type field is read only when values are generated. The nested generator
 * reads the value, then the type, from the current ResultSet row. It returns an IRI when the type
 * is ANYURI and a typed literal otherwise, and its long variant stores that term in the mapping
 * dictionary.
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
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.calcite.rex.RexNode;

public class VarTypeTermMap implements TermMap {

    private final FieldRef mTypeField;

    private final FieldRef mValueField;

    public VarTypeTermMap(FieldRef type, FieldRef value) {
        this.mTypeField = type;
        this.mValueField = value;
    }

    public FieldRef getTypeField() {
        return mTypeField;
    }

    public FieldRef getValueField() {
        return mValueField;
    }

    @Override
    public IRI getDataType() {
        //datatype of the variable column depends on the instance!
        return null;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // The type field comes before the value field, and each call returns a new list.
        return Lists.newArrayList(mTypeField, mValueField);
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        // Only the value field is constrained against the constant; the type field takes no part
        // in the match.
        return fieldConstraints.addConstantEquality(mValueField, theValue);
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {

        // Column-like maps give a field-to-field equality and constants give a constant equality.
        // Any other map falls through to an opaque equality built from its SQL expression.
        if (other instanceof VarTypeTermMap) {
            VarTypeTermMap otherVarType = (VarTypeTermMap) other;
            return fieldConstraints.addFieldEquality(mValueField, otherVarType.getValueField());
        }
        else if (other instanceof ColumnTermMap) {
            ColumnTermMap otherCol = (ColumnTermMap) other;
            return fieldConstraints.addFieldEquality(mValueField, otherCol.getColumn());
        }
        else if (other instanceof ConstantTermMap) {
            return fieldConstraints.addConstantEquality(mValueField, ((ConstantTermMap) other).getConstant());
        }
        else {
            return fieldConstraints.addOpaqueConstraint(theRelBldCtx.mRelBuilder.equals(mValueField, other.toSql(theRelBldCtx)));
        }
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        // The SQL form is the value field alone, so filters and joins built from it never see the
        // type column.
        return mValueField;
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGeneratorFactory theValueGeneratorFactory, boolean thePercentEncode, String theBaseIRI) {
        // Each field is wrapped in a ColumnTermMap to reuse its string generator. The dialect, the
        // generator factory and the percent-encode flag are not used here.
        return new VarTypeValueGenerator(theDict,
                                         new ColumnTermMap(mTypeField).createStringGenerator(theBaseIRI),
                                         new ColumnTermMap(mValueField).createStringGenerator(theBaseIRI)
        );
    }

    @Override
    public TermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        return new VarTypeTermMap(f.apply(mTypeField), f.apply(mValueField));
    }

    /**
     * The R2RML term types for IRIs and blank nodes both map to ANYURI, and any other IRI is
     * treated as a datatype IRI. Because generateValue turns ANYURI into an IRI, a blank-node type
     * column also yields IRIs.
     */
    public static Datatype typeOf(IRI type) {

        if (type.equals(R2RMLUtils.RR.IRI) || type.equals(R2RMLUtils.RR.BlankNode)) {
            return Datatype.ANYURI;
        }
        else {
            return Datatype.of(type);
        }
    }

    @Override
    public String toString() {
        return "VARTYPE(type={" + this.mTypeField + "}, value={" + this.mValueField + "})";
    }

    @Override
    public int hashCode() {
        // The class is mixed into the hash, and equality compares both fields, so the two methods
        // agree.
        return Objects.hashCode(VarTypeTermMap.class, mTypeField, mValueField);
    }

    @Override
    public boolean equals(Object theObj) {

        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (theObj instanceof VarTypeTermMap) {
            VarTypeTermMap other = (VarTypeTermMap) theObj;
            return mTypeField.equals(other.mTypeField) && mValueField.equals(other.mValueField);
        }

        return false;
    }

    /**
     * Turns one result row into a term, either as a Value or as a dictionary id.
     */
    private static class VarTypeValueGenerator implements ValueGenerator {

        private MappingDictionary mDict;

        private StringGenerator mTypeGen;

        private StringGenerator mValueGen;

        public VarTypeValueGenerator(MappingDictionary theDict, StringGenerator theTypeGen, StringGenerator theValueGen) {
            this.mDict = theDict;
            this.mTypeGen = theTypeGen;
            this.mValueGen = theValueGen;
        }

        @Override
        public Value generateValue(ResultSet resultSet) throws SQLException {

            // The value is read first, so a null value returns null without reading the type
            // column. A null type is an error only when a value is present.
            String aValueString = mValueGen.generate(resultSet);

            if (aValueString == null) {
                return null;
            }
            String typeString = mTypeGen.generate(resultSet);

            if (typeString == null) {
                throw new IllegalArgumentException("Type cannot be null");
            }

            try {
                // A non-numeric type string fails in Integer.valueOf, and an ordinal outside
                // Datatype.values() fails the array index. Both are caught below and rethrown as
                // "Unknown type". For example, "3" selects Datatype.values()[3].
                Integer typeId = Integer.valueOf(typeString);

                // the type column holds the ordinal of a Datatype
                Datatype aType = Datatype.values()[typeId];

                // ANYURI rows become IRIs built from the lexical value; every other type gives a
                // literal of that type.
                if (aType == Datatype.ANYURI) {
                    return Values.iri(aValueString);
                }
                else {
                    return Values.literal(aValueString, aType);
                }
            }
            catch (Exception e) {
                throw new IllegalArgumentException("Unknown type: " + typeString, e);
            }
        }

        @Override
        public long generate(ResultSet resultSet) throws SQLException {
            // A row with no value yields 0L and adds nothing to the dictionary; otherwise the id
            // comes from mDict.add.
            Value v = generateValue(resultSet);
            if (v == null) {
                return 0L;
            }

            return mDict.add(v);
        }
    }
}

/*
 * Maps a row to an RDF-star embedded triple by delegating every operation to its three part maps
 * and combining their results. Field refs are concatenated in subject, predicate, object order,
 * and the SQL form is a ROW of the three part expressions in that same order. Unification and
 * constraint comparison are short-circuiting conjunctions over the matching parts, and every
 * comparison shares one constraint builder. Value generation builds the three part generators
 * once, combines their values for each row into a statement, and turns that statement into a
 * dictionary id. Instances are immutable: mapFieldRefs returns a new map, and equality and hashing
 * are structural over the three parts.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * Term map of an embedded triple (RDF-star): its subject, predicate and object each come from a
 * term map of their own, and a row gives the statement they form.
 */
public class StatementTermMap implements PrimitiveTermMap {

    /**
     * Final and set only by the constructor; the constructor accepts null parts without checking,
     * and no method here guards against them.
     */
    private final PrimitiveTermMap mSubject;
    private final PrimitiveTermMap mPredicate;
    private final PrimitiveTermMap mObject;

    public StatementTermMap(PrimitiveTermMap theSubject, PrimitiveTermMap thePredicate, PrimitiveTermMap theObject) {
        mSubject = theSubject;
        mPredicate = thePredicate;
        mObject = theObject;
    }

    public PrimitiveTermMap getSubjectTermMap() {
        return mSubject;
    }

    public PrimitiveTermMap getPredicateTermMap() {
        return mPredicate;
    }

    public PrimitiveTermMap getObjectTermMap() {
        return mObject;
    }

    @Override
    public TermMapType getType() {
        return TermMapType.STATEMENT;
    }

    @Override
    public IRI getDataType() {
        // A fixed datatype constant, the same whatever the three part maps are.
        return R2RMLUtils.RR.Statement;
    }

    @Override
    public boolean isLiteral() {
        return false;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // Duplicates are kept, so a field read by two parts appears twice; the list is immutable.
        return ImmutableList.<FieldRef>builder()
                            .addAll(mSubject.getFieldRefs())
                            .addAll(mPredicate.getFieldRefs())
                            .addAll(mObject.getFieldRefs())
                            .build();
    }

    @Override
    public boolean unifies(Value theValue) {
        // Any value that is not an embedded statement can never come from this map.
        if (!(theValue instanceof Statement)) {
            return false;
        }
        Statement aStmt = (Statement) theValue;
        // Each part is checked against its own component, and && stops at the first part that
        // fails.
        return mSubject.unifies(aStmt.subject()) && mPredicate.unifies(aStmt.predicate()) && mObject.unifies(aStmt.object());
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        // A non-statement value fails before any constraint is added.
        if (!(theValue instanceof Statement)) {
            return false;
        }
        Statement aStmt = (Statement) theValue;
        // each part adds its own constraints; the first part that can't match ends the comparison
        return mSubject.compareTo(theRelBldCtx, aStmt.subject(), fieldConstraints)
               && mPredicate.compareTo(theRelBldCtx, aStmt.predicate(), fieldConstraints)
               && mObject.compareTo(theRelBldCtx, aStmt.object(), fieldConstraints);
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
        if (other instanceof StatementTermMap) {
            StatementTermMap aOther = (StatementTermMap) other;
            // Parts are paired by position (subject with subject and so on), and all three share
            // the one constraint builder.
            return mSubject.compareTo(theRelBldCtx, aOther.mSubject, fieldConstraints)
                   && mPredicate.compareTo(theRelBldCtx, aOther.mPredicate, fieldConstraints)
                   && mObject.compareTo(theRelBldCtx, aOther.mObject, fieldConstraints);
        }
        if (other instanceof ConstantTermMap) {
            // A constant goes through the value overload, so a constant that is not a statement
            // yields false there.
            return compareTo(theRelBldCtx, ((ConstantTermMap) other).getConstant(), fieldConstraints);
        }
        // columns, templates and other maps never give an embedded triple
        return false;
    }

    /**
     * A row of the three parts' expressions.
     */
    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        // The argument order matches getFieldRefs, so the ROW fields line up with the field refs.
        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.ROW, mSubject.toSql(theRelBldCtx),
                                             mPredicate.toSql(theRelBldCtx), mObject.toSql(theRelBldCtx));
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGeneratorFactory theValueGeneratorFactory,
                                               boolean thePercentEncode, String theBaseIRI) {
        // The three generators are created once per map and reused for every row.
        final ValueGenerator aSubj = mSubject.createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI);
        final ValueGenerator aPred = mPredicate.createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI);
        final ValueGenerator aObj = mObject.createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI);

        return new ValueGenerator() {
            @Override
            public Value generateValue(RelResult resultSet) throws SQLException {
                // All three parts are generated before any check, so each part's generator runs on
                // every row even when an earlier part is missing.
                Value s = aSubj.generateValue(resultSet);
                Value p = aPred.generateValue(resultSet);
                Value o = aObj.generateValue(resultSet);
                // a null part (a null column) gives no statement
                if (!(s instanceof Resource) || !(p instanceof IRI) || o == null) {
                    // This also covers non-null values of the wrong kind, such as a literal
                    // subject or a non-IRI predicate, which return null instead of failing a cast.
                    return null;
                }
                return Values.statement((Resource) s, (IRI) p, o);
            }

            @Override
            public long generate(RelResult resultSet) throws SQLException {
                // This reuses generateValue, so the same missing-part rules apply, and a present
                // statement becomes whatever id theDict.add returns for it.
                Value aStmt = generateValue(resultSet);
                // 0 marks a missing value, as in the other generators
                return aStmt == null ? 0 : theDict.add(aStmt);
            }

            @Override
            public String toString() {
                // The debug form nests each part generator's own string form between << and >>.
                return "<<" + aSubj + " " + aPred + " " + aObj + ">>";
            }
        };
    }

    @Override
    public StatementTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // f is applied through each part's mapFieldRefs, and this map is left unchanged.
        return new StatementTermMap(mSubject.mapFieldRefs(f), mPredicate.mapFieldRefs(f), mObject.mapFieldRefs(f));
    }

    @Override
    public Enum order() {
        return Implementations.STATEMENT;
    }

    @Override
    public int compareTo(PrimitiveTermMap o) {
        // The implementation order from order() ranks different kinds of term maps first; the
        // string form decides only when that gives 0.
        int c = compareOrder(o);
        if (c != 0) {
            return c;
        }
        // toString starts with STATEMENT( followed by the subject, so two statement maps sort
        // first by their subjects' string forms, then by predicate and object.
        return toString().compareTo(o.toString());
    }

    @Override
    public String toString() {
        return String.format("STATEMENT(%s %s %s)", mSubject, mPredicate, mObject);
    }

    @Override
    public int hashCode() {
        // The class is included in the hash, and equal maps have equal parts, so the hash agrees
        // with equals.
        return Objects.hashCode(StatementTermMap.class, mSubject, mPredicate, mObject);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (!(theObj instanceof StatementTermMap)) {
            return false;
        }
        StatementTermMap aOther = (StatementTermMap) theObj;
        // Position matters here, so a map with its subject and object swapped is not equal to the
        // original.
        return mSubject.equals(aOther.mSubject) && mPredicate.equals(aOther.mPredicate) && mObject.equals(aOther.mObject);
    }
}

/*
 * Describes an RDF term that is the same fixed IRI, blank node or literal on every row. Its type
 * is derived from the value's kind. Matching is a yes/no check that adds no field constraints.
 * When the other side is a column or template map, compareTo passes the constant to that map so
 * that it records constraints. Its value generator puts the constant into the mapping dictionary
 * once and then returns that id without reading the result set.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.google.common.base.Objects;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

public class ConstantTermMap implements PrimitiveTermMap {

    /**
     * Expected to be an IRI, a BNode or a Literal; any other value kind fails the Literal cast in
     * getDataType.
     */
    private final Value mConstant;

    public ConstantTermMap(Value theConstant) {
        mConstant = theConstant;
    }

    public Value getConstant() {
        return mConstant;
    }

    @Override
    public String toString() {
        // Any bracketed XSD datatype IRI in the printed value is shortened, so the XSD int IRI in
        // angle brackets becomes "xsd:int".
        return String.format("CONSTANT(%s)", mConstant.toString().replaceAll(
                "<http://www.w3.org/2001/XMLSchema#(\\w+)>", "xsd:$1"));
    }

    @Override
    public TermMapType getType() {
        return TermMapType.CONSTANT;
    }

    @Override
    public IRI getDataType() {
        if (mConstant instanceof IRI) {
            // IRIs and blank nodes report the R2RML term-type markers, and literals report their
            // own datatype IRI.
            return R2RMLUtils.RR.IRI;
        }
        else if (mConstant instanceof BNode) {
            return R2RMLUtils.RR.BlankNode;
        }
        else {
            return ((Literal) mConstant).datatypeIRI();
        }
    }

    @Override
    public boolean unifies(final Value val) {
        if (getDataType() == R2RMLUtils.RR.IRI) {
            if (!(val instanceof IRI)) {
                return false; // rr:IRI only unifies with IRIs
            }
        } else {
            if (val instanceof IRI) {
                return false; // valid datatype but value is an IRI
            }
        }
        // Two literals are matched with LiteralComparator.EXTENDED using EQ instead of equals, and
        // only a true result counts as a match. All other pairs fall back to equals.
        if (isLiteral() && val instanceof Literal) {
            return LiteralComparator.EXTENDED.compare((Literal) mConstant, (Literal) val, Compare.Op.EQ).isTrue();
        }

        return mConstant.equals(val);
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        // Field constraints are never added here, because a constant needs no SQL condition to
        // match.
        return unifies(theValue);
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
        if (other instanceof ConstantTermMap) {
            return compareTo(theRelBldCtx, ((ConstantTermMap) other).getConstant(), fieldConstraints);
        }
        // delegate to Column/TemplateTermMap
        return other.compareTo(theRelBldCtx, mConstant, fieldConstraints);
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        return RelUtil.valueToRexLiteral(theRelBldCtx, mConstant);
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict,
                                               ValueGeneratorFactory theValueGeneratorFactory,
                                               boolean thePercentEncode, String theBaseIRI) {
        // The dictionary lookup happens once, when the generator is created; each later row
        // returns this id and the constant itself.
        long id = theDict.add(mConstant);
        return new ValueGenerator() {
            @Override
            public Value generateValue(ResultSet resultSet) throws SQLException {
                return mConstant;
            }

            @Override
            public long generate(ResultSet resultSet) throws SQLException {
                return id;
            }

            @Override
            public String toString() {
                return Value.lex(mConstant);
            }
        };
    }

    @Override
    public ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
        // Written as an R2RML rr:constant on a new blank node.
        return new GraphBuilder().bnode().addProperty(R2RMLUtils.RR.constant, mConstant);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ConstantTermMap.class, mConstant);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof ConstantTermMap) {
            ConstantTermMap aTermMap = (ConstantTermMap) theObj;
            return mConstant.equals(aTermMap.mConstant);
        }
        else {
            return false;
        }
    }

    @Override
    public int order() {
        // Ranks constants after column term maps, which use 0.
        return 1;
    }

    @Override
    public int compareTo(PrimitiveTermMap o) {
        // Ties on compareOrder are broken by comparing the toString forms as text.
        int c = compareOrder(o);
        if (c != 0) {
            return c;
        }
        // compare their string representation
        return toString().compareTo(o.toString());
    }
}

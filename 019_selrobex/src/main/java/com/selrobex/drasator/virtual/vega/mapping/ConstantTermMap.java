/*
 * Maps every row to one fixed RDF value, which may be an IRI, a blank node or a literal, and never
 * refers to any field. Matching checks only the term kind and value equality and records no
 * constraints. Comparing against a non-constant map is handed to that map with this constant. The
 * value generator registers the constant in the dictionary once and returns the same id and value
 * for every row.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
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

import java.sql.SQLException;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

public class ConstantTermMap implements PrimitiveTermMap {

  /**
   * getDataType casts anything that is neither an IRI nor a blank node to Literal.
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
    // XML Schema datatype IRIs are shortened, so a datatype written as the XMLSchema#int IRI in
    // angle brackets prints as xsd:int.
    return String.format("CONSTANT(%s)", mConstant.toString().replaceAll("<http://www.w3.org/2001/XMLSchema#(\\w+)>", "xsd:$1"));
  }

  @Override
  public TermMap.TermMapType getType() {
    return TermMap.TermMapType.CONSTANT;
  }

  @Override
  public ConstantTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
    // There are no field references to rewrite, so the same instance is returned.
    return this;
  }

  @Override
  public IRI getDataType() {
    if (mConstant instanceof IRI) {
      return R2RMLUtils.RR.IRI;
    }
    else if (mConstant instanceof BNode) {
      return R2RMLUtils.RR.BlankNode;
    }
    return ((Literal) mConstant).datatypeIRI();
  }

  @Override
  public boolean unifies(Value val) {
    // The term kind must agree first: an IRI constant accepts only IRIs, and any other constant
    // rejects them.
    if (getDataType() == R2RMLUtils.RR.IRI) {
      if (!(val instanceof IRI)) {
        return false;
      }
    }
    else {
      if (val instanceof IRI) {
        return false;
      }
    }
    // Two literals are compared with LiteralComparator.EXTENDED equality instead of equals. Any
    // other pair, for example two blank nodes, falls back to equals.
    if (isLiteral() && val instanceof Literal) {
      return LiteralComparator.EXTENDED.compare((Literal) mConstant, (Literal) val, Compare.Op.EQ).isTrue();
    }
    return mConstant.equals(val);
  }

  @Override
  public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
    // A constant adds no constraints; the result is a fixed yes or no.
    return unifies(theValue);
  }

  @Override
  public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
    if (other instanceof ConstantTermMap) {
      return compareTo(theRelBldCtx, ((ConstantTermMap) other).getConstant(), fieldConstraints);
    }

    // A non-constant map is asked to compare itself with this constant, so a ColumnTermMap records
    // column = constant.
    return other.compareTo(theRelBldCtx, mConstant, fieldConstraints);
  }

  /** {@inheritDoc} */
  @Override
  public RexNode toSql(RelBuilderContext theRelBldCtx) {
    // The constant becomes a SQL literal through RelUtil.valueToRexLiteral.
    return RelUtil.valueToRexLiteral(theRelBldCtx, mConstant);
  }

  @Override
  public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGeneratorFactory theValueGeneratorFactory, boolean thePercentEncode, String theBaseIRI) {
    // The dictionary id is computed once when the generator is created, not per row, and every row
    // yields the same id and value.
    final long id = theDict.add(mConstant);

    return new ValueGenerator() {
      @Override
      public Value generateValue(RelResult resultSet) throws SQLException {
        return mConstant;
      }

      @Override
      public long generate(RelResult resultSet) throws SQLException {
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
    return new GraphBuilder().bnode().addProperty(R2RMLUtils.RR.constant, mConstant);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(ConstantTermMap.class, mConstant);
  }

  @Override
  public boolean equals(Object theObj) {
    if (theObj == this) {
      return true;
    }

    if (theObj == null) {
      return false;
    }

    if (theObj instanceof ConstantTermMap) {
      ConstantTermMap termMap = (ConstantTermMap) theObj;

      return mConstant.equals(termMap.mConstant);
    }

    return false;
  }

  @Override
  public Enum order() {
    return Implementations.CONSTANT;
  }

  @Override
  public int compareTo(PrimitiveTermMap o) {
    // Ordered first by implementation kind and then by toString text.
    int c = compareOrder(o);
    if (c != 0) {
      return c;
    }
    return toString().compareTo(o.toString());
  }

}

/*
 * Maps one column of a relational query's result rows to an RDF term, which can be an IRI, a blank
 * node, a typed literal or a language-tagged literal. The kind is held in an IRI type plus an
 * optional term map that supplies the language. The two compareTo methods match the column against
 * query values or other term maps by recording equalities in a FieldConstraints builder.
 * createValueGenerator reads the column from result rows, and toRdf writes the mapping back out as
 * an R2RML-style description. Equality and hashing rest on column, type and language, and ordering
 * falls back to toString.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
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
import com.drasator.stark.vocabs.RDF;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;

public class ColumnTermMap implements PrimitiveTermMap {

  /**
   * Reference to the mapped field of the relational row; its field index picks the column for
   * value generation and for toRdf.
   */
  private final FieldRef mColumn;
  /**
   * Either a datatype IRI or one of the markers R2RMLUtils.RR.IRI and R2RMLUtils.RR.BlankNode,
   * which select the term kind instead of a datatype.
   */
  private final IRI mType;
  /**
   * Empty unless the column holds language-tagged literals; the optional itself is never null
   * because the constructor checks it.
   */
  private final Optional<TermMap> mLang;

  /**
   * Without a type the column yields plain xsd:string literals with no language.
   */
  public ColumnTermMap(FieldRef theColumn) {
    this(theColumn, Datatype.STRING.iri());
  }

  public ColumnTermMap(FieldRef theColumn, IRI theType) {
    this(theColumn, theType, Optional.<TermMap>empty());
  }

  /**
   * checkNotNull throws NullPointerException for any null argument, so an absent language must be
   * passed as Optional.empty().
   */
  public ColumnTermMap(FieldRef theColumn, IRI theType, Optional<TermMap> theLang) {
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
    StringBuilder result = new StringBuilder();
    // Blank-node columns print with a leading "_:", for example _:COLUMN(...)^^<...>.
    if (mType.equals(R2RMLUtils.RR.BlankNode)) {
      result.append("_:");
    }

    result.append(String.format("COLUMN(%s)", mColumn));

    if (mLang.isPresent()) {
      // Need a special check here to remove @"..."^^xsd:string => @"..."
      String langTmString = mLang.get().toString();
      // Only the first occurrence of the suffix is cut out; the language map's own string is
      // otherwise kept as it is.
      int i = langTmString.indexOf("^^xsd:string");
      langTmString = i >= 0
          ? langTmString.substring(0, i) + langTmString.substring(i + "^^xsd:string".length())
          : langTmString;

      result.append("@").append(langTmString);
    }
    else {
      String typeString = mType.toString();
      // XML Schema datatypes are shortened to the xsd: prefix, so an integer column prints as
      // COLUMN(...)^^xsd:integer; any other type IRI is wrapped in angle brackets.
      if (typeString.contains("http://www.w3.org/2001/XMLSchema#")) {
        typeString = typeString.replaceAll("http://www.w3.org/2001/XMLSchema#", "xsd:");
      }
      else {
        typeString = String.format("<%s>", typeString);
      }
      result.append("^^").append(typeString);
    }

    return result.toString();
  }

  @Override
  public TermMap.TermMapType getType() {
    return TermMap.TermMapType.COLUMN;
  }

  @Override
  public List<FieldRef> getFieldRefs() {
    // A fresh list holding the column first, followed by the language map's references, so callers
    // may change it.
    List<FieldRef> fieldNames = Lists.newArrayList(mColumn);
    mLang.ifPresent(tm -> fieldNames.addAll(tm.getFieldRefs()));
    return fieldNames;
  }

  @Override
  public IRI getDataType() {
    return mType;
  }

  @Override
  public boolean unifies(Value val) {
    if (getDataType() == R2RMLUtils.RR.IRI) {
      return val instanceof IRI;
    }
    if (val instanceof IRI) {
      return false;
    }

    if (mLang.isPresent()) {
      return val instanceof Literal && ((Literal) val).datatype() == Datatype.LANG_STRING;
    }

    return !(val instanceof Literal) || ((Literal) val).datatype() != Datatype.LANG_STRING;
  }

  @Override
  public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
    if (!unifies(theValue)) {
      return false;
    }
    // A literal of another datatype is another term than each of the column's: the column is not compared with it
    if (theValue instanceof Literal && !mLang.isPresent() && !((Literal) theValue).datatypeIRI().equals(mType)) {
      return false;
    }
    if (mLang.isPresent() && theValue instanceof Literal) {
      // A literal with no language tag skips the language check and is constrained on the column
      // alone.
      String valueLang = ((Literal) theValue).lang().orElse(null);
      // The tag is compared as a plain literal, so a column-backed language map adds its own
      // equality constraint to the same builder.
      if (valueLang != null && !mLang.get().compareTo(theRelBldCtx, Values.literal(valueLang), fieldConstraints)) {
        return false;
      }
    }

    // The result is whatever the builder reports when it adds column = value.
    return fieldConstraints.addConstantEquality(mColumn, theValue);
  }

  @Override
  public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
    // Incompatible datatypes fail before any constraint is recorded.
    if (!ExprToRexNode.areDataTypesCompatible(getDataType(), other.getDataType())) {
      return false;
    }

    // Both maps must have a language or neither must. When both do, their language maps are
    // compared first, and then the two columns are equated.
    if (other instanceof ColumnTermMap) {
      ColumnTermMap otherColumnTm = (ColumnTermMap) other;

      // check lang's match
      if (mLang.isPresent()) {
        if (!otherColumnTm.mLang.isPresent()) {
          return false;
        }
        if (!mLang.get().compareTo(theRelBldCtx, otherColumnTm.mLang.get(), fieldConstraints)) {
          return false;
        }
      }
      else if (otherColumnTm.mLang.isPresent()) {
        return false;
      }

      return fieldConstraints.addFieldEquality(otherColumnTm.mColumn, mColumn);
    }
    else if (other instanceof ConstantTermMap) {
      return fieldConstraints.addConstantEquality(mColumn, ((ConstantTermMap) other).getConstant());
    }
    else if (theRelBldCtx.isPresent()) {
      // fallback -- compare as a constraint
      return fieldConstraints.addConstraint(theRelBldCtx.get(), theRelBldCtx.get().mRelBuilder.equals(mColumn, other.toSql(theRelBldCtx.get())));
    }
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public FieldRef toSql(RelBuilderContext theRelBldCtx) {
    // A column needs no expression: the field reference itself is the SQL operand.
    return mColumn;
  }

  ValueGenerator.StringGenerator createStringGenerator(String theBaseIRI) {
    // Field indexes start at 0 and result-set columns at 1, so field 0 is read as column 1.
    // Literal maps pass a null base IRI, so their values are never prefixed.
    return new ColumnGenerator(isLiteral() ? null : theBaseIRI, 1 + mColumn.getField());
  }

  @Override
  public PrimitiveTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
    // The function is applied to the column and, recursively, to the language map. The type is
    // kept and a new instance is returned.
    return new ColumnTermMap(f.apply(mColumn), mType, mLang.map(l -> l.mapFieldRefs(f)));
  }

  @Override
  public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGeneratorFactory theValueGeneratorFactory, boolean thePercentEncode, String theBaseIRI) {

    ValueGenerator.StringGenerator termString = createStringGenerator(theBaseIRI);

    // The type markers choose IRI or blank-node generators.
    if (mType == R2RMLUtils.RR.IRI) {
      return theValueGeneratorFactory.iriGenerator(theDict, termString);
    }
    if (mType == R2RMLUtils.RR.BlankNode) {
      return theValueGeneratorFactory.bNodeGenerator(theDict, termString);
    }
    // A language generator is used only when the type is also RDF.LANG_STRING; a language map with
    // any other type falls to the typed-literal branch and is ignored there.
    if (mLang.isPresent() && mType.equals(RDF.LANG_STRING)) {
      ValueGenerator langGen = mLang.get().createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI);
      return theValueGeneratorFactory.literalGenerator(theDialect, theDict, termString, langGen, null);
    }
    else {
      return theValueGeneratorFactory.literalGenerator(theDialect, theDict, termString, null, mType);
    }
  }

  @Override
  public ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
    // The column's name is looked up in the relation's row type by field index and quoted for the
    // dialect.
    List<String> fieldNames = theRelNode.getRowType().getFieldNames();
    String fieldName = fieldNames.get(mColumn.getField());
    ResourceBuilder builder = new GraphBuilder().bnode().addProperty(R2RMLUtils.RR.column, theDialect.getCalciteDialect().quoteIdentifier(fieldName));
    // The kind markers are written as termType; any other type is written as datatype.
    if (mType == R2RMLUtils.RR.IRI || mType == R2RMLUtils.RR.BlankNode) {
      builder.addProperty(R2RMLUtils.RR.termType, mType);
    }
    else {
      builder.addProperty(R2RMLUtils.RR.datatype, mType);
    }
    if (mLang.isPresent()) {
      TermMap langTm = mLang.get();
      // A constant language must be a literal, or checkArgument throws IllegalArgumentException,
      // and its label is written. A column language is written as its quoted name inside braces.
      // Any other language map kind throws.
      switch (langTm.getType()) {
        case CONSTANT:
          Value value = ((ConstantTermMap) langTm).getConstant();
          Preconditions.checkArgument(value instanceof Literal, "language tag must be an RDF literal");
          builder.addProperty(R2RMLUtils.RR.language, ((Literal) value).label());
          break;
        case COLUMN:
          String langFieldName = fieldNames.get(((ColumnTermMap) langTm).mColumn.getField());
          String identifier = theDialect.getCalciteDialect().quoteIdentifier(langFieldName);
          builder.addProperty(R2RMLUtils.RR.language, "{" + identifier + "}");
          break;
        default:
          throw new IllegalArgumentException("Unsupported language TermMap type: " + langTm.getType());
      }
    }
    return builder;
  }

  @Override
  public int hashCode() {
    // The class is hashed along with the fields, so a different implementation with equal parts
    // gets a different hash.
    return Objects.hashCode(ColumnTermMap.class, mColumn, mType, mLang);
  }

  @Override
  public boolean equals(Object theObj) {
    if (theObj == this) {
      return true;
    }

    if (theObj == null) {
      return false;
    }

    if (theObj instanceof ColumnTermMap) {
      ColumnTermMap termMap = (ColumnTermMap) theObj;

      return mColumn.equals(termMap.mColumn)
          && Objects.equal(mType, termMap.mType)
          && Objects.equal(mLang, termMap.mLang);
    }

    return false;
  }

  @Override
  public Enum order() {
    return Implementations.COLUMN;
  }

  @Override
  public int compareTo(PrimitiveTermMap o) {
    // Maps of different implementations are ordered by compareOrder; maps of the same
    // implementation are ordered by their toString forms.
    int c = compareOrder(o);
    if (c != 0) {
      return c;
    }
    return toString().compareTo(o.toString());
  }

  /**
   * Reads the value as a string from its 1-based column on each call to generate.
   */
  private static class ColumnGenerator implements ValueGenerator.StringGenerator {
    private final String baseIRI;
    private final int column;

    public ColumnGenerator(String baseIRI, int column) {
      this.baseIRI = baseIRI;
      this.column = column;
    }

    @Override
    public String generate(RelResult resultSet) throws SQLException {
      final String value = resultSet.getString(column);
      // The base IRI is prepended only when there is one and the value has no colon. With base
      // "b/", "42" becomes "b/42", "x:y" stays unchanged and null stays null.
      return value == null || baseIRI == null || value.contains(":") ? value : baseIRI + value;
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

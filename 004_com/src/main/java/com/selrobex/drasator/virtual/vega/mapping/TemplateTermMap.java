/*
 * Maps a template string with {name} placeholders to an RDF term, resolving each placeholder name
 * to a FieldRef through a supplied function. The one template is put to several uses. UriTemplate
 * matches a concrete value and yields per-variable strings that become constant-equality
 * constraints, and two templates unify by pairing their placeholders when every literal segment
 * agrees. toSql builds a CONCAT of segments and varchar-cast fields, createValueGenerator fills
 * the segments from result-set columns, and toRdf writes the template back as an R2RML
 * description. The type IRI selects an IRI, a blank node or a literal of that datatype.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.api.DrasatorMappingVocabulary;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.SparqlToSqlFunctionMapping;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import eu.raltefen.api.mapping.impl.TemplateImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a mapping from a template string, whose {@code {...}} placeholders are filled with the
 * string values of fields, to an RDF term (an IRI, a blank node or a literal).
 */
public class TemplateTermMap implements PrimitiveTermMap {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateTermMap.class);

    /**
     * Raw template text; each method that needs segments or column names parses it again into a
     * new TemplateImpl instead of caching the result.
     */
    private final String mTemplateString;

    /**
     * When true, materialization ignores the template and emits one fresh blank node per result
     * row.
     */
    private final boolean mDirectGraphBnode;

    /**
     * RR.IRI, RR.BlankNode, or otherwise the datatype of a literal result.
     */
    private final IRI mType;

    /**
     * Parsed form used only for matching values against the template; it receives the same
     * percent-decode flag as this map.
     */
    private final UriTemplate mUriTemplate;

    private final boolean mUsePercentDecode;

    /**
     * Resolves a placeholder name to the field it reads; mapFieldRefs composes further functions
     * onto it.
     */
    private final Function<String, FieldRef> mFieldRefMap;

    public TemplateTermMap(String templateString, Function<String, FieldRef> fieldRefMap, IRI theType,
            boolean theUsePercentDecode, boolean theDirectGraphBnode) {
        this.mTemplateString = templateString;
        this.mFieldRefMap = fieldRefMap;
        this.mType = theType;
        this.mDirectGraphBnode = theDirectGraphBnode;
        this.mUsePercentDecode = theUsePercentDecode;
        this.mUriTemplate = new UriTemplate(templateString, false, theUsePercentDecode);
if (LOGGER.isDebugEnabled()) {
	// resolves every template variable, failing early on unknown fields
	getFieldRefs();
}
    }

    public TemplateImpl getTemplate() {
        return new TemplateImpl(this.mTemplateString);
    }

    @Override
public IRI getDataType() {
        return this.mType;
    }

    @Override
    public boolean unifies(Value val) {
        boolean vCheck = true;
        // IRI-typed maps accept only IRI values, while blank-node and literal maps reject IRIs;
        // the lexical form must then fit the template, e.g. template "item/{id}" accepts
        // "item/42".
        if (getDataType() == RR.IRI) {
            if (!(val instanceof IRI)) {
                vCheck = false;
            }
        } else { // BNode or Literal
            if (val instanceof IRI) {
                vCheck = false;
            }
        }

        return vCheck && mUriTemplate.matches(Value.lex(val));
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue,
            FieldConstraints.Builder fieldConstraints) {
        if (!unifies(theValue)) {
            return false;
        }
        // Each variable binding becomes an equality between its field and a string literal;
        // noneMatch stops at the first constraint the builder rejects, so later bindings are not
        // added. A failed match yields false.
        return compareTo(theValue).map(u -> u.entrySet().stream()
                .map(e -> fieldConstraints.addConstantEquality(e.getKey(),
                        Values.literal(e.getValue())))
                .noneMatch(Predicate.isEqual(false))
        ).orElse(false);
    }

    public Optional<Map<FieldRef, String>> compareTo(Value theValue) {
        // Converts UriTemplate's name-to-string bindings into field-to-string bindings by
        // resolving each key; the result is empty when the lexical form does not fit the template.
        return mUriTemplate.match(Value.lex(theValue))
                .map(u -> u.entrySet().stream()
                .map(Functional.mapEntryBiFunction((k, v) -> Pair.create(mFieldRefMap.apply(k), v))).collect(Pair.toMap()));
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other,
            FieldConstraints.Builder fieldConstraints) {
        // Incompatible datatypes can never unify, so no constraints are added.
        if (!ExprToRexNode.areDataTypesCompatible(getDataType(), other.getDataType())) {
            return false;
        }
        if (other instanceof TemplateTermMap) {
            TemplateTermMap otherTm = (TemplateTermMap) other;
            List<Pair<FieldRef, FieldRef>> pairs = getCorrespondingTemplateFields(otherTm);
            if (pairs == null) {
                return false;
            }
            pairs.forEach(p -> fieldConstraints.addFieldEquality(p.first, p.second));

            return true;
        } else if (other instanceof ConstantTermMap) {
            return compareTo(theRelBldCtx, ((ConstantTermMap) other).getConstant(), fieldConstraints);
        } else {
            // For any other kind of term map, the decision and the constraints are left to that
            // map, with this one as its argument.
            return other.compareTo(theRelBldCtx, this, fieldConstraints);
        }
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        // Produces CONCAT(seg0, field0, seg1, field1, ..., tail); for "a{x}b{y}c" the operands are
        // 'a', x as varchar, 'b', y as varchar, 'c'.
        List<RexNode> aConcat = new ArrayList<>();
        TemplateImpl t = new TemplateImpl(this.mTemplateString);
        for (int i = 0; i < t.getColumnNames().size(); i++) {
            aConcat.add(theRelBldCtx.mRelBuilder.literal(t.getStringSegment(i)));
            aConcat.add(theRelBldCtx.getDialect().castToVarchar(theRelBldCtx.mRelBuilder,
                    this.mFieldRefMap.apply(t.getColumnName(i))));
        }
        // The trailing constant segment is added only when the template does not end with a
        // placeholder.
        if (!this.mTemplateString.endsWith("}")) {
            aConcat.add(theRelBldCtx.mRelBuilder.literal(t.getStringSegment(t.getColumnNames().size())));
        }
        return SparqlToSqlFunctionMapping.CONCAT_CALL_BUILDER.apply(theRelBldCtx, aConcat);
    }

    /**
     * Returns arity+1 constants and arity field names so that they interleave. A template ending
     * in a placeholder gets "" as its last constant, which keeps the length fixed for
     * TemplateGenerator and toString. For example, "a{x}b{y}" gives ["a","b",""] and ["x","y"].
     */
    private Pair<String[], String[]> getConstantsAndFieldNames() {
        final TemplateImpl aTemplate = new TemplateImpl(this.mTemplateString);
        final int aArity = aTemplate.getColumnNames().size();
        final String[] aStrings = new String[aArity + 1];
        final String[] aFields = new String[aArity];

        for (int i = 0; i < aArity; i++) {
            aStrings[i] = aTemplate.getStringSegment(i);
            aFields[i] = aTemplate.getColumnName(i);
        }
        if (aTemplate.toString().endsWith("}")) {
            aStrings[aArity] = "";
        } else {
            aStrings[aArity] = aTemplate.getStringSegment(aArity);
        }
        return Pair.create(aStrings, aFields);
    }

    public ValueGenerator createMaterializationValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict,
            ValueGeneratorFactory theValueGeneratorFactory, boolean thePercentEncode, String theBaseIRI) {
        // Per-row blank-node mode: the string generator always yields "", and createValue keeps
        // one node for as long as getRow() reports the same row. Repeated calls for one row
        // therefore share a node.
        if (this.mDirectGraphBnode) {
            return new ValueGenerator.AbstractValueGenerator(theDict, resultSet -> "") {
                int rowNum = -1;
                Value curr;

                @Override
                protected Value createValue(String theStr, ResultSet resultSet) throws SQLException {
                    // rowNum starts at -1 and curr at null, so the first call always creates a
                    // node.
                    if (this.curr == null || this.rowNum != resultSet.getRow()) {
                        this.rowNum = resultSet.getRow();
                        this.curr = Values.bnode();
                    }
                    return this.curr;
                }
            };
        } else {
            // Without per-row blank nodes, materialization is the same as for views.
            return createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI);
        }
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict,
            ValueGeneratorFactory theValueGeneratorFactory, boolean thePercentEncode, String theBaseIRI) {
        // Each placeholder resolves to a zero-based field index.
        final Pair<String[], String[]> constantsAndFields = getConstantsAndFieldNames();
        final String[] aStrings = constantsAndFields.first;
        final Integer[] aFields = Arrays.stream(constantsAndFields.second)
                .map(this.mFieldRefMap)
                .map(FieldRef::getField)
                .toArray(Integer[]::new);

        // Percent-encoding is applied only when the caller asks for it and the term is an IRI or a
        // blank node, never a literal.
        final boolean aPercentEncode = (thePercentEncode && !isLiteral());
        // For example, first segment "item/" with base IRI B becomes B followed by "item/". The
        // array is a new one from getConstantsAndFieldNames, so the change does not touch the
        // stored template.
        if (this.mType == RR.IRI && !aStrings[0].contains(":")) { // relative IRIs are resolved against the base IRI
            aStrings[0] = theBaseIRI + aStrings[0];
        }

        TemplateGenerator aTermString = new TemplateGenerator(aStrings, ArrayUtils.toPrimitive(aFields),
                aPercentEncode);
        // The type picks the factory method; every type other than IRI and BlankNode produces a
        // literal of that datatype.
        if (this.mType == RR.IRI) {
            return theValueGeneratorFactory.iriGenerator(theDict, aTermString);
        } else if (this.mType == RR.BlankNode) {
            return theValueGeneratorFactory.bNodeGenerator(theDict, aTermString);
        } else {
            return theValueGeneratorFactory.literalGenerator(theDialect, theDict, aTermString, null, this.mType);
        }
    }

    @Override
    public PrimitiveTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // The new resolution first resolves a name as before and then applies f. equals ignores
        // the field mapping, so the result equals this map.
        return new TemplateTermMap(this.mTemplateString, f.compose(this.mFieldRefMap), this.mType, this.mUsePercentDecode, this.mDirectGraphBnode);
    }

    @Override
    public TermMapType getType() {
        return TermMapType.TEMPLATE;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // Resolves every template variable in the order UriTemplate reports them; checkNotNull
        // throws NullPointerException as soon as a name has no field.
        return this.mUriTemplate.getVariableNames()
                .stream()
                .map(this.mFieldRefMap)
                .peek(Preconditions::checkNotNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns null when the segment counts, the column counts or any literal segment differ;
     * otherwise pairs the i-th field of each template, e.g. "a/{x}/b" with "a/{y}/b" gives [(x,
     * y)].
     */
    public List<Pair<FieldRef, FieldRef>> getCorrespondingTemplateFields(TemplateTermMap tm2) {
        List<Pair<FieldRef, FieldRef>> aFieldPairs = new ArrayList<>();
        TemplateImpl t1 = getTemplate();
        TemplateImpl t2 = tm2.getTemplate();

        if (t1.getStringSegments().size() != t2.getStringSegments().size()) {
            return null;
        }
        if (t1.getColumnNames().size() != t2.getColumnNames().size()) {
            return null;
        }
        int numStr = t1.getStringSegments().size();
        int numCol = t1.getColumnNames().size();
        // The loop runs over the string segments so that the trailing segment is compared too, and
        // pairs columns only while i is below the column count.
        for (int i = 0; i < numStr; i++) {
            if (!t1.getStringSegment(i).equals(t2.getStringSegment(i))) {
                return null;
            }
            if (i < numCol) {
                aFieldPairs.add(Pair.create(this.mFieldRefMap.apply(t1.getColumnName(i)),
                        tm2.mFieldRefMap.apply(t2.getColumnName(i))));
            }
        }
        return aFieldPairs;
    }

    @Override
    public ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
        StringBuilder mappingTemplateString = new StringBuilder();
        final TemplateImpl t = new TemplateImpl(this.mTemplateString);
        // Uses the field index to look up the current column name in theRelNode's row type, so the
        // emitted template names that node's columns rather than the original placeholder names.
        Function<String, String> normalizeField = (templateFieldName) ->
                theRelNode.getRowType().getFieldList()
                .get(this.mFieldRefMap.apply(templateFieldName).getField())
                .getName();

        for (int i = 0; i < t.getColumnNames().size(); i++) {
            mappingTemplateString.append(t.getStringSegment(i));

            // Column names are quoted by the dialect inside the braces.
            mappingTemplateString.append("{")
                    .append(theDialect.getCalciteDialect().quoteIdentifier(normalizeField.apply(t.getColumnName(i))))
                    .append("}");
        }

        if (!this.mTemplateString.endsWith("}")) {
            mappingTemplateString.append(t.getStringSegment(t.getColumnNames().size()));
        }

        final ResourceBuilder builder = new GraphBuilder().bnode()
                .addProperty(RR.template, mappingTemplateString.toString());
        // IRI and blank-node maps record a termType, while literals record their datatype instead.
        if (this.mType == RR.IRI || this.mType == RR.BlankNode) {
            builder.addProperty(RR.termType, this.mType);
        } else {
            builder.addProperty(RR.datatype, this.mType);
        }
        // Records the per-row blank-node mode so it survives serialization.
        if (this.mDirectGraphBnode) {
            builder.addProperty(DrasatorMappingVocabulary.UNIQUE_BNODE, true);
        }
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder aString = new StringBuilder();

        // Produces text such as "_:TEMPLATE(a{x/3}b)", where 3 is the field index, with a "^^"
        // datatype suffix for literals; compareTo orders by this text.
        if (this.mType.equals(RR.BlankNode)) {
            aString.append("_:");
        }

        final Pair<String[], String[]> constantsAndFields = getConstantsAndFieldNames();

        aString.append("TEMPLATE(");

        for (int i = 0; i < constantsAndFields.second.length; i++) {
            String fieldName = constantsAndFields.second[i];
            aString.append(constantsAndFields.first[i]).append("{").append(fieldName)
                    .append("/").append(this.mFieldRefMap.apply(fieldName).getField()).append("}");
        }
        aString.append(constantsAndFields.first[constantsAndFields.second.length]).append(")");
        if (isLiteral()) {
            // Shortens the XML Schema namespace prefix to "xsd:".
            aString.append("^^").append(this.mType.toString().replaceAll("http://www.w3.org/2001/XMLSchema#", "xsd:"));
        }
        return aString.toString();
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (theObj instanceof TemplateTermMap) {
            TemplateTermMap aTermMap = (TemplateTermMap) theObj;
            // Only template text and type decide equality; field mappings and the percent-decode
            // and blank-node flags are ignored, consistent with hashCode.
            return this.mTemplateString.equals(aTermMap.mTemplateString) && this.mType.equals(aTermMap.mType);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.mTemplateString, this.mType);
    }

    @Override
    public int order() {
        // Rank used by compareOrder to sort kinds of term maps before any text comparison.
        return 4;
    }

    @Override
    public int compareTo(PrimitiveTermMap o) {
        int c = compareOrder(o);
        if (c != 0) {
            return c;
        }
        // Maps of the same rank fall back to comparing their toString text.
        return toString().compareTo(o.toString());
    }

    /**
     * Returns an IRI {@code TemplateTermMap} given the template string and the relnode
     */
    public static TemplateTermMap of(String templateString, RelNode rel) {
        // Percent decoding is enabled and the per-row blank-node mode is off.
        return of(templateString, rel, RR.IRI, true, false);
    }

    /**
     * Returns {@code TemplateTermMap} given the template string, the relnode, the type and the decoding and
     * blank node options
     */
    public static TemplateTermMap of(String templateString, RelNode rel, IRI theType, boolean theUsePercentDecode,
            boolean theDirectGraphBnode) {
        // Placeholder names are resolved by name against rel's row type each time the function is
        // applied.
        Function<String, RelDataTypeField> fieldResolver = RelUtil.namedFields(rel.getRowType())::get;

        return new TemplateTermMap(templateString, fieldResolver.andThen(FieldRef::of0), theType, theUsePercentDecode,
                theDirectGraphBnode);
    }

    private static class TemplateGenerator implements ValueGenerator.StringGenerator {
        /**
         * generate clears and reuses this one builder on every call.
         */
        private final StringBuilder sb = new StringBuilder();

        private final String[] template;

        private final int[] columns;

        private final boolean percentEncode;

        public TemplateGenerator(String[] template, final int[] columns, boolean percentEncode) {
            this.template = template;
            // Shifts zero-based field indexes to 1-based JDBC column numbers, e.g. field 0 reads
            // column 1.
            this.columns = IntStream.of(columns)
					.map(col -> col + 1)
					.toArray();
            this.percentEncode = percentEncode;
        }

        @Override
        public String generate(ResultSet resultSet) throws SQLException {
            this.sb.setLength(0);
            int n = this.columns.length;
            for (int i = 0; i < n; i++) {
                String aValue = resultSet.getString(this.columns[i]);
                // If any column is SQL NULL, the whole term is null and no partial string is
                // returned. For example, segments ["a","b",""] with row ("x","y") give "axby".
                if (aValue == null) {
                    return null;
                } else {
                    if (this.percentEncode) {
                        aValue = PercentEncoding.encodeIri(aValue);
                    }
                    this.sb.append(this.template[i]);
                    this.sb.append(aValue);
                }
            }
            this.sb.append(this.template[n]);
            return this.sb.toString();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            int n = this.columns.length;
            for (int i = 0; i < n; i++) {
                sb.append(this.template[i]);
                // Shows the 1-based column numbers in braces.
                sb.append("{" + this.columns[i] + "}");
            }
            sb.append(this.template[n]);
            return sb.toString();
        }
    }

}

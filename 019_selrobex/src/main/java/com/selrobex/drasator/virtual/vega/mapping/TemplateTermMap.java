/*
 * Turns a string template with embedded variable names into RDF terms, and matches RDF terms back
 * against that template. Each variable name is resolved through a function to a FieldRef that
 * points into a relational row. The same template string is read in two forms: a UriTemplate used
 * to match values, and TemplateImpl segments used to build a SQL concatenation, a row-level string
 * generator, an R2RML description and a debug string. Comparing this map with a constant or with
 * another template records equalities in a FieldConstraints builder and returns only whether the
 * comparison could succeed.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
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
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.LanguageLiteral;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import eu.raltefen.api.mapping.impl.TemplateImpl;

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
 * A {@link PrimitiveTermMap} using a string template over fields to generate RDF terms. The template fields
 * are provided in {@link FieldRef} format.
 */
public class TemplateTermMap implements PrimitiveTermMap {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateTermMap.class);

    /**
     * String specifying the template
     */
    private final String mTemplateString;


    /**
     * Indicates that this is a statement term and should locate the graph position in its relation and bnode the subject
     *
     * @deprecated Statement graphs are not valid in mappings from relational data and should not be produced.
     */
    @Deprecated
    private final boolean mDirectGraphBnode;

    /**
     * The term type or datatype of the generated values
     */
    private final IRI mType;

    /**
     * First-order representation of the template
     */
    private final UriTemplate mUriTemplate;

    /**
     * Whether to percent decode this URI
     */
    private final boolean mUsePercentDecode;

    /**
     * Converts from variable names to field refs.
     */
    private final Function<String, FieldRef> mFieldRefMap;

    /**
     * Construct a {@link TemplateTermMap} for the given template, retaining the names of the columns from the given string.
     */
    public TemplateTermMap(final String templateString, final Function<String, FieldRef> fieldRefMap, final IRI theType,
                           final boolean theUsePercentDecode, final boolean theDirectGraphBnode) {
        mTemplateString = templateString;
        mFieldRefMap = fieldRefMap;
        mType = theType;
        mDirectGraphBnode = theDirectGraphBnode;
        mUsePercentDecode = theUsePercentDecode;
        // The matcher is built once here and reused by unifies and both value-based compareTo
        // methods, so the percent-decode choice is fixed for the life of the instance.
        mUriTemplate = new UriTemplate(templateString, false, theUsePercentDecode);

        // The check runs only when debug logging is on, so a variable the function cannot resolve
        // makes construction throw there; otherwise it first fails in whichever method applies the
        // function.
        if (LOGGER.isDebugEnabled()) {
            getFieldRefs(); // checks that every template variable maps to a field

        }

    }

    /**
     * A new TemplateImpl is parsed on every call; nothing is cached.
     */
    public TemplateImpl getTemplate() {
        return new TemplateImpl(mTemplateString);
    }

    @Override
    public IRI getDataType() {
        return mType;
    }

    @Override
    public boolean unifies(Value val) {
        if (val instanceof LanguageLiteral) // treat as disjoint since naive lexical unification will be incorrect
            return false;
        // The type is compared by reference, so an IRI-typed template accepts only IRI values, and
        // every other type, blank node included, accepts only non-IRI values; the lexical form
        // must then match the pattern.
        if (getDataType() == R2RMLUtils.RR.IRI) { // template
            if (!(val instanceof IRI)) return false;
        } else { // literal template
            if (val instanceof IRI) return false;
        }
        return mUriTemplate.matches(Value.lex(val));
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx,
                             Value theValue, FieldConstraints.Builder fieldConstraints) {

        // Checking unifies first means a value of the wrong kind leaves the builder untouched;
        // afterwards each extracted variable value becomes a literal equality on its field,
        // noneMatch stops at the first equality the builder rejects, and an unmatched value gives
        // false.
        if (!unifies(theValue))
            return false;

        // apply the constraint
        return compareTo(theValue).map(u -> u.entrySet().stream()
                .map(e -> fieldConstraints.addConstantEquality(e.getKey(), Values.literal(e.getValue())))
                .noneMatch(Predicate.isEqual(false))).orElse(false);

    }

    /**
     * Converts the value to a map of variables names to their values according to this template.
     * Returns an empty optional if the value does not match the template.
     */
    public Optional<Map<FieldRef,String>> compareTo(Value theValue) {
        // The matcher yields variable names mapped to their text; each name is replaced by the
        // FieldRef the resolver gives it, so keys refer to row fields rather than template names.
        return mUriTemplate.match(Value.lex(theValue)).map(u -> u.entrySet().stream()
                .map(Functional.mapEntryBiFunction((k,v) -> Pair.create(mFieldRefMap.apply(k), v))).collect(Pair.toMap()));
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx,
                             TermMap other, FieldConstraints.Builder fieldConstraints) {

        // at the moment do not handle nodes vs literals at the same time
        if (!ExprToRexNode.areDataTypesCompatible(getDataType(), other.getDataType()))
            return false;

        // Two templates agree only when their constant segments are identical position by
        // position; each pair of corresponding variables then becomes a field equality, and no
        // explicit value is produced.
        if (other instanceof TemplateTermMap) {
            final TemplateTermMap otherTm = ((TemplateTermMap) other);
            final List<Pair<FieldRef, FieldRef>> pairs = getCorrespondingTemplateFields(otherTm);
            // Null means the segments or counts differ, and in that case nothing has been added to
            // the builder.
            if (pairs == null) return false;
            pairs.forEach(p -> fieldConstraints.addFieldEquality(p.first, p.second));
            return true;
        }

        // A constant is handled as a value comparison; any other kind of term map is asked to
        // compare itself against this template, with the arguments reversed.
        if (other instanceof ConstantTermMap) {
            return compareTo(theRelBldCtx, ((ConstantTermMap) other).getConstant(), fieldConstraints);
        }

        // let other handle the unification (e.g. this is template vs other is colum)
        return other.compareTo(theRelBldCtx, this, fieldConstraints);
    }

        /**
         * The expression alternates literal segments with fields cast to varchar. For example,
         * segments s0, s1 around one column c0 give CONCAT(s0, CAST(c0), s1).
         */
        @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {

        List<RexNode> aConcat = new ArrayList<>();

        TemplateImpl t = new TemplateImpl(mTemplateString);
        for (int i = 0; i < t.getColumnNames().size(); i++) {
            aConcat.add(theRelBldCtx.mRelBuilder.literal(t.getStringSegment(i)));
            aConcat.add(theRelBldCtx.castVarchar(mFieldRefMap.apply(t.getColumnName(i))));
        }

        // A trailing literal exists only when there are more segments than columns, meaning text
        // follows the last variable.
        if (t.getStringSegments().size() > t.getColumnNames().size()) {
            aConcat.add(theRelBldCtx.mRelBuilder.literal(t.getStringSegment(t.getColumnNames().size())));
        }

        return SparqlToSqlFunctionMapping.CONCAT_CALL_BUILDER.apply(theRelBldCtx, aConcat);
    }

    // return the constant segments of the template and the field names between them
    private Pair<String[], String[]> getConstantsAndFieldNames() {
        TemplateImpl aTemplate = new TemplateImpl(mTemplateString);
        int aArity = aTemplate.getColumnNames().size();

        // One more constant slot than fields, so that consumers can always read the constant at
        // index arity after the last substituted value.
        String[] aStrings = new String[aArity + 1];
        String[] aFields = new String[aArity];

        for (int i = 0; i < aArity; i++) {
            aStrings[i] = aTemplate.getStringSegment(i);
            aFields[i] = aTemplate.getColumnName(i);
        }

        // When the template ends with a variable, the final constant is set to an empty string
        // instead of being read from the template, so the last slot is never null.
        if (aTemplate.toString().endsWith("}")) {
            aStrings[aArity] = "";
        } else {
            aStrings[aArity] = aTemplate.getStringSegment(aArity);
        }

        return Pair.create(aStrings, aFields);
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGeneratorFactory theValueGeneratorFactory,
                                               final boolean thePercentEncode, final String theBaseIRI) {
        final Pair<String[], String[]> constantsAndFields = getConstantsAndFieldNames();
        final String[] aStrings = constantsAndFields.first;
        // Only the field index of each FieldRef is kept; the input index is dropped, because the
        // generator reads a single result row.
        final Integer[] aFields = Arrays.stream(constantsAndFields.second)
                .map(mFieldRefMap)
                .map(FieldRef::getField)
                .toArray(Integer[]::new);

        // Literal types are never percent-encoded, even when the caller asks for encoding.
        final boolean aPercentEncode = thePercentEncode && !isLiteral();

        if(mType == R2RMLUtils.RR.IRI && theBaseIRI != null && !aStrings[0].contains(":")) { aStrings[0] = theBaseIRI + aStrings[0]; }
        final ValueGenerator.StringGenerator aTermString = new TemplateGenerator(aStrings, ArrayUtils.toPrimitive(aFields), aPercentEncode);

        // The type selects the kind of generator by reference identity; anything other than IRI or
        // blank node is generated as a literal of that datatype.
        if (mType == R2RMLUtils.RR.IRI) {
            return theValueGeneratorFactory.iriGenerator(theDict, aTermString);
        } else if (mType == R2RMLUtils.RR.BlankNode) {
            return theValueGeneratorFactory.bNodeGenerator(theDict, aTermString);
        } else {
            return theValueGeneratorFactory.literalGenerator(theDialect, theDict, aTermString, null, mType);
        }
    }

    @Override
    public PrimitiveTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // f is applied after the existing resolver, so it receives resolved FieldRefs; the
        // template, type and flags are kept, a new instance is returned, and the constructor's
        // debug check runs again.
        return new TemplateTermMap(mTemplateString, f.compose(mFieldRefMap), mType, mUsePercentDecode, mDirectGraphBnode);
    }

    @Override
    public TermMapType getType() { return TermMapType.TEMPLATE; }

    @Override
    public List<FieldRef> getFieldRefs() {
        // Order follows the matcher's variable names; checkNotNull throws if any name does not
        // resolve to a FieldRef.
        return mUriTemplate.getVariableNames().stream()
                .map(mFieldRefMap)
                .peek(Preconditions::checkNotNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns a non-null value if the two template have indentical string segments.
     */
    public List<Pair<FieldRef, FieldRef>> getCorrespondingTemplateFields(TemplateTermMap tm2) {
        List<Pair<FieldRef,FieldRef>> aFieldPairs = new ArrayList<>();

        TemplateImpl t1 = getTemplate();
        TemplateImpl t2 = tm2.getTemplate();

        // Different segment or variable counts can never line up, so null is returned at once.
        if (t1.getStringSegments().size() != t2.getStringSegments().size()) return null;
        if (t1.getColumnNames().size() != t2.getColumnNames().size()) return null;

        final int numStr = t1.getStringSegments().size();
        final int numCol = t1.getColumnNames().size();

        for(int i = 0; i < numStr; i++) {
            if(!t1.getStringSegment(i).equals(t2.getStringSegment(i))) return null;
            if(i < numCol) {
                // Each side resolves its own variable names through its own resolver, because the
                // two templates may point at different inputs or fields.
                aFieldPairs.add(Pair.create(mFieldRefMap.apply(t1.getColumnName(i)),
                        tm2.mFieldRefMap.apply(t2.getColumnName(i))));
            }
        }

        return aFieldPairs;
    }

    @Override
    public ResourceBuilder toRdf(RelNode theRelNode, final VegaSqlDialect theDialect) {
        StringBuilder mappingTemplateString = new StringBuilder();
        TemplateImpl t = new TemplateImpl(mTemplateString);
        // Variable names are replaced by the name of the field at the resolved index in the given
        // RelNode's row type, so the output uses the current column names.
        Function<String, String> normalizeField = templateFieldName -> theRelNode.getRowType().getFieldList().get(mFieldRefMap.apply(templateFieldName).getField()).getName();
        for (int i = 0; i < t.getColumnNames().size(); i++) {
            mappingTemplateString.append(t.getStringSegment(i));
            // The name is unescaped, quoted by the Calcite dialect, then re-escaped, so braces
            // inside a column name cannot close the template variable early.
            mappingTemplateString.append("{").append(getTemplateFieldName(theDialect, t, normalizeField, i)).append("}");
        }
        if (!mTemplateString.endsWith("}")) {
            // Template has a dangling bit at end
            mappingTemplateString.append(t.getStringSegment(t.getColumnNames().size()));
        }

        final ResourceBuilder builder = new GraphBuilder().bnode().addProperty(R2RMLUtils.RR.template, mappingTemplateString.toString());
        // IRI and blank-node types are written as rr:termType; every other type is written as
        // rr:datatype.
        if (mType == R2RMLUtils.RR.IRI || mType == R2RMLUtils.RR.BlankNode) {
            builder.addProperty(R2RMLUtils.RR.termType, mType);
        } else {
            builder.addProperty(R2RMLUtils.RR.datatype, mType);
        }

        // The deprecated flag is carried into the output as a UNIQUE_BNODE marker, so it survives
        // a round trip.
        if (mDirectGraphBnode) {
            builder.addProperty(DrasatorMappingVocabulary.UNIQUE_BNODE, true);
        }

        return builder;
    }

    private String getTemplateFieldName(final VegaSqlDialect theDialect, final TemplateImpl t, final Function<String, String> normalizeField, final int i) {
        return escapeTemplateFieldName(theDialect.getCalciteDialect().quoteIdentifier(unescapeTemplateFieldName(normalizeField.apply(t.getColumnName(i)))));
    }

    /**
     * A generator for templates.
     */
    private static class TemplateGenerator implements ValueGenerator.StringGenerator {

        /**
         * Because this builder is shared across calls, one generator instance must not serve two
         * threads at once.
         */
        private final StringBuilder sb = new StringBuilder(); // reused builder

        private final String[] template;  // constant parts of the template
        private final int[] columns;  // indices of fields (plus one) that are substituted in the template

        private final boolean percentEncode;

        public TemplateGenerator(String[] template, int[] columns, boolean percentEncode) {
            this.template = template;
            this.columns = IntStream.of(columns).map(col -> col+1).toArray();  // add one for it's jdbc index
            this.percentEncode = percentEncode;
        }

        @Override
        public String generate(RelResult resultSet) throws SQLException {
            // The builder is cleared first, because a previous call may have left partial text
            // after returning null.
            sb.setLength(0);
            final int n = columns.length;
            for (int i = 0; i < n; i++) {

                String aValue = resultSet.getString(columns[i]);
                // One null column makes the whole term null, and no partial value is returned.
                if (aValue == null) return null;
                // Only the substituted column value is encoded; the constant segments are appended
                // as given.
                if (percentEncode) aValue = PercentEncoding.encodeIri(aValue);

                sb.append(template[i]);
                sb.append(aValue);

            }
            // This index is always valid, because the constants array holds one more entry than
            // there are columns.
            sb.append(template[n]);
            return sb.toString();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            final int n = columns.length;
            for (int i = 0; i < n; i++) {
                sb.append(template[i]);
                sb.append("{" + columns[i] + "}");
            }
            sb.append(template[n]);
            return sb.toString();
        }

    }

    /**
     * Braces in a column name are backslash-escaped so that they are not read as template variable
     * delimiters; unescapeTemplateFieldName reverses this.
     */
    public static String escapeTemplateFieldName(String fieldName) {
        return fieldName.replace("{", "\\{")
                        .replace("}", "\\}");
    }

    public static String unescapeTemplateFieldName(String fieldName) {
        return fieldName.replace("\\{", "{")
                        .replace("\\}", "}");
    }

    @Override
    public String toString() {
        StringBuilder aString = new StringBuilder();

        // TODO figure out a better way to distinguish BNOdes
        if (mType.equals(R2RMLUtils.RR.BlankNode)) {
            aString.append("_:");
        }

        final Pair<String[], String[]> constantsAndFields = getConstantsAndFieldNames();
        // Each variable prints as name/field, with the input prefixed only when it is non-zero.
        // For example, "id" at input 0, field 2 prints {id/2}, and at input 1 prints {id/1.2}.
        aString.append("TEMPLATE(");
        for (int i = 0; i < constantsAndFields.second.length; i++) {
            String fieldName = constantsAndFields.second[i];
            FieldRef fieldRef = mFieldRefMap.apply(fieldName);
            aString.append(constantsAndFields.first[i])
                    .append("{")
                    .append(fieldName).append("/")
                    .append(fieldRef.getInput() == 0 ? "" : fieldRef.getInput()+".")
                    .append(fieldRef.getField())
                    .append("}");
        }
        aString.append(constantsAndFields.first[constantsAndFields.second.length])
                .append(")");

        if(isLiteral()) {
            // For literal templates the datatype is appended after ^^, with the XSD namespace
            // shortened to xsd:.
            aString.append("^^").append(mType.toString().replaceAll("http://www.w3.org/2001/XMLSchema#", "xsd:"));
        }

        return aString.toString();
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this)
            return true;

        if (theObj == null)
            return false;

        if (theObj instanceof TemplateTermMap) {
            TemplateTermMap aTermMap = (TemplateTermMap) theObj;
            // Only the template string and the type take part; the field resolver and both flags
            // are ignored, so two templates over different fields can be equal, and hashCode uses
            // the same two values.
            return mTemplateString.equals(aTermMap.mTemplateString) && mType.equals(aTermMap.mType);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTemplateString, mType);
    }

    // COMPARABLE
    @Override
    public Enum order() {
        return Implementations.TEMPLATE;
    }

    @Override
    public int compareTo(PrimitiveTermMap o) {
        // Maps of different implementation kinds are ordered by kind first; within a kind, the
        // debug string decides, and because it includes field positions it can separate maps that
        // equals treats as the same.
        int c = compareOrder(o);
        if (c != 0) return c;
        return this.toString().compareTo(o.toString());
    }

    public static TemplateTermMap of(String templateString, RelNode rel) {
        // Defaults to an IRI term with percent decoding on and no direct-graph blank node.
        return of(templateString, rel, R2RMLUtils.RR.IRI, true, false);
    }

    public static TemplateTermMap of(String templateString, RelNode rel, final IRI theType, final boolean theUsePercentDecode, final boolean theDirectGraphBnode) {
        // Variable names are looked up by name in the relation's row type, and the resulting field
        // is wrapped with FieldRef.of0.
        final Function<String, RelDataTypeField> fieldResolver = RelUtil.namedFields(rel.getRowType())::get;
        return new TemplateTermMap(templateString, fieldResolver.andThen(FieldRef::of0), theType, theUsePercentDecode, theDirectGraphBnode);
    }
}

/*
 * Renders one TriplesMap as a text mapping block made of the model name, the indented source
 * query, a TO section of triple patterns and a WHERE section of BIND lines. serialize walks the
 * subject map and then every predicate/object pair, and turns each term map into a term through
 * addTermMap. Constants are rendered inline, and string-typed columns reuse the column variable
 * that the subclass supplies. Templates and other typed columns get a fresh variable plus a BIND
 * that is collected in a shared set and printed at the end. Fresh names come from candidate
 * generators filtered through mVarNames, so names already reserved by a BIND are skipped.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;

import eu.raltefen.api.mapping.impl.TemplateImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Utility for rendering a {@link TriplesMap} in the Drasator Datasource Mapping syntax.
 */
public abstract class DatasourceMappingSerializer {

    /**
     * Renders terms
     */
    private QueryTermRenderer mQueryTermRenderer;

    /**
     * Built by taking the union of the allowed ranges and negating it, so the matcher hits every
     * character outside them. The three characters added after the negation sit inside the allowed
     * ranges above, so they have to be marked illegal explicitly.
     */
    private static final CharMatcher ILLEGAL_VARIABLE_CHARACTER_MATCHER;

    static {
        // matches characters that are illegal within a SPARQL variable name
        ILLEGAL_VARIABLE_CHARACTER_MATCHER =
            CharMatcher.inRange('A', 'Z').or(
            CharMatcher.inRange('a', 'z')).or(
            CharMatcher.inRange('0', '9')).or(
            CharMatcher.anyOf("_\u00B7\u200C\u200D\u203F\u2040")).or(
            CharMatcher.inRange('\u00C0', '\u1FFF')).or(
            CharMatcher.inRange('\u2070', '\u218F')).or(
            CharMatcher.inRange('\u2C00', '\u2FEF')).or(
            CharMatcher.inRange('\u3001', '\uD7FF')).or(
            CharMatcher.inRange('\uF900', '\uFDCF')).or(
            CharMatcher.inRange('\uFDF0', '\uFFFD')).
            negate().or(
            CharMatcher.anyOf("\u00D7\u00f7\u037E")).
            precomputed();
    }
    /**
     * Replaces each illegal character with an underscore, so "first-name" becomes "first_name".
     */
    private static final UnaryOperator<String> REPLACE_ILLEGAL_VARIABLE_CHARS = s -> ILLEGAL_VARIABLE_CHARACTER_MATCHER
            .replaceFrom(s, '_');

    /**
     * The {@link TriplesMap} being serialized.
     */
    protected final TriplesMap mTriplesMap;

    /**
     * The variable names that have been used
     */
    protected final Set<String> mVarNames = new HashSet<>();

    /**
     * Columns/templates that need to be processed as BINDs.
     */
    private final Set<Pair<String, String>> binds = new HashSet<>();

    /**
     * The renderer is given empty variable info. The namespaces passed in are used when constants
     * and datatypes are rendered.
     */
    public DatasourceMappingSerializer(TriplesMap triplesMap, Namespaces namespaces) {
        mTriplesMap = triplesMap;
        mQueryTermRenderer = new QueryTermRenderer(PlanVarInfo.builder().build());
        mQueryTermRenderer.setNamespaces(namespaces);
    }

    /**
     * @param idx column index
     * @return the variable name to be used for the referenced column
     */
    protected abstract String getInputFieldRefVarName(int idx);

    /**
     * @return the source model
     */
    protected abstract DatasourceMapping.Model getModel();

    /**
     * @return the underlying source query string
     */
    protected abstract String getSourceQuery();

    /**
     * Generate the actual mapping.
     *
     * Uses the underlying {@link TriplesMap} to generate the final mapping string
     *
     */
    public String serialize() {
        // The candidates are "subject", then "subject_0", "subject_1" and so on, and the first one
        // not in mVarNames is taken. The name is only reserved if addTermMap creates a BIND for
        // it.
        String subjectVar =
                addTermMap(mTriplesMap.getSubjectMap(), uniqueVarName(
                        Iterators.concat(Collections.singleton("subject").iterator(), incrementingVarName("subject_"))));
        List<String> triplePatterns = new ArrayList<>();
        // The pairs are sorted with Pair.comparator before rendering, so the pattern order follows
        // that comparator rather than the multimap's iteration order.
        mTriplesMap.getPredicateObjectMaps().entries()
                .stream()
                .map(Pair.fromMapEntry())
                .sorted(Pair.comparator())
                .forEach(Pair.pairBiConsumer((PrimitiveTermMap predTm, PrimitiveTermMap objTm) -> {
                    String pred = addTermMap(predTm, uniqueVarName(incrementingVarName("predicate_")));
                    Iterator<String> objVarNameCandidates = incrementingVarName("object_");
                    // For a constant predicate the object variable is named after the predicate's
                    // local name. A local name "age" gives "age", then "age_0", "age_1". The cast
                    // assumes the constant is an IRI.
                    if (predTm.getType() == TermMap.TermMapType.CONSTANT) {
                        String predLocalName = ((IRI) ((ConstantTermMap) predTm).getConstant()).localName();
                        objVarNameCandidates =
                                Iterators
                                        .concat(Collections.singleton(predLocalName).iterator(),
                                                incrementingVarName(predLocalName + "_"));
                    }
                    String obj = addTermMap(objTm, uniqueVarName(objVarNameCandidates));
                    triplePatterns.add(subjectVar + " " + pred + " " + obj);
                }));
        // The multiline anchor matches the start of every line, so each line of the joined block
        // is indented by two spaces.
        UnaryOperator<String> addPrefix = s -> s.replaceAll("(?m)^", "  ");
        return String.format("MAPPING\n" +
                        "FROM %s {\n" +
                        "%s\n" +
                        "}\n" +
                        "TO {\n" +
                        "%s\n" +
                        "} WHERE {\n" +
                        "%s\n" +
                        "}\n",
                getModel().toString(), Strings2.indentMultiline(getSourceQuery(), "  "),
                addPrefix.apply(Joiner.on(" .\n").join(triplePatterns)), addPrefix.apply(binds.stream()
                        .map(p -> String.format("BIND(%s AS ?%s)", p.second, p.first))
                        .sorted().collect(Collectors.joining("\n"))));
    }

    /**
     * Render a term map into a term for use in a triple pattern
     *
     * @param tm      the term map
     * @param varName the variable name to use if this term map is not a constant or plain column term map
     * @return the term to use in a SPARQL query
     */
    private String addTermMap(PrimitiveTermMap tm, String varName) {
        // A template always gets its own variable, whose value is computed by a template(...) BIND
        // over the unquoted template text.
        if (tm instanceof TemplateTermMap) {
            List<FieldRef> fieldRefs = tm.getFieldRefs();
            TemplateTermMap ttm = (TemplateTermMap) tm;
            final TemplateImpl template = ttm.getTemplate();
            final List<String> columnNames = template.getColumnNames();
            // Fails with IllegalStateException unless the term map has exactly one field reference
            // per template column.
            Preconditions.checkState(fieldRefs.size() == columnNames.size());
            // The return value of add is ignored here. A repeated identical pair collapses in the
            // binds set instead.
            mVarNames.add(varName);
            binds.add(Pair.create(varName, String.format("template(\"%s\")", unquoteTemplate(template).toString())));
            return "?" + varName;
        } else if(tm instanceof ColumnTermMap) {
            int f = ((ColumnTermMap)tm).getColumn().getField();
            // The subclass decides which query variable holds column f.
            final String colVar = getInputFieldRefVarName(f);
            // If the datatype is different from what the column already gives us, we'll add a BIND to appropriately
            // type the thing.
            if (!tm.getDataType().equals(Datatype.STRING.iri())) {
                binds.add(Pair.create(varName, String.format("%s(?%s)", mQueryTermRenderer.render(tm.getDataType()), colVar)));
                // Fails with IllegalArgumentException if varName was already reserved.
                Preconditions.checkArgument(mVarNames.add(varName));
                return "?" + varName;
            } else {
                // For string columns there is no BIND and varName is discarded, so the column
                // variable appears in the pattern directly.
                return "?" + colVar;
            }
        } else if(tm instanceof ConstantTermMap) {
            return mQueryTermRenderer.render(((ConstantTermMap)tm).getConstant());
        } else {
            // Only template, column and constant term maps can be rendered. Any other kind is
            // rejected.
            throw new IllegalArgumentException("Unknown: " + tm);
        }

    }

    /**
     * Strips the quoting (quotes, backticks or brackets) off the column names of the template.
     */
    private TemplateImpl unquoteTemplate(final TemplateImpl template) {
        List<String> stringSegments = template.getStringSegments();
        List<String> columnNames = template.getColumnNames()
                .stream()
                .map(field -> {
                    // Only names longer than two characters are stripped, so "\"id\"" becomes id
                    // and "[order date]" becomes "order date", while a bare pair of quotes stays
                    // as it is. The string segments are reused unchanged.
                    if (field.length() > 2) {
                        char s = field.charAt(0);
                        char e = field.charAt(field.length() - 1);
                        if ((s == '\'' && e == '\'')
                                || (s == '\u0060' && e == '\u0060')
                                || (s == '\"' && e == '\"')
                                || (s == '[' && e == ']')) {
                            return field.substring(1, field.length() - 1);
                        }
                    }
                    return field;
                })
                .collect(Collectors.toList());

        return new TemplateImpl(stringSegments, columnNames);
    }

    /**
     * Pulls candidates in order, sanitizes each one and returns the first that is not in
     * mVarNames. It does not reserve the name itself. It relies on the generator being unbounded,
     * which holds for every generator built in serialize.
     */
    private String uniqueVarName(Iterator<String> generator) {
        String varName = REPLACE_ILLEGAL_VARIABLE_CHARS.apply(generator.next());
        while (mVarNames.contains(varName)) {
            varName = REPLACE_ILLEGAL_VARIABLE_CHARS.apply(generator.next());
        }
        return varName;
    }

    /**
     * Yields prefix0, prefix1, and so on without end. Each call has its own counter, so the
     * numbering restarts at 0 and collisions are avoided only through mVarNames.
     */
    private static Iterator<String> incrementingVarName(String prefix) {
        MutableInt num = new MutableInt(0);
        return new Iterator<String>() {

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public String next() {
                return prefix + num.getAndIncrement();
            }
        };
    }
}

/*
 * Renders a triples map as a text mapping with three parts: FROM the source query, TO the triple
 * patterns, and WHERE the BIND statements. Subclasses supply the model, the source query and the
 * variable name for each input field. serialize turns the subject map and each predicate-object
 * pair into terms through addTermMap. For templates, typed columns and language-tagged columns,
 * addTermMap also records a BIND in the shared binds set and draws a new name from mVarNames. Both
 * names and binds pile up on the instance, so every call to serialize adds to them.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;

import eu.raltefen.api.mapping.impl.TemplateImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public abstract class DatasourceMappingSerializer {

  protected final TriplesMap mTriplesMap;
  protected final PlanVarInfo.Builder mVarNames = new PlanVarInfo.Builder();
  private QueryTermRenderer mQueryTermRenderer;

  /**
   * Pairs of variable name and expression. Identical pairs collapse, and each is printed as
   * BIND(expression AS ?variable).
   */
  private final Set<Pair<String, String>> binds = new HashSet<>();

  public DatasourceMappingSerializer(TriplesMap triplesMap, Namespaces namespaces) {
    mTriplesMap = triplesMap;
    // This renderer is used only for constants and datatype IRIs, and it uses the namespaces to
    // shorten IRIs.
    mQueryTermRenderer = new QueryTermRenderer(PlanVarInfo.builder().build());
    mQueryTermRenderer.setNamespaces(namespaces);
    // The source relation's field names are registered before any new variable is drawn.
    mTriplesMap.getQuery().getRelNode().getRowType().getFieldNames().forEach(mVarNames::addVar);
  }

  protected abstract String getInputFieldRefVarName(FieldRef fieldRef);

  protected abstract String getSourceQuery();

  public String serialize() {

    String subjectVar = addTermMap(mTriplesMap.getSubjectMap(), "subject");

    List<String> triplePatterns = new ArrayList<>();
    // Pairs are sorted with Pair.comparator before rendering, so the TO block does not follow the
    // multimap's iteration order.
    mTriplesMap.getPredicateObjectMaps().entries().stream()
      .map(Pair.fromMapEntry())
      .sorted(Pair.comparator())
      .forEach(Pair.pairBiConsumer((predTm, objTm) -> {
        String pred = addTermMap(predTm, "predicate_");
        String objVarName = "object";
        // With a constant predicate, the object variable is named after the predicate's local
        // name: a predicate ending in name suggests "name". The cast assumes the constant is an
        // IRI.
        if (predTm.getType() == TermMap.TermMapType.CONSTANT) {
          String predLocalName = ((IRI) ((ConstantTermMap) predTm).getConstant()).localName();
          objVarName = predLocalName;
        }
        String obj = addTermMap(objTm, objVarName);
        triplePatterns.add(subjectVar + " " + pred + " " + obj);
      }));

    // The multiline anchor indents every line, including the first, by two spaces.
    UnaryOperator<String> addPrefix = s -> s.replaceAll("(?m)^", "  ");
    return String.format(
      "MAPPING\n" +
        "FROM %s {\n%s\n}\n" +
        "TO {\n%s\n} WHERE {\n%s\n}\n",
      getModel().toString(),
      Strings2.indentMultiline(getSourceQuery(), "  "),
      addPrefix.apply(Joiner.on(" .\n").join(triplePatterns)),
      addPrefix.apply(binds.stream()
        .map(p -> String.format("BIND(%s AS ?%s)", p.second, p.first))
        .sorted()
        // BINDs are sorted lexicographically rather than in dependency order
        .collect(Collectors.joining("\n")))
    );
  }

  protected abstract DatasourceMapping.Model getModel();

  private String addTermMap(PrimitiveTermMap tm, String suggestedVarName) {
    if (tm instanceof TemplateTermMap) {
      List<FieldRef> fieldRefs = tm.getFieldRefs();
      TemplateTermMap ttm = (TemplateTermMap) tm;
      TemplateImpl template = ttm.getTemplate();
      // The template must have exactly one column per field reference, or checkState throws
      // IllegalStateException.
      Preconditions.checkState(fieldRefs.size() == template.getColumnNames().size());
      // The template keeps its string segments, with its column names replaced by the input
      // variables.
      TemplateImpl newTemplate = new TemplateImpl(template.getStringSegments(), getVarNamesForFieldRefs(fieldRefs));
      String varName = mVarNames.getName(mVarNames.newVar(suggestedVarName));
      binds.add(Pair.create(varName, String.format("template(\"%s\")", newTemplate.toString())));
      return "?" + varName;
    } else if (tm instanceof ColumnTermMap) {
      FieldRef fieldRef = ((ColumnTermMap) tm).getColumn();
      String colVar = getInputFieldRefVarName(fieldRef);
      // A language-tagged column binds StrLang over the column variable. Its language map is
      // rendered recursively with the suggested name "<column>_$$_lang".
      if (tm.getDataType().equals(Datatype.LANG_STRING.iri()) && ((ColumnTermMap) tm).getLang().isPresent()) {
        String varName = mVarNames.getName(mVarNames.newVar(suggestedVarName));
        binds.add(Pair.create(varName, String.format("StrLang(?%s, %s)", colVar,
          addTermMap((PrimitiveTermMap) ((ColumnTermMap) tm).getLang().get(), colVar + "_$$_lang"))));
        return "?" + varName;
      } else if (!tm.getDataType().equals(Datatype.STRING.iri())) {
        // For any non-string datatype, the suggested name carries the type's local name, for
        // example "object_integer", and StrDt attaches the rendered datatype.
        String targetVar = mVarNames.getName(mVarNames.newVar(suggestedVarName + "_" + tm.getDataType().localName()));
        binds.add(Pair.create(targetVar, String.format("StrDt(?%s, %s)", colVar, mQueryTermRenderer.render(tm.getDataType()))));
        return "?" + targetVar;
      } else {
        // Plain string columns need no BIND and use the input variable directly.
        return "?" + colVar;
      }
    } else if (tm instanceof ConstantTermMap) {
      return mQueryTermRenderer.render(((ConstantTermMap) tm).getConstant());
    } else {
      // Any map that is not a template, column or constant map is rejected.
      throw new IllegalArgumentException("Unknown: " + tm);
    }
  }

  private List<String> getVarNamesForFieldRefs(List<FieldRef> fieldRefs) {
    return fieldRefs.stream()
      .map(this::getInputFieldRefVarName)
      .collect(Collectors.toList());
  }
}

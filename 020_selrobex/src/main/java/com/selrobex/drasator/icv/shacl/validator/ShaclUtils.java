/*
 * Builds text for running SHACL validation, either as a VALIDATE statement or as a SPARQL query
 * that calls the icv:validate service, and turns validation results back into query bindings. Both
 * builders read the same Options and share toStatements, which serializes inline constraints,
 * optionally narrowed to the requested shapes. The service queries come from templates holding the
 * placeholder blank node _:serviceParams, and createValidateServiceQuery fills in parameters at
 * that placeholder. toBindingSet binds results under the Vars names, which are the same variables
 * the service call pattern binds.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ShaclWriter;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.query.hints.Toggle;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.OWL;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.impl.MapBindingSet;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ShaclUtils {

    /**
     * Returns the keys of the BindingSets which a call to the ICV SERVICE will return.
     */
    public static final List<String> VALIDATE_SERVICE_VARS = Vars.ALL;

    /**
     * Graph pattern for the service call; its eight output variables match Vars.ALL, and
     * _:serviceParams is the subject that createValidateServiceQuery extends with parameter
     * triples, so the placeholder text must stay exactly as written.
     */
    public static final String VALIDATE_SERVICE_CALL =
        "    SERVICE icv:validate {\n" +
        "      _:serviceParams\n" +
        "         icv:resultSeverity ?severity ;\n" +
        "         icv:resultMessage ?message ;\n" +
        "         icv:sourceShape ?shape ;\n" +
        "         icv:sourceConstraint ?constraint ;\n" +
        "         icv:sourceConstraintComponent ?component ;\n" +
        "         icv:focusNode ?focusNode ;\n" +
        "         icv:resultPath ?path ;\n" +
        "         icv:value ?valueNode ;\n" +
        "    }\n";

    /**
     * Wraps the given pattern in OPTIONAL so the WHERE clause always yields a row: with no matches
     * ?result stays unbound, ?conforms is true and only the report node is constructed, while each
     * match gets a fresh blank ?result. The report node comes from sha1 of now(), which is fixed
     * for one evaluation, so all results attach to one report. The argument is spliced in raw and
     * must end with a line break or space before the BIND.
     */
    public static String createValidateReportConstructQuery(String longformConstraintQuery) {
        return "PREFIX icv: <tag:drasator:api:icv:>\n" +
                "PREFIX sh: <http://www.w3.org/ns/shacl#> \n" +
                "CONSTRUCT {\n" +
                "    ?report a sh:ValidationReport ;\n" +
                "    sh:conforms ?conforms ;\n" +
                "    sh:result ?result .\n" +
                "    ?result \n" +
                "        a sh:ValidationResult ;\n" +
                "        sh:resultSeverity ?severity ;\n" +
                "        sh:resultMessage ?message ;\n" +
                "        sh:sourceShape ?shape ;\n" +
                "        sh:sourceConstraint ?constraint ;\n" +
                "        sh:sourceConstraintComponent ?component ;\n" +
                "        sh:focusNode ?focusNode ;\n" +
                "        sh:resultPath ?path ;\n" +
                "        sh:value ?valueNode ;\n" +
                "}\n" +
                "WHERE {\n" +
                "  OPTIONAL {\n" +
                longformConstraintQuery +
                "    BIND(bnode() as ?result)\n" +
                "  }\n" +
                "  BIND(!bound(?result) as ?conforms)\n" +
                "  BIND(bnode(sha1(str(now()))) as ?report)\n" +
                "}";
    }


    /**
     * Reuses the service call as the OPTIONAL pattern, so the _:serviceParams placeholder survives
     * inside the CONSTRUCT text for later replacement.
     */
    public static final String VALIDATE_SERVICE_CONSTRUCT = createValidateReportConstructQuery(VALIDATE_SERVICE_CALL);

    public static final String VALIDATE_SERVICE_SELECT =
        "PREFIX icv: <tag:drasator:api:icv:>\n" +
        "SELECT * {\n" +
        VALIDATE_SERVICE_CALL +
        "}";

    /**
     * Immutable set of SHACL vocabulary predicates, plus rdf:first and rdf:rest (SHACL lists such
     * as sh:in and sh:and are RDF collections) and owl:imports.
     */
    public static final Set<IRI> SHACL_PREDICATES = ImmutableSet.of(
      SHACL.deactivated,
      SHACL.targetClass,
      SHACL.targetNode,
      SHACL.targetObjectsOf,
      SHACL.targetSubjectsOf,
      SHACL.message,
      SHACL.severity,
      SHACL.conforms,
      SHACL.result,
      SHACL.shapesGraphWellFormed,
      SHACL.detail,
      SHACL.focusNode,
      SHACL.resultMessage,
      SHACL.resultPath,
      SHACL.resultSeverity,
      SHACL.sourceConstraint,
      SHACL.sourceShape,
      SHACL.sourceConstraintComponent,
      SHACL.value,
      SHACL.shapesGraph,
      SHACL.suggestedShapesGraph,
      SHACL.entailment,
      SHACL.path,
      SHACL.inversePath,
      SHACL.alternativePath,
      SHACL.zeroOrMorePath,
      SHACL.oneOrMorePath,
      SHACL.zeroOrOnePath,
      SHACL.parameter,
      SHACL.labelTemplate,
      SHACL.optional,
      SHACL.validator,
      SHACL.nodeValidator,
      SHACL.propertyValidator,
      SHACL.and,
      SHACL.closed,
      SHACL.ignoredProperties,
      SHACL.datatype,
      SHACL.disjoint,
      SHACL.equals,
      SHACL.hasValue,
      SHACL.in,
      SHACL.languageIn,
      SHACL.lessThan,
      SHACL.lessThanOrEquals,
      SHACL.maxCount,
      SHACL.maxExclusive,
      SHACL.maxInclusive,
      SHACL.maxLength,
      SHACL.minCount,
      SHACL.minExclusive,
      SHACL.minInclusive,
      SHACL.minLength,
      SHACL.node,
      SHACL.nodeKind,
      SHACL.not,
      SHACL.or,
      SHACL.flags,
      SHACL.pattern,
      SHACL.property,
      SHACL.qualifiedMaxCount,
      SHACL.qualifiedMinCount,
      SHACL.qualifiedValueShape,
      SHACL.qualifiedValueShapesDisjoint,
      SHACL.uniqueLang,
      SHACL.xone,
      SHACL.ask,
      SHACL.construct,
      SHACL.select,
      SHACL.update,
      SHACL.prefixes,
      SHACL.declare,
      SHACL.prefix,
      SHACL.namespace,
      SHACL.sparql,
      SHACL.defaultValue,
      SHACL.description,
      SHACL.group,
      SHACL.name,
      SHACL.order,
      SHACL.target,
      SHACL.returnType,
      SHACL.resultAnnotation,
      SHACL.annotationProperty,
      SHACL.annotationValue,
      SHACL.annotationVarName,
      SHACL.filterShape,
      SHACL.nodes,
      SHACL.intersection,
      SHACL.union,
      SHACL.expression,
      SHACL.rule,
      SHACL.condition,
      SHACL.subject,
      SHACL.predicate,
      SHACL.object,
      SHACL.js,
      SHACL.jsFunctionName,
      SHACL.jsLibrary,
      SHACL.jsLibraryURL,
      SHACL.customNamedGraphs,
      SHACL._class,
      SHACL._this,
      RDF.FIRST, RDF.REST,
      OWL.IMPORTS
    );

    public static final Set<IRI> SHACL_TYPES = ImmutableSet.of(
            RDFS.CLASS,
			OWL.CLASS
    );


    public static String createValidateQuery(Options options) {
        StringBuilder mBuilder = new StringBuilder();

        // Pretty printing is off so every term renders on one line within the statement.
        TurtleValueWriter mTermRenderer = new TurtleValueWriter(Namespaces.DEFAULT, WriterOptions.defaults().set(WriterOptions.PRETTY_PRINT, false));

		if(options.contains(ValidationOptions.TARGET_CLASS_SIMPLE)) {
			Toggle value = options.is(ValidationOptions.TARGET_CLASS_SIMPLE) ? Toggle.ON : Toggle.OFF;

			mBuilder.append("#pragma simple.target ").append(value).append("\n");
		}

        mBuilder.append("VALIDATE");

        // The loop and the isEmpty check below require this collection to be non-null.
        Collection<Value> targetNodes = options.get(ValidationOptions.NODES);

        for (Value targetNode : targetNodes) {
            mBuilder.append(" ").append(mTermRenderer.write(targetNode));
        }

        // Only the presence of the option is checked, so GRAPH is written even for an empty graph
        // collection.
        boolean containsTargetGraphs = options.contains(ValidationOptions.GRAPHS);
        if (containsTargetGraphs) {
            mBuilder.append(" ").append("GRAPH");

            Collection<IRI> targetGraphs = options.get(ValidationOptions.GRAPHS);
            for (IRI targetGraph : targetGraphs) {
                mBuilder.append(" ").append(mTermRenderer.write(targetGraph));
            }
        }

        // ALL is added only when there are no target nodes and the GRAPHS option is absent
        // altogether.
        if (targetNodes.isEmpty() && !containsTargetGraphs) {
            mBuilder.append(" ALL");
        }

        Collection<Constraint> constraints = options.get(ValidationOptions.CONSTRAINTS);

        Collection<IRI> shapes = options.get(ValidationOptions.SHAPES);

        // Inline constraints take precedence: they are written as triples inside braces, and the
        // SHAPES option only narrows which of them are included.
        if (!constraints.isEmpty()) {
            mBuilder.append("\nUSING SHAPES {\n");

            Set<Statement> stmts = toStatements(constraints, shapes);

            for (Statement stmt : stmts) {
                mBuilder.append(mTermRenderer.write(stmt.subject())).append(" ")
                        .append(mTermRenderer.write(stmt.predicate())).append(" ")
                        .append(mTermRenderer.write(stmt.object())).append(" .\n");
            }

            mBuilder.append("}");
        }
        else if (!shapes.isEmpty()) {
            // Shape IRIs are referenced by name only when no inline constraints were given.
            mBuilder.append("\n").append("USING SHAPES");
            for (IRI shape : shapes) {
                mBuilder.append(" ").append(mTermRenderer.write(shape));
            }
        }
        else if (options.contains(ValidationOptions.SHAPE_GRAPHS)) {
            // Shape graphs are used only when neither constraints nor shape IRIs are present.
            mBuilder.append("\n").append("USING SHAPES").append(" ").append("GRAPH");

            Collection<IRI> shapeGraphs = options.get(ValidationOptions.SHAPE_GRAPHS);
            for (IRI shapeGraph : shapeGraphs) {
                mBuilder.append(" ").append(mTermRenderer.write(shapeGraph));
            }
        }

		if(options.contains(ValidationOptions.COUNT_LIMIT)) {
			int limit = options.get(ValidationOptions.COUNT_LIMIT);

			// -1 means no limit and leaves the clause out; any other value, including 0, is
			// written verbatim.
			if(limit != -1) {
				mBuilder.append("\n");

				mBuilder.append("LIMIT")
						.append(" ")
						.append(limit);
			}
		}

		// Same rule as the overall limit; when both are set the overall LIMIT line comes first.
		if(options.contains(ValidationOptions.COUNT_LIMIT_PER_SHAPE)) {
			int limit = options.get(ValidationOptions.COUNT_LIMIT_PER_SHAPE);

			if(limit != -1) {
				mBuilder.append("\n");

				mBuilder.append("LIMIT PER SHAPE")
						.append(" ")
						.append(limit);
			}
		}

        return mBuilder.toString();
    }

    public static String createValidateServiceConstructQuery(Options options) {
        // Result is a CONSTRUCT returning a sh:ValidationReport graph.
        return createValidateServiceQuery(VALIDATE_SERVICE_CONSTRUCT, options);
    }

    public static String createValidateServiceSelectQuery(Options options) {
        // Result is a SELECT returning one row per validation result with the Vars columns.
        return createValidateServiceQuery(VALIDATE_SERVICE_SELECT, options);
    }

    /**
     * The template must contain _:serviceParams. Each present option adds a predicate-object pair
     * ending in a semicolon, so with only SHAPES set to s the placeholder becomes _:serviceParams
     * icv:shape s; and is followed by the template's own icv:resultSeverity line. Inline
     * constraint statements are inserted before the placeholder first, leaving exactly one
     * placeholder for the final replacement.
     */
    public static String createValidateServiceQuery(String template, Options options) {
        StringBuilder sb = new StringBuilder();

        addServiceParam(sb, "icv:shape", options, ValidationOptions.SHAPES);
        addServiceParam(sb, "icv:shapesGraph", options, ValidationOptions.SHAPE_GRAPHS);
        addServiceParam(sb, "icv:dataGraph", options, ValidationOptions.GRAPHS);
        addServiceParam(sb, "icv:targetNode", options, ValidationOptions.NODES);

        Collection<Constraint> constraints = options.get(ValidationOptions.CONSTRAINTS);

        if (!constraints.isEmpty()) {
            Collection<IRI> shapes = options.get(ValidationOptions.SHAPES);

            Set<Statement> stmts = toStatements(constraints, shapes);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // N-Triples puts each statement on its own line with full terms and a closing dot, so
            // they stand as separate triples ahead of the parameter block.
            RDFWriters.write(out, RDFFormats.NTRIPLES, stmts);

            template = template.replace("_:serviceParams", out + "\n\n" + "_:serviceParams");
        }

        return template
                .replace("_:serviceParams", "_:serviceParams " + sb);
    }

    /**
     * Writes nothing when the option is absent. Otherwise the values are joined, so graphs g1 and
     * g2 for icv:dataGraph give icv:dataGraph g1 , g2; and an empty collection gives icv:dataGraph
     * ; with no object.
     */
    private static <T extends Value> void addServiceParam(StringBuilder sb, String param, Options options, Option<Collection<T>> option) {
        TurtleValueWriter writer = new TurtleValueWriter(Namespaces.DEFAULT);

        if (options.contains(option)) {
            sb.append(options.get(option).stream().map(writer::write).collect(Collectors.joining(" , ", param + " ", ";\n")));
        }
    }

    /**
     * Null fields are skipped and stay unbound. The path is bound as a string literal of its
     * toString form, since it is not passed as a Value.
     */
    public static BindingSet toBindingSet(ValidationResult result) {
        MapBindingSet bindings = new MapBindingSet();
        addProperty(bindings, Vars.SEVERITY, result.getSeverity());
        addProperty(bindings, Vars.MESSAGE, result.getMessage());
        addProperty(bindings, Vars.SHAPE, result.getShape());
        addProperty(bindings, Vars.FOCUS_NODE, result.getFocusNode());
        if (result.getPath() != null) {
            addProperty(bindings, Vars.PATH, Values.literal(result.getPath().toString()));
        }
        addProperty(bindings, Vars.VALUE_NODE, result.getValueNode());
        addProperty(bindings, Vars.CONSTRAINT, result.getConstraint());
        addProperty(bindings, Vars.COMPONENT, result.getComponent());
        return bindings;
    }

    private static void addProperty(MapBindingSet bindings, String var, Value value) {
        if (value != null) {
            bindings.add(var, value);
        }
    }
    /**
     * Each constraint is cast to ShaclConstraint, so any other Constraint type throws
     * ClassCastException. An empty shapes collection keeps every shape; otherwise only shapes
     * whose resource is listed are written. A Set argument is used as is and other collections are
     * copied for contains lookups. All shapes go into one writer, so the result is that writer's
     * combined graph.
     */
    public static Set<Statement> toStatements(Collection<Constraint> constraints, Collection<IRI> shapes) {
		Set<IRI> shapeSet = (shapes instanceof Set) ? (Set<IRI>) shapes : Sets.newHashSet(shapes);

        ShaclWriter writer = new ShaclWriter();

        constraints.stream().map(ShaclConstraint.class::cast).map(ShaclConstraint::getShape)
                // filter out the ones that aren't in the list
                .filter(shape -> shapeSet.isEmpty() || shapeSet.contains(shape.getResource()))
                .forEach(writer::writeShape);

        return writer.getGraph().graph();
    }
}

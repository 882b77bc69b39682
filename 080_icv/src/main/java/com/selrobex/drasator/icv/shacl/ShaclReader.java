/*
 * Builds SHACL shapes from a collection of RDF statements, and reads SHACL validation reports back
 * into result objects. readShapes first indexes every statement by subject in stmtsBySubject. It
 * then passes each statement to processTriple, which turns one predicate into a target, setting or
 * constraint on the shape of its subject. addShape creates each shape the first time it is
 * mentioned and uses the index to decide its kind. The lookups object, objects and readPath all
 * read that shared index, so it must be filled before they run. Both readShapes and readReport
 * clear and refill it, so a later call discards the index of an earlier one.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Objects2;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.AndConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClassConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClosedConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DatatypeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DisjointConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.EqualsConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.HasValueConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.InConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LanguageInConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LessThanConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LessThanOrEqualsConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxExclusiveConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxInclusiveConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxLengthComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinExclusiveConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinInclusiveConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinLengthComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKindConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NotConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.OrConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.PatternConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.QualifiedMaxCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.QualifiedMinCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.SparqlConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.UniqueLangConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.XoneConstraintComponent;
import com.selrobex.drasator.icv.shacl.PropertyPaths.PropertyPath;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.drasator.stark.Graphs;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.icv.shacl.PropertyPaths.alternative;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.inverse;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.oneOrMore;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.predicate;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.sequence;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.zeroOrMore;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.zeroOrOne;
import static com.drasator.stark.RDFLists.fromStatements;

public class ShaclReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShaclReader.class);

    /**
     * Indexed copy of the statements being processed, so we can jump around to quickly look up different paths on different nodes
     */
    private final Multimap<Resource, Statement> stmtsBySubject = HashMultimap.create();

    /**
     * Shapes keyed by their resource and filled only by addShape, so every mention of a resource
     * in any role resolves to the same Shape object.
     */
    private final Map<Resource, Shape> shapes = Maps.newHashMap();

    /**
     * Works in three passes: index all statements, translate each statement into shape data, then
     * add implicit class targets. The first pass must finish before the second, because addShape
     * looks for sh:path on the subject to choose PropertyShape or NodeShape, and that statement
     * may come after the statements that mention the shape.
     */
    public Map<Resource, Shape> readShapes(Collection<Statement> statements) {
        // Clearing both maps makes each call start from the given statements alone.
        shapes.clear();
        stmtsBySubject.clear();

        Set<Value> unsupportedPredicates = Sets.newHashSet();

        for (Statement stmt : statements) {
            stmtsBySubject.put(stmt.subject(), stmt);

            // parameters with a path are not supported; their paths are only collected here
            if (stmt.predicate().equals(SHACL.parameter)) {
                object(stmt.object(), SHACL.path).ifPresent(unsupportedPredicates::add);
            }

        }

        for (Statement stmt : statements) {
            // Each statement is handled on its own. An exception such as a failed cast or a
            // missing required value is logged and that statement is skipped, but shapes that
            // addShape registered before the failure stay in the map.
            try {
                processTriple(stmt, statements);
            } catch (Exception e) {
                LOGGER.warn("Invalid SHACL statement: " + stmt, e);
            }
        }

        // shapes that are also classes implicitly target their own instances
        for (Shape shape : shapes.values()) {
            Resource shapeRes = shape.getResource();

            Collection<Statement> shapeTriples = stmtsBySubject.get(shapeRes);

            // A shape counts as its own class when any of its statements is rdf:type with
            // rdfs:Class or owl:Class as the object; ShaclWriter writes such a self-pointing class
            // target back as rdf:type rdfs:Class.
            boolean isImplictTarget = Iterables.any(shapeTriples, stmt -> stmt.predicate().equals(RDF.TYPE) &&
                                                                          (stmt.object().equals(RDFS.CLASS) ||
                                                                           stmt.object().equals(OWL.CLASS)));

            if (isImplictTarget) {
                shape.addTarget(Targets.classTarget((IRI) shapeRes));
            }
        }

        // The field itself is returned, not a copy, so the next readShapes call clears the map the
        // caller holds.
        return shapes;
    }

    /**
     * Process a single triple.
     */
    private void processTriple(Statement stmt, Collection<Statement> statements) {
        Resource shapeRes = stmt.subject();
        if (stmt.predicate().equals(SHACL.property)) {
            Shape shape = addShape(shapeRes);
            // The cast only succeeds when addShape made the object a PropertyShape, which it does
            // only when the object has an sh:path; otherwise the statement is logged and skipped.
            PropertyShape propertyShape = (PropertyShape) addShape(Objects2.castTo(stmt.object(), Resource.class, "Expected a resource for sh:property but found: ", stmt.object()));
            shape.addPropertyShape(propertyShape);
        }
        else if (stmt.predicate().equals(SHACL.severity)) {
            Shape shape = addShape(shapeRes);
            shape.setSeverity((IRI) stmt.object());
        }
        else if (stmt.predicate().equals(SHACL.message)) {
            Shape shape = addShape(shapeRes);
            shape.setMessage((Literal) stmt.object());
        }
        else if (stmt.predicate().equals(SHACL.deactivated)) {
            Shape shape = addShape(shapeRes);
            // Deactivated is true only when the object equals BooleanLiteral.TRUE, and any other
            // object sets false.
            shape.setDeactivated(BooleanLiteral.TRUE.equals(stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.targetClass)) {
            Shape shape = addShape(shapeRes);
            // Class, subjects-of and objects-of targets need an IRI object, while a node target
            // takes any value.
            shape.addTarget(Targets.classTarget((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.targetNode)) {
            Shape shape = addShape(shapeRes);
            shape.addTarget(Targets.nodeTarget(stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.targetSubjectsOf)) {
            Shape shape = addShape(shapeRes);
            shape.addTarget(Targets.subjectsOfTarget((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.targetObjectsOf)) {
            Shape shape = addShape(shapeRes);
            shape.addTarget(Targets.objectsOfTarget((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL._class)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new ClassConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.hasValue)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new HasValueConstraintComponent(stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.datatype)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new DatatypeConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.nodeKind)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new NodeKindConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.minCount)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MinCountConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.maxCount)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MaxCountConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.qualifiedMinCount) || stmt.predicate().equals(SHACL.qualifiedMaxCount)) {
            // Both qualified counts share this branch because they need the same companions from
            // the subject. sh:qualifiedValueShape is required, and get throws
            // NoSuchElementException when it is absent; sh:qualifiedValueShapesDisjoint defaults
            // to false. A shape with both a min and a max count gets two constraints that refer to
            // the same value shape.
            boolean isMin = stmt.predicate().equals(SHACL.qualifiedMinCount);

            Shape shape = addShape(shapeRes);
            Shape arg = addShape(object(shapeRes, SHACL.qualifiedValueShape, Resource.class).get());
            Boolean disjoint = object(shapeRes, SHACL.qualifiedValueShapesDisjoint, Literal.class)
                    .map(Literal::booleanValue)
                    .orElse(false);

            shape.addConstraint(isMin
                                        ? new QualifiedMinCountConstraintComponent((Literal) stmt.object(), arg, disjoint)
                                        : new QualifiedMaxCountConstraintComponent((Literal) stmt.object(), arg, disjoint));
        }
        else if (stmt.predicate().equals(SHACL.minInclusive)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MinInclusiveConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.minExclusive)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MinExclusiveConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.maxInclusive)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MaxInclusiveConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.maxExclusive)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MaxExclusiveConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.minLength)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MinLengthComparisonConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.maxLength)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MaxLengthComparisonConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.equals)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new EqualsConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.disjoint)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new DisjointConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.lessThan)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new LessThanConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.lessThanOrEquals)) {
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new LessThanOrEqualsConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.pattern)) {
            Shape shape = addShape(shapeRes);

            // sh:flags is read from the shape, not from the pattern statement, so every pattern on
            // one shape gets the single flags value that findAny returns; with no sh:flags,
            // NO_FLAGS is used.
            Literal flags = object(shapeRes, SHACL.flags).map(Literal.class::cast).orElse(PatternConstraintComponent.NO_FLAGS);

            shape.addConstraint(new PatternConstraintComponent((Literal) stmt.object(), flags));
        }
        else if (stmt.predicate().equals(SHACL.closed)) {
            Shape shape = addShape(shapeRes);

            // A false sh:closed still adds a constraint, carrying isClosed as false; sh:uniqueLang
            // below does the same.
            boolean isClosed = Literal.booleanValue((Literal) stmt.object());

            // sh:ignoredProperties is decoded as an RDF list from the input statements. The raw
            // cast turns the decoded values into List<IRI> with no per-element check, and with no
            // list the ignored set is empty.
            List<IRI> ignoredProps = (List) object(shapeRes, SHACL.ignoredProperties)
                    .map(obj -> fromStatements((Resource) obj, statements))
                    .orElse(ImmutableList.of());

            shape.addConstraint(new ClosedConstraintComponent(isClosed, ignoredProps));
        }
        else if (stmt.predicate().equals(SHACL.uniqueLang)) {
            Shape shape = addShape(shapeRes);

            boolean isUnique = Literal.booleanValue((Literal) stmt.object());

            shape.addConstraint(new UniqueLangConstraintComponent(isUnique));
        }
        else if (stmt.predicate().equals(SHACL.in)) {
            Shape shape = addShape(shapeRes);
            // The object must be the head of an RDF list, which fromStatements decodes from the
            // input statements.
            List<Value> values = fromStatements((Resource) stmt.object(), statements);
            shape.addConstraint(new InConstraintComponent(values));
        }
        else if (stmt.predicate().equals(SHACL.languageIn)) {
            Shape shape = addShape(shapeRes);
            List<Value> languages = fromStatements((Resource) stmt.object(), statements);
            shape.addConstraint(new LanguageInConstraintComponent(languages));
        }
        // TODO complete constraint processing
        else if (stmt.predicate().equals(SHACL.node)) {
            Shape shape = addShape(shapeRes);
            // The referenced shape is created or reused through addShape, so nested shapes need no
            // declaration of their own; sh:not, sh:and, sh:or and sh:xone resolve their arguments
            // the same way.
            Shape arg = addShape((Resource) stmt.object());
            shape.addConstraint(new NodeConstraintComponent(arg));
        }
        else if (stmt.predicate().equals(SHACL.sparql)) {
            Shape shape = addShape(shapeRes);

            Resource res = (Resource) stmt.object();

            // sh:select is required, and without it get throws, so the caller skips the whole
            // sh:sparql statement. The constraint node res itself is also passed to the component.
            String query = object(res, SHACL.select).map(Value::lex).get();

            // sh:prefixes is optional. readNamespaces returns a lazy stream, so its
            // duplicate-prefix check and owl:imports traversal run during this collect.
            List<Namespace> namespaces = object(res, SHACL.prefixes).map(this::readNamespaces).orElse(Stream.empty()).collect(ImmutableCollectors.toList());

            Literal message = Objects2.castTo(object(res, SHACL.message).orElse(null),
                                              Literal.class,
                                              "Message should be a literal");

            shape.addConstraint(new SparqlConstraintComponent(res, query, namespaces, message));
        }
        else if (stmt.predicate().equals(SHACL.not)) {
            Shape shape = addShape(shapeRes);
            Shape arg = addShape((Resource) stmt.object());
            shape.addConstraint(new NotConstraintComponent(arg));
        }
        else if (stmt.predicate().equals(SHACL.and)) {
            Shape shape = addShape(shapeRes);
            // Each member of the RDF list becomes a shape through addShape, and the argument list
            // keeps list order.
            List<Shape> args = fromStatements((Resource) stmt.object(), statements).stream().map(val -> addShape((Resource) val)).collect(Collectors.toList());
            shape.addConstraint(new AndConstraintComponent(args));
        }
        else if (stmt.predicate().equals(SHACL.or)) {
            Shape shape = addShape(shapeRes);
            List<Shape> args = fromStatements((Resource) stmt.object(), statements).stream().map(val -> addShape((Resource) val)).collect(Collectors.toList());
            shape.addConstraint(new OrConstraintComponent(args));
        }
        else if (stmt.predicate().equals(SHACL.xone)) {
            Shape shape = addShape(shapeRes);
            List<Shape> args = fromStatements((Resource) stmt.object(), statements).stream().map(val -> addShape((Resource) val)).collect(Collectors.toList());
            shape.addConstraint(new XoneConstraintComponent(args));
        }
    }

    private Shape addShape(Resource shapeRes) {
        // shapes may be implicit, ie, written with sh:property statements, or they may be explicit, written with an rdf type statement, but the
        // RDF type statement can actually come after the statements that reference the subject so we don't know right away what type it is.

        Shape shape = shapes.get(shapeRes);
        if (shape == null) {
            // The kind is fixed at creation from the complete index: with an sh:path, a
            // PropertyShape whose path is parsed by readPath, and without one, a NodeShape. If
            // readPath throws, nothing is stored, so a later mention of the resource tries again.
            shape = object(shapeRes, SHACL.path)
                    .<Shape>map((pathRes) -> new PropertyShape(shapeRes, readPath(pathRes)))
                    .orElse(new NodeShape(shapeRes));
            shapes.put(shapeRes, shape);
        }

        return shape;
    }

    /**
     * Lookup the object of the given subject + predicate pair. Throws an exception if the object is not the expected type.
     */
    private <T extends Value> Optional<T> object(Value subj, IRI pred, Class<T> cls) {
        final String msg =  "Excepting a %s but found %s for sh:%s: %s";

        // The error text is formatted eagerly for every value found, before the cast runs.
        // Example: a literal where a Resource is expected gives a message naming Resource, the
        // literal's class, the predicate's local name and the value.
        return object(subj, pred).map(v -> Objects2.castTo(v, cls, String.format(msg, cls.getSimpleName(), v.getClass().getSimpleName(), pred.localName(), v)));
    }

    /**
     * Return the object value from the first triple that matches the subject + predicate pattern.
     */
    private Optional<Value> object(Value subj, IRI pred) {
        // When several statements match, the one returned follows the iteration order of the
        // HashMultimap, not the input order.
        return objects(subj, pred).findAny();
    }

    /**
     * Return all object values that match the subject + predicate pattern.
     */
    private Stream<Value> objects(Value subj, IRI pred) {
        Resource res = Objects2.castTo(subj, Resource.class, "Expecting a resource but found %s: %s", subj.getClass(), subj);
        // Only the statements indexed under the subject are scanned, so a lookup costs the number
        // of that subject's statements, not the size of the whole input.
        return Graphs.matching(stmtsBySubject.get(res), StatementPattern.sp(res, pred)).map(Statement::object);
    }

    /**
     * Return all statements that match the given subject.
     */
    private Collection<Statement> statementsBySubject(Value subj) {
        Resource res = Objects2.castTo(subj, Resource.class, "Expecting a resource but found %s: %s", subj.getClass(), subj);
        return stmtsBySubject.get(res);
    }

    public Stream<Namespace> readNamespaces(Value prefixes) {
        return readNamespaces(prefixes, Sets.newHashSet());
    }

    /**
     * Each sh:declare entry needs both sh:prefix and sh:namespace; get throws when either is
     * missing, at the time the stream is consumed. Imports are then followed recursively. The seen
     * map is local to this call, so the same prefix declared in a node and in a node it imports is
     * never compared.
     */
    public Stream<Namespace> readNamespaces(Value prefixes, Set<Value> alreadyImported) {
        Map<String, String> seen = Maps.newHashMap();
        Stream<Namespace> namespaces = objects(prefixes, SHACL.declare).map(declaration -> {

            String prefix = object(declaration, SHACL.prefix).map(Value::lex).get();
            String ns = object(declaration, SHACL.namespace).map(Value::lex).get();

            String old = seen.put(prefix, ns);
            // Redeclaring a prefix with the identical namespace is accepted, and both declarations
            // are emitted.
            if (old != null && !old.equals(ns)) {
                throw new IllegalArgumentException("Multiple declarations for prefix " + prefix);
            }

            return Values.namespace(prefix, ns);
        });

        // Added eagerly, before the lazy import stream runs, so a cycle ends. Example: if A
        // imports B and B imports A, reading A adds A, reading B adds B, and B's import of A is
        // filtered out.
        alreadyImported.add(prefixes);
        Stream<Namespace> importedNamespaces = objects(prefixes, OWL.IMPORTS)
          .filter(theValue -> !alreadyImported.contains(theValue))
          .flatMap(theValue -> readNamespaces(theValue, alreadyImported));

        return Stream.concat(namespaces, importedNamespaces);
    }

    /**
     * An IRI is a plain predicate path. Any other value is a node whose statements choose the path
     * form, and nested forms are read recursively. Example: a blank node with sh:inversePath ex:p
     * yields inverse(predicate(ex:p)). Every branch of the loop returns, so only the first
     * statement yielded for the node decides the form, and a node with no statements throws
     * IllegalArgumentException.
     */
    public PropertyPath readPath(Value path) {
        // predicate paths are URIs and complex property paths are resources
        if (path instanceof IRI) {
            return predicate((IRI) path);
        }
        else {
            for (Statement stmt : statementsBySubject(path)) {
                if (stmt.predicate().equals(SHACL.inversePath)) {
                    return inverse(readPath(stmt.object()));
                }
                else if (stmt.predicate().equals(SHACL.zeroOrMorePath)) {
                    return zeroOrMore(readPath(stmt.object()));
                }
                else if (stmt.predicate().equals(SHACL.zeroOrOnePath)) {
                    return zeroOrOne(readPath(stmt.object()));
                }
                else if (stmt.predicate().equals(SHACL.oneOrMorePath)) {
                    return oneOrMore(readPath(stmt.object()));
                }
                else if (stmt.predicate().equals(SHACL.alternativePath)) {
                    return alternative(readPathList(stmt.object()));
                }
                else {
                    // no statement types matched so assume we have a list of paths forming a sequence instead
                    return sequence(readPathList(path));
                }
            }

            throw new IllegalArgumentException("Invalid property path " + path);
        }
    }

    private PropertyPath[] readPathList(Value path) {
        // The list is decoded against every indexed statement, so its cells may come from anywhere
        // in the input; each element is then parsed by readPath in list order.
        List<Value> list = fromStatements((Resource) path, stmtsBySubject.values());
        return list.stream()
                   .map(this::readPath)
                   .toArray(PropertyPath[]::new);
    }

    /**
     * Return a new validation report from the given statements. Statements are expected to be in a standard SHACL validation
     * report format.
     */
    public ValidationReport readReport(Iterable<Statement> statements) {
        return readReport(statements.iterator());
    }

    /**
     * Return a new validation report from the given statements. Statements are expected to be in a standard SHACL validation
     * report format.
     */
    public ValidationReport readReport(Iterator<Statement> statements) {
        // The index is shared with readShapes, so clearing it here discards what readShapes
        // indexed, while the shapes map is left unchanged.
        stmtsBySubject.clear();
        statements.forEachRemaining(stmt -> stmtsBySubject.put(stmt.subject(), stmt));

        List<ValidationResult> results = Lists.newArrayList();

        // Scans all indexed statements for sh:result, so the results follow the multimap's
        // iteration order. Every field of a result node is optional and becomes null when absent,
        // but a present value of the wrong kind throws ClassCastException out of this method.
        for (Statement stmt : stmtsBySubject.values()) {
            if (stmt.predicate().equals(SHACL.result)) {
                Resource resource = (Resource) stmt.object();

                ValidationResult result = ValidationResult.builder()
                                                          .path(object(resource, SHACL.resultPath).map(this::readPath).orElse(null))
                                                          .focusNode(object(resource, SHACL.focusNode).orElse(null))
                                                          .valueNode(object(resource, SHACL.value).orElse(null))
                                                          .shape((Resource) object(resource, SHACL.sourceShape).orElse(null))
                                                          .constraint((Resource) object(resource, SHACL.sourceConstraint).orElse(null))
                                                          .component((IRI) object(resource, SHACL.sourceConstraintComponent).orElse(null))
                                                          .message((Literal) object(resource, SHACL.resultMessage).orElse(null))
                                                          .severity((IRI) object(resource, SHACL.resultSeverity).orElse(null))
                                                          .build();

                results.add(result);
            }
        }

        return new ValidationReport(results);
    }
}

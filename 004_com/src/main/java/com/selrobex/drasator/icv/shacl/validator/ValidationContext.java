package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.icv.shacl.PropertyPaths;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Captures the evaluation context for a shape, passed from the parent shape to child shapes
 *
 */
public class ValidationContext implements AutoCloseable {

	/**
	 * rdf:type/rdfs:subClassOf* gives an instance's direct types plus all their superclasses.
	 */
	private static final PropertyPaths.PropertyPath SHACL_TYPE = PropertyPaths.sequence(PropertyPaths.predicate(RDF.TYPE), PropertyPaths.zeroOrMore(PropertyPaths.predicate(RDFS.SUBCLASSOF)));

	private final QueryFactory queryFactory;
	private final Shape shape;
	private Constant focusNode;
	/**
	 * Resources of the shapes on the current nesting path. The set is shared by reference with
	 * every child context.
	 */
	private final Set<Resource> seenShapes;
	private final ViolationsCollector collector;
	private final TurtleValueWriter valueWriter;

	ValidationContext(QueryFactory theQueryFactory, Shape theShape, ViolationsCollector theCollector, TurtleValueWriter theWriter) {
		this.queryFactory = theQueryFactory;
		this.shape = theShape;
		this.valueWriter = theWriter;
		this.seenShapes = Sets.newHashSet();
		this.collector = theCollector;
	}

	ValidationContext(ValidationContext theContext, Shape theShape, ViolationsCollector theCollector) {
		this.queryFactory = theContext.queryFactory;
		// Sharing the set rather than copying it lets a child see its ancestors for cycle
		// detection.
		this.seenShapes = theContext.seenShapes;
		// The focus node is copied once, so later focus changes on either context are not seen by
		// the other.
		this.focusNode = theContext.getFocusNode();
		this.shape = theShape;
		this.valueWriter = theContext.getWriter();
		this.collector = theCollector;
	}

	@Override
	public void close() {

	}

	/**
	 * Push the Shape on the stack.
	 *
	 * @return true if there is no cycle and the operation was successful
	 */
	boolean pushShape() {
		// Set.add returns false when the resource is already on the path, which signals a cycle.
		return seenShapes.add(shape.getResource());
	}

	/**
	 * Pop the Shape from the stack.
	 */
	void popShape() {
		// Removal is by resource, so every push must be paired with a pop on the same shape.
		seenShapes.remove(shape.getResource());
	}

	public TurtleValueWriter getWriter() {
		return valueWriter;
	}

	/**
	 * Creates a new context for the same focus node.
	 */
	ValidationContext newContext(Shape shape) {
		return newContext(shape, collector);
	}

	ValidationContext newContext(Shape theShape, ViolationsCollector theCollector) {
		return new ValidationContext(this, theShape, theCollector);
	}

	void addResult(ValidationResult result) {
		collector.collect(result);
	}

	/**
	 * Checks whether the collector has collected enough results
	 */
	public boolean isFull() {
		return collector.isFull();
	}

	public Shape getShape() {
		return shape;
	}

	/**
	 * Change the focus node
	 */
	public ValidationContext focus(Constant node) {
		this.focusNode = node;
		return this;
	}

	public Constant getFocusNode() {
		return focusNode;
	}

	public IndexQuery<SelectQueryResult> select(String query) {
		return queryFactory.select(query, "http://api.example/");
	}

	public SelectQueryResult execute(String query) {
		return queryFactory.select(query, "http://api.example/").execute();
	}

	/**
	 * Creates a class checker for SHACL-defined types.
	 *
	 * Compliance with the checker is tested by looking for the class among the values of
	 * <code>rdf:type/rdfs:subClassOf*</code> of the given instance.
	 */
	ClassCheckValidator getClassChecker(IRI theClass) {
		// owl:Thing and owl:Nothing are answered without running a query.
		if (theClass.equals(OWL.THING)) {
			return ClassCheckValidator.forThing();
		}
		else if (theClass.equals(OWL.NOTHING)) {
			return ClassCheckValidator.forNothing();
		}
		else {
			return getSimpleClassChecker(theClass, SHACL_TYPE);
		}
	}

	ClassCheckValidator getSimpleClassChecker(IRI theClass, PropertyPaths.PropertyPath thePath) {
		return new ClassCheckValidator() {
			@Override
			public boolean validate(Constant theInstance) {
				// The try closes the type iterator even on the early return at the first match.
				try (CloseableIterator<Constant> aTypes = getValueNodesProvider(thePath).getValueNodes(theInstance)) {
					while (aTypes.hasNext()) {
						final Constant aType = aTypes.next();
						if (aType.getValue().value().equals(theClass)) {
							return true;
						}
					}
					return false;
				}
			}

			@Override
			public void close() {

			}
		};
	}

	/**
	 * Return the objects for the given subject and path.
	 */
	private CloseableIterator<Value> getObjects(Resource subject, PropertyPaths.PropertyPath path) {
		// The path's string form is spliced into the query text, while ?subject is bound as a
		// parameter.
		String query = "SELECT * { ?subject " + path + " ?value }";
		final Query<SelectQueryResult> aQuery = select(query).parameter("subject", subject);
		// Closing the iterator closes the stream, and with it the query result.
		final Stream<Value> aValues = aQuery.execute().stream().map(binding -> binding.get("value"));
		return CloseableIterator.toCloseable(aValues.iterator(), aValues::close);
	}

	/**
	 * Returns a {@link SPARQLChecker} for a SPARQL string
	 */
	SPARQLChecker getSPARQLChecker(String theQueryString) {
		return new SPARQLChecker() {
			@Override
			public void validate(Constant theThis, BiConsumer<Value, Value> theViolationsConsumer) {
				// The focus variable is bound to the node passed in.
				final Query<SelectQueryResult> query = select(theQueryString).parameter(FOCUS_VAR, theThis.getValue().value());
				try (SelectQueryResult queryResults = query.execute()) {
					while (queryResults.hasNext()) {
						final BindingSet bindings = queryResults.next();
						// Each result row is reported as one violation.
						theViolationsConsumer.accept(bindings.get(PATH_VAR), bindings.get(VALUE_VAR));
					}
				}
			}

			@Override
			public void close() {

			}
		};
	}

	/**
	 * Return a set of objects for the given subject and predicate.
	 */
	Set<Value> getObjectSet(Constant subject, IRI predicate) {
		return getObjectSet(subject, PropertyPaths.predicate(predicate));
	}

	private Set<Value> getObjectSet(Constant subject, PropertyPaths.PropertyPath path) {
		final ValueNodesProvider aProvider = getValueNodesProvider(path);
		// ImmutableSet drops duplicate values and keeps first-seen order.
		final ImmutableSet.Builder<Value> aValues = ImmutableSet.builder();
		try (CloseableIterator<Constant> aObjects = aProvider.getValueNodes(subject)) {
			while (aObjects.hasNext()) {
				aValues.add(aObjects.next().getValue().value());
			}
		}

		return aValues.build();
	}

	private CloseableIterator<Value> getValues(String query, String var) {
		final Stream<Value> aValues = this.execute(query).stream().map(binding -> binding.get(var));
		return CloseableIterator.toCloseable(aValues.iterator(), aValues::close);
	}

	public ValueNodesProvider getValueNodesProvider(PropertyPaths.PropertyPath path) {
		return new ValueNodesProvider() {
			@Override
			public CloseableIterator<Constant> getValueNodes(Constant focusNode) {
				// The focus node must hold a Resource, or the cast fails.
				return CloseableIterator.map(getObjects((Resource) focusNode.getValue().value(), path), value -> Expressions.constant(value, -3L));
			}

			@Override
			public void close() {

			}
		};
	}
}

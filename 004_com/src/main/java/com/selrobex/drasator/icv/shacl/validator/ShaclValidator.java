/*
 * Validates shapes against their focus nodes. For each active shape it opens a context and
 * iterates that shape's targets. For each focus node it checks the shape's own constraints over
 * its value nodes, then descends into property shapes recursively. All results pass through a
 * collector capped at a count limit, and work stops as soon as it is full. Cycles are caught
 * through a set of shape resources shared by nested contexts, which are pushed and popped around
 * each shape's node constraints.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.shacl.ConstraintComponents;
import com.selrobex.drasator.icv.shacl.CyclicShapeException;
import com.selrobex.drasator.icv.shacl.PropertyPaths;
import com.selrobex.drasator.icv.shacl.PropertyShape;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.ValidationReport;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.collect.Lists;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.List;
import java.util.function.BiFunction;

/**
 * Validates a graph against a set of SHACL constraints
 *
 */
public class ShaclValidator {

	/**
	 * Creates a fresh validator for each constraint component every time a shape's node
	 * constraints run for a focus node.
	 */
	private final ComponentValidatorRegistry mValidatorRegistry = new ComponentValidatorRegistry();

	/**
	 * Builds the top-level context for each shape, using the query factory, connection and dataset
	 * captured by the constructor.
	 */
	private final BiFunction<Shape, ViolationsCollector, ValidationContext> mGetNewContext;

	private final TargetIteration mGetTargets;

	private final int mLimit;

	public ShaclValidator(QueryFactory queryFactory, ConnectableConnection theConnection, Options theOptions) {
		final QueryDataset aDataset = QueryDataset.of(theOptions.get(ValidationOptions.GRAPHS));
		mGetTargets = new PlanBasedTargetIteration(theConnection, aDataset, theOptions.get(ValidationOptions.NODES), theOptions.get(ValidationOptions.TARGET_CLASS_SIMPLE));
		mGetNewContext = (shape, collector) -> new CachingValidationContext(queryFactory, shape, collector, theConnection, aDataset);
		// The count limit caps results across all shapes in a single validate call, not per shape.
		mLimit = theOptions.get(ValidationOptions.COUNT_LIMIT);
	}

	public ValidationReport validate(Iterable<Shape> shapes) {
		final List<ValidationResult> aResults = Lists.newArrayList();
		final ViolationsCollector aCollector = ViolationsCollector.toCollection(aResults);

		validate(shapes, aCollector);

		return new ValidationReport(aResults);
	}

	public void validate(Iterable<Shape> shapes, ViolationsCollector theCollector) {
		// The limit wrapper counts across every shape in the loop, so a full collector stops the
		// whole run.
		final ViolationsCollector aCollector = ViolationsCollector.limit(theCollector, mLimit);

		for (Shape shape : shapes) {
			if (shape.isDeactivated()) {
				continue;
			}
			// Both the context and the target iterator are closed for each shape, including when
			// the loop breaks early.
			try (ValidationContext aContext = mGetNewContext.apply(shape, aCollector); CloseableIterator<Constant> aTargets = mGetTargets.getTargets(shape)) {
				validate(aContext, aTargets, mValidatorRegistry);

				if (aCollector.isFull()) {
					break;
				}
			}
		}

		// end is called on the caller's collector, so it runs even when no result was collected.
		theCollector.end();
	}

	private static void validate(ValidationContext context, CloseableIterator<Constant> focusNodes, ComponentValidatorRegistry registry) {
		final Shape shape = context.getShape();

		if (shape.isDeactivated()) {
			return;
		}

		// Fullness is checked before each focus node, so no further nodes are read once the limit
		// is reached.
		while (focusNodes.hasNext() && !context.isFull()) {
			final Constant focusNode = focusNodes.next();

			validateAndCheckForCycles(context, focusNode, registry);
		}
	}

	private static void validateAndCheckForCycles(ValidationContext context, Constant focusNode, ComponentValidatorRegistry registry) {
		// A cycle anywhere below this focus node abandons the rest of that node's checks and
		// records one unsupported result instead.
		context.focus(focusNode);

		try {
			validateNodeRecursively(context, focusNode, registry);
		} catch (CyclicShapeException exception) {
			// The result names the shape where the cycle was detected, which may be a nested shape
			// rather than the top-level one.
			context.addResult(ValidationResult.builder(exception.getShape())
			                                  .focusNode(focusNode.getValue().value())
			                                  .constraint(exception.getShape().getResource())
			                                  .unsupported()
			                                  .message(Values.literal("Cyclic shape detected"))
			                                  .build());
		}
	}

	/**
	 * Validate shape and all its property shapes recursively
	 */
	private static void validateNodeRecursively(ValidationContext context, Constant focusNode, ComponentValidatorRegistry registry) {
		// Focus is set on every call because recursion passes value nodes into child contexts as
		// new focus nodes.
		context.focus(focusNode);

		validateNodeConstraints(context, focusNode, registry);

		if (!context.isFull()) {
			validatePropertyConstraints(context, focusNode, registry);
		}
	}

	/**
	 * Validate the property constraints for a shape.
	 */
	static void validatePropertyConstraints(ValidationContext context, Constant focusNode, ComponentValidatorRegistry registry) {
		Shape shape = context.getShape();
		// Under a property shape, each value node of the parent path becomes a focus node for the
		// nested shape. For example, a parent path ex:knows with a nested path ex:name checks the
		// names of each known node. Under a node shape, the same focus node is reused.
		for (PropertyShape propertyShape : shape.getPropertyShapes()) {
			// Child contexts share the parent's set of seen shapes, so a shape that reappears
			// below itself is detected.
			ValidationContext propertyContext = context.newContext(propertyShape);
			if (shape instanceof PropertyShape) {
				try (CloseableIterator<Constant> aValues = getValueNodes(context, focusNode)) {
					aValues.forEachRemaining(aValue -> validateNodeRecursively(propertyContext, aValue, registry));
				}
			}
			else {
				validateNodeRecursively(propertyContext, focusNode, registry);
			}
		}
	}

	/**
	 * Validate constraints that apply to the shape rather than the property.
	 *
	 * If there are no constraints, no value traversal happens.
	 *
	 * Upon cycle detection, a {@link CyclicShapeException cycle exception} is issued.
	 */
	static void validateNodeConstraints(ValidationContext context, Constant focusNode, ComponentValidatorRegistry registry) {
		final Shape shape = context.getShape();

		List<ComponentValidator> validators = Lists.newArrayListWithExpectedSize(shape.getConstraints().size());

		// pushShape fails when this shape's resource is already in the shared set, meaning the
		// recursion has re-entered it. The exception is thrown before any validators exist.
		if (!context.pushShape()) {
			throw new CyclicShapeException(shape);
		}

		// Every validator is begun before any value node is fed to it.
		for (ConstraintComponents.ConstraintComponent constraint : shape.getConstraints()) {
			ComponentValidator validator = registry.newValidator(context, constraint);
			validator.beginValidation();
			validators.add(validator);
		}

		// With no constraints, the value nodes are never queried.
		if (!validators.isEmpty()) {
			try (CloseableIterator<Constant> valueNodes = getValueNodes(context, focusNode)) {
				while (valueNodes.hasNext()) {
					final Constant valueNode = valueNodes.next();
					// Stops reading value nodes once any validator fills the collector.
					if (executeValidators(valueNode, validators, context)) {
						break;
					}
				}
			}

			// Validators are ended in order, and endValidation is skipped for the rest once the
			// collector becomes full.
			validators.forEach(validator -> {
				if (!context.isFull()) {
					validator.endValidation();
				}
			});
		}
		// Removing the shape lets it appear again in sibling branches and for later focus nodes.
		context.popShape();
	}

	/**
	 * Returns true as soon as the collector is full, even partway through the validators for one
	 * value node.
	 */
	private static boolean executeValidators(Constant valueNode, Iterable<ComponentValidator> validators, ValidationContext context) {
		for (ComponentValidator validator : validators) {
			validator.validateValueNode(valueNode);
			if (context.isFull()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * If the shape is a node shape, then the value nodes for a focus node is just the focus node.
	 */
	private static CloseableIterator<Constant> getValueNodes(ValidationContext context, Constant focusNode) {
		Shape shape = context.getShape();
		// The path is followed only when the focus node is a resource, because the value nodes
		// provider casts the focus node to Resource. A literal focus node is its own only value
		// node.
		if (shape instanceof PropertyShape && focusNode.getValue().value() instanceof Resource) {
			final PropertyPaths.PropertyPath path = ((PropertyShape) shape).getPath();
			final ValueNodesProvider aGetValues = context.getValueNodesProvider(path);
			return aGetValues.getValueNodes(focusNode);
		}
		else {
			return CloseableIterator.singleton(focusNode);
		}
	}

}

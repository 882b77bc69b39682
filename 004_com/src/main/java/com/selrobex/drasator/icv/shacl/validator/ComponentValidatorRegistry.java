/*
 * Maps built-in SHACL constraint component IRIs to factories that build validators for them, and
 * implements those validators. newValidator looks up a factory by the component's IRI and gives it
 * the ValidationContext, which supplies the shape, the focus node, the writer, query access and a
 * sink for results. A caller feeds each value node to validateValueNode and then calls
 * endValidation, where checks over the whole focus node (counts, leftover values, closedness,
 * SPARQL queries) add their results. validate(Constant) answers yes or no for one node; the
 * logical components and, or, xone and not use it through node-shape validators. Nested shape
 * checks run in a new context whose collector is built with counter(1) and is checked with isFull.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.AndConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClassConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClosedConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.CountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DatatypeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DisjointConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.EqualsConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.HasValueConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.InConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LanguageInConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LengthComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NaryBooleanConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKind;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKindConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NotConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.OrConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.PatternConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.PropertyComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.QualifiedCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.SparqlConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.UniqueLangConstraintComponent;
import com.selrobex.drasator.icv.shacl.NodeShape;
import com.selrobex.drasator.icv.shacl.PropertyPaths;
import com.selrobex.drasator.icv.shacl.PropertyShape;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.string.LangMatches;
import com.selrobex.drasator.plan.filter.functions.string.Regex;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Holds the factory table and the validator classes; an instance carries no state of its own, so
 * recursive validators can each create a fresh one.
 */
class ComponentValidatorRegistry {

    /**
     * Used by the min/max inclusive and exclusive components to compare a literal value node with
     * the constraint's constant; an error result counts as a failed value.
     */
    private static final LiteralComparator LITERAL_COMPARATOR = LiteralComparator.SPEC;

    /**
     * Used by the property-comparison components to compare a value node with each value of the
     * other property; an error result here also fails the value.
     */
    private static final ValueComparator VALUE_COMPARATOR = ValueComparator.SPEC;

    /**
     * Base for all validators: holds the context and component, and builds results and message
     * text from them.
     */
    private abstract static class AbstractComponentValidator implements ComponentValidator {
        protected final ValidationContext context;

        protected final ConstraintComponent component;

        AbstractComponentValidator(final ValidationContext theContext,
                                   final ConstraintComponent theComponent) {
            context = theContext;
            component = theComponent;
        }

        /**
         * Builds a result with the shape, the focus node, the given value node and the component
         * IRI, and adds the path only for property shapes. A message is set here only when the
         * shape has none: a SPARQL component's own message comes first, then this validator's
         * default message, and if both are null no message is set.
         */
        ValidationResult.Builder resultFor(final Value valueNode) {
            final Shape shape = context.getShape();
            ValidationResult.Builder builder = ValidationResult.builder(shape)
                    .focusNode(context.getFocusNode().getValue().value())
                    .valueNode(valueNode)
                    .component(component.getIRI());
            if (shape instanceof PropertyShape) {
                builder = builder.path(((PropertyShape) shape).getPath());
            }
            if (shape.getMessage() == null) {
                Literal msg = null;
                if (component instanceof SparqlConstraintComponent) {
                    msg = ((SparqlConstraintComponent) component).getMessage();
                }
                if (msg == null && getDefaultMessage() != null) {
                    msg = Values.literal(getDefaultMessage());
                }
                if (msg != null) {
                    builder.message(msg);
                }
            }
            return builder;
        }

        void addResult(final Constant valueNode) {
            // A null value node gives a result with a null value node; focus-level failures on
            // property shapes rely on this.
            context.addResult(resultFor(valueNode == null ? null : valueNode.getValue().value()).build());
        }

        /**
         * Writes each value with the context's writer and joins them with ", " inside braces, so
         * two shapes x and y read "{x, y}" in default messages.
         */
        protected String formatValues(final Iterable<Value> values) {
            return new StringBuilder()
                    .append("{")
                    .append(Joiner.on(", ").join(Iterables.transform(values, context.getWriter()::write)))
                    .append("}")
                    .toString();
        }

        /**
         * Shapes are shown by their resources, written the same way as values.
         */
        protected String formatShapes(final Iterable<Shape> shapes) {
            return formatValues(Iterables.transform(shapes, shape -> shape.getResource()));
        }
    }

    /**
     * Base for components that judge each value node alone, or judge the focus node once after all
     * of its values. Each failing value adds one result; the focus-level check adds at most one
     * result.
     */
    private abstract static class SimpleComponentValidator extends AbstractComponentValidator {
        SimpleComponentValidator(final ValidationContext theContext,
                                 final ConstraintComponent theComponent) {
            super(theContext, theComponent);
        }

        @Override
        public void validateValueNode(final Constant valueNode) {
            if (!isValidValueNode(valueNode)) {
                addResult(valueNode);
            }
        }

        @Override
        public void endValidation() {
            // Runs after every value node has been seen, so counting subclasses have final totals
            // here. A node shape reports the focus node itself as the value node, while a property
            // shape reports no value node.
            if (!isValidFocusNode(context.getFocusNode())) {
                addResult(context.getShape() instanceof NodeShape ? context.getFocusNode()
                                                                  : null);
            }
        }

        public abstract boolean isValidValueNode(Constant value);

        /**
         * Accepts by default, so only the components that gather state over the values need to
         * override it.
         */
        public boolean isValidFocusNode(final Constant node) {
            return true;
        }

        @Override
        public boolean validate(final Constant theNode) {
            return isValidValueNode(theNode);
        }
    }

    /**
     * Adds isValid, which checks a node against a whole shape by running the shape's node and
     * property constraints in a nested context.
     */
    private abstract static class RecursiveComponentValidator extends SimpleComponentValidator {

        /**
         * Each recursive validator has its own registry for the nested validators it builds.
         */
        private final ComponentValidatorRegistry mValidatorRegistry = new ComponentValidatorRegistry();

        RecursiveComponentValidator(final ValidationContext theContext,
                                    final ConstraintComponent theComponent) {
            super(theContext, theComponent);
        }

        /**
         * The nested context uses the given shape and a collector built with counter(1), and is
         * focused on the value node. The value conforms only if the context is not full after node
         * constraints and again after property constraints. When the node constraints already fill
         * it, the property constraints are skipped and the result is false.
         */
        protected boolean isValid(final Constant theValueNode, final Shape theShape) {
            final ValidationContext aNewContext = context
                    .newContext(theShape, ViolationsCollector.counter(1))
                    .focus(theValueNode);
            ShaclValidator.validateNodeConstraints(aNewContext, theValueNode, mValidatorRegistry);
            if (aNewContext.isFull()) {
                return false;
            }
            ShaclValidator.validatePropertyConstraints(aNewContext, theValueNode, mValidatorRegistry);
            return !aNewContext.isFull();
        }
    }

    /**
     * Valid when the value passes every argument shape; the loop returns false at the first shape
     * that fails, and an empty argument list gives true.
     */
    private static final ComponentValidatorFactory<AndConstraintComponent> AND_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {
        @Override
        public boolean isValidValueNode(final Constant value) {
            for (Shape aShape : constraint.getArgs()) {
                // Each argument shape gets its own derived context, and is checked through a
                // node-constraint validator for that shape.
                ValidationContext aContext = context.newContext
                        (aShape);
                ComponentValidator aValidator = NODE_CONSTRAINT_FACTORY
                        .newValidator(aContext, new NodeConstraintComponent(aShape));
                if (!aValidator.validate(value)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String getDefaultMessage() {
            return "Value must satisfy all the shapes " + formatShapes(constraint.getArgs());
        }
    };

    /**
     * Valid when any argument shape passes; the loop returns true at the first one, and with no
     * shapes the value fails.
     */
    private static final ComponentValidatorFactory<OrConstraintComponent> OR_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {
        @Override
        public boolean isValidValueNode(final Constant value) {
            for (Shape aShape : constraint.getArgs()) {
                ValidationContext aContext = context.newContext
                        (aShape);
                ComponentValidator aValidator = NODE_CONSTRAINT_FACTORY
                        .newValidator(aContext, new NodeConstraintComponent(aShape));
                if (aValidator.validate(value)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getDefaultMessage() {
            return "Value must satisfy at least one of the shapes " + formatShapes(constraint.getArgs());
        }
    };

    /**
     * Tracks whether some shape already passed. With shapes A, B and C where A and C pass,
     * aValidated becomes true at A and the method returns false at C. With no passing shape it
     * also returns false.
     */
    private static final ComponentValidatorFactory<NaryBooleanConstraintComponent> XONE_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator (context, constraint) {
        @Override
        public boolean isValidValueNode(final Constant value) {
            // valid only if exactly one of the shapes is satisfied
            boolean aValidated = false;
            for (Shape aShape : constraint.getArgs()) {
                ValidationContext aContext = context.newContext
                        (aShape);
                ComponentValidator aValidator = NODE_CONSTRAINT_FACTORY
                        .newValidator(aContext, new NodeConstraintComponent(aShape));
                if (aValidator.validate(value)) {
                    if (aValidated) {
                        return false;
                    }
                    aValidated = true;
                }
            }
            return aValidated;
        }

        @Override
        public String getDefaultMessage() {
            return "Value must satisfy exactly one of the shapes " + formatShapes(constraint.getArgs());
        }
    };

    /**
     * Valid when the value fails the argument shape. Only the first element of the argument list
     * is read, so the list must not be empty.
     */
    private static final ComponentValidatorFactory<NotConstraintComponent> NOT_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {
        @Override
        public boolean isValidValueNode(final Constant value) {
            Shape aShape = constraint.getArgs().get(0);
            ValidationContext aContext = context.newContext(aShape);
            ComponentValidator aValidator = NODE_CONSTRAINT_FACTORY
                    .newValidator(aContext, new NodeConstraintComponent(aShape));
            return !aValidator.validate(value);
        }

        @Override
        public String getDefaultMessage() {
            return "Value must not satisfy the shape " + context.getWriter().write(constraint.getArgs().get(0).getResource());
        }
    };

    /**
     * Serves both the min and max count components; the component object carries the comparison
     * and the bound. Each value node raises the count and passes, and the verdict comes once per
     * focus node in isValidFocusNode.
     */
    private static final ComponentValidatorFactory<CountConstraintComponent> COUNT_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {

        // The count never resets, so each validator instance serves one focus node.
        private long count = 0;

        @Override
        public boolean isValidValueNode(final Constant value) {
            ++count;
            return true;
        }

        @Override
        public boolean isValidFocusNode(final Constant focusNode) {
            // The comparison gets the sign of count against the bound: for a bound of 2 and one
            // value node it receives Long.compare(1, 2) = -1.
            return constraint.getComparison()
                    .satisfied(Long.compare(count, Literal.longValue(constraint.getCount())));
        }

        @Override
        public String getDefaultMessage() {
            return "There must be " + constraint.getComparison().op() + " " + Literal.longValue(constraint
                    .getCount())
                    + " values";
        }
    };

    /**
     * Serves both qualified min and max counts. It counts only the value nodes that conform to the
     * qualified shape, checked one by one with isValid, and then compares that count with the
     * bound at the focus node. No value node fails on its own.
     */
    private static final ComponentValidatorFactory<QualifiedCountConstraintComponent>
            QUALIFIED_COUNT_CONSTRAINT_FACTORY = (context, constraint) -> new
            RecursiveComponentValidator(context, constraint) {

                private long count = 0;

                @Override
                public boolean isValidValueNode(final Constant value) {
                    if (isValid(value, constraint.getShape())) {
                        ++count;
                    }
                    return true;
                }

                @Override
                public boolean isValidFocusNode(final Constant focusNode) {
                    return constraint.getComparison()
                            .satisfied(Long.compare(count, Literal.longValue(constraint.getCount())));
                }

                @Override
                public String getDefaultMessage() {
                    return "There must be " + constraint.getComparison().op() + " "
                            + Literal.longValue(constraint.getCount()) + " values that satisfy the shape "
                            + context.getWriter().write(constraint.getShape().getResource());
                }
            };

    private static final ComponentValidatorFactory<ComparisonConstraintComponent> COMPARISON_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {
        @Override
        public boolean isValidValueNode(final Constant value) {
            // Only literals are compared; IRIs and blank nodes get an error result and fail, and
            // so does any pair the literal comparator cannot compare.
            ValueOrError.Int comparisonResult;
            comparisonResult = value.getValue().value() instanceof Literal
                               ? LITERAL_COMPARATOR.compare((Literal) value.getValue().value(), constraint.getCompareValue())
                               : ValueOrError.Int.Error;
            return !comparisonResult.isError() && constraint.getComparison()
                    .satisfied(comparisonResult.intValue());
        }

        @Override
        public String getDefaultMessage() {
            return "Value must be " + constraint.getComparison().op() + " "
                       + context.getWriter().write(constraint.getCompareValue());
        }
    };

    private static final ComponentValidatorFactory<LengthComparisonConstraintComponent> LENGTH_COMPARISON_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {
        @Override
        public boolean isValidValueNode(final Constant value) {
            // Blank nodes always fail. IRIs and literals are measured by the length of their
            // lexical form: "abc" against a maximum of 2 gives Integer.compare(3, 2) = 1, which
            // the comparison then judges.
            return !(value.getValue().value() instanceof BNode) && constraint.getComparison()
                    .satisfied(Integer.compare
                            (Value.lex(value.getValue().value())
                                    .length(),
                                    Literal.intValue(constraint.getLength())));
        }

        @Override
        public String getDefaultMessage() {
            return "Length must be " + constraint.getComparison().op() + " "+ Literal.longValue(constraint.getLength());
        }
    };

    /**
     * Compares the values of this shape with the values that the other property has on the focus
     * node. A value that the other property lacks fails at once, and a value of the other property
     * that never appears among the value nodes is reported in endValidation.
     */
    private static final ComponentValidatorFactory<EqualsConstraintComponent> EQUALS_CONSTRAINT_FACTORY =
            (context, constraint) -> new SimpleComponentValidator(context, constraint) {

                // Looked up once when the validator is built; a literal focus node has no outgoing
                // triples, so it gets an empty set.
                private final Set otherValues =
                        (context.getFocusNode().getValue().value() instanceof Resource)
                        ? context.getObjectSet(context.getFocusNode(), constraint.getProperty())
                        : Collections.emptySet();

                // Value nodes seen so far, which endValidation needs to find the other property's
                // values that never appeared.
                private final Set values = Sets.newHashSet();

                @Override
                public boolean isValidValueNode(final Constant value) {
                    // A repeated value node passes because add returns false for it; a first
                    // occurrence passes only if the other property also has it. With value nodes
                    // {a, b} and other values {b, c}, a fails here and c is reported at the end.
                    return !values.add(value.getValue().value()) || otherValues.contains(value.getValue()
                            .value());
                }

                @Override
                public void endValidation() {
                    // values of the other property that never appeared as value nodes
                    for (Object missing : Sets.difference(otherValues, values)) {
                       context.addResult(resultFor((Value) missing).build());
                    }
                }

                @Override
                public String getDefaultMessage() {
                    return "Set of values should be equal to the set of values of the property "
                                 + context.getWriter().write(constraint.getProperty());
                }
            };

    /**
     * Fails each value node that is also a value of the other property on the focus node; for a
     * literal focus node there are no other values, so every value passes.
     */
    private static final ComponentValidatorFactory<DisjointConstraintComponent> DISJOINT_CONSTRAINT_FACTORY =
            (context, constraint) -> new SimpleComponentValidator(context, constraint) {

                private final Set otherValues =
                        (context.getFocusNode().getValue().value() instanceof Resource)
                        ? context.getObjectSet(context.getFocusNode(), constraint.getProperty())
                        : Collections.emptySet();

                @Override
                public boolean isValidValueNode(final Constant value) {
                    return !otherValues.contains(value.getValue().value());
                }

                @Override
                public String getDefaultMessage() {
                    return "Set of values should be disjoint from the set of values of the property "
                           + context.getWriter().write(constraint.getProperty());
                }
            };

    /**
     * The value must stand in the required relation to every value of the other property on the
     * focus node.
     */
    private static final ComponentValidatorFactory<PropertyComparisonConstraintComponent> PROPERTY_COMPARISON_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {

        private final Set otherValues = (context.getFocusNode().getValue().value() instanceof Resource) ? context.getObjectSet(context.getFocusNode(), constraint.getProperty()) : Collections.emptySet();

        @Override
        public boolean isValidValueNode(final Constant value) {
            // An empty set of other values makes every value pass, since Iterables.all is true on
            // an empty iterable.
            return Iterables.all(otherValues, otherValue -> satisfied(value.getValue().value(),
                    (Value) otherValue));
        }

        private boolean satisfied(final Value value,
                                  final Value otherValue) {
            // An error from the comparator, as for values of kinds it cannot compare, makes the
            // pair fail.
            ValueOrError.Int cmp = VALUE_COMPARATOR.compare(value, otherValue);
            return !cmp.isError() && constraint.getComparison().satisfied(cmp.intValue());
        }

        @Override
        public String getDefaultMessage() {
            return "Value must be " + constraint.getComparison().op()
                   + " the values of the property "
                          + context.getWriter().write(constraint.getProperty());
        }
    };

    private static final ComponentValidatorFactory<ClassConstraintComponent> CLASS_CONSTRAINT_FACTORY =
            (context, constraint) -> new SimpleComponentValidator(context, constraint) {

                @Override
                public boolean isValidValueNode(final Constant value) {
                    // Literals and other non-resources fail before the class checker runs; the
                    // check itself comes from the context's class checker for this IRI.
                    return value.getValue().value() instanceof Resource
                           && context.getClassChecker(constraint.getClassIRI()).validate(value);
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must have type " + context.getWriter().write(constraint.getClassIRI());
                }
            };

    private static final ComponentValidatorFactory<DatatypeConstraintComponent> DATATYPE_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {

        @Override
        public boolean isValidValueNode(final Constant value) {
            // Needs three things in order: a literal, a datatype IRI equal to the required one,
            // and a lexical form that Values.isValid accepts for that datatype.
            return value.getValue().value() instanceof Literal
                   && ((Literal) value.getValue().value()).datatypeIRI()
                           .equals(constraint.getDatatypeIRI())
                   && Values.isValid((Literal) value.getValue().value());
        }

        @Override
        public String getDefaultMessage() {
            return "Value must have datatype " + context.getWriter().write(constraint.getDatatypeIRI());
        }
    };

    private static final ComponentValidatorFactory<InConstraintComponent> IN_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {
        @Override
        public boolean isValidValueNode(final Constant value) {
            // Membership is an equality test against the listed values, so a literal must match in
            // lexical form, datatype and language to be found.
            return constraint.getValues().contains(value.getValue().value());
        }


        @Override
        public String getDefaultMessage() {
            return "Value must be in the set " + formatValues(constraint.getValues());
        }
    };

    private static final ComponentValidatorFactory<LanguageInConstraintComponent> LANG_IN_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {

        // Keeps only the Literal entries of the language list and uses their labels; entries of
        // other kinds are dropped silently.
        private final List languages = FluentIterable.from(constraint.getLanguages())
                .filter(Literal.class)
                .transform(literal -> literal.label())
                .toList();

        @Override
        public boolean isValidValueNode(final Constant constant) {
            Value value = constant.getValue().value();
            // Only language-tagged strings can pass; plain literals, other typed literals, IRIs
            // and blank nodes fail.
            if (value instanceof Literal && ((Literal) value).datatype().equals(Datatype.LANG_STRING)) {
                String lang = ((Literal) value).lang().get();
                // An exact tag match short-circuits; otherwise each listed entry is tried as a
                // language range through LangMatches.
                return languages.contains(lang)
                       || Iterables.any(languages,
                               langRange -> LangMatches.langMatches(lang, (String) langRange).isTrue());
            }
            return false;
        }

        @Override
        public String getDefaultMessage() {
            return "Value must have one of the following languages: " + languages;
        }
    };

    /**
     * Counts value nodes whose language tag was already seen on this focus node. No value node
     * fails on its own; endValidation turns the count into results.
     */
    private static final ComponentValidatorFactory<UniqueLangConstraintComponent> UNIQUE_LANG_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {

        private int errors = 0;

        private final Set languages = Sets.newHashSet();

        @Override
        public boolean isValidValueNode(final Constant constant) {
            Value value = constant.getValue().value() ;
            if (value instanceof Literal) {
                if (((Literal) value).datatype().equals(Datatype.LANG_STRING)) {
                    // A set add that returns false marks a repeat: for tags en, en, fr, en the
                    // count ends at 2. Non-language-tagged literals and non-literals are ignored.
                    errors += languages.add(((Literal) value).lang().get()) ? 0 : 1;
                }
            }
            return true;
        }

        @Override
        public void endValidation() {
            // Adds one result per repeat, each without a value node, so the example above adds two
            // results.
            for (int i = 0; i < errors; ++i) {
               context.addResult(resultFor(null).build());
            }
        }

        @Override
        public String getDefaultMessage() {
            return "Value should have a unique language";
        }
    };

    private static final ComponentValidatorFactory<NodeKindConstraintComponent> NODE_KIND_CONSTRAINT_FACTORY =
            (context, constraint) -> new SimpleComponentValidator(context,
                    constraint) {

                private final NodeKind mNodeKind = constraint.getNodeKind();

                @Override
                public boolean isValidValueNode(final Constant theNode) {
                    Value value = theNode.getValue().value();
                    // IRIs and literals map to their kinds; any other value is treated as a blank
                    // node.
                    return value instanceof IRI ? mNodeKind.isIRI() : (value instanceof Literal ? mNodeKind
                            .isLiteral() : mNodeKind.isBlankNode());
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must be " + mNodeKind;
                }
            };

    private static final ComponentValidatorFactory<HasValueConstraintComponent>
            HAS_VALUE_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {

                private boolean hasValue = false;

                @Override
                public boolean isValidValueNode(final Constant value) {
                    // Every value passes; the flag only records whether some value equals the
                    // required value.
                    hasValue = hasValue || constraint.getValue().equals(value.getValue().value());
                    return true;
                }

                @Override
                public boolean isValidFocusNode(final Constant node) {
                    // A focus node with no value nodes, or none equal to the required value, fails
                    // once here.
                    return hasValue;
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must be " + context.getWriter().write(constraint.getValue());
                }
            };

    private static final ComponentValidatorFactory<PatternConstraintComponent>
            PATTERN_CONSTRAINT_FACTORY = (context, constraint) -> new SimpleComponentValidator(context, constraint) {

                // One Regex instance is reused for every value node of this validator.
                private Regex regex = new Regex();

                @Override
                public boolean isValidValueNode(final Constant value) {
                    // Blank nodes fail before the regex runs. The regex sees a new literal built
                    // from the lexical form only (an IRI's string).
                    return !(value.getValue().value() instanceof BNode)
                           && EvalUtil.ebv(regex.evaluate(Values.literal(Value.lex(value.getValue()
                                                                                           .value())),
                                                          constraint.getPattern(),
                                                          constraint.getFlags()))
                                      .isTrue();
                }

                @Override
                public String getDefaultMessage() {
                    // Flags are named only when they differ from NO_FLAGS: pattern ^a with flag i
                    // reads "Value must match the pattern '^a' with flags i".
                    return "Value must match the pattern '" +
                           constraint.getPattern().label() + "'"
                           + (constraint.getFlags().equals(PatternConstraintComponent.NO_FLAGS) ? ""
                              : " with flags "
                                + constraint.getFlags().label());
                }
            };

    /**
     * Checks that the focus node has no outgoing predicates besides the allowed ones. It ignores
     * value nodes and works through one SELECT query over the focus node's triples.
     */
    private static final ComponentValidatorFactory<ClosedConstraintComponent>
            CLOSED_CONSTRAINT_FACTORY = (context, constraint) -> new AbstractComponentValidator(context, constraint) {

                private final Set allowedProperties;

                {
                    final Shape shape = context.getShape();
                    // The allowed set joins the properties allowed by every property shape's path
                    // and the constraint's ignored properties, and is built once when the
                    // validator is created.
                    allowedProperties = Streams.concat(shape.getPropertyShapes()
                                                               .stream()
                                                               .flatMap(sh -> sh.getPath()
                                                                       .getAllowedProperties()
                                                                       .stream()),
                            constraint.getIgnoredProperties().stream())
                            .collect(Collectors.toSet());
                }

                @Override
                public void validateValueNode(final Constant valueNode) { }

                @Override
                public boolean validate(final Constant theNode) {
                    final MutableBoolean aViolations = new MutableBoolean(false);
                    validate((path,valueNode) -> aViolations.setTrue());
                    return aViolations.isFalse();
                }

                @Override
                public void endValidation() {
                    // Each disallowed triple adds one result, with its predicate as the path and
                    // its object as the value node.
                    validate((path,valueNode) -> context.addResult(resultFor(valueNode).path(path).build()));
                }

                private void validate(final BiConsumer<PropertyPaths.PropertyPath, Value>
                                              theViolationHandler) {
                    // Nothing is queried when the closed flag is off or the focus node is a
                    // literal, so such focus nodes never fail here.
                    if (constraint.isClosed() && context.getFocusNode().getValue().value() instanceof Resource) {
                        final TurtleValueWriter valueWriter = context.getWriter();
                        // Each allowed property is written by the context's writer and joined with
                        // commas, giving a filter like FILTER(?path NOT IN (p1,p2)).
                        final String filter = (String) allowedProperties.stream()
                                .map(theProp -> context.getWriter().write((Value) theProp))
                                .collect(Collectors.joining(",", "FILTER(?path NOT IN (", "))"));
                        // The focus node is written into the query as a term, so the query reads
                        // SELECT ?path ?valueNode { focus ?path ?valueNode FILTER(...)}.
                        final String query = "SELECT ?path ?valueNode { " + valueWriter.write
                                (context.getFocusNode().getValue().value()) + " ?path ?valueNode " +
                                                      filter + "}";
                        // Try-with-resources closes the query result even when the handler throws.
                        try (final SelectQueryResult queryResults = context.execute(query)) {
                            while (queryResults.hasNext()) {
                                final BindingSet bindings = queryResults.next();
                                // The path binding is cast to IRI, because the triple pattern
                                // binds ?path to a predicate.
                                theViolationHandler.accept(PropertyPaths.predicate((IRI) bindings.get("path"))
                                        , bindings.get("valueNode"));
                            }
                        }
                    }
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must not have any properties other than those specified";
                }
            };

    /**
     * Runs the component's SPARQL query for the focus node and reports each solution as a
     * violation. A query the checker does not support is reported as one invalid result that
     * carries the reason.
     */
    private static final ComponentValidatorFactory<SparqlConstraintComponent> SPARQL_CONSTRAINT_FACTORY =
            (context, constraint) -> new AbstractComponentValidator(context, constraint) {

                private final PropertyShape propertyShape;
                private final PropertyPaths.PropertyPath propertyPath;
                {
                    // Captured once per validator; for a node shape both fields stay null, and the
                    // $PATH substitution is skipped.
                    propertyShape = context.getShape() instanceof PropertyShape ? (PropertyShape) context.getShape() : null;
                    propertyPath = (propertyShape != null) ? propertyShape.getPath() : null;
                 }

                @Override
                public void validateValueNode(final Constant valueNode) { }

                @Override
                public void endValidation() {
                    // A non-null error marks the result invalid and replaces its message with the
                    // error text.
                    validate((error, path, value) -> {
                        final ValidationResult.Builder aBuilder = resultFor(value).path(path).constraint
                                (constraint.getResource());
                        if (error != null) {
                            aBuilder.invalid().message(Values.literal(error));
                        }
                        context.addResult(aBuilder.build());
                    });
                }

                @Override
                public boolean validate(final Constant theNode) {
                    final MutableBoolean aViolations = new MutableBoolean(false);
                    // Any violation, including an unsupported query, makes the answer false.
                    validate((error, path, valueNode) -> aViolations.setTrue());
                    return aViolations.isFalse();
                }

                private void validate(final SPARQLViolationsConsumer theViolationHandler) {
                    // Each namespace becomes a PREFIX line; the lines are joined with newlines,
                    // and the constraint's query text is appended right after the last one.
                    String query = constraint.getNamespaces().stream()
                            .map(ns -> "PREFIX " + ns.prefix() + ": <" + ns.iri() + ">")
                            .collect(Collectors.joining("\n")) + constraint.getQuery();
                    if (propertyShape != null) {
                        // substitute $PATH only from the first '{' on, leaving the prefix declarations untouched
                        int index = query.indexOf('{');
                        query = query.substring(0, index) +
                                query.substring(index).replaceAll("\\$PATH", propertyPath.toString());
                    }
                    // isUnsupported returns a reason string, or null when the query can run.
                    final SPARQLChecker aChecker = context.getSPARQLChecker(query);
                    if (aChecker.isUnsupported() != null) {
                        // An unsupported query gives exactly one call, with the reason and a null
                        // path and value.
                        theViolationHandler.consume(aChecker.isUnsupported(), null, null);
                    } else {
                        aChecker.validate(context.getFocusNode(), (pathValue, value) -> {
                            // A solution without its own path binding uses the shape's path, which
                            // is null for node shapes.
                            PropertyPaths.PropertyPath path = pathValue == null ? propertyPath
                                                                                : PropertyPaths.predicate((IRI) pathValue);
                            // A solution without a value binding reports the focus node as the
                            // value.
                            theViolationHandler.consume(null, path, value != null ? value : context.getFocusNode().getValue().value());
                        });
                    }
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must satisfy the SPARQL constraint";
                }
            };

    /**
     * Valid when the value node conforms to the argument shape, as judged by isValid in a nested
     * context; and, or, xone and not all build this validator for their argument shapes.
     */
    private static final ComponentValidatorFactory<NodeConstraintComponent>
            NODE_CONSTRAINT_FACTORY = (context, constraint) -> new RecursiveComponentValidator(context,
            constraint) {
                @Override
                public boolean isValidValueNode(final Constant theValueNode) {
                    return isValid(theValueNode, constraint.getArg());
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must satisfy the shape " + context.getWriter().write(constraint.getArg()
                            .getResource());
                }
            };

    /**
     * The table is keyed by component IRI. Min/max and similar pairs share one factory, because
     * the component object carries the comparison and the bound. The raw factory type lets
     * factories of different component types share one map.
     */
    private static final Map<IRI, ComponentValidatorFactory> BUILTIN_VALIDATORS = ImmutableMap.<IRI, ComponentValidatorFactory>builder()
            .put(SHACL.MinCountConstraintComponent, COUNT_CONSTRAINT_FACTORY)
            .put(SHACL.MaxCountConstraintComponent, COUNT_CONSTRAINT_FACTORY)
            .put(SHACL.QualifiedMinCountConstraintComponent, QUALIFIED_COUNT_CONSTRAINT_FACTORY)
            .put(SHACL.QualifiedMaxCountConstraintComponent, QUALIFIED_COUNT_CONSTRAINT_FACTORY)
            .put(SHACL.MinInclusiveConstraintComponent, COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.MinExclusiveConstraintComponent, COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.MaxInclusiveConstraintComponent, COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.MaxExclusiveConstraintComponent, COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.MinLengthConstraintComponent, LENGTH_COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.MaxLengthConstraintComponent, LENGTH_COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.LessThanConstraintComponent, PROPERTY_COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.LessThanOrEqualsConstraintComponent, PROPERTY_COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.ClassConstraintComponent, CLASS_CONSTRAINT_FACTORY)
            .put(SHACL.DatatypeConstraintComponent, DATATYPE_CONSTRAINT_FACTORY)
            .put(SHACL.InConstraintComponent, IN_CONSTRAINT_FACTORY)
            .put(SHACL.LanguageInConstraintComponent, LANG_IN_CONSTRAINT_FACTORY)
            .put(SHACL.UniqueLangConstraintComponent, UNIQUE_LANG_CONSTRAINT_FACTORY)
            .put(SHACL.HasValueConstraintComponent, HAS_VALUE_CONSTRAINT_FACTORY)
            .put(SHACL.NodeKindConstraintComponent, NODE_KIND_CONSTRAINT_FACTORY)
            .put(SHACL.PatternConstraintComponent, PATTERN_CONSTRAINT_FACTORY)
            .put(SHACL.ClosedConstraintComponent, CLOSED_CONSTRAINT_FACTORY)
            .put(SHACL.SPARQLConstraintComponent, SPARQL_CONSTRAINT_FACTORY)
            .put(SHACL.NodeConstraintComponent, NODE_CONSTRAINT_FACTORY)
            .put(SHACL.AndConstraintComponent, AND_CONSTRAINT_FACTORY)
            .put(SHACL.OrConstraintComponent, OR_CONSTRAINT_FACTORY)
            .put(SHACL.NotConstraintComponent, NOT_CONSTRAINT_FACTORY)
            .put(SHACL.XoneConstraintComponent, XONE_CONSTRAINT_FACTORY)
            .put(SHACL.EqualsConstraintComponent, EQUALS_CONSTRAINT_FACTORY)
            .put(SHACL.DisjointConstraintComponent, DISJOINT_CONSTRAINT_FACTORY)
            .build();

    ComponentValidator newValidator(final ValidationContext context,
                                    final ConstraintComponent constraint) {
        // An IRI missing from the table makes checkNotNull throw a NullPointerException whose
        // message names the unsupported component.
        final ComponentValidatorFactory factory = BUILTIN_VALIDATORS.get(constraint.getIRI());
        Preconditions.checkNotNull(factory, "Unsupported constraint: " + constraint.getIRI());
        return factory.newValidator(context, constraint);
    }

    /**
     * Receives SPARQL violations: a non-null error for an unsupported query, or a path and value
     * for each solution.
     */
    private interface SPARQLViolationsConsumer {
        void consume(final String error,
                     final PropertyPaths.PropertyPath path,
                     final Value value);
    }
}

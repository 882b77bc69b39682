/*
 * Models the SHACL core constraint components as small value classes, each reporting its component
 * IRI, the SHACL predicate that carries its parameter, and a ConstraintComponentType that says
 * whether it can be evaluated as a filter, a count comparison or only as a query. Each component
 * writes itself back to RDF through toRDF, adding its parameter to the ResourceBuilder of the
 * owning shape. Components that refer to nested shapes (node, not, and, or, xone, qualified
 * counts) also call writer.writeShape so the nested shape's own triples are emitted. Shared
 * abstract bases hold the fields common to count, value comparison, length and property comparison
 * components. The Comparison enum supplies operator text and evaluates compareTo-style results,
 * and NodeKind maps the SHACL node kind IRIs to flags through VALUE_KINDS.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.ImmutableCollectors;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A set of supported constraint components from SHACL.
 * <br>
 * TODO Further refactoring here: Some <code>Collection</code> args; JavaBean vs Drasator naming in getters
 */
public class ConstraintComponents {

    /**
     * Classifies how a component can be evaluated; the interface defaults every component to
     * FILTER, and count bases, qualified counts, hasValue, closed, uniqueLang, property
     * comparisons, boolean combinators and SPARQL components override it.
     */
    public enum ConstraintComponentType {

        /**
         * A <code>ConstraintComponent</code> that can be or is represented as SPARQL filter.
         */
        FILTER,

        /**
         * A <code>ConstraintComponent</code> that represents a count comparison.
         */
        COUNT,

        /**
         * A <code>ConstraintComponent</code> that can only be represented in SPARQL.
         */
        QUERY
    }

    /**
     * TODO double check everything still works for facet-only case
     */
    public interface ConstraintComponent {

        /**
         * TODO change from RB to Resource
         * TODO maybe NS?
         */
        void toRDF(ResourceBuilder shape, ShaclWriter writer);

        /**
         * TODO decide whether to have this; decide if static or dynamic;
         * @return the corresponding IRI for the {@link ConstraintComponent} as specified in the SHACL
         * core specification.
         */
        IRI getIRI();

        /**
         * @return the corresponding IRI used as the predicate for which the <code>ConstraintComponent</code>
         * is the target. For example, sh:or for <code>OrConstraintComponent</code>
         */
        IRI getInputProperty();

        /**
         * Whether the <code>ConstraintComponent</code> is unsupported, should only default to true
         * if can only be represented in SPARQL
         */
        default boolean isUnsupported() {
            // Only QualifiedCountConstraintComponent overrides this to true in this file, so every
            // other component reports itself as supported.
            return false;
        }

        /**
         * Components that never override this (class, datatype, in, languageIn, nodeKind, the
         * min/max inclusive and exclusive bounds, length and pattern) are treated as filters.
         */
        default ConstraintComponentType getType() {
            return ConstraintComponentType.FILTER; 
        }
    }

    /**
     * Adds no behaviour of its own; ClassConstraintComponent and SparqlConstraintComponent
     * implement ConstraintComponent directly instead of extending it, which makes no difference to
     * what they do.
     */
    private static abstract class AbstractConstraintComponent implements ConstraintComponent {
        // PROVIDED for subclasses
    }

    /**
     * Holds a bound on how many values a path has, plus the Comparison that relates the actual
     * count (left side) to that bound (right side). Only the bound is written to RDF, because the
     * comparison is implied by the subclass predicate: sh:minCount always means GE and sh:maxCount
     * always means LE.
     */
    public static abstract class CountConstraintComponent extends AbstractConstraintComponent {
        /**
         * The value against which to compare the count of values.
         */
        private final Literal count;
        /**
         * The comparison type used between the count of values and {@link #count}.
         */
        private final Comparison comparison;

        /**
         * Neither argument is checked for null; a null count would be passed straight to the
         * ResourceBuilder in toRDF.
         */
        public CountConstraintComponent(Literal theValue, Comparison theComparison) {
            count = theValue;
            comparison = theComparison;
        }

        @Override
        public ConstraintComponentType getType() {
            /*
             * The count only can be performed on the list of property values
             */
            return ConstraintComponentType.COUNT;
        }

        public Literal getCount() {
            return count;
        }

        public Comparison getComparison() {
            return comparison;
        }

        /**
         * Writes a single triple, e.g. MinCountConstraintComponent(1) adds sh:minCount 1 to the
         * shape; the writer is not needed because no nested shape is involved.
         */
        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            shape.addProperty(getInputProperty(), getCount());
        }
    }

    /**
     * Restrictions to non-qualified counts of values
     */
    public abstract static class UnqualifiedCountConstraintComponent extends CountConstraintComponent {
        /**
         * The parameter carries either a minimum or a maximum bound depending on the subclass; it
         * is passed through unchanged.
         */
        public UnqualifiedCountConstraintComponent(Literal theMinCount, Comparison theComparison) {
            super(theMinCount, theComparison);
        }
    }

    public static class MinCountConstraintComponent extends UnqualifiedCountConstraintComponent {
        /**
         * Wraps the int as an integer-typed literal, so new MinCountConstraintComponent(1) stores
         * literal 1 with GE, meaning a count of 0 fails and a count of 1 or more passes.
         */
        public MinCountConstraintComponent(int theInt) {
            this(Values.literal(theInt, Datatype.INTEGER));
        }

        /**
         * GE means the number of values must be at least the literal.
         */
        public MinCountConstraintComponent(Literal theMinCount) {
            super(theMinCount, Comparison.GE);
        }

        @Override
        public IRI getIRI() {
            return SHACL.MinCountConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.minCount;
        }
    }
    
    public static class MaxCountConstraintComponent extends UnqualifiedCountConstraintComponent {
        /**
         * Same integer wrapping as MinCountConstraintComponent; with 3 and LE, counts 0 to 3 pass
         * and 4 fails.
         */
        public MaxCountConstraintComponent(int theInt) {
            this(Values.literal(theInt, Datatype.INTEGER));
        }

        public MaxCountConstraintComponent(Literal theMaxCount) {
            // LE means the number of values must be at most the literal.
            super(theMaxCount, Comparison.LE);
        }

        @Override
        public IRI getIRI() {
            return SHACL.MaxCountConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.maxCount;
        }
    }

    /**
     * Restrictions to qualified counts of values
     */
    public abstract static class QualifiedCountConstraintComponent extends CountConstraintComponent {
        /**
         * The shape to which the values of the property must be evaluated.
         */
        private final Shape shape;
        /**
         * Whether the values conforming to {@link #shape} must not conform to sibling shapes,
         * i.e. the {@link #shape} and the siblings must be disjoint
         *
         * TODO naming consistency
         */
        private final boolean isDisjoint;

        /**
         * Adds a nested shape and a disjointness flag to the count; the count then applies only to
         * values that conform to that shape, which is why getType reports QUERY instead of COUNT.
         */
        public QualifiedCountConstraintComponent(Literal theValue, Comparison theComparison, Shape theShape, boolean theDisjoint) {
            super(theValue, theComparison);
            shape = theShape;
            isDisjoint = theDisjoint;
        }

        @Override
        public ConstraintComponentType getType() {
            return ConstraintComponentType.QUERY;
        }

        /**
         * Marks all qualified count components as unsupported, the only place in this file where
         * isUnsupported returns true.
         */
        @Override
        public boolean isUnsupported() {
            return true; // TODO
        }

        public boolean isDisjoint() {
            return isDisjoint;
        }

        public Shape getShape() {
            return shape;
        }

        /**
         * The ResourceBuilder parameter named shape hides the Shape field of the same name, so the
         * nested shape must be reached through getShape(). Writes the count, links
         * sh:qualifiedValueShape to the nested shape's resource, adds
         * sh:qualifiedValueShapesDisjoint only when true (an absent flag is read as false in
         * SHACL), then asks the writer to emit the nested shape's own triples.
         */
        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            shape.addProperty(getInputProperty(), getCount())
                    .addProperty(SHACL.qualifiedValueShape, getShape().getResource());

            if (isDisjoint) {
                shape.addProperty(SHACL.qualifiedValueShapesDisjoint, true);
            }

            writer.writeShape(getShape());
        }
    }
    
    public static class QualifiedMinCountConstraintComponent extends QualifiedCountConstraintComponent {
        /**
         * Two-argument form leaves disjointness off.
         */
        public QualifiedMinCountConstraintComponent(Literal theMinCount, Shape theShape) {
            super(theMinCount, Comparison.GE, theShape, false);
        }

        public QualifiedMinCountConstraintComponent(Literal theMinCount, Shape theShape, boolean theDisjoint) {
            super(theMinCount, Comparison.GE, theShape, theDisjoint);
        }

        @Override
        public IRI getIRI() {
            return SHACL.QualifiedMinCountConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.qualifiedMinCount;
        }

    }

    public static class QualifiedMaxCountConstraintComponent extends QualifiedCountConstraintComponent {
        /**
         * Two-argument form leaves disjointness off; the bound uses LE, so at most theMaxCount
         * conforming values are allowed.
         */
        public QualifiedMaxCountConstraintComponent(Literal theMaxCount, Shape theShape) {
            super(theMaxCount, Comparison.LE, theShape, false);
        }

        public QualifiedMaxCountConstraintComponent(Literal theMaxCount, Shape theShape, boolean theDisjoint) {
            super(theMaxCount, Comparison.LE, theShape, theDisjoint);
        }

        @Override
        public IRI getIRI() {
            return SHACL.QualifiedMaxCountConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.qualifiedMaxCount;
        }
    }

    /**
     * A constraint component for a RDF type reference
     *
     */
    public static class ClassConstraintComponent implements ConstraintComponent {
        /**
         * The RDF class each value must be an instance of; written as the object of sh:class.
         */
        private final IRI cls;

        public ClassConstraintComponent(IRI theCls) {
            cls = theCls;
        }

        public IRI getClassIRI() {
            return cls;
        }

        @Override
        public IRI getIRI() {
            return SHACL.ClassConstraintComponent;
        }
        

        @Override
        public IRI getInputProperty() {
            return SHACL._class;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            shape.addProperty(getInputProperty(), getClassIRI());
        }
    }

    /**
     * A constraint component for datatype references
     */
    public static class DatatypeConstraintComponent extends AbstractConstraintComponent {
        /**
         * The datatype IRI each value must have; written as the object of sh:datatype.
         */
        private final IRI datatype;

        public DatatypeConstraintComponent(IRI theDatatype) {
            datatype = theDatatype;
        }

        public IRI getDatatypeIRI() {
            return datatype;
        }

        @Override
        public IRI getIRI() {
            return SHACL.DatatypeConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.datatype;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            shape.addProperty(getInputProperty(), getDatatypeIRI());
        }
    }

    /**
     * Requires the path to include one particular value; unlike the other single-value components
     * it reports QUERY rather than FILTER.
     */
    public static class HasValueConstraintComponent extends AbstractConstraintComponent {
        private final Value value;

        public HasValueConstraintComponent(Value theValue) {
            value = theValue;
        }

        @Override
        public ConstraintComponentType getType() {
            return ConstraintComponentType.QUERY; // TODO FILTER
        }


        @Override
        public IRI getIRI() {
            return SHACL.HasValueConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.hasValue;
        }

        public Value getValue() {
            return value;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            // Writes sh:hasValue with the stored value, which may be an IRI, blank node or
            // literal.
            shape.addProperty(getInputProperty(), getValue());
        }
    }

    /**
     * Restricts values to a fixed list of allowed values
     */
    public static class InConstraintComponent extends AbstractConstraintComponent {
        /**
         * Stored as passed in, without copying; its order is what toRDF hands to the builder.
         */
        private final List<Value> values;

        public InConstraintComponent(List<Value> theValues) {
            values = theValues;
        }

        @Override
        public IRI getIRI() {
            return SHACL.InConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.in;
        }

        public List<Value> getValues() {
            return values;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            // Passes the whole list as one argument, so the ResourceBuilder overload that takes a
            // collection decides how the list of allowed values is serialized.
            shape.addProperty(getInputProperty(), getValues());
        }
    }

    /**
     * Restricts language tags of values to a list of allowed languages
     */
    public static class LanguageInConstraintComponent extends AbstractConstraintComponent {
        /**
         * Language tags held as Value objects and written under sh:languageIn as one collection,
         * the same way InConstraintComponent writes its values.
         */
        private final List<Value> languages;

        public LanguageInConstraintComponent(List<Value> theLanguages) {
            languages = theLanguages;
        }

        public List<Value> getLanguages() {
            return languages;
        }
        @Override
        public IRI getIRI() {
            return SHACL.LanguageInConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.languageIn;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            shape.addProperty(getInputProperty(), getLanguages());
        }

    }

    /**
     * Each constant pairs a SHACL node kind IRI with three flags saying which RDF term kinds it
     * admits; the constant named IRI can coexist with the type IRI because Java keeps type names
     * and field names apart.
     */
    public enum NodeKind {
        BLANK_NODE(SHACL.BlankNode,             false, true, false),
        IRI(SHACL.IRI,                          true, false, false),
        LITERAL(SHACL.Literal,                  false, false, true),
        BLANK_NODE_OR_IRI(SHACL.BlankNodeOrIRI, true, true, false),
        BLANK_NODE_OR_LITERAL(SHACL.BlankNodeOrLiteral, false, true, true),
        IRI_OR_LITERAL(SHACL.IRIOrLiteral,           true, false, true);

        private final IRI iri;
        private final boolean isIRI;
        private final boolean isBlankNode;
        private final boolean isLiteral;
        private final String label; 

        private NodeKind(IRI theIRI, boolean theIsIRI, boolean theIsBlankNode, boolean theIsLiteral) {
            iri = theIRI;
            isIRI = theIsIRI;
            isBlankNode = theIsBlankNode;
            isLiteral = theIsLiteral;
            // Builds the display text from the flags in a fixed order (blank node, IRI, literal),
            // skipping nulls, so BLANK_NODE_OR_IRI gives "Blank Node or IRI" and IRI_OR_LITERAL
            // gives "IRI or Literal"; toString returns this text.
            label = Joiner.on(" or ").skipNulls().join(isBlankNode ? "Blank Node" : null, isIRI ? "IRI" : null, isLiteral ? "Literal" : null);
        }

        public boolean isIRI() {
            return isIRI;
        }

        public boolean isBlankNode() {
            return isBlankNode;
        }

        public boolean isLiteral() {
            return isLiteral;
        }

        public IRI iri() {
            return iri;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Mapping between node kind IRI and enum
     */
    @SuppressWarnings("unchecked")
    public static final Map<IRI, NodeKind> VALUE_KINDS = (Map) Stream.of(NodeKind.values())
                                                               .collect(ImmutableCollectors.toMap(NodeKind::iri, nk -> nk));

    /**
     * Restricts the kind of node (IRI, blank node, literal) of values
     */
    public static class NodeKindConstraintComponent extends AbstractConstraintComponent {

        /**
         * Never null: both constructors reject a missing kind.
         */
        private final NodeKind mNodeKind;

        /**
         * Looks the IRI up in VALUE_KINDS; an IRI that is not one of the six node kind IRIs yields
         * null, and checkNotNull then throws NullPointerException with the message "Unrecognized
         * value kind: " followed by the IRI.
         */
        public NodeKindConstraintComponent(IRI theIRI) {
            mNodeKind = Preconditions.checkNotNull(VALUE_KINDS.get(theIRI), "Unrecognized value kind: %s", theIRI);
        }

        public NodeKindConstraintComponent(NodeKind theNodeKind) {
            mNodeKind = Preconditions.checkNotNull(theNodeKind);
        }

        public NodeKind getNodeKind() {
            return mNodeKind;
        }

        @Override
        public IRI getIRI() {
            return SHACL.NodeKindConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.nodeKind;
        }

        /**
         * Writes the enum's own IRI, so a component built from sh:IRI writes sh:IRI back
         * unchanged.
         */
        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            shape.addProperty(getInputProperty(), mNodeKind.iri());
        }
    }
    
    /*
     * Base class of those Constraint Components that perform simple SPARQL filtering.
     *
     */
    public static abstract class ComparisonConstraintComponent extends AbstractConstraintComponent {
        /**
         * The component IRI is handed in by each subclass constructor instead of through a getIRI
         * override, so subclasses only supply their input property.
         */
        private final Literal literal;
        private final Comparison comparison;
        private final IRI iri;

        public ComparisonConstraintComponent(Literal theValue, Comparison theComparison, IRI theIRI) {
            literal = theValue;
            comparison = theComparison;
            iri = theIRI;
        }

        @Override
        public IRI getIRI() {
            return iri;
        }

        public Comparison getComparison() {
            return comparison;
        }

        public Literal getCompareValue() {
            return literal;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            // Writes the bound literal under the subclass predicate; the comparison is not written
            // because the predicate already implies it.
            shape.addProperty(getInputProperty(), getCompareValue());
        }
    }

    public static class MinInclusiveConstraintComponent extends ComparisonConstraintComponent {
        public MinInclusiveConstraintComponent(Literal theValue) {
            // GE with literal 5 accepts values 5 and above and rejects 4.
            super(theValue, Comparison.GE, SHACL.MinInclusiveConstraintComponent);
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.minInclusive;
        }
    }

    public static class MinExclusiveConstraintComponent extends ComparisonConstraintComponent {
        public MinExclusiveConstraintComponent(Literal theValue) {
            // GT with literal 5 rejects 5 itself and accepts anything greater.
            super(theValue, Comparison.GT, SHACL.MinExclusiveConstraintComponent);
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.minExclusive;
        }

    }

    public static class MaxInclusiveConstraintComponent extends ComparisonConstraintComponent {
        public MaxInclusiveConstraintComponent(Literal theValue) {
            // LE with literal 10 accepts 10 and below.
            super(theValue, Comparison.LE, SHACL.MaxInclusiveConstraintComponent);
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.maxInclusive;
        }
    }

    public static class MaxExclusiveConstraintComponent extends ComparisonConstraintComponent {
        public MaxExclusiveConstraintComponent(Literal theValue) {
            // LT with literal 10 rejects 10 itself and accepts anything smaller.
            super(theValue, Comparison.LT, SHACL.MaxExclusiveConstraintComponent);
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.maxExclusive;
        }

    }

    /**
     * TODO WARNING, ORDINAL-DEPENDENCY FOR USE IN SWITCH STATEMENT
     */
    public enum Comparison {
        /**
         * Each constant carries the operator text returned by op(), written in SPARQL comparison
         * syntax.
         */
        LT("<"),
        LE("<="),
        GT(">"),
        GE(">="),
        EQ("="),
        NE("!=");

        private final String op;

        private Comparison(String theOp) {
            op = theOp;
        }

        public String op() {
            return op;
        }

        /**
         * Reads cmp as the sign of comparing the left operand to the right one, as
         * Comparable.compareTo returns it: negative means less, zero equal, positive greater. For
         * GE, cmp 0 or 2 gives true and cmp -1 gives false; for NE, only 0 gives false.
         */
        public boolean satisfied(final int cmp) {
            switch(this) {
                case LT:
                    return cmp < 0;
                case LE:
                    return cmp <= 0;
                case GT:
                    return cmp > 0;
                case GE:
                    return cmp >= 0;
                case EQ:
                    return cmp == 0;
                case NE:
                    return cmp != 0;
                default:
                    // Reached only if a constant is added without a matching case, since all six
                    // current constants are handled above.
                    throw new AssertionError();
            }
        }
    }

    /*
     * Base class for those Constraint Components that perform a Literal length check.
     *
     * TODO remove?
     */
    public static abstract class LengthComparisonConstraintComponent extends AbstractConstraintComponent {
        /**
         * Bound on the length of a value's lexical form; the IRI comes from the subclass
         * constructor, as in ComparisonConstraintComponent.
         */
        private final Literal length;
        private final Comparison comparison;
        private final IRI iri;

        public LengthComparisonConstraintComponent(Literal theValue, Comparison theComparison, IRI theIRI) {
            length = theValue;
            comparison = theComparison;
            iri = theIRI;
        }

        @Override
        public IRI getIRI() {
            return iri;
        }

        public Literal getLength() {
            return length;
        }

        public Comparison getComparison() {
            return comparison;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            shape.addProperty(getInputProperty(), getLength());
        }
    }
    
    public static class MinLengthComparisonConstraintComponent extends LengthComparisonConstraintComponent {

        public MinLengthComparisonConstraintComponent(Literal theValue) {
            // GE with literal 3: "abc" passes and "ab" fails.
            super(theValue, Comparison.GE, SHACL.MinLengthConstraintComponent);
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.minLength;
        }
    }
    
    public static class MaxLengthComparisonConstraintComponent extends LengthComparisonConstraintComponent {

        public MaxLengthComparisonConstraintComponent(Literal theValue) {
            // LE with literal 3: "abc" passes and "abcd" fails.
            super(theValue, Comparison.LE, SHACL.MaxLengthConstraintComponent);
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.maxLength;
        }
    }

    public static class PatternConstraintComponent extends AbstractConstraintComponent {
        /**
         * Default flags for the one-argument constructor; toRDF omits sh:flags whenever the flags
         * label is empty.
         */
        public static final Literal NO_FLAGS = Values.literal("");

        private final Literal pattern;
        private final Literal flags;

        public PatternConstraintComponent(Literal thePattern) {
            // Uses NO_FLAGS rather than null, because toRDF reads flags.label() and needs a
            // non-null flags literal.
            this(thePattern, NO_FLAGS);
        }

        public PatternConstraintComponent(Literal thePattern, Literal theFlags) {
            pattern = thePattern;
            flags = theFlags;
        }

        @Override
        public IRI getIRI() {
            return SHACL.PatternConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.pattern;
        }

        public Literal getPattern() {
            return pattern;
        }

        public Literal getFlags() {
            return flags;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            shape.addProperty(getInputProperty(), pattern);
            // Only non-empty flags are written, so a pattern without flags produces just the
            // sh:pattern triple.
            if (!flags.label().isEmpty()) { // TODO ?
                shape.addProperty(SHACL.flags, flags);
            }
        }
    }

    public static class ClosedConstraintComponent extends AbstractConstraintComponent {
        /**
         * Whether the focus node may have properties beyond those the shape declares, apart from
         * ignoredProps.
         */
        private final boolean isClosed;

        /**
         * The collection of properties that are excluded to closure constraint checking
         */
        private final List<IRI> ignoredProps;

        /**
         * The list is stored without copying and must be non-null, because toRDF calls isEmpty on
         * it.
         */
        public ClosedConstraintComponent(boolean isClosed, List<IRI> ignoredProps) {
            this.isClosed = isClosed;
            this.ignoredProps = ignoredProps;
        }

        public boolean isClosed() {
            return isClosed;
        }

        public Collection<IRI> getIgnoredProperties() {
            return ignoredProps;
        }

        @Override
        public ConstraintComponentType getType() {
            return ConstraintComponentType.QUERY;
        }

        @Override
        public IRI getIRI() {
            return SHACL.ClosedConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.closed;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            // sh:closed is written even when false; sh:ignoredProperties only appears when at
            // least one property is listed.
            shape.addProperty(getInputProperty(), isClosed);
            if (!ignoredProps.isEmpty()) {
                shape.addProperty(SHACL.ignoredProperties, ignoredProps);
            }
        }
    }

    public static class UniqueLangConstraintComponent extends AbstractConstraintComponent {
        /**
         * When true, no two values of the path may share a language tag; the flag is written under
         * sh:uniqueLang even when false.
         */
        private final boolean isUnique;

        public UniqueLangConstraintComponent(boolean isUnique) {
            this.isUnique = isUnique;
        }

        public boolean isUnique() {
            return isUnique;
        }
        

        @Override
        public ConstraintComponentType getType() {
            return ConstraintComponentType.QUERY;
        }

        @Override
        public IRI getIRI() {
            return SHACL.UniqueLangConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.uniqueLang;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            shape.addProperty(getInputProperty(), isUnique);
        }
    }

    /**
     * Compares the values reached by the shape's path against the values of another property; the
     * fields are protected so subclasses can read them directly, and every subclass is evaluated
     * as a QUERY.
     */
    public static abstract class PropertyComparisonConstraintComponent extends AbstractConstraintComponent {
        /**
         * The property whose values must be compared
         */
        protected final IRI prop;
        /**
         * The comparison type used to compare the two property values
         */
        protected final Comparison comparison;

        public PropertyComparisonConstraintComponent(IRI theProp, Comparison theComparison) {
            prop = theProp;
            comparison = theComparison;
        }

        /**
         * @return the property whose values must be compared to the values of a given shape path.
         */
        public IRI getProperty() {
            return prop;
        }

        public Comparison getComparison() {
            return comparison;
        }

        @Override
        public ConstraintComponentType getType() {
            return ConstraintComponentType.QUERY;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            // Writes the other property's IRI under the subclass predicate, e.g. sh:lessThan
            // ex:endDate.
            shape.addProperty(getInputProperty(), getProperty());
        }
    }

    public static class EqualsConstraintComponent extends PropertyComparisonConstraintComponent {
        public EqualsConstraintComponent(IRI theProp) {
            // EQ: the set of path values must equal the set of values of the given property.
            super(theProp, Comparison.EQ);
        }

        @Override
        public IRI getIRI() {
            return SHACL.EqualsConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.equals;
        }
        

        @Override
        public ConstraintComponentType getType() {
            return ConstraintComponentType.QUERY;
        }
    }

    public static class DisjointConstraintComponent extends PropertyComparisonConstraintComponent {
        public DisjointConstraintComponent(IRI theProp) {
            // NE: no value of the path may also be a value of the given property.
            super(theProp, Comparison.NE);
        }

        @Override
        public IRI getIRI() {
            return SHACL.DisjointConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.disjoint;
        }

    }

    public static class LessThanConstraintComponent extends PropertyComparisonConstraintComponent {
        public LessThanConstraintComponent(IRI theProp) {
            // LT: with ex:end, each path value must be smaller than each value of ex:end.
            super(theProp, Comparison.LT);
        }

        @Override
        public IRI getIRI() {
            return SHACL.LessThanConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.lessThan;
        }

    }

    public static class LessThanOrEqualsConstraintComponent extends PropertyComparisonConstraintComponent {
        public LessThanOrEqualsConstraintComponent(IRI theProp) {
            // LE: like LessThanConstraintComponent but equal values also pass.
            super(theProp, Comparison.LE);
        }

        @Override
        public IRI getIRI() {
            return SHACL.LessThanOrEqualsConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.lessThanOrEquals;
        }
    }

    /**
     * Base for components whose parameter is one or more nested shapes; all of them need a query
     * to evaluate.
     */
    public static abstract class BooleanConstraintComponent extends AbstractConstraintComponent {

        @Override
        public ConstraintComponentType getType() {
            return ConstraintComponentType.QUERY;
        }
    }

    public static class NodeConstraintComponent extends BooleanConstraintComponent {
        /**
         * The nested shape every value must conform to.
         */
        private final Shape arg;

        public NodeConstraintComponent(Shape theArg) {
            arg = theArg;
        }

        @Override
        public IRI getIRI() {
            return SHACL.NodeConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.node;
        }

        public Shape getArg() {
            return arg;
        }

        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            // Emits the nested shape's triples first, then links it from this shape by its
            // resource under sh:node.
            writer.writeShape(arg);
            shape.addProperty(getInputProperty(), arg.getResource());
        }
    }

    /**
     * Reuses the n-ary base with a one-element list; ImmutableList.of throws NullPointerException
     * for a null shape, so the argument must be non-null.
     */
    public static class NotConstraintComponent extends NaryBooleanConstraintComponent {
        public NotConstraintComponent(Shape theArg) {
            super(ImmutableList.of(theArg));
        }


        @Override
        public IRI getIRI() {
            return SHACL.NotConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.not;
        }

        /**
         * Overrides the n-ary list form because sh:not takes one shape as its object, not a list.
         */
        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            // The constructor always stores exactly one shape, so index 0 is the negated argument.
            Shape arg = getArgs().get(0);
            writer.writeShape(arg);
            shape.addProperty(getInputProperty(), arg.getResource());
        }
    }

    public static abstract class NaryBooleanConstraintComponent extends BooleanConstraintComponent {
        /**
         * Stored as passed in; order is kept when the shapes are written.
         */
        private final List<Shape> args;

        public NaryBooleanConstraintComponent(List<Shape> theArgs) {
            args = theArgs;
        }

        public List<Shape> getArgs() {
            return args;
        }

        /**
         * For each argument in order, writes the nested shape through the writer and collects its
         * resource, then adds the collected resources as one list under the input property; an
         * empty argument list writes an empty list.
         */
        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            List<Resource> resources = Lists.newArrayList();

            for (Shape arg : args) {
                writer.writeShape(arg);
                resources.add(arg.getResource());
            }
            shape.addProperty(getInputProperty(), resources);
        }
    }

    public static class AndConstraintComponent extends NaryBooleanConstraintComponent {
        /**
         * sh:and: a value conforms only if it conforms to all of the listed shapes.
         */
        public AndConstraintComponent(List<Shape> theArgs) {
            super(theArgs);
        }

        @Override
        public IRI getIRI() {
            return SHACL.AndConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.and;
        }
    }

    public static class OrConstraintComponent extends NaryBooleanConstraintComponent {
        /**
         * sh:or: a value conforms if it conforms to at least one listed shape.
         */
        public OrConstraintComponent(List<Shape> theArgs) {
            super(theArgs);
        }

        @Override
        public IRI getIRI() {
            return SHACL.OrConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.or;
        }
    }

    public static class XoneConstraintComponent extends NaryBooleanConstraintComponent {
        /**
         * sh:xone: a value conforms only if it conforms to exactly one listed shape.
         */
        public XoneConstraintComponent(List<Shape> theArgs) {
            super(theArgs);
        }

        @Override
        public IRI getIRI() {
            return SHACL.XoneConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.xone;
        }
    }

    /**
     * A SPARQL-based constraint given as a resource node, a SELECT query text, prefix declarations
     * and an optional message; it is written as its own structure in the writer's graph rather
     * than as a single value.
     */
    public static class SparqlConstraintComponent implements ConstraintComponent {

        /**
         * Subject under which the query, message and prefixes are written, and the object linked
         * from the shape.
         */
        private final Resource resource;

        private final String query;

        private final List<Namespace> namespaces;
        
        /**
         * May be null; toRDF skips sh:message in that case.
         */
        private final Literal message;
        
        public SparqlConstraintComponent(Resource theResource, String theQuery, List<Namespace> theNamespaces, Literal theMessage) {
            resource = theResource;
            query = theQuery;
            namespaces = theNamespaces;
            message = theMessage;
        }

        @Override
        public IRI getIRI() {
            return SHACL.SPARQLConstraintComponent;
        }

        @Override
        public IRI getInputProperty() {
            return SHACL.sparql;
        }

        public Resource getResource() {
            return resource;
        }

        public String getQuery() {
            return query;
        }

        public List<Namespace> getNamespaces() {
            return namespaces;
        }

        public Literal getMessage() {
            return message;
        }
        @Override
        public ConstraintComponentType getType() {
            return ConstraintComponentType.QUERY;
        }

        /**
         * Builds the SPARQL node in the writer's graph: the query as sh:select, the message if
         * present, then an sh:prefixes blank node with one sh:declare blank node per namespace
         * holding sh:prefix and an sh:namespace typed as anyURI. The shape is linked to the node
         * last. The namespaces list must be non-null because isEmpty is called on it.
         */
        @Override
        public void toRDF(ResourceBuilder shape, ShaclWriter writer) {
            GraphBuilder graph = writer.getGraph();

            ResourceBuilder sparqlRes = graph.resource(resource);

            sparqlRes.addProperty(SHACL.select, Values.literal(query));

            if (message != null)
                sparqlRes.addProperty(SHACL.message, message);

            if (!namespaces.isEmpty()) {
                // The prefixes node is created only when there is at least one namespace; two
                // namespaces give one prefixes node with two declare nodes.
                ResourceBuilder prefixesRes = addProperty(graph, sparqlRes, SHACL.prefixes);

                for (Namespace namespace : namespaces) {
                    // The helper returns the new declare node, so the chained calls attach the
                    // prefix and namespace to that node and not to prefixesRes.
                    addProperty(graph, prefixesRes, SHACL.declare)
                    .addProperty(SHACL.prefix, Values.literal(namespace.prefix()))
                    .addProperty(SHACL.namespace, Values.literal(namespace.iri(), Datatype.ANYURI));
                }
            }

            // Uses SHACL.sparql directly, the same IRI that getInputProperty returns.
            shape.addProperty(SHACL.sparql, sparqlRes);
        }
    }
    
    /**
     * Creates a fresh blank node, links subject to it through property, and returns the new node's
     * builder so callers can add properties to it.
     */
    private static ResourceBuilder addProperty(GraphBuilder graph, ResourceBuilder subject, IRI property) {
        ResourceBuilder object = graph.bnode();

        subject.addProperty(property, object.subject());

        return object;
    }
}

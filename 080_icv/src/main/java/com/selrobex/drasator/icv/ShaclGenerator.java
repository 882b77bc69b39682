/*
 * Converts OWL schema axioms into SHACL shapes. convertStatements reads schema-scope axioms from
 * RDF statements, filters them and passes them to convertAxioms, where AxiomVisitor turns each
 * axiom into one or more top-level shapes. Class expressions and data ranges inside an axiom go to
 * EntityVisitor, which builds nested node or property shapes bottom-up. The subject side of an
 * axiom goes to TargetGenerator, which turns it into SHACL targets. addNodeConstraint merges each
 * child shape into its parent, and any term without a conversion raises
 * UnsupportedOperationException, which ends the whole conversion.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.Functional;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.PropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.PropertyRange;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.AllRestriction;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.HasValue;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.OneOf;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.PropertyExpression;
import com.clarkparsia.pellet.api.term.entity.QualifiedRestriction;
import com.clarkparsia.pellet.api.term.entity.SomeRestriction;
import com.clarkparsia.pellet.api.term.entity.Type;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.selrobex.common.base.Objects2;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClassConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DatatypeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DisjointConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.EqualsConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.HasValueConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.InConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NotConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.OrConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.QualifiedMaxCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.QualifiedMinCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.NodeShape;
import com.selrobex.drasator.icv.shacl.PropertyPaths.PropertyPath;
import com.selrobex.drasator.icv.shacl.PropertyShape;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.Targets;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.selrobex.drasator.icv.shacl.PropertyPaths.inverse;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.predicate;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.sequence;
import static com.selrobex.drasator.icv.shacl.Targets.classTarget;
import static com.selrobex.drasator.icv.shacl.Targets.objectsOfTarget;
import static com.selrobex.drasator.icv.shacl.Targets.subjectsOfTarget;
import static com.drasator.stark.Values.bnode;

public class ShaclGenerator {

	/**
	 * Only axioms read with SCHEMA scope are kept. Guava's Sets.filter returns a view, so
	 * AxiomConstraintFilter is applied while convertAxioms iterates.
	 */
	public static List<Shape> convertStatements(Iterable<Statement> dataset) {
		Iterable<Axiom> axioms = Sets.filter(ReasoningUtils.convertToAxioms(dataset, OntologyReaderOptions.Scope.SCHEMA),
																				 new AxiomConstraintFilter());

		return convertAxioms(axioms);
	}

	/**
	 * A single visitor collects every shape, so the list follows axiom iteration order. If one
	 * axiom cannot be converted, the exception discards the shapes already built.
	 */
	public static List<Shape> convertAxioms(Iterable<Axiom> axioms){
		AxiomVisitor visitor = new AxiomVisitor();

		for (Axiom a : axioms) {
			a.accept(visitor);
		}

		return visitor.getShapes();
	}

	/**
	 * Dispatches on top-level axiom types, adding finished shapes to shapes. Class expressions
	 * found inside axioms are handed to the shared EntityVisitor.
	 */
	private static class AxiomVisitor extends BaseTermVisitorVoid {

		/**
		 * getShapes returns this list directly, so the caller receives the visitor's own list.
		 */
		private final List<Shape> shapes = Lists.newArrayList();

		/**
		 * One EntityVisitor serves every axiom. Each of its visits closes the context it opens, so
		 * the context stack is empty again after each expression.
		 */
		private final BaseTermVisitor<Shape> visitor = new EntityVisitor();

		public List<Shape> getShapes() {
			return shapes;
		}

		/**
		 * Any axiom kind without an override below is rejected with the axiom's text.
		 */
		@Override
		protected void defaultVisit(Term axiom) {
			throw new UnsupportedOperationException("Cannot convert to SHACL: " + axiom);
		}

		private void addShape(Shape shape) {
			shapes.add(shape);
		}

		/**
		 * The sub class becomes the targets and the super class becomes the constraints of one
		 * node shape. For example, A ⊑ B yields a node shape targeting class A with an sh:class B
		 * constraint.
		 */
		@Override
		public void visit(SubClassOf axiom) {
			NodeShape shape = newShape();

			addTargets(shape, axiom.getSub());

			Shape result = axiom.getSuper().accept(visitor);

			addNodeConstraint(shape, result);

			addShape(shape);
		}

		@Override
		public void visit(EquivalentClasses axiom) {
			// A ≡ B is rewritten as A ⊑ B and B ⊑ A, so it yields two node shapes.
			reduceAxiom(axiom, ClassExpression::subClassOf);
		}

		@Override
		public void visit(DisjointClasses axiom) {
			// A disjoint with B becomes A ⊑ ¬B and B ⊑ ¬A, giving two node shapes, each wrapping
			// the other class in an sh:not constraint.
			reduceAxiom(axiom, (c1, c2) -> c1.subClassOf(TermFactory.not(c2)));
		}

		/**
		 * Only pairs are accepted: collections of any other size are rejected. The reducer builds
		 * a new axiom term that is dispatched back through this visitor, so its shapes come from
		 * visit(SubClassOf). It is applied in both directions.
		 */
		public <T extends Term> void reduceAxiom(TermCollection<T> axiom, BiFunction<T, T, Term> reducer) {
			if (axiom.size() != 2) {
				throw new UnsupportedOperationException("Cannot convert to SHACL: " + axiom);
			}

			Iterator<T> terms = axiom.iterator();

			T t1 = terms.next();
			T t2 = terms.next();

			reducer.apply(t1, t2).accept(this);
			reducer.apply(t2, t1).accept(this);
		}

		@Override
		public void visit(DisjointObjectProperties axiom) {
			visitDisjointProperties(axiom);
		}

		@Override
		public void visit(DisjointDataProperties axiom) {
			visitDisjointProperties(axiom);
		}

		@SuppressWarnings("SuspiciousMethodCalls")
		public void visitDisjointProperties(DisjointProperties axiom) {
			// getArgs supplies the property list for the disjointness check. Equivalence axioms
			// pass themselves, since they are iterable over their properties.
			handleProperties(axiom, axiom.getArgs(), false);
		}

		@Override
		public void visit(EquivalentObjectProperties axiom) {
			handleProperties(axiom, axiom, true);
		}

		@Override
		public void visit(EquivalentDataProperties axiom) {
			handleProperties(axiom, axiom, true);
		}

		/**
		 * Exactly two properties are expected. A third is rejected, and so is a second property
		 * that is not named, because it must become the IRI of sh:equals or sh:disjoint. The first
		 * property may be an inverse or a chain, since it only becomes a path. Unlike class
		 * equivalence, the property pair is not reduced in both directions, so only one shape is
		 * built.
		 */
		public <T extends Property> void handleProperties(Axiom axiom, Iterable<? extends Property> properties, boolean isEquivalent) {
			Iterator<? extends Property> i = properties.iterator();

			Property p1 = i.next();
			Property p2 = i.next();

			if (i.hasNext() || !(p2 instanceof NamedProperty)) {
				throw new UnsupportedOperationException("Cannot convert to SHACL: " + axiom);
			}

			// Equivalence maps to an sh:equals constraint and disjointness to an sh:disjoint
			// constraint, both pointing at the second property.
			Function<IRI, ConstraintComponent> converter = isEquivalent ? EqualsConstraintComponent::new : DisjointConstraintComponent::new;

			handleProperties(p1, p2, converter);
		}

		/**
		 * Builds a property shape on p1's path with targets derived from p1. A named p1 targets
		 * subjects of p1, and an inverse p1 targets objects of the named property. The constraint
		 * compares the values reached through p1 with those of p2.
		 */
		private void handleProperties(Property p1, Property p2, Function<IRI, ConstraintComponent> converter) {
			PropertyShape shape = newPropertyShape(p1);
			addTargets(shape, p1);

			shape.addConstraint(converter.apply(iri(p2)));

			addShape(shape);
		}

		@Override
		public void visit(ObjectPropertyDomain axiom) {
			visitDomain(axiom);
		}

		@Override
		public void visit(DataPropertyDomain axiom) {
			visitDomain(axiom);
		}

		/**
		 * For domain(p, A), builds a node shape targeting every subject of p with the constraint
		 * sh:class A. The property must be named, because iri requires a NamedTerm.
		 */
		public void visitDomain(PropertyDomain axiom) {
			Shape result = axiom.getDomain().accept(visitor);

			// TODO should probably handle the case where the property path is an inverse

			NodeShape shape = newShape();
			shape.addTarget(subjectsOfTarget(iri(axiom.getProperty())));
			addNodeConstraint(shape, result);
			addShape(shape);
		}

		@Override
		public void visit(ObjectPropertyRange axiom) {
			visitRange(axiom);
		}

		@Override
		public void visit(DataPropertyRange axiom) {
			visitRange(axiom);
		}

		/**
		 * For range(p, A), builds a property shape with path p whose targets are the subjects of
		 * p. The merged sh:class A therefore applies to each value reached through p.
		 */
		public void visitRange(PropertyRange axiom) {
			Shape result = axiom.getRange().accept(visitor);

			// TODO should probably handle the case where the property path is an inverse

			PropertyShape shape = newPropertyShape(axiom.getProperty());
			shape.addTarget(subjectsOfTarget(iri(axiom.getProperty())));
			addNodeConstraint(shape, result);
			addShape(shape);
		}

		@Override
		public void visit(ObjectFunctional axiom) {
			visitFunctional(axiom);
		}

		@Override
		public void visit(ObjectInverseFunctional axiom) {
			// Rewritten as a functional axiom on the inverse property. The path then becomes an
			// inverse path, and TargetGenerator turns the inverse into an objects-of target.
			visitFunctional(axiom.getProperty().inverse().functional());
		}

		@Override
		public void visit(DataFunctional axiom) {
			visitFunctional(axiom);
		}

		/**
		 * A functional property becomes a property shape on its path with sh:maxCount 1, targeted
		 * at the nodes that use the property in the axiom's direction.
		 */
		public void visitFunctional(Functional axiom) {
			Property p = axiom.getProperty();
			PropertyShape shape = newPropertyShape(p);

			addTargets(shape, p);
			shape.addConstraint(new MaxCountConstraintComponent(Values.literal(1)));
			addShape(shape);
		}
	}

	/**
	 * Maps each class expression or data range to a Shape. Node shapes hold constraints on the
	 * focus node, while property shapes hold constraints on the values reached through a path.
	 */
	private static class EntityVisitor extends BaseTermVisitor<Shape> {

		/**
		 * Acts as a stack frame. The constructor pushes the new context by linking it to the
		 * current one, and close pops back to the parent. Opening it in try-with-resources keeps
		 * pushes and pops nested in order, even when a nested visit throws.
		 */
		private class ShapeContext<T extends Shape> implements AutoCloseable {
			private ShapeContext<?> parent;

			private final T shape;

			private ShapeContext(T shape) {
				this.shape = shape;
				this.parent = context;
				context = this;
			}

			@Override
			public void close(){
				context = parent;
			}
		}

		/**
		 * Top of the context stack, or null when no shape is being built.
		 */
		private ShapeContext<?> context;

		private ShapeContext<NodeShape> newNodeContext() {
			return new ShapeContext<>(newShape());
		}

		private ShapeContext<PropertyShape> newPropertyContext(Property p) {
			return new ShapeContext<>(newPropertyShape(p));
		}

		@Override
		protected Shape defaultVisit(Term term){
			throw new UnsupportedOperationException("Cannot convert to SHACL: " + term);
		}

		@Override
		public Shape visit(ObjectAnd axiom) {
			try (ShapeContext<?> cxt = newNodeContext()) {
				NodeShape shape = (NodeShape)cxt.shape;
				for (ClassExpression cls : axiom) {
					Shape result = cls.accept(this);
					addNodeConstraint(shape, result);
				}
				return shape;
			}
		}

		@Override
		public Shape visit(ObjectOr axiom) {
			// Disjuncts stay separate shapes inside sh:or rather than being merged, because
			// merging would require every disjunct at once.
			try (ShapeContext<?> cxt = newNodeContext()) {
				NodeShape shape = (NodeShape)cxt.shape;
				List<Shape> shapes = Lists.newArrayList();

				for (ClassExpression cls : axiom) {
					Shape result = cls.accept(this);
					shapes.add(result);
				}

				shape.addConstraint(new OrConstraintComponent(shapes));

				return shape;
			}
		}

		@Override
		public Shape visit(ObjectNot axiom) {
			// The argument's shape is kept whole inside sh:not.
			try(ShapeContext<?> cxt = newNodeContext()) {
				NodeShape shape = (NodeShape)cxt.shape;
				Shape result = axiom.getArg().accept(this);
				shape.addConstraint(new NotConstraintComponent(result));
				return shape;
			}
		}

		@Override
		public Shape visit(ObjectAll axiom) {
			return visitAllRestriction(axiom);
		}

		@Override
		public Shape visit(DataAll axiom) {
			return visitAllRestriction(axiom);
		}

		/**
		 * For ∀p.A, builds a property shape with path p and merges A's shape into it, so every
		 * value reached through p must satisfy sh:class A.
		 */
		public Shape visitAllRestriction(AllRestriction axiom){
			try(ShapeContext<?> cxt = newPropertyContext(axiom.getProperty())) {
				PropertyShape shape = (PropertyShape)cxt.shape;
				Shape result = axiom.getQualification().accept(this);
				addNodeConstraint(shape, result);
				return shape;
			}
		}

		@Override
		public Shape visit(ObjectOneOf axiom) {
			return visitOneOf(axiom);
		}

		@Override
		public Shape visit(DataOneOf axiom) {
			return visitOneOf(axiom);
		}

		/**
		 * Each individual or literal of the enumeration is converted by value, keeping argument
		 * order, into a single sh:in list.
		 */
		public Shape visitOneOf(OneOf<? extends Term> axiom) {
			try(ShapeContext<?> cxt = newNodeContext()) {
				NodeShape shape = (NodeShape)cxt.shape;
				List<Value> values = axiom.getArgs().stream()
										  .map(term -> value(term))
										  .collect(Collectors.toList());

				shape.addConstraint(new InConstraintComponent(values));

				return shape;
			}
		}

		@Override
		public Shape visit(ObjectHasValue axiom) {
			return visitHasValue(axiom);
		}

		@Override
		public Shape visit(DataHasValue axiom) {
			return visitHasValue(axiom);
		}

		/**
		 * A value restriction becomes a property shape on the restricted path with sh:hasValue set
		 * to the converted individual or literal.
		 */
		public Shape visitHasValue(HasValue axiom) {
			try(ShapeContext<?> cxt = newPropertyContext(axiom.getProperty())) {
				PropertyShape shape = (PropertyShape)cxt.shape;
				shape.addConstraint(new HasValueConstraintComponent(value(axiom.getValue())));
				return shape;
			}
		}

		@Override
		public Shape visit(ObjectSome axiom) {
			// An existential restriction is treated as a minimum cardinality of 1.
			return visitCardinality(axiom, 1, Cardinality.MIN);
		}

		@Override
		public Shape visit(DataSome axiom) {
			return visitCardinality(axiom, 1, Cardinality.MIN);
		}

		@Override
		public Shape visit(ObjectMin axiom) {
			return visitCardinality(axiom, axiom.getCardinality(), Cardinality.MIN);
		}

		@Override
		public Shape visit(DataMin axiom) {
			return visitCardinality(axiom, axiom.getCardinality(), Cardinality.MIN);
		}

		@Override
		public Shape visit(ObjectMax axiom) {
			return visitCardinality(axiom, axiom.getCardinality(), Cardinality.MAX);
		}

		@Override
		public Shape visit(DataMax axiom) {
			return visitCardinality(axiom, axiom.getCardinality(), Cardinality.MAX);
		}

		@Override
		public Shape visit(ObjectCardinality axiom) {
			return visitCardinality(axiom, axiom.getCardinality(), Cardinality.EXACT);
		}

		@Override
		public Shape visit(DataCardinality axiom) {
			return visitCardinality(axiom, axiom.getCardinality(), Cardinality.EXACT);
		}

		/**
		 * Chooses which bounds visitCardinality emits: MIN gives a lower bound, MAX an upper
		 * bound, and EXACT both.
		 */
		enum Cardinality {
			MIN, MAX, EXACT
		}

		/**
		 * The same count is used for both bounds. For example, exactly 2 p.A yields
		 * sh:qualifiedMinCount 2 and sh:qualifiedMaxCount 2, each with A's shape as the qualifier.
		 * Without a qualification the plain sh:minCount and sh:maxCount are used, so max 3 p gives
		 * only sh:maxCount 3.
		 */
		public Shape visitCardinality(QualifiedRestriction axiom, int count, Cardinality cardinality) {
			try(ShapeContext<?> cxt = newPropertyContext(axiom.getProperty())) {
				PropertyShape shape = (PropertyShape)cxt.shape;

				com.drasator.stark.Literal lit = Values.literal(count);

				if (axiom.getQualification() != null) {
					// The qualifier shape is built once and shared by both qualified bounds.
					Shape result = axiom.getQualification().accept(this);

					if (cardinality != Cardinality.MAX) {
						shape.addConstraint(new QualifiedMinCountConstraintComponent(lit, result));
					}

					if (cardinality != Cardinality.MIN) {
						shape.addConstraint(new QualifiedMaxCountConstraintComponent(lit, result));
					}
				}
				else {
					if (cardinality != Cardinality.MAX) {
						shape.addConstraint(new MinCountConstraintComponent(Values.literal(count)));
					}

					if (cardinality != Cardinality.MIN) {
						shape.addConstraint(new MaxCountConstraintComponent(Values.literal(count)));
					}
				}

				return shape;
			}
		}

		/**
		 * A named class becomes a node shape with a single sh:class constraint on its IRI.
		 */
		@Override
		public Shape visit(NamedClass cls) {
			try(ShapeContext<?> cxt = newNodeContext()) {
				NodeShape shape = (NodeShape)cxt.shape;
				shape.addConstraint(new ClassConstraintComponent(iri(cls)));
				return shape;
			}
		}

		/**
		 * A named datatype becomes a node shape with a single sh:datatype constraint on its IRI.
		 */
		@Override
		public Shape visit(NamedDatatype datatype) {
			try(ShapeContext<?> cxt = newNodeContext()) {
				NodeShape shape = (NodeShape)cxt.shape;
				shape.addConstraint(new DatatypeConstraintComponent(iri(datatype)));
				return shape;
			}
		}
	}

	/**
	 * Collects SHACL targets for the subject side of an axiom. Named classes, unions, unqualified
	 * existentials and properties are accepted, and everything else is rejected.
	 */
	private static class TargetGenerator extends BaseTermVisitorVoid {
		/**
		 * Read directly by addTargets once the visit finishes.
		 */
		private List<Targets.Target> targets = Lists.newArrayList();

		@Override
		protected void defaultVisit(Term term) {
			throw new UnsupportedOperationException("Cannot convert target to SHACL: " + term);
		}

		@Override
		public void visit(NamedClass cls) {
			targets.add(classTarget(iri(cls)));
		}

		@Override
		public void visit(ObjectOr or) {
			// Each member of a union adds its own targets, so A or B targets instances of either
			// class.
			for (ClassExpression cls : or) {
				cls.accept(this);
			}
		}

		@Override
		public void visit(ObjectSome some) {
			handleRestriction(some);
		}

		@Override
		public void visit(DataSome some) {
			handleRestriction(some);
		}

		/**
		 * Only restrictions qualified by the top type become targets: ∃p.⊤ targets subjects of p,
		 * and ∃p⁻.⊤ targets objects of p. defaultVisit throws, so a qualified restriction never
		 * reaches the property visit below.
		 */
		private void handleRestriction(SomeRestriction restriction) {
			Type type = (Type) restriction.getQualification();

			// only unqualified restrictions can be turned into targets
			if (!Types.isTop(type)) {
				defaultVisit(restriction);
			}

			restriction.getProperty().accept(this);
		}

		@Override
		public void visit(NamedDataProperty p) {
			targets.add(subjectsOfTarget(iri(p)));
		}

		@Override
		public void visit(NamedObjectProperty p) {
			targets.add(subjectsOfTarget(iri(p)));
		}

		@Override
		public void visit(InverseObjectProperty inv) {
			// Nested inverses are unwrapped while the parity is tracked: inverse(p) targets
			// objects of p, and inverse(inverse(p)) targets subjects of p again.
			boolean inverse = false;

			Object o = inv;

			while (o instanceof InverseObjectProperty) {
				o = ((InverseObjectProperty) o).getNamedProperty();
				inverse = !inverse;
			}

			IRI iri = iri((Term)o);

			if (inverse) {
				targets.add(objectsOfTarget(iri));
			}

			else {
				targets.add(subjectsOfTarget(iri));
			}
		}

		@Override
		public void visit(ObjectPropertyList p) {
			// Only the first property of a chain decides the targets, since a path p1/p2 starts at
			// subjects of p1.
			p.getArgs().get(0).accept(this);
		}
	}

	private static NodeShape newShape() {
		// Each call gets a new blank node, so no two generated shapes share an identifier.
		return new NodeShape(bnode());
	}

	private static PropertyShape newPropertyShape(PropertyExpression p){
		return newPropertyShape(newPropertyPath(p));
	}

	private static PropertyShape newPropertyShape(PropertyPath p) {
		return new PropertyShape(bnode(), p);
	}

	/**
	 * Builds the path recursively: an inverse wraps the path of its property, a chain becomes a
	 * sequence of the member paths, and anything else must be a named property used as a
	 * predicate.
	 */
	private static PropertyPath newPropertyPath(PropertyExpression p) {
		if (p instanceof InverseObjectProperty) {
			return inverse(newPropertyPath(((InverseObjectProperty) p).getNamedProperty()));
		}

		else if (p instanceof ObjectPropertyList) {
			List<PropertyPath> paths = ((ObjectPropertyList) p).getArgs().stream()
														   .map(ShaclGenerator::newPropertyPath)
														   .collect(Collectors.toList());

			return sequence(paths);
		}

		return predicate(iri(p));
	}

	/**
	 * Literals keep their literal form, and any other term must be named so it can become an IRI.
	 */
	private static Value value(Term value) {
		return value instanceof Literal ? literal((Literal) value)
										: iri(value);
	}

	private static IRI iri(Term term) {
		// The term is cast to NamedTerm, with a message naming the term if it is not one. Its name
		// becomes the IRI.
		NamedTerm named = Objects2.castTo(term, NamedTerm.class, "Expecting a named term but got: %s", term);
		return Values.iri(named.getName());
	}

	private static com.drasator.stark.Literal literal(Literal literal) {
		// A language-tagged literal keeps its lexical form and tag. Any other literal keeps its
		// lexical form with its datatype IRI.
		return literal.hasLanguage() ? com.drasator.stark.Values.literal(literal.getLexicalValue(), literal.getLanguage())
									 : com.drasator.stark.Values.literal(literal.getLexicalValue(), iri(literal.getDatatype()));
	}

	/**
	 * A new generator per call keeps targets from one axiom out of another.
	 */
	public static void addTargets(Shape shape, Term term) {
		TargetGenerator gen = new TargetGenerator();

		term.accept(gen);

		gen.targets.forEach(shape::addTarget);
	}

	/**
	 * A property shape is attached to the parent as a nested property shape. A node shape is
	 * flattened: its constraints and property shapes are copied into the parent and its own blank
	 * node is dropped. For example, the shape for class A adds sh:class A directly to the parent.
	 */
	private static void addNodeConstraint(Shape shape, Shape node) {
		if (node instanceof PropertyShape) {
			shape.addPropertyShape((PropertyShape)node);
		}
		else {
			node.getConstraints().forEach(shape::addConstraint);

			node.getPropertyShapes().forEach(shape::addPropertyShape);
		}
	}
}

/*
 * Builds a data model from the tableau knowledge base behind a reasoner connection. generate
 * checks the connection and KB types and stores the KB in a field, then makes three passes over
 * one DataModelBuilder. The first walks the class hierarchy down from the top to create classes
 * and their super links. The second makes a property for each user role with a named domain. The
 * third runs a visitor over every axiom to refine those properties from class restrictions. The
 * visitor reads the stored KB and the current type, and the current type is set by subclass and
 * equivalence axioms before their restrictions are visited.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.term.And;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Properties;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.HasValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.QualifiedRestriction;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.entity.Restriction;
import com.clarkparsia.pellet.api.term.entity.Type;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.rbox.Role;
import com.selrobex.common.base.Objects2;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.reasoning.blackout.BlackoutConnection;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGenerator;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     A {@link com.drasator.model.DataModelGenerator} which uses a schema which was created using a {@link ReasonerConnection}
 * </p>
 */
public class SchemaBasedDataModelGenerator implements DataModelGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(SchemaBasedDataModelGenerator.class);

	private final ConnectableReasonerConnection reasoner;

	/**
	 * Assigned on each generate call before the visitor is built, because the visitor's hierarchy
	 * field and visitCardinality read it.
	 */
	private TableauKB kb;

	public SchemaBasedDataModelGenerator(final ConnectableReasonerConnection theReasoner) {
		reasoner = theReasoner;
	}

	@Override
	public DataModelFormat getFormat() {
		// The format name is also used in the error message when reasoning is not available.
		return DataModelFormat.OWL;
	}

	@Override
	public DataModelBuilder generate(DataModelBuilder model, final Options theOptions) {
		final BlackoutConnection aConn = Objects2.castTo(reasoner.getReasonerConnection(),
				                                                BlackoutConnection.class,
				                                                "Reasoning must be enabled to generate models from " + getFormat());
		kb = Objects2.castTo(aConn.getKB(), TableauKB.class, "Invalid reasoner state");

		// Classes come first, then role-based properties, then axioms, so ranges and cardinalities
		// from restrictions are applied on top of what the role pass set.
		createSubTypes(model, kb.getClassHierarchy().getTop());
		kb.getRBox().getRoles().forEach(r -> createProperty(model, r));

		EntityVisitor aVisitor = new EntityVisitor(model);
		kb.getAxioms().forEach(a -> a.accept(aVisitor));

		return model;
	}

	/**
	 * Recursive depth-first walk that skips the bottom node and gives direct children of the top
	 * no super. For Top > A > B, A is created with no super and B gets super A. A class under two
	 * parents is reached once per parent and gets each parent as a super.
	 */
	private void createSubTypes(DataModelBuilder model, HierarchyNode<NamedClass> parent) {
		for (HierarchyNode<NamedClass> aSub : parent.getSubs()) {
			if (!aSub.isBottom()) {
					DataModelBuilder.TypeBuilder aSubEntity = model.newClass(aSub.getElement().getName());
					createSubTypes(model, aSub);
				if (!parent.isTop()) {
					aSubEntity.addSuper(parent.getElement().getName());
				}
			}
		}
	}

	/**
	 * Only named, non-annotation, non-built-in roles are turned into properties. The property is
	 * added to each named domain and skips complex domains, so a role with no named domain yields
	 * no property here. A functional role caps the property at one value.
	 */
	private void createProperty(DataModelBuilder model, Role role) {
		Property aProp = role.getName();
		if (aProp instanceof NamedProperty
				&& !(aProp instanceof AnnotationProperty)
				&& !Properties.isBuiltIn(aProp)) {

			String aPropName = ((NamedProperty) aProp).getName();

			Optional<NamedTerm> aRange = getRange(role);

			aRange.filter(Datatype.class::isInstance).map(NamedTerm::getName).ifPresent(model::newDatatype);

			for (final ClassExpression aDomain : role.getDomains()) {
				if (aDomain instanceof NamedTerm) {
					String aDomainName = ((NamedTerm) aDomain).getName();

					DataModelBuilder.PropertyBuilder aProperty = model.newClass(aDomainName)
					                                                      .newProperty(aPropName);

					aRange.map(NamedTerm::getName).ifPresent(aProperty::range);

					if (role.isFunctional()) {
						aProperty.maxCardinality(1);
					}
				}
			}
		}
	}

	/**
	 * Picks the first named range of the role. When none is named, a datatype role falls back to
	 * the top datatype and an object role gets an empty result. For example, ranges [a union
	 * expression, xsd:string] give xsd:string.
	 */
	private Optional<NamedTerm> getRange(Role role) {
		return FluentIterable.from(role.getRanges())
		                               .filter(NamedTerm.class)
		                               .transform(Optional::of)
		                               .first()
		                               .or(role.isDatatypeRole() ? Optional.of(Datatypes.TOP) : Optional.empty());
	}

	private class EntityVisitor extends BaseTermVisitorVoid {

		private final DataModelBuilder model;

		/**
		 * Initialized from the outer kb when the visitor is constructed, so generate must set kb
		 * first.
		 */
		private Hierarchy<NamedClass> hierarchy = kb.getClassHierarchy();

		/**
		 * Set by the SubClassOf and EquivalentClasses visits and read by every restriction visit
		 * that follows.
		 */
		private DataModelBuilder.TypeBuilder type;

		private EntityVisitor(DataModelBuilder model) {
			this.model = model;
		}

		@Override
		protected void defaultVisit(Term term) {
			LOGGER.debug("Ignoring axiom: {}", term);
		}

		@Override
		public void visit(SubClassOf axiom) {
			ClassExpression sub = axiom.getSub();

			// Axioms whose subclass is not a named class are passed over entirely.
			if (sub instanceof NamedClass) {
				HierarchyNode<NamedClass> node = hierarchy.get((NamedClass) sub);

				this.type = model.newClass(node.getElement().getName());
				axiom.getSuper().accept(this);
			}
		}

		@Override
		public void visit(EquivalentClasses axiom) {
			// Each named member becomes the current type, and all members of the axiom, including
			// that member itself, are then visited against it.
			for (final ClassExpression sub : axiom) {
				if (sub instanceof NamedClass) {
					HierarchyNode<NamedClass> node = hierarchy.get((NamedClass) sub);

					this.type = model.newClass(node.getElement().getName());
					for (final ClassExpression sup : axiom) {
						sup.accept(this);
					}
				}
			}
		}

		@Override
		public void visit(ObjectAnd axiom) {
			for (final ClassExpression cls : axiom) {
				cls.accept(this);
			}
		}

		@Override
		public void visit(ObjectAll axiom) {
			visitAllRestriction(axiom);
		}

		@Override
		public void visit(DataAll axiom) {
			visitAllRestriction(axiom);
		}

		/**
		 * The qualification replaces the property's range, except that a top qualification leaves
		 * an existing range in place.
		 */
		public void visitAllRestriction(QualifiedRestriction axiom) {
			if (axiom.getProperty() instanceof NamedProperty) {
				String prop = ((NamedProperty) axiom.getProperty()).getName();
				DataModelBuilder.PropertyBuilder builder = type.newProperty(prop);

				NamedTerm qual = getNamedTerm(axiom.getQualification());
				if (qual != null && !(isTop(qual) && builder.range().isPresent())) {
					builder.range(qual.getName());
				}
			}
		}

		@Override
		public void visit(ObjectHasValue axiom) {
			visitHasValue(axiom);
		}

		@Override
		public void visit(DataHasValue axiom) {
			visitHasValue(axiom);
		}

		/**
		 * A has-value restriction implies at least one value, so it is handled as a minimum
		 * cardinality of 1.
		 */
		public void visitHasValue(HasValue axiom) {
			visitCardinality(Cardinality.MIN, axiom, 1);
		}

		@Override
		public void visit(ObjectSome axiom) {
			visitCardinality(Cardinality.MIN, axiom, 1);
		}

		@Override
		public void visit(DataSome axiom) {
			visitCardinality(Cardinality.MIN, axiom, 1);
		}

		@Override
		public void visit(ObjectMin axiom) {
			visitCardinality(Cardinality.MIN, axiom, axiom.getCardinality());
		}

		@Override
		public void visit(DataMin axiom) {
			visitCardinality(Cardinality.MIN, axiom, axiom.getCardinality());
		}

		@Override
		public void visit(ObjectMax axiom) {
			visitCardinality(Cardinality.MAX, axiom, axiom.getCardinality());
		}

		@Override
		public void visit(DataMax axiom) {
			visitCardinality(Cardinality.MAX, axiom, axiom.getCardinality());
		}

		@Override
		public void visit(ObjectCardinality axiom) {
			visitCardinality(Cardinality.EXACT, axiom, axiom.getCardinality());
		}

		@Override
		public void visit(DataCardinality axiom) {
			visitCardinality(Cardinality.EXACT, axiom, axiom.getCardinality());
		}

		/**
		 * Merges bounds so that the minimum only rises and the maximum only falls. For example,
		 * ObjectSome on p followed by ObjectMin 2 on p gives min 0→1→2. ObjectMax 3 followed by
		 * ObjectMax 5 keeps max 3. EXACT updates both bounds.
		 */
		public void visitCardinality(Cardinality cardinality, Restriction axiom, int count) {
			if (axiom.getProperty() instanceof NamedProperty) {
				String prop = ((NamedProperty) axiom.getProperty()).getName();

				DataModelBuilder.PropertyBuilder builder = type.newProperty(prop);
				// A functional role caps the property at one value regardless of the restriction's
				// count.
				Role role = kb.getRBox().getRole(axiom.getProperty());
				if (role.isFunctional()) {
					builder.maxCardinality(1);
				}

				final Optional<NamedTerm> aRange = getRange(role);
				if (aRange.isPresent()) {
					if (aRange.get() instanceof Datatype) {
						model.newDatatype(aRange.get().getName());
					}
					// The role's range replaces any range set earlier on this property, except that
					// the top datatype does not replace a range that is already present.
					if (!(Datatypes.TOP.equals(aRange.get()) && builder.range().isPresent())) {
						builder.range(aRange.get().getName());
					}
				}

				// The minimum is updated only when the new count exceeds the current minimum,
				// where an absent minimum counts as 0.
				if (cardinality.isMin() && builder.minCardinality().orElse(0) < count) {
					builder.minCardinality(count);
					if (count > 0) {
						// For a functional role, the qualified restriction's filler is applied as
						// the range through visitAllRestriction. This can replace the role range
						// set just above.
						if (role.isFunctional() && axiom instanceof QualifiedRestriction) {
							visitAllRestriction((QualifiedRestriction) axiom);
						}
					}
				}
				// An absent maximum counts as Integer.MAX_VALUE, so the first MAX or EXACT
				// restriction always sets it.
				if (cardinality.isMax() && builder.maxCardinality().orElse(Integer.MAX_VALUE) > count) {
					builder.maxCardinality(count);
				}
			}
		}

		/**
		 * Reduces a term to a name. A named term returns itself, a restricted datatype returns its
		 * base datatype, and an intersection returns the first member that resolves to a name,
		 * checked recursively. Any other term gives null, and visitAllRestriction then leaves the
		 * range unchanged.
		 */
		private NamedTerm getNamedTerm(Term type) {
			if (type instanceof NamedTerm) {
				return (NamedTerm) type;
			}
			else if (type instanceof RestrictedDatatype) {
				return ((RestrictedDatatype) type).getDatatype();
			}
			else if (type instanceof And) {
				return FluentIterable.from((And<?>) type)
				              .transform(t -> getNamedTerm((Term) t))
				              .filter(Predicates.notNull())
				              .first()
				              .orNull();
			}
			return null;
		}

		private boolean isTop(NamedTerm term) {
			return term instanceof Type && Types.isTop((Type) term);
		}
	}

	/**
	 * EXACT counts as both a minimum and a maximum, so visitCardinality applies both bounds for
	 * it. MIN and MAX each apply only their own bound.
	 */
	static enum Cardinality {
		MIN,
		MAX,
		EXACT;

		public boolean isMin() {
			return this != MAX;
		}

		public boolean isMax() {
			return this != MIN;
		}
	}
}

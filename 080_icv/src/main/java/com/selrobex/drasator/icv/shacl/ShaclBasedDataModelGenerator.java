/*
 * Turns SHACL shapes into a data model: a shape with a class target becomes a class, its sh:node
 * and sh:class constraints become superclasses, and its predicate-path property shapes become
 * properties with cardinality and a range. The shapes are either given directly or parsed from
 * statements, and in the second case selected metadata statements are also collected. generate
 * passes every shape through createType, which recurses into nested node shapes that lack a class
 * target so their constraints fold into the enclosing type, and then copies the metadata into the
 * model.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.Bool;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClassConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DatatypeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.HasValueConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.InConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LanguageInConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LengthComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKind;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKindConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.UniqueLangConstraintComponent;
import com.selrobex.drasator.icv.shacl.PropertyPaths.PredicatePath;
import com.selrobex.drasator.icv.shacl.PropertyPaths.PropertyPath;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelBuilder.PropertyBuilder;
import com.drasator.model.DataModelBuilder.TypeBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGenerator;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link DataModelGenerator} for SHACL shapes.
 *
 * Note: this is an adapter that provides limited support for metadata preservation, and is mainly
 * focused-on producing a reasonable and plausible schema. Statements with a metadata predicate or
 * object are retained; if such a statement is attached to a property shape, the sh:property link to
 * it and its sh:path, sh:datatype and sh:class statements are retained as well.
 */
public class ShaclBasedDataModelGenerator implements DataModelGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ShaclBasedDataModelGenerator.class);


	/**
	 * Walked in full on each generate call.
	 */
	private final Iterable<Shape> shapes;
	/**
	 * Copied as-is into the model by generate; it is empty when the generator is built from shapes
	 * directly.
	 */
	private final Set<Statement> metadata;

	public ShaclBasedDataModelGenerator(Iterable<Shape> theShapes) {
		shapes = theShapes;
		metadata = Collections.emptySet();
	}

	/**
	 * The reader result is a map, of which only the shapes are kept; the metadata scan runs
	 * independently over the same statements.
	 */
	public ShaclBasedDataModelGenerator(Set<Statement> statements) {
		ShaclReader shaclReader = new ShaclReader();
		this.shapes = shaclReader.readShapes(statements).values();
		this.metadata = readMetadata(statements);
	}

	@Override
	public DataModelFormat getFormat() {
		return DataModelFormat.SHACL;
	}

	@Override
	public DataModelBuilder generate(DataModelBuilder model, Options options) {
		// A null default type means that a top-level shape without a class target yields nothing
		// here.
		for (Shape shape : shapes)
			createType(model, shape, null);
		// Metadata is added after all types, whether or not its shapes produced a type.
		metadata.forEach(model::addStatement);
		return model;
	}

	/**
	 * Takes the first class target in target order, ignores other target kinds, and is absent when
	 * there is none.
	 */
	private Optional<IRI> getClassTarget(Shape shape) {
		return FluentIterable.from(shape.getTargets())
							.filter(Targets.ClassTarget.class)
							.transform(Targets.ClassTarget::getTargetClass)
							.first();
	}

	/**
	 * For a shape referenced by sh:node, its class target wins; only when it has none does the
	 * first sh:class constraint on that shape stand in.
	 */
	private Optional<IRI> getClassTarget(NodeConstraintComponent constraint) {
		Shape shape = constraint.getArg();
		return getClassTarget(shape).or(FluentIterable.from(shape.getConstraints())
				.filter(ConstraintComponents.ClassConstraintComponent.class)
				.transform(ConstraintComponents.ClassConstraintComponent::getClassIRI)
				.first());
	}

	/**
	 * Returns the new or reused type, or null. Example: shape A targets ex:Person and has sh:node
	 * B; if B has no target or sh:class and declares ex:name, then ex:name is added to Person's
	 * type; if B targets ex:Agent, Person gets the superclass ex:Agent and B's properties are not
	 * copied here.
	 */
	private TypeBuilder createType(DataModelBuilder model, Shape shape, TypeBuilder defaultType) {
		Optional<IRI> target = getClassTarget(shape);
		TypeBuilder type;
		// a shape without a class target contributes to the enclosing type, if there is one
		if (!target.isPresent()) {
			if (defaultType == null) return null;
			type = defaultType;
		} else {
			String name = target.get().toString();
			type = model.newClass(name);
		}
		for (ConstraintComponent constraint : shape.getConstraints()) {
			if (constraint instanceof NodeConstraintComponent) {
				NodeConstraintComponent nodeConstraint = NodeConstraintComponent.class.cast(constraint);
				Optional<IRI> nodeType = getClassTarget(nodeConstraint);
				if (nodeType.isPresent()) 
					type.addSuper(nodeType.get().toString());
				else
					createType(model, nodeConstraint.getArg(), type);
			} else if (constraint instanceof ClassConstraintComponent) {
				IRI classIRI = ClassConstraintComponent.class.cast(constraint).getClassIRI();
				type.addSuper(classIRI.toString());
			}
		}
		for (PropertyShape propertyShape : shape.getPropertyShapes()) {
			PropertyPath path = propertyShape.getPath();
			// Only predicate paths produce a property; property shapes with any other path kind
			// are skipped along with their constraints.
			if (path instanceof PredicatePath) {
				String prop = ((PredicatePath)path).getPredicate().toString();
				PropertyBuilder builder = type.newProperty(prop);
				// range and datatype build up over the constraints: a later sh:class or
				// sh:datatype overwrites an earlier range, and the last datatype hint wins.
				String range = null;
				Bool datatype = Bool.UNKNOWN;
				for (ConstraintComponent constraint : propertyShape.getConstraints()) {
					if (constraint instanceof ClassConstraintComponent) {
						range = ClassConstraintComponent.class.cast(constraint).getClassIRI().toString();
					} else if (constraint instanceof DatatypeConstraintComponent) {
						range = DatatypeConstraintComponent.class.cast(constraint).getDatatypeIRI().toString();
						// Declares the datatype in the model, so the range names a known datatype.
						model.newDatatype(range);
					} else if (constraint instanceof NodeConstraintComponent) {
						// sh:node only fills an empty range, so it never displaces sh:class or
						// sh:datatype, though either of those seen later still overrides it.
						if (range == null) {
							Optional<IRI> rangeType = getClassTarget(NodeConstraintComponent.class.cast(constraint));
							if (rangeType.isPresent())
								range = rangeType.get().toString(); 
						}
					} else if (constraint instanceof MinCountConstraintComponent) {
						// The count literal is converted to an int before it is set as the
						// cardinality.
						builder.minCardinality(Literal.intValue(MinCountConstraintComponent.class.cast(constraint).getCount()));
					} else if (constraint instanceof MaxCountConstraintComponent) {
						builder.maxCardinality(Literal.intValue(MaxCountConstraintComponent.class.cast(constraint).getCount()));
					} else if (constraint instanceof ComparisonConstraintComponent ||
							   constraint instanceof LengthComparisonConstraintComponent ||
							   constraint instanceof LanguageInConstraintComponent ||
							   constraint instanceof UniqueLangConstraintComponent) {
						// These constraints only apply to literal values, so the property is taken
						// to hold literals.
						datatype = Bool.TRUE;
					} else if (constraint instanceof NodeKindConstraintComponent) {
						// Any node kind other than LITERAL marks the values as non-literal.
						datatype = Bool.valueOf(NodeKindConstraintComponent.class.cast(constraint).getNodeKind() == NodeKind.LITERAL);
					} else if (constraint instanceof HasValueConstraintComponent) {
						datatype = Bool.valueOf(HasValueConstraintComponent.class.cast(constraint).getValue() instanceof Literal);
					} else if (constraint instanceof InConstraintComponent) {
						// An empty sh:in list passes allMatch and so counts as literal.
						datatype = Bool.valueOf(InConstraintComponent.class.cast(constraint).getValues().stream().allMatch(v -> v instanceof Literal));
					}
				}
				// Fallback when no explicit range was found: for example, sh:nodeKind sh:IRI alone
				// gives owl:Thing, sh:minLength alone gives rdfs:Literal, and with no hint at all
				// no range is set.
				if (range == null && datatype.isKnown()) {
					IRI rangeIRI = datatype.isTrue() ? RDFS.LITERAL : OWL.THING;
					range = rangeIRI.toString();
				}
				if (range != null)
					builder.range(range);
			}
		}
		return type;
	}

	/*
	 * Collects metadata statements, plus the statements that tie metadata of a property shape to its shape.
	 */
	private HashSet<Statement> readMetadata(Set<Statement> statements) {
		HashSet<Statement> metadata = Sets.newHashSet();
		// Indexes the statements by subject, so that checking whether a metadata subject has
		// sh:path is a lookup.
		Multimap<Resource,Statement> stmtsBySubject = HashMultimap.create();
		statements.forEach(stmt -> stmtsBySubject.put(stmt.subject(), stmt));

		for (Statement stmt : statements) {
			if (isMetadataPredicate(stmt) || isMetadataObject(stmt)) {
				metadata.add(stmt);
				Collection<Statement> subjStmts = stmtsBySubject.get(stmt.subject()); 
				// A subject with sh:path is treated as a property shape, so the sh:property links
				// pointing to it are found by a full scan; repeated metadata on the same subject
				// adds the same statements again, and the set keeps one copy of each.
				if (subjStmts.stream().anyMatch(s -> s.predicate().equals(SHACL.path))) {
					statements.stream()
							.filter(s -> s.predicate().equals(SHACL.property) && s.object().equals(stmt.subject()))
							.forEach(metadata::add);
					subjStmts.stream()
							.filter(s -> s.predicate().equals(SHACL.path) ||
								         s.predicate().equals(SHACL.datatype) ||
								         s.predicate().equals(SHACL._class))
							.forEach(metadata::add);
				}
			}
		}
		return metadata;
	}

	/**
	 * Exact string match on the predicate's namespace.
	 */
	private boolean isMetadataPredicate(Statement stmt) {
		String namespace = stmt.predicate().namespace();
		return namespace.equals("tag:drasator:api:model:") || 
			   namespace.equals("http://purl.org/dc/elements/1.1/");
	}

	private boolean isMetadataObject(Statement stmt) {
		// Only IRI objects are checked; literals and other resources never count as metadata
		// objects.
		if (stmt.object() instanceof IRI) {
			String namespace = IRI.class.cast(stmt.object()).namespace();
			return namespace.equals("http://www.w3.org/ns/prov#") || 
				   namespace.equals("tag:drasator:api:model:") ||
				   namespace.equals("http://www.w3.org/ns/dcat#");
		}
		return false;
	}
}

/*
 * Builds a data model from a fixed set of RDF statements read as an OWL or RDFS vocabulary.
 * generate indexes every statement by subject, then scans the set once. Class declarations become
 * named classes with their labels and comments. Subclass links register both classes and the super
 * link. Property declarations go to buildProperty, which gathers domains, range, labels and
 * comment from the same index, and addProperty then attaches one property per domain class.
 */
package com.drasator.model;

import com.selrobex.common.base.Bool;
import com.selrobex.common.base.Options;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.SchemaOrg;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataModelOwlParser implements DataModelGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataModelOwlParser.class);

	private final Set<Statement> mStatements;

	public DataModelOwlParser(Set<Statement> theStatements) {
		mStatements = theStatements;
	}

	@Override
	public DataModelFormat getFormat() {
		return DataModelFormat.OWL;
	}

	@Override
	public DataModelBuilder generate(final DataModelBuilder model, Options options) {

		// Indexing by subject lets the per-class and per-property lookups read only that
		// resource's statements instead of rescanning the whole set.
		final Multimap<Resource, Statement> stmtsBySubj = HashMultimap.create();
		mStatements.forEach(statement -> {
			stmtsBySubj.put(statement.subject(), statement);
		});

		for (Statement stmt : mStatements) {
			if (stmt.predicate().equals(RDF.TYPE)) {
				if (stmt.object().equals(OWL.CLASS) || stmt.object().equals(RDFS.CLASS)) {

					// Ignore Blank Node classes
					if (stmt.subject() instanceof BNode) {
						continue;
					}

					DataModelBuilder.TypeBuilder aTypeBuilder = model.newClass(stmt.subject().toString());

					// Labels and comments come from every statement about the class. With several
					// rdfs:comment values the last one iterated wins, and HashMultimap gives no
					// set order.
					Collection<Statement> stmtsBySubj2 = stmtsBySubj.get(stmt.subject());
					for (Statement stmtBySubj2 : stmtsBySubj2) {
						if (stmtBySubj2.predicate().equals(RDFS.LABEL)) {
							aTypeBuilder.addLabel(((Literal) stmtBySubj2.object()).label());
						} else if (stmtBySubj2.predicate().equals(RDFS.COMMENT)) {
							aTypeBuilder.description(((Literal) stmtBySubj2.object()).label());
						}
					}

				} else if (stmt.object().equals(OWL.OBJECTPROPERTY)) {
					// Each property gets its own fresh label set, and the Bool records whether it
					// was declared an object property, a datatype property or a plain
					// rdf:Property.
					buildProperty(stmtsBySubj, stmt.subject(), model, Sets.newHashSet(), Bool.TRUE);
				} else if (stmt.object().equals(OWL.DATATYPEPROPERTY)) {
					buildProperty(stmtsBySubj, stmt.subject(), model, Sets.newHashSet(), Bool.FALSE);
				} else if (stmt.object().equals(RDF.PROPERTY)) {
					buildProperty(stmtsBySubj, stmt.subject(), model, Sets.newHashSet(), Bool.UNKNOWN);
				}
			} else if (stmt.predicate().equals(RDFS.SUBCLASSOF)) {

				// With a blank-node superclass only a named subclass is registered, and no super
				// link is added.
				if (stmt.object() instanceof BNode) {
					if (stmt.subject() instanceof BNode) {
						continue;
					} else {
						model.newClass(stmt.subject()
						                   .toString());
						continue;
					}
				}

				model.newClass(stmt.object()
				                   .toString());

				if (stmt.subject() instanceof BNode) {
					continue;
				} else {
					model.newClass(stmt.subject()
					                   .toString())
					     .addSuper(stmt.object()
					                   .toString());
				}
			}
		}

		return model;
	}

	private void buildProperty(Multimap<Resource, Statement> stmtsBySubj, Resource subject, DataModelBuilder model, Set<String> labels,
	                           Bool isObjectProperty) {
		Set<IRI> domain = Sets.newHashSet();
		IRI range = null;
		String description = null;

		Collection<Statement> stmtBySubjs = stmtsBySubj.get(subject);
		for (Statement stmtBySubj : stmtBySubjs) {
			if (stmtBySubj.predicate().equals(RDFS.DOMAIN) || stmtBySubj.predicate().equals(SchemaOrg.DOMAIN_INCLUDES)) {
				// Ignore blank nodes
				if (stmtBySubj.object() instanceof BNode) {
					continue;
				}
				domain.add((IRI) stmtBySubj.object());

			} else if (stmtBySubj.predicate().equals(RDFS.RANGE) || stmtBySubj.predicate().equals(SchemaOrg.RANGE_INCLUDES)) {
				// Ignore blank nodes
				if (stmtBySubj.object() instanceof BNode) {
					// A blank-node range clears any range already found, so the result depends on
					// the order the multimap yields statements.
					range = null;
					continue;
				}
				range = (IRI) stmtBySubj.object();
			} else if (stmtBySubj.predicate().equals(RDFS.LABEL)) {
				labels.add(((Literal) stmtBySubj.object()).label());
			} else if (stmtBySubj.predicate().equals(RDFS.COMMENT)) {
				description = ((Literal) stmtBySubj.object()).label();
			}
		}

		// A range with no domain is attached to owl:Thing. For example, a property whose only
		// schema statement is range ex:Person becomes a property of owl:Thing with that range.
		if (domain.isEmpty() && range != null) {
			domain.add(OWL.THING);
		}
		if (range == null && domain.isEmpty()) {
			LOGGER.error(subject + " has domain and range as null values.");
		} else {
			// The range becomes a class only when the property is not declared a datatype property
			// and Datatype.of does not recognize the range. An owl:ObjectProperty or rdf:Property
			// with range ex:Person thus makes ex:Person a class.
			if (range != null && !isObjectProperty.isFalse() && Datatype.of(range) == null) {
				model.newClass(range.toString());
			}

			for (IRI aDomain : domain) {
				addProperty(model, aDomain, subject, range, labels, description);
			}
		}
	}

	/**
	 * This is called once per domain, so domains A and B yield two properties with the same name,
	 * range, labels and description.
	 */
	private void addProperty(DataModelBuilder model, IRI domain, Resource subject, IRI range, Set<String> labels, String description) {
		DataModelBuilder.PropertyBuilder aPropertyBuilder = model.newClass(domain.toString())
		                                                         .newProperty(subject.toString());
		if (range != null) {
			aPropertyBuilder.range(range.toString());
		}
		for (String label : labels) {
			aPropertyBuilder.addLabel(label);
		}
		if (description != null) {
			aPropertyBuilder.description(description);
		}
	}
}

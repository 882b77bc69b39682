/*
 * Builds a data model from a set of RDF statements that declare classes and properties. generate
 * first indexes every statement by subject, then walks the statements once. IRI subjects typed as
 * a class become classes with their labels and comments, and rdfs:subClassOf adds a super.
 * Property declarations go to buildProperty, which gathers domains, range, labels and comment from
 * the index and hands each domain to addProperty. The passed builder is filled in place and
 * returned.
 */
package com.drasator.model;

import com.selrobex.common.base.Bool;
import com.selrobex.common.base.Options;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.SchemaOrg;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Effectively a subset of the RDF Schema and OWL languages,
 * this class builds a data model given a dataset that includes those data model definitions.
 */
public class DataModelOwlParser implements DataModelGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataModelOwlParser.class);
    private final Set<Statement> mStatements;

    public DataModelOwlParser(final Set<Statement> statements) {
        mStatements = statements;
    }

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.OWL;
    }

    @Override
    public DataModelBuilder generate(final DataModelBuilder model, final Options options) {
        // The subject index lets each declaration read all of its subject's statements without
        // scanning the whole set again.
        final Multimap<Resource, Statement> stmtsBySubj = HashMultimap.create();
        mStatements.forEach(statement -> stmtsBySubj.put(statement.subject(), statement));
        for (Statement stmt : mStatements) {
            Resource subj = stmt.subject();
            // Only IRI subjects are read; statements about blank nodes add nothing.
            if (subj instanceof IRI) {
                IRI pred = stmt.predicate();
                Value obj = stmt.object();
                if (pred.equals(RDF.TYPE)) {
                    if (obj.equals(OWL.CLASS) || obj.equals(RDFS.CLASS)) {
                        DataModelBuilder.TypeBuilder aTypeBuilder = model.newClass(subj.toString());
                        // When a class has several rdfs:comment values, whichever one the multimap
                        // yields last becomes the description.
                        for (Statement stmtBySubj : stmtsBySubj.get(subj)) {
                            if (stmtBySubj.predicate().equals(RDFS.LABEL) && (stmtBySubj.object() instanceof Literal)) {
                                aTypeBuilder.addLabel(((Literal) stmtBySubj.object()).label());
                            } else if (stmtBySubj.predicate().equals(RDFS.COMMENT) && (stmtBySubj.object() instanceof Literal)) {
                                aTypeBuilder.description(((Literal) stmtBySubj.object()).label());
                            }
                        }
                    } else if (obj.equals(OWL.OBJECTPROPERTY)) {
                        buildProperty(stmtsBySubj, subj, model, Bool.TRUE);
                    } else if (obj.equals(OWL.DATATYPEPROPERTY)) {
                        buildProperty(stmtsBySubj, subj, model, Bool.FALSE);
                    } else if (obj.equals(RDF.PROPERTY)) {
                        // in this case, we don't know whether it's an object or
                        // datatype property, so we should just do our best
                        buildProperty(stmtsBySubj, subj, model, Bool.UNKNOWN);
                    }
                } else if (pred.equals(RDFS.SUBCLASSOF)) {
                    // A subClassOf statement declares its subject a class even without an rdf:type
                    // statement; a literal or blank-node object adds no super.
                    final DataModelBuilder.TypeBuilder aTypeBuilder = model.newClass(subj.toString());

                    if (obj instanceof IRI) {
                        aTypeBuilder.addSuper(obj.toString());
                    }
                }
            }
        }

        return model;
    }

    /**
     * isObjectProperty records what the declaration said: TRUE for owl:ObjectProperty, FALSE for
     * owl:DatatypeProperty, and UNKNOWN for rdf:Property. It only decides whether the range is
     * created here as a class.
     */
    private void buildProperty(final Multimap<Resource, Statement> stmtsBySubj, final Resource property, final DataModelBuilder model, final Bool isObjectProperty) {
        Set<String> labels = Sets.newHashSet();
        Set<IRI> domains = Sets.newHashSet();
        IRI range = null;
        String description = null;

        assert property instanceof IRI;

        // Every domain is kept, but for the range, as for the comment, the last value read wins;
        // labels are a set, so repeats collapse.
        for (final Statement stmt : stmtsBySubj.get(property)) {
            IRI pred = stmt.predicate();
            Value obj = stmt.object();

            // combine predicates into a canonical form for subsequent processing
            if (pred.equals(RDFS.DOMAIN) || pred.equals(SchemaOrg.DOMAIN_INCLUDES)) {
                if (obj instanceof IRI) {
                    domains.add((IRI) obj);
                }
            } else if (pred.equals(RDFS.RANGE) || pred.equals(SchemaOrg.RANGE_INCLUDES)) {
                if (obj instanceof IRI) {
                    range = (IRI) obj;
                }
            } else if (pred.equals(RDFS.LABEL)) {
                if (obj instanceof Literal) {
                    labels.add(((Literal) obj).label());
                }
            } else if (pred.equals(RDFS.COMMENT)) {
                if (obj instanceof Literal) {
                    description = ((Literal) obj).label();
                }
            }
        }

        if (domains.isEmpty() && range != null) {
            // without a declared domain, the property applies to owl:Thing
            domains.add(OWL.THING);
        }

        // A property with neither a domain nor a range is logged and left out of the model.
        if (range == null && domains.isEmpty()) {
            LOGGER.error(property + " has domain and range as null values.");
        } else {
            // unless the property is known to be a datatype property, a range that is
            // not a known datatype is included in the model as a class
            if ((range != null) && !isObjectProperty.isFalse() && Datatype.of(range) == Datatype.UDF) {
                // only UDFs make it into the model
                model.newClass(range.toString());
            }

            // Each domain becomes a class holding its own copy of the property, so ex:p with
            // domainIncludes ex:A and ex:B appears under both A and B.
            for (final IRI domain : domains) {
                addProperty(model, domain, property, range, labels, description);
            }
        }
    }

    /**
     * newClass throws IllegalArgumentException if the domain name was already fixed as a datatype;
     * newProperty returns the existing property of that name on the class if there is one.
     */
    private void addProperty(final DataModelBuilder model, final IRI domain, final Resource property, final IRI range, final Set<String> labels, final String description) {
        final DataModelBuilder.PropertyBuilder aPropertyBuilder = model.newClass(domain.toString())
                                                                                   .newProperty(property.toString());

        if (range != null) {
            aPropertyBuilder.range(range.toString());
        }

        labels.forEach(aPropertyBuilder::addLabel);
        // Skipping null keeps a description set earlier from being cleared by description(null).
        if (description != null) {
            aPropertyBuilder.description(description);
        }
    }
}

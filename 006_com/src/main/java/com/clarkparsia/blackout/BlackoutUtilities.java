package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.ReasoningOptions;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.rdf.RDFAxiomReaderOptions;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Options;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BlackoutUtilities {
	
	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private BlackoutUtilities() {
		throw new AssertionError();
	}
	
	/**
	 * The select variables are passed explicitly so that the order of the query clause's head
	 * arguments follows this list.
	 */
	public static Clause clausify(final SelectQuery query, final List<com.clarkparsia.pellet.api.term.entity.Variable> selectVariables) throws InvalidQueryException {
		final QueryClausificationVisitor queryClausificationVisitor = new QueryClausificationVisitor(query, selectVariables);

		// process the query clause.
		query.getBody().accept(queryClausificationVisitor);
		
		// return the query clause.
		return queryClausificationVisitor.getResult();
	}
	
	public static ClausificationResult clausify(final KnowledgeBase aKB, final OWLProfile profile) {
		// Profile filtering runs before normalization, so only axioms accepted by the profile are
		// normalized and clausified.
		return clausifyAxioms(normalizeAxioms(filterAxioms(aKB, profile)));
	}

	public static ClausificationResult clausify(final KnowledgeBase aKB) {
		return clausifyAxioms(normalizeAxioms(aKB.getAxioms()));
	}

	/**
	 * Keys are normalized axioms and values are the axioms they came from. Clausification uses
	 * both.
	 */
	private static ClausificationResult clausifyAxioms(final Map<Axiom, Axiom> axioms) {
		final KnowledgeBase aNormalizedKB = TableauKnowledgeBaseFactory.getInstance().create();
		// The knowledge base is built from the normalized axioms only, not the originals, before
		// any clause is produced.
		aNormalizedKB.add(axioms.keySet());
		
		final ClausificationVisitor clausificationVisitor = new ClausificationVisitor(aNormalizedKB);
		
		for (Map.Entry<Axiom, Axiom> entry : axioms.entrySet()) {			
			final Axiom axiom = entry.getKey();
			final Axiom originalAxiom = entry.getValue();

			// clausify the axiom.
			clausificationVisitor.clausify(axiom, originalAxiom);
		}
		
		// return the set of clauses.
		return clausificationVisitor.getResult();
	}
	
	private static Map<Axiom, Axiom> normalizeAxioms(final Iterable<Axiom> axioms) {
		final NormalizationVisitor normalizationVisitor = new NormalizationVisitor();
		
		for (Axiom axiom : axioms) {
			normalizationVisitor.normalize(axiom);
		}

		// return the set of normalized axioms.
		return normalizationVisitor.getResult();
	}
	
	public static KnowledgeBase filter(final KnowledgeBase theKb, final OWLProfile aProfile) {
		final Options options = Options.of(
											OntologyReaderOptions.READ_INDIVIDUALS, false,
											RDFAxiomReaderOptions.MINIMIZE_QUERIES, true,
											ReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor()
										  );
		
		final KnowledgeBase aKb = TableauKnowledgeBaseFactory.getInstance().create(options);
		
		// With NONE the result is an empty knowledge base. clausify(KB, NONE) instead reaches the
		// default branch below and keeps all axioms.
		if (!aProfile.equals(OWLProfile.NONE)) {
			aKb.add(filterAxioms(theKb, aProfile));
		}

		return aKb;
	}

	private static Set<Axiom> filterAxioms(final KnowledgeBase aKB, final OWLProfile aProfile) {
		ProfileFilter profileFilter = null;
		switch (aProfile) {
			case RDFS:{
				profileFilter = new RDFSFilter();
				break;
			}
			
			case QL:{
				profileFilter = new QLFilter();
				break;
			}

			case RL:{
				profileFilter = new RLFilter();
				break;
			}

			case EL:{
				profileFilter = new ELFilter();
				break;
			}
			
			// NONE, and any profile without its own case, uses ALLFilter.
			default: {
				profileFilter = new ALLFilter();
				break;		
			}
		}

		for (final Axiom axiom : aKB.getAxioms()) {
			axiom.accept(profileFilter);
		}

		return profileFilter.getResult();
	}
	
	/**
	 * Return the bound terms of the clause: the arguments of the head, the individuals in the body and the variables
	 * that occur more than once in the body.
	 * 
	 * @param theClause the clause from which the bound terms are needed
	 * @return the bound terms of the clause
	 */
	public static Set<Term> getBoundTerms(final Clause theClause) {
		// Example: for q(x) <- R(x,y) ^ S(y,z) ^ A(b), the bound terms are {x, y, b}. x comes from
		// the head, y occurs twice, b is an individual, and z occurs once. Terms of other types
		// are ignored.
		final Set<Term> result = Sets.newHashSet();
		final Set<Term> seenTerms = Sets.newHashSet();
		
		// process the head.
		result.addAll(theClause.getHead().getArguments());
		
		// process the body.
		for (Term bodyAtom : theClause.getBody()) {
			// get all the terms from the body atoms.
			for (Term term : bodyAtom.getArguments()) {
				if (term.getType() == TermType.INDIVIDUAL) {
					result.add(term);
				} else if (term.getType() == TermType.VARIABLE) {
					if (seenTerms.contains(term)) {
						// the term is repeated in the body.
						result.add(term);
					} else {
						seenTerms.add(term);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Order the clauses by their head and then by their size. 
	 * 
	 * @param theClauses the clauses to be sorted
	 * @return the sorted clauses
	 */
	public static LinkedHashSet<Clause> orderClauses(final Collection<Clause> theClauses) {
		// Ties under both comparators keep their input order. Clauses that are equal collapse into
		// one in the linked set.
		return Sets.newLinkedHashSet(
				Ordering
				.from(ClauseUtilities.orderByHead())
				.compound(ClauseUtilities.orderBySize())
				.immutableSortedCopy(theClauses)
			);
	}
	
}

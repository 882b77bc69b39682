package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.FunctionalTerm;
import com.clarkparsia.blackout.InferredClause;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.OrtizTermFactory;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.Variable;
import com.clarkparsia.blackout.ViewAtom;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.reasoning.MutableProof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.ProofWriter;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Collections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProofGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProofGenerator.class);

	private final Set<Term> mBodyTerms = Sets.newHashSet();
	private final Substitution mSub = new Substitution();
	private final Set<Term> mViews = Sets.newHashSet();
	private final Set<Term> mProving = Sets.newHashSet();
	private final Set<Clause> mViewClauses;
	private final Set<IRI> mContexts;
	private final ConnectableConnection mConn;

	/**
	 * The proof of one answer of a rewritten query: the derivation of the rewritten clause from the query, with the
	 * answer's values (the solution selects all the clause's variables and binds the variable with index i to plan
	 * variable i) in place of its variables. The additional clauses are the rewriting's rules for its view predicates; an atom of a view
	 * predicate is proven from them and the data of the contexts (see getViewProof).
	 */
	public static MutableProof generateProof(Clause theClause, Solution theSolution, com.drasator.stark.Axiom theConstraint,
	                                         Set<Clause> theAdditionalClauses, ConnectableConnection theConn, Set<IRI> theContexts) throws IndexException {
		// Only ObjectClause instances whose original is a Clause are accepted; anything else
		// throws ClassCastException.
		Clause theQueryClause = (Clause) ((ObjectClause) theClause).original();

		final Map<Integer, Value> theBinding = Maps.newHashMap();
		try (IndexReader aReader = theConn.as(IndexConnection.class).get().getReader()) {
			for (Term aTerm : theClause.getVariables()) {
				final int aIndex = ((Variable) aTerm).getIndex();
				final long aID = theSolution.get(aIndex);
				if (aID != ID.ANY && aID != ID.UNKNOWN) {
					theBinding.put(aIndex, aReader.getMappings().getValue(aID));
				}
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Derivation\n{}", derivationTree(theQueryClause, 0, ""));
		}
		final ProofGenerator generator = new ProofGenerator(theQueryClause, theBinding, theClause, theAdditionalClauses, theConn, theContexts);
		MutableProof proof = generator.getProofNode(theQueryClause, theConstraint);
		// A root with no statements and exactly one child is replaced by that child.
		if ((proof.getExpression() == null || !proof.getExpression().iterator().hasNext()) && Iterables.size(proof.getChildren()) == 1) {
			// elide the root if it's just a wrapper, this may be caused by the non-symmetric argument order of the
			// premises to an explanation clause
			proof = Iterables.getOnlyElement(proof.getMutableChildren());
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Proof\n{}", ProofWriter.toString(proof));
		}
		return proof;
	}

	private ProofGenerator(final Clause theQueryClause, final Map<Integer, Value> theBinding, final Clause theClause,
	                       final Set<Clause> theViewClauses, final ConnectableConnection theConn, final Set<IRI> theContexts) {
		mViewClauses = theViewClauses;
		mConn = theConn;
		mContexts = theContexts;
		// set up the substitution and initial set of body terms by placing any variables from the solution bindings
		// (i.e. the output of the query) into the substitution map
		if (theBinding.size() == 0) {
			// if there aren't any, then we want to do a check for *any* of the query atoms
			mBodyTerms.addAll(theQueryClause.getBody());
		}
		else {
			for (Map.Entry<Integer, Value> aBinding : theBinding.entrySet()) {
				mSub.put(TermFactory.variable(aBinding.getKey()), OrtizTermFactory.constant(ReasoningUtils.convertToValue(aBinding.getValue())));
			}
			// the terms we need to check against are the subset of query atoms with bound values, which we get by
			// applying our current substitution to the query so far
			for (Term aTerm : theQueryClause.getBody()) {
				mBodyTerms.add(aTerm.apply(mSub));
			}
		}
		// the atoms of the evaluated clause that are views: the query atoms they stand for are proven by getViewProof
		for (Term aTerm : theClause.getBody()) {
			if (aTerm instanceof ViewAtom) {
				mViews.add(((ViewAtom) aTerm).getOriginalAtom().apply(mSub));
			}
		}
		LOGGER.debug("query {}\nsub {}\n", theQueryClause, mSub);
	}

	private MutableProof getProofNode(Clause theClause, com.drasator.stark.Axiom theConstraint) throws IndexException {
		final Map<Term, MutableProof> parents = Maps.newHashMap();
		final MutableProof root = getProofNode(theClause, mSub, parents);
		if (theConstraint != null) {
			root.setType(ProofType.VIOLATED);
			root.setExpression(theConstraint);
		}
		// there may be unresolved terms, basically we need to traverse the parents and append them
		if (!parents.isEmpty()) {
			LOGGER.debug("Unresolved terms: {}", parents.keySet());
			for (MutableProof aNode : parents.values()) {
				addChild(root, aNode);
			}
		}
		return root;
	}

	/**
	 * A node without an expression, such as a head whose term type has no statement form, is
	 * flattened: its children are moved up to aParent instead.
	 */
	private void addChild(MutableProof aParent, MutableProof aNode) {
		if (aNode.getExpression() != null) {
			aParent.addChild(aNode);
		}
		else {
			aParent.addChildren(aNode.getMutableChildren());
		}
	}

	private MutableProof getProofNode(Clause theClause, Substitution theSub, Map<Term, MutableProof> theParents) throws IndexException {
		MutableProof aNode = null;
		if (theClause instanceof InferredClause) {
			final InferredClause aInferredClause = (InferredClause) theClause;
			final Clause aMain = aInferredClause.mainPremise();

			final Clause aSide = aInferredClause.sidePremise();
			if (aMain.equals(aSide)) {
				// in this case, we don't have to do anything more than to just recurse without any additional
				// atoms added into the body query or making substitutions
				aNode = getProofNode(aMain, theSub, theParents);
			}
			else {
				LOGGER.debug("clause {}", theClause);
				LOGGER.debug("sub {}", theSub);

				LOGGER.debug("side {}", aSide);
				// The side substitution is computed first because the main substitution is
				// composed from it.
				final Substitution aSideSub = computeSideSubstitution(aInferredClause, theSub);
				LOGGER.debug("sub {}", aSideSub);

				LOGGER.debug("main {}", aMain);
				final Substitution aMainSub = computeMainSubstitution(aInferredClause, theSub, aSideSub);
				LOGGER.debug("sub {}\n", aMainSub);

				// The main premise is walked before the side premise so that its unresolved body
				// atoms are already waiting in theParents when the side premise's head, after
				// substitution, looks itself up at the removal below. The side call's return value
				// is dropped because its node attaches itself through that lookup.
				aNode = getProofNode(aMain, aMainSub, theParents);
				getProofNode(aSide, aSideSub, theParents);
			}
		}
		else {
			// we've hit one of the original axioms, we can now add our new node into the proof tree as an
			// INFERRED node
			final Term aHead = theClause.getHead().apply(theSub);
			final com.drasator.stark.Axiom aExpression = getExpression(aHead, theSub);

			aNode = new MutableProof(aExpression, ProofType.INFERRED);

			// if this was an original axiom from the kb, add it as an asserted child
			addNodeForOriginal(theClause, aNode);

			addNodeForBodyAtoms(theClause, theSub, aNode, theParents);

			// remove ourselves from the parents list in case we exist there and add ourselves as their child
			final MutableProof aParent = theParents.remove(aHead);
			if (aParent != null) {
				addChild(aParent, aNode);
			}
		}
		return aNode;
	}

	private void addNodeForOriginal(Clause theClause, MutableProof theNode) {
		if (theClause instanceof ObjectClause) {
			final Object aOriginal = ((ObjectClause) theClause).original();

			if (aOriginal instanceof Axiom) {
				final Axiom aOriginalAxiom = (Axiom) aOriginal;

				theNode.addChild(new MutableProof(ReasoningUtils.convertToExpression(aOriginalAxiom), ProofType.ASSERTED));
			}
		}
	}

	private void addNodeForBodyAtoms(Clause theClause, Substitution theSub, MutableProof theNode, Map<Term, MutableProof> theParents) throws IndexException {
		// body atoms that are in the query body are directly "proven", all the others go into the parents list
		for (Term aBodyTerm : theClause.getBody()) {
			final Term aTerm = aBodyTerm.apply(theSub);
			// Removing the atom, rather than testing for it, means each query atom is marked
			// ASSERTED at most once. A later leaf with the same atom gets it queued in theParents
			// instead.
			final boolean inQueryBody = mBodyTerms.remove(aTerm);

			if (inQueryBody) {
				final com.drasator.stark.Axiom aChildExpression = getExpression(aTerm, theSub);

				final MutableProof aViewProof = mViews.contains(aTerm) ? getViewProof(aTerm) : null;
				if (aViewProof != null) {
					theNode.addChild(aViewProof);
				}
				else if (aChildExpression != null) {
					theNode.addChild(new MutableProof(aChildExpression, ProofType.ASSERTED));
				}
			}
			else {
				theParents.put(aTerm, theNode);
			}
		}
	}

	/**
	 * The proof of a ground atom of a view predicate: the atom as asserted when the data (of any local graph) holds it, else the first view clause
	 * (head unified with the atom) whose body an answer from the data satisfies, with the axiom the clause comes from and the
	 * proofs of its body atoms. Null when no clause proves it without going through an atom already being proven.
	 */
	private MutableProof getViewProof(final Term theAtom) throws IndexException {
		final com.drasator.stark.Axiom aExpression = getExpression(theAtom, mSub);
		final Statement aStmt = aExpression.iterator().next();
		try (IndexReader aReader = mConn.as(IndexConnection.class).get().getReader();
		     CloseableIterator<Statement> aAsserted = Indexes.statements(aReader, aStmt.subject(), aStmt.predicate(), aStmt.object(), Contexts.LOCAL)) {
			if (aAsserted.hasNext()) {
				return new MutableProof(aExpression, ProofType.ASSERTED);
			}
		}
		if (!mProving.add(theAtom)) {
			return null;
		}
		try {
			final List<Clause> aClauses = Lists.newArrayList();
			for (Clause aViewClause : mViewClauses) {
				final Substitution aSub = aViewClause.getHead() instanceof ViewAtom ? mostGeneralUnifier(((ViewAtom) aViewClause.getHead()).getOriginalAtom(), theAtom) : null;
				// a clause whose body is the atom itself (the view of the stored facts) was looked up above
				if (aSub != null && !aViewClause.getBody().contains(((ViewAtom) aViewClause.getHead()).getOriginalAtom())) {
					aClauses.add(QueryBuilder.newQuery(aViewClause).headArgs().body(Lists.newArrayList(Iterables.transform(aViewClause.getBody(), aTerm -> aTerm.apply(aSub)))).build());
				}
			}
			for (Clause aClause : aClauses) {
				try (SolutionIterator<?> aResults = BlackoutEvalUtils.executeQueryClause(aClause, mContexts, mConn, mViewClauses);
				     IndexReader aReader = mConn.as(IndexConnection.class).get().getReader()) {
					answers:
					while (aResults.hasNext()) {
						final Solution aSolution = aResults.next();
						final Substitution aGround = new Substitution();
						for (Variable aVar : aClause.getVariables()) {
							aGround.put(aVar, OrtizTermFactory.constant(ReasoningUtils.convertToValue(aReader.getMappings().getValue(aSolution.get(aVar.getIndex())))));
						}
						final MutableProof aNode = new MutableProof(aExpression, ProofType.INFERRED);
						Object aOriginal = ((ObjectClause) aClause).original();
						while (aOriginal instanceof ObjectClause && !(((ObjectClause) aOriginal).original() instanceof Axiom)) {
							aOriginal = ((ObjectClause) aOriginal).original();
						}
						if (aOriginal instanceof ObjectClause) {
							addNodeForOriginal((Clause) aOriginal, aNode);
						}
						for (Term aBodyTerm : aClause.getBody()) {
							final Term aTerm = aBodyTerm.apply(aGround);
							final MutableProof aChild = aTerm instanceof ViewAtom ? getViewProof(((ViewAtom) aTerm).getOriginalAtom())
							                            : getExpression(aTerm, aGround) == null ? null : new MutableProof(getExpression(aTerm, aGround), ProofType.ASSERTED);
							if (aChild == null && aTerm instanceof ViewAtom) {
								continue answers;
							}
							if (aChild != null) {
								aNode.addChild(aChild);
							}
						}
						return aNode;
					}
				}
			}
			return null;
		}
		finally {
			mProving.remove(theAtom);
		}
	}

	/**
	 * Computes the Substitution to back out variables from theParentClause down to its main premise
	 */
	private Substitution computeMainSubstitution(InferredClause theParentClause, Substitution theParentSub, Substitution theSideSub) {
		final Clause aMain = theParentClause.mainPremise();
		final Term aSideTerm = theParentClause.sidePremise().getHead();
		final Substitution aMainSub = new Substitution();

		for (Term aMainTerm : aMain.getBody()) {
			// an atom the resolution left as it was (in the parent body) takes its values from the parent
			if (theParentClause.getBody().contains(aMainTerm)) {
				aMainSub.putAll(composeSubstitution(aMainTerm.getVariables(), new Substitution(), theParentSub));
				continue;
			}
			// A main body atom that unifies with the side head takes its values through the side
			// substitution. Any other atom takes them from the first parent body atom it unifies
			// with, via the parent substitution. An atom matching neither adds nothing.
			Substitution aNewSub = mostGeneralUnifier(aMainTerm, aSideTerm);

			if (aNewSub != null) {
				aMainSub.putAll(composeSubstitution(aMainTerm.getVariables(), aNewSub, theSideSub));
			}
			else {
				for (Term aParentTerm : theParentClause.getBody()) {
					aNewSub = mostGeneralUnifier(aMainTerm, aParentTerm);
					if (aNewSub != null) {
						aMainSub.putAll(composeSubstitution(aMainTerm.getVariables(), aNewSub, theParentSub));
						break;
					}
				}
			}
		}

		return aMainSub;
	}

	private Substitution computeSideSubstitution(InferredClause theParentClause, Substitution theParentSub) {
		// we will start with the empty substitution.  For each term (atom) in the side premise, we will first apply
		// the substitution that we have computed for that atom, if it is not yet mapped it will remain the same as the
		// original.  Then for every term in the parent clause that unifies with this new term mapped by the side
		// substitution, obtain the mgu (most general unifier) to update the side substitution

		final Clause aSide = theParentClause.sidePremise();
		// this substitution is accumulated/extended in the loop below
		final Substitution aChildSub = new Substitution();

		// we need to keep a local copy of the parent terms -- we will iterate over the side substitution and after
		// finding a match between the substitution and the parent, we will prevent further matches.  for example,
		// consider a parent with atoms (X,Y) and child with atoms (X, Y).  the parent substitution map will be X->A
		// and Y->B.  iterating over the child, we will remove each parent atom after successful unification, this
		// forces the substitutions of X->A and Y->B, if we did not remove mapped atoms then in the case where
		// X->Y->B.  As a side note, the degenerate case where A is the same as B will be resolved when we compose the
		// final substitution
		final List<Term> aParentTerms = Lists.newArrayList(theParentClause.getBody());

		// the side atoms are matched to distinct parent atoms that the main premise did not leave there, with the parent's
		// values (the side's variables may bear the names of the parent's), all together where they can be (two atoms of one
		// predicate, as in a property chain, can each unify with the other's parent atom)
		final Iterable<Term> aResolvents = Iterables.filter(aParentTerms, aTerm -> !theParentClause.mainPremise().getBody().contains(aTerm));
		if (unifyAll(Lists.newArrayList(aSide.getBody()), Lists.newArrayList(Iterables.transform(aResolvents, aTerm -> aTerm.apply(theParentSub))), aChildSub)) {
			return composeSubstitution(aSide.getVariables(), aChildSub, theParentSub);
		}

		// The first parent atom that unifies with a child atom wins. Each child atom therefore
		// consumes at most one parent atom.
		for (Term aChildTerm : aSide.getBody()) {
			// apply our current substitution
			aChildTerm = aChildTerm.apply(aChildSub);

			final Iterator<Term> i = aParentTerms.iterator();
			while (i.hasNext()) {
				final Term aParentTerm = i.next();

				final Substitution aNewSub = mostGeneralUnifier(aChildTerm, aParentTerm);

				if (aNewSub != null) {
					// remove the parent term so we don't match it again, you see a short example of this in the header
					i.remove();
					// merge the new substitution into the accumulated one
					aChildSub.putAll(aNewSub);
					// we've found the match, don't look at any other parents
					break;
				}
			}
		}

		return composeSubstitution(aSide.getVariables(), aChildSub, theParentSub);
	}

	/**
	 * Unifies each of the atoms with a distinct one of the parent atoms, in the substitution, which is extended on success.
	 */
	private static boolean unifyAll(final List<Term> theAtoms, final List<Term> theParentTerms, final Substitution theSub) {
		if (theAtoms.isEmpty()) {
			return true;
		}
		for (Term aParentTerm : theParentTerms) {
			final Substitution aNewSub = mostGeneralUnifier(theAtoms.get(0).apply(theSub), aParentTerm);
			if (aNewSub != null) {
				final Substitution aSub = new Substitution();
				aSub.putAll(theSub);
				aSub.putAll(aNewSub);
				final List<Term> aRest = Lists.newArrayList(theParentTerms);
				aRest.remove(aParentTerm);
				if (unifyAll(theAtoms.subList(1, theAtoms.size()), aRest, aSub)) {
					theSub.putAll(aSub);
					return true;
				}
			}
		}
		return false;
	}

	private Substitution composeSubstitution(Iterable<Variable> theVars, Substitution theSub1, Substitution theSub2) {
		final Set<Variable> aVars = Sets.newHashSet(theVars);
		final Substitution aFinalSub = new Substitution();

		// examine each substitution pair from theSub1, and determine if the value needs to be substituted for
		// something else
		for (Map.Entry<Variable, Term> aEntry : theSub1.entrySet()) {
			final Variable aVar = aEntry.getKey();
			aVars.remove(aVar);

			Term aValue = aEntry.getValue();
			// do the degenerate resolution and ignore any X->Y->Z chains; a term with variables, such as the Skolem
			// term of an existential (_f_0(?x0)), takes their values too
			if (aValue instanceof Variable && theSub2.containsKey(aValue)) {
				aValue = theSub2.get(aValue);
			}
			else if (aValue != null) {
				aValue = aValue.apply(theSub2);
			}

			aFinalSub.put(aVar, aValue);
		}

		// have to take all of the variables left from theVars that were not set above and set them appropriately
		for (Variable aVar : aVars) {
			aFinalSub.put(aVar, theSub2.get(aVar));
		}

		return aFinalSub;
	}

	/**
	 * Return an expression containing the atom represented by theTerm, with the provided substitutions applied
	 */
	private com.drasator.stark.Axiom getExpression(Term theTerm, Substitution theSubstitution) {
		Resource s;
		IRI p;
		Value o;
		// For a class assertion, the term itself supplies the class as the object. For property
		// assertions it supplies the predicate. The casts throw ClassCastException if a value of
		// the wrong kind lands in those positions.
		if (theTerm.getType() == TermType.CLASS_ASSERTION) {
			s = (Resource) createValue(theTerm.getArgument(0), theSubstitution);
			p = RDF.TYPE;
			o = createValue(theTerm, theSubstitution);
		}
		else if (theTerm.getType() == TermType.PROPERTY_ASSERTION || theTerm.getType() == TermType.OBJECT_PROPERTY_ASSERTION || theTerm.getType() == TermType.DATA_PROPERTY_ASSERTION) {
			s = (Resource) createValue(theTerm.getArgument(0), theSubstitution);
			p = (IRI)  createValue(theTerm, theSubstitution);
			o = createValue(theTerm.getArgument(1), theSubstitution);
		}
		else {
			// other term types have no statement form, return null so that callers such as
			// addNodeForBodyAtoms() don't try to do anything with them
			return null;
		}

		return Axioms.fromStatements(Collections.singleton(Values.statement(s, p, o)));
	}

	private Value createValue(Term theTerm, Substitution theSubstitution) {
		// Only one lookup is done, so a variable that maps to another variable is not followed
		// further.
		if (theTerm.getType() == TermType.VARIABLE) {
			theTerm = theSubstitution.get(theTerm);
		}
		return BlackoutEvalUtils.createValue(theTerm);
	}

	/**
	 * Debug-only method for displaying the full derivation tree of a clause
	 */
	private static String derivationTree(final Clause theClause, final int theLevel, final String theTitle) {
		final StringBuilder result = new StringBuilder();

		for (int i = 0; i < theLevel; i++) {
			result.append("\t");
		}

		Object object = null;
		if (theClause instanceof ObjectClause) {
			object = ((ObjectClause) theClause).original();
		}

		result.append(theTitle);

		if (object != null) {
			result.append("Original: ").append(object.toString().replace('\n', ' '));
			result.append("\n");

			for (int i = 0; i < theLevel; i++) {
				result.append("\t");
			}
		}

		result.append("Clause: ").append(theClause.toString());
		result.append("\n");

		if (theClause instanceof InferredClause) {
			result.append(derivationTree(((InferredClause) theClause).mainPremise(), theLevel + 1, "Main:"));
			result.append(derivationTree(((InferredClause) theClause).sidePremise(), theLevel + 1, "Side: "));
		}

		return result.toString();
	}

	/**
	 * Returns null when the terms do not unify. An empty substitution means they were already
	 * equal.
	 */
	public static Substitution mostGeneralUnifier(final Term term1, final Term term2) {
		final Substitution result = new Substitution();
		final Substitution reverse = new Substitution();
		if (mostGeneralUnifier(term1, term2, result, reverse)) {
			return result;
		}
		else {
			return null;
		}
	}

    /**
     * Apply the mgu algorithm with the ability to track substitution in the both directions (forward and reverse)
     */
    private static boolean mostGeneralUnifier(Term t1, Term t2, final Substitution theSubstitution, final Substitution theReverse) {
    	// Apply the existing substitution
    	t1 = t1.apply(theSubstitution);
		if(t1.equals(t2)) {
			return true;
		}
		// a variable of the second term that is already bound takes its value from the reverse map
		if(t2 instanceof Variable && theReverse.containsKey(t2)) {
			t2 = theReverse.get(t2);
			if(t1.equals(t2)) {
				return true;
			}
		}

    	if(t1 instanceof FunctionalTerm && t2 instanceof FunctionalTerm) {

    		if( t1.getArity() == t2.getArity() && ((FunctionalTerm) t1).getName().equals( ((FunctionalTerm) t2).getName() ) ) {
    			boolean result = true;
    			for(int i = 0; i < t1.getArity(); i++) {
    				if(!mostGeneralUnifier(t1.getArgument(i), t2.getArgument(i), theSubstitution, theReverse)) {
    					result = false;
    					break;
    				}
				}
				return result;
    	}
    	else {
    		return false;
    		}
    	}

    	if( t1 instanceof Variable ) {
    		// Occur check
    		if(contains(t2, (Variable)t1)) {
    			return false;
    	}

    		// When both sides are variables, each is bound to the other in its own map. Binding
    		// the same variable twice in one map fails the checkState with IllegalStateException.
    		extendSubstitution(theSubstitution, (Variable) t1, t2);
    	}

    	if( t2 instanceof Variable ) {
    		// Occur check
    		if(contains(t1, (Variable)t2)) {
    		 	return false;
    	}

    		extendSubstitution(theReverse, (Variable) t2, t1);
    	}

    	return true;
	}

    public static void extendSubstitution(Substitution theSubstitution, final Variable theVariable, final Term theTerm) {
    	Preconditions.checkState( !theSubstitution.containsKey( theVariable ) );
    	theSubstitution.put(theVariable, theTerm);
	}

    /**
	 * @return True if <code>child</code> is a sub-term of <code>parent</code>
	 */
	private final static boolean contains(Term parent, final Term child) {
        if (parent.equals(child)) {
            return true;
		}
		for (int i = parent.getArguments().size() - 1; i >= 0; i--) {
			if (contains(parent.getArgument(i), child)) {
				return true;
		}
	}
        return false;
    }
}

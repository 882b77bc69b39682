/*
 * Builds a MutableProof tree that explains how one query answer was derived, by walking the
 * derivation stored in a clause's original clause. The constructor grounds the query body with the
 * answer's bindings into mBodyTerms and mSub. The recursive getProofNode then descends the main
 * and side premises of each InferredClause, unifying each premise with its parent to compute its
 * substitution, and turns each non-inferred clause head into an RDF statement node. Grounded body
 * atoms found in mBodyTerms become asserted leaves and are consumed there. Other atoms wait in a
 * parents map, keyed by grounded term, until a clause with that head attaches beneath them.
 * Entries still unresolved at the end are attached to the root.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.FunctionalTerm;
import com.clarkparsia.blackout.InferredClause;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.OrtizTermFactory;
import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.Variable;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.rdf.model.Values;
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

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a proof tree given a {@link Clause}.  A Clause is the result of a single query
 * and represents a tree of the derivation from the original assertions.
 */
class ProofGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProofGenerator.class);

	/**
	 * Grounded query-body atoms not yet used as evidence; addNodeForBodyAtoms removes each one it
	 * matches, so an atom yields an asserted leaf at most once per proof.
	 */
	private final Set<Term> mBodyTerms;
	/**
	 * Maps numbered query variables to constants built from the binding values; stays empty when
	 * the binding set is empty.
	 */
	private final Substitution mSub;

	public static MutableProof generateProof(Clause theClause, BindingSet theBinding, Expression theConstraint) {
		// the proof is computed from the original clause the given clause was created from
		Clause theQueryClause = (Clause) ((ObjectClause) theClause).original();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Derivation\n{}", derivationTree(theQueryClause, 0, ""));
		}

		ProofGenerator generator = new ProofGenerator(theQueryClause, theBinding);
		MutableProof proof = generator.getProofNode(theQueryClause, theConstraint);
		// A root with no statement and exactly one child is only a wrapper, so that child becomes
		// the returned proof.
		if ((proof.getExpression() == null || proof.getExpression().model().isEmpty())
				&& Iterables.size(proof.getChildren()) == 1) {
			proof = (MutableProof) Iterables.getOnlyElement(proof.getMutableChildren());
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Proof\n{}", ProofWriter.toString(proof));
		}

		return proof;
	}

 	private ProofGenerator(Clause theQueryClause, BindingSet theBinding) {
		mBodyTerms = Sets.newHashSet();
		mSub = new Substitution();

		if (theBinding.size() == 0) {
			// no bindings: use the query body as is
			mBodyTerms.addAll(theQueryClause.getBody());
		}
		else {
			for (Binding aBinding : theBinding) {
				// The first character of the binding name is dropped and the rest parsed as the
				// variable index, so a name such as "v3" binds variable 3; a remainder that is not
				// an integer throws NumberFormatException.
				mSub.put(TermFactory.variable(Integer.parseInt(aBinding.getName().substring(1))),
				         OrtizTermFactory.constant(ReasoningUtils.convertToValue(aBinding.getValue())));
			}

			for (Term aTerm : theQueryClause.getBody()) {
				// The body is grounded with the same substitution applied to clause body atoms
				// later, so equal atoms compare equal in addNodeForBodyAtoms.
				mBodyTerms.add(aTerm.apply(mSub));
			}
		}

		LOGGER.debug("query {}\nsub {}\n", theQueryClause, mSub);
	}

	private MutableProof getProofNode(Clause theClause, Expression theConstraint) {
		Map<Term,MutableProof> parents = Maps.newHashMap();
		MutableProof root = getProofNode(theClause, mSub, parents);
		// A non-null constraint turns the root into a violation node whose statement is the
		// constraint, replacing the derived head expression.
		if (theConstraint != null) {
			root.setType(ProofType.VIOLATED);
			root.setExpression(theConstraint);
		}
		// Leftover entries are atoms that no clause head in the derivation produced; their waiting
		// nodes are hung on the root so their evidence is not lost.
		if (!parents.isEmpty()) {
			LOGGER.debug("Unresolved terms: {}", parents.keySet());
			for (MutableProof aNode : parents.values()) {
				addChild(root, aNode);
			}
		}
		return root;
	}

	/**
	 * A node without an expression adds no statement of its own, so its children are moved up into
	 * the parent instead.
	 */
	private void addChild(MutableProof aParent, MutableProof aNode) {
		if (aNode.getExpression() != null) {
			// add a (new) child node to the parent
			aParent.addChild(aNode);
		}
		else {
			// add the children of this (newly) empty node to the parent
			aParent.addChildren(aNode.getMutableChildren());
		}
	}

	private MutableProof getProofNode(Clause theClause, Substitution theSub, Map<Term,MutableProof> theParents) {
		MutableProof aNode = null;

		if (theClause instanceof InferredClause) {
			InferredClause aInferredClause = (InferredClause) theClause;
			Clause aMain = aInferredClause.mainPremise();
			Clause aSide = aInferredClause.sidePremise();

			// With identical premises only one walk is done, reusing the parent substitution
			// unchanged.
			if (aMain.equals(aSide)) {
				// main and side premise are the same clause
				aNode = getProofNode(aMain, theSub, theParents);
			}
			else {
				LOGGER.debug("clause {}", theClause);
				LOGGER.debug("sub {}", theSub);
				LOGGER.debug("side {}", aSide);

				// The side substitution is computed first because computeMainSubstitution reads it
				// for main-body atoms that unify with the side head.
				Substitution aSideSub = computeSideSubstitution(aInferredClause, theSub);

				LOGGER.debug("sub {}", aSideSub);
				LOGGER.debug("main {}", aMain);

				Substitution aMainSub = computeMainSubstitution(aInferredClause, theSub, aSideSub);

				LOGGER.debug("sub {}\n", aMainSub);

				aNode = getProofNode(aMain, aMainSub, theParents);
				// Main is walked first so the atoms it records in theParents exist when the side's
				// grounded head looks them up; the side's own node is not needed here because it
				// attaches itself through that map.
				getProofNode(aSide, aSideSub, theParents);
			}
		}
		else {
			// Leaf clause: its grounded head becomes this node's statement, or null for term types
			// getExpression does not handle.
			Term aHead = theClause.getHead().apply(theSub);
			Expression aExpression = getExpression(aHead, theSub);
			aNode = new MutableProof(aExpression, ProofType.INFERRED);

			// add the original axiom this clause was created from
			addNodeForOriginal(theClause, aNode);

			// search for the "deepest" inferences and add clauses that have
			// no parent (ie., they are the basis for the entire derivation)
			addNodeForBodyAtoms(theClause, theSub, aNode, theParents);

			// resolve any parent clauses
			MutableProof aParent = theParents.remove(aHead);
			if (aParent != null) {
				addChild(aParent, aNode);
			}
		}

		return aNode;
	}

	private void addNodeForOriginal(Clause theClause, MutableProof theNode) {
		// Only ObjectClauses whose original is an Axiom add an asserted child; other clauses add
		// nothing here.
		if (theClause instanceof ObjectClause) {
			Object aOriginal = ((ObjectClause) theClause).original();
			if (aOriginal instanceof Axiom) {
				Axiom aOriginalAxiom = (Axiom) aOriginal;
				theNode.addChild(new MutableProof(ReasoningUtils.convertToExpression(aOriginalAxiom), ProofType.ASSERTED));
			}
		}
	}

	private void addNodeForBodyAtoms(Clause theClause, Substitution theSub, MutableProof theNode,
			Map<Term, MutableProof> theParents) {
		for (Term aBodyTerm : theClause.getBody()) {
			Term aTerm = aBodyTerm.apply(theSub);
			// Set removal doubles as the membership test, so a later clause with the same grounded
			// atom goes to theParents instead.
			boolean inQueryBody = mBodyTerms.remove(aTerm);
			if (inQueryBody) {
				Expression aChildExpression = getExpression(aTerm, theSub);
				if (aChildExpression != null) {
					theNode.addChild(new MutableProof(aChildExpression, ProofType.ASSERTED));
				}
			}
			else {
				// theParents is keyed by grounded term, so a later put for the same atom replaces
				// the parent stored earlier.
				theParents.put(aTerm, theNode);
			}
		}
	}

	/**
	 * Each main-body atom that unifies with the side head takes its variable values through the
	 * side substitution; otherwise the first parent-body atom it unifies with supplies them
	 * through the parent substitution. An atom matching neither contributes no bindings.
	 */
	private Substitution computeMainSubstitution(InferredClause theParentClause,
	                                             Substitution theParentSub,
	                                             Substitution theSideSub) {
		Clause aMain = theParentClause.mainPremise();
		Term aSideTerm = theParentClause.sidePremise().getHead();
		Substitution aMainSub = new Substitution();

		for (Term aMainTerm : aMain.getBody()) {
			Substitution aNewSub = mostGeneralUnifier(aMainTerm, aSideTerm);
			if (aNewSub != null) {
			  // the main premise is unified with the side premise
				aMainSub.putAll(composeSubstitution(aMainTerm.getVariables(), aNewSub, theSideSub));
			}
			else {
				// find the term in the parent body it is unified with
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

	/**
	 * Each side-body atom is paired with the first remaining parent-body atom it unifies with, and
	 * that parent atom is removed, so two side atoms never share one parent atom.
	 */
	private Substitution computeSideSubstitution(InferredClause theParentClause,
	                                             Substitution theParentSub) {
		Clause aSide = theParentClause.sidePremise();
		Substitution aChildSub = new Substitution();

	  // make a copy of parentTerms so I can delete
		List<Term> aParentTerms = Lists.newArrayList(theParentClause.getBody());

		// compute the substitution for the side premise
		for (Term aChildTerm : aSide.getBody()) {
			// Bindings found for earlier side atoms are applied first so a shared variable keeps
			// one value across atoms.
			aChildTerm = aChildTerm.apply(aChildSub);
			for (Iterator<Term> i = aParentTerms.iterator(); i.hasNext();) {
				Term aParentTerm = i.next();
				Substitution aNewSub = mostGeneralUnifier(aChildTerm, aParentTerm);
				if (aNewSub != null) {
					// remove the unified term
					i.remove();
					aChildSub.putAll(aNewSub);
					break;
				}
			}
		}

		// The side's variables are resolved into the parent's grounding, as traced in
		// composeSubstitution.
		return composeSubstitution(aSide.getVariables(), aChildSub, theParentSub);
	}

	/**
	 * Resolves theVars against two substitutions: bindings in theSub1 win, with variable values
	 * looked up again in theSub2, and unbound variables come straight from theSub2. Example:
	 * theSub1 {x→y}, theSub2 {y→a, z→b}, vars {x, z} gives {x→a, z→b}.
	 */
	private Substitution composeSubstitution(Iterable<Variable> theVars, Substitution theSub1, Substitution theSub2) {
		Set<Variable> aVars = Sets.newHashSet(theVars);
		Substitution aFinalSub = new Substitution();

		for (Map.Entry<Variable, Term> aEntry : theSub1.entrySet()) {
			Variable aVar = aEntry.getKey();
			aVars.remove(aVar);
			Term aValue = aEntry.getValue();
			if (aValue instanceof Variable && theSub2.containsKey(aValue)) {
				aValue = theSub2.get(aValue);
			}
			aFinalSub.put(aVar, aValue);
		}

		for (Variable aVar : aVars) {
			aFinalSub.put(aVar, theSub2.get(aVar));
		}

		return aFinalSub;
	}

	/**
	 * A class assertion becomes (argument 0, rdf:type, value of the term itself); a property
	 * assertion becomes (argument 0, the term's value, argument 1). Other term types yield null,
	 * which callers skip or flatten.
	 */
	private Expression getExpression(Term theTerm, Substitution theSubstitution) {
		Resource s;
		IRI p;
		Value o;
		if (theTerm.getType() == TermType.CLASS_ASSERTION) {
			s = (Resource) createValue(theTerm.getArgument(0), theSubstitution);
			p = RDF.TYPE;
			o = createValue(theTerm, theSubstitution);
		}
		else if (theTerm.getType() == TermType.PROPERTY_ASSERTION) {
			s = (Resource) createValue(theTerm.getArgument(0), theSubstitution);
			p = (IRI) createValue(theTerm, theSubstitution);
			o = createValue(theTerm.getArgument(1), theSubstitution);
		}
		else {
			return null;
		}

		return ExpressionFactory.fromStatements(Values.statement(s, p, o));
	}

  private Value createValue(Term theTerm, Substitution theSubstitution) {
	// Only a variable is looked up in the substitution; any other term is converted as it is.
	if (theTerm.getType() == TermType.VARIABLE) {
		theTerm = theSubstitution.get(theTerm);
	}
	return BlackoutEvalUtils.createValue(theTerm);
  }

	/**
	 * Debug text of the derivation: each level adds one tab, and originals are printed with
	 * newlines flattened to spaces before the clause itself.
	 */
	private static String derivationTree(Clause clause, int level, String title) {
		StringBuilder result = new StringBuilder();
		for (int i=0; i<level; i++) {
			result.append("\t");
		}
		Object object = null;
		if (clause instanceof ObjectClause) {
			object = ((ObjectClause) clause).original();
		}
		result.append(title);
		if (object != null) {
			result.append("Original: ").append(object.toString().replace('\n', ' '));
			result.append("\n");
			for (int i=0; i<level; i++) {
				result.append("\t");
			}
		}
		result.append("Clause: ").append(clause.toString());
		result.append("\n");
		if (clause instanceof InferredClause) {
			level++;
			result.append(derivationTree(((InferredClause) clause).mainPremise(), level, "Main:"));
			result.append(derivationTree(((InferredClause) clause).sidePremise(), level, "Side: "));
		}
		return result.toString();
	}

  /**
   * Returns bindings for term1's variables that make it match term2, or null when they cannot be
   * unified; term2's bindings collected in reverse are discarded.
   */
  public static Substitution mostGeneralUnifier(Term term1, Term term2) {
	Substitution result = new Substitution();
	Substitution reverse = new Substitution();
	if (mostGeneralUnifier(term1, term2, result, reverse)) {
	  return result;
	}
	return null;
  }
  private static boolean mostGeneralUnifier(Term term1, Term term2, Substitution substitution, Substitution reverse) {
	// Earlier bindings are applied first so a repeated variable in term1 must match consistently.
	term1 = term1.apply(substitution);
	if (term1.equals(term2)) return true;
	if (term1 instanceof FunctionalTerm && term2 instanceof FunctionalTerm) {
	  // Functional terms unify only when name and arity agree, then argument by argument in order,
	  // sharing one substitution.
	  if (term1.getArity() == term2.getArity() && ((FunctionalTerm)term1).getName().equals(((FunctionalTerm)term2).getName())) {
		for (int index = 0; index < term1.getArity(); ++index) {
		  if (!mostGeneralUnifier(term1.getArgument(index), term2.getArgument(index), substitution, reverse))
			return false;
		}
		return true;	
	  }

	  return false;
	} else if (term1 instanceof Variable) {
	  Variable variable1 = (Variable)term1;
	  // Occurs check: a variable cannot be bound to a term that contains it.
	  if (contains(term2, variable1))
		return false;
	  extendSubstitution(substitution, variable1, term2);
	}
	// When both sides are variables, each is bound to the other, in its own substitution.
	if (term2 instanceof Variable) {
	  Variable variable2 = (Variable)term2;
	  if (contains(term1, variable2))
		return false;
	  extendSubstitution(reverse, variable2, term1);	
	}
	return true;  
  }

  public static void extendSubstitution(Substitution substitution, Variable variable, Term term) {
	// Rebinding is refused with IllegalStateException rather than silently overwriting an existing
	// binding.
	Preconditions.checkState(!substitution.containsKey(variable));
	substitution.put(variable, term);
  }

  /**
   * True when term is parent itself or occurs anywhere within its arguments, searched recursively.
   */
  private static final boolean contains(Term parent, Term term) {
	if (parent.equals(term)) return true; 
	for (int index = parent.getArguments().size() - 1; index >= 0; --index)
	  if (contains(parent.getArgument(index), term))
		return true;
	return false;
  }
}

package com.clarkparsia.blackout;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Resolution between Horn clauses: a selected body atom of a main premise is unified with the selected head of a
 * side premise, and the resolvent is the main premise with that atom replaced by the body of the side premise, under
 * the most general unifier.</p>
 */
final class Resolution {

	private Resolution() {
		throw new AssertionError();
	}

	/**
	 * Generate the resolvents of a clause with the active clauses (the clause among them): its head with the selected
	 * body atoms of each active clause, and its selected body atoms with the head of each active clause that has its
	 * head selected.
	 *
	 * @param theClause the selection of the clause
	 * @param theActiveClauses the selections of the active clauses
	 * @return the resolvents
	 */
	static Set<Clause> generateResolvents(final SelectionInfo theClause, final Set<SelectionInfo> theActiveClauses) {
		final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();

		for (SelectionInfo aActive : theActiveClauses) {
			if (theClause.isHeadSelected()) {
				for (int aIndex : aActive.getSelectedBodyAtoms()) {
					final Clause aResolvent = resolve(aActive.getClause(), aIndex, theClause.getClause());
					if (aResolvent != null) {
						aResult.add(aResolvent);
					}
				}
			}

			if (aActive.isHeadSelected() && !aActive.equals(theClause)) {
				for (int aIndex : theClause.getSelectedBodyAtoms()) {
					final Clause aResolvent = resolve(theClause.getClause(), aIndex, aActive.getClause());
					if (aResolvent != null) {
						aResult.add(aResolvent);
					}
				}
			}
		}

		return aResult;
	}

	/**
	 * Resolve the body atom at the given position of the main premise with the head of the side premise.
	 *
	 * @return the resolvent, or null if the atom and the head don't unify
	 */
	static Clause resolve(final Clause theMain, final int theBodyIndex, final Clause theSide) {
		final Term aAtom = theMain.getBody().get(theBodyIndex);
		final Term aSideHead = theSide.getHead();

		if (!(aAtom instanceof FunctionalTerm) || !(aSideHead instanceof FunctionalTerm)
		    || ((FunctionalTerm) aAtom).getPredicateID() != ((FunctionalTerm) aSideHead).getPredicateID()
		    || aAtom.getArity() != aSideHead.getArity()) {
			return null;
		}

		// the variables of the side premise are renamed apart from those of the main premise
		final Clause aSide = ClauseUtilities.renameVariables(theSide, maxVariableIndex(theMain) + 1);

		final Substitution aUnifier = unify(aAtom, aSide.getHead());
		if (aUnifier == null) {
			return null;
		}

		final List<Term> aBody = Lists.newArrayListWithCapacity(theMain.getBody().size() - 1 + aSide.getBody().size());
		for (int i = 0; i < theMain.getBody().size(); i++) {
			if (i != theBodyIndex) {
				aBody.add(theMain.getBody().get(i).apply(aUnifier));
			}
		}
		for (Term aSideAtom : aSide.getBody()) {
			aBody.add(aSideAtom.apply(aUnifier));
		}

		return ClauseBuilder.newClause()
		                    .head(theMain.getHead().apply(aUnifier))
		                    .body(aBody)
		                    .mainPremise(theMain)
		                    .sidePremise(theSide)
		                    .buildClause();
	}

	private static int maxVariableIndex(final Clause theClause) {
		int aMax = -1;
		for (Variable aVar : theClause.getVariables()) {
			aMax = Math.max(aMax, aVar.getIndex());
		}
		return aMax;
	}

	/**
	 * The most general unifier of two terms.
	 *
	 * @return the unifier, in which no variable bound occurs in a term bound, or null if the terms don't unify
	 */
	static Substitution unify(final Term theTerm1, final Term theTerm2) {
		final Substitution aBindings = new Substitution();
		if (!unify(theTerm1, theTerm2, aBindings)) {
			return null;
		}

		final Substitution aResult = new Substitution();
		for (Map.Entry<Variable, Term> aEntry : aBindings.entrySet()) {
			aResult.put(aEntry.getKey(), resolve(aEntry.getValue(), aBindings));
		}
		return aResult;
	}

	private static boolean unify(final Term theTerm1, final Term theTerm2, final Substitution theBindings) {
		final Term aTerm1 = walk(theTerm1, theBindings);
		final Term aTerm2 = walk(theTerm2, theBindings);

		if (aTerm1.equals(aTerm2)) {
			return true;
		}
		else if (aTerm1.isVariable()) {
			return bind((Variable) aTerm1, aTerm2, theBindings);
		}
		else if (aTerm2.isVariable()) {
			return bind((Variable) aTerm2, aTerm1, theBindings);
		}
		else if (aTerm1.getArity() == 0 || aTerm2.getArity() == 0
		         || aTerm1.getClass() != aTerm2.getClass()
		         || aTerm1.getType() != aTerm2.getType()
		         || !aTerm1.getName().equals(aTerm2.getName())
		         || aTerm1.getArity() != aTerm2.getArity()) {
			// distinct constants, or terms with different functions
			return false;
		}

		for (int i = 0; i < aTerm1.getArity(); i++) {
			if (!unify(aTerm1.getArgument(i), aTerm2.getArgument(i), theBindings)) {
				return false;
			}
		}
		return true;
	}

	private static boolean bind(final Variable theVariable, final Term theTerm, final Substitution theBindings) {
		if (occurs(theVariable, theTerm, theBindings)) {
			return false;
		}
		theBindings.put(theVariable, theTerm);
		return true;
	}

	private static Term walk(final Term theTerm, final Substitution theBindings) {
		Term aTerm = theTerm;
		while (aTerm.isVariable() && theBindings.containsKey(aTerm)) {
			aTerm = theBindings.get(aTerm);
		}
		return aTerm;
	}

	private static boolean occurs(final Variable theVariable, final Term theTerm, final Substitution theBindings) {
		final Term aTerm = walk(theTerm, theBindings);
		if (aTerm.equals(theVariable)) {
			return true;
		}
		for (Term aArg : aTerm.getArguments()) {
			if (occurs(theVariable, aArg, theBindings)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Apply the bindings until no bound variable is left in the term.
	 */
	private static Term resolve(final Term theTerm, final Substitution theBindings) {
		Term aTerm = theTerm;
		while (containsBound(aTerm, theBindings)) {
			aTerm = aTerm.apply(theBindings);
		}
		return aTerm;
	}

	private static boolean containsBound(final Term theTerm, final Substitution theBindings) {
		for (Variable aVar : theTerm.getVariables()) {
			if (theBindings.containsKey(aVar)) {
				return true;
			}
		}
		return false;
	}
}

package com.clarkparsia.blackout;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongHashSet;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.google.common.base.Optional;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection of static utility methods and important constants for clauses and clause sets.
 *
 */
public final class ClauseUtilities {

	private ClauseUtilities() {
		// Blocks instantiation, even through reflection.
		throw new AssertionError();
	}

	/**
	 * Checks if the clause <code>clause</code> has one or more body atoms with functional terms, apart from type assertions,
	 * direct type assertions, fact property assertions and SWRL builtins.
	 * 
	 * @param clause
	 *            a clause
	 * @return if the clause has such body atoms
	 */
	protected static boolean containsFunctionalTermsInABoxBodyAtoms(final Clause clause) {
		for (final Term t : clause.getBody()) {
			// A depth above 1 means an argument is itself a functional term. The four listed atom
			// types are exempt whatever their depth.
			if (t.getType() != TermType.TYPE_ASSERTION && t.getType() != TermType.DIRECT_TYPE_ASSERTION && t.getType() != TermType.FACT_PROPERTY_ASSERTION
					&& t.getType() != TermType.SWRL_BUILTIN && t.getDepth() > 1)
				return true;
		}

		return false;
	}

	/**
	 * Checks if the clause <code>c</code> has 'owl:Nothing' as head.
	 * 
	 * @param c
	 *            a clause
	 * @return if the clause has 'owl:Nothing' as head.
	 */
	protected static boolean hasBottomHead(final Clause c) {
		// Compares by name only, so any head with that name counts, whatever its arguments.
		return c.getHead().getName().equals(Classes.NOTHING.getName());
	}

	/**
	 * Checks if the clause has functional terms in the head
	 * 
	 * @param clause
	 *            a clause
	 * @return if the clause contains functional terms in the head.
	 */
	protected static boolean hasFunctionalTermsInHead(final Clause clause) {
		return clause.getHead().getDepth() > 1;
	}

	/**
	 * Checks if the clause <code>clause</code> has empty body atom set.
	 * 
	 * @param clause
	 *            a clause
	 * @return if empty.
	 */
	protected static boolean hasEmptyBody(final Clause clause) {
		return clause.getBody().size() == 0;
	}

	/**
	 * Checks if the clause <code>clause</code> is query clause.
	 * 
	 * @param clause
	 *            a clause
	 * @return if the clause is query clause.
	 */
	protected static boolean isQueryClause(final Clause clause) {
		return clause.getHead().getType() == TermType.QUERY_HEAD;
	}

	/**
	 * Checks if the clause <code>clause</code> contains body atoms that are binary.
	 * 
	 * @param clause
	 *            a clause
	 * @return if the clause contains binary body atoms
	 */
	protected static boolean containsBinaryBodyAtoms(final Clause clause) {
		return Iterables.any(clause.getBody(), Terms.isBinary());
	}

	/**
	 * Checks if all body atoms of the clause <code>clause</code> are unary.
	 * 
	 * @param clause
	 *            a clause
	 * @return if the clause contains unary body atoms only
	 */
	protected static boolean containsUnaryBodyAtomsOnly(final Clause clause) {
		return Iterables.all(clause.getBody(), Terms.isUnary());
	}

	/**
	 * Return true if the given clause is a tautology, i.e., if its head also occurs in its body.
	 * 
	 * @param clause
	 *            a clause
	 * @return TRUE if the given clause is a tautology.
	 */
	protected static boolean isTautology(final Clause clause) {
		// Relies on Term equality, so the head must appear in the body with the same variables; a
		// renamed variant does not count.
		return clause.getBody().contains(clause.getHead());
	}

	/**
	 * Shifts the variables of the head and of every body atom by offset, and keeps the clause
	 * kind.
	 */
	public static Clause renameVariables(final Clause clause, final int offset) {
		final Term headRenamed = clause.getHead().offsetVariables(offset);

		return getClause(Lists.newArrayList(Iterables.transform(clause.getBody(), Terms.offsetVariables(offset))), headRenamed, clause);
	}

	/**
	 * Creates a clause with the given body and head, of the same kind as <code>clause</code>.
	 */
	private static Clause getClause(final List<Term> body, final Term head, final Clause clause) {
		// ObjectClause is checked first, so a clause of both kinds is rebuilt as an
		// ObjectClauseImpl and keeps only its original object.
		if (clause instanceof ObjectClause)
			return new ObjectClauseImpl<Object>(body, head, ((ObjectClause) clause).original());
		else if (clause instanceof InferredClause)
			return new InferredClauseImpl(body, head, ((InferredClause) clause).mainPremise(), ((InferredClause) clause).sidePremise());
		else
			return new ClauseImpl(body, head);
	}

	protected static Clause renameVariables(final Clause clause, final Map<Variable, Integer> mapping) {
		final Term headRenamed = clause.getHead().renameVariables(mapping);

		return getClause(Lists.newArrayList(Iterables.transform(clause.getBody(), Terms.renameVariables(mapping))), headRenamed, clause);
	}

	/**
	 * Rename all the variables of <code>clause</code> to standardize apart in order to be used in future inference step.
	 * 
	 * @param clause
	 *            a clause
	 * @return the clause with its variables renamed
	 */
	protected static Clause renameVariables(final Clause clause) {
		// Maps each variable to its position in getVariables, starting at 0.
		final List<Variable> variablesResolvent = clause.getVariables();
		final Map<Variable, Integer> variableMapping = Maps.newHashMap();
		for (int i = 0; i < variablesResolvent.size(); i++)
			variableMapping.put(variablesResolvent.get(i), i);
		return renameVariables(clause, variableMapping);
	}

	public static boolean isUnfoldable(final Clause clause) {
		final FunctionalTerm head = (FunctionalTerm) clause.getHead();

		// A head without variables is always unfoldable. Otherwise, every body atom with the
		// head's predicate may only use individuals or arguments that also appear in the head.
		// Body atoms must be FunctionalTerms, or the cast fails.
		if (!clause.getHead().getVariables().isEmpty())
			for (final Term bodyAtom : clause.getBody())
				if (((FunctionalTerm) bodyAtom).getPredicateID() == head.getPredicateID())
					for (final Term arg : bodyAtom.getArguments())
						if (arg.getType() != TermType.INDIVIDUAL && !head.getArguments().contains(arg))
							return false;

		return true;
	}

	/**
	 * Checks if the predicate <code>p</code> is unfoldable by <code>clauses</code>, i.e., every clause in <code>clauses</code>
	 * whose head refers to <code>p</code> is unfoldable.
	 * 
	 * @param p
	 *            a predicate ID
	 * @param clauses
	 *            the clauses to check
	 * @return True if the predicate <code>p</code> is unfoldable, False otherwise
	 */
	static boolean isUnfoldable(final long p, final Set<Clause> clauses) {
		// Returns true for an empty set, or for a set with no clause headed by p.
		for (final Clause c : clauses) {
			final FunctionalTerm head = (FunctionalTerm) c.getHead();
			if (head.getPredicateID() == p)
				if (!isUnfoldable(c))
					return false;
		}

		return true;
	}

	private static final Map<Variable, Term> EMPTY_SUBSTITUTION = ImmutableMap.of();

	/**
	 * Checks if the clause <code>c1</code> can be used to simplify <code>c2</code> by using clause subsumption
	 */
	private static boolean canSubsume(final Clause c1, final Clause c2) {
		// c1's head and c2's head must refer to the same predicate
		if (((FunctionalTerm) c1.getHead()).getPredicateID() != ((FunctionalTerm) c2.getHead()).getPredicateID())
			return false;

		// all predicate ID's of c1's atoms are present in c2
		if (!hasSubsetOfBodyAtoms(c1, c2))
			return false;

		return true;
	}

	/**
	 * checks if the predicate IDs of the body atoms of c1 are all contained in the predicate IDs of the body atoms of c2
	 * 
	 * @param c1
	 * @param c2
	 * @return True if the predicate IDs of body(c1) are a subset of those of body(c2)
	 */
	private static boolean hasSubsetOfBodyAtoms(final Clause c1, final Clause c2) {
		// An empty body in c1 always passes. Repeated predicates are ignored, so a c1 with two q
		// atoms passes against a c2 with one; the full match is left to checkSubsumption.
		final LongHashSet superset = new LongHashSet();

		for (final Term bodyTerm : c2.getBody())
			superset.add(((FunctionalTerm) bodyTerm).getPredicateID());

		for (final Term bodyTerm : c1.getBody())
			if (!superset.contains(((FunctionalTerm) bodyTerm).getPredicateID()))
				return false;

		return true;
	}

	/**
	 * Tests whether a clause subsumes another one.
	 */
	public static interface Subsumption {
		/**
		 * Return true if a clause <code>theClause</code> subsumes the <code>theOtherClause</code> clause.
		 * 
		 * @param theClause
		 * @param theOtherClause
		 * @return true if <code>theClause</code> subsumes <code>theOtherClause</code>
		 */
		public boolean subsumes(Clause theClause, Clause theOtherClause);
	}

	/**
	 * @return a subsumption check for clauses, see {@link #clauseSubsumption()}
	 */
	static Subsumption clauseSubsumption() {
		return CLAUSE_SUBSUMPTION;
	}

	/**
	 * @return a subsumption check for queries, see {@link #clauseSubsumption()}
	 */
	static Subsumption querySubsumption() {
		return QUERY_SUBSUMPTION;
	}

	private static abstract class AbstractSubsumption implements Subsumption {
		public final boolean subsumes(final Clause theClause, final Clause theOtherClause) {
			if (!canSubsume(theClause, theOtherClause))
				return false;

			// we create functional terms that hold dummy information but have the appropriate length.
			final FunctionalTerm head1 = TermFactory.functionalTerm(theClause.getHead().getName(), theClause.getHead().getArguments());
			final FunctionalTerm head2 = TermFactory.functionalTerm(theOtherClause.getHead().getName(), theOtherClause.getHead().getArguments());
			// Each head is put first in its list, so its variables are bound before the body is
			// matched, and every body atom must agree with those bindings. A new index is built on
			// every call, so matched flags never carry over between calls.
			return checkSubsumption(ImmutableList.<Term> builder().add(head1).addAll(theClause.getBody()).build(), buildAtomIndex(ImmutableList
																																										.<Term> builder()
																																										.add(head2)
																																										.addAll(theOtherClause.getBody())
																																										.build()),
															EMPTY_SUBSTITUTION);
		}

		protected final boolean checkSubsumption(final List<Term> subsumingAtoms, final LongObjectHashMap<AtomIndexNode> subsumedAtomsIndex,
						final Map<Variable, Term> substitution) {
			if (subsumingAtoms.isEmpty()) // c1 subsumes c2, since all atoms in c1 can be
				return true; // matched with the atoms in c2 using substitution 'substitution'

			final Term subsumingAtom = subsumingAtoms.get(0);
			final long subsumingAtomPredicate = ((FunctionalTerm) subsumingAtom).getPredicateID();

			// This is null when the other clause has no atom with this predicate. The candidate
			// loop then does not run, and the result is false.
			final AtomIndexNode candidates = subsumedAtomsIndex.get(subsumingAtomPredicate);

			return checkCandidatesForSubsumption(candidates, subsumingAtom, subsumingAtoms, subsumedAtomsIndex, substitution);
		}

		protected abstract boolean checkCandidatesForSubsumption(AtomIndexNode theCandidates, Term theSubsumingAtom, List<Term> theSubsumingAtoms, LongObjectHashMap<AtomIndexNode> theSubsumedAtomsIndex, Map<Variable, Term> theSubstitution);
	}

	/**
	 * Tests whether a clause c1 subsumes another clause c2 using the theta subsumption principle. If c1's head and c2's head
	 * refer to the same predicate, and all predicate ID's of c1's atoms is present in c2, then for each atom in the body of c1
	 * we collect a list of one or more "c2 atoms" that map this c1 atom, then check if there is "one-to-one mapping" among c1
	 * atoms and c2 atoms, by solving the following equation:
	 * 
	 * <code>predicate_ID_of(c1_atom_i) = predicate_ID_of(c2_atom_j) AND terms_of(c1_atom_i) subsumes terms_of(c2_atom_j)</code>
	 * 
	 * The algorithm tests if c1 clause can be used to simplify OR subsumes c2 clause
	 */
	private static final class ClauseSubsumption extends AbstractSubsumption {
		@Override
		protected boolean checkCandidatesForSubsumption(final AtomIndexNode theCandidates, final Term theSubsumingAtom, final List<Term> theSubsumingAtoms, final LongObjectHashMap<AtomIndexNode> theSubsumedAtomsIndex, final Map<Variable, Term> theSubstitution) {
			// Candidates are tried in chain order, and the search backtracks through
			// checkSubsumption. The first complete one-to-one mapping ends the search.
			for (AtomIndexNode candidates = theCandidates; candidates != null; candidates = candidates.m_next) {
				if (!candidates.m_matched) { // is this candidate atom free?
					final Optional<Map<Variable, Term>> matchedSubstitution = findSubstitution(theSubsumingAtom, candidates.m_literal, theSubstitution);

					if (matchedSubstitution.isPresent()) {
						candidates.m_matched = true; // mark this node as assigned, so it will not be reused for matching other
																					// atoms

						if (checkSubsumption(theSubsumingAtoms.subList(1, theSubsumingAtoms.size()), theSubsumedAtomsIndex, matchedSubstitution.get()))
							return true;

						candidates.m_matched = false; // clean the flag of this atom, so it can be used to match other atoms
					}
				}
			}

			return false;
		}

		private ClauseSubsumption() {
		}
	}

	/**
	 * Tests whether a query c1 subsumes another clause c2 using the query subsumption principle. The query q1 subsumes the query
	 * q2 iff q2 is more specific than q1. In other words, iff for every tuple t2 returned by query q2, there is a tuple t1
	 * returned by query q1, such that t2 is "more specific" than t1. Here this is checked by testing whether head(c1) and
	 * head(c2) refer to the same predicate, and there exists a substitution s that maps every atom in the body of c1 to an atom
	 * in the body c2.
	 */
	private static final class QuerySubsumption extends AbstractSubsumption {
		@Override
		protected boolean checkCandidatesForSubsumption(final AtomIndexNode theCandidates, final Term theSubsumingAtom, final List<Term> theSubsumingAtoms, final LongObjectHashMap<AtomIndexNode> theSubsumedAtomsIndex, final Map<Variable, Term> theSubstitution) {
			// There is no matched flag here, so several atoms of the subsuming query may map onto
			// the same atom of the other query.
			for (AtomIndexNode candidates = theCandidates; candidates != null; candidates = candidates.m_next) {
				final Optional<Map<Variable, Term>> matchedSubstitution = findSubstitution(theSubsumingAtom, candidates.m_literal, theSubstitution);

				if (matchedSubstitution.isPresent() && checkSubsumption(theSubsumingAtoms.subList(1, theSubsumingAtoms.size()), theSubsumedAtomsIndex,
																																matchedSubstitution.get()))
					return true;
			}

			return false;
		}

		private QuerySubsumption() {
		}
	}

	private static final Subsumption CLAUSE_SUBSUMPTION = new ClauseSubsumption();
	private static final Subsumption QUERY_SUBSUMPTION = new QuerySubsumption();

	private static Optional<Map<Variable, Term>> findSubstitution(final Term subsumingAtom, final Term subsumedAtom,
					final Map<Variable, Term> substitution) {
		// Works on a copy, so a failed or backtracked match leaves the caller's substitution
		// untouched. This is also why the shared EMPTY_SUBSTITUTION is never written to.
		final Map<Variable, Term> m = Maps.newHashMap(substitution);

		for (int argumentIndex = 0; argumentIndex < subsumingAtom.getArity(); argumentIndex++) {
			final Term subsumingArgument = subsumingAtom.getArgument(argumentIndex);
			final Term subsumedArgument = subsumedAtom.getArgument(argumentIndex);

			// The first occurrence of a variable binds it, and later occurrences must equal that
			// binding. For p(X,X) against p(a,b), X binds to a, and the second argument fails
			// because a differs from b.
			if (subsumingArgument instanceof Variable) { // map variables to literals encountered in mapping
				final Term existingBinding = m.get(subsumingArgument);

				if (existingBinding == null) // first binding of subsumingArgument
					m.put((Variable) subsumingArgument, subsumedArgument);
			}

			// Substitution applies only to a variable that is a direct argument. Any other
			// argument, including a nested term, must already be equal to match.
			final Term subsumingArgumentSubstitutionApplied = applySubstitution(subsumingAtom.getArgument(argumentIndex), m);
			if (!subsumingArgumentSubstitutionApplied.equals(subsumedArgument)) // subsumingAtom cannot be unified with
				return Optional.absent(); // subsumedAtom using substitution m -> m is not a unifier
		}

		return Optional.of(m);
	}

	private static class AtomIndexNode {
		private final Term m_literal;
		private final AtomIndexNode m_next;
		private boolean m_matched;

		protected AtomIndexNode(final Term literal, final AtomIndexNode next) {
			m_literal = literal;
			m_next = next;
			m_matched = false;
		}
	}

	private static LongObjectHashMap<AtomIndexNode> buildAtomIndex(final Iterable<Term> atoms) {
		final LongObjectHashMap<AtomIndexNode> atomIndex = new LongObjectHashMap<AtomIndexNode>();

		// New nodes are pushed onto the front of the chain, so each chain lists its atoms in
		// reverse order. For body [q(a), q(b)], the chain for q is q(b) and then q(a). The map
		// yields null for an absent key, and that null ends a chain.
		for (final Term atom : atoms)
			atomIndex.put(((FunctionalTerm) atom).getPredicateID(), new AtomIndexNode(atom, atomIndex.get(((FunctionalTerm) atom)
																																																								.getPredicateID())));
		return atomIndex;
	}

	private static Term applySubstitution(final Term term, final Map<Variable, Term> substitution) {
		if (term instanceof Variable) {
			final Term replacement = substitution.get(term);
			if (replacement != null)
				return replacement;
		}

		return term;
	}

	protected static String derivationTree(final Clause clause) {
		return derivationTree(clause, 0);
	}

	/**
	 * Each clause takes one line, indented by one tab per level. Newlines in the original object
	 * are replaced so the line stays single. The premises of an inferred clause follow at level +
	 * 1, main premise first.
	 */
	private static String derivationTree(final Clause clause, int level) {
		final StringBuilder result = new StringBuilder();

		for (int i = 0; i < level; i++)
			result.append("\t");

		Object object = null;
		if (clause instanceof ObjectClause)
			object = ((ObjectClause) clause).original();

		if (object != null)
			result.append(object.toString().replace('\n', ' '));
		else
			result.append(clause.toString());

		result.append("\n");

		if (clause instanceof InferredClause) {
			level++;
			result.append(derivationTree(((InferredClause) clause).mainPremise(), level));

			result.append(derivationTree(((InferredClause) clause).sidePremise(), level));
		}

		return result.toString();
	}

	/**
	 * Only direct arguments equal to argumentToReplace are replaced, in both head and body; nested
	 * occurrences stay. Atom names and types are kept, and so is the clause kind.
	 */
	public static Clause replaceArgument(final Clause clause, final Term argumentToReplace, final Term replacement) {
		int i = 0;
		final Term[] body = new Term[clause.getBody().size()];
		for (final Term t : clause.getBody()) {
			final List<Term> args = Lists.newArrayList();

			for (final Term arg : t.getArguments()) {
				if (arg.equals(argumentToReplace))
					args.add(replacement);
				else
					args.add(arg);
			}

			body[i++] = TermFactory.functionalTerm(t.getName(), t.getType(), args);
		}

		final List<Term> headArgs = Lists.newArrayList();
		for (final Term arg : clause.getHead().getArguments()) {
			if (arg.equals(argumentToReplace))
				headArgs.add(replacement);
			else
				headArgs.add(arg);
		}
		final Term head = TermFactory.functionalTerm(clause.getHead().getName(), clause.getHead().getType(), headArgs);

		return getClause(Lists.newArrayList(body), head, clause);
	}

	/**
	 * Check if there is a clause with simpler body exists in <code>clauses</code> that dominates <code>clause</code>
	 * 
	 * @param clause
	 * 
	 * @param clauses
	 * 
	 * @return TRUE if exists a clause in <code>clauses</code> that dominates <code>clause</code>. FALSE otherwise.
	 */
	public static boolean isSubsumed(final Clause clause, final Set<Clause> clauses) {
		// Returns true on the first clause in the set that subsumes clause. That includes clause
		// itself if it is in the set. An empty set gives false.
		for (final Clause unprocessedClause : clauses) {
			if (clauseSubsumption().subsumes(unprocessedClause, clause))
				return true;
		}
		return false;
	}

	/**
	 * @return a comparator that orders {@link Clause} objects by their head {@link Term}. It uses the same comparison mechanism as
	 *         {@link #orderBySize()}.
	 */
	public static Comparator<Clause> orderByHead() {
		return ClauseHeadOrderingComparator;
	}

	/**
	 * @return a comparator that orders {@link Clause} objects by their size. ties are broken by comparing the terms of the
	 *         corresponding clauses. It uses the same comparison mechanism as {@link #orderByHead()}.
	 */
	public static Comparator<Clause> orderBySize() {
		return ClauseSizeOrderingComparator;
	}

	/**
	 * @return an ordering of {@link Clause} objects by their head, then by their size and body atoms
	 */
	public static Ordering<Clause> orderCompound() {
		return Ordering.from(ClauseHeadOrderingComparator).compound(ClauseSizeOrderingComparator);
	}

	/**
	 * Orders the clauses so that each clause is placed right after the most similar clause placed before it.
	 */
	public static List<Clause> sortBySimilarity(final Iterable<Clause> theClauses) {
		final List<Clause> aList = Lists.newArrayList();

		final Iterator<Clause> aIterator = theClauses.iterator();

		if (aIterator.hasNext())
			aList.add(aIterator.next());

		while (aIterator.hasNext()) {
			final Clause aCurrClause = aIterator.next();

			int aMaxSimiliar = -1;
			int aIndexToInsert = -1;

			int i = 0;
			for (final Clause aClause : aList) {
				final int s = similarity(aCurrClause, aClause);
				// With >=, a later element wins a tie, so the new clause goes after the last of
				// the equally similar clauses.
				if (s >= aMaxSimiliar) {
					aMaxSimiliar = s;
					aIndexToInsert = i;
				}
				i++;
			}

			if (aIndexToInsert == -1)
				aList.add(aCurrClause);
			else
				aList.add(aIndexToInsert + 1, aCurrClause);
		}

		return aList;
	}

	private static int similarity(final Clause theClause, final Clause theOtherClause) {
		int aSimilarity = 0;

		// Each body atom of the first clause that also occurs in the second scores 1. It scores 1
		// more if it is a class assertion, and 1 more per literal argument. A shared class
		// assertion with one literal argument therefore scores 3. Repeated atoms in the first body
		// count each time.
		final Set<Term> aOtherClauseBodyAsSet = Sets.newHashSet(theOtherClause.getBody());

		for (final Term aTerm : theClause.getBody()) {
			if (aOtherClauseBodyAsSet.contains(aTerm)) {
				aSimilarity++;

				if (aTerm.getType() == TermType.CLASS_ASSERTION)
					aSimilarity++;

				for (final Term aArg : aTerm.getArguments())
					if (aArg.getType() == TermType.LITERAL)
						aSimilarity++;
			}
		}

		return aSimilarity;
	}

	/**
	 * Compares terms by their type, name and arguments
	 */
	private static final Comparator<Term> TERM_COMPARATOR = new NewTermComparator();

	private static final class TermListComparator implements Comparator<List<Term>> {
		@Override
		public int compare(final List<Term> theTerms, final List<Term> theTerms2) {
			// Shorter lists order first. Lists of equal length are compared element by element up
			// to the first difference.
			int aResult = Ints.compare(theTerms.size(), theTerms2.size());

			for (int i = 0; i < theTerms.size() && aResult == 0; i++)
				aResult = TERM_COMPARATOR.compare(theTerms.get(i), theTerms2.get(i));

			return aResult;
		}
	}

	private static class NewTermComparator implements Comparator<Term> {
		@Override
		public int compare(final Term theTerm, final Term theOtherTerm) {
			// Orders by type, then name, then argument lists, recursing into the arguments. With
			// equal type and name, p(a) comes before p(a,b).
			return ComparisonChain.start().compare(theTerm.getType(), theOtherTerm.getType()).compare(theTerm.getName(),
				theOtherTerm.getName()).compare(theTerm.getArguments(), theOtherTerm.getArguments(), new TermListComparator()).result();

		}
	}

	private static final Comparator<Clause> ClauseHeadOrderingComparator = new Comparator<Clause>() {
		@Override
		public int compare(final Clause theClause, final Clause theClause2) {
			return TERM_COMPARATOR.compare(theClause.getHead(), theClause2.getHead());
		}
	};

	private static final Comparator<Clause> ClauseSizeOrderingComparator = new Comparator<Clause>() {
		@Override
		public int compare(final Clause o1, final Clause o2) {
			// Compares body size first, then body atoms pairwise. Heads are not compared, so two
			// clauses with equal bodies compare as 0.
			int aResult = Ints.compare(o1.getBody().size(), o2.getBody().size());

			if (aResult == 0)
				for (int i = 0; i < o1.getBody().size() && aResult == 0; i++)
					aResult = TERM_COMPARATOR.compare(o1.getBody().get(i), o2.getBody().get(i));

			return aResult;
		}
	};
}

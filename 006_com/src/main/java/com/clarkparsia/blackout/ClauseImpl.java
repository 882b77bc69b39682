package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Class that implements a Datalog clause. It has a head which is an atom and a body that is a set of atoms. 
 * </p>
 *
 */
public class ClauseImpl implements Clause {

	/**
	 * The body of the clause. A list of atoms sorted naturally. It is final and immutable.
	 */
	protected final ImmutableList<Term> mBody;
	
	/**
	 * The head of the clause. It is final and immutable.
	 */
	protected final Term mHead;
	
	/**
	 * The variables of the clause, those of the head first and then those of the body.
	 */
	private final ImmutableList<Variable> mVariables;

	/**
	 * Cached depth of the atoms in the clause.
	 */
	private final int mDepth;
	
	/**
	 * Cached depth of the body clause.
	 */
	private final int mBodyDepth;

	/**
	 * The hashcode for the clause.
	 */
	private final int mHashCode;
	
	/**
	 * The flag indicating whether this is a tautology or not.
	 */
	private final boolean mTautology;

	/**
	 * Construct a new clause. Class Thing atoms are pruned from the body.
	 * 
	 * @param theBody body of the clause
	 * @param theHead the head of the clause
	 */
	ClauseImpl(final Iterable<Term> theBody, final Term theHead) {
		Preconditions.checkNotNull(theBody);
		Preconditions.checkNotNull(theHead);
		
		// sort the body as a natural order of the atoms, prune of redundant class Thing atoms.
		mBody = pruneAndSortBody(theBody);
		mHead = theHead;
		// The hash is computed from the pruned, sorted body. Clauses that differ only in body
		// order, duplicate atoms or Thing atoms are therefore equal.
		mHashCode = Objects.hashCode(mBody, mHead);	
		// At this point the clause is only partly built: body, head and hash are set, but
		// mVariables is still null and both depths are 0. The tautology check may rely only on the
		// first three.
		mTautology = ClauseUtilities.isTautology(this);
		
		// A linked set keeps first-occurrence order, head variables first, and lists a shared
		// variable only once.
		final LinkedHashSet<Variable> result = Sets.newLinkedHashSet();

		// add the variables from the head.
		result.addAll(getHead().getVariables());

		for (Term bodyTerm : getBody()) {
			result.addAll(bodyTerm.getVariables());
		}
			
		mVariables = ImmutableList.copyOf(result);
		
		// compute the depth of the clause.
		int aMax = Integer.MIN_VALUE;
		int aDepth;
		for (int i = 0 ; i < getBody().size(); i++) {
			aDepth = getBody().get(i).getDepth();
			if (aDepth > aMax) {
				aMax = aDepth;
			}
		}
	
		mBodyDepth = aMax;
		mDepth = (mBodyDepth >= getHead().getDepth() ? mBodyDepth : getHead().getDepth());
	}
	
	/**
	 * Copy constructor for the clause.
	 * 
	 * @param theClause the clause to be copied
	 */
	ClauseImpl(final ClauseImpl theClause) {
		// All the shared fields are immutable, so the copy can reuse them without duplicating
		// anything.
		mBody = theClause.mBody;
		mHead = theClause.mHead;
		mVariables = theClause.mVariables;
		mDepth = theClause.mDepth;
		mBodyDepth = theClause.mBodyDepth;
		mHashCode = theClause.mHashCode;
		mTautology = theClause.mTautology;
	}
	
	/**
	 * Remove all class Thing atoms and duplicate atoms. Then, sort the atoms.
	 *
	 * @param theBody the body to be pruned and sorted
	 * @return a list with the pruned and sorted atoms
	 */
	private ImmutableList<Term> pruneAndSortBody(final Iterable<Term> theBody) {
		final Set<Term> bodyAtoms = Sets.newHashSet();

		for (Term bodyAtom : theBody) { 
			// Only the predicate name is compared. Any atom named like Thing is dropped whatever
			// its arguments.
			if (!bodyAtom.getName().equals(Classes.THING.getName())) {
				bodyAtoms.add(bodyAtom);
			}
		}
		
		// The hash set has already removed duplicate atoms, but its iteration order is
		// unspecified.
		List<Term> result = Lists.newArrayList(bodyAtoms);

		// sort them to be deterministic.
		Collections.sort(result);
		
		return ImmutableList.copyOf(result);
	}
	
	@Override
	public ImmutableList<Term> getBody() {
		return mBody;
	}

	@Override
	public Term getHead() {
		return mHead;
	}

	@Override
	public ImmutableList<Variable> getVariables() {
		return mVariables;
	}

	@Override
	public int bodyDepth() {
		return mBodyDepth;
	}

	@Override
	public int depth() {
		return mDepth;
	}

	@Override
	public Clause copy() {
		// The clause is immutable, so it can serve as its own copy.
		return this;
	}
	
	@Override
	public final int hashCode() {
		return mHashCode;
	}

	@Override
	public final boolean equals(final Object obj) {		
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if ( !(obj instanceof Clause) ) {
			return false;
		}
		final Clause other = (Clause) obj;
		
		// Comparing hashes first is a cheap rejection. Any Clause implementation can be equal, but
		// the body lists must match in the same order.
		return mHashCode == other.hashCode() && Objects.equal(mHead, other.getHead())
				&& Objects.equal(mBody, other.getBody());
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append(getHead());
		// Facts, which have an empty body, print as the head alone with no arrow.
		if (getBody().size() > 0) {
			buffer.append(" <- ");
			Joiner.on(" ^ ").appendTo(buffer, getBody());
		}
		return buffer.toString();
	}

	public boolean isTautology() {
		return mTautology;
	}
}

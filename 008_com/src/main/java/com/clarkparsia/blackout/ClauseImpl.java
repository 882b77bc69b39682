/*
 * An immutable clause holding a head and a sorted, top-pruned body, whose derived values (variable
 * list, depths, tautology flag, hash) are computed once in the constructor and then only read. The
 * copy constructor shares every field with its source instead of recomputing. Equality accepts any
 * Clause and compares only hash, head and body.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;

/**
 * <p>
 * Basic clause implementation.
 * </p>
 *
 */
public class ClauseImpl implements Clause {

    /**
     * Keeps an atom only when its name differs from the names of Thing, the top object property
     * and the top data property, so an atom such as Thing(x) is dropped from the body; matching is
     * by name alone.
     */
    private static final Predicate<Term> PRUNE_TOP_PREDICATES = new Predicate<Term>() {
        @Override
        public boolean apply(Term term) {
            return !term.getName().equals(Classes.THING.getName())
                   && !term.getName().equals(ObjectProperties.TOP.getName())
                   && !term.getName().equals(DataProperties.TOP.getName());
        }
    };

    /**
     * Body of the clause
     */
    protected final ImmutableList<Term> mBody;

    /**
     * Head of the clause
     */
    protected final Term mHead;
    
    /**
     * cached list of all variables in the clause
     */
    private final ImmutableList<Variable> mVariables;

    /**
     * cached depth of the clause
     */
    private final int mDepth;

    /**
     * cached depth of the clause body
     */
    private final int mBodyDepth;

    /**
     * Whether or not this clause is a tautology.
     */
    private final boolean mTautology;

    /**
     * Cache-able hashcode based on body and head.
     */
    private final int mHashCode;

    ClauseImpl(Iterable<Term> theBody, Term theHead) {
        super();

        // Only the head is checked; the body must be non-null for the filtering below.
        Preconditions.checkNotNull(theHead);

        // Sorting into natural order makes two clauses whose bodies list the same atoms in
        // different orders equal with equal hashes; duplicate atoms are kept.
        mBody = Ordering.natural().immutableSortedCopy(Iterables.filter(theBody, PRUNE_TOP_PREDICATES));
        mHead = theHead;
        mHashCode = Objects.hashCode(mBody, mHead);
        // Receives this while it is only partly built: head, body and hash are set, but variables
        // and depths are not yet.
        mTautology = ClauseUtilities.isTautology(this);

        // Insertion order lists head variables first, then body variables in sorted body order,
        // each once; for head Q(x) and body R(x,y), S(y,z) the list is x, y, z.
        LinkedHashSet<Variable> result = Sets.newLinkedHashSet();
        
        result.addAll(getHead().getVariables());
        for (Term bodyTerm : getBody()) {
            result.addAll(bodyTerm.getVariables());
        }
        mVariables = ImmutableList.copyOf(result);

        // With an empty body, no value replaces MIN_VALUE, so bodyDepth stays Integer.MIN_VALUE
        // and depth equals the head depth.
        int aMax = Integer.MIN_VALUE;
        for (int i = 0; i < getBody().size(); i++) {
            int aDepth = getBody().get(i).getDepth();
            if (aDepth > aMax) {
                aMax = aDepth;
            }
        }

        mBodyDepth = aMax;

        // Depth is the larger of body and head depth: body depths 1 and 3 with head depth 2 give
        // bodyDepth 3 and depth 3.
        mDepth = (mBodyDepth >= getHead().getDepth()) ? mBodyDepth: getHead().getDepth();
    }
    
    ClauseImpl(ClauseImpl theClause) {
        mBody = theClause.mBody;
        mHead = theClause.mHead;
        mVariables = theClause.mVariables;
        mDepth = theClause.mDepth;
        mBodyDepth = theClause.mBodyDepth;
        mHashCode = theClause.mHashCode;
        mTautology = theClause.mTautology;
    }

    public ImmutableList<Term> getBody() {
        return mBody;
    }

    public Term getHead() {
        return mHead;
    }
    
    public ImmutableList<Variable> getVariables() {
        return mVariables;
    }

    public int bodyDepth() {
        return mBodyDepth;
    }

    public int depth() {
        return mDepth;
    }

    /**
     * Returning this works because every field is final and both lists are immutable.
     */
    public Clause copy() {
        return this;
    }

    @Override
    public final int hashCode() {
        return mHashCode;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Clause)) {
            return false;
        }

        Clause other = (Clause) obj;

        // The cached hash is a quick reject, so another Clause type equals this one only when it
        // hashes head and body the same way.
        return this.mHashCode == other.hashCode()
               && Objects.equal(this.mHead, other.getHead())
               && Objects.equal(this.mBody, other.getBody());
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append(getHead());

        // A clause with an empty body prints as its head alone; otherwise as head <- atom1 ^
        // atom2.
        if (getBody().size() > 0) {
            buffer.append(" <- ");
            Joiner.on(" ^ ").appendTo(buffer, getBody());
        }

        return buffer.toString();
    }

    @Override
    public boolean isTautology() {
        return mTautology;
    }
}

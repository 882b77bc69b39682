/*
 * Holds the shared argument list for expression nodes and gives them equality, hashing, argument
 * access and a printed form based on that list. Arguments live in one mutable list, mArgs.
 * replaceArg edits this list in place, and getArgs hands it out directly, so callers see and can
 * change the same list. The copy constructor instead builds a new list of copied children.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.Copyable;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Implements functionality shared by default implementations of Expression and its sub-types.
 */
public abstract class AbstractExpression implements Expression {

    protected List<Expression> mArgs;

    protected AbstractExpression(Expression... theArgs) {
        // Both paths yield a mutable ArrayList; an empty varargs call gets one with zero capacity.
        this(theArgs.length == 0 ? Lists.newArrayListWithExpectedSize(0) : Lists.newArrayList(theArgs));
    }

    protected AbstractExpression(Iterable<Expression> theArgs) {
        this.mArgs = Lists.newArrayList(Preconditions.checkNotNull(theArgs));
    }

    protected AbstractExpression(AbstractExpression theProvider) {
        // Calls copy on each child and collects the results into a new list, rather than sharing
        // theProvider's list.
        mArgs = theProvider.getArgs().stream()
                .map(Copyable::copy)
                .collect(Collectors.toList());
    }

    @Override
    public void setArgs(List<Expression> theArgs) {
        // The given list is kept as is, not copied, and must be mutable because replaceArg writes
        // into it; the assert only runs with assertions enabled.
        this.mArgs = Preconditions.checkNotNull(theArgs);
        assert !(ImmutableList.class.isAssignableFrom(theArgs.getClass())):"Args must be a mutable list";
    }

    @Override
    public List<Expression> getArgs() {
        return mArgs;
    }

    @Override
    public void replaceArg(Expression theOldChild, Expression theNewChild) {
        // Matches by identity, not equals, and replaces every occurrence; e.g. args [x, y, x] with
        // theOldChild x become [n, y, n]. set does not change the size, so the loop's iterator
        // stays valid.
        int i = 0;
        for (Expression aArg : mArgs) {
            if (aArg == theOldChild) {
                mArgs.set(i, theNewChild);
            }
            ++i;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        // Equality requires the exact same runtime class plus equal argument lists, so a subclass
        // instance never equals its parent.
        if (this.getClass().equals(o.getClass())) {
            AbstractExpression aFunc = (AbstractExpression) o;
            return mArgs.equals(aFunc.mArgs);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mArgs);
    }

    public Expression getArg() {
        // Throws IndexOutOfBoundsException when the node has no arguments.
        return mArgs.get(0);
    }

    protected Expression getFirstArg() {
        return mArgs.get(0);
    }

    protected Expression getSecondArg() {
        return mArgs.get(1);
    }

    protected Expression getThirdArg() {
        return mArgs.get(2);
    }

    @Override
    public String toString() {
        // e.g. an And with args a and b prints And(a, b), and a node with no args prints only its
        // class name.
        return getClass().getSimpleName() +
               (mArgs.isEmpty() ? "" : (
                       "(" + Joiner.on(", ").join(mArgs) + ")"
               ));
    }
}

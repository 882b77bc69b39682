/*
 * Base for expression nodes that keep their operands in one mutable list. Each constructor builds
 * a fresh list from the supplied operands, or deep-copies another expression's operands, so
 * replaceArg and the positional getters work on a list this node owns. Equality and hashing depend
 * only on the concrete class and the operand list.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.Copyable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractExpression implements Expression {
    /**
     * Every constructor overwrites this value. setArgs may install a caller's list, which is then
     * shared with the caller rather than copied.
     */
    protected List<Expression>mArgs = Collections.emptyList();

    protected AbstractExpression(Expression ... theArgs) {
        // Both branches yield a growable list, so replaceArg can set elements even when no
        // operands were given.
        this(theArgs.length == 0 ? Lists.newArrayListWithExpectedSize(0) : Lists.newArrayList(theArgs));
    }

    protected AbstractExpression(Iterable<Expression> theArgs) {
        mArgs = Lists.newArrayList(Preconditions.checkNotNull(theArgs));
    }

    protected AbstractExpression(AbstractExpression theProvider) {
        // Each operand is copied through Copyable.copy, so the new node shares no operand objects
        // with theProvider.
        mArgs = theProvider.getArgs().stream().map(Copyable::copy).collect(Collectors.toList());
    }

    @Override
    public void setArgs(List<Expression> theArgs) {
        mArgs = Preconditions.checkNotNull(theArgs);
        // This check runs only when assertions are enabled. A Guava ImmutableList here would make
        // replaceArg fail when it calls set.
        assert !ImmutableList.class.isAssignableFrom(theArgs.getClass()) : "Args must be a mutable list";
    }

    @Override
    public List<Expression> getArgs() {
        return mArgs;
    }

    @Override
    public void replaceArg(Expression theOldChild, Expression theNewChild) {
        int i = 0;
        for (Expression vp : mArgs) {
            // The match is by identity, not equals: an equal but distinct operand is left alone,
            // and every slot holding this same object is replaced. Replacing by index keeps the
            // list size unchanged, so the positions the loop counts stay valid.
            if (vp==theOldChild) {
                mArgs.set(i, theNewChild);
            }
            i++;
        }
    }

    @Override
    public boolean equals(final Object o) {

        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        // The classes must match exactly, so two different expression kinds with equal operands
        // are never equal.
        if (getClass().equals(o.getClass())) {
            final AbstractExpression aFunc = (AbstractExpression) o;

            return mArgs.equals(aFunc.mArgs);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Equal operand lists give equal hashes, which keeps this consistent with equals.
        return Objects.hashCode(mArgs);
    }

    public Expression getArg() {
        return mArgs.get(0);
    }

    protected Expression getFirstArg() {
        return mArgs.get(0);
    }

    protected Expression getSecondArg() {
        // This throws IndexOutOfBoundsException when there are fewer than two operands;
        // getThirdArg does the same below three.
        return mArgs.get(1);
    }

    protected Expression getThirdArg() {
        return mArgs.get(2);
    }
}

package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Base implementation of {@link PropertyFunctionNodeBuilder}.
 */
public abstract class AbstractPropertyFunctionNodeBuilder<T extends PropertyFunctionPlanNode> extends AbstractPlanNodeBuilder<PropertyFunctionPlanNode> implements PropertyFunctionNodeBuilder {

    /**
     * The subject argument of the property function. There may be multiple subject arguments.
     */
    protected List<Variable> mSubjects = Lists.newArrayList();

    /**
     * The object argument of the property function. There may be multiple object arguments.
     */
    protected List<Variable> mObjects = Lists.newArrayList();

    /**
     * The context argument of the property function. This may be {@code null} if the
     * property function is not evaluated over a particular context.
     */
    protected Variable mContext = null;

    /**
     * The active graphs for evaluation of this property function.
     */
    protected long[] mActiveGraphs = new long[]{ -1L };

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PropertyFunctionNodeBuilder#activeGraph(long[])
     */
    @Override
    public PropertyFunctionNodeBuilder activeGraph(final long[] theGraphs) {
        // The array is kept by reference, not copied. Until this is called, it holds the single
        // value -1.
        mActiveGraphs = theGraphs;
        return this;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PropertyFunctionNodeBuilder#context(com.selrobex.drasator.index.Variable)
     */
    @Override
    public PropertyFunctionNodeBuilder context(final Variable theContext) {
        mContext = theContext;
        return this;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PropertyFunctionNodeBuilder#subjects(java.util.List)
     */
    @Override
    public PropertyFunctionNodeBuilder subjects(final List<Variable> theSubjects) {
        // The list is kept by reference, not copied.
        mSubjects = theSubjects;
        return this;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.PropertyFunctionNodeBuilder#objects(java.util.List)
     */
    @Override
    public PropertyFunctionNodeBuilder objects(final List<Variable> theObjects) {
        mObjects = theObjects;
        return this;
    }

    /**
     * {@inheritDoc}
     * @see com.selrobex.drasator.plan.AbstractPlanNodeBuilder#createNode()
     */
    @Override
    protected final T createNode() {
        // Only variables without a value become node variables. Variables that have a value are
        // left out of every set.
        ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
        ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
        ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();

        // Objects are added to the all-variables set before subjects, which fixes its iteration
        // order. A name used as both subject and object appears once there but lands in both role
        // sets.
        for (Variable aVar : mObjects) {
            if (!aVar.hasValue()) {
                aAllVars.add(aVar.getName());
                aObjVars.add(aVar.getName());
            }
        }
        for (Variable aVar : mSubjects) {
            if (!aVar.hasValue()) {
                aAllVars.add(aVar.getName());
                aSubjVars.add(aVar.getName());
            }
        }

        // The context set is empty when no context was given or the context has a value. Otherwise
        // it holds only the context's name.
        return createNode(aSubjVars.build(), aObjVars.build(),
                          mContext != null && !mContext.hasValue() ?
                          ImmutableSet.of(mContext.getName())
                          : ImmutableSet.<Integer>of(), aAllVars.build());
    }

    protected abstract T createNode(final ImmutableSet<Integer> theSubjVars,
                                    final ImmutableSet<Integer> theObjVars,
                                    final ImmutableSet<Integer> theContextVars,
                                    final ImmutableSet<Integer> theAllVars);
}

/*
 * Rewrites a query plan so that constants in scans, property path endpoints, bind values and
 * filter or join conditions become numeric canonical literals, numbered from 1 in the order they
 * are first met. In reverse mode it maps those literals back to the constants they replaced. The
 * plan-node transforms hand the work to the inner subvisitor, which owns both lookup maps, the
 * counter and the flags. Expressions are wrapped in a Root so a constant at the top of an
 * expression can also be swapped, and EXISTS subplans go back through the outer visitor, so the
 * whole plan shares one numbering. Callers set the reverse flag, the new-var flag and the
 * dictionary before a pass.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationAwareTransformingPlanVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.ParentAwareValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.sail.memory.model.NumericMemLiteral;

/**
 * common node visitor for replacing and reverse replacing constants with integer canonical values
 */
public final class ReplaceConstantsNodeVisitor extends MaterialisationAwareTransformingPlanVisitor {
    /**
     * Holds all replacement state, and every transform in the outer visitor reads or updates the
     * maps through this one instance.
     */
    private final ReplaceConstantsSubVisitor mSubVisitor = new ReplaceConstantsSubVisitor();

    /**
     * optionally introduce new canonical vars. Constants which already have a canonical var are always
     * replaced by it. If this is false, constants without a canonical var are kept as they are,
     * else new canonical vars are created for them.
     * By default it is true
     *
     * @param theIntroduce whether new canonical vars may be introduced
     */
    public void setIntroduceNewCanonicalExpressions(boolean theIntroduce) {
        // reset does not restore this flag, so it stays in effect across passes until it is set
        // again.
        mSubVisitor.mNewCanonicalVars = theIntroduce;
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
        // The join condition is optional. When present, it is wrapped in a Root so that a constant
        // at the very top has a parent whose replaceChildNode can swap it, and getArg returns the
        // rewritten top expression.
        if (aBuilder.getCondition() != null) {
            Root aRootProvider = new Root(aBuilder.getCondition());
            aRootProvider.accept(mSubVisitor);
            aBuilder.condition(aRootProvider.getArg());
        }

        // The condition is processed before binaryVisit, so constants first seen in it get lower
        // canonical numbers than those first met below.
        binaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(FilterPlanNode theNode) {
        FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
        // Unlike the join, the filter condition is wrapped without a null check.
        Root aRootProvider = new Root(aBuilder.getCondition());
        aRootProvider.accept(mSubVisitor);

        aBuilder.condition(aRootProvider.getArg());

        unaryVisit(theNode, aBuilder);

        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
        // The path is rewritten recursively with this same visitor, so it shares the maps and the
        // counter.
        aBuilder.path(transform(theNode.getPath(), this));

        // Only endpoints that carry a value, that is constants, are mapped, and variable endpoints
        // stay unchanged.
        if (!mSubVisitor.mReverse) {
            if (theNode.getPathStart().hasValue()) {
                aBuilder.pathStart(mSubVisitor.getCanonicalValue(theNode.getPathStart()));
            }
            if (theNode.getPathEnd().hasValue()) {
                aBuilder.pathEnd(mSubVisitor.getCanonicalValue(theNode.getPathEnd()));
            }
        } else {
            if (theNode.getPathStart().hasValue()) {
                aBuilder.pathStart(mSubVisitor.getOriginalFromCanonical(theNode.getPathStart()));
            }
            if (theNode.getPathEnd().hasValue()) {
                aBuilder.pathEnd(mSubVisitor.getOriginalFromCanonical(theNode.getPathEnd()));
            }
        }
        return aBuilder.build();
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
        return mSubVisitor.replaceConstantsInScan(theNode);
    }

    @Override
    protected PlanNode transform(BindPlanNode theNode) {
        BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
        // The child plan is rewritten before the bindings, so constants inside it are numbered
        // ahead of the bound constants.
        unaryVisit(theNode, aBuilder);
        Map<Integer, ValueProvider> aMap = aBuilder.getBindings();
        Map<Integer, ValueProvider> aNewMap = Maps.newHashMap();
        for (Map.Entry<Integer, ValueProvider> aEntry : aMap.entrySet()) {
            // Constant bindings are mapped directly. Going forward they take the canonical literal
            // of Variable.of(value, -1L); in reverse they are looked up in the
            // canonical-to-original map, and an entry with no recorded original is not put into
            // the new map.
            if (aEntry.getValue() instanceof ConstantValueProvider) {
                Value aValue = ((ConstantValueProvider) aEntry.getValue()).get();
                if (!mSubVisitor.mReverse) {
                    Variable aNewValue = mSubVisitor.getCanonicalValue(Variable.of(aValue, -1L));
                    aNewMap.put(aEntry.getKey(), ValueProviders.constant(aNewValue.getValue()));
                } else {
                    Variable aVar = mSubVisitor.mCan2origVarMap.get(Variable.of(aValue, -1L));
                    if (aVar != null) {
                        aNewMap.put(aEntry.getKey(), ValueProviders.constant(aVar.getValue()));
                    }
                }
            } else {
                // Other bindings are copied and wrapped in a Root, so the subvisitor rewrites the
                // copy, even when a constant is the whole expression.
                Root aRootProvider = new Root(aEntry.getValue().copy());
                aRootProvider.accept(mSubVisitor);
                aNewMap.put(aEntry.getKey(), aRootProvider.getArg());
            }
        }
        aBuilder.bindAll(aNewMap);
        return aBuilder.build();
    }

    /**
     * Clears both maps and the counter and turns reverse off, but keeps the new-var flag and the
     * mapping dictionary.
     */
    public void reset() {
        mSubVisitor.reset();
    }

    /**
     * Returns the live canonical-to-original map, not a copy, so later forward passes keep adding
     * to it until reset.
     */
    public Map<Variable, Variable> getValueMap() {
        return mSubVisitor.getValueMap();
    }

    public void setReverse(boolean theReverse) {
        mSubVisitor.setReverse(theReverse);
    }

    public void setMappingDictionary(MappingDictionary theMappingDictionary) {
        mSubVisitor.setMappingDictionary(theMappingDictionary);
    }

    // subvisitor doing the actual replacements
    final class ReplaceConstantsSubVisitor extends ParentAwareValueProviderVisitor {
        /**
         * Maps each canonical var to the original it replaced; forward passes write it and reverse
         * lookups read it.
         */
        private Map<Variable, Variable> mCan2origVarMap = Maps.newHashMap();
        /**
         * Maps each original to its canonical var, so a repeated constant reuses its first number
         * instead of getting a new one.
         */
        private Map<Variable, Variable> mOrig2canVarMap = Maps.newHashMap();
        /**
         * Holds the last canonical number handed out; the next new canonical var gets mCnt + 1.
         */
        private int mCnt = 0;
        private boolean mReverse = false;
        private boolean mNewCanonicalVars = true;
        private MappingDictionary mQueryMappingDictionary;

        public void reset() {
            mCan2origVarMap.clear();
            mOrig2canVarMap.clear();
            mCnt = 0;
            mReverse = false;
        }

        public Map<Variable, Variable> getValueMap() {
            return mCan2origVarMap;
        }

        public void setValueMap(Map<Variable, Variable> theValueMap) {
            // Only this map is replaced, with a copy; the original-to-canonical map and the
            // counter stay as they were.
            mCan2origVarMap = Maps.newHashMap(theValueMap);
        }

        public void setReverse(boolean theReverse) {
            this.mReverse = theReverse;
        }

        ScanNode replaceConstantsInScan(ScanNode theScan) {
            ScanNode.ScanNodeBuilder aBuilder = theScan.toBuilder();
            if (!mReverse) {
                // Subject, predicate and object are dereferenced directly, while the context may
                // be absent and is checked for null first. Only positions with a value are mapped.
                if (theScan.getSubject().getValue() != null) {
                    aBuilder.subject(getCanonicalValue(theScan.getSubject()));
                }
                if (theScan.getPredicate().getValue() != null) {
                    aBuilder.predicate(getCanonicalValue(theScan.getPredicate()));
                }
                if (theScan.getObject().getValue() != null) {
                    aBuilder.object(getCanonicalValue(theScan.getObject()));
                }
                if (theScan.getContext() != null && theScan.getContext().getValue() != null) {
                    aBuilder.context(getCanonicalValue(theScan.getContext()));
                }
            } else {
                if (theScan.getSubject().getValue() != null) {
                    aBuilder.subject(getOriginalFromCanonical(theScan.getSubject()));
                }
                if (theScan.getPredicate().getValue() != null) {
                    aBuilder.predicate(getOriginalFromCanonical(theScan.getPredicate()));
                }
                if (theScan.getObject().getValue() != null) {
                    aBuilder.object(getOriginalFromCanonical(theScan.getObject()));
                }
                if (theScan.getContext() != null && theScan.getContext().getValue() != null) {
                    aBuilder.context(getOriginalFromCanonical(theScan.getContext()));
                }
            }
            return aBuilder.sortType(theScan.getSortType()).build();
        }

        public Variable getOriginalFromCanonical(Variable theVar) {
            // Returns null when the canonical var has no recorded original. When a mapping
            // dictionary is set, the original is rebuilt with its ID from that dictionary in place
            // of the stored index.
            Variable aVar = mCan2origVarMap.get(theVar);
            if (aVar != null && aVar.hasValue() && mQueryMappingDictionary != null) {
                aVar = new Variable(aVar.getName(), aVar.getValue(), mQueryMappingDictionary.getID(aVar.getValue()));
            }
            return aVar;
        }

        public Variable getOriginalFromCanonical(int theVarName) {
            // Builds a var in the same shape that getCanonicalValue creates (name -1, a numeric
            // literal, index -1) and looks it up, so 2 addresses the second new canonical var
            // since the last reset.
            return getOriginalFromCanonical(new Variable(-1, new NumericMemLiteral(null, theVarName), -1L));
        }

        protected Variable getCanonicalValue(Variable theToBeReplaced) {
            // After a reset, constants A, B, A get 1, 2 and then 1 again from mOrig2canVarMap.
            // With mNewCanonicalVars false, an unmapped constant is returned unchanged and nothing
            // is recorded, so no number is used up.
            if (mOrig2canVarMap.containsKey(theToBeReplaced)) {
                return mOrig2canVarMap.get(theToBeReplaced);
            } else {
                if (mNewCanonicalVars) {
                    mCnt++;
                    Variable aNewCanVar = new Variable(-1, new NumericMemLiteral(null, mCnt), -1L);
                    mCan2origVarMap.put(aNewCanVar, theToBeReplaced);
                    mOrig2canVarMap.put(theToBeReplaced, aNewCanVar);
                    return aNewCanVar;
                } else {
                    return theToBeReplaced;
                }
            }
        }

        protected Variable getCanonicalValue(int theVarNameToBeReplaced) {
            return getCanonicalValue(new Variable(-1, new NumericMemLiteral(null, theVarNameToBeReplaced), -1L));
        }

        @Override
        public void visit(Exists theExpr) {
            // The EXISTS subplan goes back through the outer visitor, so its constants draw on the
            // same maps and counter as the enclosing plan.
            theExpr.setNode(TransformingPlanNodeVisitor.transform(theExpr.getNode(), ReplaceConstantsNodeVisitor.this));
        }

        @Override
        public void visit(ConstantValueProvider theExpr) {
            ValueProvider aParent = getParent();
            if (!mReverse) {
                aParent.replaceChildNode(theExpr, newValue(theExpr));
            } else {
                // Reverse lookups key on index -1, so the constant's own index is ignored, and a
                // constant with no recorded original is left in place.
                Variable aVar = mCan2origVarMap.get(new Variable(-1, theExpr.get(), -1L));
                if (aVar != null) {
                    aParent.replaceChildNode(theExpr, new ConstantValueProvider(aVar.getValue(), aVar.getIndex()));
                }
            }
        }

        private ValueProvider newValue(ValueProvider theExpr) {
            if (theExpr instanceof ConstantValueProvider) {
                ConstantValueProvider aValueProvider = (ConstantValueProvider) theExpr;
                if (!mReverse) {
                    // Going forward, the constant's own long index is stored in the original
                    // Variable, so a later reverse pass restores the value and the index together.
                    return ValueProviders.constant(getCanonicalValue(new Variable(-1, aValueProvider.get(), aValueProvider.longValue())).getValue());
                } else {
                    Variable aVar = mCan2origVarMap.get(new Variable(-1, aValueProvider.get(), -1L));
                    if (aVar != null) {
                        return new ConstantValueProvider(aVar.getValue(), aVar.getIndex());
                    }
                }
            }
            // Non-constants, and constants with no original in reverse, come back unchanged.
            return theExpr;
        }

        @Override
        public void visit(In theExpr) {
            // The IN node is rebuilt through ValueProviders.in, with newValue applied to the
            // tested expression and to each list element, and the new node replaces the old one in
            // its parent.
            super.visit(theExpr);
            ValueProvider aExpr = newValue(theExpr.getExpr());
            List<ValueProvider> aList = Lists.newArrayList();
            for (ValueProvider aExprInList : theExpr.getExprList()) {
                aList.add(newValue(aExprInList));
            }
            theExpr.getParent().replaceChildNode(theExpr, ValueProviders.in(aExpr, aList));
        }

        public void setMappingDictionary(MappingDictionary theQueryMappingDictionary) {
            mQueryMappingDictionary = theQueryMappingDictionary;
        }
    }
}

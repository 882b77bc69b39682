/*
 * Rewrites query plans so that constant subjects and objects of scans also match the resources
 * that an equality index records as equal to them. createOptimizingVisitor builds a fresh Visitor
 * for each plan, seeded with the plan's variable count so that any variables it mints start after
 * the existing ones. For each scan, getReplacements finds alternatives for the subject and the
 * object. In UNION mode the scan is expanded into a union of scans over every combination.
 * Otherwise each constant is swapped for a new variable, and sameAsNode ties that variable back to
 * the constant.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.optimizer.AbstractPlanNodeOptimizer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceConstantsWithSameAs extends AbstractPlanNodeOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplaceConstantsWithSameAs.class);
    /**
     * Shared empty result meaning the variable stays as it is; it is immutable, so callers only
     * read it.
     */
    private static final List<Variable> NO_REPLACEMENTS = ImmutableList.of();
    public enum SameAsType {
        JOIN,
        FILTER,
        UNION
    }
    /**
     * Selects the rewriting strategy: UNION expands constants into their equivalents, while JOIN
     * replaces each constant with a fresh variable joined to a SameAs node.
     */
    private SameAsType mType = SameAsType.UNION;
    private EqualityIndex mEqualityIndex;
    private MappingDictionary mDictionary;
    /**
     * Dictionary ids of constants that never get replacements; this set is checked before the
     * equality index is consulted.
     */
    private Set<Long> mNonIndividuals;

    public ReplaceConstantsWithSameAs(EqualityIndex theEqualityIndex,
                                      MappingDictionary theDictionary,
                                      Set<Long> theNonIndividuals) {
        mEqualityIndex = theEqualityIndex;
        mDictionary = theDictionary;
        mNonIndividuals = theNonIndividuals;
    }

    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
        return new Visitor(theVarInfo.getNumVariables());
    }

    /**
     * Reports that this pass changes variable usage, since scans may receive new variables or
     * swapped constants.
     */
    @Override
    public boolean updatesVariableUsage() {
        return true;
    }

    protected class Visitor extends TransformingPlanNodeVisitor {

        /**
         * Next unused variable number; it starts at the plan's variable count so that minted
         * variables come after the existing ones.
         */
        private int mNewVarCount = 0;

        private Visitor(int theVarCount) {
            mNewVarCount = theVarCount;
        }

        private Variable nextVar() {
            return Variable.of(mNewVarCount++);
        }

        @Override
        protected PlanNode transform(ScanNode theNode) {
            Variable aSubj = theNode.getSubject();
            List<Variable> aSubjReplacements = getReplacements(aSubj);
            Variable aObj = theNode.getObject();
            List<Variable> aObjReplacements = getReplacements(aObj);

            LOGGER.debug("Replacements:\n\t{}\n\t{}", aSubjReplacements, aObjReplacements);
            // A scan whose two ends both have no replacements is returned untouched.
            if (aSubjReplacements.isEmpty() && aObjReplacements.isEmpty()) {
                return theNode;
            }

            // In UNION mode getReplacements yields either no replacements or at least two, and the
            // case where both lists are empty has already returned, so this branch serves the
            // modes that return one fresh variable per constant.
            if (aSubjReplacements.size() <= 1 && aObjReplacements.size() <= 1) {
                ScanNode aScan = theNode;

                if (!aSubjReplacements.isEmpty()) {
                    aScan = aScan.toBuilder().subject(aSubjReplacements.get(0)).build();
                }
                if (!aObjReplacements.isEmpty()) {
                    aScan = aScan.toBuilder().object(aObjReplacements.get(0)).build();
                }
                PlanNode aResult = aScan;
                // Each replaced end is then tied to its original constant, subject first, so the
                // object's SameAs node wraps the subject's.
                if (!aSubjReplacements.isEmpty()) {
                    aResult = sameAsNode(aResult, aSubj, aScan.getSubject());
                }

                if (!aObjReplacements.isEmpty()) {
                    aResult = sameAsNode(aResult, aObj, aScan.getObject());
                }
                return aResult;
            }

            // expand into one scan per combination of subject and object replacements, joined by a union
            List<ScanNode> aScans = Lists.newArrayList();
            if (aSubjReplacements.isEmpty()) {
                aScans.add(theNode);
            }
            else {
                for (Variable aSubjReplacement : aSubjReplacements) {
                    ScanNode aScan = theNode.toBuilder()
                            .subject(aSubjReplacement)
                            .build();
                    aScans.add(aScan);
                }
            }

            // Each pass removes one scan from the front and appends one copy per object
            // replacement, so after n passes only expanded scans remain; subject equivalents a,b
            // and object equivalents x,y,z yield six scans a-x, a-y, a-z, b-x, b-y, b-z.
            if (!aObjReplacements.isEmpty()) {
                int n = aScans.size();
                for (int i = 0; i < n; i++) {
                    ScanNode aScan = aScans.remove(0);
                    for (Variable aObjReplacement : aObjReplacements) {
                        ScanNode aNewScan = aScan.toBuilder()
                                .object(aObjReplacement)
                                .build();
                        aScans.add(aNewScan);
                    }
                }
            }

            // Folds the scans into nested binary unions, placing each later scan as the left
            // operand of the union built so far.
            PlanNode aResult = aScans.get(0);
            int n = aScans.size();
            for (int i = 1; i < n; i++) {
                ScanNode aScan = aScans.get(i);
                aResult = PlanNodes.union(aScan, aResult);
            }

            return aResult;
        }

        private List<Variable> getReplacements(final Variable theVar) {
            // Only constants that are not listed as non-individuals get alternatives; variables
            // always keep their place.
            if (theVar.hasValue() && !mNonIndividuals.contains(theVar.getIndex())) {
                if (mType == SameAsType.UNION) {
                    try {
                        final long aID = theVar.getIndex();
                        LongIterator aEqs = mEqualityIndex.getEquivalents(aID);
                        List<Variable> aReplacements = Lists.newArrayList();
                        while (aEqs.hasNext()) {
                            long aEq = aEqs.next();
                            // The constant itself is reused as it is, while every other equivalent
                            // is rebuilt from its dictionary value and id.
                            Variable aConst = aEq == aID ? theVar : Variable.of(mDictionary.getValue(aEq), aEq);
                            aReplacements.add(aConst);
                        }
                        LOGGER.debug("Replace: {} {} {} ", theVar, aID, aReplacements);
                        // A single equivalent gives no alternatives, so the scan is left alone.
                        return aReplacements.size() == 1 ? NO_REPLACEMENTS : aReplacements;
                    }
                    catch (IndexException e) {
                        // Index failures are rethrown unchecked because transform declares no
                        // checked exceptions.
                        throw new RuntimeException(e);
                    }
                }
                else {
                    // Non-UNION modes swap the constant for exactly one fresh variable.
                    return ImmutableList.of(nextVar());
                }
            }
            else {
                return NO_REPLACEMENTS;
            }
        }

        /**
         * Wraps theArg in a node that relates the original constant theVar to the variable that
         * replaced it in the scan.
         */
        private PlanNode sameAsNode(PlanNode theArg, Variable theVar, Variable theValue) {
            // This is a reference comparison, so only an end that was not replaced is skipped.
            if (theVar == theValue) {
                return theArg;
            }

            switch (mType) {
                case JOIN:
                    return PlanNodes.join(theArg, SameAsPlanNode.create(theVar, theValue));
                case FILTER:
                    throw new UnsupportedOperationException("Not implemented yet");
                case UNION:
                default:
                    throw new AssertionError();
            }
        }
    }
}

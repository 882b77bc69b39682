/*
 * Estimates row counts and costs for reasoning plan nodes. Each estimator first sets the node's
 * cardinality and then sets its cost from that cardinality, so the two setter calls must stay in
 * that order. Top, property and type estimates charge only defaultReasoningOverhead per estimated
 * row. defaultEstimate is the one that also adds the argument's cost. The fixed numbers (hierarchy
 * depth, degrees, types per instance) are rough guesses rather than measured statistics.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;

final class ReasoningCosts {
    static void estimateTop(final ReasoningPlanNode theNode, final Costs.CostingContext theContext) {

        // The number of distinct subjects in the context is the whole estimate, marked
        // POSSIBLY_OFF.
        theNode.setCardinality(Cardinality.of(theContext.getDistinctSubjects(), Accuracy.POSSIBLY_OFF));

        // Reads back the cardinality set just above, so 1000 distinct subjects give a cost of 2 *
        // 1000 = 2000.
        theNode.setCost(defaultReasoningOverhead() * theNode.getCardinality().value());
    }

    static void estimatePropertyNode(final ReasoningPlanNode theNode, final Costs.CostingContext theContext) {

        // Terms are read by position: index 0 is the subject, 1 the predicate and 2 the object, so
        // the node must carry at least three terms.
        final QueryTerm aSubjectTerm = theNode.getTerms().get(0);
        final QueryTerm aPredicateTerm = theNode.getTerms().get(1);
        final QueryTerm aObjectTerm = theNode.getTerms().get(2);
        final PlanNode aArg = theNode.getArg();

        final double aCardinality;

        int aPropertyHierarchyDepth = 2; //estimate
        IndexReader aReader = theContext.getReader();

        // A constant predicate, or one the argument does not assure, is costed with the
        // triple-pattern statistics over all graphs, doubled by the assumed hierarchy depth: a
        // pattern estimate of 300 becomes 600.
        if (aPredicateTerm.isConstant() || !aArg.getAssuredVars().contains(aPredicateTerm.getName())) {
            // then try to estimate cardinality for p fixed scans
            aCardinality = aPropertyHierarchyDepth * aReader.getStatistics().getTriplePatternStatistics().estimate(aReader, aSubjectTerm, aPredicateTerm, aObjectTerm, ID.ALL_GRAPHS).value();
        }
        else {
            // This branch reads the node's own current cardinality as the property count, so a
            // cardinality must already be set on the node before this call.
            double aPropCount = theNode.getCardinality().value();

            int aOutDegree = 5; // again, estimate property distributions
            int aInDegree = 5;

            // With a property count of 10 and both degrees at 5: both ends constant gives 10, only
            // the subject constant gives 50, only the object constant gives 50, and neither gives
            // 250.
            if (aSubjectTerm.isConstant() && aObjectTerm.isConstant()) {
                aCardinality = aPropCount;
            }
            else if (aSubjectTerm.isConstant() && aObjectTerm.isVariable()) {
                aCardinality = aPropCount * aOutDegree;
            }
            else if (aSubjectTerm.isVariable() && aObjectTerm.isConstant()) {
                aCardinality = aPropCount * aInDegree;
            }
            else {
                aCardinality = aPropCount * aInDegree * aOutDegree;
            }
        }
        // Marked PROBABLY_OFF, while the top and type estimates use POSSIBLY_OFF.
        theNode.setCardinality(Cardinality.of(aCardinality, Accuracy.PROBABLY_OFF));

        theNode.setCost(defaultReasoningOverhead() * theNode.getCardinality().value());

    }

    static void estimateTypeNode(final ReasoningPlanNode theNode, final Costs.CostingContext theContext) {
        // The double is cast to int before dividing, so this is integer division: 12345 subjects
        // give 123, and fewer than 100 give 0.
        final int aInstancesPerType =  ((int) theContext.getDistinctSubjects())/100;
        final double aTypesPerInstance = theNode.getReasoningOpType() == ReasoningOperatorType.Hybrid_Type ? 2D : 1.5D;
        final QueryTerm aInstanceTerm = theNode.getTerms().get(0);
        final QueryTerm aTypeTerm = theNode.getTerms().get(1);
        // A term counts as bound when it is a constant or when the argument assures its variable.
        final boolean aInstanceBound = aInstanceTerm.isConstant() || theNode.getArg().getAssuredVars().contains(aInstanceTerm.getName());
        final boolean aTypeBound = aTypeTerm.isConstant() || theNode.getArg().getAssuredVars().contains(aTypeTerm.getName());

        //Maybe re-write another way for legibility?

        final double aCardinality;
        if (!aInstanceBound && !aTypeBound) {
            // Only the object count is halved here: 1000 subjects, 400 objects and 1.5 types per
            // instance give 1.5 * (1000 + 200) = 1800.
            aCardinality = aTypesPerInstance * (theContext.getDistinctSubjects() + theContext.getDistinctObjects() / 2);
        }
        else if (!aInstanceBound) {
            // Only the type is bound. A constant type gives the instances-per-type figure, while a
            // type variable bound by the argument multiplies that figure by the argument's
            // cardinality.
            if (aTypeTerm.isConstant()) {
                aCardinality = aInstancesPerType;
            }
            else {
                aCardinality = aInstancesPerType * theNode.getArg().getCardinality().value();
            }
        }
        else if (!aTypeBound) {
            // Only the instance is bound, which mirrors the case above using types per instance.
            if (aInstanceTerm.isConstant()) {
                aCardinality = aTypesPerInstance;
            }
            else {
                aCardinality = aTypesPerInstance * theNode.getArg().getCardinality().value();
            }
        }
        else if (aInstanceTerm.isConstant() && aTypeTerm.isConstant()) {
            // The branches from here on are reached only when both terms are bound. Two constants
            // check a single fact.
            aCardinality = 1;
        }
        else if (aInstanceTerm.isVariable() && aTypeTerm.isConstant()) {
            // A variable instance here is bound by the argument, yet the estimate does not scale
            // with the argument's cardinality.
            aCardinality = aInstancesPerType;
        }
        else if (aInstanceTerm.isConstant() && aTypeTerm.isVariable()) {
            aCardinality = aTypesPerInstance;
        }
        else {
            // Both terms are variables bound by the argument, so each input row is checked once.
            aCardinality = theNode.getArg().getCardinality().value();
        }

        theNode.setCardinality(Cardinality.of(aCardinality, Accuracy.POSSIBLY_OFF));

        theNode.setCost(defaultReasoningOverhead() * theNode.getCardinality().value());

    }

    static void defaultEstimate(final ReasoningPlanNode theNode) {
        // The argument's cardinality object is reused as is, then the overhead is added on top of
        // its cost: an argument cost of 50 and a cardinality of 20 give 50 + 2 * 20 = 90.
        theNode.setCardinality(theNode.getArg().getCardinality());
        theNode.setCost(theNode.getArg().getCost() + defaultReasoningOverhead() * theNode.getCardinality().value());
    }

    static double defaultReasoningOverhead() {
        // A per-row multiplier shared by every estimator in this class.
        return 2D;
    }
}

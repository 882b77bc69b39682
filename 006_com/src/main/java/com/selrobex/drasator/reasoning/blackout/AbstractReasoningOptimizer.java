/*
 * Plan optimizer that registers a fixed set of OWL 2, RDFS and RDF terms in the index's mapping
 * dictionary, then has a subclass-built AbstractPlanRewriter rewrite the plan. Each optimize call
 * builds a new rewriter from the reader and variable info.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;

import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Query optimizer which rewrites query plans for reasoning using an {@link AbstractPlanRewriter}.
 * </p>
 *
 *
 */
public abstract class AbstractReasoningOptimizer implements PlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractReasoningOptimizer.class);

    public boolean updatesVariableUsage() {
        return false;
    }

    public PlanNode optimize(final PlanNode theNode, final PlanVarInfo theInfo, final IndexReader theReader) throws DrasatorException {
        // The terms are added before the rewriter is created, so they are in the dictionary for
        // the whole rewrite; this runs on every call.
        addBuiltinKeywords(theReader);
        AbstractPlanRewriter aVisitor = createRewriter(theReader, theInfo);
        return aVisitor.rewrite(theNode, theInfo);
    }

    protected abstract AbstractPlanRewriter createRewriter(final IndexReader theReader, final PlanVarInfo theInfo);

    /**
     * Adds eight terms: owl:Thing, owl:Nothing, the top and bottom object and data properties,
     * rdfs:Literal and rdf:type.
     */
    private void addBuiltinKeywords(final IndexReader theConnection) {
        MappingDictionary theDict = theConnection.getMappings();
        theDict.add(OWL2.THING);
        theDict.add(OWL2.NOTHING);
        theDict.add(OWL2.TOP_OBJECT_PROPERTY);
        theDict.add(OWL2.BOTTOM_OBJECT_PROPERTY);
        theDict.add(OWL2.TOP_DATA_PROPERTY);
        theDict.add(OWL2.BOTTOM_DATA_PROPERTY);
        theDict.add(RDFS.LITERAL);
        theDict.add(RDF.TYPE);
    }

}

package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;

/**
 * <p>Util class which shares information among auxiliar classes for the creation of plan nodes.</p>
 *    
 */
final class RewritingToPlanNodeContext {
	private final PlanVarInfo.Builder mPlanVarInfoBuilder;
	private final MappingDictionary mDictionary;
	private final LongSet mFilteredValues;
	private final IndexReader mReader;
	
	/**
	 * Creates a new RewritingToPlanNodeContext with the given parameters. 
	 * @param theVarInfo PlanVarInfo for the current transformation.
	 * @param theReader The Drasator reader for performing IO over the DB instance.
	 * @param theFilteredValues The IDs for the entities in the RDF graph marked as equal to other entities which may not appear in the result set for the current transformation.
	 */
	RewritingToPlanNodeContext(PlanVarInfo theVarInfo, IndexReader theReader, LongSet theFilteredValues){
		// The builder is seeded from theVarInfo, and every new plan variable in this
		// transformation is drawn from this one builder.
		mPlanVarInfoBuilder = PlanVarInfo.builder(theVarInfo);
		mReader = theReader;
		// The dictionary is taken from the reader once, and all ID lookups and additions go
		// through it.
		mDictionary = mReader.getMappings();
		mFilteredValues = theFilteredValues;
	}
	
	/**
	 * Gets the current plan variable info builder for this transformation from query rewritings to plan nodes.
	 * @return The current PlanVarInfo builder for this transformation.
	 */
	PlanVarInfo.Builder getPlanVarInfoBuilder(){
		return mPlanVarInfoBuilder;
	}
	
	/**
	 * Gets the Drasator dictionary over the DB instance. 
	 * @return The Drasator dictionary over the DB instance.
	 */
	MappingDictionary getDictionary(){
		return mDictionary;
	}
	
	/**
	 * Gets the set of long IDs in the DB mark as equality to other
	 *  This set is queried to guarantee that entities marked as equal to others are not included in the results.
	 * @return the IDs of the filtered entities
	 */
	LongSet getFilteredValues(){
		// Returned as is, so callers share and see the same set that was passed in.
		return mFilteredValues;
	}
	
	IndexReader getReader(){
		return mReader;
	}
}

/*
 * Decides whether a named entity counts as empty by looking its URI up in per-context URI sets,
 * and builds oracles narrowed to chosen contexts; isEmpty needs the URI in every context's set,
 * while getOracleView shares or filters that map into a new oracle over the same IndexReader.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.DataSourceOracle;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.IndexReader;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DrasatorStatisticsOracle extends DataSourceOracle {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorStatisticsOracle.class);
	private static final ValueFactory VF = DrasatorValueFactory.instance();

	private final IndexReader mConnection;

	/**
	 * Keyed by context id; starts empty, so isEmpty answers true until a map is set.
	 */
	private Map<Long, Set<URI>> mEmptyPredicatesMap = Maps.newHashMap();
	
	public DrasatorStatisticsOracle(IndexReader theConnection) {		
		mConnection = theConnection;
	}
	
	public void setEmptyPredicates(Map<Long, Set<URI>> nonEmptyPredsMap) {
		mEmptyPredicatesMap = nonEmptyPredsMap;
	}
	
	@Override
	public boolean isEmpty(final NamedEntity theEntity) {
		boolean result = true;
		
		try {
			URI argURI = VF.createURI(theEntity.getName());
			
			Set<URI> emptyPredicates = Sets.newHashSet();
			// Null sets are skipped, and any other set lacking the URI gives false; e.g. with
			// {1:{p}, 2:{q}}, p is missing from context 2.
			for(Long context : mEmptyPredicatesMap.keySet()) {
				emptyPredicates = mEmptyPredicatesMap.get(context);
				if(emptyPredicates != null) {
					if(emptyPredicates.contains(argURI)) {
						continue;
					}
					
					return false;
				}
			}			
		}
		catch(Exception e) {
			return false;
		}
				
		return result;
	}	

	public DrasatorStatisticsOracle getOracleView(final List<Long> theContexts) {		
		Map<Long, Set<URI>> oracleView = null;
		
		// With -2 or 0 requested, the whole map is shared unfiltered.
		if(theContexts.contains(-2L) || theContexts.contains(0L)) {
			oracleView = mEmptyPredicatesMap;
		}
		else {		
			// Guava's filterKeys returns a live view, so later changes to the parent map show
			// through.
			oracleView = Maps.filterKeys(mEmptyPredicatesMap, new Predicate<Long>() {
				public boolean apply(Long arg) {
					return theContexts.contains(arg);
				}
			});
		}
		
		DrasatorStatisticsOracle result = new DrasatorStatisticsOracle(mConnection);
		result.setEmptyPredicates(oracleView);
		
		return result;
	}
}

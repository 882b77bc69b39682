/*
 * Builds a SELECT DISTINCT ?s SPARQL query from LDObject descriptions, using the openrdf query
 * builder, and renders it to a string with SPARQLQueryRenderer. addFilter and orderBy add
 * graph-pattern groups to the shared mBuilder. addFilter gives each filtered property a fresh
 * variable var1, var2, and so on, and records it in mPropVarMap so that orderBy can sort on it.
 * allProperties and getProperties replace the builder with a ?p ?o select for one subject.
 * renderQuery adds a catch-all ?s ?p ?o group if no method set hasProjection, then renders,
 * wrapping any failure in CollectionsException.
 */
package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.BasicLDObject;
import com.selrobex.jsonld.types.JsonIRI;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.openrdf.model.Value;
import org.openrdf.query.algebra.Compare.CompareOp;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.queryrender.QueryRenderer;
import org.openrdf.queryrender.builder.GroupBuilder;
import org.openrdf.queryrender.builder.QueryBuilder;
import org.openrdf.queryrender.builder.QueryBuilderFactory;
import org.openrdf.queryrender.builder.ValueExprFactory;
import org.openrdf.queryrender.sparql.SPARQLQueryRenderer;

public class SPARQLBuilder {

	final QueryRenderer mRenderer;
	QueryBuilder<ParsedTupleQuery>  mBuilder;
	public static final String SUBJECT_VAR ="s";
	public static final String PREDICATE_VAR ="p";
	public static final String OBJECT_VAR ="o";
	/**
	 * Maps a property key to the variable addFilter bound it to; a later addFilter on the same key
	 * overwrites the entry, and orderBy reads it back.
	 */
	private final Map<String, String> mPropVarMap;
	private final String VAR_PREFIX="var";
	/**
	 * Incremented once per filtered property and never reset, so variable names stay distinct
	 * across repeated addFilter and orderBy calls on one builder.
	 */
	private int varCount =1;
	private boolean hasProjection = false;
	
	private SPARQLBuilder(){
		mRenderer = new SPARQLQueryRenderer();
		mBuilder = QueryBuilderFactory.select(SUBJECT_VAR).distinct();
		mPropVarMap = Maps.newHashMap();
	}
	
	public SPARQLBuilder addFilter(LDObject theFilterObj){
		
		if(theFilterObj!=null){
			hasProjection = true;
			GroupBuilder<ParsedTupleQuery, QueryBuilder<ParsedTupleQuery>> aGrpBuilder = mBuilder.group();
			Map<String, Object> aProps = theFilterObj.getProperties();
			Map<String, JsonIRI> aContextMap = theFilterObj.getContextMap();
			// With an id, the properties are ignored and the group matches any triple whose
			// subject equals that id.
			if(theFilterObj.hasId()){
				aGrpBuilder.atom(SUBJECT_VAR, PREDICATE_VAR, OBJECT_VAR);
				aGrpBuilder.filter(SUBJECT_VAR, CompareOp.EQ, theFilterObj.getId());
			}
			else {
				for(Entry<String, Object> aEntry: aProps.entrySet()){
					String aAbsProp = aEntry.getKey();
					// Every property adds the pattern ?s <prop> ?varN, so a matching subject must
					// have the property even when no filter follows.
					aGrpBuilder.atom(SUBJECT_VAR,new JsonIRI(aAbsProp), VAR_PREFIX+varCount);
					if(aEntry.getValue() instanceof LDObject){
					   LDObject aFilterOpLO = (LDObject) aEntry.getValue();
					   Map<String, Object> aOpProps = aFilterOpLO.getProperties();
					   if(aOpProps.size()>0){
						   for(Entry<String, Object> aOpEntry: aOpProps.entrySet()){
							   // Keys that are not operators are skipped; each operator key adds
							   // its own FILTER on the same variable, and SPARQL requires every
							   // FILTER in a group to hold.
							   if(QueryOperators.isOperator(aOpEntry.getKey())){
								   CompareOp aCompOp = QueryOperators.getInstance().getCompareOp(aOpEntry.getKey());
								   Value aFilterVal;
								   if(aOpEntry.getValue() instanceof LDObject){
								      aFilterVal = ((LDObject)aOpEntry.getValue()).getId(); 
								   }
								   else {
									  // Only the first cast value is compared, so a list here
									  // contributes just its first element.
									  aFilterVal = Utilities.castValue(aOpEntry.getValue(), aFilterOpLO.getContextMap()).get(0); 
								   }
								   aGrpBuilder.filter(VAR_PREFIX+varCount, aCompOp, aFilterVal);
							   }
						   }
					   }
					   else {
						   // A nested object without properties acts as an equality test on its
						   // id; if it has no id either, only the triple pattern remains.
						   if(aFilterOpLO.hasId())
						      aGrpBuilder.filter(VAR_PREFIX+varCount, CompareOp.EQ, aFilterOpLO.getId());
					   }
					}
					else {
						// A null value leaves just the triple pattern, which orderBy relies on to
						// bind a variable for sorting.
						if(aEntry.getValue()!=null){
							List<Value> aValues = Utilities.castValue(aEntry.getValue(), aContextMap);
							List<ValueExpr> aEqValueExp = Lists.<ValueExpr>newArrayList();
							for(Value aVal: aValues){
								aEqValueExp.add(ValueExprFactory.eq(VAR_PREFIX+varCount, aVal));
							}
							// Several values become alternatives, e.g. ["a","b"] yields
							// FILTER(?var1 = "a" || ?var1 = "b").
							aGrpBuilder.filter(getOrValueExpression(aEqValueExp));
						}
					}
					mPropVarMap.put(aAbsProp, VAR_PREFIX+varCount);
					varCount++;
				}
			}
			mBuilder = aGrpBuilder.closeGroup();
		}
		return this;
	}
	
	public SPARQLBuilder limit(int theLimit){
		mBuilder.limit(theLimit);
		return this;
	}
	
	public SPARQLBuilder offset(int theOffset){
		mBuilder.offset(theOffset);
		return this;
	}
	
	/**
	 * Sorts descending when a property's number is negative and ascending otherwise, e.g. {"name":
	 * -1} orders by the name variable descending. It first runs addFilter with null values so that
	 * each property gets a bound variable to sort on.
	 */
	public SPARQLBuilder orderBy(LDObject theOrderByObj){
		if(theOrderByObj!=null){
			 LDObject aFilterSetting = new BasicLDObject();
			 for(String aProp: theOrderByObj.getProperties().keySet()) {
				 aFilterSetting.append(aProp, null);
			 }
			 addFilter(aFilterSetting);
			 for(String aProp: theOrderByObj.getProperties().keySet()) {
				 String aVar = mPropVarMap.get(aProp);
				 int aOrderFlag = theOrderByObj.getPropertyAsNumber(aProp).intValue();
				 if(aOrderFlag<0)
					mBuilder.orderByDesc(aVar);
				 else
					mBuilder.orderByAsc(aVar);
			}
		}
		return this;
	}
	
	public SPARQLBuilder from(JsonIRI... theContext){
		
		// Null entries are skipped; each remaining IRI adds a FROM clause.
		if(theContext!=null && theContext.length >0){
		   for(JsonIRI aGraph: theContext){
			   if(aGraph!=null)
			      mBuilder.from(aGraph);
		   }
		}
		return this;
	}
	
	
	// Folds the expressions into a right-nested OR; null for an empty list
	private ValueExpr getOrValueExpression(List<ValueExpr> theList){
		ValueExpr aExp = null;
		// Three items fold as or(a, or(b, c)).
		if(theList.size()>2){
			aExp = getOrValueExpression(theList.subList(1, theList.size()));
			return ValueExprFactory.or(theList.get(0), aExp);
		}
		else if(theList.size()==2){
			return ValueExprFactory.or(theList.get(0), theList.get(1));
		}
		else if(theList.size()==1){
			return theList.get(0);
		}
		return null;
	}
	
	private ValueExpr getAndValueExpression(List<ValueExpr> theList){
		ValueExpr aExp = null;
		aExp = getOrValueExpression(theList.subList(1, theList.size()));
		return ValueExprFactory.and(theList.get(0), aExp);
	}
	
	public SPARQLBuilder addAll(){
		// Matches every triple so that ?s is bound; this does not set hasProjection.
		mBuilder.group().atom(SUBJECT_VAR, PREDICATE_VAR, OBJECT_VAR).closeGroup();
		return this;
	}

	public SPARQLBuilder allProperties(JsonIRI theSubjectIRI){
		hasProjection = true;
		// Replaces the whole builder, so earlier filters, limits and FROM clauses are discarded.
		mBuilder = QueryBuilderFactory.select(PREDICATE_VAR,OBJECT_VAR).group().atom(theSubjectIRI, PREDICATE_VAR, OBJECT_VAR)
				.closeGroup();
		return this;
	}

	public SPARQLBuilder getProperties(JsonIRI theSubjectIRI, LDObject theProperties){
		hasProjection = true;
		mBuilder = QueryBuilderFactory.select(PREDICATE_VAR,OBJECT_VAR);
		Map<String, Object> aFields = theProperties.getProperties();
		GroupBuilder<ParsedTupleQuery, QueryBuilder<ParsedTupleQuery>>  aGrpBuilder = 
				mBuilder.group()
		  .atom(theSubjectIRI, PREDICATE_VAR, OBJECT_VAR);

		List<ValueExpr> aExprProps = Lists.<ValueExpr>newArrayList();
		for(Entry<String, Object> aEntry: aFields.entrySet()){
			// Each value is parsed through toString: 1 includes the property and any other integer
			// excludes it, while non-numeric text throws NumberFormatException. With no property
			// included, no filter is added and all of the subject's properties match.
			Integer aIncludeFlag = Integer.parseInt(aEntry.getValue().toString());
			if(aIncludeFlag==1){
			   aExprProps.add(ValueExprFactory.eq(PREDICATE_VAR,new JsonIRI(aEntry.getKey())));
			}
		}
		if(!aExprProps.isEmpty()){
			aGrpBuilder.filter(getOrValueExpression(aExprProps));
		}
		mBuilder = aGrpBuilder.closeGroup();
		return this;
	}

	public String renderQuery() throws CollectionsException{
		String aSPARQLStr = null;
		if(!hasProjection){
			addAll();
		}
		try {
			aSPARQLStr = mRenderer.render(mBuilder.query());
		} catch (Throwable t) {
            throw new CollectionsException(t);
		}
		return aSPARQLStr;
	}
	
	public static SPARQLBuilder createInstance(){
		return new SPARQLBuilder();
	}
}

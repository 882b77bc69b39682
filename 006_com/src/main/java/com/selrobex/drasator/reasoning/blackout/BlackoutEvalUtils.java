/*
 * Static helpers that evaluate a Blackout query clause against an index and turn Blackout terms
 * into openrdf values. executeQueryClause rebuilds the clause so that every variable is projected,
 * maps each variable to a plan variable, and plans the clause through QueryToPlanNode. It then
 * runs the plan and wraps the solutions in a TupleQueryResult that owns the index reader until it
 * is closed. getExplanation hands proof building to ProofGenerator, and createValue relies on
 * createLiteral for literal terms.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.InferredClause;
import com.clarkparsia.blackout.Literal;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.Variable;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedBindingSetIteration;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.reasoning.MutableProof;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.IteratingTupleQueryResult;

public final class BlackoutEvalUtils {

	/**
	 * Constructor
	 */
	private BlackoutEvalUtils() {
		// Throwing here stops instantiation even through reflection, so the class stays a holder
		// of static methods only.
		throw new AssertionError();
	}

	/**
	 * Build the entailment proof of the given query clause.
	 * @param theQueryClause the query clause
	 * @param theBinding the result
	 * @param theConstraint the condition
	 * @return the proof
	 */
	public static MutableProof getExplanation(Clause theQueryClause, BindingSet theBinding, Expression theConstraint) {
		return ProofGenerator.generateProof(theQueryClause, theBinding, theConstraint);
	}

	/**
	 * The reader taken from the connection passes to the returned result, so the caller must close
	 * the result to release it. If planning or execution throws DrasatorException, the reader is
	 * closed here before rethrowing.
	 */
	public static TupleQueryResult executeQueryClause(Clause theQueryClause, Set<IRI> theContexts, IndexConnection theConn) throws DrasatorException {
		final IndexReader aReader = theConn.getReader();

		TupleQueryResult aResult;

		try {
			// All clause variables become head arguments, which makes the rebuilt clause select
			// every binding rather than only the original head.
			List<Term> aClauseVars = Lists.newArrayList(theQueryClause.getVariables());
			Clause aSelectAllQueryClause;
			// The rebuilt clause keeps the subtype's extra data: an InferredClause keeps its main
			// and side premises, and an ObjectClause seeds the builder with its original(). Any
			// other clause keeps only the head and body.
			if (theQueryClause instanceof InferredClause) {
				aSelectAllQueryClause = 
	            		QueryBuilder.newQuery().headArgs(aClauseVars).
	                  		body(theQueryClause.getBody()).
	                  		mainPremise(((InferredClause) theQueryClause).mainPremise()).
	                  		sidePremise(((InferredClause) theQueryClause).sidePremise()).
	                  		build();			
			} else if (theQueryClause instanceof ObjectClause) {
				aSelectAllQueryClause = 
	            		QueryBuilder.newQuery(((ObjectClause) theQueryClause).original()).headArgs(aClauseVars).
	                  	body(theQueryClause.getBody()).
	                  	build();				
			} else {
				aSelectAllQueryClause = 
	            		QueryBuilder.newQuery().headArgs(aClauseVars).
	                  		body(theQueryClause.getBody()).
	                  		build();
			}

			List<QueryTerm> aDistinguishedVariables = Lists.newArrayList();
			List<String> theBindingNames = Lists.newArrayList();
			PlanVarInfo.Builder aPlanVarInfoBuilder = PlanVarInfo.builder();

       		// Each head variable gets two names. The result reports it under its own name, while
       		// the plan uses "x" plus its index, so a variable with index 2 is planned as "x2".
       		// Both lists follow head order, so binding names line up with the projection.
       		for(Term aTerm : aSelectAllQueryClause.getHead().getVariables()) {
	            Variable aVariable = (Variable) aTerm;
	    		theBindingNames.add(aVariable.getName());
	    		aDistinguishedVariables.add(Expressions.variable(aVariable.getIndex()));
		        aPlanVarInfoBuilder.addToProjection(aPlanVarInfoBuilder.addVar("x" + aVariable.getIndex()));
	        }

			PlanVarInfo aPlanVarInfo = aPlanVarInfoBuilder.build();

			QueryDataset aQueryDataset = QueryDataset.builder().defaultGraphs(theContexts).build();

			// The rewriting result contains only the rebuilt clause, and the dataset is scoped to
			// the default graphs built from theContexts.
			QueryToPlanNode aQueryToPlanNode = new QueryToPlanNode(new RewritingToPlanNodeContext(aPlanVarInfo, aReader, CarrotUtil.EMPTY_LONG_SET),
					aDistinguishedVariables,
					new ScopedDataset(aQueryDataset, QueryDataset.Scope.Default), null,
					new RewritingResult(Sets.newHashSet(aSelectAllQueryClause)));

			Plan aPlan = Plan.create(aQueryToPlanNode.transform(aSelectAllQueryClause), aQueryDataset);
			SolutionIterator aSolutions = ExecutionContext.create(ConnectableIndex.of(theConn), aPlan).exec(aPlan);
			// OpBasedBindingSetIteration converts plan solutions back to openrdf bindings, using
			// the reader's mappings and the same PlanVarInfo that built the projection.
			aResult = new IteratingTupleQueryResult(theBindingNames,
				          new OpBasedBindingSetIteration(aSolutions, theBindingNames, aReader.getMappings(), aPlanVarInfo)) {

	            @Override
	            protected void handleClose() throws QueryEvaluationException {
	                // The iteration is closed first, then the reader, so no solution is read from
	                // a closed reader.
	                super.handleClose();
	              
					IndexUtils.closeQuietly(aReader);
	            }
	        };
		} catch (DrasatorException e) {
			// No result exists yet to own the reader, so it is released here.
			IndexUtils.closeQuietly(aReader);
			throw e;
		}

		return aResult;
	}
	
    public static Value createValue(Term theTerm) {
        // Only LITERAL terms become literals; every other term type is treated as an IRI built
        // from the term's name.
        return (theTerm.getType() == TermType.LITERAL) ? createLiteral((Literal) theTerm) : Values.iri(theTerm.getName());
    }
    
    public static org.openrdf.model.Literal createLiteral(Literal theLiteral) {
        final String aLexicalValue = theLiteral.getLexicalValue();
        final String aLang = theLiteral.getLanguage();
        final URI aDatatype = theLiteral.getDatatype();

        // A datatype takes precedence over a language tag. When both are null, the result is a
        // plain literal.
        if (aDatatype != null) {
            return Values.literal(aLexicalValue, Values.iri(aDatatype.toString()));
        }
        else if (aLang != null) {
            return Values.literal(aLexicalValue, aLang);
        }

        return Values.literal(aLexicalValue);
    }
}

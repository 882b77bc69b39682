/*
 * Builds and runs a Drasator query plan from a Blackout query clause, and converts Blackout terms
 * into Stark values. executeQueryClause first widens the clause with selectAll so that its head
 * projects every clause variable. It then registers each head variable both as a distinguished
 * query term and as a projected plan variable. Together with any extra clauses, it hands them to
 * QueryToPlanNode, which produces a plan node. That node is flattened if it is a Scope, wrapped in
 * a Plan with freshly numbered variable names, and executed on the same connection that supplied
 * the index reader.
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
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.net.URI;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that turn a Blackout query clause into an executed Drasator plan, and Blackout
 * terms into Stark values. The class cannot be instantiated.
 */
public final class BlackoutEvalUtils {

	/**
	 * Blocks instantiation, including through reflection, by failing in the constructor.
	 */
	private BlackoutEvalUtils() {
		throw new AssertionError();
	}

	/**
	 * Builds a copy of theQueryClause whose head projects all of the clause's variables.
	 * 
	 * @throws DrasatorException
	 */
	private static Clause selectAll(Clause theQueryClause) throws DrasatorException {
		// The head takes the variables in the order getVariables returns them, which later fixes
		// the order of the projected plan variables.
		final List<Term> aClauseVars = Lists.newArrayList(theQueryClause.getVariables());
		Clause aSelectAllQueryClause;
		// Each clause kind is rebuilt with the same body. Inferred clauses keep their main and
		// side premises, object clauses start from their original, and any other clause gets only
		// the new head and body.
		if(theQueryClause instanceof InferredClause) {
			aSelectAllQueryClause = QueryBuilder.newQuery().headArgs(aClauseVars).body(theQueryClause.getBody()).mainPremise(((InferredClause) theQueryClause).mainPremise())
					.sidePremise(((InferredClause) theQueryClause).sidePremise()).build();
		}
		else if(theQueryClause instanceof ObjectClause) {
			aSelectAllQueryClause = QueryBuilder.newQuery(((ObjectClause) theQueryClause).original()).headArgs(aClauseVars).body(theQueryClause.getBody()).build();
		}
		else {
			aSelectAllQueryClause = QueryBuilder.newQuery().headArgs(aClauseVars).body(theQueryClause.getBody()).build();
		}
		return aSelectAllQueryClause;
	}

	private static RewritingResult rewritingResult(final Clause theQueryClause, final Set<Clause> theAdditionalClauses) {
		Iterable<Clause> aClauses = ImmutableList.of(theQueryClause);
		// With no extra clauses the rewriting result holds just the query clause; otherwise the
		// query clause comes first, followed by the extra clauses.
		if(!theAdditionalClauses.isEmpty()) {
			aClauses = Iterables.concat(aClauses, theAdditionalClauses);
		}
		return new RewritingResult(aClauses);
	}

	/**
	 * This method uses internal components and needs to be changed whenever internal logic changes, e.g. as
	 * {@link QueryToPlanNode} component will change, or data structures like {@link PlanVarInfo}.
	 */
	public static SolutionIterator<?> executeQueryClause(final Clause theQueryClause, final Set<IRI> theContexts, final ConnectableConnection theConn,
			final Set<Clause> theAdditionalClauses) throws IndexException {

		QueryToPlanNode aQueryToPlanNode = null;

		try (IndexReader aReader = theConn.as(IndexConnection.class).get().getReader()) {

			final Clause aSelectAllQueryClause = selectAll(theQueryClause);

			// need to create distinguished variables in the QueryToPlanNode and update
			// builder
			final List<QueryTerm> aDistinguishedVariables = Lists.newArrayList();

			final com.selrobex.drasator.plan.PlanVarInfo.Builder aPlanVarInfoBuilder = PlanVarInfo.builder();

			// The cast relies on the head having been built from getVariables in selectAll.
			for(Term aTerm : aSelectAllQueryClause.getHead().getVariables()) {
				final Variable aVariable = (Variable) aTerm;
				aDistinguishedVariables.add(Expressions.variable(aVariable.getIndex()));
				// The projected plan variable is named "x" plus the Blackout variable index, so
				// variable 3 becomes "x3".
				aPlanVarInfoBuilder.addToProjection(aPlanVarInfoBuilder.addVar("x" + aVariable.getIndex()));
			}

			// The caller's contexts become the default graphs of the dataset, and the same dataset
			// is later attached to the Plan.
			final QueryDataset aQueryDataset = QueryDataset.builder().defaultGraphs(theContexts).build();

			aQueryToPlanNode = new QueryToPlanNode(
					new RewritingToPlanNodeContext(aPlanVarInfoBuilder, aReader, CarrotUtil.EMPTY_LONG_SET), aDistinguishedVariables,
					new ScopedDataset(aQueryDataset, QueryDataset.Scope.Default), null, rewritingResult(aSelectAllQueryClause, theAdditionalClauses));

			// need to generate plannodes for clauses besides qc
			PlanNode aNode = aQueryToPlanNode.transform(aSelectAllQueryClause);

			// A top-level Scope node is expanded, and any other node type is used unchanged.
			final PlanNode aCollapsedNode = aNode.getType() == PlanNodeType.Scope ? ScopeExpand.expand(aNode) : aNode;

			final BiMap<Integer, String> aVarNames = HashBiMap.create();

			// Each variable id is named by its own decimal string, so id 5 is named "5"; distinct
			// ids give distinct names, as the BiMap requires.
			for(Integer v : aCollapsedNode.getAllVars()) {
				aVarNames.put(v, String.valueOf(v));
			}

			final PlanVarInfo aPlanVarInfo = PlanVarInfo.create(aVarNames, aCollapsedNode);

			final Plan aPlan = Plan.create(aCollapsedNode, aQueryDataset, aPlanVarInfo);

			return ExecutionContext.create(theConn, aPlan).executable(aPlan, true).executeChild();
		}
	}

	public static Value createValue(final Term theTerm) {
		// Only LITERAL terms become literals; every other term type is turned into an IRI from its
		// name.
		return theTerm.getType() == TermType.LITERAL ? createLiteral((Literal) theTerm) : Values.iri(theTerm.getName());
	}
	public static com.drasator.stark.Literal createLiteral(final Literal theLiteral) {
		String aLexicalValue = theLiteral.getLexicalValue();
		String aLang= theLiteral.getLanguage();
		URI aDatatype = theLiteral.getDatatype();

		// A datatype takes precedence over a language, so a literal carrying both loses its
		// language tag; with neither, a plain literal is returned.
		if (aDatatype != null) {
			return Values.literal(aLexicalValue, Values.iri(aDatatype.toString()));
		}
		else if(aLang != null) {
			return Values.literal(aLexicalValue, aLang);
		}

		return Values.literal(aLexicalValue);
	}
}

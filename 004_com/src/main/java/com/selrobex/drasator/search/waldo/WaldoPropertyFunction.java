/*
 * Registers the full-text match property function under two IRIs and plans, checks, explains,
 * estimates and translates its use into a WaldoOperator. A builder validates the pattern's objects
 * (query text plus optional numeric settings) and subjects (result and optional score variables),
 * then creates a WaldoPlanNode. The same positional rule reads the objects in validateInput,
 * explain, estimate and the operator's constructor. The second object is a threshold if it is
 * float, double or decimal, otherwise a limit. The third is the limit when no limit has been seen
 * yet, else the offset, and a fourth is always the offset.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.Copyables;
import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractPropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.AbstractPropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyFunction;
import com.selrobex.drasator.plan.PropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.SearchOptions;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;

import com.drasator.stark.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * PropertyFunction which is used to correlate text from literals found in the DB.
 */
public final class WaldoPropertyFunction implements PropertyFunction {
    /**
     * The Drasator textMatch IRI and the ARQ textMatch IRI both map to this function.
     */
    private static final List<IRI> URI_LIST = ImmutableList.of(DrasatorPropertyFunctions.ontology().textMatch,
                                                                    WaldoLARQVocab.ontology().textMatch);

    @Override
    public List<IRI> getURIs() {
        // Both IRIs in the list resolve to this function, so either spelling in a query leads to
        // the same planning and evaluation.
        return URI_LIST;
    }

    @Override
    public WaldoNodeBuilder newBuilder() {
        return new WaldoNodeBuilder();
    }

    /**
     * Builds WaldoPlanNodes from a parsed pattern and rejects malformed patterns before any node
     * is created.
     */
    static class WaldoNodeBuilder extends AbstractPropertyFunctionNodeBuilder<WaldoPlanNode> {

        @Override
        protected void validate() {
            // Base checks run first, then the Waldo-specific rules for objects (inputs) and
            // subjects (outputs); each failure throws IllegalStateException.
            super.validate();
            validateInput(mObjects);
            validateOutput(mSubjects);
        }

        @Override
        public List<QueryTerm> getInputs() {
            // Reports no inputs, so every object is taken as a constant argument rather than a
            // binding to read from upstream solutions.
            return ImmutableList.of();
        }

        @Override
        public boolean hasInputs() {
            return false;
        }

        @Override
        protected WaldoPlanNode createNode(final ImmutableSet<Integer> theSubjVars,
                                    final ImmutableSet<Integer> theObjVars,
                                    final ImmutableSet<Integer> theContextVars,
                                    final ImmutableSet<Integer> theAllVars) {

            // Every non-constant subject is bound by each solution the operator emits, so all of
            // them count as assured variables; validateOutput already ensures that all subjects
            // are variables.
            ImmutableSet.Builder<Integer> assured = ImmutableSet.builder();

			for (QueryTerm var : mSubjects) {
				if (!var.isConstant()) {
					assured.add(var.getName());
				}
			}

            // Subject, predicate and object variable sets are passed as empty, and only the
            // context variables, the assured set and the full variable set are forwarded.
            return new WaldoPlanNode(mArg, mSubjects, mObjects, mContext, mScope,
                                     mCost, mCardinality, ImmutableSet.<Integer>of(),
                                     ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(),
                                     theContextVars, assured.build(), theAllVars);

        }
    }

    /**
     * Accepts one to four constant literal objects: a query string, then the numeric settings in
     * the positional order described at the top.
     */
    private static void validateInput(final List<QueryTerm> theInputs) throws IllegalStateException {
        if (theInputs.isEmpty()) {
            throw new IllegalStateException("Too few input values, Waldo plan nodes require at least one (search term) input, and no more than four " +
                                            "(search term, threshold, limit, offset).");
        }
		else if (theInputs.size() > 4) {
			throw new IllegalStateException("Too many input values, Waldo plan nodes only support up to three inputs, search term, " +
                                            "threshold, limit, and offset.");
		}

		// Each object must be a constant literal, because the objects are read as literals while
		// planning, before any solution exists.
		for (QueryTerm var : theInputs) {
			if (!var.isConstant()) {
				throw new IllegalStateException("Waldo plan nodes do not support variables as arguments");
			}
			else if (!(var.getValue() instanceof Literal)) {
				throw new IllegalStateException("Waldo plan nodes do not support non-literal values as inputs.");
			}
		}

		// The query literal must be plain (null datatype) or xsd:string; language tags are not
		// checked here.
		Literal lit = (Literal) theInputs.get(0).getValue();
		if (lit.getDatatype() != null && !lit.getDatatype().equals(XMLSchema.STRING)) {
			throw new IllegalStateException("Invalid datatype for input literal, only untyped or xsd:string literals allowed.");
		}

		boolean sawLimit = false;
		boolean sawThreshold = false;
		boolean sawOffset = false;

		// Example: ("foo", 0.5 as decimal, 10) sets threshold then limit, while ("foo", 10, 5)
		// sets limit then offset.
		if (theInputs.size() > 1) {
			Iterator<QueryTerm> iter = theInputs.subList(1, theInputs.size()).iterator();
			QueryTerm var = iter.next();
			lit = (Literal) var.getValue();
			if (isValidThresholdType(lit.getDatatype())) {
				sawThreshold = true;
			}
			else if (XMLSchema.INTEGER.equals(lit.getDatatype())) {
				sawLimit = true;
			}
			else {
				throw new IllegalStateException("Invalid input to search operator, must be a numeric literal");
			}

			if (iter.hasNext()) {
				var = iter.next();
				lit = (Literal) var.getValue();
				if (!EvalUtil.isIntegerDatatype(lit.getDatatype())) {
					throw new IllegalStateException("Invalid limit or offset specified, must be an integer");
				}
				// When a limit already came from the second position, this integer is taken as the
				// offset.
				if (sawLimit) {
					sawOffset = true;
				}
				else {
					sawLimit = true;
				}
			}
			if (iter.hasNext()) {
				var = iter.next();
				lit = (Literal) var.getValue();
				if (!EvalUtil.isIntegerDatatype(lit.getDatatype())) {
					throw new IllegalStateException("Invalid offset specified, must be an integer");
				}
				sawOffset = true;
			}
			// The size check above allows at most three terms after the query, and all three have
			// been consumed by this point, so this branch cannot be reached.
			if (iter.hasNext()) {
				throw new AssertionError();
			}
		}
    }

	/**
	 * Determine whether theDatatype is allowed for thresholds
	 */
	static boolean isValidThresholdType(IRI theDatatype) {
		// A null datatype (plain literal) is never a threshold; float, double or xsd:decimal
		// qualify, so 0.5 is a threshold and 10 is not.
		return theDatatype != null && (EvalUtil.isFloatingPointDatatype(theDatatype)
		                          || theDatatype.equals(DrasatorValueFactory.XSD.DECIMAL));
	}

    /**
     * Requires one or two subjects, the result and optionally the score, and each must be a
     * variable because the operator writes values into them.
     */
    private static void validateOutput(final List<QueryTerm> theOutputs) throws IllegalStateException {
        if (theOutputs.isEmpty()) {
            throw new IllegalStateException("Too few output values, Waldo plan nodes require at least one (search result) output, and no more than " +
                                            "two (search result, score).");
        } else if (theOutputs.size() >= 3) {
            throw new IllegalStateException("Too many output values, Waldo plan nodes only support up to two outputs, search result and score.");
        }

		for (QueryTerm var : theOutputs) {
			if (var.isConstant()) {
				throw new IllegalStateException("Waldo plan nodes do not support bound variables as arguments.");
			}
		}
	}


	/**
	 * Renders the node for query plans, as in "Full-Text(query='foo', limit=10, Scores above 0.5)
	 * -> ?x" followed by the cardinality text.
	 */
	@Override
	public String explain(PropertyFunctionPlanNode theNode, QueryTermRenderer theTermRenderer) {
		StringBuilder builder = new StringBuilder();
		builder.append("Full-Text(");

		// inputs
		Iterator<QueryTerm> iter = theNode.getObjects().iterator();

		String query = iter.next().getValue().stringValue();
		// The value -1 marks both limit and threshold as not given, and a later check replaces a
		// missing limit with the search option's default value.
		int limit = -1;
		int offset = 0;
		double threshold = -1;

		if (iter.hasNext()) {
			final Value value = iter.next().getValue();
			if (isValidThresholdType(((Literal)value).getDatatype())) {
				threshold = ((Literal)value).doubleValue();
			}
			else {
				limit = ((Literal)value).intValue();
			}
		}

		if (iter.hasNext()) {
			final Value value = iter.next().getValue();
			// A limit of -1 at this point means the second term was a threshold, so this term is
			// the limit; otherwise it is the offset.
			if (limit == -1) {
				limit = ((Literal)value).intValue();
			}
			else {
				offset = ((Literal)value).intValue();
			}
		}

		if (iter.hasNext()) {
			final Value value = iter.next().getValue();
			offset = ((Literal) value).intValue();
		}


		if (limit == -1) {
			limit = SearchOptions.SEARCH_DEFAULT_LIMIT.getDefaultValue();
		}

		builder.append(String.format("query='%s'", query))
		       .append(", limit=").append(limit).append(-1 == threshold ? "" : ", Scores above " + threshold);

		builder.append(") -> ");
		// With one subject only the result variable is shown; with two, both the result and score
		// variables are named.
		if (theNode.getSubjects().size() == 1) {
			builder.append(theTermRenderer.render(theNode.getSubjects()));
		}
		else {
			builder.append(String.format("(results=%s, scores=%s)", theTermRenderer.render(theNode.getSubjects().get(0)),
			                                                   theTermRenderer.render(theNode.getSubjects().get(1))));
		}

		builder.append(ExplainRenderer.toCardinalityString(theNode));
		return builder.toString();
	}

	@Override
	public void estimate(PropertyFunctionPlanNode theNode) throws PlanException {
		// Estimates both cardinality and cost from the limit alone, ignoring any threshold,
		// because the limit caps how many results come back.
		int limit = -1;
		Iterator<QueryTerm> iter = theNode.getObjects().iterator();
		iter.next();
		if (iter.hasNext()) {
			final Value value = iter.next().getValue();
			if (isValidThresholdType(((Literal) value).getDatatype())) {
				// ignore
			}
			else {
				limit = ((Literal) value).intValue();
			}
		}

		// When the second term was a threshold, the third term is the limit; when it was a limit,
		// the third term is an offset and is not read.
		if (limit == -1 && iter.hasNext()) {
			final Value value = iter.next().getValue();
			limit = ((Literal) value).intValue();

		}

		if (limit == -1) {
			limit = SearchOptions.SEARCH_DEFAULT_LIMIT.getDefaultValue();
		}

		// Example: with a limit of 50 the cardinality is 50, and with an argument whose known cost
		// is 100 the node cost is 150.
		theNode.setCardinality(Cardinality.of(limit));

		if (theNode.getArg() != null && PlanNodes.isKnownCost(theNode.getArg().getCost())) {
			theNode.setCost(theNode.getArg().getCost() + limit);
		}
		else {
			theNode.setCost(limit);
		}
	}

	@Override
	public Operator translate(ExecutionContext theConnection, PropertyFunctionPlanNode theNode, Operator theOperator) throws TranslateException {
		// The operator relies on the node having been built by WaldoNodeBuilder, so any other
		// PropertyFunctionPlanNode type is rejected.
		if (theNode instanceof WaldoPlanNode == false) {
			throw new TranslateException("Incorrect type of PlanNode supplied to this PropertyFunction, cannot translate.");
		}

		// The search index connection is needed to build the searcher; when the database
		// connection cannot supply one, translation fails.
		SearchIndexConnection searchConn = theConnection.getConnection()
		                                                .as(SearchIndexConnection.class)
		                                                .orElseThrow(() -> new TranslateException("The database has search functionality disabled; " +
                                                                                                  "please enable it if you want " +
                                                                                                  "literal search enabled as a service " +
		                                                                                          "or in SPARQL query evaluation."));

		return new WaldoOperator(theConnection, searchConn, theNode);
	}

	/**
	 * Plan node for a full-text match, holding the query arguments as objects and the result and
	 * score variables as subjects.
	 */
	static class WaldoPlanNode extends AbstractPropertyFunctionPlanNode {
		WaldoPlanNode(PlanNode theArg,
		              List<QueryTerm> theSubjects,
		              List<QueryTerm> theObjects,
		              QueryTerm theContext,
		              QueryDataset.Scope theScope,
		              double theCost,
		              Cardinality theCardinality,
		              ImmutableSet<Integer> theSubjVars,
		              ImmutableSet<Integer> thePredVars,
		              ImmutableSet<Integer> theObjVars,
		              ImmutableSet<Integer> theContextVars,
		              ImmutableSet<Integer> theAssuredVars,
		              ImmutableSet<Integer> theAllVars) {
			super(theArg, theSubjects, theObjects, theContext, theScope, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars,
			      theAssuredVars, theAllVars);
		}

		@Override
		public IRI getURI() {
			// Always reports the ARQ textMatch IRI, no matter which of the two registered IRIs
			// appeared in the query.
			return WaldoLARQVocab.ontology().textMatch;
		}

		@Override
		public ImmutableList<QueryTerm> getInputs() {
			// Matches the builder's empty inputs, so the node does not depend on bindings from its
			// argument.
			return ImmutableList.<QueryTerm> of();
		}

		@Override
		protected boolean canEquals(final Object theOther) {
			return theOther instanceof WaldoPlanNode;
		}

		@Override
		public WaldoPlanNode copy() {
			// The argument, subjects, objects and context are copied, while scope, cost,
			// cardinality and the immutable variable sets are passed through as they are.
			return new WaldoPlanNode(getArg() == null ? null : getArg().copy(), Copyables.copy(getSubjects()), Copyables.copy(getObjects()),
			                         Copyables.copy(getContext()), getScope(), getCost(), getCardinality(),
			                         getSubjectVars(), getPredicateVars(), getObjectVars(),
			                         getContextVars(), getAssuredVars(), getAllVars());
		}

		@Override
		protected PropertyFunctionNodeBuilder createBuilder() {
			// Lets a node be rebuilt through the same validating builder that created it.
			return new WaldoNodeBuilder();
		}

		@Override
		public String toString() {
			return "Waldo(" + Joiner.on(',').join(getObjects().stream().map(Object::toString).iterator()) +
			       " => " + Joiner.on(',').join(getSubjects().stream().map(Object::toString).iterator()) +
			       ", cardinality = " + getCardinality() +
			       ", cost = " + getCost() + ")";
		}
	}

    /**
     * a class to host the ARQ full text vocabulary
     */
    public static final class WaldoLARQVocab extends Vocabulary {

        /**
         * Created on first call to ontology() and reused afterwards.
         */
        private static WaldoLARQVocab INSTANCE = null;

        private WaldoLARQVocab() {
            super("http://jena.hpl.hp.com/ARQ/property#");
        }

        public static WaldoLARQVocab ontology() {
            if (INSTANCE == null) {
                INSTANCE = new WaldoLARQVocab();
            }

            return INSTANCE;
        }

        /**
         * Produces the textMatch IRI from the namespace given to the constructor.
         */
        public final IRI textMatch = term("textMatch");
    }
}

/*
 * Runs full-text search as a service plan node. The constructor parses the body into exactly one
 * parameter set and validates it. It then keeps the result and score variable ids, the query term,
 * and optional limit, offset and threshold literals. The planner uses the variable-set methods and
 * the two cardinality estimates. evaluate takes a Searchable from the connection, then runs either
 * one fixed search or, when the query is a variable, one search for each solution of the join
 * argument. Every hit binds the result variable to its id and, when a score variable exists, binds
 * that variable to a mapped literal of the score.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.ResettableIterators;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceParameterUtils;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.eval.service.Validator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.search.InternalSearchResult;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.SearchIndexOptions;
import com.selrobex.drasator.search.SearchOptions;
import com.selrobex.drasator.search.Searchable;
import com.selrobex.drasator.search.db.ConnectableSearchConnection;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.Literal;

import org.apache.lucene.util.BytesRef;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.search.waldo.WaldoVocabulary.LIMIT;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.OFFSET;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.QUERY;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.RESULT;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.SCORE;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.TEXTMATCH_SERVICE;
import static com.selrobex.drasator.search.waldo.WaldoVocabulary.THRESHOLD;

/**
 * A ServiceQuery for text search
 */
public class WaldoServiceQuery extends PlanNodeBodyServiceQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(WaldoServiceQuery.class);

    /**
     * Variable id taken from getName of the RESULT term.
     */
    private final int mResultVar;
    /**
     * Empty when the body has no SCORE parameter; its presence also turns scoring on in the
     * searcher.
     */
    private final Optional<Integer> mScoreVar;
    private final QueryTerm mQuery;
    /**
     * These are kept as literals and converted with intValue or doubleValue only when they are
     * used.
     */
    private final Optional<Literal> mLimit;
    private final Optional<Literal> mOffset;
    private final Optional<Literal> mThreshold;

    /**
     * Cache for estimateCardinality, filled on the first call and never cleared, so later costing
     * contexts get the first result.
     */
    private Cardinality mEstimate;

    WaldoServiceQuery(final PlanNode theBody) {
        super(TEXTMATCH_SERVICE, theBody);

        // Validate/parse the body
        Map<QueryTerm, ServiceParameters> parsedParams = ServiceParameterUtils.build(theBody);
        // A body that parses into no parameter sets, or into more than one, is rejected here with
        // IllegalArgumentException.
        Preconditions.checkArgument(parsedParams.size() == 1, "Text search requires a single parameter set");

        ServiceParameters params = parsedParams.values().iterator().next();

        // Validation comes before the reads below, and the bare get() on RESULT relies on the
        // validator's non-optional check of RESULT.
        new WaldoParameterValidator(params).validate();

        mResultVar = params.first(RESULT).map(QueryTerm::getName).get();
        mScoreVar = params.first(SCORE).map(QueryTerm::getName);
        // The validator treats QUERY as optional, so a body that has no query is rejected here.
        mQuery = params.first(QUERY).orElseThrow(() -> new IllegalArgumentException("Text search requires a query term"));
        mLimit = params.first(LIMIT).map((v) -> ((Literal)v.getValue().value()));
        mOffset = params.first(OFFSET).map((v) -> ((Literal)v.getValue().value()));
        mThreshold = params.first(THRESHOLD).map((v) -> ((Literal)v.getValue().value()));

        mEstimate = null;
    }

    /**
     * The search term: a constant, or the variable bound to the text to search for
     */
    public QueryTerm getQuery() {
        return mQuery;
    }

    public int getResultVar() {
        return mResultVar;
    }

    public Optional<Integer> getScoreVar() {
        return mScoreVar;
    }

    /**
     * The search parameters of this service call for the given query text, restricted to the
     * given document ids when there are any
     */
    public SearchQueryParameters createParameters(final String theQuery, final Collection<BytesRef> theDocIDs) {
        // Any value that is absent falls back to the matching SearchQueryParameters constant.
        // Scoring is requested only when there is a score variable. For example, limit 10 with no
        // offset or threshold gives NO_OFFSET, 10, NO_MINIMUM_THRESHOLD.
        return new SearchQueryParameters(theQuery,
                                         mOffset.map(Literal::intValue).orElse(SearchQueryParameters.NO_OFFSET),
                                         mLimit.map(Literal::intValue).orElse(SearchQueryParameters.NO_LIMIT),
                                         mThreshold.map(Literal::doubleValue).orElse(SearchQueryParameters.NO_MINIMUM_THRESHOLD),
                                         mScoreVar.isPresent(), false, theDocIDs);
    }

    @Override
    public Set<Integer> getRequiredUnboundOutputs() {
        // The service must bind these itself. With result 3 and score 5 the set is {3, 5}; without
        // a score it is {3}.
        return mScoreVar.<Set<Integer>>map((scoreVar) -> ImmutableSet.of(mResultVar, scoreVar)).orElse(Collections.singleton(mResultVar));
    }

    @Override
    public Set<Integer> getRequiredInputBindings() {
        // A variable query has to arrive already bound from the join argument, while a constant
        // query needs no input.
        if (mQuery.isVariable()) {
            return Collections.singleton(mQuery.getName());
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        ImmutableSet.Builder<Integer> vars = ImmutableSet.builder();
        vars.add(mResultVar);
        mScoreVar.ifPresent(vars::add);
        return vars.build();
    }

    @Override
    public ImmutableSet<Integer> getAllVars() {
        // The query variable is an input and is never reported among the variables this node
        // produces.
        return getAssuredVars();
    }

    @Override
    public boolean supportsJoinArgument() {
        // evaluate expects a join argument exactly when the query is a variable, and rejects one
        // when the query is a constant.
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares only the parsed parameters, not the body or the service IRI, and
        // hashCode uses the same six fields.
        if (!(obj instanceof WaldoServiceQuery)) {
            return false;
        } else {
            WaldoServiceQuery other = (WaldoServiceQuery) obj;

            return (this.mResultVar == other.mResultVar)
                && this.mScoreVar.equals(other.mScoreVar)
                && this.mQuery.equals(other.mQuery)
                && this.mLimit.equals(other.mLimit)
                && this.mOffset.equals(other.mOffset)
                && this.mThreshold.equals(other.mThreshold);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.mResultVar, this.mScoreVar, this.mQuery, this.mLimit, this.mOffset, this.mThreshold);
    }

    /**
     * Each argument solution is extended, its query binding is turned into search text, and the
     * same offset and limit are searched; one solution is emitted for each hit. Inside the lambda
     * a SearchException is rethrown unchecked.
     */
    private SolutionIterator searchForEachBinding(ExecutionContext theContext, Operator theArg, Searchable theSearchable, int offset, int limit) {
        BiFunction<String, Solution, Stream<Solution>> search = (searchQuery, soln) -> {
            try {
                List<InternalSearchResult> results = theSearchable.search(searchQuery, offset, limit);

                return results.stream().map((theObj) -> {
                    // The one extended solution is overwritten and returned for every hit of its
                    // search, so a consumer must use each emitted solution before it advances.
                    soln.set(mResultVar, theObj.getId());

                    mScoreVar.ifPresent((scoreVar) -> soln.set(scoreVar, theContext.getMappings().add(Values.literal(theObj.getScore()))));

                    return soln;
                });
            } catch (SearchException theE) {
                throw Throwables.propagate(theE);
            }
        };

        // The extender makes room for both the argument's variables and the output variables, so
        // the result and score slots can be set on the extended solution.
        final SolutionExtender extender = theContext.getSolutionFactory().createSolutionExtender(Sets.union(theArg.getVars(), getRequiredUnboundOutputs()));

        return SolutionIterator.flatten(Streams.stream(theArg).map((argSoln) -> {
            Solution soln = extender.extend(argSoln);
            final long binding = soln.get(mQuery.getName());

            // When the query variable's id is zero this input row produces no solutions, and no
            // search runs for it.
            if (binding == 0) {
                return Stream.empty();
            }

            // The bound value is looked up in the mappings and its lexical form is searched; a
            // literal "cat" searches for cat.
            final String searchQuery = Value.lex(theContext.getMappings().getValue(binding));

            return search.apply(searchQuery, soln);
        }));
    }

    @Override
    public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        // The supplier builds the exception only if the connection cannot be viewed as a
        // SearchIndexConnection.
        Supplier<TranslateException> error = () -> new TranslateException("The database has search functionality disabled; " +
            "please enable it if you want literal search enabled as a service or in SPARQL query evaluation.");

        SearchIndexConnection aSearchConn = theContext.getConnection().as(SearchIndexConnection.class).orElseThrow(error);

        Searchable aSearchable = aSearchConn.searchable(theContext.getOptions());

        // When no limit is given, the limit comes from the context's DEFAULT_LIMIT option, and the
        // offset defaults to 0.
        int limit = mLimit.map(Literal::intValue).orElse(theContext.get(SearchIndexOptions.DEFAULT_LIMIT));
        int offset = mOffset.map(Literal::intValue).orElse(0);

        // The threshold and the scoring flag are set on the Searchable before any search, so in
        // the variable case they apply to every per-binding search.
        mThreshold.map(Literal::doubleValue).ifPresent(aSearchable::setThreshold);

        aSearchable.setRequiresScoring(mScoreVar.isPresent());

        // A variable query needs a non-null join argument to supply its bindings, and a constant
        // query must have none.
        if (mQuery.isVariable()) {
            // Special (complicated) case for variable query
            Preconditions.checkState(theArg != null);

            return searchForEachBinding(theContext, theArg, aSearchable, offset, limit);
        } else {
            // Simple (fixed query) case
            Preconditions.checkState(theArg == null, "Unexpected join argument");
            Preconditions.checkState(mQuery.isConstant());

            try {
                List<InternalSearchResult> results = aSearchable.search(Value.lex(mQuery.getValue().value()), offset, limit);

                // Lists.transform gives a lazy view, so each element is made when it is read, and
                // each one overwrites the same single solution with that hit's id and score.
                Solution soln = theContext.getSolutionFactory().variables(getRequiredUnboundOutputs()).newSolution();
                Iterable<Solution> solnStream = Lists.transform(results, (searchRes) -> {
                    soln.set(mResultVar, searchRes.getId());

                    mScoreVar.ifPresent((scoreVar) -> soln.set(scoreVar, theContext.getMappings().add(Values.literal(searchRes.getScore()))));

                    return soln;
                });

                // The result is unsorted, and the resettable iterator is built over the
                // transformed list so it can be replayed; the last argument is a lambda that does
                // nothing.
                return ResetableSolutionIterator.of(ResettableIterators.fromIterable(solnStream), SortType.UNSORTED, () -> {});
            } catch (SearchException theE) {
                // Unlike the per-binding path, a SearchException here is wrapped in a checked
                // OperatorException.
                throw new OperatorException(theE);
            }
        }
    }

    @Override
    public String explain(final PlanVarInfo theVarInfo) {
        final StringBuilder aBuilder = new StringBuilder();
        aBuilder.append("Full-Text(");

        QueryTermRenderer qtr = new QueryTermRenderer(theVarInfo);

        // Explain the query
        aBuilder.append(String.format("query=%s", qtr.render(mQuery)));

        // Explain the limit/threshold
        mLimit.ifPresent((aLimit) -> aBuilder.append(", limit=").append(Value.lex(aLimit)));

        mThreshold.ifPresent((aOffset) -> aBuilder.append(", Scores above ").append(Value.lex(aOffset)));

        aBuilder.append(") -> ");

        aBuilder.append(mScoreVar.map((scoreVar) -> String.format("(result=%s, score=%s)", qtr.render(mResultVar), qtr.render(scoreVar.intValue())))
                                 .orElse(qtr.render(mResultVar)));

        return aBuilder.toString();
    }

    @Override
    public Cardinality estimateCardinality(final Costs.CostingContext theCostingContext) {
        if (mEstimate != null) {
            return mEstimate;
        }

        int aCardinality = mLimit.map(Literal::intValue).orElse(SearchOptions.SEARCH_DEFAULT_LIMIT.getDefaultValue());

        // Set a more accurate cardinality if possible
        if (mQuery.isConstant() && theCostingContext.getConnection() != null) {
            Optional<ConnectableSearchConnection> aConn = theCostingContext.getConnection().as(ConnectableSearchConnection.class);

            if (aConn.isPresent()) {
                // The base value is kept so it can be passed to count as its third argument; if
                // count throws, the warning is logged and the base value stays.
                int aLimit = aCardinality;

                try {
                    Searchable aSearchable = aConn.get().searchDocuments();

                     aCardinality = aSearchable.count(Value.lex(mQuery.getValue().value()), mOffset.map(Literal::intValue).orElse(0), aLimit);
                } catch (Exception e) {
                    LOGGER.warn("Error estimating cardinality of search query", e);
                }
            }
        }

        // The value is clamped to at least 1, so a count of 0 gives a cardinality of 1.
        mEstimate = Cardinality.of(Math.max(aCardinality, 1));

        return mEstimate;
    }

    @Override
    public Cardinality estimateJoinCardinality(Costs.CostingContext theCostingContext, PlanNode joined, int joinKey) {
        // If we're the result, we scale the query by the log_10 of the join cardinality to account for possible duplication (arbitrary growth rate).
        if (mQuery.isConstant() && joinKey == mResultVar) {
            return Cardinality.of(estimateCardinality(theCostingContext).value() * Math.log10(joined.getCardinality().value()),
                                  Accuracy.PROBABLY_OFF);
        } else if (mQuery.isVariable()) {
            return Cardinality.of(joined.getCardinality().value());
        }

        return super.estimateJoinCardinality(theCostingContext, joined, joinKey);
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        // Only the body is carried over, and build re-parses it through the constructor, so
        // validation runs again.
        return new WaldoServiceQueryBuilder().body(body());
    }

    private static class WaldoServiceQueryBuilder extends PlanNodeBodyServiceQueryBuilder {
        @Override
        public PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary theMappings, UnaryOperator<Constant> theIdentityMapping, boolean theCreateUnknowns) {
            // Only theCreateUnknowns set to false is accepted, and the constants in the body are
            // replaced without creating unknown mappings.
            Preconditions.checkArgument(!theCreateUnknowns);

            return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(theMappings, theIdentityMapping, false));
        }

        @Override
        public WaldoServiceQuery build() {
            return new WaldoServiceQuery(mBody);
        }
    }

    /**
     * {@link Validator} implementation which ensures that a text search service query
     * correctly uses its parameters.
     */
    static class WaldoParameterValidator extends Validator {
        WaldoParameterValidator(ServiceParameters theParameters) {
            super(theParameters);
        }

        /**
         * RESULT must be a single variable, while every other parameter is optional. QUERY may be
         * a single literal or a single variable, SCORE a variable, LIMIT and OFFSET integers, and
         * THRESHOLD a number. invalidPredicates is checked last.
         */
        public void validate() {
            singleVariable(RESULT);

            optional(QUERY, oneOf(this::singleLiteral, this::singleVariable));

            optional(SCORE, this::singleVariable);

            optional(LIMIT, this::singleInteger);
            optional(OFFSET, this::singleInteger);
            optional(THRESHOLD, this::singleNumber);

            invalidPredicates();
        }
    }
}

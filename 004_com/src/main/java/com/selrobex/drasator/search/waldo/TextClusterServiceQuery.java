/*
 * Clusters text values drawn from incoming solutions with the Carrot2 Lingo algorithm and adds
 * each solution's cluster label and score to it. The constructor reads one validated parameter set
 * from the service body, naming the optional query, the optional title, the contents, and the
 * optional label and score output variables. evaluate first drains the argument operator into a
 * stored solution sequence, tagging each stored solution and a matching Carrot2 document with the
 * same running number. It then clusters the documents, indexes the clusters by that number, and
 * replays the stored solutions, emitting one result for each cluster that holds the solution's
 * document.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.FlatMapSolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceParameterUtils;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.eval.service.Validator;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import org.carrot2.clustering.lingo.LingoClusteringAlgorithm;
import org.carrot2.core.Cluster;
import org.carrot2.core.Controller;
import org.carrot2.core.ControllerFactory;
import org.carrot2.core.Document;
import org.carrot2.core.ProcessingResult;

/**
 * Performs a text clustering using the Carrot2 clustering framework.
 */
public class TextClusterServiceQuery extends PlanNodeBodyServiceQuery {

	/**
	 * Created on first use under the class lock, then shared by every instance.
	 */
	private static Controller SHARED_CONTROLLER = null;

	/**
	 * Field on each Carrot2 document that carries the running number of its argument solution, so
	 * that clusters can be mapped back to solutions.
	 */
	private static final String DOC_ID_FIELD = "DOC_ID";

	final private Optional<QueryTerm> mSearchQueryTerm;

	final private Optional<Integer> mTitleVar;

	final private int mContentsVar;

	final private Optional<Integer> mClusterLabelsVar;

	final private Optional<Integer> mClusterScoreVar;

	public TextClusterServiceQuery(final PlanNode theBody) {
		super(WaldoVocabulary.TEXTCLUSTER_SERVICE, theBody);
		final Map<QueryTerm, ServiceParameters> parsedServiceParameters = ServiceParameterUtils.build(theBody);
		// Exactly one parameter set is accepted; any other count throws IllegalArgumentException.
		Preconditions.checkArgument(parsedServiceParameters.size() == 1, "Text clustering requires a single parameter set");
		final ServiceParameters serviceParameters = parsedServiceParameters.values().iterator().next();
		new TextClusterParameterValidator(serviceParameters).validate();
		mSearchQueryTerm = serviceParameters.first(WaldoVocabulary.QUERY);
		mTitleVar = serviceParameters.first(WaldoVocabulary.TITLE).map(QueryTerm::getName);
		// Unlike the other parameters, contents is taken with get(), so it must be present.
		mContentsVar = serviceParameters.first(WaldoVocabulary.CONTENTS).get().getName();
		mClusterLabelsVar = serviceParameters.first(WaldoVocabulary.CLUSTER_LABELS).map(QueryTerm::getName);
		mClusterScoreVar = serviceParameters.first(WaldoVocabulary.SCORE).map(QueryTerm::getName);
	}

	public Set<Integer> getRequiredUnboundOutputs() {
		final ImmutableSet.Builder<Integer> vars = ImmutableSet.builder();
		// The label and score variables are outputs this service fills, so they must not already
		// be bound by the input.
		mClusterScoreVar.ifPresent(vars::add);
		mClusterLabelsVar.ifPresent(vars::add);
		return vars.build();
	}

	public Set<Integer> getRequiredInputBindings() {
		final ImmutableSet.Builder<Integer> vars = ImmutableSet.builder();
		// A constant query needs no input binding; cluster passes it to Carrot2 as a hint instead.
		if (mSearchQueryTerm.isPresent() && mSearchQueryTerm.get().isVariable()) {
			vars.add(mSearchQueryTerm.get().getName());
		}
		mTitleVar.ifPresent(vars::add);
		vars.add(mContentsVar);
		return vars.build();
	}

	public ImmutableSet<Integer> getAssuredVars() {
		final ImmutableSet.Builder<Integer> vars = ImmutableSet.builder();
		mClusterScoreVar.ifPresent(vars::add);
		mClusterLabelsVar.ifPresent(vars::add);
		return vars.build();
	}

	public ImmutableSet<Integer> getAllVars() {
		return ImmutableSet.copyOf(Sets.union(getAssuredVars(), getRequiredInputBindings()));
	}

	/**
	 * evaluate rejects a null argument, because the documents to cluster come only from the
	 * argument's solutions.
	 */
	public boolean supportsJoinArgument() {
		return true;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (!(theObj instanceof TextClusterServiceQuery)) {
			return false;
		}
		final TextClusterServiceQuery other = (TextClusterServiceQuery) theObj;
		// Equality and the hash code use the five parsed parameters, not the body itself.
		return mSearchQueryTerm.equals(other.mSearchQueryTerm)
				&& mTitleVar.equals(other.mTitleVar)
				&& mContentsVar == other.mContentsVar
				&& mClusterLabelsVar.equals(other.mClusterLabelsVar)
				&& mClusterScoreVar.equals(other.mClusterScoreVar);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mSearchQueryTerm,
				mTitleVar,
				mContentsVar,
				mClusterLabelsVar,
				mClusterScoreVar);
	}

	/**
	 * Consumes the argument operator fully, because clustering needs every document at once. Each
	 * solution is widened to also hold the solution-id variable and the output variables, stamped
	 * with a running number (0, 1, 2 and so on) and stored. A Carrot2 document built from the
	 * lexical title and contents gets the same number, so a document's list index equals that
	 * number. The argument is closed before this method returns.
	 */
	private ArgSolutionsAndDocuments readArgSolutions(final int mSolutionIdVar, final Operator theArg, final ExecutionContext theContext) {
		final Set<Integer> varsInOutputSoln = new HashSet<>(theArg.getVars());
		varsInOutputSoln.add(mSolutionIdVar);
		varsInOutputSoln.addAll(getRequiredUnboundOutputs());

		final SolutionSequence.BuilderFactory builderFactory = theContext.getSolutionSequenceProvider().getSequenceFactory(varsInOutputSoln, theContext.getSolutionFactory(), MemoryOptions.standard());

		final SolutionExtender extender = theContext.getSolutionFactory().createSolutionExtender(varsInOutputSoln);
		final AtomicLong solnId = new AtomicLong();

		final List<Document> inputDocs = new ArrayList<>();
		final MappingDictionary dict = theContext.getMappings();
		SolutionSequence argSolnSeq;
		try (SolutionSequence.Builder builder = builderFactory.get()) {
			theArg.forEachRemaining(s -> {
				final Solution s2 = extender.extend(s);
				final long docId = solnId.getAndIncrement();
				s2.set(mSolutionIdVar, docId);
				builder.add(s2);
				// Resolves the solution's bindings through the mapping dictionary so that the
				// lexical forms of title and contents can be taken.
				final ValueSolution vs = new ValueSolution(s, dict);
				final String title = mTitleVar.map(v -> Value.lex(vs.get(v).value())).orElse("");
				inputDocs.add(new Document(title, Value.lex(vs.get(mContentsVar).value())).setField(DOC_ID_FIELD, docId));
			});
			theArg.forEachRemaining(builder::add);
			argSolnSeq = builder.build();
		}
		theArg.close();

		final ArgSolutionsAndDocuments solnsAndDocs = new ArgSolutionsAndDocuments();
		solnsAndDocs.argSolnSeq = argSolnSeq;
		solnsAndDocs.inputDocs = inputDocs;
		return solnsAndDocs;
	}

	/**
	 * Runs Lingo on the documents and indexes every (cluster, document) pair by the document's
	 * running number. A document found in two clusters gets two entries, and one found in no
	 * cluster gets none.
	 */
	private ImmutableListMultimap<Long, Pair<Cluster, Document>> cluster(final List<Document> inputDocs) {
		synchronized (TextClusterServiceQuery.class) {
			if (SHARED_CONTROLLER == null) {
				SHARED_CONTROLLER = ControllerFactory.createPooling();
			}
		}
		// Only a constant query serves as the hint; a variable query, or no query at all, gives a
		// null hint.
		final String queryHint = mSearchQueryTerm.map(qt -> qt.isConstant() ? Value.lex(qt.getValue().value()) : null).orElse(null);
		final ProcessingResult result = SHARED_CONTROLLER.process(inputDocs, queryHint, LingoClusteringAlgorithm.class);
		final List<Cluster> clusters = result.getClusters();
		return Multimaps.index(
				clusters.stream().flatMap(c -> Lists.transform(c.getAllDocuments(), d -> Pair.create(c, d)).stream()).iterator(),
				p -> (Long) p.second().getField(DOC_ID_FIELD));
	}

	public SolutionIterator evaluate(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {
		Preconditions.checkNotNull(theArg);
		// One above the highest variable id in the plan, so the solution-id variable cannot
		// collide with any plan variable.
		final int mSolutionIdVar = theVarInfo.getMaxVarId() + 1;

		final ArgSolutionsAndDocuments solnsAndDocs = readArgSolutions(mSolutionIdVar, theArg, theContext);
		final ImmutableListMultimap<Long, Pair<Cluster, Document>> docsById = cluster(solnsAndDocs.inputDocs);

		final MappingDictionary dict = theContext.getMappings();

		final CloseableIterator<Solution> argSolutions = solnsAndDocs.argSolnSeq.iterator();

		// Closing the result closes both the iterator and the stored sequence it reads from.
		return new FlatMapSolutionIterator(SolutionIterator.of(argSolutions, theArg.getSortType(), () -> AutoCloser.close(argSolutions, solnsAndDocs.argSolnSeq)),
				s -> {
					// A solution whose document fell in no cluster gets an empty list here and so
					// yields no output.
					final List<Pair<Cluster, Document>> clusters = docsById.get(s.get(mSolutionIdVar));
					return SolutionIterator.of(clusters.stream().map(clusterAndDoc -> {
						final Cluster cluster = clusterAndDoc.first();
						// The label and score are added to the mapping dictionary, and the ids it
						// returns are bound in the solution.
						mClusterLabelsVar.ifPresent(v -> s.set(v, dict.add(Values.literal(cluster.getLabel()))));
						mClusterScoreVar.ifPresent(v -> s.set(v, dict.add(Values.literal(cluster.getScore()))));

						return s;
					}));
				});
	}

	@Override
	public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
		// build() creates a new query from this body, so the parameters are parsed and validated
		// again.
		return new TextSearchServiceQueryBuilder().body(body());
	}

	static class TextClusterParameterValidator extends Validator {

		TextClusterParameterValidator(final ServiceParameters theParameters) {
			super(theParameters);
		}

		public void validate() {
			// The query may be either a single literal or a single variable; every other parameter
			// must be a single variable.
			optional(WaldoVocabulary.QUERY, oneOf(this::singleLiteral, this::singleVariable));
			optional(WaldoVocabulary.SCORE, this::singleVariable);
			optional(WaldoVocabulary.CLUSTER_LABELS, this::singleVariable);
			optional(WaldoVocabulary.TITLE, this::singleVariable);
			optional(WaldoVocabulary.CONTENTS, this::singleVariable);
			invalidPredicates();
		}
	}

	/**
	 * Pairs the stored argument solutions with their documents; a document's position in the list
	 * matches the solution-id value in its solution.
	 */
	private static class ArgSolutionsAndDocuments {
		List<Document> inputDocs;
		SolutionSequence argSolnSeq;
	}

	private static class TextSearchServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(final MappingDictionary theDictionary, final UnaryOperator<Constant> theMapping, final boolean thePerformValidation) {
			// Validation must be off here, and the replaced body is also built without it.
			Preconditions.checkArgument(!thePerformValidation);
			return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this)
					.body(replaceBodyConstants(theDictionary, theMapping, false));
		}

		@Override
		public TextClusterServiceQuery build() {
			return new TextClusterServiceQuery(mBody);
		}
	}
}

/*
 * Plans and runs model scoring inside the analytics graph service. translate wraps a plan body in
 * a PredictServiceQuery only when one of its scans has the constant predict predicate. The query's
 * constructor parses and validates the body's parameters once and keeps the argument, target and
 * confidence variable ids. At evaluation the query checks the stored model's argument count, loads
 * the model and hands the input operator to PredictIterator. That iterator scores each input row
 * and binds either the best prediction or, when confidence is requested, one row per prediction
 * with its confidence.
 */
package com.selrobex.drasator.analytics.services;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.Model;
import com.selrobex.drasator.analytics.models.ModelUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceParameterUtils;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.eval.service.Validator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class PredictService implements Service {

    @Override
    public boolean canEvaluate(final IRI theIRI) {
        return AnalyticsVocabulary.GRAPH.equals(theIRI);
    }

    @Override
    public PlanNode translate(final IRI theEndpoint, final PlanNode theNode, final IntFunction<String> theNames, final boolean theSilent) {
        // check whether the body contains a prediction
        boolean aContainsPrediction = ScanCollector.collect(theNode)
                                                     .stream()
                                                     .map(ScanNode::getPredicate)
                                                     .filter(QueryTerm::isConstant)
                                                     .map((v) -> v.getValue().value())
                                                     .anyMatch(AnalyticsVocabulary.predict::equals);
        // Bodies without a predict scan are returned unchanged and left to ordinary evaluation. A
        // body that has one but carries invalid parameters throws from the PredictServiceQuery
        // constructor.
        if (aContainsPrediction) {
            return PlanNodes.service()
                            .query(new PredictServiceQuery(theNode))
                            .silent(theSilent)
                            .build();
        } else {
            return theNode;
        }
    }

    /**
     * Holds the parsed form of one prediction body; each build from its builder runs the
     * constructor again, so parsing and validation are repeated on every rebuilt copy.
     */
    private static class PredictServiceQuery extends PlanNodeBodyServiceQuery {

        private int[] mArgumentVars;
        private int mTargetVar;
        /**
         * Variable id of the confidence output, or -1 when the body has no confidence parameter.
         */
        private int mConfidenceVar;
        private IRI mModelIRI;
        private Map<IRI, Literal> mParameters;

        PredictServiceQuery(PlanNode theBody) {
            super(AnalyticsVocabulary.GRAPH, theBody);

            // The body must have exactly one constant subject, the model IRI. Validation runs
            // before any field is read, so the get() calls below expect the predicates already
            // checked by PredictValidator.
            final ServiceParameters aParameters = ModelParameterUtils.getModelParameters(ServiceParameterUtils.build(theBody));
            new PredictValidator(aParameters).validate();

            mArgumentVars = aParameters.get(AnalyticsVocabulary.arguments)
                                     .stream()
                                     .mapToInt(QueryTerm::getName)
                                     .toArray();
            mTargetVar = aParameters.first(AnalyticsVocabulary.predict).get().getName();
            mConfidenceVar = aParameters.first(AnalyticsVocabulary.confidence).orElse(new Variable(-1)).getName();
            mModelIRI = (IRI) aParameters.first(AnalyticsVocabulary.modelIri).get().getValue().value();

            // Model options come from the nested parameters group, or from an empty group when it
            // is absent, which yields a single empty map. Giving two values for one option
            // produces several combinations and is rejected.
            List<Map<IRI, Literal>> aModelParameters = ModelParameterUtils.distinctParameters(aParameters.sub(AnalyticsVocabulary.parameters).orElse(new ServiceParameters()));
            Preconditions.checkArgument(aModelParameters.size() == 1, "List parameters not supported");
            mParameters = aModelParameters.get(0);
        }

        @Override
        public Set<Integer> getRequiredInputBindings() {
            // Every argument variable must already be bound by the joined input, since its value
            // is fed to the model.
            return Sets.<Integer>newHashSet(Arrays.stream(mArgumentVars).boxed().toArray(Integer[]::new));
        }

        private boolean hasConfidence() {
            return mConfidenceVar != -1;
        }

        @Override
        public Set<Integer> getRequiredUnboundOutputs() {
            // The prediction variable, plus the confidence variable when present, must be left
            // unbound by the input so the iterator can bind them.
            if (hasConfidence()) {
                return Sets.newHashSet(mTargetVar, mConfidenceVar);
            } else {
                return Collections.singleton(mTargetVar);
            }
        }

        @Override
        public ImmutableSet<Integer> getAssuredVars() {
            return ImmutableSet.<Integer>builder()
                               .addAll(getRequiredUnboundOutputs())
                               .build();
        }

        @Override
        public boolean supportsJoinArgument() {
            // Evaluation takes theArg as the rows to score, so the query is run as a join against
            // its input.
            return true;
        }

        @Override
        public SolutionIterator evaluate(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {

            Preconditions.checkArgument(theArg != null);

            // If the input already binds the target or confidence variable, scoring would
            // overwrite it, so such a join is refused.
            if (!Sets.intersection(theArg.getVars(), getRequiredUnboundOutputs()).isEmpty()) {
                throw new OperatorException("Cannot join predicted/confidence variable during model scoring");
            }

            // The arity check comes before loading: a model stored with 3 arguments and called
            // with ?a and ?b fails with "model was created with 3 arguments, 2 found".
            final int aNumberOfArguments = ModelUtils.numberOfArguments(theContext.getReader(), theContext.getMappings(), mModelIRI)
                                               .orElseThrow(OperatorException.of(mModelIRI + " is not a valid model"));
            if (aNumberOfArguments != mArgumentVars.length) {
                throw new OperatorException("Invalid number of arguments: model was created with " + aNumberOfArguments + " arguments, " + mArgumentVars.length + " found");
            }

            final Model aModel = ModelUtils.fromDb(theContext.getReader(), theContext.getMappings(), mModelIRI)
                                           .orElseThrow(OperatorException.of(mModelIRI + " is not a valid model"));

            // Solutions are extended to the input's variables plus the output variables, so the
            // iterator has slots to set.
            final Set<Integer> aSolutionVars = ImmutableSet.<Integer>builder()
                                                           .addAll(theArg.getVars())
                                                           .addAll(getRequiredUnboundOutputs())
                                                           .build();

            return new PredictIterator(theArg,
                                       theContext.getSolutionFactory().createSolutionExtender(aSolutionVars),
                                       mTargetVar,
                                       mConfidenceVar,
                                       mArgumentVars,
                                       aModel,
                                       theContext.getMappings(),
                                       mParameters);
        }

        @Override
        public String explain(final PlanVarInfo theVarInfo) {
            // Produces text such as Predict<m>(?a, ?b) -> ?p (confidence ?c), leaving out the
            // confidence part when there is no confidence variable.
            return String.format("Predict<%s>(?%s) -> ?%s%s",
                                 mModelIRI.toString(),
                                 Arrays.stream(mArgumentVars)
                                       .mapToObj(theVarInfo::getName)
                                       .collect(Collectors.joining(", ?")),
                                 theVarInfo.getName(mTargetVar),
                                 hasConfidence() ? " (confidence ?" + theVarInfo.getName(mConfidenceVar) + ")" : "");
        }

        @Override
        public Cardinality estimateJoinCardinality(final Costs.CostingContext theCostingContext, final PlanNode joined, final int joinKey) {

            // With confidence, each input row can become one row per prediction, and the estimate
            // doubles the joined side, for example 1000 rows to 2000 at the same accuracy.
            if (hasConfidence()) {
                Cardinality card = joined.getCardinality();
                return Cardinality.of(card.value() * 2, card.accuracy());
            }
            return super.estimateJoinCardinality(theCostingContext, joined, joinKey);
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            return new PredictServiceQueryBuilder().body(body());
        }

        private static class PredictServiceQueryBuilder extends PlanNodeBodyServiceQueryBuilder {

            @Override
            public PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary, final UnaryOperator<Constant> mapping, final boolean performValidation) {

                // Only the non-validating path is supported; a call with performValidation set to
                // true fails here.
                Preconditions.checkArgument(!performValidation);

                // RDF.NIL constants pass through unmapped, and every other constant goes through
                // the given mapping.
                UnaryOperator<Constant> wrappedMapping = (x) -> RDF.NIL.equals(x.getValue().value()) ? x : mapping.apply(x);

                return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(dictionary, wrappedMapping, false));
            }

            @Override
            public PredictServiceQuery build() {
                // Building parses mBody again through the constructor, so a body that no longer
                // validates fails here.
                return new PredictServiceQuery(mBody);
            }
        }
    }

    /**
     * Scores input rows lazily. Without confidence each input row yields one output row. With
     * confidence each input row yields one row per prediction; these are queued in mSolutions and
     * handed out before the next input row is read.
     */
    private static class PredictIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

        private final Operator mOperator;

        private final SolutionExtender mExtender;

        private final int mTarget;

        private final int mConfidence;

        private final int[] mVariables;

        private final Model mModel;

        private final MappingDictionary mMappings;

        private final Map<IRI, Literal> mParameters;

        /**
         * Rows already scored but not yet returned; it is only filled when a confidence variable
         * is present.
         */
        private final Queue<Solution> mSolutions;

        PredictIterator(final Operator theOperator, final SolutionExtender theExtender, final int theTarget, final int theConfidence, final int[] theVariables, final Model theModel, final MappingDictionary theMappings, final Map<IRI, Literal> theParameters) {
            mOperator = theOperator;
            mExtender = theExtender;
            mTarget = theTarget;
            mConfidence = theConfidence;
            mVariables = theVariables;
            mModel = theModel;
            mMappings = theMappings;
            mParameters = theParameters;
            mSolutions = new LinkedList<>();
        }

        @Override
        public void close() {
            // Closing the iterator also closes the input operator and the loaded model it holds.
            AutoCloser.close(mOperator, mModel);
        }

        @Override
        public SortType getSortType() {
            return SortType.UNSORTED;
        }

        @Override
        protected Solution computeNext() {
            // Return any pending results first.
            if (!mSolutions.isEmpty())
                return mSolutions.remove();

            if (mOperator.hasNext()) {
                // Get the next solution from the operator and extend it with the
                // new bindings.
                Solution aSolution = mExtender.extend(mOperator.next());
                // The model input is the bound value of each argument variable, read as a long
                // from the solution in argument order.
                long[] aInstance = Arrays.stream(mVariables).mapToLong(aSolution::get).toArray();

                // lookup the prediction given the model and the input solution
                Model.Prediction[] aPredictions = mModel.predict(aInstance, mMappings, mParameters);

                if (mConfidence == -1) {
                    // Without a confidence variable only the prediction chosen by
                    // Model.Prediction.max is kept.
                    Model.Prediction aBestPrediction = Model.Prediction.max(aPredictions);
                    aSolution.set(mTarget, aBestPrediction.getValue());
                    return aSolution;
                } else {
                    for (Model.Prediction aPrediction : aPredictions) {
                        // Each prediction gets its own copy, so queued rows do not share bindings.
                        aSolution = aSolution.copy();

                        aSolution.set(mTarget, aPrediction.getValue());
                        // The confidence number is turned into a literal and added to the mapping
                        // dictionary to get the id that the solution stores.
                        aSolution.set(mConfidence, mMappings.add(Values.literal(aPrediction.getConfidence())));

                        mSolutions.add(aSolution);
                    }

                    // The recursive call returns the first queued row. If the model returned no
                    // predictions the queue is still empty, and the call moves on to the next
                    // input row.
                    return computeNext();
                }
            }

            return endOfData();
        }
    }

    /**
     * Checks the prediction body's parameters with the base Validator rules. Confidence is checked
     * only when present, through optional, and invalidPredicates comes last, after the expected
     * predicates have been named.
     */
    private static class PredictValidator extends Validator {

        PredictValidator(final ServiceParameters theParameters) {
            super(theParameters);
        }

        @Override
        public void validate() {
            singleIRI(AnalyticsVocabulary.modelIri);
            multipleVariables(AnalyticsVocabulary.arguments);
            singleVariable(AnalyticsVocabulary.predict);
            optional(AnalyticsVocabulary.confidence, this::singleVariable);
            invalidPredicates();
        }
    }

}

/*
 * Trains a model from the solutions of a query body and returns triples describing the trained
 * model as query solutions. TrainService claims the training service IRI and wraps the body in a
 * TrainServiceQuery. Its constructor reads the service parameters from the body's scans, checks
 * them with TrainValidator, and resolves the argument variables, target variable and model IRI. At
 * evaluation time it drains the input operator into a dataset, optimizes and evaluates a model,
 * and emits solutions for the model's type, library, argument count, serialized data, evaluation
 * and tuned parameters. An existing model is refused unless overwrite is set, in which case it is
 * deleted only after training has succeeded.
 */
package com.selrobex.drasator.analytics.services;

import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.Defaults;
import com.selrobex.drasator.analytics.Evaluator;
import com.selrobex.drasator.analytics.Model;
import com.selrobex.drasator.analytics.Optimizer;
import com.selrobex.drasator.analytics.models.ModelUtils;
import com.selrobex.drasator.analytics.plan.ModelTrainingRewriter;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceParameterUtils;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.selrobex.drasator.plan.eval.service.Validator;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class TrainService extends SingleQueryService {

    /**
     * Only the exact training service IRI is accepted; any other IRI is left to other services.
     */
    public boolean canEvaluate(IRI theIri) {
        return AnalyticsVocabulary.TRAIN_SERVICE.equals(theIri);
    }

    /**
     * The service IRI is not passed on, because TrainServiceQuery always registers itself under
     * the training service IRI.
     */
    public ServiceQuery createQuery(IRI theServiceIRI, PlanNode theBody) {
        return new TrainServiceQuery(theBody);
    }

    private static class TrainValidator extends Validator {
        TrainValidator(final ServiceParameters theParameters) {
            super(theParameters);
        }

        /**
         * Any predicate not covered by the checks above invalidPredicates is reported by
         * invalidPredicates, so a new parameter must be declared here or every query using it is
         * rejected.
         */
        public void validate() {
            singleIRI(AnalyticsVocabulary.modelIri);
            multipleVariables(AnalyticsVocabulary.arguments);
            singleVariable(AnalyticsVocabulary.predict);
            // The model type is the only mandatory parameter here, and it must be one of the three
            // listed model classes.
            mandatory(RDF.TYPE, oneOf(AnalyticsVocabulary.ClassificationModel,
                                      AnalyticsVocabulary.RegressionModel,
                                      AnalyticsVocabulary.SimilarityModel));
            optional(AnalyticsVocabulary.library, oneOf(AnalyticsVocabulary.VowpalWabbit, AnalyticsVocabulary.XGBoost));
            // Parameters may be given either as one literal or as named arguments; oneOf accepts
            // whichever check passes.
            optional(AnalyticsVocabulary.parameters, oneOf(this::singleLiteral, this::namedArguments));
            optional(AnalyticsVocabulary.evaluation, this::singleBoolean);
            optional(AnalyticsVocabulary.crossValidation, this::singleNumber);
            optional(AnalyticsVocabulary.evaluationMetric, this::singleIRI);
            optional(AnalyticsVocabulary.overwrite, this::singleBoolean);
            // The predicted variable may not also appear among the argument variables.
            exclusiveQueryTerms(AnalyticsVocabulary.predict, AnalyticsVocabulary.arguments);
            deprecated(AnalyticsVocabulary.validationMetric, AnalyticsVocabulary.evaluationMetric);
            invalidPredicates();
        }
    }

    /**
     * The service query for one training request; it is immutable after construction except for
     * evaluation, which reads the parameters again to apply defaults.
     */
    private static class TrainServiceQuery extends PlanNodeBodyServiceQuery {
        private final ServiceParameters mParameters;

        /**
         * Variable ids of the feature columns; their order fixes the position of each value in
         * every training instance and in the explain output.
         */
        private int[] mArgumentVars;
        /**
         * Variable id whose binding in each solution is the training target.
         */
        private int mTargetVar;
        private IRI mModelIRI;

        /**
         * Validation runs before any field is read, so malformed parameters fail here with the
         * validator's message instead of an empty Optional error below.
         */
        TrainServiceQuery(PlanNode theBody) {
            super(AnalyticsVocabulary.TRAIN_SERVICE, theBody);

            mParameters = ModelParameterUtils.getModelParameters(ServiceParameterUtils.build(getScans()));

            new TrainValidator(mParameters).validate();

            mArgumentVars = mParameters.get(AnalyticsVocabulary.arguments)
                    .stream()
                    .mapToInt(QueryTerm::getName)
                    .toArray();

            mTargetVar = mParameters.first(AnalyticsVocabulary.predict).get().getName();

            // The model IRI parameter holds a constant term, so its value is cast straight to an
            // IRI.
            mModelIRI = (IRI) mParameters.first(AnalyticsVocabulary.modelIri).get().getValue().value();
        }

        @Override
        public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
            // Absent type, library and overwrite parameters fall back to Defaults, so evaluation
            // works with only the mandatory ones supplied.
            IRI aModelType = (IRI) mParameters.first(RDF.TYPE).orElse(Defaults.MODEL_TYPE).getValue().value();
            IRI aLibrary = (IRI) mParameters.first(AnalyticsVocabulary.library).orElse(Defaults.LIBRARY).getValue().value();
            boolean aOverwrite = Literal.booleanValue((Literal) mParameters.first(AnalyticsVocabulary.overwrite).orElse(Defaults.OVERWRITE).getValue().value());

            // This check runs outside the try below, so the "already exists" error reaches the
            // caller unwrapped.
            if (!aOverwrite && ModelUtils.exists(theContext.getReader(), theContext.getMappings(), mModelIRI)) {
                throw new OperatorException(mModelIRI + " already exists");
            }

            Dataset.DatasetBuilder aBuilder = ModelUtils.builder(aModelType, aLibrary);

            // Every input solution becomes one instance; the input is consumed fully before
            // training starts.
            while (theArg.hasNext()) {
                Solution aSolution = theArg.next();

                // Feature ids are read in mArgumentVars order, so with arguments ?a and ?b each
                // instance is [id of ?a, id of ?b].
                long[] aInstance = Arrays.stream(mArgumentVars).mapToLong(aSolution::get).toArray();
                long aTarget = aSolution.get(mTargetVar);

                aBuilder.add(aInstance, aTarget, theContext.getMappings());
            }

            // Dataset and model are closed when this block exits, which is safe because the
            // returned solutions are built into a list and the model is serialized before the
            // close.
            try (Dataset aDataset = aBuilder.build()) {
                Optimizer.Optimization aOptimization = ModelUtils.optimize(aDataset, mParameters, theContext.getMappings());
                Evaluator aEvaluator = aOptimization.getEvaluator();

                try (Model aModel = aEvaluator.getFinalModel()) {
                    // One solution per model property, all with the model IRI as subject; the
                    // argument count stored is the number of argument variables, not their names.
                    List<Solution> aSolutions = Lists.newArrayList(
                            ModelUtils.asSolution(theContext, mModelIRI, RDF.TYPE, aModelType),
                            ModelUtils.asSolution(theContext, mModelIRI, AnalyticsVocabulary.library, aLibrary),
                            ModelUtils.asSolution(theContext, mModelIRI, AnalyticsVocabulary.arguments, Values.literal(mArgumentVars.length)),
                            ModelUtils.asSolution(theContext, mModelIRI, AnalyticsVocabulary.data, Values.literal(ModelUtils.serialize(aModel))),
                            ModelUtils.asSolution(theContext, mModelIRI, AnalyticsVocabulary.evaluation, Values.literal(aEvaluator.toString())),
                            ModelUtils.asSolution(theContext, mModelIRI, AnalyticsVocabulary.evaluationScore, Values.literal(aOptimization.getScore())),
                            ModelUtils.asSolution(theContext, mModelIRI, AnalyticsVocabulary.evaluationMetric, Values.iri(aEvaluator.getMetric().toString()))
                    );
                    // The tuned parameters chosen by the optimizer are appended after the fixed
                    // properties.
                    aSolutions.addAll(ModelUtils.parametersAsSolutions(theContext, mModelIRI, aOptimization));

                    // The old model is deleted only after training and serialization succeeded, so
                    // a failed run leaves it in place.
                    if (aOverwrite) {
                        ModelUtils.delete(theContext.getConnection(), mModelIRI);
                    }

                    return SolutionIterator.of(aSolutions.stream());
                }
            } catch (Exception e) {
                // Any failure, including the delete, is rethrown as an OperatorException that
                // keeps the cause.
                throw new OperatorException("Unable to build model: " + e.getMessage(), e);
            }
        }

        @Override
        public String explain(PlanVarInfo theVarInfo) {
            // With model m, arguments x and y and target z this yields "Learn<m>(?x, ?y) -> ?z";
            // the format adds the first "?" and the joiner adds the rest.
            return String.format("Learn<%s>(?%s) -> ?%s",
                                 mModelIRI.toString(),
                                 Arrays.stream(mArgumentVars)
                                         .mapToObj(theVarInfo::getName)
                                         .collect(Collectors.joining(", ?")),
                                 theVarInfo.getName(mTargetVar));
        }

        // the placeholder scan added by the training rewriter is not a service parameter
        private List<ScanNode> getScans() {
            return ScanCollector.collect(body())
                    .stream()
                    .filter(x -> !x.equals(ModelTrainingRewriter.PLACEHOLDER_SCAN))
                    .collect(Collectors.toList());
        }

        /**
         * The service accepts the incoming operator as its join argument, which evaluate drains as
         * training input.
         */
        @Override
        public boolean supportsJoinArgument() {
            return true;
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            return noopBuilder(this);
        }
    }
}

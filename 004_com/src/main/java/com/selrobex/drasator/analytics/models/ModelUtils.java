/*
 * Connects analytics models to the index. It turns models into Base64 Kryo strings and back, and
 * reads a model's stored data, argument count and related quads from the analytics graph. It also
 * deletes those quads with an update query and picks dataset builders, optimizers and evaluators
 * from the model type, library and service parameters. Stored models are found through quads whose
 * subject is the model IRI, with IRIs mapped to dictionary ids by MappingDictionary.add. The
 * public evaluator dispatches on the dataset's runtime class to pick a model builder and metric;
 * the private overload then reads the evaluation and crossValidation parameters to choose KFold,
 * TrainTest or NoEvaluation.
 */
package com.selrobex.drasator.analytics.models;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.Defaults;
import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.Evaluator;
import com.selrobex.drasator.analytics.Instance;
import com.selrobex.drasator.analytics.Model;
import com.selrobex.drasator.analytics.Optimizer;
import com.selrobex.drasator.analytics.evaluation.EvaluationMetricProvider;
import com.selrobex.drasator.analytics.evaluation.KFold;
import com.selrobex.drasator.analytics.evaluation.NoEvaluation;
import com.selrobex.drasator.analytics.evaluation.TrainTest;
import com.selrobex.drasator.analytics.optimization.GridSearchOptimizer;
import com.selrobex.drasator.analytics.similarity.SimilarityModel;
import com.selrobex.drasator.analytics.similarity.SparseVectorDataset;
import com.selrobex.drasator.analytics.vw.VWClassificationDataset;
import com.selrobex.drasator.analytics.vw.VWClassificationModel;
import com.selrobex.drasator.analytics.vw.VWFormat;
import com.selrobex.drasator.analytics.vw.VWRegressionDataset;
import com.selrobex.drasator.analytics.vw.VWRegressionModel;
import com.selrobex.drasator.analytics.xgboost.XGBClassificationDataset;
import com.selrobex.drasator.analytics.xgboost.XGBClassificationModel;
import com.selrobex.drasator.analytics.xgboost.XGBFormat;
import com.selrobex.drasator.analytics.xgboost.XGBRegressionDataset;
import com.selrobex.drasator.analytics.xgboost.XGBRegressionModel;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.filter.functions.AtomicFunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class ModelUtils {
    
    public static <T> String serialize(final T theObject) {
        // A new Kryo is created per call, so no serializer state is shared between calls.
        // writeClassAndObject records the class, so deserialize needs no type hint beyond the
        // final cast.
        final Kryo aSerializer = new Kryo();
        ByteArrayOutputStream aStream = new ByteArrayOutputStream();
        // Closing the Output flushes its buffer into aStream, and this must happen before
        // toByteArray reads the bytes.
        try (Output aOutput = new Output(aStream)) {
            aSerializer.writeClassAndObject(aOutput, theObject);
        }
        return Base64.getEncoder().encodeToString(aStream.toByteArray());
    }
    
    public static <T> T deserialize(String theValue, Class<T> theClass) {
        final Kryo aSerializer = new Kryo();
        try (Input aInput = new Input(Base64.getDecoder().decode(theValue))){
            // Class.cast throws ClassCastException if the stored object is not of theClass.
            return theClass.cast(aSerializer.readClassAndObject(aInput));
        }
    }
    
    public static Optional<Model> fromDb(IndexReader theReader, MappingDictionary theMappings, IRI theModel) {
        // Only the first data quad is used; the lexical form of its object is decoded with
        // deserialize.
        try (CloseableIterator<Quad> aIterator = iterator(theReader, theMappings, AnalyticsVocabulary.data, theModel)) {
            if(aIterator.hasNext()) {
                Value aValue = theMappings.getValue(aIterator.next().getZ());
                Model aModel = deserialize(Value.lex(aValue) , Model.class);
                return Optional.of(aModel);
            }
        }
        return Optional.empty();
    }

    public static Optional<Integer> numberOfArguments(IndexReader theReader, MappingDictionary theMappings, IRI theModel) {
        try (CloseableIterator<Quad> aIterator = iterator(theReader, theMappings, AnalyticsVocabulary.arguments, theModel)) {
            if(aIterator.hasNext()) {
                // The object is cast to Literal, so a non-literal value fails with
                // ClassCastException.
                Literal aLiteral = (Literal) theMappings.getValue(aIterator.next().getZ());
                return Optional.of(Literal.intValue(aLiteral));
            }

        }
        return Optional.empty();
    }

    public static boolean exists(IndexReader theReader, MappingDictionary theMappings, IRI theModel) {
        try (CloseableIterator<Quad> aIterator = iterator(theReader, theMappings, AnalyticsVocabulary.data, theModel)) {
            // A model exists when at least one data quad is stored for it; the argument count is
            // not checked.
            return aIterator.hasNext();
        }
    }
  
    /**
     * Maps both IRIs to dictionary ids through add before searching.
     */
    private static CloseableIterator<Quad> iterator(IndexReader theReader, MappingDictionary theMappings, IRI theProperty, IRI theModel) {
        return iterator(theReader,
                        theMappings,
                        theMappings.add(theProperty),
                        theMappings.add(theModel));
    }

    public static CloseableIterator<Quad> iterator(IndexReader theReader, MappingDictionary theMappings, long theProperty, long theModel) {
        // The model id goes in the subject position and the property in the predicate position.
        // The object is passed as 0, the same value allQuads gives for the property to take every
        // predicate.
        return Indexes.find(theReader,
                            theModel,
                            theProperty,
                            0,
                            // Restrict the search to the analytics model graph
                            theMappings.add(AnalyticsVocabulary.GRAPH));
    }
    
    public static List<Quad> allQuads(IndexReader theReader, MappingDictionary theMappings, IRI theModel) {
        // First level: every quad whose subject is the model.
        List<Quad> aTopQuads = CloseableIterator.toList(iterator(theReader, theMappings, 0L, theMappings.add(theModel)));
        List<Quad> aAllQuads = Lists.newArrayList(aTopQuads);
        // Second level: the quads whose subject is each first-level object; deeper levels are not
        // followed.
        aTopQuads.stream()
                 .map(Quad::getZ)
                 .forEach(aObject -> aAllQuads.addAll(CloseableIterator.toList(iterator(theReader, theMappings, 0L, aObject))));
        return aAllQuads;
    }

    public static void delete(ConnectableConnection theConnection, IRI theModel) {
        // Deletes, inside the analytics model graph, the same two levels that allQuads reads: the
        // model's own triples and the triples of each of its objects. Because the second level is
        // OPTIONAL, the model's triples are removed even when its objects have no triples.
        final String aQuery = "WITH <tag:drasator:api:analytics:model>\n"
                              + "DELETE { ?model ?p ?o . ?o ?op ?oo }\n"
                              + "WHERE { ?model ?p ?o OPTIONAL { ?o ?op ?oo } }";
        theConnection.as(ConnectableIndexConnection.class).get()
                     .update(aQuery, "tag:drasator:api:")
                     .parameter("model", theModel)
                     .execute();
    }

    /**
     * Chooses the dataset builder. Regression and classification use XGBoost when theLibrary
     * equals XGBoost and VW for any other library, while similarity ignores the library. For
     * example, ClassificationModel with a non-XGBoost library gives
     * VWClassificationDataset.Builder.
     */
    public static Dataset.DatasetBuilder builder(IRI theModelType, IRI theLibrary) {
        if (theModelType.equals(AnalyticsVocabulary.RegressionModel)) {
            if (theLibrary.equals(AnalyticsVocabulary.XGBoost)) {
                return new XGBRegressionDataset.Builder();
            }
            return new VWRegressionDataset.Builder();
        } else if (theModelType.equals(AnalyticsVocabulary.ClassificationModel)) {
            if (theLibrary.equals(AnalyticsVocabulary.XGBoost)) {
                return new XGBClassificationDataset.Builder();
            }
            return new VWClassificationDataset.Builder();
        } else if (theModelType.equals(AnalyticsVocabulary.SimilarityModel)) {
            return new SparseVectorDataset.Builder();
        }

        // Any other model type ends here with IllegalArgumentException.
        throw new IllegalArgumentException("Invalid model type " + theModelType);
    }

    public static Optimizer.Optimization optimize(Dataset theDataset, ServiceParameters theParameters, MappingDictionary theDictionary) {
        // Grid search gets the full parameters plus the nested parameters block, or an empty
        // ServiceParameters when that block is absent.
        return new GridSearchOptimizer().optimize(theDataset,
                                                  theParameters,
                                                  theParameters.sub(AnalyticsVocabulary.parameters).orElse(new ServiceParameters()),
                                                  theDictionary);
    }

    public static Evaluator evaluator(Dataset theDataset,
                                      ServiceParameters theParameters,
                                      Map<IRI, Literal> theModelParameters,
                                      MappingDictionary theDictionary) {
        // Each branch pairs the dataset's runtime class with a supplier of new model builders, so
        // each fold or split starts from a fresh builder. It also attaches the regression or
        // classification default metric.
        if (theDataset instanceof VWRegressionDataset) {
            VWRegressionDataset aDataset = (VWRegressionDataset)theDataset;
            return evaluator(aDataset,
                             () -> new VWRegressionModel.Builder(aDataset, VWFormat.options(theModelParameters)),
                             metric(theParameters, Defaults.REGRESSION_METRIC),
                             theParameters,
                             true);
        } else if (theDataset instanceof XGBRegressionDataset) {
            XGBRegressionDataset aDataset = (XGBRegressionDataset)theDataset;
            return evaluator(aDataset,
                             () -> new XGBRegressionModel.Builder(XGBFormat.options(theModelParameters)),
                             metric(theParameters, Defaults.REGRESSION_METRIC),
                             theParameters,
                             true);
        } else if (theDataset instanceof XGBClassificationDataset) {
            XGBClassificationDataset aDataset = (XGBClassificationDataset)theDataset;
            return evaluator(aDataset,
                             () -> new XGBClassificationModel.Builder(aDataset.getInternalIDs(), XGBFormat.options(theModelParameters)),
                             metric(theParameters, Defaults.CLASSIFICATION_METRIC),
                             theParameters,
                             true);
        } else if (theDataset instanceof VWClassificationDataset) {
            VWClassificationDataset aDataset = (VWClassificationDataset)theDataset;
            return evaluator(aDataset,
                             () -> new VWClassificationModel.Builder(aDataset, VWFormat.options(theModelParameters)),
                             metric(theParameters, Defaults.CLASSIFICATION_METRIC),
                             theParameters,
                             true);
        } else if (theDataset instanceof SparseVectorDataset) {
            SparseVectorDataset aDataset = (SparseVectorDataset)theDataset;
            // Similarity datasets use the classification default metric but pass false, so they
            // always get NoEvaluation whatever the parameters say.
            return evaluator(aDataset,
                             () -> new SimilarityModel.Builder(theDictionary, theModelParameters),
                             metric(theParameters, Defaults.CLASSIFICATION_METRIC),
                             theParameters,
                             false);
        }
        // A dataset of any other class is rejected.
        throw new IllegalArgumentException("Invalid dataset " + theDataset);
    }

    /**
     * The parameters computed are then stored as a list of solutions.
     */
    public static List<Solution> parametersAsSolutions(final ExecutionContext theContext,
                                                       final IRI theModelIRI,
                                                       final Optimizer.Optimization aOptimization) {
        // With n optimized parameters the list holds n+1 solutions: one linking the model to a
        // fresh blank node, then one per parameter under that node. For example, two parameters
        // give three solutions.
        final List<Solution> aSolutions = Lists.newArrayList();
        BNode aBNode = Values.bnode();

        aSolutions.add(asSolution(theContext, theModelIRI, AnalyticsVocabulary.parameters, aBNode));

        for (Map.Entry<IRI, Literal> aParam : aOptimization.getParameters().entrySet()) {
            aSolutions.add(asSolution(theContext, aBNode, aParam.getKey(), aParam.getValue()));
        }

        return aSolutions;
    }

    public static Solution asSolution(ExecutionContext theContext, Resource aSubj, IRI aPred, Value aObj) {
        // Variables 0, 1 and 2 hold the subject, predicate and object, each as the id returned by
        // the mappings' add.
        Solution aSolution = theContext.getSolutionFactory().variables(ImmutableSet.of(0, 1, 2)).newSolution();
        aSolution.set(0, theContext.getMappings().add(aSubj));
        aSolution.set(1, theContext.getMappings().add(aPred));
        aSolution.set(2, theContext.getMappings().add(aObj));
        return aSolution;
    }

    private static Supplier<EvaluationMetric> metric(ServiceParameters theParameters, Supplier<EvaluationMetric> theDefault) {
        // Only the first evaluationMetric value is read.
        Optional<QueryTerm> aParameters = theParameters.first(AnalyticsVocabulary.evaluationMetric);
        if (aParameters.isPresent()) {
            final String aFunctionName = Value.lex(aParameters.get().getValue().value());
            final FunctionDefinition aDefinition = FunctionRegistry.Instance.get(aFunctionName);
            // The name must resolve to an atomic function whose implementation is an
            // EvaluationMetricProvider; otherwise an AnalyticsException naming it is thrown.
            if (aDefinition == null || !(aDefinition instanceof AtomicFunctionDefinition) || !(((AtomicFunctionDefinition) aDefinition).getFunction() instanceof EvaluationMetricProvider)) {
                throw new AnalyticsException("Invalid evaluation metric " + aFunctionName);
            }
            // A supplier is returned rather than a single metric, because the metrics keep running
            // sums; getEvaluationMetric is called again on every get().
            return ((EvaluationMetricProvider) ((AtomicFunctionDefinition) aDefinition).getFunction())::getEvaluationMetric;
        }
        // Without the parameter, the caller's default supplier is used.
        return theDefault;
    }

    private static <T extends Instance> Evaluator<T> evaluator(final Dataset<T> theDataset,
                                                               final Supplier<Model.ModelBuilder<T>> theModelBuilder,
                                                               final Supplier<EvaluationMetric> theMetric,
                                                               final ServiceParameters theParameters,
                                                               final boolean theShouldEvaluate) {
        // Evaluation stays off unless an evaluation parameter is given and its literal is true; a
        // non-literal value fails the cast with ClassCastException.
        boolean aActiveEvaluation = false;
        Optional<QueryTerm> aEvaluation = theParameters.first(AnalyticsVocabulary.evaluation);
        if (aEvaluation.isPresent()) {
            aActiveEvaluation = Literal.booleanValue(((Literal) aEvaluation.get().getValue().value()));
        }
        // Both the caller's flag and the parameter must be true; theShouldEvaluate is false only
        // for similarity datasets.
        if (aActiveEvaluation && theShouldEvaluate) {
            Optional<QueryTerm> aCrossValidation = theParameters.first(AnalyticsVocabulary.crossValidation);
            if (aCrossValidation.isPresent()) {
                // The crossValidation value is the fold count; values below 2 make KFold throw
                // IllegalArgumentException.
                final int aKFolds = Literal.intValue(((Literal) aCrossValidation.get().getValue().value()));
                return new KFold<>(theDataset, theModelBuilder, theMetric, aKFolds);
            }
            // When evaluation is requested without crossValidation, a single train/test split is
            // used.
            return new TrainTest<>(theDataset, theModelBuilder, theMetric);
        }
        // Without evaluation, the model is trained on the whole dataset and scored 0.
        return new NoEvaluation<>(theDataset, theModelBuilder, theMetric);
    }
}

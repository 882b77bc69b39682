/*
 * Stores, loads and configures analytics models. A model is written with Kryo, class name
 * included, and Base64-encoded so it can be kept as a string value, and fromDb, numberOfArguments
 * and exists read it back through quads whose subject is the model IRI and whose graph is
 * AnalyticsVocabulary.GRAPH. builder picks an XGBoost or VW dataset builder from the model type
 * and library, and evaluator later dispatches on that dataset's class to pair a model builder with
 * a validation metric. The parameters then choose between k-fold cross-validation and a train/test
 * split, and asSolutions turns a model's nested parameters into subject/predicate/object
 * solutions.
 */
package com.selrobex.drasator.analytics.services;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.Dataset;
import com.selrobex.drasator.analytics.EvaluationMetric;
import com.selrobex.drasator.analytics.Evaluator;
import com.selrobex.drasator.analytics.Instance;
import com.selrobex.drasator.analytics.Model;
import com.selrobex.drasator.analytics.evaluation.EvaluationMetricProvider;
import com.selrobex.drasator.analytics.evaluation.KFold;
import com.selrobex.drasator.analytics.evaluation.TrainTest;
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
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.functions.AtomicFunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;

public class ModelUtils {

	/**
	 * A new Kryo instance is created on every call. writeClassAndObject records the concrete
	 * class, so deserialize can rebuild the object without being told its type.
	 */
	public static String serialize(Model theModel) {
		Kryo aSerializer = new Kryo();

		ByteArrayOutputStream aStream = new ByteArrayOutputStream();

		// Closing the Output in try-with-resources flushes Kryo's buffer into the byte stream, so
		// toByteArray below sees every written byte.
		try (Output aOutput = new Output(aStream)) {
			aSerializer.writeClassAndObject(aOutput, theModel);
		}

		return Base64.getEncoder().encodeToString(aStream.toByteArray());
	}

	/**
	 * Reverses serialize. Text that is not Base64 makes the decoder throw
	 * IllegalArgumentException, and a stored object that is not a Model fails the cast with
	 * ClassCastException.
	 */
	public static Model deserialize(String theValue) {
		Kryo aSerializer = new Kryo();

		try (Input aInput = new Input(Base64.getDecoder().decode(theValue))) {
			return (Model) aSerializer.readClassAndObject(aInput);
		}
	}

	/**
	 * Looks up the quad holding the model's serialized data. Only the first match is read, and an
	 * absent model gives an empty Optional rather than an exception.
	 */
	public static Optional<Model> fromDb(IndexReader theReader, MappingDictionary theMappings, IRI theModel) {
		try (CloseableIterator<Quad> aIterator = iterator(theReader, theMappings, AnalyticsVocabulary.data, theModel)) {
			if (aIterator.hasNext()) {
				Quad aQuad = aIterator.next();

				// getZ is the object's long id, which is mapped back to a Value before its string
				// form is decoded.
				Value aValue = theMappings.getValue(aQuad.getZ());

				Model aModel = deserialize(aValue.stringValue());

				return Optional.of(aModel);
			}
		}

		return Optional.empty();
	}

	/**
	 * The stored argument count must be a Literal. Any other value fails the cast with
	 * ClassCastException.
	 */
	public static Optional<Integer> numberOfArguments(IndexReader theReader, MappingDictionary theMappings, IRI theModel) {
		try (CloseableIterator<Quad> aIterator = iterator(theReader, theMappings, AnalyticsVocabulary.arguments, theModel)) {
			if (aIterator.hasNext()) {
				Quad aQuad = aIterator.next();

				Literal aLiteral = (Literal) theMappings.getValue(aQuad.getZ());

				return Optional.of(aLiteral.intValue());
			}
		}

		return Optional.empty();
	}


	/**
	 * Existence is judged by the data property only, so a model that has an argument count but no
	 * data reports false.
	 */
	public static boolean exists(IndexReader theReader, MappingDictionary theMappings, IRI theModel) {
		try (CloseableIterator<Quad> aIterator = iterator(theReader, theMappings, AnalyticsVocabulary.data, theModel)) {
			return aIterator.hasNext();
		}
	}

	/**
	 * Turns the property IRI into its long id through the same mappings, then defers to the
	 * id-based overload.
	 */
	private static CloseableIterator<Quad> iterator(IndexReader theReader, MappingDictionary theMappings, IRI theProperty, IRI theModel) {
		return iterator(theReader, theMappings, theMappings.add(theProperty), theModel);
	}

	/**
	 * The model IRI and the analytics graph are also converted to ids, and the object position is
	 * passed as 0L, so one lookup serves data, arguments and any other property.
	 */
	public static CloseableIterator<Quad> iterator(IndexReader theReader, MappingDictionary theMappings, long theProperty, IRI theModel) {
		return Indexes.find(theReader,
		                    theMappings.add(theModel),
		                    theProperty,
		                    0L,
		                    new long[]{ theMappings.add(AnalyticsVocabulary.GRAPH) });

	}

	/**
	 * Only RegressionModel selects a regression dataset, and every other type is treated as
	 * classification. Likewise any library other than XGBoost falls through to VW.
	 */
	public static Dataset.DatasetBuilder builder(IRI theModelType, IRI theLibrary) {
		if (theModelType.equals(AnalyticsVocabulary.RegressionModel)) {
			if (theLibrary.equals(AnalyticsVocabulary.XGBoost)) {
				return new XGBRegressionDataset.Builder();
			}
			else {
				return new VWRegressionDataset.Builder();
			}

		}
		else {
			if (theLibrary.equals(AnalyticsVocabulary.XGBoost)) {
				return new XGBClassificationDataset.Builder();
			}
			else {
				return new VWClassificationDataset.Builder();
			}
		}
	}

	/**
	 * Dispatches on the dataset's concrete class. Any class not matched earlier is cast to
	 * VWClassificationDataset, so an unknown kind fails with ClassCastException. Model builders
	 * are passed as suppliers, so each get call constructs a new builder.
	 */
	public static Evaluator evaluator(Dataset theDataset, ModelParameters theParameters) {
		if (theDataset instanceof VWRegressionDataset) {
			VWRegressionDataset aDataset = (VWRegressionDataset) theDataset;

			return evaluator(aDataset,
			                 () -> vwRegressor(aDataset, theParameters),
			                 metric(theParameters, Defaults.REGRESSION_METRIC),
			                 theParameters);
		}
		else if (theDataset instanceof XGBRegressionDataset) {
			XGBRegressionDataset aDataset = (XGBRegressionDataset) theDataset;

			return evaluator(aDataset,
			                 () -> new XGBRegressionModel.Builder(xgbParameters(theParameters)),
			                 metric(theParameters, Defaults.REGRESSION_METRIC),
			                 theParameters);
		}
		else if (theDataset instanceof XGBClassificationDataset) {
			XGBClassificationDataset aDataset = (XGBClassificationDataset) theDataset;

			return evaluator(aDataset,
			                 () -> new XGBClassificationModel.Builder(aDataset.getInternalIDs(), xgbParameters(theParameters)),
			                 metric(theParameters, Defaults.CLASSIFICATION_METRIC),
			                 theParameters);
		}
		else {
			VWClassificationDataset aDataset = (VWClassificationDataset) theDataset;

			return evaluator(aDataset,
			                 () -> vwClassifier(aDataset, theParameters),
			                 metric(theParameters, Defaults.CLASSIFICATION_METRIC),
			                 theParameters);
		}
	}


	/**
	 * Example: nested parameters with predicates p1 and p2 give the input solutions plus (model,
	 * parameters, _:b), (_:b, p1, v1) and (_:b, p2, v2), where _:b is one fresh blank node shared
	 * by those rows. With no nested predicates, no rows are added.
	 */
	public static List<Solution> asSolutions(ExecutionContext theContext, IRI theModelIRI, ModelParameters theParameters, Solution... theSolutions) {
		List<Solution> aSolutions = Lists.newArrayList(theSolutions);

		ModelParameters aSubParameters = theParameters.sub(AnalyticsVocabulary.parameters).orElse(new ModelParameters());

		if (!aSubParameters.predicates().isEmpty()) {
			BNode aBNode = Values.bnode();

			aSolutions.add(asSolution(theContext, theModelIRI, AnalyticsVocabulary.parameters, aBNode));

			for (IRI aPredicate : aSubParameters.predicates()) {
				aSolutions.add(asSolution(
						theContext,
						aBNode,
						aPredicate,
            aSubParameters.first(aPredicate).orElse(Expressions.constant("")).getValue()
        ));
			}
		}

		return aSolutions;
	}

	/**
	 * Positions 0, 1 and 2 hold the subject, predicate and object ids. Each term is registered
	 * through the context's mappings before it is stored.
	 */
	public static Solution asSolution(ExecutionContext theContext, Resource aSubj, IRI aPred, Value aObj) {
		Solution aSolution = theContext.getSolutionFactory()
		                               .variables(ImmutableSet.of(0, 1, 2))
		                               .newSolution();

		aSolution.set(0, theContext.getMappings().add(aSubj));
		aSolution.set(1, theContext.getMappings().add(aPred));
		aSolution.set(2, theContext.getMappings().add(aObj));

		return aSolution;
	}

	/**
	 * Example: a validationMetric value naming a registered atomic function whose implementation
	 * is an EvaluationMetricProvider yields that provider's getEvaluationMetric. An unknown name
	 * or any other kind of function throws AnalyticsException. With no validationMetric, the
	 * caller's default is used.
	 */
	private static Supplier<EvaluationMetric> metric(ModelParameters theParameters, Supplier<EvaluationMetric> theDefault) {
		Optional<QueryTerm> aParameters = theParameters.first(AnalyticsVocabulary.validationMetric);

		if (aParameters.isPresent()) {
			String aFunctionName = aParameters.get().getValue().stringValue();

			FunctionDefinition aDefinition = FunctionRegistry.Instance.get(aFunctionName);

			if (aDefinition != null && aDefinition instanceof AtomicFunctionDefinition && ((AtomicFunctionDefinition) aDefinition).getFunction() instanceof EvaluationMetricProvider) {
				return ((EvaluationMetricProvider) ((AtomicFunctionDefinition) aDefinition).getFunction())::getEvaluationMetric;
			}
			else {
				throw new AnalyticsException("Invalid validation metric " + aFunctionName);
			}
		}
		else {
			return theDefault;
		}
	}

	/**
	 * Nested parameters or a plain option string configure the VW builder. Without either, the
	 * dataset-only constructor is used.
	 */
	private static VWRegressionModel.Builder vwRegressor(VWRegressionDataset theDataset, ModelParameters theParameters) {
		return vwParameters(theParameters)
				.map(x -> new VWRegressionModel.Builder(theDataset, x))
				.orElse(new VWRegressionModel.Builder(theDataset));
	}

	private static VWClassificationModel.Builder vwClassifier(VWClassificationDataset theDataset, ModelParameters theParameters) {
		return vwParameters(theParameters)
				.map(x -> new VWClassificationModel.Builder(theDataset, x))
				.orElse(new VWClassificationModel.Builder(theDataset));
	}

	/**
	 * Nested parameters take priority and are rendered by VWFormat.options. Otherwise the first
	 * parameters value is used as the option string as it stands.
	 */
	private static Optional<String> vwParameters(ModelParameters theParameters) {
		Optional<ModelParameters> aSubParameters = theParameters.sub(AnalyticsVocabulary.parameters);

		if (aSubParameters.isPresent()) {
			return Optional.of(VWFormat.options(aSubParameters.get()));
		}
		else {
			return theParameters.first(AnalyticsVocabulary.parameters).map(x -> x.getValue().stringValue());
		}
	}

	/**
	 * XGBoost receives an empty option map when no nested parameters are given.
	 */
	private static Map<String, Object> xgbParameters(ModelParameters theParameters) {
		return theParameters.sub(AnalyticsVocabulary.parameters)
		                    .map(XGBFormat::options)
		                    .orElse(Collections.emptyMap());
	}

	/**
	 * Example: a crossValidation literal of 5 produces KFold with 5 folds. Without it, a single
	 * TrainTest split is used. The value must be a Literal, or the cast throws.
	 */
	private static <T extends Instance> Evaluator<T> evaluator(Dataset<T> theDataset, Supplier<Model.ModelBuilder<T>> theModelBuilder, Supplier<EvaluationMetric> theMetric, ModelParameters theParameters) {
		Optional<QueryTerm> aCrossValidation = theParameters.first(AnalyticsVocabulary.crossValidation);
		if (aCrossValidation.isPresent()) {
			int aKFolds = ((Literal) aCrossValidation.get().getValue()).intValue();

			return new KFold<>(theDataset, theModelBuilder, theMetric, aKFolds);
		}
		else {
			return new TrainTest<>(theDataset, theModelBuilder, theMetric);
		}
	}
}

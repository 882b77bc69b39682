/*
 * Defines the analytics API's IRIs as constants. Each IRI is made by one shared vocabulary
 * instance, which puts NS before a local name. The constants fall into a few groups: the model
 * graph and the two service IRIs, then the predicates used for model parameters and results, then
 * the model kinds and the metric names.
 */
package com.selrobex.drasator.analytics;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.IRI;

/**
 * Each constant below is an IRI in the NS namespace. For example, term("model") yields
 * tag:drasator:api:analytics:model.
 */
public class AnalyticsVocabulary extends Vocabulary {

	/**
	 * Every term below is this prefix followed by its local name, so changing it changes the
	 * identity of every IRI in this class.
	 */
	public static final String NS = "tag:drasator:api:analytics:";

	/**
	 * This must stay above the IRI constants, because static fields are initialized in textual
	 * order. If it moved below them, the term calls would run on a null INSTANCE and class
	 * initialization would fail.
	 */
	private static final AnalyticsVocabulary INSTANCE = new AnalyticsVocabulary();

	private AnalyticsVocabulary() {
		super(NS, DrasatorValueFactory.instance());
	}

	public static AnalyticsVocabulary ontology() {
		return INSTANCE;
	}

	public static final IRI GRAPH = INSTANCE.term("model");
	public static final IRI TRAIN_SERVICE = INSTANCE.term("train");
	public static final IRI DELETE_SERVICE = INSTANCE.term("delete");

	public static final IRI arguments = INSTANCE.term("arguments");
	public static final IRI predict = INSTANCE.term("predict");
	public static final IRI confidence = INSTANCE.term("confidence");
	public static final IRI parameters = INSTANCE.term("parameters");
	public static final IRI deleteModel = INSTANCE.term("deleteModel");
	public static final IRI crossValidation = INSTANCE.term("crossValidation");
	public static final IRI validationMetric = INSTANCE.term("validationMetric");

	public static final IRI ClassificationModel = INSTANCE.term("ClassificationModel");
	public static final IRI RegressionModel = INSTANCE.term("RegressionModel");

	public static final IRI modelIri = INSTANCE.term("modelIri");
	public static final IRI data = INSTANCE.term("data");
	public static final IRI validationScore = INSTANCE.term("validationScore");
	public static final IRI validation = INSTANCE.term("validation");
	public static final IRI accuracy = INSTANCE.term("accuracy");
	/**
	 * The three error metrics use short local names, so their IRIs end in mae, mse and rmse, not
	 * in the field names.
	 */
	public static final IRI mean_absolute_error = INSTANCE.term("mae");
	public static final IRI mean_square_error = INSTANCE.term("mse");
	public static final IRI root_mean_square_error = INSTANCE.term("rmse");
	public static final IRI set = INSTANCE.term("set");
	public static final IRI array = INSTANCE.term("array");
}

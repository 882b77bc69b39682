/*
 * Each constant is built by joining NS and a local name, the same way term does it. term can
 * therefore make IRIs in this namespace for local names not listed here.
 */
package com.selrobex.drasator.analytics;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * IRIs in the tag:drasator:api:analytics: namespace that name the analytics services, parameters,
 * model types, libraries and metrics.
 */
public class AnalyticsVocabulary {

    public static final String NS = "tag:drasator:api:analytics:";
    /**
     * Builds the IRI at call time: term("train") gives the same IRI as TRAIN_SERVICE.
     */
    public static IRI term(String theLocalName) {
        return Values.iri(NS + theLocalName);
    }

    /**
     * The local name is "model", not "graph".
     */
    public static final IRI GRAPH = Values.iri(NS + "model");

    /**
     * These upper-case constants still use ordinary local names, "train" and "delete".
     */
    public static final IRI TRAIN_SERVICE = Values.iri(NS + "train");

    public static final IRI DELETE_SERVICE = Values.iri(NS + "delete");

    public static final IRI arguments = Values.iri(NS + "arguments");

    public static final IRI predict = Values.iri(NS + "predict");

    public static final IRI confidence = Values.iri(NS + "confidence");

    public static final IRI parameters = Values.iri(NS + "parameters");

    public static final IRI deleteModel = Values.iri(NS + "deleteModel");

    public static final IRI evaluation = Values.iri(NS + "evaluation");

    public static final IRI crossValidation = Values.iri(NS + "crossValidation");

    public static final IRI evaluationMetric = Values.iri(NS + "evaluationMetric");

    public static final IRI library = Values.iri(NS + "library");

    public static final IRI overwrite = Values.iri(NS + "overwrite");

    /**
     * These are the model types; Defaults uses ClassificationModel as its model type.
     */
    public static final IRI ClassificationModel = Values.iri(NS + "ClassificationModel");

    public static final IRI RegressionModel = Values.iri(NS + "RegressionModel");

    public static final IRI SimilarityModel = Values.iri(NS + "SimilarityModel");

    /**
     * VowpalWabbit and XGBoost name libraries; Defaults uses VowpalWabbit as its library constant.
     */
    public static final IRI VowpalWabbit = Values.iri(NS + "VowpalWabbit");

    public static final IRI XGBoost = Values.iri(NS + "XGBoost");

    public static final IRI limit = Values.iri(NS + "limit");

    public static final IRI clusters = Values.iri(NS + "clusters");

    public static final IRI minClusterSize = Values.iri(NS + "minClusterSize");

    public static final IRI modelIri = Values.iri(NS + "modelIri");

    public static final IRI data = Values.iri(NS + "data");

    public static final IRI evaluationScore = Values.iri(NS + "evaluationScore");

    public static final IRI accuracy = Values.iri(NS + "accuracy");

    /**
     * The three error metrics use the abbreviated local names mae, mse and rmse rather than their
     * field names.
     */
    public static final IRI mean_absolute_error = Values.iri(NS + "mae");

    public static final IRI mean_square_error = Values.iri(NS + "mse");

    public static final IRI root_mean_square_error = Values.iri(NS + "rmse");

    public static final IRI set = Values.iri(NS + "set");

    /**
     * ArrayLiteral reports this IRI as its datatype.
     */
    public static final IRI array = Values.iri(NS + "array");

    public static final IRI validationMetric = Values.iri(NS + "validationMetric");
}

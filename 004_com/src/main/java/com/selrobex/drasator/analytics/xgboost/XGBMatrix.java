/*
 * Builds an XGBoost DMatrix from LabeledPoints, given as an iterable or as varargs, and makes it
 * AutoCloseable so try-with-resources frees its native memory.
 */
package com.selrobex.drasator.analytics.xgboost;

import com.google.common.collect.Iterators;

import ml.dmlc.xgboost4j.LabeledPoint;
import ml.dmlc.xgboost4j.java.DMatrix;
import ml.dmlc.xgboost4j.java.XGBoostError;

public class XGBMatrix extends DMatrix implements AutoCloseable {

    public XGBMatrix(Iterable<LabeledPoint> thePoints) throws XGBoostError {
        super(thePoints.iterator(), "");
    }

    public XGBMatrix(LabeledPoint... thePoints) throws XGBoostError {
        super(Iterators.forArray(thePoints), "");
    }

    @Override
    public void close() throws Exception {
        // dispose() releases the native matrix, so the object must not be used after close.
        dispose();
    }
}

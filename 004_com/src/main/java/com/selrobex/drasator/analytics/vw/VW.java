package com.selrobex.drasator.analytics.vw;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.utils.TempFile;

import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;

import vowpalWabbit.learner.VWLearner;
import vowpalWabbit.learner.VWLearners;

/**
 * <p>A wrapper class for VW library. Most of the methods will throw an {@link AnalyticsException}.</p>
 *
 * @param <T> a VW model
 */
public class VW<T extends VWLearner> implements AutoCloseable {

    private final T mModel;

    /**
     * Constructs a new VW model with a given configuration and expected type of learner
     *
     * @param theCommand a VW command
     * @param theClass a type of VW learner
     */
    public VW(String theCommand, Class<T> theClass) {
        // If the cast below fails, this learner is closed before throwing so it is not left open.
        VWLearner aLearner = VWLearners.create(theCommand);
        try {
            mModel = theClass.cast(aLearner);
        } catch (ClassCastException e) {
            close(aLearner);
            throw new AnalyticsException("Problem initializing VW", e);
        }
    }

    /**
     * Returns a byte array with the serialized VW model
     *
     * @return a byte array
     */
    public byte[] toByteArray() {
        // The model is saved to a temp file and read back; the file is deleted when the block
        // exits, on success or failure.
        try (TempFile aFile = new TempFile("model")) {
            mModel.saveModel(aFile);
            return FileUtils.readFileToByteArray(aFile);
        } catch (Exception e) {
            // Any failure here, in learn or in predict closes the model, so this instance cannot
            // be used afterwards.
            close();
            throw new AnalyticsException("Unable to serialize VW model", e);
        }
    }

    /**
     * Accepts data for using as input to train this model.
     *
     * @param theConsumer the consumer for the data
     */
    public void learn(Consumer<T> theConsumer) {
        try {
            theConsumer.accept(mModel);
        }
        catch (Exception e) {
            close();
            throw new AnalyticsException("Problem learning VW model", e);
        }
    }

    /**
     * Accepts data for using as input to predict instances of this model
     *
     * @param theFunction the function for the data
     */
    public <V> V predict(Function<T, V> theFunction) {
        try {
            return theFunction.apply(mModel);
        }
        catch (Exception e) {
            close();
            throw new AnalyticsException("Problem predicting with VW model", e);
        }
    }

    @Override
    public void close() {
        close(mModel);
    }

    /**
     * Accepts null so that a learner that is absent is simply skipped.
     */
    private void close(VWLearner theModel) {
        if (theModel != null) {
            theModel.close();
        }
    }
}

/*
 * Builds a Vowpal Wabbit learner from a command string, narrows it to the caller's learner type,
 * and lends that one learner to callbacks for training and prediction. It can also save the
 * learner to a temporary file and return the file's bytes. All these paths share the same learner
 * until close releases it.
 */
package com.selrobex.drasator.analytics.vw;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.utils.TempFile;

import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vowpalWabbit.learner.VWLearner;
import vowpalWabbit.learner.VWLearners;

/**
 * Wraps a Vowpal Wabbit learner. Any failure in learn, predict or serialization closes the learner
 * before rethrowing, so the instance cannot be reused after an exception.
 *
 * @param <T> a VW model
 */
public class VW<T extends VWLearner> implements AutoCloseable {

	private static final Logger LOGGER = LoggerFactory.getLogger(VW.class);

	private final T mModel;

	/**
	 * If the created learner is not of the requested type, it is closed before the exception is
	 * thrown.
	 */
	public VW(String theCommand, Class<T> theClass) {
		VWLearner aLearner = VWLearners.create(theCommand);
		try {
			mModel = theClass.cast(aLearner);
		} catch(ClassCastException e) {
			close(aLearner);
			throw new AnalyticsException("Problem initializing VW", e);
		}
	}

	public byte[] toByteArray() {
		// The model is saved to a file and the file is read back, and try-with-resources closes
		// the TempFile after reading.
		try (TempFile aFile = new TempFile("model")) {
			mModel.saveModel(aFile.get().toFile());
			return Files.readAllBytes(aFile.get());
		}
		catch (Exception e) {
			close();
			throw new AnalyticsException("Unable to serialize VW model", e);
		}
	}

	public void learn(Consumer<T> theConsumer){
		try {
			theConsumer.accept(mModel);
		} catch (Exception e) {
			close();
			throw new AnalyticsException("Problem learning VW model", e);
		}
	}

	public <V> V predict(Function<T, V> theFunction) {
		try {
			return theFunction.apply(mModel);
		} catch (Exception e) {
			close();
			throw new AnalyticsException("Problem predicting with VW model", e);
		}
	}

	@Override
	public void close(){
		close(mModel);
	}

	/**
	 * A null learner is skipped, which can happen because Class.cast passes null through; a
	 * checked IOException is wrapped in the unchecked AnalyticsException.
	 */
	private void close(VWLearner theModel){
		if (theModel != null) {
			try {
				theModel.close();
			} catch (IOException e) {
				throw new AnalyticsException("Could not close model " + theModel, e);
			}
		}
	}
}

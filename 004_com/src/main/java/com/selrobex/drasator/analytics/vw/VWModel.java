/*
 * Loads a Vowpal Wabbit learner in test-only mode from a saved model, given either as raw bytes or
 * as a file path, for prediction through the shared mModel. Every constructor appends " --quiet -t
 * -i <absolute path>" to the caller's parameters. close() releases the learner. The nested Kryo
 * serializer writes the model bytes with a length prefix and then lets the subclass append its own
 * fields; reading consumes the bytes first and hands them to the subclass to finish construction.
 */
package com.selrobex.drasator.analytics.vw;

import com.selrobex.drasator.analytics.AnalyticsException;
import com.selrobex.drasator.analytics.utils.TempFile;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import vowpalWabbit.learner.VWLearner;

public abstract class VWModel<T extends VWLearner> implements AutoCloseable {

    final VW<T> mModel;

    VWModel(byte[] theModel, Class<T> theClass) {
        this(theModel, "", theClass);
    }

    /**
     * The bytes go to a temporary file because the learner loads its model through an -i path. The
     * file only lives for this try block, so the learner must finish reading it during
     * construction. Any failure, including the write, surfaces as AnalyticsException.
     */
    VWModel(byte[] theModel, String theParameters, Class<T> theClass) {
        try (final TempFile aFile = new TempFile("model")) {
            Files.write(aFile.get(), theModel);
            mModel = new VW<>(theParameters + " --quiet -t -i " + aFile.get().toAbsolutePath(), theClass);
        } catch (Exception theE) {
            throw new AnalyticsException("Unable to load model", theE);
        }
    }

    VWModel(File theFile, Class<T> theClass) {
        this(theFile, "", theClass);
    }

    VWModel(File theFile, String theParameters, Class<T> theClass) {
        this.mModel = new VW<>(theParameters + " --quiet -t -i " + theFile.getAbsolutePath(), theClass);
    }

    @Override
    public void close() throws IOException {
        mModel.close();
    }

    static abstract class VWModelSerializer<T extends VWModel> extends Serializer<T> {

        @Override
        public void write(Kryo kryo, Output output, T object) {
            // The layout is an int length, then the model bytes, then whatever the subclass
            // writes. read() below must consume the fields in exactly this order.
            byte[] aModel = object.mModel.toByteArray();
            output.writeInt(aModel.length);
            output.write(aModel);
            _write(kryo, output, object);
        }

        @Override
        public T read(Kryo kryo, Input input, Class<T> type) {
            int aLength = input.readInt();
            byte[] aModel = input.readBytes(aLength);
            return _read(aModel, kryo, input, type);
        }

        abstract void _write(Kryo kryo, Output output, T object);
        abstract T _read(byte[] theModel, Kryo kryo, Input input, Class<T> type);
    }
}

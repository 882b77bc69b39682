/*
 * Runs the supplied value on the calling thread when it is a SinkExecutor; the options are only
 * held so they can be returned.
 */
package com.selrobex.drasator.util;

import com.selrobex.common.base.Options;

import java.util.function.Supplier;

/**
 * A sink which runs the {@link SinkExecutor} it is given
 *
 */
public class MaterializationSink implements Sink {

    public static final String NAME = "MATERIALIZATION-SINK";

    private final Options mOptions;

    public MaterializationSink(Options theOptions) {
        mOptions = theOptions;
    }

    @Override
    public Options options() {
        return mOptions;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public <T> void accept(Supplier<T> theSinkExecutor) {
        T aSinkExecutor = theSinkExecutor.get();
        // Any other value, including null, is fetched and then dropped without effect.
        if (aSinkExecutor instanceof SinkExecutor) {
            ((SinkExecutor)aSinkExecutor).execute();
        }
    }
}

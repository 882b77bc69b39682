package com.selrobex.drasator.util;

import com.selrobex.common.base.Options;

import java.util.function.Supplier;

/**
 * A named sink with options which accepts supplied values
 */
public interface Sink {

    /**
     * Options configuring this sink, as given at construction for MaterializationSink.
     */
    Options options();

    String name();

    <T> void accept(Supplier<T> theSinkExecutor);
}

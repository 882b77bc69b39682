/*
 * Lookup of model writers found through service loading, keyed by the format each one reports.
 * getWriter returns an empty Optional when no loaded writer serves the requested format.
 */
package com.drasator.model;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.util.ServiceLoaders;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;
import java.util.function.Function;

public class DataModelWriters {

    /**
     * Loaded once, at class initialization, so each writer's getFormat is called at that point.
     */
    public static final ImmutableMap<DataModelFormat, DataModelWriter> WRITERS =
            ServiceLoaders.instancesOf(DataModelWriter.class).stream().collect(ImmutableCollectors.toMap(DataModelWriter::getFormat, Function.identity()));

    public static Optional<DataModelWriter> getWriter(DataModelFormat format) {
        return Optional.ofNullable(WRITERS.get(format));
    }
}

/*
 * Names a model format and compares formats by that name. The static constants define the known
 * formats and the accepted inputs, and they take the outputs from the key set of
 * DataModelWriters.WRITERS. forName looks a format up by name without regard to case.
 */
package com.drasator.model;

import com.selrobex.common.base.ImmutableCollectors;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class DataModelFormat {
    private final String name;

    public DataModelFormat(String theName) {
        this.name = theName;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DataModelFormat that = (DataModelFormat) obj;

        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public static final DataModelFormat TEXT = new DataModelFormat("text");
    public static final DataModelFormat OWL = new DataModelFormat("owl");
    public static final DataModelFormat SHACL = new DataModelFormat("shacl");
    public static final DataModelFormat GRAPHQL = new DataModelFormat("graphql");
    public static final DataModelFormat SQL = new DataModelFormat("sql");
    public static final DataModelFormat VIRTUAL = new DataModelFormat("virtual");
    public static final Set<DataModelFormat> INPUTS = ImmutableSet.of(OWL, SHACL, VIRTUAL);
    public static final Set<DataModelFormat> OUTPUTS = DataModelWriters.WRITERS.keySet();

    /**
     * Built from the constants declared above; static fields initialize in text order, so moving
     * this line above them would put nulls into the stream.
     */
    public static final Map<String, DataModelFormat> FORMATS =
        Stream.of(TEXT, OWL, SHACL, GRAPHQL, SQL, VIRTUAL).collect(ImmutableCollectors.toMap(DataModelFormat::getName, Function.identity()));

    @Nonnull
    public static DataModelFormat forName(@Nonnull final String theName) {
        // The name is lower-cased before lookup, so "OWL" finds OWL; an unknown name throws
        // NullPointerException with the "Unrecognized format" message.
        return Preconditions.checkNotNull(FORMATS.get(theName.toLowerCase()), "Unrecognized format: %s", theName);
    }
}

package com.drasator.model;

import java.util.List;
import java.util.Optional;

/**
 * Edits the labels and description of a {@link Term} while its {@link DataModel} is built; the base of
 * {@link DataModelBuilder.TypeBuilder} and {@link DataModelBuilder.PropertyBuilder}.
 */
public interface TermBuilder {

    String getName();

    /**
     * Adds a label to the term; returns this builder.
     */
    TermBuilder addLabel(String theLabel);

    /**
     * The labels given so far, in order.
     */
    List<String> labels();

    /**
     * Sets the description of the term, or removes it when null; returns this builder.
     */
    TermBuilder description(String theDescription);

    Optional<String> description();
}

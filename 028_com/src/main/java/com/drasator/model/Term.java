package com.drasator.model;

import java.util.List;
import java.util.Optional;

/**
 * A named term of a {@link DataModel}, a {@link Type} or a {@link Property}, with its labels and description.
 */
public interface Term {

    /**
     * The IRI of the term, as a string.
     */
    String getName();

    /**
     * The labels of the term in the order they were given (rdfs:label); may hold a label twice.
     */
    List<String> getLabels();

    /**
     * The description of the term (rdfs:comment), if it has one.
     */
    Optional<String> getDescription();
}

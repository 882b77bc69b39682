/*
 * A named property of a type, with an optional range type and optional minimum and maximum
 * cardinality bounds.
 */
package com.drasator.model;

import java.util.Optional;
import java.util.OptionalInt;

public interface Property extends Term {

    String getName();

    Type getDomain();

    Optional<Type> getRange();

    OptionalInt getMinCardinality();

    OptionalInt getMaxCardinality();
}

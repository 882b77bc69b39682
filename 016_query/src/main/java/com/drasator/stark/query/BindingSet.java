package com.drasator.stark.query;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A solution of a query: variables bound to values. A variable of {@link #variables()} may be unbound.
 */
public interface BindingSet extends Iterable<Binding> {

    /**
     * The variables of the solution.
     */
    @Nonnull
    Set<String> variables();

    /**
     * The number of bound variables.
     */
    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    @Nonnull
    Optional<Value> value(@Nonnull String theVar);

    /**
     * The value of the variable, or null if it is unbound.
     */
    @Nullable
    Value get(@Nonnull String theVar);

    /**
     * Whether the variable is bound.
     */
    boolean binds(@Nonnull String theVar);

    @Nonnull
    Optional<Binding> binding(@Nonnull String theVar);

    /**
     * The value of the variable if it is an IRI.
     */
    @Nonnull
    default Optional<IRI> iri(@Nonnull final String theVar) {
        return value(theVar).filter(IRI.class::isInstance).map(IRI.class::cast);
    }

    /**
     * The value of the variable if it is a literal.
     */
    @Nonnull
    default Optional<Literal> literal(@Nonnull final String theVar) {
        return value(theVar).filter(Literal.class::isInstance).map(Literal.class::cast);
    }

    /**
     * The value of the variable if it is a resource (IRI or blank node).
     */
    @Nonnull
    default Optional<Resource> resource(@Nonnull final String theVar) {
        return value(theVar).filter(Resource.class::isInstance).map(Resource.class::cast);
    }

    @Nonnull
    default Stream<Binding> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}

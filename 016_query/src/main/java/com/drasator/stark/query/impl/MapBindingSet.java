/*
 * Mutable BindingSet backed by an HPPC open-addressing hash map from variable name to Value.
 * Entries come in through the constructors or the chainable add method. Binding objects are built
 * on demand by binding() and the iterator, so each call yields fresh BindingImpl instances. The
 * iterator reads the map's internal key and value arrays directly, and equals and hashCode follow
 * the same rules as BindingSetImpl, so the two kinds of set can compare equal.
 */
package com.drasator.stark.query.impl;

import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Value;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MapBindingSet implements BindingSet {

    /**
     * All bindings.
     */
    private final ObjectObjectHashMap<String, Value> mBindings;

    public MapBindingSet() {
        mBindings = new ObjectObjectHashMap<>();
    }

    /**
     * Sizes the map up front for about expectedSize entries.
     */
    public MapBindingSet(final int expectedSize) {
        mBindings = new ObjectObjectHashMap<>(expectedSize);
    }

    /**
     * Copies every entry of the given map; the source map itself is not kept.
     */
    public MapBindingSet(final Map<String,Value> other) {
        mBindings = new ObjectObjectHashMap<>();
        other.forEach(mBindings::put);
    }

    @Nonnull
    public MapBindingSet add(@Nonnull final String theVar, @Nonnull final Value theValue) {
        // An existing value for the same variable is replaced, and returning this lets calls be
        // chained.
        mBindings.put(theVar, theValue);
        return this;
    }

    @Override
    public String toString() {
        // Uses the same ?name=value layout as BindingImpl.toString, with the entries joined by
        // commas inside square brackets.
        return "[" + StreamSupport.stream(mBindings.spliterator(), false)
                .map(e -> String.format("?%s=%s", e.key, e.value))
                .collect(Collectors.joining(", ")) + "]";
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        if (!((theObj instanceof BindingSet))) {
            return false;
        }
        final BindingSet aBindings = (BindingSet) theObj;
        if (size() != aBindings.size()) {
            return false;
        }
        for (final Binding aBinding : aBindings) {
            if (!aBinding.value().equals(get(aBinding.name()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        for (final ObjectObjectCursor<String, Value> cc : mBindings) {
            hashCode ^= cc.key.hashCode() ^  cc.value.hashCode();
        }
        return hashCode;
    }

    @Override
    @Nonnull
    public Set<String> variables() {
        // Builds a new immutable copy of the keys on each call, so later add calls do not change a
        // set that was already returned.
        ImmutableSet.Builder<String> set = ImmutableSet.builder();
        mBindings.keys().forEach((com.carrotsearch.hppc.procedures.ObjectProcedure<String>) set::add);
        return set.build();
    }

    @Override
    public int size() {
        return mBindings.size();
    }

    @Override
    @Nonnull
    public Optional<Value> value(@Nonnull final String theVar) {
        return Optional.ofNullable(mBindings.get(theVar));
    }

    @Override
    @Nullable
    public Value get(@Nonnull final String theVar) {
        return mBindings.get(theVar);
    }

    @Override
    public boolean binds(@Nonnull final String theVar) {
        return mBindings.containsKey(theVar);
    }

    @Override
    @Nonnull
    public Optional<Binding> binding(@Nonnull final String theVar) {
        // Creates a new BindingImpl on each call; an unbound variable gives an empty Optional.
        return Optional.ofNullable(mBindings.get(theVar)).map((aValue ) -> new BindingImpl(theVar, aValue));
    }

    @Override
    @Nonnull
    public Iterator<Binding> iterator() {
        // Walks the map's internal slot arrays, where a null key marks an empty slot. hasNext
        // moves slot forward to the next occupied position, and next returns that position and
        // steps past it. This means next depends on a preceding hasNext call to skip the empty
        // slots.
        return new Iterator<Binding>() {
            private int slot = 0;
            @Override
            public boolean hasNext() {
                final Object[] keys = mBindings.keys;
                while (slot < keys.length) {
                    if (keys[slot] != null) {
                        return true;
                    } else {
                        slot++;
                    }
                }
                return false;
            }
            @Override
            public Binding next() {
                // With keys [null, x, null, y], hasNext skips slot 0, and next returns x and
                // leaves slot at 2; the following hasNext then skips to 3 and next returns y.
                final int i = slot++;
                return new BindingImpl((String) mBindings.keys[i], (Value) mBindings.values[i]);
            }
        };
    }
}

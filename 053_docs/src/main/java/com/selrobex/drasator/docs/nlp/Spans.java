/*
 * Represents extracted text spans as a stream together with a lookup of the entities linked to
 * each span; the factories cover unlinked spans and spans keyed in a multimap.
 */
package com.selrobex.drasator.docs.nlp;

import com.google.common.collect.Multimap;
import com.drasator.stark.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Stream;

public interface Spans {

    Stream<Span> stream();

    Collection<Resource> getLinkedEntities(Span span);

    static Spans of(Stream<Span> spans) {
        return new Spans() {
            @Override
            public Stream<Span> stream() {
                // Returns the same stream on every call, so it can be consumed only once.
                return spans;
            }

            @Override
            public Collection<Resource> getLinkedEntities(Span span) {
                return Collections.emptyList();
            }
        };
    }

    static Spans of(Multimap<Span, Resource> linked) {
        return new Spans() {
            @Override
            public Stream<Span> stream() {
                return linked.keySet().stream();
            }

            @Override
            public Collection<Resource> getLinkedEntities(Span span) {
                // The Multimap yields an empty collection, not null, for a span it does not hold.
                return linked.get(span);
            }
        };
    }
}

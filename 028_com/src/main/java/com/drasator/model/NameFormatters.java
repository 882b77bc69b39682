/*
 * Factories for functions that turn a full IRI string into a display name. The options are a bare
 * local name, a Turtle rendering against the given namespaces, or a prefixed name from a prefix
 * mapping built from those namespaces.
 */
package com.drasator.model;

import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.common.util.PrefixMapping;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;

import java.util.function.Function;

public class NameFormatters {

    public static final Function<String,String> localname() {
        return name -> {
            int index = name.indexOf('#');
            if (index < 0) {
                index = name.lastIndexOf('/');
            }
            if (index < 0) {
                index = name.lastIndexOf(':');
            }
            return index < 0 ? name : name.substring(index + 1);
        };
    }

    public static final Function<String,String> turtle(final Iterable<Namespace> namespaces) {
        return new TurtleFormatter(namespaces);
    }

    public static final Function<String,String> auto(Iterable<Namespace> namespaces) {
        // Built once; the returned function captures this mapping and reuses it on every call.
        PrefixMapping prefixes = new PrefixMapping();
        namespaces.forEach(ns -> prefixes.addMapping(ns.prefix(), ns.iri()));
        return prefixes::qname;
    }

    /**
     * Each apply wraps the name as an IRI and renders it with a Turtle writer that knows the given
     * namespaces.
     */
    private static class TurtleFormatter implements Function<String,String> {

        private final TurtleValueWriter writer;

        public TurtleFormatter(Iterable<Namespace> namespaces) {
            this.writer = new TurtleValueWriter(namespaces);
        }

        @Override
        public String apply(String name) {
            return writer.write(Values.iri(name));
        }
    }

}

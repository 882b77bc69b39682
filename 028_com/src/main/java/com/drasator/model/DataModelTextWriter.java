/*
 * Renders a data model as plain text: PREFIX declarations, then the non-builtin datatypes, then
 * each class with its supertypes and property lines. write resets the prefix mapping from the
 * NAMESPACES option. It then makes one pass over all types, filing each into one of two TreeMaps
 * keyed by qualified name. The same pass calls qname on type, property and range names, so
 * usedPrefixes holds their prefixes before any PREFIX line is printed. The prefixes and
 * usedPrefixes fields are reassigned on every write and shared with qname.
 */
package com.drasator.model;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

public class DataModelTextWriter implements DataModelWriter {

    /**
     * Prefixes of the default namespaces, without the empty prefix; qname never records these, so
     * they never get a PREFIX line.
     */
    private static final Set<String> BUILTIN_PREFIXES = Namespaces.DEFAULT.stream()
                                                                          .map(Namespace::prefix)
                                                                          .filter(prefix -> !prefix.isEmpty())
                                                                          .collect(ImmutableCollectors.toSet());

    private PrefixMapping prefixes;

    private Set<String> usedPrefixes;

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.TEXT;
    }

    private String qname(String name) {
       return qname(name, false);
    }

    private String qname(String name, boolean generate) {
        String qname = prefixes.qname(name, generate);
        if (!name.equals(qname)) {
            String prefix = qname.split(":", 2)[0];
            if (!BUILTIN_PREFIXES.contains(prefix)) {
                usedPrefixes.add(prefix);
            }
            // An empty-prefix form such as ":Person" prints as "Person", but a lone ":" is kept as
            // it is.
            if (qname.startsWith(":") & qname.length() > 1) {
                qname = qname.substring(1);
            }
        } else {
            qname = "<" + name + ">";
        }
        return qname;
    }

    @Override
    public void write(OutputStream out, DataModel model, Options options) {
        // Reuses out directly when it is already a PrintStream, otherwise wraps it.
        PrintStream ps = out instanceof  PrintStream ? (PrintStream) out : new PrintStream(out);

        // A fresh mapping on each call, so prefixes from an earlier write do not carry over into
        // this one.
        prefixes = new PrefixMapping(true);
        options.get(DataModelWriterOptions.NAMESPACES).forEach(ns -> prefixes.setMapping(ns.prefix(), ns.iri()));

        SortedMap<String,Type> datatypes = Maps.newTreeMap();
        SortedMap<String,Type> classes = Maps.newTreeMap();
        usedPrefixes = Sets.newTreeSet();
        // Builtin types are not printed, but their property and range names still register
        // prefixes.
        for (Type type : model.getTypes()) {
            String qname = qname(type.getName(), true);
            if (!type.isBuiltin()) {
                if (type.isDatatype()) {
                    datatypes.put(qname, type);
                } else {
                    classes.put(qname, type);
                }
            }
            type.getProperties().forEach(property -> {
                qname(property.getName());
                property.getRange().ifPresent(range -> qname(range.getName()));
            });
        }

        // usedPrefixes is a TreeSet, so PREFIX lines come out sorted, and the blank separator line
        // appears only when at least one prefix was used.
        if (!usedPrefixes.isEmpty()) {
            for (String prefix : usedPrefixes) {
                ps.println("PREFIX " + prefix + ": <" + prefixes.getNamespace(prefix) + ">");
            }
            ps.println();
        }

        for (Map.Entry<String,Type> entry : datatypes.entrySet()) {
            ps.println("Datatype " + entry.getKey());
            ps.println();
        }

        for (Map.Entry<String,Type> entry : classes.entrySet()) {
            ps.print("Class " + entry.getKey());

            Type type = entry.getValue();
            // Supertype names are qualified, sorted alphabetically and joined with ", ".
            if (!type.getSupers().isEmpty()) {
                ps.print(" extends ");
                ps.print(Streams.stream(type.getSupers())
                                    .map(sup -> qname(sup.getName()))
                                    .sorted()
                                    .collect(Collectors.joining(", ")));
            }
            ps.println();

            // Each line is a tab, the property qname, its cardinality and then the range qname if
            // present; whole lines are sorted, so the output order is deterministic.
            Streams.stream(type.getProperties()).map(prop -> "\t"
                                                     + qname(prop.getName())
                                                     + formatCardinality(prop)
                                                     + prop.getRange()
                                                           .map(range -> " " + qname(range.getName()))
                                                           .orElse(""))
                                        .sorted()
                                        .forEach(ps::println);

            ps.println();
        }
    }

    /**
     * Returns "" when both bounds are absent; otherwise returns "[min..max]" with a missing bound
     * left blank, so min 1 and no max gives "[1..]".
     */
    private String formatCardinality(Property prop) {
        if (!prop.getMinCardinality().isPresent() && !prop.getMaxCardinality().isPresent()) {
            return "";
        }

        StringBuilder sb = new StringBuilder("[");
        prop.getMinCardinality().ifPresent(sb::append);
        sb.append("..");
        prop.getMaxCardinality().ifPresent(sb::append);
        sb.append("]");
        return sb.toString();
    }
}

/*
 * Renders query-plan terms, RDF values and graph contexts as short readable strings. Variables get
 * their names from the PlanVarInfo, constants go through the prefix map and then a Turtle value
 * writer, and term lists are joined with a separator. Both setNamespaces variants change state
 * that every later render call uses.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.WriterOptions;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class QueryTermRenderer {
    private PlanVarInfo mInfo;
    
    /**
     * Keyed by namespace IRI, with the prefix as value, which is the key render(Value) looks up.
     */
    private Map<String, String> mPrefixes = Maps.newHashMap();

    /**
     * Fallback for values with no known prefix. Only the Map variant of setNamespaces rebuilds it.
     */
    private TurtleValueWriter mWriter = new TurtleValueWriter(Namespaces.DEFAULT, WriterOptions.defaults().set(WriterOptions.PRETTY_PRINT, false));

    public QueryTermRenderer(PlanVarInfo theInfo) {
        mInfo = theInfo;
    }

    public void setNamespaces(Iterable<Namespace> theNamespaces) {
        // Refills the map in place and leaves the writer as it is, so these prefixes affect only
        // the direct IRI lookup.
        mPrefixes.clear();

        for (Namespace aNamespace : theNamespaces) {
            mPrefixes.put(aNamespace.iri(), aNamespace.prefix());
        }
    }

    public void setNamespaces(final Map<String, String> thePrefixes) {
        // Keeps the caller's map by reference, so later changes to it show up, and rebuilds the
        // writer from the same prefixes.
        mPrefixes = thePrefixes;

        mWriter = new TurtleValueWriter(ImmutableNamespaces.of(mPrefixes));
    }

    public String render(final QueryTerm theVar) {
        if (theVar == null) {
            return "_";
        }

        // A constant renders as its value, and any other term renders as a variable by its numeric
        // name.
        if (theVar.isConstant()) {
            return render(theVar.getValue().value());
        }
        else {
            return render(theVar.getName());
        }
    }

    public String render(final Value theValue) {
        if (theValue instanceof IRI) {
            IRI aURI = (IRI) theValue;

            String aPrefix = mPrefixes.get(aURI.namespace());

            // With a prefix ex mapped to the IRI's namespace, local name alice renders as
            // ex:alice. Without a match, rendering falls through to the writer.
            if (aPrefix != null) {
                return aPrefix + ":" + aURI.localName();
            }
        }

        return mWriter.write(theValue);
    }

    public String render(final int theVar) {
        String aVarName = mInfo.getName(theVar);

        // An id with no recorded name, say 7, renders as ?unnamed_var_7.
        return "?" + (aVarName == null ? "unnamed_var_" + theVar : aVarName);
    }

    public String renderContext(final Resource theContext) {
        if (Values.isDefaultGraph(theContext)) {
            return "default";
        }
        else if (Contexts.isNamed(theContext)) {
            return "named";
        }
        else if (Contexts.isAll(theContext)) {
            return "all";
        }
        else {
            return render(theContext);
        }
    }

    public String render(QueryTerm ... theTerms) {
        return render(Arrays.asList(theTerms));
    }

    public String render(Iterable<QueryTerm> theTerms) {
        return render(theTerms, ", ");
    }

    public String render(Iterable<QueryTerm> theTerms, String theSep) {
        // Each term goes through render(QueryTerm), so a null shows as _. An empty input gives an
        // empty string.
        return Streams.stream(theTerms)
                      .map(this::render)
                      .collect(Collectors.joining(theSep));
    }
}

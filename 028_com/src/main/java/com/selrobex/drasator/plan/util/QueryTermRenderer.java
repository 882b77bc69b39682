/*
 * Renders query terms as short strings for plan output. Variables become "?" plus their name from
 * the PlanVarInfo. IRIs become prefix:localName when their namespace IRI is in the prefix map;
 * other constants go through the Turtle value writer. Graph contexts get fixed labels. The prefix
 * map and the writer are shared state that the setNamespaces overloads reset.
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

/**
 * A utility class for rendering {@link QueryTerm}s. The focus here is providing convenience methods
 * so plan nodes that render their inputs can focus on providing useful information
 *
 */
public final class QueryTermRenderer {
    private PlanVarInfo mInfo;
    /**
     * Keyed by namespace IRI, with the prefix as the value; render(Value) looks an IRI's namespace
     * up here.
     */
    private Map<String, String> mPrefixes = Maps.newHashMap();
    private TurtleValueWriter mWriter =
            new TurtleValueWriter(Namespaces.DEFAULT, WriterOptions.defaults().set(WriterOptions.PRETTY_PRINT, false));

    public QueryTermRenderer(PlanVarInfo theInfo) {
        mInfo = theInfo;
    }

    /**
     * Refills only the prefix map; the writer keeps the default namespaces it was created with.
     */
    public void setNamespaces(Iterable<Namespace> theNamespaces) {
        mPrefixes.clear();
        for (Namespace aNamespace : theNamespaces) {
            mPrefixes.put(aNamespace.iri(), aNamespace.prefix());
        }
    }

    /**
     * Keeps the caller's map by reference and rebuilds the writer from it, so a later
     * setNamespaces(Iterable) clears and refills that same map.
     */
    public void setNamespaces(Map<String, String> thePrefixes) {
        mPrefixes = thePrefixes;
        mWriter = new TurtleValueWriter(ImmutableNamespaces.of(mPrefixes));
    }

    public String render(QueryTerm theVar) {
        if (theVar == null) {
            return "_";
        }
        else if (theVar.isConstant()) {
            return render(theVar.getValue().value());
        }
        else {
            return render(theVar.getName());
        }
    }

    /**
     * For example, an IRI whose namespace maps to "foaf" renders as "foaf:name"; IRIs with no
     * known prefix and all non-IRI values fall through to the Turtle writer.
     */
    public String render(Value theValue) {
        if (theValue instanceof IRI) {
            IRI aURI = (IRI) theValue;
            String aPrefix = mPrefixes.get(aURI.namespace());

            if (aPrefix != null) {
                return aPrefix + ":" + aURI.localName();
            }
        }

        return mWriter.write(theValue);
    }

    public String render(int theVar) {
        String aVarName = mInfo.getName(theVar);
        // A variable with no recorded name, such as index 3, renders as "?unnamed_var_3".
        return "?" + (aVarName == null ? "unnamed_var_" + theVar : aVarName);
    }

    public String renderContext(Resource theContext) {
        // The checks run in this order and the first match wins; a context matching none of them
        // is rendered as an ordinary value.
        if (Values.isDefaultGraph(theContext)) {
            return "default";
        }
        else if (Contexts.isNamed(theContext)) {
            return "local named";
        }
        else if (Contexts.isLocal(theContext)) {
            return "local";
        }
        else if (Contexts.isAll(theContext)) {
            return "all";
        }
        else if (Contexts.isVirtual(theContext)) {
            return "virtual";
        }
        else {
            return render(theContext);
        }
    }

    public String render(QueryTerm... theTerms) {
        return render(Arrays.asList(theTerms));
    }

    public String render(Iterable<QueryTerm> theTerms) {
        return render(theTerms, ", ");
    }

    public String render(Iterable<QueryTerm> theTerms, String theSep) {
        return Streams.stream(theTerms).map(this::render).collect(Collectors.joining(theSep));
    }

}

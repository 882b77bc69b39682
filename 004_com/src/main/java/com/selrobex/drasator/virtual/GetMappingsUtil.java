/*
 * Renders a registered virtual graph's mappings as text in a requested syntax. If the requested
 * syntax matches the one recorded in the graph's options, the stored mappings text is returned
 * verbatim when it is non-empty. Otherwise the text is regenerated from the live graph: SMS2 from
 * the graph's own mappings string, and the other syntaxes from its mapping statements. The
 * regenerated text uses the namespaces from the graph's options, with one standard prefix added
 * when it is missing.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.virtual.api.DrasatorMappings;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;

import eu.raltefen.api.mapping.impl.InvalidR2RMLMappingException;

import java.util.Properties;
import java.util.Set;

public class GetMappingsUtil {

    /**
     * A null syntax means DRASATOR. IndexException and InvalidR2RMLMappingException are reported as
     * DrasatorException carrying only the graph name.
     */
    public static String getMappings(final VirtualGraphRegistry theVirtualGraphRegistry, final String theName, final String theSyntax) {
        try {
            IRI iri = VirtualGraph.term(theName);
            final VirtualGraphMappingSyntax aSyntax = theSyntax == null ?
                    VirtualGraphMappingSyntax.DRASATOR :
                    VirtualGraphMappingSyntax.get(theSyntax);

            final Properties options = theVirtualGraphRegistry.getOptions(iri);

            // For example, a null requested syntax and options without "mappings.syntax" both
            // resolve to DRASATOR, so the stored text is returned as written.
            if (aSyntax == getMappingSyntaxProperty(options)) {
                final String mappings = theVirtualGraphRegistry.getStoredMappingsString(theName);
                // Missing or empty stored text falls through to regeneration from the live graph.
                if (mappings != null && !mappings.isEmpty()) {
                    return mappings;
                }
            }

            // The prefixes added below are added to this object before any writer uses it.
            final NamespacesImpl aNamespaces = VirtualGraphOptions.getNamespacesOption(options);
            if (aSyntax == VirtualGraphMappingSyntax.SMS2) {
                return theVirtualGraphRegistry.getMappingsString(iri, aNamespaces);
            }
            final Set<Statement> aMappings = theVirtualGraphRegistry.getMappings(iri);
            if (aSyntax.equals(VirtualGraphMappingSyntax.DRASATOR)) {
                addNamespaceIfMissing(aNamespaces, "sms", "tag:drasator:api:mapping:");
                return DrasatorMappings.write(aMappings, aNamespaces);
            }
            // Every syntax other than SMS2 and DRASATOR is written as R2RML in Turtle.
            addNamespaceIfMissing(aNamespaces, "rr", "http://www.w3.org/ns/r2rml#");
            return RDFWriters.toString(aMappings, RDFFormats.PRETTY_TURTLE, aNamespaces);
        } catch (IndexException e) {
            throw new DrasatorException(String.format("Cannot read mappings for %s from store.", theName));
        } catch (InvalidR2RMLMappingException e) {
            throw new DrasatorException(String.format("Error writing mappings for %s in SMS format.", theName));
        }
    }

    /**
     * The prefix is added only when no prefix is bound to the IRI and the prefix name is unused,
     * so a caller's own prefix for that IRI, or another meaning of the name, is kept.
     */
    private static void addNamespaceIfMissing(NamespacesImpl theNamespaces, String thePrefix, String theIRI) {
        if (!theNamespaces.prefix(theIRI).isPresent() && !theNamespaces.contains(thePrefix)) {
            theNamespaces.add(thePrefix, theIRI);
        }
    }

    private static VirtualGraphMappingSyntax getMappingSyntaxProperty(Properties options) {
        // A missing "mappings.syntax" option means the mappings were stored as DRASATOR.
        String aSyntax = options.getProperty("mappings.syntax", VirtualGraphMappingSyntax.DRASATOR.toString());
        return VirtualGraphMappingSyntax.get(aSyntax);
    }
}

/*
 * Renders the mappings of a named virtual graph as text in a requested syntax, using the registry
 * for options, stored original text, SMS2 rendering and mapping statements. The stored original is
 * returned when the requested syntax matches the one recorded in the graph options; otherwise the
 * registry renders SMS2, DrasatorMappings writes DRASATOR, and any other syntax is written as
 * pretty Turtle. Namespaces come from the graph options, with a default prefix added when neither
 * it nor its IRI is bound.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.DrasatorException;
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
   * A null syntax means DRASATOR. A syntax name that VirtualGraphMappingSyntax.get does not accept
   * fails here, before the registry is consulted.
   */
  public static String getMappings(final VirtualGraphRegistry theVirtualGraphRegistry, final String theName, final String theSyntax) {
    try {
      final IRI iri = VirtualGraph.term(theName);

      final VirtualGraphMappingSyntax aSyntax = theSyntax == null ?
          VirtualGraphMappingSyntax.DRASATOR :
          VirtualGraphMappingSyntax.get(theSyntax);

      final Properties options = theVirtualGraphRegistry.getVirtualGraphOptions(iri);

      // When the requested syntax equals the one stored in the graph options (DRASATOR if the
      // property is absent), the stored original text is returned verbatim. A null or empty
      // original falls through to regeneration.
      if (aSyntax == getMappingSyntaxProperty(options)) {
        final String mappings = theVirtualGraphRegistry.getOriginalMappingsString(theName);

        if (mappings != null && !mappings.isEmpty()) {
          return mappings;
        }
      }

      final NamespacesImpl aNamespaces = VirtualGraphOptions.getNamespacesOption(options);

      // The SMS2 branch returns before the statement set is fetched, so getMappings on the
      // registry runs only for the DRASATOR and Turtle paths.
      if (aSyntax == VirtualGraphMappingSyntax.SMS2) {
        return theVirtualGraphRegistry.getMappingsSms2(iri, aNamespaces);
      }

      final Set<Statement> aMappings = theVirtualGraphRegistry.getMappings(iri);

      if (aSyntax.equals(VirtualGraphMappingSyntax.DRASATOR)) {
        addNamespaceIfMissing(aNamespaces, "sms", "tag:drasator:api:mapping:");
        return DrasatorMappings.write(aMappings, aNamespaces);
      }

      addNamespaceIfMissing(aNamespaces, "rr", "http://www.w3.org/ns/r2rml#");
      return RDFWriters.toString(aMappings, RDFFormats.PRETTY_TURTLE, aNamespaces);
    }
    catch (InvalidR2RMLMappingException e) {
      throw new DrasatorException(String.format("Error writing mappings for %s in SMS format.", theName));
    }
  }

  /**
   * The namespace set is left alone when the IRI already has some prefix or the prefix is already
   * taken, so an existing binding is never replaced.
   */
  private static void addNamespaceIfMissing(final NamespacesImpl theNamespaces,
                                            final String thePrefix,
                                            final String theIRI) {
    if (!theNamespaces.prefix(theIRI).isPresent() && !theNamespaces.contains(thePrefix)) {
      theNamespaces.add(thePrefix, theIRI);
    }
  }

  /**
   * An absent property yields DRASATOR; the stored value goes through the same get as the
   * requested syntax, so both sides of the comparison come from one parser.
   */
  private static VirtualGraphMappingSyntax getMappingSyntaxProperty(final Properties options) {
    final String aSyntax = options.getProperty("mappings.syntax", VirtualGraphMappingSyntax.DRASATOR.toString());
    return VirtualGraphMappingSyntax.get(aSyntax);
  }
}

/*
 * Builds SPARQL query strings that search a store for subjects, properties, classes or individuals
 * matching a user-supplied term. A caller gets a Builder from newBuilder with the term and a
 * full-text flag, optionally sets a domain, a result type and a query kind, then calls build. The
 * constructor escapes the term for use inside single-quoted literals, and the domain and type are
 * percent-encoded for use inside IRI brackets. build picks one template by kind and flag and fills
 * its positional placeholders with String.format. Each template unions a match against the default
 * graph with the same match inside any named graph.
 */
package com.selrobex.annex.api;

import com.google.common.base.Strings;

/**
 * Utility class to build search queries.
 */
final class SearchQueries {
    /**
     * Fetches all the subjects that match the provided searchable term.
     */
    private static final String SEARCHABLE_GENERIC = "" +
            "SELECT distinct ?s " +
            "WHERE { " +
            "  { " +
            "    ?s ?p ?o . " +
            "    (?o ?score) <tag:drasator:api:property:textMatch> ('%1$s') " +
            "  } UNION { " +
            "    GRAPH ?graph { " +
            "      ?s ?p ?o . " +
            "      (?o ?score) <tag:drasator:api:property:textMatch> ('%1$s') " +
            "    } " +
            "  } " +
            "} ORDER BY DESC(?score) ASC(?s)";

    /**
     * Fetches all the subjects of the given type that match the provided searchable term.
     */
    private static final String SEARCHABLE_GENERIC_WITH_TYPE = "" +
            "SELECT distinct ?s " +
            "WHERE { " +
            "  { " +
            "    ?s a %1$s . " +
            "    ?s ?p ?o . " +
            "    (?o ?score) <tag:drasator:api:property:textMatch> ('%2$s') " +
            "  } UNION { " +
            "    GRAPH ?graph { " +
            "      ?s a %1$s . " +
            "      ?s ?p ?o . " +
            "      (?o ?score) <tag:drasator:api:property:textMatch> ('%2$s') " +
            "    } " +
            "  } " +
            "} ORDER BY DESC(?score) ASC(?s)";

    /**
     * URI and label (-> if there is a label) search:
     */
    private static final String SEARCHABLE_PROPERTY_WITH_DOMAIN =
            "SELECT distinct ?p " +
                    "WHERE { " +
                    "  { " +
                    "    { " +
                    "        { " +
                    "            ?s ?p ?o . " +
                    "            ?p rdfs:domain <%1$s> . " +
                    "        } " +
                    "        UNION " +
                    "        { " +
                    "            ?p a rdf:Property . " +
                    "            ?p rdfs:domain <%1$s> . " +
                    "        } " +
                    "        UNION " +
                    "        { " +
                    "            ?p a owl:ObjectProperty . " +
                    "            ?p rdfs:domain <%1$s> . " +
                    "        } " +
                    "        UNION " +
                    "        { " +
                    "            ?p a owl:DatatypeProperty . " +
                    "            ?p rdfs:domain <%1$s> . " +
                    "        } " +
                    "        BIND(str(?p) as ?strURI) . " +
                    "        FILTER regex(?strURI, '%3$s', 'i') . " +
                    "    } " +
                    "    UNION " +
                    "    { " +
                    "        { " +
                    "            ?s ?p ?o . " +
                    "            ?p rdfs:domain <%1$s> . " +
                    "        } " +
                    "        UNION " +
                    "        { " +
                    "            ?p a rdf:Property . " +
                    "            ?p rdfs:domain <%1$s> . " +
                    "        } " +
                    "        UNION " +
                    "        { " +
                    "            ?p a owl:ObjectProperty . " +
                    "            ?p rdfs:domain <%1$s> . " +
                    "        } " +
                    "        UNION " +
                    "        { " +
                    "            ?p a owl:DatatypeProperty . " +
                    "            ?p rdfs:domain <%1$s> . " +
                    "        } " +
                    "        ?p rdfs:label ?plabel1 . " +
                    "        ?plabel1 <tag:drasator:api:property:textMatch> '%2$s*' . " +
                    "    } " +
                    "  } UNION { " +
                    "    GRAPH ?graph { " +
                    "      { " +
                    "          { " +
                    "              ?s ?p ?o . " +
                    "              ?p rdfs:domain <%1$s> . " +
                    "          } " +
                    "          UNION " +
                    "          { " +
                    "              ?p a rdf:Property . " +
                    "              ?p rdfs:domain <%1$s> . " +
                    "          } " +
                    "          UNION " +
                    "          { " +
                    "              ?p a owl:ObjectProperty . " +
                    "              ?p rdfs:domain <%1$s> . " +
                    "          } " +
                    "          UNION " +
                    "          { " +
                    "              ?p a owl:DatatypeProperty . " +
                    "              ?p rdfs:domain <%1$s> . " +
                    "          } " +
                    "          BIND(str(?p) as ?strURI) . " +
                    "          FILTER regex(?strURI, '%3$s', 'i') . " +
                    "      } " +
                    "      UNION " +
                    "      { " +
                    "          { " +
                    "              ?s ?p ?o . " +
                    "              ?p rdfs:domain <%1$s> . " +
                    "          } " +
                    "          UNION " +
                    "          { " +
                    "              ?p a rdf:Property . " +
                    "              ?p rdfs:domain <%1$s> . " +
                    "          } " +
                    "          UNION " +
                    "          { " +
                    "              ?p a owl:ObjectProperty . " +
                    "              ?p rdfs:domain <%1$s> . " +
                    "          } " +
                    "          UNION " +
                    "          { " +
                    "              ?p a owl:DatatypeProperty . " +
                    "              ?p rdfs:domain <%1$s> . " +
                    "          } " +
                    "          ?p rdfs:label ?plabel1 . " +
                    "          ?plabel1 <tag:drasator:api:property:textMatch> '%2$s*' . " +
                    "      } " +
                    "    } " +
                    "  } " +
                    "} ORDER BY ASC(?s)";

    /**
     * URI regular expression search
     */
    private static final String NON_SEARCHABLE_PROPERTY_WITH_DOMAIN = ""
            + "SELECT distinct ?p "
            + "WHERE { "
            + "  { "
            + "        { "
            + "            ?s ?p ?o . "
            + "            ?p rdfs:domain <%1$s> . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a rdf:Property . "
            + "            ?p rdfs:domain <%1$s> . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a owl:ObjectProperty . "
            + "            ?p rdfs:domain <%1$s> . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a owl:DatatypeProperty . "
            + "            ?p rdfs:domain <%1$s> . "
            + "        } "
            + "        BIND(str(?p) as ?strURI) . "
            + "        FILTER regex(?strURI, '%2$s', 'i') . "
            + "  } UNION { "
            + "    GRAPH ?graph { "
            + "        { "
            + "            ?s ?p ?o . "
            + "            ?p rdfs:domain <%1$s> . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a rdf:Property . "
            + "            ?p rdfs:domain <%1$s> . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a owl:ObjectProperty . "
            + "            ?p rdfs:domain <%1$s> . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a owl:DatatypeProperty . "
            + "            ?p rdfs:domain <%1$s> . "
            + "        } "
            + "        BIND(str(?p) as ?strURI) . "
            + "        FILTER regex(?strURI, '%2$s', 'i') . "
            + "    } "
            + "  } "
            + "} ORDER BY ASC(?s)";


    /**
     * URI and label (-> if there is a label) search
     */
    private static final String SEARCHABLE_PROPERTY_WO_DOMAIN = "" +
            "SELECT distinct ?p " +
            "WHERE { " +
            "  { " +
            "    { " +
            "        { " +
            "            ?s ?p ?o . " +
            "        } " +
            "        UNION " +
            "        { " +
            "            ?p a rdf:Property . " +
            "        } " +
            "        UNION " +
            "        { " +
            "            ?p a owl:ObjectProperty . " +
            "        } " +
            "        UNION " +
            "        { " +
            "            ?p a owl:DatatypeProperty . " +
            "        } " +
            "        BIND(str(?p) as ?strURI) . " +
            "        FILTER regex(?strURI, '%2$s', 'i') . " +
            "    } " +
            "    UNION " +
            "    { " +
            "        { " +
            "            ?s ?p ?o . " +
            "        } " +
            "        UNION " +
            "        { " +
            "            ?p a rdf:Property . " +
            "        } " +
            "        UNION " +
            "        { " +
            "            ?p a owl:ObjectProperty . " +
            "        } " +
            "        UNION " +
            "        { " +
            "            ?p a owl:DatatypeProperty . " +
            "        } " +
            "        ?p rdfs:label ?plabel1 . " +
            "        ?plabel1 <tag:drasator:api:property:textMatch> '%1$s*' . " +
            "    } " +
            "  } UNION { " +
            "    GRAPH ?graph { " +
            "      { " +
            "          { " +
            "              ?s ?p ?o . " +
            "          } " +
            "          UNION " +
            "          { " +
            "              ?p a rdf:Property . " +
            "          } " +
            "          UNION " +
            "          { " +
            "              ?p a owl:ObjectProperty . " +
            "          } " +
            "          UNION " +
            "          { " +
            "              ?p a owl:DatatypeProperty . " +
            "          } " +
            "          BIND(str(?p) as ?strURI) . " +
            "          FILTER regex(?strURI, '%2$s', 'i') . " +
            "      } " +
            "      UNION " +
            "      { " +
            "          { " +
            "              ?s ?p ?o . " +
            "          } " +
            "          UNION " +
            "          { " +
            "              ?p a rdf:Property . " +
            "          } " +
            "          UNION " +
            "          { " +
            "              ?p a owl:ObjectProperty . " +
            "          } " +
            "          UNION " +
            "          { " +
            "              ?p a owl:DatatypeProperty . " +
            "          } " +
            "          ?p rdfs:label ?plabel1 . " +
            "          ?plabel1 <tag:drasator:api:property:textMatch> '%1$s*' . " +
            "      } " +
            "    } " +
            "  } " +
            "} ORDER BY ASC(?s)";

    /**
     * URI regular expression search
     */
    private static final String NON_SEARCHABLE_PROPERTY_WO_DOMAIN = ""
            + "SELECT distinct ?p "
            + "WHERE { "
            + "  { "
            + "        { "
            + "            ?s ?p ?o . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a rdf:Property . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a owl:ObjectProperty . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a owl:DatatypeProperty . "
            + "        } "
            + "        BIND(str(?p) as ?strURI) . "
            + "        FILTER regex(?strURI, '%1$s', 'i') . "
            + "  } UNION { "
            + "    GRAPH ?graph { "
            + "        { "
            + "            ?s ?p ?o . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a rdf:Property . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a owl:ObjectProperty . "
            + "        } "
            + "        UNION "
            + "        { "
            + "            ?p a owl:DatatypeProperty . "
            + "        } "
            + "        BIND(str(?p) as ?strURI) . "
            + "        FILTER regex(?strURI, '%1$s', 'i') . "
            + "    } "
            + "  } "
            + "} ORDER BY ASC(?s)";

    /**
     * Fetches all the subjects that match the provided searchable TERM, where subjects are
     * neither Classes, Properties, nor Individuals of other Classes
     */
    private static final String SEARCHABLE_INDIVIDUAL =
            "SELECT distinct ?s " +
                    "WHERE { " +
                    "  { " +
                    "    { " +
                    "        ?s ?p ?o . " +
                    "        ?o <tag:drasator:api:property:textMatch> '%1$s*' . " +
                    "        FILTER NOT EXISTS { ?sub ?s ?obj } . " +
                    "        FILTER NOT EXISTS { ?ind a ?s } . " +
                    "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#ObjectProperty> } . " +
                    "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#DatatypeProperty> } . " +
                    "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#Class> } . " +
                    "    } " +
                    "    UNION " +
                    "    { " +
                    "        ?s ?p ?o . " +
                    "        FILTER NOT EXISTS { ?sub ?s ?obj } . " +
                    "        FILTER NOT EXISTS { ?ind a ?s } . " +
                    "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#ObjectProperty> } . " +
                    "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#DatatypeProperty> } . " +
                    "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#Class> } . " +
                    "        BIND(str(?s) as ?strURI) . " +
                    "        FILTER regex(?strURI, '%2$s', 'i') " +
                    "    } " +
                    "  } UNION { " +
                    "    GRAPH ?graph { " +
                    "       { " +
                    "           ?s ?p ?o . " +
                    "           ?o <tag:drasator:api:property:textMatch> '%1$s*' . " +
                    "           FILTER NOT EXISTS { ?sub ?s ?obj } . " +
                    "           FILTER NOT EXISTS { ?ind a ?s } . " +
                    "           FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#ObjectProperty> } . " +
                    "           FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#DatatypeProperty> } . " +
                    "           FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#Class> } . " +
                    "       } " +
                    "       UNION " +
                    "       { " +
                    "           ?s ?p ?o . " +
                    "           FILTER NOT EXISTS { ?sub ?s ?obj } . " +
                    "           FILTER NOT EXISTS { ?ind a ?s } . " +
                    "           FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#ObjectProperty> } . " +
                    "            FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#DatatypeProperty> } . " +
                    "            FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#Class> } . " +
                    "            BIND(str(?s) as ?strURI) . " +
                    "            FILTER regex(?strURI, '%2$s', 'i') " +
                    "       } " +
                    "    } " +
                    "  } " +
                    "} ORDER BY ASC(?s) ";

    /**
     * URI regular expression search
     */
    private static final String NON_SEARCHABLE_INDIVIDUAL = "" +
            "SELECT distinct ?s " +
            "WHERE { " +
            "  { " +
            "        ?s ?p ?o . " +
            "        FILTER NOT EXISTS { ?sub ?s ?obj } . " +
            "        FILTER NOT EXISTS { ?ind a ?s } . " +
            "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#ObjectProperty> } . " +
            "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#DatatypeProperty> } . " +
            "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#Class> } . " +
            "        BIND(str(?s) as ?strURI) . " +
            "        FILTER regex(?strURI, '%1$s', 'i') " +
            "  } UNION { " +
            "    GRAPH ?graph { " +
            "        ?s ?p ?o . " +
            "        FILTER NOT EXISTS { ?sub ?s ?obj } . " +
            "        FILTER NOT EXISTS { ?ind a ?s } . " +
            "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#ObjectProperty> } . " +
            "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#DatatypeProperty> } . " +
            "        FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#Class> } . " +
            "        BIND(str(?s) as ?strURI) . " +
            "        FILTER regex(?strURI, '%1$s', 'i') " +
            "    } " +
            "  }" +
            "} ORDER BY ASC(?s) ";

    /**
     * Fetches all the Concepts that match the provided searchable term.
     */
    private static final String SEARCHABLE_CLASS = "" +
            "select distinct ?class " +
            "where { " +
            "  { " +
            "    { " +
            "      ?s a ?class . " +
            "      ?class rdfs:label ?classlabel . " +
            "      ?classlabel <tag:drasator:api:property:textMatch> '%1$s' " +
            "    } " +
            "    UNION " +
            "    { " +
            "      ?s a ?class . " +
            "      BIND(str(?class) as ?strURI) . " +
            "       FILTER regex(?strURI, '%2$s', 'i') " +
            "    } " +
            "    UNION " +
            "    { " +
            "      ?class a owl:Class . " +
            "      ?class rdfs:label ?classlabel . " +
            "      ?classlabel <tag:drasator:api:property:textMatch> '%1$s' " +
            "    } " +
            "    UNION " +
            "    { " +
            "      ?class a owl:Class . " +
            "      BIND(str(?class) as ?strURI) . " +
            "       FILTER regex(?strURI, '%2$s', 'i') " +
            "    } " +
            "    UNION " +
            "    { " +
            "      ?class a rdfs:Class . " +
            "      ?class rdfs:label ?classlabel . " +
            "      ?classlabel <tag:drasator:api:property:textMatch> '%1$s' " +
            "    } " +
            "    UNION " +
            "    { " +
            "      ?class a rdfs:Class . " +
            "      BIND(str(?class) as ?strURI) . " +
            "       FILTER regex(?strURI, '%2$s', 'i') " +
            "    } " +
            "  } UNION { " +
            "    GRAPH ?graph { " +
            "      { " +
            "        ?s a ?class . " +
            "        ?class rdfs:label ?classlabel . " +
            "        ?classlabel <tag:drasator:api:property:textMatch> '%1$s' " +
            "      } " +
            "      UNION " +
            "      { " +
            "        ?s a ?class . " +
            "        BIND(str(?class) as ?strURI) . " +
            "         FILTER regex(?strURI, '%2$s', 'i') " +
            "      } " +
            "      UNION " +
            "      { " +
            "        ?class a owl:Class . " +
            "        ?class rdfs:label ?classlabel . " +
            "        ?classlabel <tag:drasator:api:property:textMatch> '%1$s' " +
            "      } " +
            "      UNION " +
            "      { " +
            "        ?class a owl:Class . " +
            "        BIND(str(?class) as ?strURI) . " +
            "         FILTER regex(?strURI, '%2$s', 'i') " +
            "      } " +
            "      UNION " +
            "      { " +
            "        ?class a rdfs:Class . " +
            "        ?class rdfs:label ?classlabel . " +
            "        ?classlabel <tag:drasator:api:property:textMatch> '%1$s' " +
            "      } " +
            "      UNION " +
            "      { " +
            "        ?class a rdfs:Class . " +
            "        BIND(str(?class) as ?strURI) . " +
            "         FILTER regex(?strURI, '%2$s', 'i') " +
            "      } " +
            "    } " +
            " }" +
            "} ORDER BY ASC(?class)";

    /**
     * Fetches all the classes whose URI matches the provided regular expression.
     */
    private static final String NON_SEARCHABLE_CLASS = "" +
            "select distinct ?class " +
            "where { " +
            "  { " +
            "    { " +
            "      ?s a ?class . " +
            "      BIND(str(?class) as ?strURI) . " +
            "       FILTER regex(?strURI, '%1$s', 'i') " +
            "    } " +
            "    UNION " +
            "    { " +
            "      ?class a owl:Class . " +
            "      BIND(str(?class) as ?strURI) . " +
            "       FILTER regex(?strURI, '%1$s', 'i') " +
            "    } " +
            "    UNION " +
            "    { " +
            "      ?class a rdfs:Class . " +
            "      BIND(str(?class) as ?strURI) . " +
            "       FILTER regex(?strURI, '%1$s', 'i') " +
            "    } " +
            "  } UNION { " +
            "   GRAPH ?graph { " +
            "      { " +
            "        ?s a ?class . " +
            "        BIND(str(?class) as ?strURI) . " +
            "         FILTER regex(?strURI, '%1$s', 'i') " +
            "      } " +
            "      UNION " +
            "      { " +
            "        ?class a owl:Class . " +
            "        BIND(str(?class) as ?strURI) . " +
            "         FILTER regex(?strURI, '%1$s', 'i') " +
            "      } " +
            "      UNION " +
            "      { " +
            "        ?class a rdfs:Class . " +
            "        BIND(str(?class) as ?strURI) . " +
            "         FILTER regex(?strURI, '%1$s', 'i') " +
            "      } " +
            "    } " +
            "  }" +
            "} ORDER BY ASC(?class)";

    /**
     * The constructor throws rather than staying empty, so even a reflective call that bypasses
     * the private modifier cannot produce an instance of this holder of static templates and
     * helpers.
     */
    private SearchQueries() {
        throw new AssertionError("Not instantiable!");
    }

    /**
     * Return a new builder for search queries of the requested type
     *
     * @param theTerm the term to search for
     * @param isSearchable true if query should be full text searchable
     * @return a new builder
     */
    static Builder newBuilder(final String theTerm, final boolean isSearchable) {
        // Each call returns a fresh, independent builder whose kind starts as GENERIC with no
        // domain and no result type. Callers needing another kind must call queryType before
        // build.
        return new Builder(theTerm, isSearchable);
    }

    /**
     * Converts glob syntax to regular expression syntax by turning each '*' into '.*'.
     */
    private static String toRegex(final String theSearchPattern) {
        // The input is the already-escaped term, so the literal escaping carries into the regex
        // text. Only '*' is rewritten: "foo*bar" becomes "foo.*bar", and "*" alone becomes ".*",
        // which matches every URI. Any other regex metacharacter is passed through unchanged, and
        // a null argument throws NullPointerException on the replace call.
        return theSearchPattern.replace("*", ".*");
    }

    /**
     * Escapes a value so it can be placed inside a single-quoted SPARQL string literal.
     */
    private static String escapeLiteral(final String theValue) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // inserted before each quote would be doubled again and the quote would end the literal.
        // Example: O'Brien becomes O\'Brien, and a\b becomes a\\b. A null value is returned as
        // null, not as an empty string.
        return theValue == null ? null : theValue.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Percent-encodes the characters that may not appear inside a SPARQL IRI reference (&lt;...&gt;).
     */
    private static String escapeIri(final String theValue) {
        // Null passes through so that domain(null) and type(null) clear the field, which build
        // reads as "no domain" or "no type".
        if (theValue == null) {
            return null;
        }
        // Sized to the input length because unescaped characters map one to one; each escaped
        // character adds two more, and the builder grows as needed.
        final StringBuilder aBuilder = new StringBuilder(theValue.length());
        // Works per UTF-16 char, so characters outside the tested set, including non-ASCII ones,
        // are copied unchanged.
        for (final char aChar : theValue.toCharArray()) {
            // Catches space and every control character at or below 0x20, plus each character in
            // the listed set of IRI delimiters.
            if (aChar <= 0x20 || "<>\"{}|^`\\".indexOf(aChar) >= 0) {
                // The doubled percent sign emits a literal '%', followed by two uppercase hex
                // digits: a space becomes %20 and '<' becomes %3C. Every escaped character is at
                // most 0x7F, so two digits always suffice.
                aBuilder.append(String.format("%%%02X", (int) aChar));
            }
            else {
                aBuilder.append(aChar);
            }
        }
        // An empty input yields an empty string, which the GENERIC_TYPED branch treats the same as
        // null.
        return aBuilder.toString();
    }

    /**
     * A mutable fluent builder: each setter stores one value and returns this, and nothing is
     * combined until build runs. Setters may therefore be called in any order, and a repeated call
     * replaces the earlier value.
     */
    static class Builder {
        /**
         * Holds the escaped term. It is substituted directly for full-text matching and, after
         * toRegex, as the case-insensitive URI regex.
         */
        private final String mTerm;

        /**
         * Only the PROPERTY kind reads this field. Null selects the templates without a domain
         * restriction; any non-null value, even an empty one, selects the templates that require
         * rdfs:domain to equal this IRI.
         */
        private String mDomain = null;
        /**
         * GENERIC is the default, and with a false searchable flag it makes build throw, so
         * non-searchable callers must choose another kind.
         */
        private QueryType mQueryType = QueryType.GENERIC;
        /**
         * Only GENERIC_TYPED reads this field. When it is null or empty, build substitutes an
         * unbound variable instead of an IRI.
         */
        private String mResultType = null;
        /**
         * Fixed at construction. When true, build chooses templates that use the textMatch
         * property, mostly combined with URI regex branches; when false, it chooses templates that
         * rely on the regex alone. Neither GENERIC kind has a non-searchable template.
         */
        private final boolean mIsSearchable;


        /**
         * The term is escaped once here, so every later substitution in build uses the escaped
         * form. A null term stays null: String.format writes it as the text "null", and the
         * branches that call toRegex throw NullPointerException.
         */
        Builder(final String theTerm, boolean isSearchable) {
            mTerm = escapeLiteral(theTerm);
            mIsSearchable = isSearchable;
        }

        /**
         * The value is percent-encoded before it is stored, because the templates place it between
         * angle brackets. Passing null clears an earlier domain.
         */
        Builder domain(final String theDomain) {
            mDomain = escapeIri(theDomain);
            return this;
        }

        /**
         * The value is encoded the same way as the domain, because build wraps it in angle
         * brackets when it is non-empty.
         */
        Builder type(final String theResultType) {
            mResultType = escapeIri(theResultType);
            return this;
        }


        /**
         * Stored without a check. A null kind is only detected in build, where switching on it
         * throws NullPointerException.
         */
        Builder queryType(final QueryType theQueryType) {
            mQueryType = theQueryType;
            return this;
        }

        /**
         * build reads the current fields and returns a new string each time, so it can be called
         * repeatedly, including after changing a setter. The positional indices in each template
         * decide which argument lands where, so the argument order in every format call must
         * follow that template.
         */
        public String build() {
            // Each case either returns a query or throws, so no case falls through to the next
            // one.
            switch (mQueryType) {
                case GENERIC:
                    if (mIsSearchable) {
                        // The single argument fills both %1$s slots, one for the default graph and
                        // one inside the named-graph block. Results are ordered by descending
                        // match score, then by subject.
                        return String.format(SEARCHABLE_GENERIC, mTerm);
                    }
                    else {
                        // AssertionError is an Error, so callers that catch Exception will not
                        // intercept it.
                        throw new AssertionError("Non-searchable generic search is not supported!");
                    }
                case GENERIC_TYPED:
                    if(mIsSearchable) {
                        final String aValidResultType = !Strings.isNullOrEmpty(mResultType) ? String.format("<%s>", mResultType) : "?t";
                        // The type fills %1$s and the term fills %2$s in this template.
                        return String.format(SEARCHABLE_GENERIC_WITH_TYPE, aValidResultType, mTerm);
                    }
                    else {
                        // The typed kind has the same requirement as GENERIC: a false searchable
                        // flag throws rather than building a query.
                        throw new AssertionError("Non-searchable generic search is not supported!");
                    }
                // Every property template gathers candidate predicates from four sources:
                // predicates used in any triple, and resources typed rdf:Property,
                // owl:ObjectProperty or owl:DatatypeProperty. The domain variants add an
                // rdfs:domain constraint to each source.
                case PROPERTY:
                    if (mIsSearchable) {
                        // The test is for null only, so a domain set to an empty string still
                        // takes this branch.
                        if (mDomain != null) {
                            // The domain fills %1$s, the raw term fills %2$s (the template appends
                            // '*' for a prefix text match on rdfs:label), and the regex fills
                            // %3$s, which is matched against the property URI. A property matching
                            // either the label or the URI is returned once because of distinct.
                            return String.format(SEARCHABLE_PROPERTY_WITH_DOMAIN, mDomain, mTerm, toRegex(mTerm));
                        }
                        else {
                            // Here the term is %1$s and the regex %2$s, which is the reverse of
                            // the domain template's numbering, so the argument order must match
                            // this template.
                            return String.format(SEARCHABLE_PROPERTY_WO_DOMAIN, mTerm, toRegex(mTerm));
                        }
                    }
                    else {
                        // Non-searchable property queries drop the label branch entirely and keep
                        // only the regex over the property URI.
                        if (mDomain != null) {
                            // The domain fills %1$s and the regex %2$s.
                            return String.format(NON_SEARCHABLE_PROPERTY_WITH_DOMAIN, mDomain, toRegex(mTerm));
                        }
                        else {
                            // The regex is the only argument, filling %1$s.
                            return String.format(NON_SEARCHABLE_PROPERTY_WO_DOMAIN, toRegex(mTerm));
                        }
                    }
                // The individual templates keep only subjects that never appear as a predicate,
                // never appear as the object of rdf:type, and are not typed owl:ObjectProperty,
                // owl:DatatypeProperty or owl:Class.
                case INDIVIDUAL:
                    if (mIsSearchable) {
                        // The term fills %1$s, where the template appends '*' for a prefix text
                        // match against any object of the subject. The regex fills %2$s and is
                        // matched against the subject URI. A subject qualifies through either
                        // branch.
                        return String.format(SEARCHABLE_INDIVIDUAL, mTerm, toRegex(mTerm));
                    }
                    else {
                        // Only the URI regex is applied, with the subject filters the same as in
                        // the searchable template.
                        return String.format(NON_SEARCHABLE_INDIVIDUAL, toRegex(mTerm));
                    }
                // A class is any object of rdf:type, or any resource typed owl:Class or
                // rdfs:Class, so an instance's type counts even if it is never declared as a
                // class.
                case CLASS:
                    if (mIsSearchable) {
                        // Unlike the property and individual templates, the class template does
                        // not append '*' to the text-match term, so the label is matched with the
                        // term as given. The regex fills %2$s.
                        return String.format(SEARCHABLE_CLASS, mTerm, toRegex(mTerm));
                    }
                    else {
                        // Classes are matched only by a case-insensitive regex over the class URI,
                        // for each of the three class sources.
                        return String.format(NON_SEARCHABLE_CLASS, toRegex(mTerm));
                    }
                default:
                    // No current constant reaches this branch, since each has its own case. A
                    // constant added to QueryType without a matching case would land here at build
                    // time.
                    throw new AssertionError("No type provided!");
            }
        }
    }

    /**
     * These are the available types of queries that can be created through this {@link Builder}
     */
    static enum QueryType {
        /**
         * GENERIC and GENERIC_TYPED require a searchable builder, and only GENERIC_TYPED reads the
         * result type. PROPERTY is the only kind that uses the domain. CLASS and INDIVIDUAL ignore
         * both the domain and the result type.
         */
        GENERIC, GENERIC_TYPED, PROPERTY, CLASS, INDIVIDUAL
    }
}

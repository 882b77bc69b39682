/*
 * Converts a set of R2RML mapping statements into SMS text. write imports the statements into
 * triples maps through a shared mapping manager and writes one @prefix line per configured
 * namespace. It adds the sms prefix when no namespace binds it to the SMS vocabulary, then writes
 * each triples map. Each map's subject, classes, predicate-object maps and logical table become
 * terms via term, which compacts IRIs through iri and escapes strings through quote. Blank-node
 * term maps and referencing object maps with join conditions raise InvalidR2RMLMappingException,
 * and text already written for earlier maps stays in the writer.
 */
package com.selrobex.drasator.virtual.api;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import eu.raltefen.api.mapping.LogicalTable;
import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.PredicateMap;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.R2RMLMappingManager;
import eu.raltefen.api.mapping.RefObjectMap;
import eu.raltefen.api.mapping.SQLTable;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.TermMap;
import eu.raltefen.api.mapping.TriplesMap;
import eu.raltefen.api.mapping.impl.InvalidR2RMLMappingException;
import eu.raltefen.api.mapping.impl.sesame.SesameR2RMLMappingManagerFactory;

/**
 * Writes R2RML mappings in the Drasator mapping syntax (SMS), the Turtle subset that
 * {@link DrasatorMappingSyntaxParser} reads: one block per triples map, its subject term first, then its classes and
 * predicate-object maps, then <code>sms:map</code> with the table or query. Column references are written in
 * braces: <code>&lt;http://x/{ID}&gt;</code>, <code>"{NAME}"</code>, <code>"{AGE}"^^xsd:int</code>.
 */
public class DrasatorMappingSyntaxWriter {

    private static final R2RMLMappingManager MANAGER = new SesameR2RMLMappingManagerFactory().getR2RMLMappingManager();

    private static final String R2RML_BLANK_NODE = "http://www.w3.org/ns/r2rml#BlankNode";

    private static final String R2RML_LITERAL = "http://www.w3.org/ns/r2rml#Literal";

    /**
     * A prefixed name is used only when its local part matches this pattern. For example, int
     * passes, while a local part holding '/' or starting with a digit does not, so such IRIs are
     * written in angle brackets.
     */
    private static final Pattern LOCAL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_\\-]*");

    private final Namespaces mNamespaces;

    public DrasatorMappingSyntaxWriter() {
        this(Namespaces.DEFAULT);
    }

    public DrasatorMappingSyntaxWriter(Namespaces theNamespaces) {
        mNamespaces = theNamespaces;
    }

    public void write(Set<Statement> theMappings, Writer theWriter) throws IOException, InvalidR2RMLMappingException {
        final Collection<TriplesMap> aMaps = MANAGER.importMappings(theMappings);

        boolean hasSms = false;
        for (Namespace aNamespace : mNamespaces) {
            theWriter.write(String.format("@prefix %s: <%s> .%n", aNamespace.prefix(), aNamespace.iri()));
            // Only the prefix sms bound to the SMS vocabulary IRI counts as already declared.
            hasSms |= aNamespace.prefix().equals("sms") && aNamespace.iri().equals(DrasatorMappingVocabulary.NAMESPACE);
        }
        if (!hasSms) {
            theWriter.write(String.format("@prefix sms: <%s> .%n", DrasatorMappingVocabulary.NAMESPACE));
        }
        theWriter.write(System.lineSeparator());

        for (TriplesMap aMap : aMaps) {
            writeTriplesMap(aMap, theWriter);
        }
        theWriter.flush();
    }

    private void writeTriplesMap(TriplesMap theMap, Writer theWriter) throws IOException, InvalidR2RMLMappingException {
        final SubjectMap aSubject = theMap.getSubjectMap();
        // The subject term opens the block on its own line. Each following line ends in ' ;', and
        // the sms:map line closes the block with ' .' and a blank line.
        theWriter.write(term(aSubject, false));
        theWriter.write(System.lineSeparator());

        for (IRI aClass : aSubject.getClasses(IRI.class)) {
            theWriter.write(String.format("    a %s ;%n", iri(aClass.toString())));
        }
        for (PredicateObjectMap aPom : theMap.getPredicateObjectMaps()) {
            for (RefObjectMap aRef : aPom.getRefObjectMaps()) {
                // Join conditions are checked for the whole predicate-object map before any of its
                // lines are written.
                if (!aRef.getJoinConditions().isEmpty()) {
                    throw new InvalidR2RMLMappingException("Referencing object maps with join conditions cannot be written in SMS");
                }
            }
            for (PredicateMap aPredicate : aPom.getPredicateMaps()) {
                final String aPred = term(aPredicate, false);
                for (ObjectMap aObject : aPom.getObjectMaps()) {
                    // Each predicate is paired with every object map, one line per pair: two
                    // predicates and three object maps give six lines.
                    theWriter.write(String.format("    %s %s ;%n", aPred, term(aObject, isLiteral(aObject))));
                }
                for (RefObjectMap aRef : aPom.getRefObjectMaps()) {
                    // A referencing object map is written as its parent triples map's subject
                    // term, so the object is the IRI the parent map produces.
                    theWriter.write(String.format("    %s %s ;%n", aPred, term(aRef.getParentMap().getSubjectMap(), false)));
                }
            }
        }

        final LogicalTable aTable = theMap.getLogicalTable();
        // A plain table is written by name, and any other logical table as its SQL query, both as
        // quoted strings.
        final String aTableTerm = aTable instanceof SQLTable
                                  ? "sms:table " + quote(((SQLTable) aTable).getSQLTableName())
                                  : "sms:query " + quote(aTable.getSQLQuery());
        theWriter.write(String.format("    sms:map [ %s ] .%n%n", aTableTerm));
    }

    private static boolean isLiteral(TermMap theTermMap) {
        final Object aType = theTermMap.getTermType(Object.class);
        // Comparing the term type's string form with the R2RML literal IRI keeps the check
        // independent of the term type's Java class.
        return aType != null && aType.toString().equals(R2RML_LITERAL);
    }

    /**
     * A term map as the term of an SMS statement; literals carry their language tag or datatype.
     */
    private String term(TermMap theTermMap, boolean theLiteral) throws InvalidR2RMLMappingException {
        final Object aType = theTermMap.getTermType(Object.class);
        if (aType != null && aType.toString().equals(R2RML_BLANK_NODE)) {
            throw new InvalidR2RMLMappingException("Blank node term maps cannot be written in SMS");
        }

        final String aText;
        switch (theTermMap.getTermMapType()) {
            case CONSTANT_VALUED:
                // A constant used as an IRI is compacted by iri; a literal constant falls through
                // to be quoted.
                aText = theTermMap.getConstant();
                if (!theLiteral) {
                    return iri(aText);
                }
                break;
            case COLUMN_VALUED:
                // A column becomes a one-column template in braces, e.g. column ID gives {ID}, the
                // same form templates use for column references.
                aText = "{" + theTermMap.getColumn() + "}";
                break;
            case TEMPLATE_VALUED:
                aText = theTermMap.getTemplateString();
                break;
            default:
                throw new AssertionError(theTermMap.getTermMapType());
        }
        if (!theLiteral) {
            return "<" + aText + ">";
        }

        // The cast holds because only object maps are passed with theLiteral true; subject,
        // predicate and parent subject maps are passed false.
        final ObjectMap aObjectMap = (ObjectMap) theTermMap;
        final StringBuilder aLiteral = new StringBuilder(quote(aText));
        final IRI aDatatype = aObjectMap.getDatatype(IRI.class);
        // A language tag takes precedence over a datatype, so a literal with both is written with
        // the tag only.
        if (aObjectMap.getLanguageTag() != null) {
            aLiteral.append('@').append(aObjectMap.getLanguageTag());
        }
        else if (aDatatype != null) {
            aLiteral.append("^^").append(iri(aDatatype.toString()));
        }
        return aLiteral.toString();
    }

    private String iri(String theIRI) {
        // The compacted form is checked on the text after its first colon. For example, if xsd is
        // bound to the XML Schema namespace, its int datatype becomes xsd:int; otherwise the full
        // IRI is wrapped in angle brackets.
        return mNamespaces.compact(theIRI)
                          .filter(c -> LOCAL_NAME.matcher(c.substring(c.indexOf(':') + 1)).matches())
                          .orElse("<" + theIRI + ">");
    }

    private static String quote(String theText) {
        // Backslashes are escaped first so that the backslashes added for quotes and line breaks
        // are not doubled; for example, say "x" becomes "say \"x\"".
        return '"' + theText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
    }
}

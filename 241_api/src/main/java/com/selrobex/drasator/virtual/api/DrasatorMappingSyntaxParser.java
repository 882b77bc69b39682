/*
 * Turns a Turtle-like mapping document, whose IRIs and literals may hold {column} templates, into
 * R2RML mapping statements. Templates are first swapped for numbered placeholders between
 * separators, so the text parses as ordinary RDF. Each column name is stored by index in a list
 * that lives with the parser instance. Each statement whose predicate is the vocabulary's MAP term
 * starts a triples map: its object names the logical table, and its subject's other statements
 * become subject, predicate, object and graph maps. While the term maps are built, placeholders
 * are read back: a value that is exactly one placeholder becomes a column map, and one with text
 * around it becomes a template.
 */
package com.selrobex.drasator.virtual.api;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.index.IndexOrder.Field;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.drasator.stark.BNode;
import com.drasator.stark.Graphs;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFHandlers;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.turtle.TurtleUtil;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.XSD;

import eu.raltefen.api.mapping.GraphMap;
import eu.raltefen.api.mapping.LogicalTable;
import eu.raltefen.api.mapping.MappingFactory;
import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.PredicateMap;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.R2RMLMappingManager;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.Template;
import eu.raltefen.api.mapping.TermMap;
import eu.raltefen.api.mapping.TermMap.TermMapType;
import eu.raltefen.api.mapping.TriplesMap;
import eu.raltefen.api.mapping.impl.sesame.SesameR2RMLMappingManagerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Parser for Drasator-specific mapping syntax. Subset of Turtle with template
 * expansion in URI (<code>{column-name}</code>) and string (<code>{column-name}^^type</code>) literals.
 * </p>
 */
public class DrasatorMappingSyntaxParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorMappingSyntaxParser.class);

    /**
     * Shared by all instances; at the end of parse it turns the built triples maps back into R2RML
     * statements.
     */
    private static final R2RMLMappingManager MANAGER = new SesameR2RMLMappingManagerFactory().getR2RMLMappingManager();

    private static final MappingFactory FACTORY = MANAGER.getMappingFactory();

    /**
     * Marker datatype put on templated literals written as xsd:string, so only those get an
     * explicit xsd:string datatype later; a literal whose parsed datatype is xsd:string itself
     * gets none.
     */
    private static final IRI STRING_TYPE = RDFS.LITERAL;

    /**
     * Delimits placeholder indices in the escaped text. Any occurrence in a parsed value is read
     * as a placeholder, so a constant containing it is classified as a column or template.
     */
    private final String mSeparator;

    /**
     * Column names by placeholder index. Entries are only appended and never removed, so indices
     * handed out in earlier parse calls on the same instance stay valid.
     */
    private final List<String> mColumns = Lists.newArrayList();

    public DrasatorMappingSyntaxParser() {
        // With the default separator, the first template {id} becomes __0__.
        this("__");
    }

    public DrasatorMappingSyntaxParser(String theSep) {
        mSeparator = theSep;
    }

    public Set<Statement> parse(InputStream theInput, RDFFormat theFormat) throws IOException {
        // Only the statements are returned; the namespaces collected while parsing are dropped.
        return parse(new InputStreamReader(theInput, Charsets.UTF_8), theFormat).second();
    }

    public Pair<Namespaces, Set<Statement>> parse(Reader theInput, RDFFormat theFormat) throws IOException {
        // The whole input is read into memory, because template escaping runs regular expressions
        // over the complete text.
        final String aInputStr = CharStreams.toString(theInput);
        final String aEscapedStr = preprocessTemplate(aInputStr);
        LOGGER.debug("Escaped input: {}", aEscapedStr);

        RDFHandlers.GraphBuilder graphBuilder = RDFHandlers.toGraph();
        // The escaped text is re-encoded as UTF-8 bytes and parsed with the lax configuration.
        RDFParsers.read(new ByteArrayInputStream(aEscapedStr.getBytes(Charsets.UTF_8)), theFormat, ParserConfigs.lax(), graphBuilder);

        final Set<Statement> aInputModel = graphBuilder.graph();
        final List<TriplesMap> aTriplesMaps = Lists.newArrayList();

        // Each MAP statement yields one triples map, so a subject named by two MAP statements
        // yields two.
        aInputModel.stream().filter(stmt -> stmt.predicate().equals(DrasatorMappingVocabulary.MAP)).map(aStatement -> {
            final LogicalTable aTable = getLogicalTable(aInputModel, aStatement);
            return createTriplesMap(aInputModel, aStatement.subject(), aTable);
        }).forEach(aTriplesMaps::add);

        return Pair.create(graphBuilder.namespaces(), MANAGER.exportMappings(aTriplesMaps, Set.class));
    }

    private String preprocessTemplate(String theInput) {
        // First, replace all URI-templates and string-templates with temporary
        // expressions, in order to facilitate later Turtle/SPARQL parsing.
        String aResult = escapeTemplate(theInput);

        // Further, replace "xsd:string" and the full xsd:string IRI on templated literals by
        // "<rdfs:Literal>", which stands for a plain string in mappings.
        final String aStart = mSeparator + "\"^^";
        // Example: "{name}"^^xsd:string was escaped to "__0__"^^xsd:string and now gets the
        // rdfs:Literal IRI as its datatype. Only literals whose text ends in a placeholder match,
        // since aStart begins with the separator.
        final String aStringType = aStart + "<" + STRING_TYPE + ">";
        aResult = aResult.replace(aStart + "xsd:string", aStringType);
        aResult = aResult.replace(aStart + "<" + XSD.STRING + ">", aStringType);
        return aResult;
    }

    private String escapeTemplate(String theInput) {
        // First process the IRI templates in brackets (do this first!)
        final String rawIriTemplatesReplaced = replaceDelimitedExpr(theInput, "<\\{",".+?" , "\\}>", s-> {
            this.mColumns.add(TurtleUtil.decodeString(s));
            // Example: <{id}> as the first template becomes the placeholder namespace followed by
            // /__0__, where the index is the position just appended to mColumns.
            return String.format("<%s/%s%d%s>", DrasatorMappingVocabulary.PLACEHOLDER, this.mSeparator, this.mColumns.size() - 1, this.mSeparator);
        });

        // Now process regular templates
        return replaceDelimitedExpr(rawIriTemplatesReplaced, "\\{", ".+?" , "\\}", s->{
            this.mColumns.add(TurtleUtil.decodeString(s));
            // Example: if {name} is the second template found, "{name}" becomes "__1__".
            return this.mSeparator + (this.mColumns.size() - 1) + this.mSeparator;
        });
    }

    private String unescapeTemplate(String theInput) {
        String rawIriTemplatesRestored = replaceDelimitedExpr(theInput, DrasatorMappingVocabulary.PLACEHOLDER + "/" + mSeparator,"\\d+", mSeparator,
                s-> "{" + getColumn(s) + "}");

        // Now process regular templates
        return replaceDelimitedExpr(rawIriTemplatesRestored, mSeparator, "\\d+", mSeparator,
                s->"{" + getColumn(s) + "}");
    }

    private String replaceDelimitedExpr(String theInput, String aBegin, String aExpr, String aEnd, Function<String, String> theReplacement) {
        // The begin and end arguments are regex fragments, not literal text, and only the middle
        // group is passed to the replacement function.
        Pattern aPattern = Pattern.compile("(" + aBegin + ")(" + aExpr + ")(" + aEnd + ")");
        Matcher aMatcher = aPattern.matcher(theInput);
        StringBuffer sb = new StringBuffer();
        while (aMatcher.find()) {
            String aMatch = aMatcher.group(2);
            final String aReplacement = theReplacement.apply(aMatch);
            // quoteReplacement keeps $ and backslashes in column names from being read as group
            // references.
            aMatcher.appendReplacement(sb, Matcher.quoteReplacement(aReplacement));
        }
        aMatcher.appendTail(sb);
        return sb.toString();
    }

    private String getColumn(String theIndex) {
        // Parses the decimal index text; an index outside the list throws
        // IndexOutOfBoundsException.
        return mColumns.get(Integer.valueOf(theIndex));
    }

    private LogicalTable getLogicalTable(Set<Statement> theGraph, Statement aStatement) {
        // The MAP statement's object is the node holding the table or query. It is cast to a
        // resource, and the values found for it are cast to literals.
        final Resource aMapping = (Resource) aStatement.object();

        Optional<Literal> aLiteral = Graphs.object(theGraph, aMapping, DrasatorMappingVocabulary.TABLE)
                .map(Literal.class::cast);
        // A TABLE literal wins when both TABLE and QUERY are present.
        if (aLiteral.isPresent()) {
            return FACTORY.createSQLBaseTableOrView(aLiteral.get().label());
        }

        // Otherwise, the QUERY literal's text becomes an R2RML view.
        aLiteral = Graphs.object(theGraph, aMapping, DrasatorMappingVocabulary.QUERY).map(Literal.class::cast);
        if (aLiteral.isPresent()) {
            return FACTORY.createR2RMLView(aLiteral.get().label());
        }

        // With neither present, the whole parse fails.
        throw new IllegalArgumentException("No logical table found for mapping " + aStatement.subject());
    }

    private TriplesMap createTriplesMap(Set<Statement> theGraph, Resource aSubject, LogicalTable aTable) {
        final SubjectMap aSubjectMap = createSubjectMap(aSubject);
        final TriplesMap aTriplesMap = FACTORY.createTriplesMap(aTable, aSubjectMap);

        // Every statement about the subject is visited, including the MAP statement itself, which
        // the namespace check below skips.
        final Iterator<Statement> aIter = Graphs.matching(theGraph, StatementPattern.s(aSubject)).iterator();
        while (aIter.hasNext()) {
            final Statement aStatement = aIter.next();
            final IRI aPred = aStatement.predicate();
            final Value aObject = aStatement.object();

            if (aPred.namespace().equals("tag:drasator:api:mapping:")) {
                continue; // Skip mapping vocabulary predicates.
            }

            // Statements in the default graph get a null graph map, which the code below checks
            // before attaching it.
            final GraphMap aGraphMap = createGraphMap(aStatement.context());
            final PredicateObjectMap aPredicateObjectMap = createPredicateObjectMap(aPred, aObject);

            // Process class mapping and skip adding as a separate predicate.
            if (aPred.equals(RDF.TYPE)
                    && aPredicateObjectMap.getObjectMap(0).getTermMapType() == TermMapType.CONSTANT_VALUED) {

                // A constant rdf:type object becomes a class of the subject map, and its graph map
                // goes on the subject map. A column or template type stays an ordinary
                // predicate-object map.
                aSubjectMap.addClass(aObject);
                if (aGraphMap != null) {
                    aSubjectMap.addGraphMap(aGraphMap);
                }
                continue;
            }

            if (aGraphMap != null) {
                aPredicateObjectMap.addGraphMap(aGraphMap);
            }
            aTriplesMap.addPredicateObjectMap(aPredicateObjectMap);
        }

        return aTriplesMap;
    }

    private PredicateObjectMap createPredicateObjectMap(IRI thePred, Value theObject) {
        final PredicateMap aPredicateMap = createPredicateMap(thePred);
        final ObjectMap aObjectMap = createObjectMap(theObject);
        return FACTORY.createPredicateObjectMap(aPredicateMap, aObjectMap);
    }

    private SubjectMap createSubjectMap(Value theValue) {
        return (SubjectMap) createTermMap(theValue, Field.S);
    }

    private PredicateMap createPredicateMap(Value theValue) {
        return (PredicateMap) createTermMap(theValue, Field.P);
    }

    private ObjectMap createObjectMap(Value theValue) {
        return (ObjectMap) createTermMap(theValue, Field.O);
    }

    private GraphMap createGraphMap(Value theValue) {
        return theValue instanceof Resource && Values.isDefaultGraph((Resource) theValue)
            ? null
            : (GraphMap) createTermMap(theValue, Field.C);
    }

    private TermMap createTermMap(Value theValue, Field theField) {
        // The lexical form decides whether the map is constant, column or template; the value's
        // kind then adds term type, language or datatype.
        final String  aStr = Value.lex(theValue);
        final TermMap aTermMap = createTermMap(aStr, theField);
        if (theValue instanceof Literal) {
            final Literal aLiteral = (Literal) theValue;
            // The literal's map is cast to an object map, so literals are expected only in object
            // position.
            final ObjectMap aObjectMap = (ObjectMap) aTermMap;

            // Only column- and template-valued maps get an explicit literal term type.
            if (aTermMap.getTermMapType() != TermMapType.CONSTANT_VALUED) {
                aObjectMap.setTermType(Values.iri("http://www.w3.org/ns/r2rml#Literal"));
            }

            final IRI aDatatype = aLiteral.datatypeIRI();
            if (aDatatype.equals(RDF.LANG_STRING)) {
                // Language tags may contain escaped placeholders, so restore them.
                aObjectMap.setLanguageTag(unescapeTemplate(aLiteral.lang().get()));
            } else if (aDatatype.equals(STRING_TYPE)) {
                // The rdfs:Literal marker means the source wrote xsd:string explicitly, so that
                // datatype is restored here.
                aObjectMap.setDatatype(XSD.STRING);
            } else if (!aDatatype.equals(XSD.STRING)) {
                // A literal whose datatype is xsd:string gets no datatype; any other datatype is
                // copied over.
                aObjectMap.setDatatype(aDatatype);
            }
        } else if (theValue instanceof BNode) {
            // Blank nodes get a blank-node term type on subject and object maps; predicate and
            // graph maps are left as built.
            if (aTermMap instanceof SubjectMap) {
                ((SubjectMap) aTermMap).setTermType(Values.iri("http://www.w3.org/ns/r2rml#BlankNode"));
            } else if (aTermMap instanceof ObjectMap) {
                ((ObjectMap) aTermMap).setTermType(Values.iri("http://www.w3.org/ns/r2rml#BlankNode"));
            }
        }
        return aTermMap;
    }

    private TermMap createTermMap(String theValue, Field theField) {
        TermMapType termMapType;
        Template    aTemplate    = null;

        // Only the first two separators are located, so a value with more than one placeholder
        // falls to the template branch.
        final int aSepBegin = theValue.indexOf(mSeparator);
        final int aSepEnd = theValue.indexOf(mSeparator, aSepBegin + 1);

        if (aSepBegin < 0) {
            termMapType = TermMapType.CONSTANT_VALUED;
        } else if (aSepBegin == 0 && (aSepEnd == (theValue.length() - mSeparator.length()))) {
            // The value is replaced by the column name stored at that index.
            theValue = getColumn(theValue.substring(mSeparator.length(), aSepEnd));
            termMapType = TermMapType.COLUMN_VALUED;
        } else {
            termMapType = TermMapType.TEMPLATE_VALUED;
            // Assume that every placeholder is enclosed in a pair of "mSeparator"'s.
            theValue = unescapeTemplate(theValue);
            aTemplate = FACTORY.createTemplate(theValue);
        }

        // Template maps use the factory's template overloads, while constant and column maps pass
        // the type together with the plain value.
        switch (theField) {
            case S:
                if (aTemplate != null) {
                    return FACTORY.createSubjectMap(aTemplate);
                }
                return FACTORY.createSubjectMap(termMapType, theValue);
            case P:
                if (aTemplate != null) {
                    return FACTORY.createPredicateMap(aTemplate);
                }
                return FACTORY.createPredicateMap(termMapType, theValue);
            case O:
                if (aTemplate != null) {
                    return FACTORY.createObjectMap(aTemplate);
                }
                return FACTORY.createObjectMap(termMapType, theValue);
            case C:
                if (aTemplate != null) {
                    return FACTORY.createGraphMap(aTemplate);
                }
                return FACTORY.createGraphMap(termMapType, theValue);
            default:
                throw new IllegalArgumentException("Invalid field type: " + theField);
        }
    }
}

package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Predicates2;
import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.helpers.RDFHandlerBase;

/**
 * <p>Obfuscates RDF statements by replacing matching values with digests of their text.
 * The characteristics of this obfuscation are driven by a configuration file.</p>
 * <p>These obfuscation configuration files are themselves RDF documents (they can be written
 * using any of the RDF syntaxes) using the {@code tag:drasator:api:obf:} vocabulary.</p>
 */
class RDFObfuscator implements Function<Statement, Statement> {
    /**
     * Specify the position to which a filter rule should be applied:
     *
     * <ul>
     *   <li>{@code ANY} apply to all positions;</li>
     *   <li>{@code SUBJECT} apply to subject position;</li>
     *   <li>{@code PREDICATE} apply to predicate position;</li>
     *   <li>{@code OBJECT} apply to object position.</li>
     * </ul>
     */
    enum FilterPosition {
        ANY,
        SUBJECT,
        PREDICATE,
        OBJECT,
    }

    /**
     * Defines a filter rule.
     */
    private class Filter {

        /**
         * Position to which rule applies.
         */
        private FilterPosition pos;

        /**
         * Namespace or pattern to which rule applies.
         */
        private Predicate<? super String> pattern;

        /**
         * Create a new filter rule.
         */
        public Filter() {}

        /**
         * Set the position to which the filter rule applies.
         */
        public Filter position(FilterPosition pos) {
            this.pos = pos;
            return this;
        }

        /**
         * Set the namespace prefix to which the filter rule applies.
         */
        public Filter namespace(String prefix) {
            // The prefix must already be in prefixes, so filters made this way have to be built
            // after the namespaces are loaded.
            String uri = prefixes.get(prefix);
            Preconditions.checkArgument(uri != null,
                    "Unknown namespace prefix used in filter: " + prefix);
            this.pattern = Predicates2.Strings.startsWith(uri);
            return this;
        }

        /**
         * Set a Java regex pattern used to match values to which the filter rule applies.
         */
        public Filter pattern(String pattern) {
            this.pattern = Predicates.containsPattern(pattern);
            return this;
        }

        /**
         * Check whether the filter rule matches the value at the given position.
         */
        protected boolean matches(Value val, FilterPosition pos) {
            // Both positions count as a match when either side is ANY. For example, a PREDICATE
            // filter checked at OBJECT fails. The pattern is tested against the value's toString
            // form.
            return (pos == FilterPosition.ANY || this.pos == FilterPosition.ANY || this.pos == pos)
                && pattern.apply(val.toString());

        }

        @Override
        public String toString() {
            return "Filter[" + pos + ", " + pattern + "]";
        }

    }

    /**
     * Defines the obfuscation configuration vocabulary.
     */
    private static class ObfVocab extends Vocabulary {
        public ObfVocab() {
            super("tag:drasator:api:obf:", DrasatorValueFactory.instance());
        }

        private final URI Obfuscation = term("Obfuscation");
        private final URI digest = term("digest");
        private final URI include = term("include");
        private final URI exclude = term("exclude");

        private final URI position = term("position");
        private final URI subject = term("subject");
        private final URI predicate = term("predicate");
        private final URI object = term("object");
        private final URI any = term("any");

        private final URI pattern = term("pattern");
        private final URI namespace = term("namespace");
    }

    /**
     * Local instance of the vocabulary.
     */
    private static final ObfVocab OBF = new ObfVocab();

    /**
     * Only literals with no datatype or with this datatype are digested. For example, an
     * xsd:integer literal "42" is left as it is.
     */
    private static final Set<URI> obfuscatableDatatypes = Sets.newHashSet(XMLSchema.STRING);
    /**
     * Prefix to namespace URI. Filters set up by namespace look their URIs up here.
     */
    private final Map<String, String> prefixes = Maps.newHashMap();
    /**
     * Exposed through namespaces(), built from prefixes once configuration is done.
     */
    private final List<Namespace> namespaces = Lists.newArrayList();
    private final List<Filter> includes = Lists.newArrayList();
    private final List<Filter> excludes = Lists.newArrayList();
    private MessageDigest md;
    /**
     * Prefix for digested URIs. A configuration file that declares an empty prefix replaces it
     * with that prefix's URI.
     */
    private String baseURI = OBF.uri().toString();

    /**
     * Create an obfuscator with default configuration.
     */
    public RDFObfuscator() throws Exception {
        defaultConfig();
    }

    /**
     * Create an obfuscator with the given configuration file.
     */
    public RDFObfuscator(final String configFile) throws Exception {
        // A null file name falls back to the same built-in configuration as the no-argument
        // constructor.
        if (configFile == null) {
            defaultConfig();
        }
        else {
            fileConfig(configFile);
        }
    }

    private void fileConfig(final String configFile) throws Exception {
        // the configuration is read with Sesame's parsers, in the format its file name says (Turtle by default)
        final org.openrdf.rio.RDFParser aParser = org.openrdf.rio.Rio.createParser(org.openrdf.rio.Rio.getParserFormatForFileName(configFile).orElse(org.openrdf.rio.RDFFormat.TURTLE));
        aParser.setRDFHandler(new RDFHandlerBase() {

            // Keyed by the resource naming a filter, so the include or exclude statement and that
            // resource's position and pattern statements all reach one Filter, whatever order they
            // come in.
            private Map<Value, Filter> filters = Maps.newHashMap();

            @Override
            public void handleNamespace(String prefix, String uri)
                    throws RDFHandlerException {
                if (!uri.equals(OBF.uri().toString())) {
                    prefixes.put(prefix, uri);
                }
                if (Strings.isNullOrEmpty(prefix)) {
                    baseURI = uri;
                }
            }

            @Override
            public void handleStatement(Statement st)
                    throws RDFHandlerException {

                Resource s = st.getSubject();
                URI p = st.getPredicate();
                Value o = st.getObject();

                // The literal is passed to MessageDigest.getInstance as an algorithm name, and an
                // unknown name stops the load with IllegalArgumentException.
                if (p.equals(OBF.digest)) {
                    String digestName = ((Literal) o).getLabel();
                    try {
                        md = MessageDigest.getInstance(o.stringValue());
                    } catch (NoSuchAlgorithmException e) {
                        throw new IllegalArgumentException(
                                "Unknown message digest algorithm: "
                                        + digestName);
                    }
                }
                else if (p.equals(OBF.include)) {
                    includes.add(filter(o));
                }
                else if (p.equals(OBF.exclude)) {
                    excludes.add(filter(o));
                }
                else if (p.equals(OBF.position)) {
                    // The local name is upper-cased to find the enum constant. For example,
                    // obf:subject becomes SUBJECT and obf:any becomes ANY. Any other name fails
                    // valueOf and is reported as an invalid position.
                    String posName = ((URI) o).getLocalName().toUpperCase();
                    try {
                        filter(s).pos = FilterPosition.valueOf(posName);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Invalid position: "
                                + o);
                    }
                }
                else if (p.equals(OBF.pattern)) {
                    String pattern = o.stringValue();
                    filter(s).pattern = Predicates.containsPattern(pattern);
                }
                else if (p.equals(OBF.namespace)) {
                    // The prefix must have been declared before this statement is handled;
                    // otherwise checkArgument rejects it.
                    String prefix = o.stringValue();
                    String uri = prefixes.get(prefix);
                    Preconditions.checkArgument(uri != null,
                            "Unknown namespace prefix used in filter: "
                                    + prefix);
                    // \Q and \E make the namespace URI match literally, so characters such as '.'
                    // or '#' in it are not treated as regex syntax.
                    String pattern = "\\Q" + uri + "\\E.*";
                    filter(s).pattern = Predicates.containsPattern(pattern);
                }
            }

            // Creates the Filter on first mention and reuses it after that. A filter never named
            // by include or exclude stays here and is never applied.
            private Filter filter(Value r) {
                Filter filter = filters.get(r);
                if (filter == null) {
                    filter = new Filter();
                    filters.put(r, filter);
                }
                return filter;
            }

        });
        try (java.io.InputStream aIn = new java.io.FileInputStream(configFile)) {
            // Relative IRIs in the configuration are resolved against the file's own file: URI.
            aParser.parse(aIn, new File(configFile).toURI().toString());
        }

        // The namespaces list is filled only after parsing, when every prefix declared in the file
        // is known.
        for (Map.Entry<String, String> entry : prefixes.entrySet()) {
            namespaces.add(Values.namespace(entry.getKey(), entry.getValue()));
        }

        // Each listed filter must have both a position and a pattern; otherwise checkNotNull
        // throws NullPointerException and construction fails.
        validate(includes);
        validate(excludes);
    }

    private void defaultConfig() throws Exception {

        md = MessageDigest.getInstance("SHA-256");

        // The prefixes have to be loaded before the namespace(...) filters below, since
        // namespace() looks each prefix up.
        Iterables.addAll(namespaces, Namespaces.DEFAULT);
        for (Namespace ns : namespaces) {
            prefixes.put(ns.getPrefix(), ns.getName());
        }

        // One include that matches every value, so any value not caught by an exclude gets
        // digested. For example, rdfs:Class as an object is digested, because the rdfs exclude
        // applies only to predicates, while rdf:type is kept in every position.
        includes.add(new Filter().position(FilterPosition.ANY).pattern(".*"));
        excludes.add(new Filter().position(FilterPosition.ANY).namespace("rdf"));
        excludes.add(new Filter().position(FilterPosition.ANY).namespace("owl"));
        excludes.add(new Filter().position(FilterPosition.PREDICATE).namespace("rdfs"));
    }
    
    private void validate(Iterable<Filter> filters) {
        System.out.println(filters);
        for (Filter filter : filters) {
            Preconditions.checkNotNull(filter.pos,
                    "Filter position not specified");
            Preconditions.checkNotNull(filter.pattern,
                    "Filter pattern or namespace not specified");
        }
    }

    /**
     * Return the namespaces used by the obfuscator.
     */
    public Iterable<Namespace> namespaces() {
        return Collections.unmodifiableList(namespaces);
    }

    /**
     * Obfuscate a statement.
     */
    @Override
    public Statement apply(Statement stmt) {
        // Each position is handled on its own, so the same value can be kept as a predicate yet
        // digested as a subject or object.
        Resource subj = obfuscateSubj(stmt.getSubject());
        URI pred = obfuscatePred(stmt.getPredicate());
        Value obj = obfuscateObj(stmt.getObject());
        return Values.statement(subj, (IRI) pred, obj);
    }
    
    private String obfuscate(String plainText) {
        // digest() also resets md, so every call starts clean. The text is encoded with the
        // platform default charset.
        byte[] digest = md.digest(plainText.getBytes());
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255. Byte -1 becomes "ff", and
            // byte 10 becomes "a", which is padded to "0a". The result is always two hex
            // characters per digest byte.
            plainText = Integer.toHexString(0xFF & digest[i]);
            if (plainText.length() < 2) {
                plainText = "0" + plainText;
            }
            hexString.append(plainText);
        }
        return hexString.toString();
    }

    private boolean matchesAny(Iterable<Filter> filters, Value val,
            FilterPosition pos) {
        for (Filter filter : filters) {
            if (filter.matches(val, pos))
                return true;
        }
        return false;
    }

    private boolean isObfuscate(Value uri, FilterPosition pos) {
        // An empty include list means nothing is ever digested. Excludes always win over includes.
        return matchesAny(includes, uri, pos) && !matchesAny(excludes, uri, pos);
    }

    private Resource obfuscateSubj(Resource uri) {
        return obfuscateValue(uri, FilterPosition.SUBJECT);
    }

    private URI obfuscatePred(URI uri) {
        return obfuscateURI(uri, FilterPosition.PREDICATE);
    }

    private Value obfuscateObj(Value value) {
        return obfuscateValue(value, FilterPosition.OBJECT);
    }

    /**
     * Obfuscate a value at the given position.
     */
    @SuppressWarnings("unchecked")
    public <T extends Value> T obfuscateValue(T value, FilterPosition pos) {
        // A value that is neither a URI, a blank node nor a literal is returned unchanged.
        if (value instanceof URI) {
            value = (T) obfuscateURI((URI) value, pos);
        }
        else if (value instanceof BNode) {
            value = (T) obfuscateBNode((BNode) value, pos);
        }
        else if (value instanceof Literal) {
            value = (T) obfuscateLiteral((Literal) value, pos);
        }
        
        return value;
    }

    private URI obfuscateURI(URI uri, FilterPosition pos) {
        boolean obfuscate = isObfuscate(uri, pos);
        if (obfuscate) {
            // The result is baseURI followed by the hex digest. With the default base this is
            // "tag:drasator:api:obf:" plus 64 hex characters for SHA-256.
            uri = Values.uri(baseURI, obfuscate(uri.stringValue()));
        }
        return uri;
    }

    private BNode obfuscateBNode(BNode bnode, FilterPosition pos) {
        boolean obfuscate = isObfuscate(bnode, pos);
        if (obfuscate) {
            // The new blank node id is the digest of the old id, so every occurrence of one blank
            // node is renamed the same way.
            bnode = Values.bnode(obfuscate(bnode.stringValue()));
        }
        return bnode;
    }

    private Literal obfuscateLiteral(Literal literal, FilterPosition pos) {
        String label = literal.getLabel();
        String lang = literal.getLanguage().orElse(null);
        URI datatype = literal.getDatatype();
    
        // The datatype test comes first, so filters are checked only for untyped or xsd:string
        // literals.
        boolean obfuscate = (datatype == null || obfuscatableDatatypes.contains(datatype))
            && isObfuscate(literal, pos);
    
        if (obfuscate) {
            label = obfuscate(label);
            // The literal is rebuilt from the digested label, keeping its datatype if it has one,
            // otherwise its language tag, otherwise neither.
            if (datatype != null) {
                literal = Values.literal(label, (IRI) datatype);
            }
            else if (lang != null) {
                literal = Values.literal(label, lang);
            }
            else {
                literal = Values.literal(label);
            }
        }
    
        return literal;
    }


}

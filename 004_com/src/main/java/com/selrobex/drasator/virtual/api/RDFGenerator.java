/*
 * Compiles a Turtle mapping template into one generator per triple, then evaluates those
 * generators once for each input row. TemplateParser replaces each {variable} with a random
 * placeholder string tied to a ValueProvider and parses the result as Turtle. It then builds a
 * StatementGenerator for each template triple from value generators that splice provider output
 * back in where the placeholders were. generate() advances a row counter and sends the handler
 * every statement whose three terms all resolve. The output handler is started, and receives
 * namespaces, during construction; ending it is left to the caller.
 */
package com.selrobex.drasator.virtual.api;

import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.PercentEncoding;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Longs;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFParsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.openhft.hashing.LongHashFunction;

/**
 * Utility class to handle the actual RDF generation from the template
 */
public class RDFGenerator {

    /**
     * Encodes hash bytes for hashed variables as lower-case base32hex without padding, so a
     * 20-byte SHA1 digest becomes 32 characters and an 8-byte hash becomes 13.
     */
    public static final BaseEncoding BASE_ENCODING = BaseEncoding.base32Hex().omitPadding().lowerCase();
    
    /**
     * One-based number of the current row, incremented before statements are built, so the first
     * row is 1 and the -1 start values of the per-row caches never match it.
     */
    private int inputRows = 0;
    private List<StatementGenerator> stmts;
    private RDFHandler handler;

    public RDFGenerator(Function<String, Integer> cols, String theMappings, RDFHandler handler, HashAlgorithm hashAlgorithm) throws IOException {
        this.handler = handler;
        stmts = new TemplateParser(handler, hashAlgorithm).parseTemplate(cols, theMappings);
    }

    /**
     * A statement is dropped when any of its terms comes out null, for example when a provider
     * returns null for an empty cell.
     */
    public void generate(IntFunction<String> row) throws RDFHandlerException {
        inputRows++;        

        for (StatementGenerator stmt : stmts) {
            Statement result = stmt.generate(inputRows, row);
            if (result != null) {
                handler.handle(result);
            }
        }
    }

    /**
     * Placeholders are inserted before parsing because the generators are chosen by finding
     * placeholder text in the terms the Turtle parser hands back.
     */
    public static class TemplateParser {
        private final RDFHandler handler;

        private final HashAlgorithm hashAlgorithm;

        /**
         * Filled in template order by insertPlaceholders, then searched by each parsed term's text
         * to find which providers that term uses.
         */
        private List<ValueProvider> valueProviders = Lists.newArrayList();

        private TemplateParser(RDFHandler handler, HashAlgorithm hashAlgorithm) {
            this.handler = handler;
            this.hashAlgorithm = hashAlgorithm;
        }   
        private String insertPlaceholders(Function<String, Integer> cols, String theMappings) {
            // Non-greedy, so "{a}{b}" yields two variables rather than one spanning both.
            Pattern pattern = Pattern.compile("(\\{.*?\\})");
            Matcher matcher = pattern.matcher(theMappings);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String var = matcher.group(1);        
                String varName = var.substring(1, var.length()-1);
                ValueProvider valueProvider = valueProviderFor(varName, cols);
                // Each occurrence gets its own provider and placeholder, even when a variable
                // repeats, so two {_UUID_} in different terms produce two different UUIDs for the
                // same row.
                matcher.appendReplacement(sb, valueProvider.placeholder);
                valueProviders.add(valueProvider);
            }
            matcher.appendTail(sb);    
            
            return sb.toString();
        }
        private ValueProvider valueProviderFor(String varName, Function<String, Integer> cols) {
            // A leading '#' asks for the hash of the cell instead of its text; the '#' is removed
            // before lookup and has no effect on _ROW_ or _UUID_.
            boolean isHash = varName.charAt(0) == '#';
            if (isHash) {
                varName = varName.substring(1);
            }
            if (varName.equalsIgnoreCase("_ROW_")) {
                return new RowNumberProvider();
            } else if (varName.equalsIgnoreCase("_UUID_")) {
                return new UUIDProvider();
            } else {
                // Names other than the two reserved ones go to the column function; a null index,
                // such as an unknown header name, rejects the whole template.
                Integer index = cols.apply(varName);
                if (index == null) {
                    throw new IllegalArgumentException("Invalid variable: " + varName);
                }
                return new RowValueProvider(index, isHash, hashAlgorithm);
            }
        }
        /**
         * The handler below appends to stmts as the Turtle parser reports each template triple, so
         * generation order follows the parser's statement order.
         */
        private List<StatementGenerator> parseTemplate(Function<String, Integer> cols, String theMappings) throws RDFHandlerException, IOException {
            List<StatementGenerator> stmts = Lists.newArrayList();
            final String templateStr = insertPlaceholders(cols, theMappings);
            
            RDFParser parser = RDFParsers.forFormat(RDFFormats.TURTLE).get();
            // Forwards start and namespace events to the output handler, so the output begins with
            // the template's prefixes before any row is processed.
            AbstractRDFHandler templateStmtHandler = new AbstractRDFHandler() {

                // Keyed by the parsed template term, so every occurrence of the same IRI, literal
                // or blank node shares one generator; for blank nodes this keeps one node per row
                // across all triples that mention it.
                private Map<Value, ValueGenerator> generators = Maps.newHashMap();
                
                private final String excludeNS = "tag:drasator:api:mapping:";
                
                @Override
                public void start() throws RDFHandlerException {
                    handler.start();
                }
                @Override
                public void namespace(String prefix, String uri) throws RDFHandlerException {
                    handler.namespace(prefix, uri);
                }

                @Override
                public void handle(Statement st) throws RDFHandlerException {
                    // Triples whose predicate lies in this namespace configure the mapping and are
                    // not copied to the output.
                    if (st.predicate().toString().startsWith(excludeNS)) {
                        // do not translate mapping instructions
                        return;
                    }
                    ValueGenerator<Resource> subject = generatorFor(st.subject());
                    ValueGenerator<IRI> predicate = generatorFor(st.predicate());
                    ValueGenerator<Value> object = generatorFor(st.object());
                    stmts.add(new StatementGenerator(subject, predicate, object));                

                }
                
                private <V extends Value> ValueGenerator<V> generatorFor(V value) {
                    ValueGenerator<V> generator = generators.get(value);
                    if (generator != null) {
                        // resource already seen
                        return generator;
                    }
                    // A blank node gets a fresh node for each row instead of being copied, so
                    // separate rows do not merge onto one node.
                    if (value instanceof BNode) {
                        generator = (ValueGenerator<V>) new BNodeGenerator();
                    } else {
                        String text = value.toString();
                        ValueProvider[] providers = providersFor(text);
                        // Terms containing no placeholder are emitted unchanged on every row.
                        if (providers.length == 0) {
                            generator = new ConstantValueGenerator<V>(value);
                        } else
                        if (value instanceof IRI) {
                            generator = (ValueGenerator<V>) new TemplateURIGenerator(text, providers);
                        } else {
                            Literal literal = (Literal)value;
                            ValueProvider langProvider = null;
                            // The language tag may itself be a variable: with no placeholder it
                            // stays a fixed tag, and with one placeholder the tag comes from that
                            // provider on each row.
                            if (literal.lang().isPresent()) {
                                ValueProvider[] langProviders = providersFor(literal.lang().get());
                                if (langProviders.length == 0) {
                                    langProvider = new LanguageProvider(literal);
                                } else
                                if (langProviders.length == 1) {
                                    langProvider = langProviders[0];
                                } else {
                                    throw new IllegalArgumentException("Language mapping for a literal cannot contain more than one column");
                                }
                            }
                            generator = (ValueGenerator<V>) new TemplateLiteralGenerator(literal, providers, langProvider);
                        }
                    }
                    generators.put(value, generator);
                    return generator;
                }
                
                // Matches by substring, so a term gets every provider whose placeholder appears in
                // its text; TemplateValueGenerator later reorders them by position.
                private ValueProvider[] providersFor(String text) {
                        List<ValueProvider> result = Lists.newArrayList();
                        for (ValueProvider provider : valueProviders) {
                            if (text.contains(provider.placeholder)) {
                                result.add(provider);
                            }
                        }
                        return result.toArray(new ValueProvider[0]);
                }                
            };
            // Lax parser settings with a "urn:" base IRI let relative IRIs in the template
            // resolve; placeholders are hex digits and hyphens, so they sit inside IRIs and
            // literals as ordinary text.
            parser.parse(new ByteArrayInputStream(templateStr.getBytes(Charsets.UTF_8)), templateStmtHandler, ParserConfigs.lax().set(ParserOptions.BASE_IRI, "urn:"));
            return stmts;
        }

    }
        
    public static class StatementGenerator {
        private final ValueGenerator<Resource> subject;
        private final ValueGenerator<IRI> predicate;
        private final ValueGenerator<Value> object;
        
        private StatementGenerator(ValueGenerator<Resource> s, ValueGenerator<IRI> p, ValueGenerator<Value> o) {
            subject = s;
            predicate = p;
            object = o;
        }

        public Statement generate(int rowIndex, IntFunction<String> row) {
            Resource s = subject.generate(rowIndex, row);
            IRI p = predicate.generate(rowIndex, row);
            Value o = object.generate(rowIndex, row);
            // Any null term suppresses the whole statement rather than producing a partial one.
            return (s != null && p != null && o != null) ? 
                    Values.statement(s, p, o) : 
                    null;
        }
        
        @Override
        public String toString() {
            return subject + " " + predicate + " " + object;
        }
    }

    public abstract static class ValueProvider {
        
        /**
         * Random UUID string, unique per provider, that marks in the template text where this
         * provider's output goes.
         */
        private final String placeholder = UUID.randomUUID().toString();
        
        protected abstract String provide(int rowIndex, IntFunction<String> row);

    }

    public static class RowValueProvider extends ValueProvider {
        private final int colIndex;
        private final HashAlgorithm hashAlgorithm;
        private final boolean isHash;
        

        private RowValueProvider(int colIndex, boolean isHash, HashAlgorithm hashAlgorithm) {
            this.isHash = isHash;
            this.colIndex = colIndex;
            this.hashAlgorithm = hashAlgorithm;
        }
        @Override
        protected String provide(int rowIndex, IntFunction<String> row) {
            String value = row.apply(colIndex);
            // Null stays null, so an empty cell still suppresses the term instead of producing the
            // hash of nothing.
            if (value != null && isHash) {
                byte[] hash = hashAlgorithm.hash(value);
                value = BASE_ENCODING.encode(hash);
            }
            return value;
        }
    }

    public static class RowNumberProvider extends ValueProvider {

        @Override
        protected String provide(int rowIndex, IntFunction<String> row) {
            return String.valueOf(rowIndex);
        }   
    }

    public static class UUIDProvider extends ValueProvider {
        private String value = null;
        private int generatedRow = -1;
        @Override
        protected String provide(int rowIndex, IntFunction<String> row) {
            // Reuses one UUID for every call within a row and creates a new one when the row
            // number changes.
            if (value == null || generatedRow != rowIndex) {
                value = UUID.randomUUID().toString();
                generatedRow = rowIndex;
            }
            return value;
        }
    }
    
    /**
     * Wraps a literal's fixed language tag so TemplateLiteralGenerator treats constant and
     * variable tags the same way.
     */
    public static class LanguageProvider extends ValueProvider {

        private final String lang;
              
        private LanguageProvider(Literal literal) {
            lang = literal.lang().get();
        }        

        @Override
        protected String provide(int rowIndex, IntFunction<String> row) {
            return lang;
        }            
    }
    
    public static class ConstantValueGenerator<V extends Value> implements ValueGenerator<V> {
        private final V value;        

        private ConstantValueGenerator(V value) {
            this.value = value;            
        }
        @Override
        public V generate(int rowIndex, IntFunction<String> row) {
            return value;
        }
        
    }
    
    public static class BNodeGenerator implements ValueGenerator<BNode> {

        private BNode value = null;
        private int generatedRow = -1;
        @Override
        public BNode generate(int rowIndex, IntFunction<String> row) {
            // Per-row cache: every triple that shares this generator gets the same node within a
            // row, and the next row starts a new node.
            if (value == null || generatedRow != rowIndex) {
                value = Values.bnode();
                generatedRow = rowIndex;
            }
            return value;
        }
    }
    
    /**
     * Splits a template string into fixed text pieces and the providers between them, then
     * rebuilds the string for each row.
     */
    public abstract static class TemplateValueGenerator<V extends Value> implements ValueGenerator<V> {

        private final String[] strings;
        private final ValueProvider[] providers;
        private final StringBuilder sb = new StringBuilder();

        protected TemplateValueGenerator(String template, ValueProvider[] providers) {

            // Sorted by position, so providers are applied in the order their placeholders appear
            // in the text, whatever order they were passed in; a provider found twice is recorded
            // at both positions.
            TreeMap<Integer, ValueProvider> providersByIndex = new TreeMap<>();
            for (ValueProvider provider : providers) {
                int i = 0;
                while ((i = template.indexOf(provider.placeholder, i)) != -1) {
                    providersByIndex.put(i, provider);
                    i = i + provider.placeholder.length();
                }
            }
            strings = new String[providersByIndex.size()+1];
            int lastIndex = 0;
            int i = 0;
            for (Map.Entry<Integer, ValueProvider> entry : providersByIndex.entrySet()) {
                Integer index = entry.getKey();
                strings[i] = template.substring(lastIndex, index);
                lastIndex = index + entry.getValue().placeholder.length();
                i++;
            }
            strings[i] = template.substring(lastIndex);
            this.providers = providersByIndex.values().toArray(new ValueProvider[0]);
            // The first piece never changes, so the builder keeps it and applyTemplate only
            // truncates back to its length instead of appending it again.
            sb.append(strings[0]);
        }

        String applyTemplate(int rowIndex, IntFunction<String> row, boolean percentEncode) {
            sb.setLength(strings[0].length());
            for (int i=0; i<providers.length; i++) {
                String value = providers[i].provide(rowIndex, row);
                // A null from any provider voids the whole term; partial text left in the builder
                // is removed by the next call's truncation.
                if (value == null) {
                    return null;
                }
                // Only IRI templates percent-encode inserted values; the fixed template text and
                // literal values are left as written.
                if (percentEncode) {
                    value = PercentEncoding.encodeIri(value);
                }
                sb.append(value);
                sb.append(strings[i+1]);
            }
            return sb.toString();
        }
    }
    
    public static class TemplateURIGenerator extends TemplateValueGenerator<IRI> {

        private TemplateURIGenerator(String template, ValueProvider[] providers) {
            super(template, providers);
        }

        @Override
        public IRI generate(int rowIndex, IntFunction<String> row) {
            String value = applyTemplate(rowIndex, row, true);
            return value == null ? null : Values.iri(value);
        }
    }

    public static class TemplateLiteralGenerator extends TemplateValueGenerator<Literal> {

        /**
         * The datatype and language come from the template literal, so generated values are typed
         * the same way.
         */
        private final IRI datatype;
        private final ValueProvider lang;        

        private TemplateLiteralGenerator(Literal literal, ValueProvider[] providers, ValueProvider lang) {
            super(literal.label(), providers);
            this.datatype = literal.datatypeIRI();
            this.lang = lang;
        }
        @Override
        public Literal generate(int rowIndex, IntFunction<String> row) {
            String value = applyTemplate(rowIndex, row, false);
            // Language takes precedence over datatype; with neither, a plain literal is created.
            return value == null ? 
                    null : 
                        (lang != null) ? 
                            Values.literal(value, lang.provide(rowIndex, row)) :
                                (datatype != null) ? 
                                    Values.literal(value, datatype) :
                                    Values.literal(value);
        }

    }

    /**
     * SHA1 yields a 20-byte digest; XXHASH and MURMUR yield a 64-bit hash written as 8 big-endian
     * bytes.
     */
    public enum HashAlgorithm {
        SHA1 {
            final HashFunction HASH_FUNCTION = Hashing.sha1();

            @Override
            byte[] hash(String string) {
                return HASH_FUNCTION.hashString(string, Charsets.UTF_8).asBytes();
            }
        },
        XXHASH {
            final LongHashFunction XX = LongHashFunction.xx();

            @Override
            byte[] hash(String string) {
                return Longs.toByteArray(XX.hashChars(string));
            }
        },
        MURMUR {
            final LongHashFunction MURMUR = LongHashFunction.murmur_3();

            @Override
            byte[] hash(String string) {
                return Longs.toByteArray(MURMUR.hashChars(string));
            }
        };

        abstract byte[] hash(String string);
    }
    
    /**
     * Produces a template term's value for one row; null means the term, and so its statement, is
     * left out for that row.
     */
    public interface ValueGenerator<V extends Value> {                
        V generate(int rowIndex, IntFunction<String> row);
    }
}

package com.selrobex.drasator.matcher;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.matcher.utils.TransformationUtils;
import com.selrobex.drasator.metadata.GraphIO;
import com.google.api.client.util.Sets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelOwlParser;
import com.drasator.model.DataModelOwlWriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.StringLiteral;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of a Matcher service request, read from the request statements.
 */
public class MatcherMetadata {
    private static final Logger LOGGER = LoggerFactory.getLogger(MatcherMetadata.class);
    
    /**
     * Readers for typed option values: GraphIO.forClass supplies them for boxed primitives, while
     * strings and characters use the read-only readers below.
     */
    private static final GraphIO<Boolean> BOOLEAN_PARSER = GraphIO.forClass(Boolean.class);
    private static final GraphIO<Double> DOUBLE_PARSER = GraphIO.forClass(Double.class);
    private static final GraphIO<Integer> INT_PARSER = GraphIO.forClass(Integer.class);
    
    /**
     * _write throws UnsupportedOperationException because options here are only read; read returns
     * Value.lex of the object.
     */
    private static final GraphIO<String> STRING_PARSER = new GraphIO<String>() {
        @Override
        protected Value _write(final String theValue, final Set<Statement> theStatements, final Supplier<IRI> theValueGenerator) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String read(final Value theValue, final Set<Statement> theStatements) {
            return Value.lex(theValue);
        }
    };
    
    private static final GraphIO<Character> CHAR_PARSER = new GraphIO<Character>() {
        @Override
        protected Value _write(final Character theValue, final Set<Statement> theStatements, final Supplier<IRI> theValueGenerator) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Character read(final Value theValue, final Set<Statement> theStatements) {
            String aLit = Value.lex(theValue);
            // A CSV separator, quote or escape must be exactly one character: "," passes, while ""
            // or ";;" fails with IllegalArgumentException.
            Preconditions.checkArgument(aLit.length() == 1, "Expecting a single character but got '%s'", aLit);
            return aLit.charAt(0);
        }
    };
    
	public final IRI mSource;
	public final IRI mTarget;
	public final Set<IRI> mTargetTypes;
	public final Set<String> mSourceTables;
    public final DataModel mTargetModel;
    public final Options matcherOptions;
    public final Options serializationOptions;
    
    public MatcherMetadata(Set<Statement> theStatements, Kernel theKernel) {
			// A multimap keeps every statement per predicate, since sourceTable and targetType may
			// repeat; statements outside the CONF context are left for the target model parse.
			Multimap<IRI, Statement> confMap = ArrayListMultimap.create();
    		theStatements.stream()
			        .filter(aStatement -> aStatement.context().equals(MatcherVocabulary.CONF))
			        .map(aStatement -> new AbstractMap.SimpleEntry<>(aStatement.predicate(), aStatement))
			        .forEach(entry -> confMap.put(entry.getKey(), entry.getValue()));
            
            // The sets are created first because the next call adds to them; that call also
            // removes the sourceTable and targetType entries from confMap.
            mSourceTables = Sets.newHashSet();
            mTargetTypes = Sets.newHashSet();
            getRDFCollectionObjectsIfExists(confMap);
			
			// Only one source statement is used, and its object must be an IRI or the cast fails.
			// A missing source leaves null, which is allowed when sourceData is given.
			mSource = confMap.containsKey(MatcherVocabulary.SOURCE) ? (IRI) confMap.get(MatcherVocabulary.SOURCE).iterator().next().object() : null;
			if (confMap.containsKey(MatcherVocabulary.TARGET)) {
    		mTarget = (IRI) confMap.get(MatcherVocabulary.TARGET).iterator().next().object();
 		    
                if(!(mTarget.namespace().startsWith("db://"))){
			        Set<Statement> statementsInContext = theStatements.stream()
        							        .filter(aStatement -> aStatement.context().equals(mTarget))
        							        .collect(Collectors.toSet());
                    mTargetModel = new DataModelOwlParser(statementsInContext).generate(Options.empty()).build();
                }
                else {
                    String aDb = mTarget.toString().substring("db://".length());
                    String aSchema = "";
                    String[] aDbSchema = aDb.split("/");
                    if(aDbSchema.length == 2) {
                    	aSchema = aDbSchema[1];
                    }
                    else if(aDbSchema.length > 2) {
                        LOGGER.error("Supplied target db name is not valid, has more pattern than db and schema names.");
                        throw new IllegalArgumentException("Supplied target db name is not valid, has more pattern than db and schema names.");
                    }
                    
                	if(aSchema.isEmpty()) {
                		aSchema = "default";
                	}
                    
                    // The connection is opened with the schema as its reasoning schema and is
                    // closed by try-with-resources once the model is built or the lookup fails.
                    try (DatabaseConnection theConnection = theKernel.getConnection(aDbSchema[0],
                            Options.create().set(ConnectionContext.REASONING_SCHEMA, aSchema))) {
                        Optional<DataModel> targetModel = theConnection.generateDataModel(Options.create()).map(DataModelBuilder::build);
                        if (targetModel.isPresent()) {
                        	mTargetModel = targetModel.get();
                        }
                        else {
                            LOGGER.error("A data model could not be generated from the JDBC data source.");
                            throw new IllegalArgumentException("A data model could not be generated from the JDBC data source.");
                        }
                    }
                }
			}
			else {
        		// The target is required; without it the constructor fails before any option is
        		// parsed.
        		LOGGER.error(MatcherVocabulary.TARGET + " required parameter is not supplied to Matcher service in the request.");
    			throw new IllegalArgumentException(MatcherVocabulary.TARGET + " required parameter is not supplied to Matcher service in the request.");
    		}
			
			// Each option is read from the predicate NS plus its name, using the reader listed
			// beside it; options absent from the request stay unset in matcherOptions.
			matcherOptions = parseOptions(confMap.asMap(), ImmutableMap.<Option, GraphIO>builder()
                    .put(TransformationUtils.SOURCE_QUERY, STRING_PARSER)
                    .put(TransformationUtils.SOURCE_NAME, STRING_PARSER)
                    .put(TransformationUtils.TARGET_NS, STRING_PARSER)
                    .put(TransformationUtils.SOURCE_DATA, STRING_PARSER)
					.put(TransformationUtils.CSV_SEPARATOR, CHAR_PARSER)
					.put(TransformationUtils.CSV_QUOTE, CHAR_PARSER)
					.put(TransformationUtils.CSV_ESCAPE, CHAR_PARSER)
					.put(TransformationUtils.SQL_QUOTING, STRING_PARSER)
					.put(TransformationUtils.DATATYPE_SIMILARITY_WEIGHT, DOUBLE_PARSER)
					.put(TransformationUtils.LEXICAL_SIMILARITY_WEIGHT, DOUBLE_PARSER)
					.put(TransformationUtils.WORD_SENSE_SIMILARITY_WEIGHT, DOUBLE_PARSER)
					.put(TransformationUtils.LEXICAL_SIMILARITY_THRESHOLD, DOUBLE_PARSER)
					.put(TransformationUtils.OVERALL_PROPERTY_SIMILARITY_THRESHOLD, DOUBLE_PARSER)
					.put(TransformationUtils.OVERALL_TYPE_SIMILARITY_THRESHOLD, DOUBLE_PARSER)
					.put(TransformationUtils.TABULAR_ROW_THRESHOLD, INT_PARSER)
					.put(TransformationUtils.FIND_PRIMARY_KEYS, BOOLEAN_PARSER)
                    .build());
			// Source tables come from repeated statements, so they are added after parsing as a
			// set rather than through a single-value reader.
			if(!mSourceTables.isEmpty()) {
				matcherOptions.set(TransformationUtils.SOURCE_TABLE, mSourceTables);
			}

			// A request needs a source IRI or inline source data; with neither it fails here.
			if(mSource == null && !matcherOptions.contains(TransformationUtils.SOURCE_DATA)) {
        		LOGGER.error("No data source parameter is supplied to Matcher service in the request.");
    			throw new DrasatorException("No data source parameter is supplied to Matcher service in the request.");
        	}
			
			// Tables and a query are exclusive source selections; giving both is rejected.
			if(matcherOptions.contains(TransformationUtils.SOURCE_TABLE) && matcherOptions.contains(TransformationUtils.SOURCE_QUERY)) {
				throw new IllegalArgumentException("Input should contain only one of " + TransformationUtils.SOURCE_TABLE + " and " + TransformationUtils.SOURCE_QUERY);
			}
			
			// Serialization switches are parsed from the same map into a separate Options, keeping
			// writer settings apart from matcher settings.
			serializationOptions = parseOptions(confMap.asMap(), ImmutableMap.<Option, GraphIO>of(
					DataModelOwlWriter.USE_SCHEMA_ORG, BOOLEAN_PARSER,
					DataModelOwlWriter.USE_OWL, BOOLEAN_PARSER));
    }

    /**
     * Raw Option and GraphIO types let one map hold options of different value types; each entry
     * goes to parseOption, which sets only the options that are present.
     */
    private static Options parseOptions(Map<IRI, Collection<Statement>> statements, Map<Option, GraphIO> optionsToParse) {
        Options aOptions = Options.create();
        for (Map.Entry<Option, GraphIO> entry : optionsToParse.entrySet()) {
            Option aOption = entry.getKey();
            GraphIO aSerializer = entry.getValue();

            parseOption(statements, aOption, aSerializer, aOptions);
        }

        return aOptions;
    }

    /**
     * The predicate is NS followed by the option name, e.g. an option named csvQuote is read from
     * tag:drasator:api:match:csvQuote. Only the first statement's object is read, with an empty
     * statement set as context.
     */
    public static <T> void parseOption(final Map<IRI, Collection<Statement>> statements, final Option<T> option, final GraphIO<T> serializer, final Options options) {
        IRI prop = Values.iri(MatcherVocabulary.NS, option.getName());
        Collection<Statement> stmt = statements.get(prop);
        if (stmt != null && !stmt.isEmpty()) {
            // Because the statement set is empty, a reader gets only the object itself and none of
            // the statements linked to it.
            T value = serializer.read(stmt.iterator().next().object(),
                    Collections.emptySet());
            options.set(option, value);
        }
    }
    
    /**
     * Every sourceTable object is read as a StringLiteral label and every targetType object as an
     * IRI; duplicates collapse in the sets, and the predicates are then removed from confMap.
     */
    private void getRDFCollectionObjectsIfExists(Multimap<IRI, Statement> confMap) {
			if (confMap.containsKey(MatcherVocabulary.SOURCE_TABLE)) {
				confMap.get(MatcherVocabulary.SOURCE_TABLE).stream().forEach(s -> mSourceTables.add(((StringLiteral) s.object()).label()));
				confMap.removeAll(MatcherVocabulary.SOURCE_TABLE);
			}
			if (confMap.containsKey(MatcherVocabulary.TARGET_TYPE)) {
				confMap.get(MatcherVocabulary.TARGET_TYPE).stream().forEach(t -> mTargetTypes.add((IRI) t.object()));
				confMap.removeAll(MatcherVocabulary.TARGET_TYPE);
			}
    }
    
}

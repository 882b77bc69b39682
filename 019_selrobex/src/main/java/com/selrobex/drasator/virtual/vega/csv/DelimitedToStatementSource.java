/*
 * Turns delimited text into a stream of RDF statements driven by a mapping. A CsvRecordSupplier
 * opens the parser and reads one record ahead so that a header map exists before any mapping work.
 * parseMappings uses that header map to generate a default SMS2 mapping or to translate and parse
 * the given one, and DelimitedToRdfStream then walks the records. For each record, the mapped
 * column values and the row number go into a PathBindingStatementGenerator, which emits statements
 * to the handler. Records can be taken from a supplier only once, so the same open supplier is
 * passed on rather than opened again.
 */
package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.ParsedFileToRdfStream;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.json.BindingsNode;
import com.selrobex.drasator.virtual.vega.json.PathBindingSpec;
import com.selrobex.drasator.virtual.vega.json.PathBindingStatementGenerator;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.selrobex.drasator.virtual.vega.json.VarDepGraph;
import com.selrobex.drasator.virtual.vega.mapping.MappingGenerator;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.RDFHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.calcite.schema.SchemaPlus;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelimitedToStatementSource
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DelimitedToStatementSource.class);

	/**
	 * Create a {@code StatementSource} from the given file using the given mappings and properties.
	 * If the {@code smsMappings} is {@code null} a standard mapping will be generated for the CSV file.
	 */
	public static StatementSource from(String smsMappings, Path dataFile, Properties props)
	{
		// The lambda delays opening the file until the private overload calls get, so the file is
		// opened once and then shared.
		return from(smsMappings, props, () -> CsvRecordSupplier.create(dataFile, props));
	}

	/**
	 * Create a {@code StatementSource} from the given input stream using the given mappings and properties.
	 * If the {@code smsMappings} is {@code null} a standard mapping will be generated for the data in the stream.
	 */
	public static StatementSource from(String smsMappings, InputStream is, Properties props)
	{
		return from(smsMappings, props, () -> CsvRecordSupplier.create(is, props));
	}

	private static StatementSource from(String smsMappings, Properties props,
	                                    Supplier<CsvRecordSupplier> csvRecordSupplierSupplier)
	{
		// Created before the mappings are parsed because both the default mapping and the DRASATOR
		// translation need the column names from the header map.
		final CsvRecordSupplier csvRecordSupplier = csvRecordSupplierSupplier.get();

		final DatasourceMapping datasourceMapping;
		try {
			// On a mapping failure the parser is closed through getRecords().close(). That uses up
			// the one allowed getRecords call, which is harmless because the exception is
			// rethrown.
			datasourceMapping = parseMappings(smsMappings, props, csvRecordSupplier.getHeaderMap());
		}
		catch (RuntimeException e) {
			csvRecordSupplier.getRecords().close();
			throw e;
		}

		// Hands the already-open supplier onward. Calling the original supplier again would open a
		// second parser over the same file or a stream that has already been read.
		final Supplier<CsvRecordSupplier> csVRecordResupplier = () -> csvRecordSupplier;

		return from(datasourceMapping, csVRecordResupplier);
	}

	private static DatasourceMapping parseMappings(String smsMappings, Properties props,
	                                               Map<String, Integer> headerMap)
	{
		// Generate standard mapping if none provided.
		if (smsMappings == null) {
			smsMappings = generateMappings(props, headerMap);
			// Writes into the caller's Properties so that the generated text is parsed as SMS2
			// even when the properties had named another syntax.
			props.setProperty("mappings.syntax", VirtualGraphMappingSyntax.SMS2.name());
		}

		VirtualGraphMappingSyntax mappingsSyntax =
				VirtualGraphMappingSyntax.get(props.getProperty("mappings.syntax", VirtualGraphMappingSyntax.SMS2.name()));

		if (mappingsSyntax == VirtualGraphMappingSyntax.DRASATOR) {
			String hashFunction = props.getProperty("csv.hash.function", "SHA1");
			// DRASATOR-syntax mappings are rewritten as SMS2 against the header columns. The hash
			// function defaults to SHA1 when csv.hash.function is unset.
			smsMappings = new DelimitedMappingsTranslator(headerMap, hashFunction).convertSmsToSms2(smsMappings);
		}

		QueryParserImpl queryParser = new QueryParserImpl();
		List<DatasourceMapping> datasourceMappings = queryParser.parseDatasourceMappings(smsMappings, "tag:drasator:api:").second();
		// Only the mapping list from the parser result is used, and it must hold exactly one
		// mapping.
		Preconditions.checkArgument(datasourceMappings.size() == 1, "Multiple mappings prohibited for import");

		DatasourceMapping m = datasourceMappings.get(0);
		Preconditions.checkState(m.getSourceModel() == DatasourceMapping.Model.CSV,
		                         "CSV data model required for delimited import");

		if (LOGGER.isDebugEnabled()) {
			m.getVarInfo().getAllVars().stream().sorted().forEach(v -> LOGGER.debug("" + v + " -> " + m.getVarInfo().getName(v)));
		}
		return m;
	}

	private static String generateMappings(Properties props, Map<String, Integer> headerMap)
	{
		// Generate an SMS2 mapping for the source columns, keyed by the unique key set or the row number.
		Map<String, Integer> validNamesHeaderMap = headerMap.entrySet().stream()
		        .collect(Collectors.toMap(e -> PlanVarInfo.Builder.toValidVarName(e.getKey()), Map.Entry::getValue));

		Set<String> key = getPrimaryKey(props);
		if (key.isEmpty()) {
			LOGGER.debug("No keys defined in unique.key.sets. Defaulting to row number.");
			key = Collections.singleton("_ROW_NUMBER_");
			// With no key, a synthetic row-number column gets the next free index. For example,
			// headers a, b and c at indexes 0 to 2 give _ROW_NUMBER_ index 3.
			validNamesHeaderMap.put("_ROW_NUMBER_", validNamesHeaderMap.size());
		}
		List<String> orderedColumnNames = DelimitedCalciteConfig.getOrderedColumnNames(validNamesHeaderMap);

		RelBuilderContext relBldCtx = new DelimitedCalciteConfig(orderedColumnNames, key).newRelBldCtx();

		MappingGenerator mappingGenerator = createMappingGenerator(relBldCtx, props);

		SchemaPlus schema = relBldCtx.getConfig().getDefaultSchema();
		Set<TriplesMap> tm = mappingGenerator.generateTriplesMaps(Collections.singleton(schema));
		// A single default schema is passed in, so exactly one triples map is expected back, and
		// it is serialised to SMS2 text.
		Preconditions.checkState(tm.size() == 1, "Expected one generated triples map, found " + tm.size());
		DelimitedMappingSerializer serializer = new DelimitedMappingSerializer(tm.iterator().next(), new NamespacesImpl());
		return serializer.serialize();
	}

	private static MappingGenerator createMappingGenerator(RelBuilderContext relBldCtx, Properties props)
	{
		boolean percentEncode = VirtualGraphOptions.isPercentEncode(props);

		IRI subjectClass = VirtualGraphOptions.getSubjectClass(props);

		boolean schemaInIris = VirtualGraphOptions.isSchemaInIris(props, false);

		// When a subject class is configured, the lambda returns that class whatever its two
		// arguments are. A fixed default base is used when the 'base' property is unset.
		return (subjectClass == null)
		       ? new MappingGenerator(relBldCtx, props.getProperty("base", "http://api.example/"),
		                              percentEncode, schemaInIris, props)
		       : new MappingGenerator(relBldCtx, props.getProperty("base", "http://api.example/"),
		                              percentEncode, schemaInIris, (s, t) -> subjectClass, props);
	}

	/**
	 * Takes the first key set of the first table in iteration order. A missing or empty
	 * configuration yields an empty set, which makes generateMappings fall back to the row number.
	 * Names are normalised the same way as the header names so that they match.
	 */
	private static Set<String> getPrimaryKey(Properties props)
	{
		Map<String, Set<Set<String>>> uniqueKeySets = DataSourceOptions.getUniqueKeySets(props);
		if (uniqueKeySets == null || uniqueKeySets.isEmpty()) {
			uniqueKeySets = Collections.singletonMap("", Collections.emptySet());
		}
		Set<Set<String>> keysForTable = uniqueKeySets.values().iterator().next();
		if (keysForTable.isEmpty()) {
			keysForTable = Collections.singleton(Collections.emptySet());
		}
		Set<String> key = keysForTable.iterator().next();
		return key.stream().map(PlanVarInfo.Builder::toValidVarName).collect(Collectors.toSet());
	}

	/**
	 * Create a {@code StatementSource} from the given mapping and CSV record supplier.
	 */
	public static StatementSource from(DatasourceMapping m, Supplier<CsvRecordSupplier> csVRecordSupplierSupplier)
	{
		// The supplier's records are not read here. getRecords is called only when the stream
		// lambda runs.
		CsvRecordSupplier csvRecordSupplier = csVRecordSupplierSupplier.get();

		RDFStream rdfStream = new DelimitedToRdfStream(csvRecordSupplier,
		                                               DelimitedDataMapping.from(m, csvRecordSupplier.getHeaderMap()));

		return new StatementSources.RDFStreamStatementSource(rdfStream);
	}

	private static class DelimitedToRdfStream extends ParsedFileToRdfStream
	{
		private DelimitedToRdfStream(CsvRecordSupplier csvRecordSupplier, DelimitedDataMapping mapping)
		{

			super(parseAndEmit(csvRecordSupplier, mapping));
		}

		private static Consumer<RDFHandler> parseAndEmit(CsvRecordSupplier csvRecordSupplier,
		                                                 DelimitedDataMapping mapping)
		{
			return (handler) -> {
				// The row count starts at 1 for the first data record. A header line, if
				// configured, is consumed by the parser and not counted.
				int rowNum = 1;
				try (CloseableIterator<CSVRecord> records = csvRecordSupplier.getRecords()) {
					// One wrapper is reused for every row and pointed at each new record in turn.
					CSVRecordWrapper wrapper = new CSVRecordWrapper(csvRecordSupplier.mSkipEmpty);

					final Map<String, Integer> headerMap = csvRecordSupplier.getHeaderMap();

					for (CSVRecord aRecord : (Iterable<CSVRecord>) () -> records) {
						wrapper.setRecord(aRecord);
						// Each row gets its own bindings root, copied dependency graph and
						// generator, so nothing bound for one row is carried into the next.
						BindingsNode bindings = new BindingsNode(null, null);
						PathBindingSpec pathBindingSpec = mapping.getPathBindingSpec();
						VarDepGraph varDeps = mapping.getVarDepGraph().copy();
						PathBindingStatementGenerator generator = new PathBindingStatementGenerator(pathBindingSpec,
						                                                                            varDeps,
						                                                                            bindings,
						                                                                            handler::handle);
						// Satisfy any Constant NoArgs and Row Number.
						final Set<Integer> csvFieldVars = mapping.getVarToPath().keySet();
						// -1 marks the absence of a row-number variable. With field variables
						// {2,5} and row variable 7, the set is {2,5,7}.
						final Set<Integer> noArgExprs = (mapping.rowNumVar == -1 ? csvFieldVars
						                                                         : Sets.union(csvFieldVars, Collections
								                                                         .singleton(mapping.rowNumVar)));
						generator.satisfyNoArgExprs(noArgExprs);
						generator.handleValue(mapping.rowNumVar, ValueOrError.Int.of(rowNum));
						for (Integer var : csvFieldVars) {
							ImmutableList<PathElement> pathElements = mapping.getVarToPath().get(var);
							// Variables without a path have no column to read from and are
							// skipped.
							if (pathElements == null || pathElements.isEmpty()) {
								continue;
							}
							// Only the first path element's name is used, as a header column name.
							PathElement pathElement = pathElements.get(0);
							String name = pathElement.getName();
							Integer column = DelimitedDataMapping.columnIndexOrThrow(headerMap, name);
							// A record shorter than the header makes record.get throw; that
							// surfaces below as a DrasatorException naming the row.
							String value = wrapper.apply(column);
							// With csv.skip.empty on, an empty cell gives null and so
							// ValueOrError.Error. With it off, the cell becomes the literal "".
							generator.handleValue(var, value == null ? ValueOrError.Error
							                                         : ValueOrError.General.of(Values.literal(value)));
						}
						// Incremented only after a row finishes, so the failure message names the
						// record being processed, counted from 1.
						rowNum++;
					}
				}
				catch (RuntimeException e) {
					// Signals end to the handler after a failure too, so the consumer is not left
					// waiting (after a normal return ParsedFileToRdfStream.parse ends it: a second
					// end() would hand the last statements on twice).
					handler.end();
					// For example, a failure on the third data record reads
					// "ArrayIndexOutOfBoundsException occurred processing record 3: …".
					throw new DrasatorException(e.getClass().getSimpleName() + " occurred processing record " + rowNum +
					                           ": " + e.getMessage(), e);
				}
			};

		}

		@Override
		public String getName()
		{
			return "DELIMITED";
		}

		@Override
		public long bytesRead()
		{
			// Reports 0 in every case; this stream keeps no count of bytes.
			return 0;
		}
	}

	/**
	 * Supplier of CSV records.
	 */
	private static class CsvRecordSupplier
	{
		/**
		 * Read directly by parseAndEmit to configure each row's CSVRecordWrapper.
		 */
		private final boolean mSkipEmpty;
		private final CSVParserWrapper mParserWrapper;

		private CsvRecordSupplier(InputStreamReader inputStreamReader, Properties props) throws IOException
		{
			// Starts from the Commons CSV default format. Each override must be a single
			// character, which toChar enforces.
			CSVFormat format = CSVFormat.DEFAULT;

			if (props.containsKey("csv.separator")) {
				format = format.withDelimiter(toChar(props.getProperty("csv.separator")));
			}
			if (props.containsKey("csv.quote")) {
				format = format.withQuote(toChar(props.getProperty("csv.quote")));
			}
			if (props.containsKey("csv.escape")) {
				format = format.withEscape(toChar(props.getProperty("csv.escape")));
			}
			// The header is on by default, so the first line supplies the column names. Any value
			// other than "true" (any case) turns it off, and positional names are used instead.
			if (props.getProperty("csv.header", "true").equalsIgnoreCase("true")) {
				format = format.withHeader();
			}
			// Defaults to true; any other value keeps empty cells as empty strings.
			mSkipEmpty = props.getProperty("csv.skip.empty", "true").equalsIgnoreCase("true");
			// The wrapper reads the first record during construction, so malformed input can fail
			// here and not only during iteration.
			this.mParserWrapper = new CSVParserWrapper(new CSVParser(inputStreamReader, format));
		}

		static CsvRecordSupplier create(Path dataFile, Properties props)
		{
			try {
				FileInputStream fileInputStream = new FileInputStream(dataFile.toFile());
				try {
					InputStreamReader inputStreamReader = new InputStreamReader(new BOMInputStream(fileInputStream), Charsets.UTF_8);
					return new CsvRecordSupplier(inputStreamReader, props);
				}
				catch (IOException | RuntimeException e) {
					// Closes the file stream before rethrowing, with any close error added as
					// suppressed. IOException is then wrapped in DrasatorException, while runtime
					// exceptions pass through unchanged.
					AutoCloser.closeSuppressedBy(e, fileInputStream);
					throw e;
				}
			}
			catch (IOException e) {
				throw new DrasatorException(e);
			}
		}

		static CsvRecordSupplier create(InputStream is, Properties props)
		{
			try {
				// The caller's stream is read from here on. It is closed only when the records
				// iterator closes the parser.
				return new CsvRecordSupplier(new InputStreamReader(new BOMInputStream(is), Charsets.UTF_8), props);
			}
			catch (IOException e) {
				throw new DrasatorException(e);
			}
		}

		Map<String, Integer> getHeaderMap()
		{
			return this.mParserWrapper.getHeaderMap();
		}

		CloseableIterator<CSVRecord> getRecords()
		{
			return this.mParserWrapper.getRecords();
		}
	}

	private static char toChar(String value)
	{
		// Rejects empty or multi-character values; for example, "tab" fails, while an actual tab
		// character passes.
		Preconditions.checkArgument(value.length() == 1, "Expecting a single character but got '%s'", value);
		return value.charAt(0);
	}

	/**
	 * Gives columns by index to the generator loop. When skipEmpty is set, an empty cell is turned
	 * into null.
	 */
	static class CSVRecordWrapper implements IntFunction<String>
	{
		private CSVRecord record;
		private final boolean skipEmpty;

		CSVRecordWrapper(boolean theSkipEmpty)
		{
			this.skipEmpty = theSkipEmpty;
		}

		void setRecord(CSVRecord theRecord)
		{
			this.record = theRecord;
		}

		@Override
		public String apply(int column)
		{
			String result = record.get(column);
			return (skipEmpty && result.length() == 0) ? null : result;
		}
	}

	/**
	 * Buffers the first record so a header map can be built even without a header line. The
	 * records iterator then replays that buffered record before continuing with the parser's own
	 * iterator.
	 */
	static class CSVParserWrapper
	{
		private final CSVParser mParser;
		private final Iterator<CSVRecord> mIterator;
		private final CSVRecord mFirstRecord;
		private final Map<String, Integer> mHeaderMap;
		private boolean mStarted = false;
		/**
		 * True until the buffered first record has been returned by next.
		 */
		private boolean mAhead = true;

		CSVParserWrapper(CSVParser parser)
		{
			this.mParser = parser;
			mIterator = mParser.iterator();
			if (mIterator.hasNext()) {
				mFirstRecord = mIterator.next();
			}
			else {
				mFirstRecord = null;
			}
			Map<String, Integer> headerMap = this.mParser.getHeaderMap();
			// CSVParser returns a null header map when no header is configured. Positional names
			// are built from the first record's width instead: a,b,c gives {"0":0,"1":1,"2":2}.
			// Empty input gives an empty map.
			if (headerMap == null) {
				headerMap = new LinkedHashMap<>();
				if (mFirstRecord != null) {
					int size = mFirstRecord.size();
					for (int i = 0; i < size; i++) {
						headerMap.put(String.valueOf(i), i);
					}
				}
			}
			mHeaderMap = headerMap;
		}

		Map<String, Integer> getHeaderMap()
		{
			return mHeaderMap;
		}

		CloseableIterator<CSVRecord> getRecords()
		{
			if (mStarted) {
				// Single use, because the parser's iterator and the buffered first record can be
				// walked only once.
				throw new IllegalStateException("getRecords already called");
			}
			mStarted = true;
			return new CloseableIterator<CSVRecord>()
			{
				@Override
				public void close()
				{
					try {
						// Closing the parser also closes its reader and the stream beneath it. A
						// failure is logged rather than thrown.
						mParser.close();
					}
					catch (IOException e) {
						LOGGER.warn("Error closing CSV Parser", e);
					}
				}

				@Override
				public boolean hasNext()
				{
					if (mAhead) {
						// Before the first next, whether anything remains depends only on whether
						// a first record was buffered.
						return mFirstRecord != null;
					}
					else {
						return mIterator.hasNext();
					}
				}

				@Override
				public CSVRecord next()
				{
					if (mAhead) {
						if (mFirstRecord == null) {
							throw new NoSuchElementException();
						}
						mAhead = false;
						return mFirstRecord;
					}
					else {
						return mIterator.next();
					}
				}
			};

		}
	}
}

/*
 * Plugs a write-only table into the Spark DataSource V2 API: getTable hands out a DrasatorTable,
 * whose write builder turns the write options, schema and truncate flag into a serializable
 * WriteSettings. DrasatorBatchWrite runs on the driver, clears the target when truncating, and
 * ships a DrasatorWriterFactory to the executors. Each partition's DrasatorDataWriter turns rows
 * into strings, buffers them, maps each buffer to statements, and then either adds them to the
 * server in a transaction of their own or appends them to a local N-Quads file. Partition writers
 * report their statement counts in Written messages, which the batch commit sums for the log.
 */
package com.drasator.spark.datasource;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.virtual.vega.csv.DelimitedToStatementSource;
import com.drasator.spark.utils.Options;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.CatalystTypeConverters;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.connector.catalog.SupportsWrite;
import org.apache.spark.sql.connector.catalog.Table;
import org.apache.spark.sql.connector.catalog.TableCapability;
import org.apache.spark.sql.connector.catalog.TableProvider;
import org.apache.spark.sql.connector.expressions.Transform;
import org.apache.spark.sql.connector.write.BatchWrite;
import org.apache.spark.sql.connector.write.DataWriter;
import org.apache.spark.sql.connector.write.DataWriterFactory;
import org.apache.spark.sql.connector.write.LogicalWriteInfo;
import org.apache.spark.sql.connector.write.PhysicalWriteInfo;
import org.apache.spark.sql.connector.write.SupportsTruncate;
import org.apache.spark.sql.connector.write.Write;
import org.apache.spark.sql.connector.write.WriteBuilder;
import org.apache.spark.sql.connector.write.WriterCommitMessage;
import org.apache.spark.sql.sources.DataSourceRegister;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Function1;

/**
 * The Spark data source the loaders write through ({@code dataset.write().format(DrasatorSource.class.getName())}):
 * each partition's rows are turned into RDF by the CSV mapping of {@code write.input.sms} (the loader has rewritten
 * the user's SQL mapping into a {@code FROM CSV {}} one over the rows' columns) and added to the database
 * {@code drasator.database} of the server {@code drasator.server}, into the named graph {@code write.ng.iri} when one
 * is given, one transaction per {@code write.buffer.size} rows. With {@code drasator.save=temp} the RDF goes to a local
 * N-Quads file instead. The overwrite save mode clears the named graph (or the whole database) first.
 */
public class DrasatorSource implements TableProvider, DataSourceRegister {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorSource.class);

    private static final int DEFAULT_BUFFER_SIZE = 10_000;

    @Override
    public String shortName() {
        // This short name can be passed to format() instead of the class name when the class is
        // listed as a DataSourceRegister service.
        return "drasator";
    }

    @Override
    public StructType inferSchema(CaseInsensitiveStringMap theOptions) {
        // the schema is the written dataset's (supportsExternalMetadata)
        return new StructType();
    }

    @Override
    public boolean supportsExternalMetadata() {
        // Returning true makes Spark pass the written dataset's schema to getTable instead of the
        // empty one from inferSchema.
        return true;
    }

    @Override
    public Table getTable(StructType theSchema, Transform[] thePartitioning, Map<String, String> theProperties) {
        // Partitioning and properties are ignored; the table only keeps the schema it reports back
        // to Spark.
        return new DrasatorTable(theSchema);
    }

    /**
     * A connection to the database of the given {@code drasator.*} options, as the writers open it (for a job that
     * reads from the server too).
     */
    public static Connection connect(Map<String, String> theOptions) {
        // Builds settings with no schema and no clearing, so only the connection options in the
        // map matter; the caller owns the returned connection and must close it.
        return new WriteSettings(theOptions, null, false).connect();
    }

    private static final class DrasatorTable implements SupportsWrite {

        private final StructType mSchema;

        DrasatorTable(StructType theSchema) {
            mSchema = theSchema;
        }

        @Override
        public String name() {
            return "drasator";
        }

        @Override
        public StructType schema() {
            return mSchema;
        }

        @Override
        public Set<TableCapability> capabilities() {
            // Declaring TRUNCATE is what lets an overwrite save reach truncate() on the builder
            // below.
            return Set.of(TableCapability.BATCH_WRITE, TableCapability.TRUNCATE);
        }

        @Override
        public WriteBuilder newWriteBuilder(LogicalWriteInfo theInfo) {
            return new DrasatorWriteBuilder(theInfo);
        }
    }

    private static final class DrasatorWriteBuilder implements WriteBuilder, SupportsTruncate {

        private final LogicalWriteInfo mInfo;
        private boolean mClear = false;

        DrasatorWriteBuilder(LogicalWriteInfo theInfo) {
            mInfo = theInfo;
        }

        @Override
        public WriteBuilder truncate() {
            // Spark calls this for an overwrite save before build, so the flag is already set when
            // the settings are made.
            mClear = true;
            return this;
        }

        @Override
        public Write build() {
            // The options are copied into a HashMap, a serializable map, because the settings
            // travel to the executors with the factory.
            final WriteSettings aSettings = new WriteSettings(new HashMap<>(mInfo.options().asCaseSensitiveMap()), mInfo.schema(), mClear);
            return new Write() {
                @Override
                public BatchWrite toBatch() {
                    return new DrasatorBatchWrite(aSettings);
                }
            };
        }
    }

    /**
     * What every writer needs, sent to the executors.
     */
    static final class WriteSettings implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Maps option names to values as given to the writer; get looks them up case-sensitively.
         */
        final Map<String, String> mOptions;
        final StructType mSchema;
        final boolean mClear;

        WriteSettings(Map<String, String> theOptions, StructType theSchema, boolean theClear) {
            mOptions = theOptions;
            mSchema = theSchema;
            mClear = theClear;
        }

        String get(com.drasator.spark.utils.Option<?> theOption) {
            return mOptions.get(theOption.getName());
        }

        boolean isLocal() {
            return "temp".equalsIgnoreCase(get(Options.DRASATOR_SAVE));
        }

        int bufferSize() {
            String aSize = get(Options.WRITE_BUFFER_SIZE);
            // With no option, a transaction holds 10,000 rows. A value of 0 or less makes every
            // row flush on its own, because the buffer check is size >= buffer size.
            return aSize == null ? DEFAULT_BUFFER_SIZE : Integer.parseInt(aSize.trim());
        }

        Resource[] contexts() {
            String aGraph = get(Options.WRITE_NAMED_GRAPH);
            // A missing or empty graph option gives an empty array, which callers treat as no
            // named graph to add to or clear.
            return aGraph == null || aGraph.isEmpty() ? new Resource[0] : new Resource[] { Values.iri(aGraph) };
        }

        /**
         * The mapping's text: the option is a file when one exists under that name, else the text itself.
         */
        String mapping() {
            String aSms = get(Options.WRITE_SMS);
            if (aSms == null) {
                throw new IllegalArgumentException("Missing " + Options.WRITE_SMS.getName());
            }
            try {
                File aFile = new File(aSms);
                // For example, a value naming an existing file is read from that file as UTF-8,
                // while a multi-line mapping text is not a file and is returned as it is.
                return aFile.isFile() ? new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8) : aSms;
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            catch (RuntimeException e) {
                // A value that cannot even form a path, so that building it throws a runtime
                // exception, is taken as the mapping text.
                return aSms;
            }
        }

        Connection connect() {
            String aPassword = get(Options.DRASATOR_PASSWORD);
            // Boolean.parseBoolean gives false for a missing option, so token mode stays off
            // unless the option reads true.
            boolean aToken = Boolean.parseBoolean(get(Options.IS_TOKEN_AUTHENTICATION));
            if (aToken && aPassword != null) {
                // the password is then a base64-encoded access token
                aPassword = new String(Base64.getDecoder().decode(aPassword), StandardCharsets.UTF_8);
            }
            ConnectionConfiguration aConfig = ConnectionConfiguration.to(get(Options.DRASATOR_DATABASE))
                                                                     .server(get(Options.DRASATOR_SERVER));
            // Credentials are set when either part is present; a missing part stays null.
            if (get(Options.DRASATOR_USERNAME) != null || aPassword != null) {
                aConfig = aConfig.credentials(get(Options.DRASATOR_USERNAME), aPassword);
            }
            if (aToken) {
                // Besides decoding the password, token mode also sets the connection's IS_TOKEN
                // option.
                aConfig = aConfig.with(com.selrobex.common.base.Options.create().set(ConnectionConfiguration.IS_TOKEN, true));
            }
            return aConfig.connect();
        }
    }

    private static final class DrasatorBatchWrite implements BatchWrite {

        private final WriteSettings mSettings;

        DrasatorBatchWrite(WriteSettings theSettings) {
            mSettings = theSettings;
        }

        @Override
        public DataWriterFactory createBatchWriterFactory(PhysicalWriteInfo theInfo) {
            // runs on the driver once, before any partition is written
            if (mSettings.mClear && !mSettings.isLocal()) {
                // Clearing runs in its own committed transaction before the factory is returned,
                // so partitions only start writing after the clear. Local mode skips it because
                // there is nothing on the server to clear.
                try (Connection aConn = mSettings.connect()) {
                    aConn.begin();
                    Resource[] aContexts = mSettings.contexts();
                    if (aContexts.length == 0) {
                        // With no named graph, an overwrite empties the whole database; with one,
                        // only that graph is emptied.
                        aConn.remove().all();
                    }
                    else {
                        aConn.remove().context(aContexts[0]);
                    }
                    aConn.commit();
                }
            }
            return new DrasatorWriterFactory(mSettings);
        }

        @Override
        public void commit(WriterCommitMessage[] theMessages) {
            long aTotal = 0;
            for (WriterCommitMessage aMessage : theMessages) {
                if (aMessage instanceof Written) {
                    // Messages of any other type, and nulls, are skipped, so the total counts only
                    // partitions that reported through Written.
                    aTotal += ((Written) aMessage).mStatements;
                }
            }
            LOGGER.info("Wrote {} statements from {} partitions", aTotal, theMessages.length);
        }

        @Override
        public void abort(WriterCommitMessage[] theMessages) {
            LOGGER.warn("Write aborted; batches committed by the partitions that ended stay in the database");
        }
    }

    private static final class Written implements WriterCommitMessage {
        private static final long serialVersionUID = 1L;

        /**
         * The number of statements this partition wrote over all its flushes.
         */
        final long mStatements;

        Written(long theStatements) {
            mStatements = theStatements;
        }
    }

    private static final class DrasatorWriterFactory implements DataWriterFactory {
        private static final long serialVersionUID = 1L;

        private final WriteSettings mSettings;

        DrasatorWriterFactory(WriteSettings theSettings) {
            mSettings = theSettings;
        }

        @Override
        public DataWriter<InternalRow> createWriter(int thePartitionId, long theTaskId) {
            // The task id is not used; the partition id names the local output file.
            return new DrasatorDataWriter(mSettings, thePartitionId);
        }
    }

    /**
     * Buffers a partition's rows as CSV (the columns' names as header), maps each full buffer to RDF and writes it.
     */
    static final class DrasatorDataWriter implements DataWriter<InternalRow> {

        private final WriteSettings mSettings;
        private final int mPartition;
        private final String mMapping;
        private final int mBufferSize;
        /**
         * Converts Spark's internal rows into external Rows of the settings' schema, so values
         * print in their usual string forms.
         */
        private final Function1<Object, Object> mToRow;
        private final List<String> mHeader = new ArrayList<>();
        /**
         * Rows waiting to be mapped, each a list of strings in header order; every flush empties
         * it.
         */
        private final List<List<String>> mRows = new ArrayList<>();
        private long mStatements = 0;

        DrasatorDataWriter(WriteSettings theSettings, int thePartition) {
            mSettings = theSettings;
            mPartition = thePartition;
            // The mapping is read once per writer, so each partition's writer reads a mapping file
            // again.
            mMapping = theSettings.mapping();
            mBufferSize = theSettings.bufferSize();
            mToRow = CatalystTypeConverters.createToScalaConverter(theSettings.mSchema);
            Collections.addAll(mHeader, theSettings.mSchema.fieldNames());
        }

        @Override
        public void write(InternalRow theRecord) {
            Row aRow = (Row) mToRow.apply(theRecord);
            List<String> aValues = new ArrayList<>(aRow.length());
            for (int i = 0; i < aRow.length(); i++) {
                // Nulls become empty CSV fields, and other values go through String.valueOf, e.g.
                // the integer 42 becomes "42".
                aValues.add(aRow.isNullAt(i) ? "" : String.valueOf(aRow.get(i)));
            }
            mRows.add(aValues);
            // With the default size, the 10,000th row triggers a flush and the buffer starts again
            // empty.
            if (mRows.size() >= mBufferSize) {
                flush();
            }
        }

        /**
         * The buffered rows as RDF, through the CSV mapping.
         */
        List<Statement> map() {
            StringWriter aCsv = new StringWriter();
            // The header row comes first so the mapping can refer to the columns by name; the
            // default CSV format quotes values that hold commas, quotes or line breaks.
            try (CSVPrinter aPrinter = new CSVPrinter(aCsv, CSVFormat.DEFAULT)) {
                aPrinter.printRecord(mHeader);
                for (List<String> aRow : mRows) {
                    aPrinter.printRecord(aRow);
                }
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            List<Statement> aStatements = new ArrayList<>();
            StatementSource aSource = DelimitedToStatementSource.from(mMapping,
                                                                      new ByteArrayInputStream(aCsv.toString().getBytes(StandardCharsets.UTF_8)),
                                                                      new Properties());
            try (StatementIterator aIter = aSource.statements()) {
                aIter.forEachRemaining(aStatements::add);
            }
            return aStatements;
        }

        private void flush() {
            if (mRows.isEmpty()) {
                return;
            }
            List<Statement> aStatements = map();
            // The buffer is cleared right after mapping and before the write, so the next rows
            // start a fresh CSV even if writing throws.
            mRows.clear();
            Resource[] aContexts = mSettings.contexts();
            if (mSettings.isLocal()) {
                // There is one file per partition id in the JVM's temp directory, e.g. partition 3
                // writes drasator-load-3.nq.
                File aFile = Paths.get(System.getProperty("java.io.tmpdir"), "drasator-load-" + mPartition + ".nq").toFile();
                // The file is appended to only once this writer has counted statements. Its first
                // flush, or any flush while the count is still zero, truncates a file left by an
                // earlier run.
                try (OutputStream aOut = new FileOutputStream(aFile, mStatements > 0)) {
                    List<Statement> aInGraph = new ArrayList<>(aStatements.size());
                    for (Statement aStmt : aStatements) {
                        // With a named graph, every statement is rewritten into it; without one,
                        // each keeps the context the mapping gave it.
                        aInGraph.add(aContexts.length == 0 ? aStmt
                                                           : Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), aContexts[0]));
                    }
                    RDFWriters.write(aOut, RDFFormats.NQUADS, aInGraph);
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                LOGGER.info("Partition {}: {} statements appended to {}", mPartition, aStatements.size(), aFile);
            }
            else {
                try (Connection aConn = mSettings.connect()) {
                    aConn.begin();
                    // Each flush is a separate transaction, so batches already committed stay in
                    // the database if a later one fails.
                    aConn.add().graph(aStatements, aContexts);
                    aConn.commit();
                }
            }
            // Statements are counted only after the write succeeds, and this count decides whether
            // the next local flush appends.
            mStatements += aStatements.size();
        }

        @Override
        public WriterCommitMessage commit() {
            // Writes the last, partly filled buffer; an empty buffer returns without writing
            // anything.
            flush();
            return new Written(mStatements);
        }

        @Override
        public void abort() {
            // Unflushed rows are dropped; batches already flushed are not undone.
            mRows.clear();
        }

        @Override
        public void close() {
            mRows.clear();
        }
    }
}

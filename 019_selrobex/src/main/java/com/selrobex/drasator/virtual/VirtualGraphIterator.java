/*
 * Streams RDF output from a relational source by running one SQL query per R2RML triples map and
 * turning each row into triples. The constructor opens a connection and one reusable statement,
 * imports and join-optimizes the mappings, and queues them. computeNext drains that queue through
 * nextMapping, which runs a mapping's query and builds one subject/predicate/object generator
 * triple per class and per predicate-object pair. For every row, each generator triple is handed
 * to the subclass's computeValue, and a null result is skipped. MaterializationContext holds the
 * current result set's column labels so generators can turn names into indices and JDBC types;
 * close releases the result set, statement and connection.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.virtual.api.JoinConditionOptimizer;
import com.selrobex.drasator.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.base.CharMatcher;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import eu.raltefen.api.mapping.LogicalTable;
import eu.raltefen.api.mapping.MappingFactory;
import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.PredicateMap;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.R2RMLMappingManager;
import eu.raltefen.api.mapping.RefObjectMap;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.Template;
import eu.raltefen.api.mapping.TermMap;
import eu.raltefen.api.mapping.TriplesMap;
import eu.raltefen.api.mapping.impl.sesame.SesameR2RMLMappingManagerFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;

import org.openrdf.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <T> the type iterated
 */
public abstract class VirtualGraphIterator<T> extends CloseableIterator.AbstractCloseableIterator<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphIterator.class);

    /**
     * Shared by every instance; used both to import mappings and to get the factory that builds
     * joined triples maps for reference object maps.
     */
    private static final R2RMLMappingManager MANAGER = new SesameR2RMLMappingManagerFactory().getR2RMLMappingManager();

    /**
     * Dictionary given to the constant generators, including the one for rdf:type.
     */
    private final MappingDictionary mDict;

    private final Connection mConn;
    /**
     * One forward-only, read-only statement runs every mapping's query in turn; under JDBC,
     * executing it again closes the result set it produced before.
     */
    private final Statement mStmt;

    /**
     * Pending mappings: nextMapping removes from the head and appends joined mappings for
     * reference object maps, so those run after the mappings already queued.
     */
    private final Queue<TriplesMap> mMappings;

    /**
     * Generator triples (subject, predicate, object) for the mapping being read; rebuilt by
     * nextMapping and replayed for each row.
     */
    private final List<ValueGenerator[]> mStmts = Lists.newArrayList();
    /**
     * Starts empty, so computeNext has nothing to emit until nextMapping installs an iterator over
     * mStmts.
     */
    private Iterator<ValueGenerator[]> mStmtIt = Collections.emptyIterator();

    private ResultSet mResult;
    /**
     * True while no row is current; together with a null mResult it makes the first computeNext
     * call go straight to nextMapping.
     */
    private boolean mAtEnd = true;

    /**
     * Always yields rdf:type, the predicate of the class triples built from a subject map's
     * classes.
     */
    private final ValueGenerator mTypeGenerator;

    private final MaterializationContext mContext;

    /**
     * The connection is opened before the try, so if any later step throws, the catch can close it
     * before rethrowing and a failed construction leaves it closed.
     */
    VirtualGraphIterator(MappingDictionary theDict, ExtendedVirtualGraph theGraph) throws Exception {
        mDict = theDict;

        mConn = theGraph.connect();

        try {
        mStmt = mConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        mTypeGenerator = new ValueGenerator.ConstantValueGenerator(mDict, DrasatorValueFactory.RDF.TYPE);

        Collection<TriplesMap> aTriplesMaps = MANAGER.importMappings(theGraph.getMappings());

        // Applied to the whole imported collection before queueing, so the queue holds the
        // mappings as the optimizer left them.
        JoinConditionOptimizer.optimizeJoinConditions(aTriplesMaps);

        mMappings = Queues.newArrayDeque(aTriplesMaps);

        mContext = theGraph.getMatCtx(theDict);
        }
        catch (Exception e) {
            // Closing the connection also releases a statement already created on it.
            AutoCloser.closeSuppressedBy(e, mConn);
            throw e;
        }
    }

    /**
     * Closes result set, statement and connection in that order, each in its own try, so a failure
     * is only logged and the later resources are still closed; mResult stays null until the first
     * query runs.
     */
    @Override
    public void close() throws OperatorException {
        try {
            if(mResult != null) {
                mResult.close();
            }
        }
        catch(Exception e) {
            LOGGER.warn("Exception closing result set", e);
        }

        try {
            mStmt.close();
        }
        catch(Exception e) {
            LOGGER.warn("Exception closing statement", e);
        }

        try {
            mConn.close();
        }
        catch(Exception e) {
            LOGGER.warn("Exception closing connection", e);
        }
    }

    /**
     * Move to the next mapping that can produce output
     */
    private boolean nextMapping() throws SQLException {
        // A mapping whose query returns no rows is passed over, and its reference object maps are
        // never turned into joined mappings; false is returned only once the queue is empty.
        while(!mMappings.isEmpty()) {
            TriplesMap aMapping = mMappings.remove();

            String aSQL = mContext.getQueryForMapping(aMapping);

            try {
                // computeNext calls this only after the previous result set is exhausted, so
                // re-executing the shared statement drops no unread rows.
                mResult = mStmt.executeQuery(aSQL);

                mAtEnd = false;
            }
            catch (SQLException ex) {
                // Carries the failing SQL text in the message so the caller can see which mapping
                // broke.
                throw new DrasatorException("Unable to execute query: " + aSQL, ex);
            }

            if (nextResult()) {
                // Must run before the generators are created and used, so column names resolve
                // against this query's labels rather than the previous query's.
                mContext.initResultSet(mResult.getMetaData());
                // start of data for this result set

                // Generate triples for each subject URI
                SubjectMap aSubjectMap = aMapping.getSubjectMap();
                ValueGenerator aSubj = createValueGenerator(aSubjectMap);

                // The list is cleared rather than replaced, because computeNext re-iterates this
                // same object after each row.
                mStmts.clear();

                // Example: a subject map with classes A and B adds two triples per row, subject
                // rdf:type A and subject rdf:type B.
                for (IRI aCls : aSubjectMap.getClasses(IRI.class)) {
                    mStmts.add(new ValueGenerator[]{
                            aSubj,
                            mTypeGenerator,
                            new ValueGenerator.ConstantValueGenerator(mDict, aCls)
                    });
                }

                // Generate the triples for each predicate
                for (PredicateObjectMap aPredicateObjectMap : aMapping.getPredicateObjectMaps()) {
                    for (PredicateMap aPredicateMap : aPredicateObjectMap.getPredicateMaps()) {
                        ValueGenerator aPred = createValueGenerator(aPredicateMap);
                        // One triple per predicate map and object map pair: two predicate maps and
                        // three object maps give six generator triples sharing one subject
                        // generator.
                        for (ObjectMap aObjectMap : aPredicateObjectMap.getObjectMaps()) {
                            ValueGenerator aObj = createValueGenerator(aObjectMap);

                            mStmts.add(new ValueGenerator[]{
                                    aSubj, aPred, aObj
                            });
                        }
                        // For references, we create a new triple map where both the
                        // parent and the child are in the body of the query
                        MappingFactory aFactory = MANAGER.getMappingFactory();
                        // The joined mapping is only queued, not read now, and one is created for
                        // every predicate map, so a pair of predicate maps doubles the queued
                        // mappings for each reference object map.
                        for (RefObjectMap aRefObjectMap : aPredicateObjectMap.getRefObjectMaps()) {
                            LogicalTable aLogicalTable = aFactory.createR2RMLView(aRefObjectMap.getJointQuery());

                            SubjectMap aNewSubjectMap = copyTermMap(aSubjectMap, aFactory, SubjectMap.class);
                            ObjectMap aNewObjectMap = copyTermMap(aRefObjectMap.getParentMap().getSubjectMap(), aFactory, ObjectMap.class);
                            PredicateObjectMap aNewPredicateMap = aFactory.createPredicateObjectMap(aPredicateMap, aNewObjectMap);

                            TriplesMap aNewTriplesMap = aFactory.createTriplesMap(aLogicalTable, aNewSubjectMap, aNewPredicateMap);

                            mMappings.add(aNewTriplesMap);
                        }
                    }
                }

                // The first row is already current, so computeNext applies these triples to it at
                // once.
                mStmtIt = mStmts.iterator();

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Mappings:");

                    mStmts.stream().forEach(v -> LOGGER.debug(Arrays.toString(v)));
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Move to the next result
     */
    private boolean nextResult() throws SQLException {
        // mAtEnd is what computeNext checks to decide whether the current result set still has a
        // row.
        mAtEnd = !mResult.next();

        return !mAtEnd;
    }

    private <T extends TermMap> T copyTermMap(TermMap theSource,
                                              MappingFactory theFactory,
                                              Class<T> theOutputType) {
        // The requested type picks the factory method; any type other than SubjectMap yields an
        // object map.
        boolean isSubject = theOutputType.equals(SubjectMap.class);
        TermMap.TermMapType aType = theSource.getTermMapType();
        // Only the value source (template, column or constant) is carried over; for example, a
        // column-valued source on column ID becomes a column-valued map on ID, and any other term
        // map type raises AssertionError.
        switch (aType) {
            case TEMPLATE_VALUED:
                Template aTemplate = theSource.getTemplate();
                return isSubject
                       ? (T)theFactory.createSubjectMap(aTemplate)
                       : (T)theFactory.createObjectMap(aTemplate);
            case COLUMN_VALUED:
                String aColumn = theSource.getColumn();
                return isSubject
                       ? (T)theFactory.createSubjectMap(aType, aColumn)
                       : (T)theFactory.createObjectMap(aType, aColumn);
            case CONSTANT_VALUED:
                String aConstant = theSource.getConstant();
                return isSubject
                       ? (T)theFactory.createSubjectMap(aType, aConstant)
                       : (T)theFactory.createObjectMap(aType, aConstant);
            default:
                throw new AssertionError("Unrecognized term map type: " + aType);
        }
    }

    private ValueGenerator createValueGenerator(TermMap theTermMap) {
        // The factory reads column indices and types back through the context, so results depend
        // on the result set most recently passed to initResultSet.
        return mContext.mValueGeneratorFactory.createValueGenerator(theTermMap);
    }

    /**
     * The outer loop keeps going while a row is current or nextMapping finds a mapping with rows.
     * Generator triples are tried in order for the current row and the first non-null value is
     * returned; mStmtIt keeps its place, so the next call resumes with the following triple of the
     * same row.
     */
    protected T computeNext() throws OperatorException {
        try {
            while((mResult != null && !mAtEnd) || nextMapping()) {
                while (true) {
                    while (mStmtIt.hasNext()) {
                        ValueGenerator[] aGenerators = mStmtIt.next();

                        T aResult = computeValue(mResult, aGenerators);

                        if (aResult != null) {
                            return aResult;
                        }
                    }

                    // Rewinds the generator triples before advancing the row, so every row sees
                    // all of them; when rows run out, the outer condition asks nextMapping for the
                    // next mapping.
                    mStmtIt = mStmts.iterator();

                    if (!nextResult()) {
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Every failure, including DrasatorException, is rethrown as OperatorException.
            throw new OperatorException(e);
        }

        // Reached only when the queue is empty and the last result set has no more rows.
        return endOfData();
    }

    /**
     * Converts the current values of the result set into its mapped values using the specified mappers
     * @param theResultSet tuples to map
     * @param theGenerators mappers used for translating values
     * @return {@code null} iff <i>any</i> value generator associated in {@code theGenerators} returns null
     */
    protected abstract T computeValue(ResultSet theResultSet, ValueGenerator[] theGenerators) throws SQLException;

    /**
     * A context for retrieving metadata during materialization of SQL.
     * The main constraint is that calls to {@link #initResultSet(ResultSetMetaData)} must be interleaved
     * with calls to this instances methods.
     */
    public static class MaterializationContext {

        /* SQL dialect and metadata */
        private final VegaSqlDialect mDialect;
        /**
         * Built with method references back to this context, so every generator it makes sees
         * whichever result set initResultSet registered last.
         */
        private final ValueGeneratorFactory mValueGeneratorFactory;

        /*
         * Cache of available columns: the options are 1) use the aliased name or
         * 2) use the unqualified name from a single table.
         */
        private final Map<String, Integer> columns = Maps.newHashMap();
        private ResultSetMetaData metadata;

        /**
         * Stripped from both ends of a column name before lookup; '[' means both '[' and ']' are
         * stripped.
         */
        private final char mQuoteChar;

        public MaterializationContext(VegaSqlDialect theDialect, MappingDictionary theDict, Properties theOptions, char theQuoteChar) {
            mDialect = theDialect;
            // percent.encode defaults to true, and any value other than true in any letter case
            // turns it off; base is passed on as given and may be absent.
            mValueGeneratorFactory = new ValueGeneratorFactory(theDialect, theDict, this::getColumnIndex, this::getColumnType,
                    theOptions.getProperty("percent.encode", "true").equalsIgnoreCase("true"),
                    theOptions.getProperty("base"));

            mQuoteChar = theQuoteChar;
        }

        void initResultSet(ResultSetMetaData theMetadata) throws SQLException {
            metadata = theMetadata;
            columns.clear();

            // Keys are upper-cased labels mapped to 1-based JDBC indices; when two columns share a
            // label, the later index wins.
            for(int i = 1; i <= theMetadata.getColumnCount(); i++) {
                columns.put(mDialect.getColumnLabel(theMetadata, i).toUpperCase(), i);
            }
        }

        /**
         * Example: with quote char '"' the name "name" becomes NAME, and with '[' the name [Name]
         * becomes NAME; a name missing from the cache makes unboxing the null lookup throw
         * NullPointerException.
         */
        int getColumnIndex(String theColumn) {
            String aNormalized;
            if(mQuoteChar == '[') {
                aNormalized = CharMatcher.anyOf("[]").trimFrom(theColumn).toUpperCase();
            }
            else {
                aNormalized = CharMatcher.is(mQuoteChar).trimFrom(theColumn).toUpperCase();
            }
            return columns.get(aNormalized);
        }

        /**
         * Uses the same 1-based index as the metadata; the SQLException is rethrown as the
         * unchecked DrasatorException because this method declares no checked exceptions.
         */
        IRI getColumnType(int theColumn) {
            try {
                return R2RMLUtils.mapJDBCType(mDialect.getJdbcType(metadata, theColumn));
            }
            catch (SQLException ex) {
                throw new DrasatorException(ex);
            }
        }

        /**
         * Returns the logical table's query text as stored; the joined mappings built for
         * reference object maps carry their joint query here.
         */
        public String getQueryForMapping(TriplesMap mapping) {
            return mapping.getLogicalTable().getSQLQuery();
        }
    }

}

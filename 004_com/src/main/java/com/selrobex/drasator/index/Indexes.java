package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.base.Function;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.vocabs.RDF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;

/**
 * Utilities for working with {@link Index}
 */
public final class Indexes {

	private Indexes() {
		// Throws even when called through reflection, so this class is never instantiated.
		throw new AssertionError();
	}

	/**
	 * The variable that will be used when we quad select a qualified name
	 */
	private static final int SUBJECT_VAR_NAME = 1;

	/**
	 * The variable that will be used when we quad select a qualified name
	 */
	private static final int PREDICATE_VAR_NAME = SUBJECT_VAR_NAME + 1;

	/**
	 * The variable that will be used when we quad select a qualified name
	 */
	private static final int OBJECT_VAR_NAME = PREDICATE_VAR_NAME + 1;

	/**
	 * Remove all data from the index
	 */
	public static void clear(final IndexConnection theConnection) throws IndexException {


		// The writer's try block ends before commit, so commit only runs once the writer has
		// closed without error.
		theConnection.begin();

		try {
			try (IndexWriter aWriter = theConnection.getWriter()) {
				aWriter.clear();
			}
		}
		catch (IndexException ie) {
			theConnection.rollback();
			throw ie;
		}

		theConnection.commit();
	}

	/**
	 * Remove all data from the index.  
	 *
	 * @param theIndex	the {@link Index} to lose some data from
	 * @throws IndexException	thrown if there are any problems while clearing the index
	 */
	public static void clear(final Index theIndex) throws IndexException {

		try (IndexConnection aConn = theIndex.openConnection()) {

			// Same sequence as the connection overload, except this method opens and closes the
			// connection itself.
			aConn.begin();

			try(IndexWriter aWriter = aConn.getWriter()) {
				aWriter.clear();
			}
			catch (IndexException ie) {
				aConn.rollback();
				throw ie;
			}

			aConn.commit();
		}
	}

	/**
	 * Return the exact size of the index
	 * @param theReader
	 * @return
	 */
	public static long exactSize(final IndexReader theReader) {
		// Sums the per-context counts instead of walking the data, unlike iterationSize.
		return theReader.getContextIndex().sum();
	}

	public static long iterationSize(final IndexReader theReader) {
		// Walks every quad in SPO order, so the cost grows with index size.
		return CloseableIterator.size(theReader.getTernaryIndex(IndexOrder.SPO).iterator());
	}

    public static void removeContext(final IndexConnection theConnection, final Resource theContext) throws IndexException {
        try (IndexWriter aWriter = theConnection.getWriter()) {
            removeContext(aWriter, theContext);
        }

    }

	public static void removeContext(final IndexWriter theWriter, final Resource theContext) throws IndexException {
		// Matches every quad in theContext, whatever its subject, predicate or object. A null
		// context maps to -1, the default graph.
		try (IndexReader aReader = theWriter.getReader();
			 CloseableIterator<Quad> it = find(aReader, null, null, null, theContext)) {
			IndexUpdaters.update(theWriter.remove(), it);
		}
	}

	/**
	 * Return a CloseableIterator over the triples in the given index.
	 *
	 * @param theReader the reader to read data from
	 * @return          a {@link CloseableIterator} over the triples/quads in the given index
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theReader) {
		// Contexts.ALL maps to -2, so statements from all graphs are returned.
		return statements(theReader, null, null, null, Contexts.ALL, true);
	}

	/**
	 * Return a {@link CloseableIterator} over the data provided in the given {@code theQuads} {@link CloseableIterator}.
	 *
	 * @param theDict
	 * @param theQuads
	 * @return
	 */
	public static CloseableIterator<Statement> statements(final MappingDictionary theDict, final CloseableIterator<Quad> theQuads) {
		return statements(theDict, theQuads, true);
	}

	/**
	 * Return a {@link CloseableIterator} over the data provided in the given {@code theQuads} {@link CloseableIterator}.
	 *
	 * @param theDict
	 * @param theQuads
	 * @param theUseCache
	 * @return
	 */
	public static CloseableIterator<Statement> statements(final MappingDictionary theDict, final CloseableIterator<Quad> theQuads, 
		final boolean theUseCache) {
		return CloseableIterator.transform(theQuads, Mappings.toStatements(theDict, theUseCache));
	}

	/**
	 * Find a {@link CloseableIterator} over the quads with the given {@code subject, predicate, object}.
	 *
	 * @param theConn
	 * @param theSubj
	 * @param thePred
	 * @param theObj
	 * @param theContext
	 * @return
	 */
	public static CloseableIterator<Quad> find(final IndexConnection theConn, final long theSubj, final long thePred, final long theObj, final long... theContext) {
		final IndexReader aReader = theConn.getReader();

		try {
			return CloseableIterator.toCloseable(CloseableIterator.toList(find(aReader, theSubj, thePred, theObj, theContext)).iterator());
		} finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * Return {@code true} if and only if there exists some combination in {@code theIndex} of the given values.
	 *
	 * @param theIndex
	 * @param theSubj
	 * @param thePred
	 * @param theObj
	 * @param theContext
	 * @return
	 */
	public static boolean ask(final IndexReader theIndex, final long theSubj, final long thePred, final long theObj, final long... theContext) {
		try (CloseableIterator<Quad> i = find(theIndex, theSubj, thePred, theObj, theContext)) {
			// Only the first match is needed, and the iterator is closed on return.
			return i.hasNext();
		}
	}

	/**
	 * Return a {@link CloseableIterator} over the {@link Quad}s in the given index matching the given combination.
	 *
	 * @param theIndex
	 * @param theSubj
	 * @param thePred
	 * @param theObj
	 * @param theContext
	 * @return
	 */
	public static CloseableIterator<Quad> find(final IndexReader theIndex, final long theSubj, final long thePred, final long theObj,
			final long... theContext) {

		final QueryTerm s = createVar(SUBJECT_VAR_NAME, theSubj);
		final QueryTerm p = createVar(PREDICATE_VAR_NAME, thePred);
		final QueryTerm o = createVar(OBJECT_VAR_NAME, theObj);

		return find(theIndex, s, p, o, theContext);
	}

	private static QueryTerm createVar(final int theName, final long theID) {
		// ID 0 means unbound and becomes a variable. Any other ID becomes a constant whose index
		// is theID, which is what the iterator builder binds on.
		final Value aValue = (theID == 0) ? null : RDF.VALUE;
		return (aValue == null) ? Expressions.variable(theName) : Expressions.constant(aValue, theID);
	}

	/**
	 * Return a {@link CloseableIterator} over the {@link Quad}s in the given index matching the given combination.
	 *
	 * @param theIndex
	 * @param theSubj
	 * @param thePred
	 * @param theObj
	 * @param theContext
	 * @return
	 */
	public static CloseableIterator<Quad> find(final IndexReader theIndex, final Resource theSubj, final IRI thePred, final Value theObj,
			final Resource theContext) {

		final MappingDictionary aDict = theIndex.getMappings();
		// A null context maps to -1, so only the default graph is searched. Pass Contexts.ALL to
		// search every graph.
		long c = mapValue(theContext, aDict, -1);


		return find(theIndex, theSubj, thePred, theObj, c);
	}

	/**
	 * Return a {@link CloseableIterator} over the {@link Quad}s in the given index matching the given combination.
	 *
	 * @param theIndex
	 * @param theSubj
	 * @param thePred
	 * @param theObj
	 * @param theContexts
	 * @return
	 */
	public static CloseableIterator<Quad> find(final IndexReader theIndex, final Resource theSubj, final IRI thePred, final Value theObj,
			final long... theContexts) {

		final MappingDictionary aDict = theIndex.getMappings();

		QueryTerm s = createVar(SUBJECT_VAR_NAME, theSubj, aDict, 0L);
		QueryTerm p = createVar(PREDICATE_VAR_NAME, thePred, aDict, 0L);
		QueryTerm o = createVar(OBJECT_VAR_NAME, theObj, aDict, 0L);

		return find(theIndex, s, p, o, theContexts);
	}


	/**
	 * Return a {@link CloseableIterator} over all {@link Statement}s matching the given statement pattern.
	 *
	 * @param theIndex
	 * @param theSubj
	 * @param thePred
	 * @param theObj
	 * @param theContext
	 * @return
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theIndex,
														 final Resource theSubj,
														 final IRI thePred,
														 final Value theObj,
														 final Resource theContext) {
		return statements(theIndex, theSubj, thePred, theObj, theContext, true);
	}

	/**
	 * Return a {@link CloseableIterator} over all {@link Statement}s matching the given statement pattern.
	 *
	 * @param theIndex
	 * @param theSubj
	 * @param thePred
	 * @param theObj
	 * @param theContext
	 * @param theUseCache
	 * @return
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theIndex,
														 final Resource theSubj,
														 final IRI thePred,
														 final Value theObj,
														 final Resource theContext,
														 final boolean theUseCache) {

		final MappingDictionary aDict = theIndex.getMappings();
		long c = mapValue(theContext, aDict, -1);

		return statements(theIndex, theSubj, thePred, theObj, new long[] {c}, theUseCache);
	}

	/**
	 * Return a {@link CloseableIterator} over all {@link Statement}s matching the given statement pattern.
	 *
	 * @param theIndex
	 * @param theSubj
	 * @param thePred
	 * @param theObj
	 * @param theContexts
	 * @return
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theIndex,
														 final Resource theSubj,
														 final IRI thePred,
														 final Value theObj,
														 final long[] theContexts) {
		return statements(theIndex, theSubj, thePred, theObj, theContexts, true);
	}

	/**
	 * Return a {@link CloseableIterator} over all {@link Statement}s matching the given statement pattern.
	 *
	 * @param theIndex
	 * @param theSubj
	 * @param thePred
	 * @param theObj
	 * @param theContexts
	 * @param theUseCache
	 * @return
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theIndex,
														 final Resource theSubj,
														 final IRI thePred,
														 final Value theObj,
														 final long[] theContexts,
														 final boolean theUseCache) {

		final MappingDictionary aDict = theIndex.getMappings();

		QueryTerm s = createVar(SUBJECT_VAR_NAME, theSubj, aDict, 0L);
		QueryTerm p = createVar(PREDICATE_VAR_NAME, thePred, aDict, 0L);
		QueryTerm o = createVar(OBJECT_VAR_NAME, theObj, aDict, 0L);

		// The quad iterator is converted lazily, so the dictionary must stay usable while the
		// result is read.
		return statements(aDict, find(theIndex, s, p, o, theContexts), theUseCache);
	}

	/**
	 * Create a new variable using the given {@code theName} and {@code theDict} to map the potentially null {@code theValue} and
	 * the given {@code theDefaultID}.
	 *
	 * @param theName
	 * @param theValue
	 * @param theDict
	 * @param theDefaultID
	 * @return
	 */
	private static QueryTerm createVar(final int theName, final Value theValue, final MappingDictionary theDict, final long theDefaultID) {
            // A null value becomes an unbound variable, so theDefaultID only reaches mapValue for
            // non-null values.
            return (theValue == null) ? Expressions.variable(theName) : Expressions.constant(theValue, mapValue(theValue, theDict, theDefaultID));
	}

	/**
	 * Context IDs: null gives theDefaultID, DEFAULT gives -1, NAMED gives 0, ALL gives -2, and
	 * anything else gives its dictionary ID. A null context passed with a default of -1 therefore
	 * reads only the default graph.
	 */
	private static long mapValue(final Value theValue, final MappingDictionary theDict, final long theDefaultID) {
		return (theValue == null) ? theDefaultID
				          : theValue.equals(Contexts.DEFAULT) ? -1
						  : theValue.equals(Contexts.NAMED) ? 0
						  : theValue.equals(Contexts.ALL) ? -2
						  : theDict.getID(theValue);
	}


	public static boolean multipleContexts(final IndexReader theIndexReader) {
		ContextIndex ctxIdx = theIndexReader.getContextIndex();
		// Returns false when the reader has no context index.
		return ctxIdx != null && !ctxIdx.hasSingleContext();
	}

	/**
	 * Resolves already-built terms and context IDs to a quad iterator. The plan layer picks an
	 * index order, and the builder binds each position by its term's index.
	 */
	public static SkippingIterator<Quad> find(final IndexReader theIndexReader, final QueryTerm s, final QueryTerm p, final QueryTerm o, final long[] c) {

		// an index of -3 marks a term that can never match
		if (s.getIndex() == -3L ||
		    p.getIndex() == -3L ||
		    o.getIndex() == -3L ||
		    invalidGraphs(c)) {
			return SkippingIterators.emptyIterator();
		}

		PlanVarInfo aVars = PlanVarInfo.builder().addToProjection(s.getName()).addToProjection(p.getName()).addToProjection(o.getName()).build();

		// The last argument tells the planner whether the index holds a single context. That is
		// true when there is no context index at all.
		IndexOrder aOrder = PlanUtil.selectOrder(theIndexReader.getOrders(), s, p, o, null, toActiveGraph(c), SortType.UNSORTED,
												 aVars, !multipleContexts(theIndexReader)).getIndexOrder();

		return IteratorBuilder.create(theIndexReader, aOrder)
				.first(s.getIndex()).second(p.getIndex()).third(o.getIndex())
				.contexts(c).iterator();
	}

	/**
	 * Returns true when every entry is -3, and also for an empty array, so an empty context list
	 * matches nothing.
	 */
	private static boolean invalidGraphs(final long[] theGraphs) {
		for(long aCxt : theGraphs) {
			if (aCxt != -3L) return false;
		}

		return true;
	}

	private static ScopedDataset toActiveGraph(final long[] theGraphs) {
		// These are identity checks against the ID arrays. An array with the same contents but a
		// different instance falls through to the last branch.
		if(theGraphs == ID.ALL_GRAPHS) {
			return new ScopedDataset(QueryDataset.ALL, QueryDataset.Scope.Default);
		} else if(theGraphs == ID.NO_CONTEXT_GRAPHS) {
			return new ScopedDataset(QueryDataset.DEFAULT, QueryDataset.Scope.Default);
		} else if(theGraphs == ID.ALL_NAMED_GRAPHS) {
			return new ScopedDataset(QueryDataset.ALL, QueryDataset.Scope.Named);
		}
		else {
			// Any other context list is planned as a named-graph scope. This only affects which
			// index order is chosen; the actual contexts are still passed to the builder.
			return new ScopedDataset(QueryDataset.builder().namedGraphs(Values.iri("urn:a")).build(), QueryDataset.Scope.Named);
		}
	}

    public static boolean contains(final IndexReader theIndex, final Statement theStatement) {
		// The statement's own context is used, and a null context searches only the default graph.
		try (CloseableIterator<Quad> aCloseableIterator = Indexes.find(theIndex, theStatement.subject(), theStatement.predicate(), theStatement.object(), theStatement.context());) {
			return aCloseableIterator.hasNext();
        }
    }

	public static boolean contains(final IndexReader theIndexReader,
								   final QueryTerm s,
								   final QueryTerm p,
								   final QueryTerm o,
								   final long[] c) {
		try (CloseableIterator<Quad> aIter = find(theIndexReader, s, p, o, c)) {
			return aIter.hasNext();
		}
	}

    public static void add(final IndexWriter theIndex, final RDFFormat theFormat, final InputStream theStream) throws IOException, IndexException {
        add(theIndex, theFormat, theStream, null);
    }

    public static void add(final IndexWriter theIndex, final RDFFormat theFormat, final InputStream theStream, final Resource theContext) throws IOException, IndexException {
		add(theIndex, theFormat, theStream, theContext, ParserConfigs.strict());
	}

	public static void add(final IndexWriter theIndex, final RDFFormat theFormat, final InputStream theStream, final Resource theContext,
						   final Options theConfig) throws IOException, IndexException {

		StatementSource aSource = StreamStatementSources.oneTime(theConfig).create(theFormat, theStream, theContext);
		add(theIndex, aSource);
	}

	public static void add(final IndexConnection theConn, final StatementSource theStmtSource) throws IndexException {
		try (IndexWriter aWriter = theConn.getWriter()) {
		   add(aWriter, theStmtSource);
		}
	}

	public static void add(final IndexWriter theIndex, final StatementSource theStmtSource) throws IndexException {
		theIndex.add(theStmtSource);
	}

	public static void add(final IndexWriter theIndex, final Iterable<Statement> theGraph) throws IndexException {
		add(theIndex, new MemoryStatementSource(theGraph));
	}

	public static void remove(final IndexWriter theIndex, final StatementSource theStmtSource) throws IndexException {
		theIndex.remove(theStmtSource);
	}

	public static void remove(final IndexWriter theIndex, final Iterable<Statement> theGraph) throws IndexException {
		remove(theIndex, new MemoryStatementSource(theGraph));
	}

	public static void remove(final IndexConnection theConn, final StatementSource theStmtSource) throws IndexException {
		// The writer closes before commit. An exception from remove skips the commit.
		theConn.begin();
		try(IndexWriter aWriter = theConn.getWriter()) {
			remove(aWriter, theStmtSource);
		}
		theConn.commit();
	}

	public static void remove(final IndexConnection theConn, final Resource theSubj,
							  final IRI thePred, final Value theObj, final Resource theContext) throws IndexException {
			// Resources close in reverse order: writer, then iterator, then reader.
			try (IndexReader aReader = theConn.getReader(); CloseableIterator<Quad> aQuads = Indexes.find(aReader, theSubj, thePred, theObj, theContext);
				 IndexWriter aWriter = theConn.getWriter()) {
				IndexUpdaters.update(aWriter.remove(), aQuads);
			}
	}

	public static void add(final Index theSource, final Set<Statement> theGraph) throws IndexException {
		try (IndexConnection aConn = theSource.openConnection()) {
			// The graph is added and committed in a single transaction on a connection opened and
			// closed here.
			aConn.begin();

			try (IndexWriter aWriter = aConn.getWriter();){
				add(aWriter, theGraph);
			}

			aConn.commit();
		}
	}

	public static void add(final Index theIndex, final RDFFormat theFormat,
						   final InputStream theStream) throws IOException, IndexException {
		add(theIndex, theFormat, theStream, ParserConfigs.strict());
	}

	public static void add(final Index theIndex, final RDFFormat theFormat,
						   final InputStream theStream, final Options theConfig) throws IOException, IndexException {
		try (IndexConnection aConn = theIndex.openConnection()) {
			// The stream is parsed with the given config in a single transaction. A null context
			// is passed, so no context is forced onto the parsed statements.
			aConn.begin();

			try (IndexWriter aWriter = aConn.getWriter()) {
				add(aWriter, theFormat, theStream, null, theConfig);
			}

			aConn.commit();
		}
	}

	public static void add(final Index theIndex, final File theFile)
		    throws IOException, IndexException {
		add(theIndex, theFile, null);
	}

	public static void add(final Index theIndex, final File theFile, final Resource theContext)
		    throws IOException, IndexException {
		try (IndexConnection aConn = theIndex.openConnection();
			 InputStream aStream = Files.newInputStream(theFile.toPath())) {
			// The format is chosen from the file name, and TRIG is used when it cannot be
			// determined.
			RDFFormat aFormat = RDFFormats.forFile(theFile.toPath()).orElse(RDFFormats.TRIG);

			aConn.begin();

			try (IndexWriter aWriter = aConn.getWriter()) {
				add(aWriter, aFormat, aStream, theContext);
			}

			aConn.commit();
		}
	}

	/**
	 * Every statement is mapped and passed on before finish runs. If anything fails, finish is
	 * skipped.
	 */
	public static void update(final IndexUpdater<Quad> aUpdater, final StatementSource theSource, final Function<Statement, Quad> theMapper)
			throws IndexException {
		try {
			try (StatementIterator aStmtIter = theSource.statements()) {
				while (aStmtIter.hasNext()) {
					Statement aStmt = aStmtIter.next();

					aUpdater.value(theMapper.apply(aStmt));
				}

				aUpdater.finish();
			}
		}
		catch (Exception ex) {
			throw new IndexException(ex);
		}
	}

    public static <V> void setOption(final Index theIdx, final MetaProperty<V> theProperty, final V theValue) throws IndexException {
        // The property is set on the result of copy(), and the change takes effect only through
        // updateMetadata.
        Metadata aIdxMeta = theIdx.getOptions().copy();

        aIdxMeta.set(theProperty, theValue);

        theIdx.updateMetadata(aIdxMeta);
    }
}

/*
 * Static helpers over an index's readers, writers and connections: pattern lookups, containment
 * checks, size counts, bulk adding and removal, context removal, clearing and metadata updates.
 * Lookups given RDF values turn each term into a long ID through the reader's MappingDictionary,
 * wrap the IDs as QueryTerms, let PlanUtil pick an IndexOrder and build a SkippingIterator of
 * quads through IteratorBuilder. The Statement variants map those quads back to statements with
 * Mappings.toStatements. Loading paths parse a string, file, path or stream into a StatementSource
 * and pass it to an IndexWriter. The Index-level add and clear overloads wrap this in one
 * connection with begin, commit and rollback, while the writer-level ones open no transaction of
 * their own.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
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

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public final class Indexes {

	/**
	 * Projection names for the three positions in find; they differ so the subject, predicate and
	 * object terms stay separate variables in the plan.
	 */
	private static final int SUBJECT_VAR_NAME = 1;

	private static final int PREDICATE_VAR_NAME = 2;

	private static final int OBJECT_VAR_NAME = 3;

	/**
	 * Throwing here blocks instantiation even through reflection, so the class is only a holder of
	 * static methods.
	 */
	private Indexes() {
		throw new AssertionError();
	}

	/**
	 * Clear out the underlying index.
	 *
	 * @param theConnection the connection to clear
	 * @throws IndexException
	 */
	public static void clear(final IndexConnection theConnection) throws IndexException {
		// The transaction is begun on the caller's connection; the connection itself is not closed
		// here and stays with the caller.
		theConnection.begin();
		try {
			try (final IndexWriter aWriter = theConnection.getWriter())
			{
				aWriter.clear();
			}
		}
		catch (final IndexException ie) {
			// Only an IndexException from clearing or closing the writer triggers the rollback;
			// the exception is rethrown after it, so commit is reached only on success.
			theConnection.rollback();
			throw ie;
		}
		theConnection.commit();
	}

	/**
	 * Clear out the underlying index.
	 *
	 * @param theIndex the index to clear
	 * @throws IndexException
	 */
	public static void clear(final Index theIndex) throws IndexException {
		// Unlike the overload above, the connection is opened here and closed by
		// try-with-resources, after either the commit or the rethrow.
		try (final IndexConnection aConn = theIndex.openConnection()) {
			aConn.begin();
			try (final IndexWriter aWriter = aConn.getWriter())
			{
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
	 * Gets the exact size of this index
	 *
	 * @param theReader
	 * @return
	 */
	public static long exactSize(final IndexReader theReader) {
		// Takes the total from the context index's per-context counts rather than walking any
		// tuples, so it is cheaper than iterationSize.
		return theReader.getContextIndex().sum();
	}

	/**
	 * Returns the size of this index, computed by iterating over the SPO index.
	 *
	 * @param theReader
	 * @return
	 */
	public static long iterationSize(final IndexReader theReader) {
		// Counts by walking every entry of the SPO ternary index; the cost grows with the number
		// of tuples.
		return CloseableIterator.size(theReader.getTernaryIndex(IndexOrder.SPO).iterator());
	}

	/**
	 * Removes all of the tuples in the named graph {@code theContext}.
	 *
	 * @param theConnection
	 * @param theContext
	 * @throws IndexException
	 */
	public static void removeContext(final IndexConnection theConnection, final Resource theContext) throws IndexException {
		// Opens no transaction, so begin and commit are left to whoever holds the connection.
		try (final IndexWriter aWriter = theConnection.getWriter()) {
			removeContext(aWriter, theContext);
		}
	}

	/**
	 * Removes all of the tuples in the named graph {@code theContext}.
	 *
	 * @param theWriter
	 * @param theContext
	 * @throws IndexException
	 */
	public static void removeContext(final IndexWriter theWriter, final Resource theContext) throws IndexException {
		// Reads through the writer's own reader; the null subject, predicate and object become
		// unbound variables, so every quad in theContext matches and is streamed into the writer's
		// remove updater.
		try (final IndexReader aReader = theWriter.getReader()) {
			try(final CloseableIterator<Quad> it = find(new DummyCancellationPoint(), aReader, (Resource) null, null, null, theContext)) {
				IndexUpdaters.update(theWriter.remove(), it);
			}
		}
	}

	/**
	 * Returns an iterator over all tuples in the index in any graph.  The order of the tuples is undefined ({@link IndexOrder}).
	 *
	 * @param theReader
	 * @return
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theReader) {
		// Contexts.LOCAL maps to -2 in mapValue, so this walks every graph the index holds, not
		// just the default graph.
		return statements(theReader, null, null, null, Contexts.LOCAL);
	}

	public static CloseableIterator<Statement> statements(final MappingDictionary theDict, final CloseableIterator<Quad> theQuads) {
		return statements(theDict, theQuads, true);
	}

	public static CloseableIterator<Statement> statements(final MappingDictionary theDict, final CloseableIterator<Quad> theQuads, boolean theUseCache) {
		// theUseCache is handed to Mappings.toStatements, which turns each quad's IDs back into
		// values lazily as the iterator advances.
		return CloseableIterator.transform(theQuads, Mappings.toStatements(theDict, theUseCache));
	}

	/**
	 * The results are drained into a list before the reader is closed in the finally block, so the
	 * returned iterator no longer needs the reader but holds every match in memory.
	 */
	public static CloseableIterator<Quad> find(CancellationPoint theCancellationPoint, IndexConnection theConn, long theSubj, long thePred, long theObj, long... theContext) {
		IndexReader aReader = theConn.getReader();
		try {
			return CloseableIterator.toCloseable(CloseableIterator.toList(find(theCancellationPoint, aReader, theSubj, thePred, theObj, theContext)).iterator());
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * True as soon as one quad matches; an ID of 0 in any position acts as a wildcard, so ask(r,
	 * 0, 0, 0, c) asks whether context c holds anything.
	 */
	public static boolean ask(IndexReader theIndex, long theSubj, long thePred, long theObj, long... theContext) {
		try(final CloseableIterator<Quad> i = find(new DummyCancellationPoint(), theIndex, theSubj, thePred, theObj, theContext)) {
			return i.hasNext();
		}
	}

	public static CloseableIterator<Quad> find(IndexReader theIndex, long theSubj, long thePred, long theObj, long... theContext) {
		return find(new DummyCancellationPoint(), theIndex, theSubj, thePred, theObj, theContext);
	}

	public static CloseableIterator<Quad> find(CancellationPoint theCancellationPoint, IndexReader theIndex, long theSubj, long thePred, long theObj, long... theContext) {
		QueryTerm s = createVar(SUBJECT_VAR_NAME, theSubj);
		QueryTerm p = createVar(PREDICATE_VAR_NAME, thePred);
		QueryTerm o = createVar(OBJECT_VAR_NAME, theObj);
		return find(theCancellationPoint, theIndex, s, p, o, theContext);
	}

	/**
	 * An ID of 0 means unbound and yields a variable; any other ID yields a constant whose index
	 * is theID, while its Value is always RDF.VALUE as noted below.
	 */
	private static QueryTerm createVar(int theName, long theID) {
		Value aValue = theID == 0L ? null : RDF.VALUE; // pick any Value object, preferably one that does not require instantiation.
		return aValue == null ? Expressions.variable(theName) : Expressions.constant(aValue, theID);
	}

    public static CloseableIterator<Quad> find(CancellationPoint theCancellationPoint, IndexReader theIndex, Resource theSubj, IRI thePred, Value theObj, Resource theContext) {
        // A null context maps to -1, the default graph, through mapValue's theDefault.
        MappingDictionary aDict = theIndex.getMappings();
        long c = mapValue(theContext, aDict, -1L);
        return find(theCancellationPoint, theIndex, theSubj, thePred, theObj, c);
    }

	public static CloseableIterator<Quad> find(CancellationPoint theCancellationPoint, IndexReader theIndex, Resource theSubj, IRI thePred, Value theObj, long... theContexts) {
		MappingDictionary aDict = theIndex.getMappings();
		// Null terms become variables and non-null ones are looked up in the dictionary; the 0L
		// default passed here is only returned by mapValue for a null value, which never reaches
		// it on this path.
		QueryTerm s = createVar(SUBJECT_VAR_NAME, theSubj, aDict, 0L);
		QueryTerm p = createVar(PREDICATE_VAR_NAME, thePred, aDict, 0L);
		QueryTerm o = createVar(OBJECT_VAR_NAME, theObj, aDict, 0L);
		return find(theCancellationPoint, theIndex, s, p, o, theContexts);
	}

	public static CloseableIterator<Quad> find(IndexReader theIndex, Resource theSubj, IRI thePred, Value theObj, Resource theContext) {
		return find(new DummyCancellationPoint(), theIndex, theSubj, thePred, theObj, theContext);
	}

	public static CloseableIterator<Quad> find(IndexReader theIndex, Resource theSubj, IRI thePred, Value theObj, long... theContexts) {
		return find(new DummyCancellationPoint(), theIndex, theSubj, thePred, theObj, theContexts);
	}

	public static CloseableIterator<Statement> statements(IndexReader theIndex, Resource theSubj, IRI thePred, Value theObj, Resource theContext) {
		return statements(theIndex, theSubj, thePred, theObj, theContext, true);
	}

	/**
	 * The single context is wrapped in a one-element array, so a null context again means the
	 * default graph (-1).
	 */
	public static CloseableIterator<Statement> statements(IndexReader theIndex, Resource theSubj, IRI thePred, Value theObj, Resource theContext, boolean theUseCache) {
		MappingDictionary aDict = theIndex.getMappings();
		long c = mapValue(theContext, aDict, -1L);
		return statements(theIndex, theSubj, thePred, theObj, new long[] { c }, theUseCache);
	}

	public static CloseableIterator<Statement> statements(IndexReader theIndex, Resource theSubj, IRI thePred, Value theObj, long[] theContexts) {
		return statements(theIndex, theSubj, thePred, theObj, theContexts, true);
	}

	public static CloseableIterator<Statement> statements(IndexReader theIndex, Resource theSubj, IRI thePred, Value theObj, long[] theContexts, boolean theUseCache) {
		MappingDictionary aDict = theIndex.getMappings();
		QueryTerm s = createVar(SUBJECT_VAR_NAME, theSubj, aDict, 0L);
		QueryTerm p = createVar(PREDICATE_VAR_NAME, thePred, aDict, 0L);
		QueryTerm o = createVar(OBJECT_VAR_NAME, theObj, aDict, 0L);
		// The same dictionary that encoded the terms decodes the resulting quads, so IDs and
		// values match both ways.
		return statements(aDict, find(new DummyCancellationPoint(), theIndex, s, p, o, theContexts), theUseCache);
	}

	/**
	 * Only non-null values are mapped, so theDefault matters just to callers of mapValue that may
	 * pass null.
	 */
	private static QueryTerm createVar(int theName, Value theValue, MappingDictionary theDict, long theDefault) {
		return theValue == null ? Expressions.variable(theName) : Expressions.constant(theValue, mapValue(theValue, theDict, theDefault));
	}

	/**
	 * Sentinel IDs for the special contexts are DEFAULT to -1, NAMED to 0 and LOCAL (and ALL) to -2; any
	 * other value goes through the dictionary. A null value yields theDefault, which callers pass
	 * as -1 for contexts, so a null context means the default graph, not all graphs.
	 */
	private static long mapValue(Value theValue, MappingDictionary theDict, long theDefault) {
		if (theValue == null) {
			return theDefault;
		}
		else if (theValue.equals(Contexts.DEFAULT)) {
			return -1L;
		}
		else if (theValue.equals(Contexts.NAMED)) {
			return 0L;
		}
		else if (theValue.equals(Contexts.LOCAL) || theValue.equals(Contexts.ALL)) {
			// the index holds the local graphs: all of its graphs are all graphs
			return -2L;
		}
		else {
			return theDict.getID(theValue);
		}
	}

	/**
	 * Returns true if the index <b>may</b> have multiple contexts.
	 *
	 * @param theIndexReader
	 * @return
	 */
	public static boolean multipleContexts(final IndexReader theIndexReader) {
		final ContextIndex ctxIdx = theIndexReader.getContextIndex();
		return ctxIdx != null && !ctxIdx.hasSingleContext();
	}


	public static SkippingIterator<Quad> find(final CancellationPoint theCancellationPoint, final IndexReader theIndexReader, final QueryTerm s, final QueryTerm p, final QueryTerm o, final long[] c) {
		// An index of -3 in any term, or a context array holding only -3 entries, yields an empty
		// iterator without touching the index; an empty context array also counts as invalid,
		// because the loop in invalidGraphs never runs and it returns true.
		if (s.getIndex() == -3L || p.getIndex() == -3L || o.getIndex() == -3L || invalidGraphs(c)) {
			return SkippingIterators.emptyIterator();
		}

		// All three positions are projected so the order chosen must supply every one of them.
		PlanVarInfo aVars = PlanVarInfo.builder().addToProjection(s.getName())
									 .addToProjection(p.getName())
									 .addToProjection(o.getName())
									 .build();

		// The final flag is true when the index has no context index or a single context;
		// multipleContexts only says the index may hold several.
		IndexOrder aOrder = PlanUtil.selectOrder(theIndexReader.getOrders(),
												 s,
												 p,
												 o,
												 null, // graphs are always active in index find() calls
												 toActiveGraph(c),
												 SortType.UNSORTED, // we get this option for free already. we don't do extra work if we don't have to.
												 aVars,
												 !multipleContexts(theIndexReader)
												).getIndexOrder();

		// The IDs are passed in subject, predicate, object order with the chosen order, and a 0 or
		// variable index leaves that position open during iteration.
		return IteratorBuilder.create(theIndexReader, aOrder, theCancellationPoint)
							  .first(s.getIndex())
				              .second(p.getIndex())
				              .third(o.getIndex())
				              .contexts(c)
				              .iterator();
	}

	/**
	 * Example: {-3, -3} returns true, while {-3, 5} returns false at 5.
	 */
	private static boolean invalidGraphs(long[] theGraphs) {
		for (long aCxt : theGraphs) {
			if (aCxt != -3L) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The checks use reference equality, so only the very array instances from ID match the first
	 * three branches; an array with equal contents but a different identity falls to the last
	 * branch.
	 */
	private static ScopedDataset toActiveGraph(final long[] theGraphs) {
		if (theGraphs == ID.ALL_GRAPHS) {
			return new ScopedDataset(QueryDataset.ALL_LOCAL, QueryDataset.Scope.Default);
		}
		else if (theGraphs == ID.NO_CONTEXT_GRAPHS) {
			return new ScopedDataset(QueryDataset.DEFAULT, QueryDataset.Scope.Default);
		}
		else if (theGraphs == ID.ALL_NAMED_GRAPHS) {
			return new ScopedDataset(QueryDataset.ALL_LOCAL, QueryDataset.Scope.Named);
		}
		else {
			// For any specific graph list a named-scope dataset with one fixed IRI is built; it is
			// passed to order selection only, and the actual context IDs reach the iterator
			// through contexts(c).
			return new ScopedDataset(QueryDataset.builder().namedGraphs(Values.iri("urn:a")).build(), QueryDataset.Scope.Named);
		}
	}

	/**
	 * The statement's context goes through mapValue, so a statement with a null context is looked
	 * up only in the default graph.
	 */
	public static boolean contains(IndexReader theIndex, Statement theStatement) {
		try(final CloseableIterator<Quad> aCloseableIterator = find(new DummyCancellationPoint(),
				theIndex,
				theStatement.subject(),
				theStatement.predicate(),
				theStatement.object(),
				theStatement.context())) {

			return aCloseableIterator.hasNext();
		}
	}

	/**
	 * The iterator is closed by try-with-resources once hasNext answers, so no tuples past the
	 * first are read.
	 */
	public static boolean contains(final IndexReader theIndexReader, final QueryTerm s, final QueryTerm p, final QueryTerm o, final long[] c) {
		try(final SkippingIterator<Quad> iter = find(new DummyCancellationPoint(), theIndexReader, s, p, o, c)) {
			return iter.hasNext();
		}
	}

	private static void add(IndexWriter theIndex, RDFFormat theFormat, InputStream theStream) throws IOException, IndexException {
		add(theIndex, theFormat, theStream, null);
	}

	/**
	 * The string is encoded as UTF-8 by toStream before parsing, and the statements go into
	 * theContext.
	 */
	public static void add(IndexWriter theIndex, RDFFormat theFormat, String theInput, Resource theContext) throws IOException, IndexException {
		add(theIndex, theFormat, toStream(theInput), theContext);
	}

	/**
	 * Parsing uses the strict parser configuration unless a caller supplies its own Options.
	 */
	private static void add(IndexWriter theIndex, RDFFormat theFormat, InputStream theStream, Resource theContext) throws IOException, IndexException {
		add(theIndex, theFormat, theStream, theContext, ParserConfigs.strict());
	}

	private static void add(IndexWriter theIndex, RDFFormat theFormat, InputStream theStream, Resource theContext, Options theConfig) throws IOException, IndexException {
		// The one-time source reads theStream as it goes, so the stream must stay open until the
		// add has finished.
		add(theIndex, StreamStatementSources
				.oneTime(theConfig)
				.create(theFormat, theStream, theContext));
	}

	public static void add(IndexConnection theConn, StatementSource theStmtSource) throws IndexException {
		// The writer is closed afterwards but no transaction is begun or committed here.
		try (final IndexWriter aWriter = theConn.getWriter()) {
			add(aWriter, theStmtSource);
		}
	}

	/**
	 * Adds the statements from {@code theStmtSource} to the index.  This is not a transactional operation, and the source is not closed.
	 * @param theIndex
	 * @param theStmtSource
	 * @throws IndexException
	 */
	public static void add(IndexWriter theIndex, final StatementSource theStmtSource) throws IndexException {
		theIndex.add(theStmtSource);
	}

	public static void add(IndexWriter theIndex, Iterable<Statement> theGraph) throws IndexException {
		// Any Iterable is wrapped as an in-memory source so the writer sees the same
		// StatementSource path as parsed input.
		add(theIndex, new MemoryStatementSource(theGraph));
	}

	/**
	 * Removes the statements from {@code theStmtSource} from the index.  This is not a transactional operation, and the source is not closed.
	 * @param theIndex
	 * @param theStmtSource
	 * @throws IndexException
	 */
	public static void remove(IndexWriter theIndex, final StatementSource theStmtSource) throws IndexException {
		theIndex.remove(theStmtSource);
	}

	public static void remove(IndexWriter theIndex, final Iterable<Statement> theGraph) throws IndexException {
		remove(theIndex, new MemoryStatementSource(theGraph));
	}

	/**
	 * Removes all of the tuples from {@code theStmtSource} from {@code theConn}.
	 *
	 * @param theConn
	 * @param theStmtSource
	 * @throws IndexException
	 */
	public static void remove(IndexConnection theConn, final StatementSource theStmtSource) throws IndexException {
		// A failure while removing propagates before commit, so commit runs only after the writer
		// has closed without error.
		theConn.begin();
		try(final IndexWriter aWriter = theConn.getWriter()) {
			remove(aWriter, theStmtSource);
		}

		theConn.commit();
	}

	public static void remove(IndexConnection theConn, Resource theSubj, IRI thePred, Value theObj, Resource theContext) throws IndexException {
		// Resources close in reverse order: writer, then iterator, then reader; the matches are
		// read from the reader while the writer removes them.
		try(final IndexReader theReader = theConn.getReader();
			final CloseableIterator<Quad> aQuads = Indexes.find(new DummyCancellationPoint(), theReader, theSubj, thePred, theObj, theContext);
			final IndexWriter aWriter = theConn.getWriter()) {

			IndexUpdaters.update(aWriter.remove(), aQuads);
		}
	}

	public static void add(Index theIndex, Set<Statement> theGraph) throws IndexException {
		add(theIndex, new MemoryStatementSource(theGraph));
	}

	/**
	 * Encodes as UTF-8, so the parser receives bytes in a fixed encoding regardless of the
	 * platform default charset.
	 */
	private static InputStream toStream(String theInput) {
		// Encodes as UTF-8, so the parser gets bytes in a fixed encoding whatever the platform
		// default charset is.
		return new ByteArrayInputStream(theInput.getBytes(StandardCharsets.UTF_8));
	}

	private static InputStream toStream(Path thePath) throws IOException {
		// Buffered because the parser reads the file in small pieces; the caller closes it.
		return new BufferedInputStream(Files.newInputStream(thePath));
	}

	public static void add(Index theIndex, RDFFormat theFormat, String theInput) throws IOException, IndexException {
		add(theIndex, theFormat, toStream(theInput));
	}

	public static void add(Index theIndex, RDFFormat theFormat, Path thePath) throws IOException, IndexException {
		// The stream is closed after the transactional add ends, whether it commits or rolls back.
		try (InputStream aStream = toStream(thePath)) {
			add(theIndex, theFormat, aStream);
		}
	}

	private static void add(Index theIndex, RDFFormat theFormat, InputStream theStream) throws IOException, IndexException {
		add(theIndex, theFormat, theStream, ParserConfigs.strict());
	}

	public static void add(Index theIndex, RDFFormat theFormat, String theInput, Options theConfig) throws IOException, IndexException {
		add(theIndex, theFormat, toStream(theInput), theConfig);
	}

	private static void add(Index theIndex, RDFFormat theFormat, InputStream theStream, Options theConfig) throws IOException, IndexException {
		// No context is given, so statements keep whatever graph the parsed format gives them.
		add(theIndex, StreamStatementSources
				.oneTime(theConfig)
				.<Resource>create(theFormat, theStream, null));
	}

	public static void add(Index theIndex, RDFFormat theFormat, File theFile) throws IOException, IndexException {
		add(theIndex, theFile, theFormat, null);
	}

	public static void add(Index theIndex, File theFile) throws IOException, IndexException {
		add(theIndex, theFile, null);
	}

	public static void add(Index theIndex, File theFile, Resource theContext) throws IOException, IndexException {
		// The format is taken from the file extension, falling back to TriG when the extension is
		// not recognized.
		add(theIndex, theFile, RDFFormats.forFile(theFile.toPath()).orElse(RDFFormats.TRIG), theContext);
	}

	public static void add(Index theIndex, File theFile, RDFFormat theFormat, Resource theContext) throws IOException, IndexException {
		// The source is closed once the add has finished, successful or not.
		try (StatementSource aSource = StreamStatementSources.oneTime().create(theFormat, theFile, theContext)) {
			add(theIndex, aSource);
		}
	}

	/**
	 * Adds the statements in {@code theSource} to the index in a single transaction.
	 * @param theIndex
	 * @param theSource
	 * @throws IndexException
	 */
	public static void add(Index theIndex, StatementSource theSource) throws IndexException {
		try(final IndexConnection aConn = theIndex.openConnection()) {
			aConn.begin();
			try {
				// The commit sits inside the try, so a failure in commit is also rolled back and
				// rethrown through IndexUtils.rollbackAndRethrow.
				add(aConn, theSource);
				aConn.commit();
			} catch(Exception e) {
				IndexUtils.rollbackAndRethrow(aConn, e);
			}
		}
	}

	public static void update(IndexUpdater<Quad> aUpdater, StatementSource mSource, Function<Statement, Quad> theMapper) throws IndexException {
		try {
			// Each statement is mapped to a quad and pushed to the updater; finish is called only
			// after the whole source has been read, and any exception, even an IndexException, is
			// wrapped in a new IndexException.
			try (StatementIterator aStmtIter = mSource.statements()) {
				while (aStmtIter.hasNext()) {
					final Statement aStmt = aStmtIter.next();
					aUpdater.value(theMapper.apply(aStmt));
				}

				aUpdater.finish();
			}
		}
		catch(Exception e) {
			throw new IndexException(e);
		}
	}

	/**
	 * Update a single index option.
	 *
	 * @param theIdx
	 * @param theProperty
	 * @param theValue
	 */
	@SuppressWarnings("rawtypes")
	public static <V> void setOption(final Index theIdx, final MetaProperty<V> theProperty, final V theValue) throws IndexException {
		// The setting is made on the metadata returned by copy() and the whole object is written
		// back through updateMetadata, so the index receives the change only by that call.
		Metadata aIdxMeta = theIdx.getOptions().copy();
		aIdxMeta.set(theProperty, theValue);
		theIdx.updateMetadata(aIdxMeta);
	}
}

/*
 * Static helpers that translate RDF terms into the index's numeric IDs and use them to run pattern
 * matches, bulk loads, removals and clears. Lookups turn subject, predicate, object and context
 * into Variables or long IDs through the reader's MappingDictionary, pick an IndexOrder with
 * PlanUtil and build a Quad iterator. The statement variants map those quads back through the same
 * dictionary. Writes go the other way: statements from a StatementSource are mapped to quads and
 * fed to the IndexUpdater returned by the writer's add() or remove(). Overloads taking an Index or
 * IndexConnection open a writer themselves and wrap the work in begin and commit, while those
 * taking an IndexWriter leave that to the caller.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

public final class Indexes {

	/**
	 * Throwing here blocks instantiation even through reflection.
	 */
	private Indexes() {
		throw new AssertionError();
	}

	/**
	 * Clear all data from the index
	 */
	public static void clear(IndexWriter theWriter) throws IndexException {
		theWriter.begin();
		theWriter.clear();
		theWriter.commit();
	}

	public static void clear(Index theIndex) throws IndexException {
		// A connection and writer are opened just for this clear, and finally closes both quietly
		// even when begin, clear or commit throws.
		IndexConnection aConn = theIndex.openConnection();
		IndexWriter aWriter = null;

		try {
			aWriter = aConn.getWriter();
			aWriter.begin();
			aWriter.clear();
			aWriter.commit();
		} finally {
			IndexUtils.closeQuietly(aConn);
			IndexUtils.closeQuietly(aWriter);
		}
	}

	/**
	 * The reader is closed once size() has returned, so the caller gets a plain count and is left
	 * holding no open reader.
	 */
	public static long size(IndexConnection theConn) {
		IndexReader aReader = theConn.getReader();

		try {
			return aReader.size();
		} finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * Remove the specified context from the index
	 */
	public static void removeContext(IndexWriter theWriter, Resource theContext) throws IndexException {
		IndexReader aReader = null;
		try {
			aReader = theWriter.getReader();
			// Subject, predicate and object stay unset (ID 0), and a null context maps to -1, the
			// same ID as Contexts.DEFAULT.
			Iterator<Quad> it = find(aReader, null, null, null, theContext);
		    // The remove updater consumes the whole quad iterator here, before finally closes the
		    // reader that produced it.
		    theWriter.remove().values(it).finish();
		} finally {
            IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	* Converts the statements in the given reader to an iterable.
	*/
	public static Iterable<Statement> statements(final IndexReader theConnection) {
		return statements(theConnection, true);
	}

	/**
	* Converts the statements in the given reader to an iterable.
	*/
	public static Iterable<Statement> statements(final IndexReader theConnection, final boolean theUseCache) {
		// Each call to iterator() runs a fresh query over every context (Contexts.ALL, ID -2), so
		// the iterable can be walked more than once.
		return new Iterable<Statement>() {
			@Override
			public Iterator<Statement> iterator() {
				return statements(theConnection, null, null, null, Contexts.ALL, theUseCache);
			}
		};
	}

	public static Iterator<Statement> statements(MappingDictionary theDict, Iterator<Quad> theQuads) {
		return statements(theDict, theQuads, true);
	}

	public static Iterator<Statement> statements(MappingDictionary theDict, Iterator<Quad> theQuads, boolean theUseCache) {
		// The transform is lazy: each quad becomes a Statement through the dictionary only as the
		// returned iterator advances, with theUseCache passed on to the mapping function.
		return Iterators.transform(theQuads, com.selrobex.drasator.index.dictionary.Mappings.toStatements(theDict, theUseCache));
	}

	public static Iterator<Quad> find(IndexConnection theConn, long theSubj, long thePred, long theObj, long... theContext) {
		IndexReader aReader = theConn.getReader();

		try {
			// The matches are copied into a list because finally closes the reader before the
			// caller iterates, so the whole result is held in memory.
			return Lists.newArrayList(find(aReader, theSubj, thePred, theObj, theContext)).iterator();
		} finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	* Perform a pattern match.
	*/
	public static Iterator<Quad> find(IndexReader theIndex, long theSubj, long thePred, long theObj, long... theContext) {
		// Names 1, 2 and 3 stand for subject, predicate and object, and every find and statements
		// overload here uses the same numbering.
		Variable s = createVar(1, theSubj);
		Variable p = createVar(2, thePred);
		Variable o = createVar(3, theObj);

		return find(theIndex, s, p, o, theContext);
	}

	private static Variable createVar(int theName, long theID) {
		// An ID of zero leaves the value null. Any other ID gets RDF.VALUE while the ID carries
		// the constant, so createVar(2, 17) yields variable 2 with value RDF.VALUE and ID 17.
		Value aValue = theID == 0 ? null : RDF.VALUE;

		return new Variable(theName, aValue, theID);
	}

	public static Iterator<Quad> find(IndexReader theIndex, Resource theSubj, URI thePred, Value theObj, Resource theContext) {
		MappingDictionary aDict = theIndex.getMappings();

		// A null context falls back to -1, like Contexts.DEFAULT, so null searches only the
		// default context, while Contexts.ALL gives -2.
		long c = mapValue(theContext, aDict, -1L);

		return find(theIndex, theSubj, thePred, theObj, new long[] { c });
	}

	public static Iterator<Quad> find(IndexReader theIndex, Resource theSubj, URI thePred, Value theObj, long[] theContexts) {
		MappingDictionary aDict = theIndex.getMappings();

		// Unset subject, predicate or object default to ID 0, unlike the context, whose default is
		// -1.
		Variable s = createVar(1, theSubj, aDict, 0L);
		Variable p = createVar(2, thePred, aDict, 0L);
		Variable o = createVar(3, theObj, aDict, 0L);

        return find(theIndex, s, p, o, theContexts);
	}

    public static Iterator<Statement> statements(IndexReader theIndex, Resource theSubj, URI thePred, Value theObj, Resource theContext) {
        return statements(theIndex, theSubj, thePred, theObj, theContext, true);
    }

	public static Iterator<Statement> statements(IndexReader theIndex, Resource theSubj, URI thePred, Value theObj, Resource theContext, boolean theUseCache) {
		MappingDictionary aDict = theIndex.getMappings();

		long c = mapValue(theContext, aDict, -1L);

        return statements(theIndex, theSubj, thePred, theObj, new long[] { c }, theUseCache);
	}

    public static Iterator<Statement> statements(IndexReader theIndex, Resource theSubj, URI thePred, Value theObj, long[] theContexts) {
        return statements(theIndex, theSubj, thePred, theObj, theContexts, true);
    }

	public static Iterator<Statement> statements(IndexReader theIndex, Resource theSubj, URI thePred, Value theObj, long[] theContexts, boolean theUseCache) {
		MappingDictionary aDict = theIndex.getMappings();

		Variable s = createVar(1, theSubj, aDict, 0L);
		Variable p = createVar(2, thePred, aDict, 0L);
		Variable o = createVar(3, theObj, aDict, 0L);

        return statements(aDict, find(theIndex, s, p, o, theContexts), theUseCache);
	}

	private static Variable createVar(int theName, Value theValue, MappingDictionary theDict, long theDefault) {
		return new Variable(theName, theValue, mapValue(theValue, theDict, theDefault));
	}

	/**
	 * Null gives theDefault (0 for subject, predicate and object, -1 for contexts), the DEFAULT
	 * and ALL markers give -1 and -2, and any other value is looked up in the dictionary. For
	 * example, mapValue(Contexts.ALL, dict, -1L) returns -2 without consulting dict.
	 */
	private static long mapValue(Value theValue, MappingDictionary theDict, long theDefault) {
		if (theValue == null) {
			return theDefault;
		}
		else if (theValue.equals(Contexts.DEFAULT)) {
			return -1L;
		}
		else if (theValue.equals(Contexts.ALL)) {
			return -2L;
		}
		else {
			return theDict.getID(theValue);
		}
	}

	/**
	* Perform a pattern match.
	*/
	public static Iterator<Quad> find(IndexReader theIndexReader, Variable s, Variable p, Variable o, long[] c) {
		// -3 marks a value that is not present in the dictionary, so nothing can match
		if (s.getIndex() == -3L || p.getIndex() == -3L || o.getIndex() == -3L) {
			// Returning here skips order selection and iterator construction whenever any term is
			// unknown, such as a subject never added to the index.
			return Iterators.emptyIterator();
		}

		PlanVarInfo aVars = PlanVarInfo.builder()
									   .addToProjection(s.getName())
									   .addToProjection(p.getName())
									   .addToProjection(o.getName())
									   .build();

		// The order is chosen from those the reader offers for this pattern and context list, but
		// the IDs below are still given as subject, predicate and object in that sequence.
		IndexOrder aOrder = PlanUtil.selectOrder(theIndexReader.getOrders(), s, p, o, null, aVars, -1, c);

		return IteratorBuilder.create(theIndexReader, aOrder)
				.first(s.getIndex())
				.second(p.getIndex())
				.third(o.getIndex())
				.contexts(c)
				.iterator();
	}

	/**
	* Check if the index contains the statement
	*/
	public static boolean contains(IndexReader theIndex, Statement theStatement) {
		// The statement's context goes through the Resource overload, so a statement with no
		// context is looked up in the default context (ID -1) only. hasNext() suffices because
		// only existence is asked.
		return find(theIndex,
					theStatement.getSubject(),
					theStatement.getPredicate(),
					theStatement.getObject(),
					theStatement.getContext()).hasNext();
	}

	/**
	* Check if anything matches the pattern.
	*/
	public static boolean contains(IndexReader theIndexReader, Variable s, Variable p, Variable o, long[] c) {
		return find(theIndexReader, s, p, o, c).hasNext();
	}

	public static void add(IndexWriter theIndex, RDFFormat theFormat, InputStream theStream) throws IOException, IndexException {
		add(theIndex, theFormat, theStream, null);
	}

	public static void add(IndexWriter theIndex, RDFFormat theFormat, InputStream theStream, Resource theContext) throws IOException, IndexException {
		// Parsing is strict, and "tag:drasator:api:" is passed as the base.
		add(theIndex, theFormat, theStream, theContext, ParserConfigs.strict("tag:drasator:api:"));
	}

	public static void add(IndexWriter theIndex, RDFFormat theFormat, InputStream theStream, Resource theContext, ParserConfig theConfig) throws IOException, IndexException {
		StatementSource aSource = StreamStatementSources.oneTime(theConfig).create(theFormat, theStream, theContext);
		// The source is closed in finally whether loading succeeds or throws.
		try {
			add(theIndex, aSource);
		}
		finally {
			aSource.close();
		}
	}

	public static void add(IndexConnection theConn, StatementSource theStmtSource) throws IndexException {
		IndexWriter aWriter = null;
		try {
			// Begin, add and commit run in sequence on a fresh writer. If adding throws, commit is
			// skipped and the writer is still closed.
			aWriter = theConn.getWriter();
			aWriter.begin();
			add(aWriter, theStmtSource);
			aWriter.commit();
		} finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	/**
	* Add statements to the index
	*/
	public static void add(IndexWriter theIndex, StatementSource theStmtSource) throws IndexException {
		// The quad mapper is built from the writer's dictionary and the source's context, and
		// remove below builds its mapper the same way.
		update(theIndex.add(), theStmtSource, com.selrobex.drasator.index.dictionary.Mappings.toQuads(theIndex.getMappings(), theStmtSource.getContext()));
	}

	/**
	* Add statements to the index
	*/
	public static void add(IndexWriter theIndex, Graph theGraph) throws IndexException {
		add(theIndex, new MemoryStatementSource(theGraph));
	}

	public static void remove(IndexWriter theIndex, StatementSource theStmtSource) throws IndexException {
		update(theIndex.remove(), theStmtSource, com.selrobex.drasator.index.dictionary.Mappings.toQuads(theIndex.getMappings(), theStmtSource.getContext()));
	}

	public static void remove(IndexWriter theIndex, Graph theGraph) throws IndexException {
    	remove(theIndex, new MemoryStatementSource(theGraph));
	}

	public static void remove(IndexConnection theConn, StatementSource theStmtSource) throws IndexException {
		IndexWriter aWriter = null;
		try {
			aWriter = theConn.getWriter();
			aWriter.begin();
			remove(aWriter, theStmtSource);
			aWriter.commit();
		} finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	public static void add(Index theSource, Graph theGraph) throws IndexException {
		IndexConnection aConn = theSource.openConnection();
		try {
			IndexWriter aWriter = aConn.getWriter();
			aWriter.begin();
			add(aWriter, theGraph);
			aWriter.commit();

		} finally {
			aConn.close();
		}
	}

	public static void add(Index theIndex, RDFFormat theFormat, InputStream theStream) throws IOException, IndexException {
		add(theIndex, theFormat, theStream, ParserConfigs.strict("tag:drasator:api:"));
	}

	public static void add(Index theIndex, RDFFormat theFormat, InputStream theStream, ParserConfig theConfig) throws IOException, IndexException {
		IndexConnection aConn = theIndex.openConnection();
		try {
			IndexWriter aWriter = aConn.getWriter();
			aWriter.begin();
			add(aWriter, theFormat, theStream, null, theConfig);
			aWriter.commit();
		}
		finally {
			aConn.close();
		}
	}

	public static void add(Index theIndex, File theFile) throws IOException, IndexException {
		add(theIndex, theFile, null);
	}

	public static void add(Index theIndex, File theFile, Resource theContext) throws IOException, IndexException {
		IndexConnection aConn = theIndex.openConnection();
     	try {

		    String aFileName = theFile.getName();
		    // The RDF format is chosen from the file name's extension, so a name such as data.ttl
		    // selects Turtle.
		    RDFFormat aFormat = RDFFormat.forFileName(aFileName);

		    IndexWriter aWriter = aConn.getWriter();
		    aWriter.begin();
		    InputStream aStream = new FileInputStream(theFile);
		    add(aWriter, aFormat, aStream, theContext);
		    aWriter.commit();
		}
		finally {
			aConn.close();
		}
	}

	/**
	* Apply the statements in the given statement source to the index with the given updater
	*/
	private static void update(IndexUpdater<Quad> aUpdater, StatementSource mSource, Function<Statement, Quad> theMapper) throws IndexException {
		StatementIteration<? extends Exception> aStmtIter = null;

		// Every statement is mapped and handed to the updater before finish() is called once. Any
		// failure, including one from finish(), is rethrown as an IndexException wrapping the
		// cause, and the iteration is closed either way.
		try {
			aStmtIter = mSource.iteration();

			// map each statement to a quad and hand it to the updater
			while (aStmtIter.hasNext()) {

				Statement aStmt = aStmtIter.next();

				aUpdater.value(theMapper.apply(aStmt));
			}

			aUpdater.finish();
		} catch (Exception e) {
			throw new IndexException(e);
		} finally {
			Iterations.closeQuietly(aStmtIter);
		}
	}

    /**
     * Set the value {@code theValue} for the property {@code theProperty} on the given index.  If
     * there is currently a value associated with the property then it will be overwritten.
     *
     * @param <V> the Java type of the property value
     */
    public static <V> void setOption(final Index theIdx, final MetaProperty<V> theProperty, final V theValue) throws IndexException {
        // The property is set on the object returned by copy(), not on getOptions() directly, and
        // that whole object is then passed to updateMetadata.
        final Metadata aIdxMeta = theIdx.getOptions().copy();

        aIdxMeta.set(theProperty, theValue);

        theIdx.updateMetadata(aIdxMeta);
    }
}

/*
 * Checks that RDF files loaded into a disk index come back unchanged, both as statements read
 * through a connection and as raw quads. `init` parses the reference data once into static fields,
 * and every test reads those fields. Each test calls `load`, which builds the streams, options and
 * bulk loader and returns the filled index; `loadFile` and `testMixedInContexts` then compare it
 * with the expected data. `IndexTestUtils.clean` runs before the class and after each test, so
 * every build starts from an empty directory.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StatementIterations;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;

/**
 * Every test runs twice: with true the statements go through DrasatorIndexLoader before build(),
 * with false an empty index is built first and filled through a connection.
 */
@RunWith(Parameterized.class)
public class DrasatorIndexLoaderTest {

	@Parameterized.Parameters
	public static Collection<Object[]> parameters() {

		// Each row is one constructor argument, so every test runs once with bulkLoad true and
		// once with false.
		Object[][] aParams = { { true }, { false } };

		return Arrays.asList(aParams);
	}

	private final Function<String, File> stringToFile = new Function<String, File>() {
		@Override
		public File apply(final String theName) {
			return new File(theName);
		}
	};

	/**
	 * The context URI is "file:" plus File.toString(), e.g. test/data/loader/default.ttl gives
	 * file:test/data/loader/default.ttl; the same function builds the expected quads, so both
	 * sides match.
	 */
	private final Function<File, Resource> fileToContext = new Function<File, Resource>() {
		@Override
		public Resource apply(final File theFile) {
			return Values.uri("file:" + theFile);
		}
	};

	private static final String SP2B_FILE = TestEnvironment.projectHome() + "test/data/sp2b_for_testing.nt";

	/**
	 * Filled once in init and shared read-only by all tests and both parameter runs.
	 */
	private static Iterable<Statement> SP2B_STMTS;

	private static final String MIXED_ZIP = TestEnvironment.projectHome() + "test/data/loader/mixed.zip";

	/**
	 * Unlike SP2B_FILE these paths have no projectHome prefix, so java.io.File resolves them
	 * against the working directory.
	 */
	private static final String[] MIXED_FILES = {
		"test/data/loader/add_data.nt",
		"test/data/loader/default.ttl",
		"test/data/loader/db-dump.ttl",
		"test/data/loader/ttl-with-bom.ttl",
		"test/data/loader/TestKB.owl",
		"test/data/loader/subdir/sample.ttl"
	};

	/**
	 * Keyed by File so keySet() can be passed straight to load, and each key also yields that
	 * file's context.
	 */
	private static final Map<File, Iterable<Statement>> MIXED_STMTS = Maps.newHashMap();

	@BeforeClass
	public static void init() throws IOException {
		IndexTestUtils.clean();

		try {

			try (FileInputStream aIn = new FileInputStream(SP2B_FILE)) {
				SP2B_STMTS = GraphIO.readGraph(aIn, RDFFormat.NTRIPLES);
			}

			for (final String aFile : MIXED_FILES) {
				// The format comes from the file extension, with RDF/XML used when the name is not
				// recognised.
				final RDFFormat aFormat = RDFFormat.forFileName(aFile, RDFFormat.RDFXML);
				// BOMInputStream drops a leading UTF-8 byte order mark, which ttl-with-bom.ttl
				// needs.
				try (BOMInputStream aIn = new BOMInputStream(new FileInputStream(aFile))) {
					MIXED_STMTS.put(new File(aFile), GraphIO.readGraph(aIn, aFormat));
				}
			}

		}
		catch (Exception e) {
			// Wraps any failure, so one unreadable file fails the whole class setup.
			throw new RuntimeException(e);
		}
	}

	private final boolean bulkLoad;

	public DrasatorIndexLoaderTest(final boolean theBulkLoad) {
		bulkLoad = theBulkLoad;
	}

	@After
	public void close() throws IOException {
		IndexTestUtils.clean();
	}

	@Test
	public void testNamedGraphs() throws Exception {
		final Set<Statement> stmts;
		try (FileInputStream aIn = new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/named_graphs.trig"))) {
			// The expected statements come from the TriG file, so the N-Quads file must load to
			// exactly the same set.
			stmts = Sets.newHashSet(GraphIO.readGraph(aIn, RDFFormat.TRIG).iterator());
		}
		loadFile(stmts, TestEnvironment.projectHome() + "test/data/named_graphs.nq");
	}

	@Test
	public void loadSP2B() throws Exception {
		loadFile(SP2B_STMTS, SP2B_FILE);
	}

	@Test
	public void loadGzippedSP2B() throws Exception {
		// Expects the same statements as the plain file, so the .gz input must be decompressed
		// while loading.
		loadFile(SP2B_STMTS, SP2B_FILE + ".gz");
	}

	@Test
	public void loadMixed() throws Exception {
		loadFile(Iterables.concat(MIXED_STMTS.values()), MIXED_FILES);
	}

	@Test
	public void loadZippedMixed() throws Exception {
		// The zip must yield the union of all MIXED_FILES statements.
		loadFile(Iterables.concat(MIXED_STMTS.values()), MIXED_ZIP);
	}

	@Test
	public void testDirectory() throws Exception {
		// A directory is passed as a single path; matching the union requires every file under it,
		// including subdir/sample.ttl, to be loaded.
		loadFile(Iterables.concat(MIXED_STMTS.values()), TestEnvironment.projectHome() + "test/data/loader");
	}

	/**
	 * Loads the paths with a null context function and concurrency off, then checks twice: an
	 * unordered statement comparison through a reader, and a raw quad comparison.
	 */
	private void loadFile(final Iterable<Statement> theExpected, final String... theFiles) throws Exception {

		final Index index = load(false, new Function<File, Resource>() {
			@Override
			public Resource apply(final File theFile) {
				return null;
			}
		}, Lists.transform(Arrays.asList(theFiles), stringToFile));

		// Closed in finally so a failed assertion does not leave the connection open.
		final IndexConnection aConn = index.openConnection();
		try {
			IterableTestUtils.assertEqualsUnordered(theExpected, Indexes.statements(aConn.getReader()));
		}
		finally {
			aConn.close();
		}

		// Must run after load, because statements become quads through the built index's own
		// dictionary mappings.
		final Quad[] quads = FluentIterable.from(theExpected)
                               .transform(com.selrobex.drasator.index.dictionary.Mappings.toQuads(index.getMappings()))
                               .toArray(Quad.class);


		IndexTestUtils.assertIndexEquals(index, quads);
	}

	@Test
	public void loadMixedInContexts() throws Exception {
		testMixedInContexts(false);
	}

	@Test
	public void loadMixedInContextsConcurrent() throws Exception {
		testMixedInContexts(true);
	}

	public void testMixedInContexts(boolean theConcurrent) throws Exception {
		// Here theConcurrent means all streams go to a single call instead of one call per stream.
		final Index index = load(theConcurrent, fileToContext, MIXED_STMTS.keySet());

		List<Quad> quads = Lists.newArrayList();

		// Expected quads are built per file, each carrying that file's context URI.
		for (Map.Entry<File, Iterable<Statement>> entry : MIXED_STMTS.entrySet()) {
			File aFile = entry.getKey();

			FluentIterable.from(entry.getValue())
			        .transform(com.selrobex.drasator.index.dictionary.Mappings.toQuads(index.getMappings(), fileToContext.apply(aFile)))
			        .copyInto(quads);
		}

		IndexTestUtils.assertIndexEquals(index, quads.toArray(new Quad[0]));
	}

	/**
	 * Builds strict-parsing streams with contexts from theContexts, then fills the index either
	 * before build() (bulk) or after it through a connection.
	 */
	private Index load(final boolean theConcurrent, final Function<File, Resource> theContexts, final Iterable<File> theFiles) throws Exception {
		// Strict parsing, with "tag:drasator:api:" passed to the strict config.
		final List<RDFStream> aStreams = RDFStreams.forFiles(theFiles)
		                                           .config(ParserConfigs.strict("tag:drasator:api:"))
		                                           .contexts(theContexts)
		                                           .build();

		// Disk defaults point at IndexTestUtils.DIRECTORY, the directory clean() empties.
		final Metadata aOpts = DiskOptions.diskDefault(IndexTestUtils.DIRECTORY)
		                                  .set(IndexLimit.KEY, IndexLimit.UNLIMITED);

		// Named-graph support is switched on only when some stream carries a context, e.g. true in
		// testMixedInContexts and false in loadFile.
		boolean aHasContext = RDFStreams.hasContext(aStreams);
		aOpts.set(IndexOptions.BULK_LOADER_NAMED_GRAPHS, aHasContext);

		final IndexBulkLoader loader = TestUtil.getLoaderFactory().createDiskIndexBulkLoader(aOpts);

		// Bulk loading must finish before build(); the loader is not fed afterwards.
		if (bulkLoad) {
			if (theConcurrent) {
				DrasatorIndexLoader.load(loader, aStreams);
			}
			else {
				for (RDFStream aStream : aStreams) {
					DrasatorIndexLoader.load(loader, ImmutableList.of(aStream));
				}
			}
		}

		// In the incremental path this builds an empty index, which is filled next.
		final Index aIndex = loader.build();

		if (! bulkLoad) {
			IndexConnection aConn = aIndex.openConnection();

			if (theConcurrent) {
				Indexes.add(aConn, sourceFor(aStreams));
			}
			else {
				for (RDFStream stream : aStreams) {
					Indexes.add(aConn, sourceFor(ImmutableList.of(stream)));
				}
			}

			aConn.close();
		}

		return aIndex;
	}

	/**
	 * Each call to iteration() creates a new iteration over the given streams; the source reports
	 * no context of its own.
	 */
	private StatementSource sourceFor(final List<RDFStream> theStreams) {
			return new StatementSource() {
				@Override
				public StatementIteration<IOException> iteration() throws IOException {
					return StatementIterations.create(theStreams);
				}

				@Override
				public Resource getContext() {
					return null;
				}

				@Override
				public void close() throws IOException {

				}
			};
	}

}

package com.selrobex.common.rdf.rio;

import com.selrobex.common.collect.ArrayIterator;
import com.selrobex.common.rdf.rio.writer.TriGWriter;
import com.selrobex.common.rdf.rio.writer.TurtleWriter;
import com.selrobex.common.util.AlphaNumericComparator;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.WriterConfig;

/**
 * <p>A series of utility methods aimed at supporting various RDF writing scenarios
 */
public final class RDFWriters {

	/**
	 * Always throws, so this holder of static helpers cannot be instantiated, even through
	 * reflection.
	 */
	private RDFWriters() {
		throw new AssertionError();
	}

	/**
	 * <p>Writes the given statements to the given output stream in the given format, using the specified namespaces as serialization prefix
	 * mappings</p>
	 * 
	 * @param theStmts the statements to be written out
	 * @param theFormat the serialization format
	 * @param theNamespaces the set of namespaces which should be prepopulated in the serialization
	 * @param theOutput the place the statements are written
	 * @return the number of statements written
	 */
	public static long write(final Iterable<Statement> theStmts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput) {
		// Each call takes a fresh iterator, so an Iterable that can be iterated again can be
		// written more than once.
		return write(theStmts.iterator(), theFormat, theNamespaces, theOutput);
	}

	/**
	 * <p>Writes the given statements to the given output stream in the given format, using the specified namespaces as serialization prefix
	 * mappings</p>
	 * 
	 * @param theStmts the statements to be written out
	 * @param theFormat the serialization format
	 * @param theNamespaces the set of namespaces which should be prepopulated in the serialization
	 * @param theOutput the place the statements are written
	 * @return the number of statements written
	 */
	public static long write(final Iterator<Statement> theStmts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput) {
		try {
			// The writer returned here has already had startRDF called and the namespaces written,
			// so only statements and endRDF remain.
			RDFWriter aWriter = createWriter(theFormat, theOutput, theNamespaces);

			long aNumExported = 0;
			while (theStmts.hasNext()) {
				aWriter.handleStatement(theStmts.next());
				aNumExported++;
			}

			// endRDF is reached only when every statement was handled; for compressed output it
			// also finishes the deflater. The output stream is never closed here.
			aWriter.endRDF();

			return aNumExported;
		}
		catch (Exception e){
			// Checked exceptions from the writer or from compression surface as unchecked ones.
			throw Throwables.propagate(e);
		}
	}

	public static long write(final Stream<Statement> theStmts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput) {
		try {
			// Same sequence as the Iterator overload: start and namespaces first, then statements,
			// then endRDF.
			final RDFWriter aWriter = createWriter(theFormat, theOutput, theNamespaces);

			// A lambda can only capture effectively final locals, so the counter lives in an
			// AtomicLong.
			final AtomicLong aNumExported = new AtomicLong();
			// The given stream is closed once writing ends, even when a statement fails; in that
			// case endRDF is skipped.
			try (final Stream<Statement> aStream = theStmts) {
				aStream.forEach((theStmt) -> {
					try {
						aWriter.handleStatement(theStmt);
					}
					catch (RDFHandlerException e) {
						throw Throwables.propagate(e);
					}
					aNumExported.incrementAndGet();
				});
			}

			aWriter.endRDF();

			return aNumExported.get();
		}
		catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * <p>Writes the given statements to the given output stream in the given format, using the specified namespaces as serialization prefix
	 * mappings</p>
	 * 
	 * <p>The statements will be grouped by their subject in the output</p>
	 * 
	 * @param theStmts the statements to be written out
	 * @param theFormat the serialization format
	 * @param theNamespaces the set of namespaces which should be prepopulated in the serialization
	 * @param theOutput the place the statements are written
	 * @return the number of statements written
	 */
	public static long writeGrouped(final Iterable<Statement> theStmts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput) {
		// sort them so everything's grouped right
		Statement[] aSortedStmts = Iterables.toArray(theStmts, Statement.class);
		// Sorting first copies every statement into an array, so the whole input is held in memory
		// before anything is written.
		Arrays.sort(aSortedStmts, new AlphaNumericComparator());

		return write(new ArrayIterator(aSortedStmts), theFormat, theNamespaces, theOutput);
	}

	/**
	 * <p>Creates a {@link RDFWriter} instance for the given format, writing to the given stream, and using the specific namespaces for
	 * serialization</p>
	 * 
	 * @param theFormat the serialization type
	 * @param theStream the location for the data to be written
	 * @param theNamespaces the set of namespaces to be pre-populated in the output
	 * @return the writer
	 * @throws RDFHandlerException if there is an error writing the namespaces
	 */
    public static RDFWriter createWriter(RDFFormat theFormat, OutputStream theStream, final Iterable<Namespace> theNamespaces)
			throws RDFHandlerException {

        // startRDF is called here, so callers must not call it again. Namespaces must follow it
        // and come before any statement.
        RDFWriter aWriter = createWriter(theFormat, theStream);

		aWriter.startRDF();

		for (Namespace aNS : theNamespaces) {
			aWriter.handleNamespace(aNS.getPrefix(), aNS.getName());
		}
        
		return aWriter;
	}

    public static RDFWriter createWriter(RDFFormat theFormat, OutputStream theOutput) {
        // For a compressed format, the base format picks the writer and the stream is wrapped by
        // that compression.
        if (theFormat instanceof RDFCompressedFormat) {
            RDFCompressedFormat aCompressedFormat = (RDFCompressedFormat) theFormat;
            theFormat = aCompressedFormat.getBaseFormat();
            
            try {
                theOutput = aCompressedFormat.getCompression().compress(theOutput);
            }
            catch (IOException e) {
                // An IOException from wrapping the stream is rethrown unchecked, since this
                // overload declares no checked exceptions.
                throw new RuntimeException("Cannot compress output", e);
            }
        }
        
        // Turtle and TriG use this package's writers; every other format comes from Rio's
        // registry.
        RDFWriter aWriter = (theFormat.equals(RDFFormat.TURTLE) ? new TurtleWriter(theOutput) :
        				     theFormat.equals(RDFFormat.TRIG)   ? new TriGWriter(theOutput) :
        				                                Rio.createWriter(theFormat, theOutput));
        
        // This tests the stream, not the format, so a DeflaterOutputStream (including a
        // GZIPOutputStream) passed in directly is also finished at endRDF.
        if (theOutput instanceof DeflaterOutputStream) {
            aWriter = finishCompressionWriter(aWriter, theOutput);
        }
        
        return aWriter;
    }
    
    /**
     * If compressing, call super endRDF then finish the deflater
     */
    private static RDFWriter finishCompressionWriter(RDFWriter theWriter, final OutputStream theOutput) {
        return new DelegatingRDFWriter(theWriter) {
            @Override
            public void endRDF() throws RDFHandlerException {
                // The delegate's endRDF runs first so its last output reaches the deflater before
                // finish() writes the trailer. finish() leaves the underlying stream open.
                super.endRDF();
                try {
                    ((DeflaterOutputStream)theOutput).finish();
                }
                catch (IOException e) {
                    throw new RDFHandlerException(e);
                }
            }
        };
    }

	/**
	 * <p>Creates a {@link RDFWriter} instance for the given format, writing to the given writer.</p>
	 *
	 * @param theFormat the serialization type
	 * @param theWriter the location for the data to be written
	 * @return the writer
	 */
	public static RDFWriter createWriter(final RDFFormat theFormat, final Writer theWriter) {
		// Compression works on byte streams, so compressed formats are rejected for character
		// writers.
		Preconditions.checkArgument(!(theFormat instanceof RDFCompressedFormat), "Compressing character streams is not supported");

		if (theFormat.equals(RDFFormat.TURTLE)) {
			return new TurtleWriter(theWriter);
		}
		else if (theFormat.equals(RDFFormat.TRIG)) {
			return new TriGWriter(theWriter);
		}
		else {
			return Rio.createWriter(theFormat, theWriter);
		}
	}

	/**
	 * <p>Creates a {@link RDFWriter} instance for the given format, writing to the given stream, using the provided obfuscator for all
	 * {@link RDFWriter#handleStatement(Statement) statements} which are written</p>
	 * 
	 * @param theFormat the serialization type
	 * @param theStream the location for the data to be written
	 * @param theObf the obfuscator applied to each statement
	 * @return the obfuscating writer
	 */
	public static RDFWriter createObfuscatedWriter(final RDFFormat theFormat, final OutputStream theStream, final RDFObfuscator theObf) {
		return new ObfRDFWriter(createWriter(theFormat, theStream), theObf);
	}

	/**
	 * <p>An {@link RDFWriter} wrapper which obfuscates each written {@link Statement statements} before passing it to the underlying writer.
	 * </p>
	 */
	private static final class ObfRDFWriter implements RDFWriter {

		private final RDFWriter mWriter;
		private final RDFObfuscator mObfuscator;

		private ObfRDFWriter(final RDFWriter theWriter, final RDFObfuscator theObfuscator) {
			mWriter = theWriter;
			mObfuscator = theObfuscator;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
        public <T> RDFWriter set(RioSetting<T> setting, T value) {
            mWriter.set(setting, value);
            return this;
        }

		/**
		 * {@inheritDoc}
		 */
		@Override
		public RDFFormat getRDFFormat() {
			return mWriter.getRDFFormat();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public RDFWriter setWriterConfig(final WriterConfig theWriterConfig) {
			mWriter.setWriterConfig(theWriterConfig);
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public WriterConfig getWriterConfig() {
			return mWriter.getWriterConfig();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
        public Collection<RioSetting<?>> getSupportedSettings() {
            return mWriter.getSupportedSettings();
        }

        /**
		 * {@inheritDoc}
		 */
		@Override
		public void startRDF() throws RDFHandlerException {
			mWriter.startRDF();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void endRDF() throws RDFHandlerException {
			mWriter.endRDF();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleNamespace(final String prefix, final String name) throws RDFHandlerException {
			mWriter.handleNamespace(prefix, name);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleStatement(final Statement theStatement) throws RDFHandlerException {
			mWriter.handleStatement(mObfuscator.apply(theStatement));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleComment(final String comment) throws RDFHandlerException {
			mWriter.handleComment(comment);
		}
	}
}

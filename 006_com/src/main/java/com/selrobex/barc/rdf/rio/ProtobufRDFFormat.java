/*
 * Defines three protocol-buffer-based RDF formats for Sesame Rio and pairs each with a parser
 * factory and a writer factory. Rio can only find these formats once `registerFormats` has run,
 * because it adds the formats and their factories to the global Rio registries. Each factory hands
 * out a new reader or writer on every call. Every writer factory accepts only an `OutputStream`,
 * and its `Writer` overload throws, because the encodings are binary.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;
import com.google.common.base.Charsets;

import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;
import org.openrdf.rio.RDFWriterRegistry;

public final class ProtobufRDFFormat {

	/**
	 * The constructor arguments are the name, MIME type, charset, file extension, whether
	 * namespaces are supported (false) and whether contexts are supported (true). The other two
	 * formats follow the same pattern.
	 */
	public static final RDFFormat Binary = new RDFFormat("ProtoRDF", "application/x-binary-protobuf-rdf", Charsets.UTF_8, "pbr", false, true);

	public static final RDFFormat QName = new RDFFormat("ProtoCompressedRDF", "application/x-binary-protobuf-compressed-protobuf-rdf", Charsets.UTF_8, "pcr", false, true);

	public static final RDFFormat QNP   = new RDFFormat("ProtoQNPCompressedRDF", "application/x-binary-protobuf-qcompressed-protobuf-rdf", Charsets.UTF_8, "pqc", false, true);

	private ProtobufRDFFormat() {
		// Throwing here means the class can never be instantiated, even through reflection.
		throw new AssertionError();
	}

	public static void registerFormats() {
		// Each format is registered before its factories so that lookups by MIME type or extension
		// resolve to the same `RDFFormat` instance that the factories report.
		RDFFormat.register(QName);
		RDFParserRegistry.getInstance().add(new ProtobufCompressedRDFParserFactory());
		RDFWriterRegistry.getInstance().add(new ProtobufCompressedRDFWriterFactory());

		RDFFormat.register(Binary);
		RDFParserRegistry.getInstance().add(new ProtobufRDFParserFactory());
		RDFWriterRegistry.getInstance().add(new ProtobufRDFWriterFactory());

		RDFFormat.register(QNP);
		RDFParserRegistry.getInstance().add(new ProtobufQNPRDFParserFactory());
		RDFWriterRegistry.getInstance().add(new ProtobufQNPRDFWriterFactory());
	}

	private static final class ProtobufQNPRDFParserFactory implements RDFParserFactory {
		@Override
		public RDFFormat getRDFFormat() {
			return QNP;
		}

		@Override
		public RDFParser getParser() {
			return new ProtobufQNPRDFReader();
		}
	}

	private static final class ProtobufQNPRDFWriterFactory implements RDFWriterFactory {

		@Override
		public RDFFormat getRDFFormat() {
			return QNP;
		}

		@Override
		public RDFWriter getWriter(OutputStream theOutputStream) {
			// Unlike the other two writer factories, this one hands the raw stream to the writer
			// instead of wrapping it in an `OutputStreamProtobufWriter`.
			return new ProtobufQNPRDFWriter(theOutputStream);
		}

		@Override
		public RDFWriter getWriter(Writer theWriter) {
			// There is no character-stream form of a binary encoding, so callers must use the
			// `OutputStream` overload.
			throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
		}
	}

	public static final class ProtobufRDFParserFactory implements RDFParserFactory {
		@Override
		public RDFFormat getRDFFormat() {
			return Binary;
		}

		@Override
		public RDFParser getParser() {
			return new ProtobufRDFReader();
		}
	}

	public static final class ProtobufCompressedRDFWriterFactory implements RDFWriterFactory {

		@Override
		public RDFFormat getRDFFormat() {
			return QName;
		}

		@Override
		public RDFWriter getWriter(OutputStream theOutputStream) {
			// The `OutputStreamProtobufWriter` adapter is created per writer, so writers never
			// share buffering state.
			return new ProtobufCompressedRDFWriter(new OutputStreamProtobufWriter(theOutputStream));
		}

		@Override
		public RDFWriter getWriter(Writer theWriter) {
			throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
		}
	}

	public static final class ProtobufCompressedRDFParserFactory implements RDFParserFactory {
		@Override
		public RDFFormat getRDFFormat() {
			return QName;
		}

		@Override
		public RDFParser getParser() {
			return new ProtobufCompressedRDFReader();
		}
	}

	public static final class ProtobufRDFWriterFactory implements RDFWriterFactory {
		@Override
		public RDFFormat getRDFFormat() {
			return Binary;
		}

		@Override
		public RDFWriter getWriter(OutputStream theOutputStream) {
			return new ProtobufRDFWriter(new OutputStreamProtobufWriter(theOutputStream));
		}

		@Override
		public RDFWriter getWriter(Writer theWriter) {
			throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
		}
	}

}

/*
 * Rio writer that turns each Sesame statement into a `BARC.Statement` and hands it to the
 * inherited `StreamedPacketWriter`, which packs the statements into packets on the underlying
 * protobuf writer. `endRDF` calls `finish`, so output written through the inherited machinery
 * depends on `endRDF` running. Namespaces and comments are dropped, and no writer settings are
 * honoured.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.io.StreamedPacketWriter;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.WriterConfig;

public final class ProtobufRDFWriter extends StreamedPacketWriter implements RDFWriter {

	public ProtobufRDFWriter(ProtobufWriter theWriter) {
		// When no id is given, each writer gets a fresh UID from `Cores.uid()`.
		this(theWriter, Cores.uid());
	}

	public ProtobufRDFWriter(ProtobufWriter theWriter, Core.UID theId) {
		// Configures the packet stream with a `BARC.Graph` prototype, tag 1, and a packet factory
		// built from the given id and `RDFTypes.Graph.value()`.
		super(theWriter, BARC.Graph.getDefaultInstance(), 1, new DefaultBigPacketFactory(theId, RDFTypes.Graph.value(), RDFTypes.Graph.value(), null));
	}

	/**
	 * Creates a new writer that writes instances of {@link com.google.protobuf.MessageLite} in the context of packets.
	 */
	public ProtobufRDFWriter(ProtobufWriter theWriter, MessageLite thePrototype, int theTag, DefaultBigPacketFactory thePacketFactory) {
		super(theWriter, thePrototype, theTag, thePacketFactory);
	}

	@Override
	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.Binary;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		// no op
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		try {
			// `finish` is inherited. Its `IOException` is wrapped because the Rio handler methods
			// may only throw `RDFHandlerException`.
			finish();
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
		// no op
	}

	@Override
	public void handleStatement(Statement theStatement) throws RDFHandlerException {
		try {
			// Each statement is converted on its own and handed to `write` immediately.
			BARC.Statement aObj = Converters.ToSNARL.toStatement(theStatement);
			write(aObj);
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public void handleComment(String comment) throws RDFHandlerException {
		// No-op, as we don't write the comments out
	}

	@Override
	public Collection<RioSetting<?>> getSupportedSettings() {
		// With no supported settings reported, callers know that `WriterConfig` options have no
		// effect.
		return Collections.emptySet();
	}

	@Override
	public void setWriterConfig(WriterConfig theWriterConfig) {
		//no-op
	}

	@Override
	public WriterConfig getWriterConfig() {
		// A new default config is returned on every call, and `setWriterConfig` ignores its
		// argument, so changing the returned object never alters this writer.
		return new WriterConfig();
	}
}

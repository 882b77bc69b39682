/*
 * Encodes handled statements as compressed graph packets, each one preceded by a dictionary
 * packet. handleStatement converts a statement against the shared map and passes it to the
 * inherited write, which batches statements into packets. Before each packet goes out,
 * prePacketWrite sends the map's contents as a dictionary and then empties the map. endRDF flushes
 * the remainder through finish and wraps any IOException. Namespaces, comments and writer settings
 * are ignored.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.io.StreamedPacketWriter;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.WriterConfig;

/**
 * <p>Writer for some compressed RDF protocol buffer data</p>
 *
 */
public final class ProtobufCompressedRDFWriter extends StreamedPacketWriter implements RDFWriter {
	/**
	 * String-to-id entries for the pending packet. The map is passed to each statement conversion,
	 * inverted to id-to-string when the dictionary is built, and cleared after that dictionary is
	 * sent.
	 */
	private final BiMap<String, Integer> map;
	private final Core.UID mId;

	/**
	 * Constructor
	 *
	 * @param theId the id for the client
	 * @param theWriter the writer
	 */
	protected ProtobufCompressedRDFWriter(final Core.UID theId, final ProtobufWriter theWriter) {
		// Graph packets are created with this writer's id and type 52, the type the readers decode
		// as a compressed graph.
		super(theWriter, BARC.CompressedGraph.getDefaultInstance(), 1,
			  new DefaultBigPacketFactory(theId, 52, 52, null));
		
		map = HashBiMap.create();
		mId = theId;
	}

	/**
	 * Constructor
	 *
	 * @param theWriter the writer
	 */
	public ProtobufCompressedRDFWriter(final ProtobufWriter theWriter) {
		// Each writer built through this constructor gets a fresh id from Cores.uid.
		this(Cores.uid(), theWriter);
	}
	
	@Override
	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.QName;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		// noop
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		try {
			finish();
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public void handleNamespace(final String prefix, final String uri) throws RDFHandlerException {
		// noop
	}

	@Override
	public void handleStatement(final Statement theStatement) throws RDFHandlerException {
		try {
			write(Converters.ToSNARL.toStatement(theStatement, map));
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

    @Override
    protected void prePacketWrite() throws IOException {
        super.prePacketWrite();

        // send the dictionary for the pending packet before it
        writeImmediately(PacketUtils.streamPacket(mId, 58, 58, null, Converters.ToSNARL.buildDictionary(map.inverse())));

        // Clearing here makes each dictionary cover only the packet it precedes. This is why the
        // reader replaces its dictionary instead of merging it.
        map.clear();
    }

    @Override
	public void handleComment(final String theComment) throws RDFHandlerException {
		// noop
	}

	@Override
	public Collection<RioSetting<?>> getSupportedSettings() {
		return Collections.emptySet();
	}

	@Override
	public void setWriterConfig(final WriterConfig theWriterConfig) {
		// noop
	}

	@Override
	public WriterConfig getWriterConfig() {
		return new WriterConfig();
	}
}

/*
 * Reads log input through the wrapped stream and keeps payload bytes aside by id. markDataRef
 * reads an id and a byte count from the stream, then copies exactly that many following bytes into
 * a file-backed buffer stored under the id. getData later turns a stored buffer into
 * TransactionData and caches the result, so repeat lookups of the same id return the same object.
 * close releases the stream and every buffer together.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.io.ForwardingDataInput;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.FileBackedOutputStream;

import java.io.Closeable;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultLogDataInput extends ForwardingDataInput implements LogDataInput, Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLogDataInput.class);
	private final InputStream mInput;

	/**
	 * Raw payload bytes by id, filled by markDataRef; a repeated id replaces the earlier entry.
	 */
	private final Map<Long, FileBackedOutputStream> mPayloadRefs = Maps.newHashMap();
	/**
	 * Payloads already built by getData, checked first so each id is converted at most once.
	 */
	private final Map<Long, TransactionData> mPayloads = Maps.newHashMap();

	public <T extends InputStream & DataInput> DefaultLogDataInput(T theDelegate) {
		super(theDelegate);
		this.mInput = theDelegate;
	}

	@Override
	public void close() {
		Closer closer = Closer.create();
		closer.register(mInput);
		for (FileBackedOutputStream o : mPayloadRefs.values()) {
			closer.register(o);
		}
		try {
			// Closer closes every registered stream even if one fails; the failure is only logged
			// at debug, so close never throws.
			closer.close();
		}
		catch (IOException e) {
			LOGGER.debug("There was an error closing one or more streams", e);
		}
	}

	@Override
	public void markDataRef() throws IOException {
		long id = readLong();
		long cnt = readLong();

		// Keeps up to 1 << 20 (1,048,576) bytes in memory before spilling to a temporary file.
		FileBackedOutputStream out = new FileBackedOutputStream(1 << 20, true);
		// The limit stops the copy after cnt bytes, so the next marker byte stays unread; with cnt
		// 300, exactly 300 bytes are consumed.
		ByteStreams.copy(ByteStreams.limit(mInput, cnt), out);
		mPayloadRefs.put(id, out);
	}

	@Override
	public Optional<TransactionData> getData(long theId) throws IOException {
		if (mPayloads.containsKey(theId)) {
			return Optional.<TransactionData>of(mPayloads.get(theId));
		}
		else if (mPayloadRefs.containsKey(theId)) {
			FileBackedOutputStream ref = mPayloadRefs.get(theId);
			TransactionData data = TransactionData.create(ref.asByteSource());
			mPayloads.put(theId, data);
			return Optional.of(data);
		}
		else {
			return Optional.absent();
		}
	}
}

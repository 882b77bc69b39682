package com.selrobex.barc.io;

import com.selrobex.barc.Protocol;
import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Writes a stream of messages (statements, solutions...) as packets: the messages are gathered, as the repeated
 * field {@code theTag} of the prototype's message type (e.g. the statements of a {@code BARC.Graph}), into batches
 * of about {@link #BATCH_SIZE_IN_BYTES}; each batch becomes the size-delimited payload of one packet, and
 * {@link #finish()} sends the last batch in the packet that ends the sequence. Subclasses send what the batch needs
 * first (e.g. its dictionary) in {@link #prePacketWrite()}.
 */
public class StreamedPacketWriter {

	public static final int BATCH_SIZE_IN_BYTES = 1 << 20;

	private final ProtobufWriter mWriter;

	private final MessageLite mPrototype;

	private final int mTag;

	private final DefaultBigPacketFactory mPacketFactory;

	private ByteString.Output mBatch;

	private CodedOutputStream mCodedBatch;

	private boolean mFinished = false;

	protected StreamedPacketWriter(final ProtobufWriter theWriter, final MessageLite thePrototype, final int theTag, final DefaultBigPacketFactory thePacketFactory) {
		mWriter = theWriter;
		mPrototype = thePrototype;
		mTag = theTag;
		mPacketFactory = thePacketFactory;
		newBatch();
	}

	private void newBatch() {
		mBatch = ByteString.newOutput();
		mCodedBatch = CodedOutputStream.newInstance(mBatch);
	}

	protected DefaultBigPacketFactory getPacketFactory() {
		return mPacketFactory;
	}

	/**
	 * Adds the message to the current batch, and sends the batch once it is full.
	 */
	protected void write(final MessageLite theMessage) throws IOException {
		if (mFinished) {
			throw new IOException("The stream is finished");
		}

		mCodedBatch.writeMessage(mTag, theMessage);

		if (mCodedBatch.getTotalBytesWritten() >= BATCH_SIZE_IN_BYTES) {
			writeBatch(false);
		}
	}

	/**
	 * Sends the packet now, ahead of the current batch.
	 */
	protected void writeImmediately(final Protocol.BigPacket thePacket) throws IOException {
		mWriter.write(thePacket);
	}

	/**
	 * Called before each batch is sent; subclasses send here what the batch's messages refer to.
	 */
	protected void prePacketWrite() throws IOException {
	}

	/**
	 * Sends the last batch (possibly empty) in the packet that ends the sequence; nothing can be written after.
	 */
	public void finish() throws IOException {
		if (!mFinished) {
			writeBatch(true);
			mFinished = true;
		}
	}

	private void writeBatch(final boolean theEndOfSequence) throws IOException {
		mCodedBatch.flush();
		final ByteString aBatch = mBatch.toByteString();

		final ByteString.Output aPayload = ByteString.newOutput(aBatch.size() + 5);
		final CodedOutputStream aCodedPayload = CodedOutputStream.newInstance(aPayload);
		aCodedPayload.writeRawVarint32(aBatch.size());
		aCodedPayload.writeRawBytes(aBatch);
		aCodedPayload.flush();

		prePacketWrite();
		mWriter.write(mPacketFactory.create(aPayload.toByteString(), theEndOfSequence));

		newBatch();
	}

	@Override
	public String toString() {
		return "StreamedPacketWriter of " + mPrototype.getClass().getSimpleName() + " (field " + mTag + ")";
	}
}

/*
 * Round-trips the byte encodings used by the io package through streams, byte buffers, disk files
 * and segmented files. Most tests write values through one writer, read them back through a
 * matching reader, and then check that the input is fully consumed. One test pins the exact byte
 * layout so that a change to the format is caught directly. Other tests cover the short and long
 * string forms of StringIO, positioned reads and writes on a disk file after reopening, a pushback
 * reader that replays bytes already read, and values that span segment boundaries in a
 * SegmentedFile.
 */
package com.selrobex.common.io;

import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.ByteBufferByteReader;
import com.selrobex.common.io.impl.PushbackByteReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Round trips of the byte encodings that stored data rests on.
 */
public class ByteEncodingsTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * The text mixes characters that take 2, 3 and 4 bytes in UTF-8; the last is a surrogate pair.
	 * Strings are therefore checked beyond ASCII and beyond the Basic Multilingual Plane.
	 */
	private static final String TEXT = "caf\u00e9 \u6f22\u5b57 \ud83d\ude00";

	@Test
	public void writerAndReaderRoundTripEveryValueType() throws IOException {
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		ByteWriter aWriter = ByteWriters.asByteWriter(aBytes);
		aWriter.writeByte((byte) -7);
		aWriter.writeShort((short) -12345);
		aWriter.writeInt(Integer.MIN_VALUE);
		aWriter.writeVInt(300);
		// Writing -1 as a variable-length int checks that negative values survive the encoding.
		aWriter.writeVInt(-1);
		aWriter.writeLong(Long.MIN_VALUE + 3);
		aWriter.writeVLong(Long.MAX_VALUE);
		aWriter.writeVLong(-2L);
		aWriter.writeFloat(1.5f);
		aWriter.writeDouble(-Math.PI);
		aWriter.writeString(TEXT);
		aWriter.writeBoolean(true);

		// The reader is given the total length, which lets isConsumed tell whether every written
		// byte was read back.
		ByteReader aReader = ByteReaders.of(new ByteArrayInputStream(aBytes.toByteArray()), aBytes.size());
		assertEquals(-7, aReader.readByte());
		assertEquals(-12345, aReader.readShort());
		assertEquals(Integer.MIN_VALUE, aReader.readInt());
		assertEquals(300, aReader.readVInt());
		assertEquals(-1, aReader.readVInt());
		assertEquals(Long.MIN_VALUE + 3, aReader.readLong());
		assertEquals(Long.MAX_VALUE, aReader.readVLong());
		assertEquals(-2L, aReader.readVLong());
		assertEquals(1.5f, aReader.readFloat(), 0f);
		assertEquals(-Math.PI, aReader.readDouble(), 0d);
		assertEquals(TEXT, aReader.readString());
		assertTrue(aReader.readBoolean());
		assertTrue(ByteReaders.isConsumed(aReader));
	}

	@Test
	public void layoutIsBigEndianWithLowGroupFirstVarintsAndByteCountedStrings() throws IOException {
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		ByteWriter aWriter = ByteWriters.asByteWriter(aBytes);
		aWriter.writeInt(258);
		aWriter.writeVInt(300);
		aWriter.writeString("\u00e9");
		// 258 is 0x00000102, written big-endian as 0,0,1,2. 300 is 0b1_0010_1100: its low 7 bits
		// 0x2C plus the continuation bit give 0xAC, and 300 >> 7 = 2 gives 0x02. The string is a
		// 4-byte length of 2 followed by the UTF-8 bytes of é, C3 A9.
		assertArrayEquals(new byte[] { 0, 0, 1, 2, (byte) 0xAC, 0x02, 0, 0, 0, 2, (byte) 0xC3, (byte) 0xA9 }, aBytes.toByteArray());

		// a ByteBuffer reader reads what the stream writer wrote
		ByteReader aReader = new ByteBufferByteReader(ByteBuffer.wrap(aBytes.toByteArray()));
		assertEquals(258, aReader.readInt());
		assertEquals(300, aReader.readVInt());
		assertEquals("\u00e9", aReader.readString());
	}

	@Test
	public void stringIOShortAndLongFormsRoundTripThroughByteOutput() throws IOException {
		ByteOutput aOut = new ByteOutput(4);
		StringIO.INSTANCE.write("http://example.org/", aOut);
		StringIO.INSTANCE.writeLongString(TEXT, aOut);
		aOut.writeLong(42L);

		ByteBuffer aIn = ByteBuffer.wrap(aOut.data, 0, aOut.length);
		// The short form starts with a 2-byte length; the ASCII URL is 19 bytes. The absolute
		// getShort does not move the position, so reading still starts at 0.
		assertEquals(19, aIn.getShort(0));
		assertEquals("http://example.org/", StringIO.INSTANCE.read(aIn));
		assertEquals(TEXT, StringIO.INSTANCE.readLongString(aIn));
		assertEquals(42L, aIn.getLong());
		// Nothing remains after the long, so each read took exactly the bytes its write produced.
		assertEquals(0, aIn.remaining());
	}

	@Test(expected = IOException.class)
	public void stringIOShortFormRejectsMoreThan65535Bytes() throws IOException {
		// 65536 single-byte characters are one more than a 2-byte unsigned length can count, so
		// the short form must reject them.
		StringIO.INSTANCE.write(new String(new char[65536]).replace('\0', 'a'), new ByteOutput(16));
	}

	@Test
	public void diskFileRoundTripsAtPositionsAndAfterReopening() throws IOException {
		Path aRoot = mFolder.newFolder().toPath();
		DiskDirectory aDir = new DiskDirectory(aRoot, new ChannelFile.Factory());
		try (IOFile aFile = aDir.getFile("data", IOFile.Mode.READ_WRITE)) {
			// Every write names its absolute file offset, and the reads after reopening use the
			// same offsets.
			aFile.writeLong(7L, 0);
			aFile.writeVLong(1L << 40, 8);
			aFile.writeString(TEXT, 20);
			aFile.flush();
		}
		try (IOFile aFile = aDir.getFile("data", IOFile.Mode.READ_ONLY)) {
			assertEquals(7L, aFile.readLong(0));
			assertEquals(1L << 40, aFile.readVLong(8));
			assertEquals(TEXT, aFile.readString(20));
			// The length reported through IOFile matches the size of the file on disk.
			assertEquals(Files.size(aRoot.resolve("data")), aFile.length());
		}
	}

	@Test
	public void writeBufferWritesTheLongsFromTheByteOffset() throws IOException {
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		// Offset 16 and length 16 are counted in bytes, so they select array elements 2 and 3, the
		// values 3 and 4.
		ByteWriters.asByteWriter(aBytes).writeBuffer(new long[] { 1L, 2L, 3L, 4L }, 16, 16);
		ByteReader aReader = ByteReaders.of(new ByteArrayInputStream(aBytes.toByteArray()), aBytes.size());
		assertEquals(3L, aReader.readLong());
		assertEquals(4L, aReader.readLong());
		assertTrue(ByteReaders.isConsumed(aReader));
	}

	@Test
	public void pushbackReaderReadsPushedBytesBeforeTheRest() throws IOException {
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		ByteWriter aWriter = ByteWriters.asByteWriter(aBytes);
		aWriter.writeInt(512);
		aWriter.writeString("x");
		ByteReader aReader = ByteReaders.of(new ByteArrayInputStream(aBytes.toByteArray()));

		int aTag = aReader.readInt();
		// Ints.toByteArray gives the same big-endian 4 bytes that writeInt produced, so pushing
		// them back replays the tag ahead of the unread string.
		ByteReader aPushback = new PushbackByteReader(aReader, com.google.common.primitives.Ints.toByteArray(aTag));
		// The position counts from the start of the pushed bytes, not from where the underlying
		// reader stands.
		assertEquals(0, aPushback.getPosition());
		assertEquals(512, aPushback.readInt());
		assertEquals("x", aPushback.readString());
		assertTrue(ByteReaders.isConsumed(aPushback));
	}

	@Test
	public void serializedValueLeavesTheInputAtTheDataAfterIt() throws IOException {
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		DataOutputStream aOut = new DataOutputStream(aBytes);
		DataOutputFunnels.<String>serializable().funnel(TEXT, aOut);
		DataOutputFunnels.Primitives.LONG.funnel(42L, aOut);

		DataInputStream aIn = new DataInputStream(new ByteArrayInputStream(aBytes.toByteArray()));
		assertEquals(TEXT, DataInputProcessors.<String>serializable().processInput(aIn));
		// Reading the long right after the serialized string shows that the string read stopped
		// exactly at the end of its own bytes.
		assertEquals(Long.valueOf(42L), DataInputProcessors.Primitives.LONG.processInput(aIn));
	}

	@Test
	public void segmentedFileKeepsWritesAcrossSegmentsAndReopening() throws IOException {
		Path aFile = mFolder.newFile().toPath();
		try (RandomAccessFile aRaf = new RandomAccessFile(aFile.toFile(), "rw"); FileChannel aChannel = aRaf.getChannel()) {
			// Segments are 64 bytes. The long at 60 with length 8 covers bytes 60 to 67 and
			// crosses the boundary at 64. Offset 1000 lies in segment 15 (1000 / 64).
			SegmentedFile aSegments = SegmentedFileBuilder.newBuilder().file(aChannel).segmentSize(64).maxMemory(128).build();
			aSegments.getBuffer(10).putLong(7L);
			aSegments.getBuffer(60, 8).putLong(8L);
			aSegments.getBuffer(1000).putInt(9);
			// close runs inside the try block, while the channel it was built on is still open.
			aSegments.close();
		}
		try (RandomAccessFile aRaf = new RandomAccessFile(aFile.toFile(), "r"); FileChannel aChannel = aRaf.getChannel()) {
			// The file is reopened read-only with only the segment size set, and
			// slicedBuffers(false) is chosen this time.
			SegmentedFile aSegments = SegmentedFileBuilder.newBuilder().file(aChannel).segmentSize(64).slicedBuffers(false).build();
			ByteBuffer aBuffer = aSegments.getBuffer(10);
			// With unsliced buffers, the returned buffer is positioned at the absolute offset 10.
			assertEquals(10, aBuffer.position());
			assertEquals(7L, aBuffer.getLong());
			assertEquals(8L, aSegments.getBuffer(60, 8).getLong());
			assertEquals(9, aSegments.getBuffer(1000).getInt());
			aSegments.close();
		}
	}
}

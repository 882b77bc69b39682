package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.StringIO;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.TypedLiteral;
import com.drasator.stark.io.LanguageHandler;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Handles the serialization/reading/writing of terms.
 *
 */
public class ValueIO {

	/**
	 * The fixed string IO
	 */
	private static final StringIO STRING_IO = StringIO.INSTANCE;

	/**
	 * Enum to represent the type of the value
     * <p>
     * DO NOT CHANGE the IDs in this enum they are used when serializing data
     * <p>
     * The ID must equal the ordinal of the enum+1 as this is checked below
	 */
	public enum ValueType {
		/**
		 * Ids are persisted as the first byte of each serialized value, and each id must equal its
		 * slot in VALUE_TYPES. A new type takes the next id and is appended both here and to that
		 * array.
		 */
		URI(1),
		BNODE(2),
		LITERAL(3),
		LANG_LITERAL(4),
		TYPED_LITERAL(5),
		/**
		 * Built in datatype literal of the form "lexicalValue"^^byte  where we can compress "123"^^xsd:int to "123"^^0
		 */
		BUILTIN_TYPED_LITERAL(6),
        /**
         * An IRI that has been compressed by removing the namespace of the IRI from the stored string and replacing it with
         * a unique identifier that can be used to lookup the namespace during reads.
         */
        NAMESPACE_COMPRESSED_URI(7),
        LITERAL_COMPRESSED(8),
        LANG_LITERAL_COMPRESSED(9),
        TYPED_LITERAL_COMPRESSED(10),
        /**
         * A typed literal where the datatype is a compressed IRI, this is used when the label is
         * below the literal compression threshold
         */
        LITERAL_DATATYPE_COMPRESSED(11)
		;

		private final int id;

		public int getId() {
			return id;
		}

		ValueType(int theId) {
			id = theId;
		}
	}

    /**
     * Am array of valid types, used so we can do a <b>fast</b> lookup on the type id to its enum.
     */
    private static final ValueType VALUE_TYPES[] =
            new ValueType[]{null,
                            ValueType.URI,
                            ValueType.BNODE,
                            ValueType.LITERAL,
                            ValueType.LANG_LITERAL,
                            ValueType.TYPED_LITERAL,
                            ValueType.BUILTIN_TYPED_LITERAL,
                            ValueType.NAMESPACE_COMPRESSED_URI,
                            ValueType.LITERAL_COMPRESSED,
                            ValueType.LANG_LITERAL_COMPRESSED,
                            ValueType.TYPED_LITERAL_COMPRESSED,
                            ValueType.LITERAL_DATATYPE_COMPRESSED};

    static {
        // Checks that slot i holds the type whose id is i, so read can index the array directly
        // with the stored tag byte. A mismatch fails class initialization, which stops ValueIO
        // from loading.
        for (int i = 1; i < VALUE_TYPES.length; i++) {
            if (VALUE_TYPES[i].id != i) {
                throw new RuntimeException("Invalid ID for " + VALUE_TYPES[i] +
                                           " Expected: " + VALUE_TYPES[i].id + " Actual: " + i);
            }
        }
    }

	/**
	 * Create a new {@link com.selrobex.drasator.dht.dictionary.ValueIO}
	 * @param theCompressURIs <code>true</code> to compress the namespace of URIs
	 * @param theCompressLiteralTypes <code>true</code> to compress the types (datatypes) of literals
	 * @param theCompressLiteralThreshold the literal compression threshold
	 */
	public ValueIO(final boolean theCompressURIs, final boolean theCompressLiteralTypes, final int theCompressLiteralThreshold,
	               final LanguageHandler theLanguageHandler) {
		mCompressURIs = theCompressURIs;
		mCompressLiteralTypes = theCompressLiteralTypes;
		mCompressLiteralThreshold = theCompressLiteralThreshold;
		mLanguageHandler = theLanguageHandler;
	}

	public boolean isCompressURIs() {
		return mCompressURIs;
	}

	public boolean isCompressLiteralTypes() {
		return mCompressLiteralTypes;
	}

	public int getCompressLiteralThreshold() {
		return mCompressLiteralThreshold;
	}

	public LanguageHandler getLanguageHandler() {
		return mLanguageHandler;
	}

	/**
	 * A wrapper that determines whether a value is valid.
	 *
	 * @param theVal  The value
	 * @return   Whether the value is valid.
	 */
	public static boolean isValidType(int theVal)
	{
		// Slot 0 is null, so 0 and anything past the last type are rejected.
		return theVal > 0 && theVal < VALUE_TYPES.length;
	}

	/**
	 * Return a type given a value.
	 *
	 * _NOTE: This will cause an ArrayIndexOutOfBounds exception in the case of an invalid value_
	 *
	 * @param theVal  The value
	 * @return        The type
	 */
	static ValueType getType(int theVal) {
		return VALUE_TYPES[theVal];
	}

	public Value read(ByteBuffer in, final MappingDictionary theDict) throws IOException {
		final byte typeId = in.get();
		if (typeId >= VALUE_TYPES.length) {
			throw new IOException("Invalid dictionary value");
		}
		final ValueType type = VALUE_TYPES[typeId];

		switch (type) {
			case URI:
				return Values.iri(STRING_IO.read(in));
            case NAMESPACE_COMPRESSED_URI:
                // The layout is tag, 8-byte namespace id, then local name. The IRI is rebuilt by
                // appending the local name to the string form of the namespace value.
                final long nameSpaceID = in.getLong();
                final String localName = STRING_IO.read(in);
                return Values.iri(theDict.getValue(nameSpaceID) + localName);
			case BNODE:
				return Values.bnode(STRING_IO.read(in));
			case LITERAL:
				// Literal labels use the long-string encoding. IRIs, blank nodes, datatype IRIs
				// and language tags use the short form.
				return Values.literal(STRING_IO.readLongString(in));
            case LITERAL_COMPRESSED:
                return Values.literal(readCompressed(in));
			case LANG_LITERAL:
				// Label comes before language tag, the same order write uses.
				return Values.literal(STRING_IO.readLongString(in), STRING_IO.read(in));
            case LANG_LITERAL_COMPRESSED:
                return Values.literal(readCompressed(in), STRING_IO.read(in));
			case TYPED_LITERAL:
                return Values.literal(STRING_IO.readLongString(in),
                                      Values.iri(STRING_IO.read(in)));
            case TYPED_LITERAL_COMPRESSED:
                return Values.literal(readCompressed(in),
                                      Values.iri(STRING_IO.read(in)));
            case BUILTIN_TYPED_LITERAL:
                final String label = STRING_IO.readLongString(in);
                final byte datatypeIndex = in.get();
                // Only the exact lexical forms "true" and "false" map to boolean literals. Any
                // other boolean label, and every other built-in type, is rebuilt as a TypedLiteral
                // holding the stored label.
                if(datatypeIndex == BuiltinDatatypes.BOOLEAN) {
                    if(label.equals("true")) {
                        return Values.literal(true);
                    } else if(label.equals("false")) {
                        return Values.literal(false);
                    }
                }
                final Datatype datatype = BuiltinDatatypes.getDatatype(datatypeIndex);
				return new TypedLiteral(label, datatype.iri(), datatype);
            case LITERAL_DATATYPE_COMPRESSED:
                // The long is the dictionary id that write got for the datatype IRI.
                return Values.literal(STRING_IO.readLongString(in), (IRI) theDict.getValue(in.getLong()));
            default:
                return null;
		}
	}

	public ByteOutput write(final Value theValue, final MappingDictionary theDict, final boolean theAdd) throws IOException {
		// The initial capacity is max(128, 2 × lexical length). A 40-char value gets 128 bytes and
		// a 100-char value gets 200.
		final String stringValue = Value.lex(theValue);
		final ByteOutput out = new ByteOutput(Math.max(128, 2 * stringValue.length()));
		if (theValue instanceof IRI) {
			final IRI uri = (IRI)theValue;
            final String localName = uri.localName();
			// An IRI with an empty local name has nothing to split off, so it is stored whole as
			// URI.
			if (mCompressURIs && localName.length() > 0) {
                final IRI nameSpace = Values.iri(uri.namespace());
                // With theAdd false the namespace is only looked up, so this lookup can fail.
                final long namespaceID = theAdd ? theDict.add(nameSpace) : theDict.getID(nameSpace);
                // the namespace has no id in the dictionary, so the value cannot be serialized
                if(namespaceID == -3L) {
                    return null;
                }
                // This layout is the one the NAMESPACE_COMPRESSED_URI case of read expects.
                out.writeByte(ValueType.NAMESPACE_COMPRESSED_URI.id);
                out.writeLong(namespaceID);
                STRING_IO.write(localName, out);
			}
			else {
				out.writeByte(ValueType.URI.id);
				STRING_IO.write(stringValue, out);
			}
		}
		else if (theValue instanceof BNode) {
			out.writeByte(ValueType.BNODE.id);
			STRING_IO.write(stringValue, out);
		}
		else {
			final Literal theLiteral = (Literal)theValue;
            final String label = theLiteral.label();
			final IRI datatype = theLiteral.datatypeIRI();
            final Datatype builtInDatatype = theLiteral.datatype();
            if(!Literal.isLanguageLiteral(theLiteral)) {
                // Labels shorter than the threshold are stored raw, and anything at or above it is
                // deflated. With a threshold of 500, a 499-char label is raw and a 500-char label
                // is compressed.
                if(label.length() < mCompressLiteralThreshold) {
                    // UDF and any datatype without a built-in slot get a negative index and take
                    // one of the IRI-based encodings.
                    final byte datatypeIndex = builtInDatatype != Datatype.UDF ? BuiltinDatatypes.getIndex(builtInDatatype) : -1;
                    if (datatypeIndex < 0) {
                        if(mCompressLiteralTypes) {
                            out.writeByte(ValueType.LITERAL_DATATYPE_COMPRESSED.id);
                            STRING_IO.writeLongString(label, out);
                            // The datatype is added to the dictionary whatever theAdd is.
                            out.writeLong(theDict.add(datatype));
                        }
                        else {
                            out.writeByte(ValueType.TYPED_LITERAL.id);
                            STRING_IO.writeLongString(label, out);
                            STRING_IO.write(datatype.toString(), out);
                        }
                    }
                    else {
                        out.writeByte(ValueType.BUILTIN_TYPED_LITERAL.id);
                        STRING_IO.writeLongString(label, out);
                        out.writeByte(datatypeIndex);
                    }
                }
                else {
                    // Long labels always carry the full datatype IRI string, even when the
                    // datatype is built in or type compression is on.
                    out.writeByte(ValueType.TYPED_LITERAL_COMPRESSED.id);
                    writeCompressed(label, out);
                    STRING_IO.write(datatype.toString(), out);
                }
            }
            else if(Literal.isLanguageLiteral(theLiteral)) {
                // The label is written first and the normalized language tag after it. read
                // returns the tag as stored, so normalization happens only here.
                if(label.length() < mCompressLiteralThreshold) {
                    out.writeByte(ValueType.LANG_LITERAL.id);
                    STRING_IO.writeLongString(label, out);
                }
                else {
                    out.writeByte(ValueType.LANG_LITERAL_COMPRESSED.id);
                    writeCompressed(label, out);
                }

                // The tag is present because this branch runs only for language literals.
                final String lang = theLiteral.lang().get();
                final String normalizedLang = mLanguageHandler.normalizeLanguageTag(lang);
                STRING_IO.write(normalizedLang, out);
            }
            else {
                if(label.length() < mCompressLiteralThreshold) {
                    out.writeByte(ValueType.LITERAL.id);
                    STRING_IO.writeLongString(label, out);
                }
                else {
                    out.writeByte(ValueType.LITERAL_COMPRESSED.id);
                    writeCompressed(label, out);
                }
            }
		}
		return out;
	}

    private void writeCompressed(final String theString, final DataOutput out) throws IOException {
        // Presized to the threshold because only labels at least that long reach this method.
        final ByteOutput uncompressedData = new ByteOutput(mCompressLiteralThreshold);
        // The label is framed with writeLongString before deflating, so readCompressed can decode
        // the inflated bytes with readLongString.
        STRING_IO.writeLongString(theString, uncompressedData);
        Deflater compressor = new Deflater();
        try {
            compressor.setInput(uncompressedData.data, 0, uncompressedData.length);
            // Without finish() the deflater never reports finished and the loop below would not
            // end.
            compressor.finish();
            final ByteOutput compressedData = new ByteOutput(mCompressLiteralThreshold);
            byte[] buf = new byte[1024];
            while (!compressor.finished()) {
                final int count = compressor.deflate(buf);
                compressedData.write(buf, 0, count);
            }
            // The layout is uncompressed length, compressed length, then deflated bytes. The first
            // length lets the reader allocate the exact output buffer.
            out.writeInt(uncompressedData.length);
            out.writeInt(compressedData.length);
            out.write(compressedData.data, 0, compressedData.length);
        }
        finally {
            // Frees the deflater's native memory, including when writing throws.
            compressor.end();
        }
    }

    private static String readCompressed(final ByteBuffer in) throws IOException {
        final Inflater decompressor = new Inflater();
        try {
            final int uncompressedDataLength = in.getInt();
            final int compressedDataLength = in.getInt();
            final byte[] compressedData = new byte[compressedDataLength];
            in.get(compressedData, 0, compressedDataLength);
            decompressor.setInput(compressedData);
            final byte[] uncompressedData = new byte[uncompressedDataLength];
            // A single inflate call is enough only because the buffer is exactly the recorded
            // uncompressed size. The asserts check this only when assertions are enabled.
            final int count = decompressor.inflate(uncompressedData);
            assert count == uncompressedDataLength;
            assert decompressor.finished();
            // DataOutput writes integers big-endian, so the inflated bytes are read in that order.
            final ByteBuffer bytes = ByteBuffers.wrap(uncompressedData, ByteOrder.BIG_ENDIAN);
            return STRING_IO.readLongString(bytes);
        }
        catch (DataFormatException e) {
            // Callers only need to handle IOException for corrupt compressed data.
            throw new IOException(e);
        }
        finally {
            decompressor.end();
        }
    }

    /**
     * True if URI namespaces should be compressed
     */
	private final boolean mCompressURIs;

    /**
     * True if literal types should be compressed
     */
	private final boolean mCompressLiteralTypes;

    /**
     * Any literal value that is at least this size should be compressed
     */
	private final int mCompressLiteralThreshold;

	private final LanguageHandler mLanguageHandler;
}

/*
 * Encodes RDF values into a tagged binary record and decodes them back. Each record starts with
 * one type byte taken from ValueType, followed by a payload for that type: StringIO strings,
 * 8-byte dictionary IDs, or a deflate-compressed label for long literals. Writing picks the
 * encoding from the value's kind and from the configured flags for URI namespace compression,
 * datatype compression, the literal length threshold and edge properties. Reading switches on the
 * type byte and resolves any stored IDs through a MappingDictionary. An instance holds only this
 * configuration, and the mapping from ID to ValueType is checked when the class loads.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.StringIO;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.impl.StatementImpl;
import com.drasator.stark.impl.TypedLiteral;
import com.drasator.stark.io.LanguageHandler;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.ToLongFunction;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.drasator.stark.Values.bnode;
import static com.drasator.stark.Values.iri;
import static com.drasator.stark.Values.literal;
import static java.nio.ByteOrder.BIG_ENDIAN;

/**
 * Utility class to read/write a binary RDF value
 */
public class ValueIO {

    private static final StringIO STRING_IO = StringIO.INSTANCE;

    /**
     * The ID of each constant is the first byte of every record written with it, and read maps
     * that byte back through VALUE_TYPES, so renumbering a constant would make records already
     * stored decode as a different type.
     */
    public enum ValueType {
        // Internal ID starts counting at 1 (0 is reserved for null/missing values)
        URI(1),
        BNODE(2),
        LITERAL(3),
        LANG_LITERAL(4),
        TYPED_LITERAL(5),
        BUILTIN_TYPED_LITERAL(6),
        NAMESPACE_COMPRESSED_URI(7),
        LITERAL_COMPRESSED(8),
        LANG_LITERAL_COMPRESSED(9),
        TYPED_LITERAL_COMPRESSED(10),
        LITERAL_DATATYPE_COMPRESSED(11),
        // Last value type must always have the maximum ID
        STATEMENT_REF(12);

        private final int id;

        public int getId() {
            return id;
        }

        ValueType(int id) {
            this.id = id;
        }
    }

    /**
     * Indexed by type ID so read can turn the stored byte into a ValueType with one array lookup;
     * slot 0 holds null because ID 0 is kept for null or missing values.
     */
    private static final ValueType[] VALUE_TYPES = {
        null, 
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
        ValueType.LITERAL_DATATYPE_COMPRESSED,
        ValueType.STATEMENT_REF
    };
    static {
        // Make sure value types are never accidentally re-ordered
        for (int id = 1; id < VALUE_TYPES.length; ++id) {
            // A misplaced entry, for example LITERAL put in slot 2, makes the ID differ from its
            // slot index, and the exception thrown here stops the class from initializing at all.
            if (VALUE_TYPES[id].id != id) {
                throw new RuntimeException("Invalid ID for " + VALUE_TYPES[id] + " Expected: " + VALUE_TYPES[id].id + " Actual: " + id);
            }
        }
    }

    /**
     * If true, URI values will be compressed using namespace dictionary IDs
     */
    private final boolean mCompressURIs;
    
    /**
     * If true, literal types will be compressed using datatype dictionary IDs
     */
    private final boolean mCompressLiteralTypes;

    /**
     * Label length at or above which literals are compressed
     */
    private final int mCompressLiteralThreshold;

    /**
     * Used only when writing, to normalize a language tag before it is stored; read returns the
     * stored tag unchanged.
     */
    private final LanguageHandler mLanguageHandler;

    /**
     * Checked only when write is asked to add a statement value; writes that only look up IDs skip
     * the check.
     */
    private final boolean mEdgeProps;

    /**
     * The threshold is compared with the label length in chars; with a threshold of 0 or below, no
     * label length is less than it, so every literal takes a compressed path.
     */
    public ValueIO(boolean theCompressURIs, boolean theCompressLiteralTypes, int theCompressLiteralThreshold,
                   LanguageHandler theLanguageHandler, boolean theEdgeProps) {
        mCompressURIs = theCompressURIs;
        mCompressLiteralTypes = theCompressLiteralTypes;
        mCompressLiteralThreshold = theCompressLiteralThreshold;
        mLanguageHandler = theLanguageHandler;
        mEdgeProps = theEdgeProps;
    }

    public boolean isCompressURIs() {
        return mCompressURIs;
    }

    public boolean isCompressLiteralTypes() {
        return mCompressLiteralTypes;
    }

    public boolean isEdgePropertiesEnabled() {
        return mEdgeProps;
    }

    public int getCompressLiteralThreshold() {
        return mCompressLiteralThreshold;
    }

    public boolean getCompressLiteralTypes() {
        return mCompressLiteralTypes;
    }

    LanguageHandler getLanguageHandler() {
        return mLanguageHandler;
    }

    /**
     * Accepts 1 through 12 and rejects the reserved 0.
     */
    public static boolean isValidType(int id) {
        return id > 0 && id < VALUE_TYPES.length;
    }

    /**
     * Does no bounds check: 0 returns null, and an ID outside the array throws
     * ArrayIndexOutOfBoundsException; call isValidType first.
     */
    public static ValueType getType(int id) {
        return VALUE_TYPES[id];
    }

    /**
     * Read a value from the text data file.
     *
     * @param theIn     the input stream from which to read the data.
     * @param theDictionary the dictionary to use for reverse lookups of namespaces
     * @return the newly read value, positioned at the end of the current value in the input stream.
     * @throws IOException if there is a problem reading the value
     */
    public Value read(final ByteBuffer theIn, final MappingDictionary theDictionary) throws IOException {

        // The byte is signed, so a stored value of 128 to 255 reads as negative and the check
        // below rejects it.
        byte typeId = theIn.get();
        if (typeId < 0 || typeId >= VALUE_TYPES.length) {
            throw new IOException("Invalid dictionary value");
        }

        final ValueType type = VALUE_TYPES[typeId];

        switch (type) {
            case URI:
                return iri(STRING_IO.read(theIn));

            // The layout is an 8-byte namespace ID followed by the local name; the IRI is rebuilt
            // by joining the namespace value's string form with that local name.
            case NAMESPACE_COMPRESSED_URI:
                long nameSpaceID = theIn.getLong();
                String localName = STRING_IO.read(theIn);
                return iri(theDictionary.getValue(nameSpaceID) + localName);

            case BNODE:
                return bnode(STRING_IO.read(theIn));

            case LITERAL:
                // Literal labels are read with readLongString and IRIs, blank nodes and tags with
                // read, matching the calls write uses for each field.
                return literal(STRING_IO.readLongString(theIn));

            case LITERAL_COMPRESSED:
                return literal(readCompressed(theIn));

            case LANG_LITERAL:
                return literal(STRING_IO.readLongString(theIn), STRING_IO.read(theIn));

            case LANG_LITERAL_COMPRESSED:
                return literal(readCompressed(theIn), STRING_IO.read(theIn));

            case TYPED_LITERAL:
                return literal(STRING_IO.readLongString(theIn), iri(STRING_IO.read(theIn)));

            case TYPED_LITERAL_COMPRESSED:
                return literal(readCompressed(theIn), iri(STRING_IO.read(theIn)));

            // The payload is the label followed by one byte that indexes BuiltinDatatypes; only
            // the exact labels "true" and "false" take the boolean shortcut, so a boolean label
            // such as "1" falls through to a TypedLiteral.
            case BUILTIN_TYPED_LITERAL:
                String label = STRING_IO.readLongString(theIn);
                byte datatype = theIn.get();
                
                // Boolean literals with canonical labels use the shared boolean literals
                if (datatype == BuiltinDatatypes.BOOLEAN) {
                    if (label.equals("true")) {
                        return literal(true);
                    }
                    else if (label.equals("false")) {
                        return literal(false);
                    }
                }
                final Datatype builtinDatatype = BuiltinDatatypes.getDatatype(datatype);
                return new TypedLiteral(label, builtinDatatype.iri(), builtinDatatype);

            case LITERAL_DATATYPE_COMPRESSED:
                // The datatype is stored as an 8-byte dictionary ID, and the value it resolves to
                // is cast to IRI.
                return literal(STRING_IO.readLongString(theIn), (IRI) theDictionary.getValue(theIn.getLong()));

            case STATEMENT_REF:
                // Four 8-byte IDs in the order subject, predicate, object, context, the same order
                // write emits them; the casts require the subject and context to resolve to
                // Resources and the predicate to an IRI.
                final Value subject = readEncodedValue(theIn, theDictionary);
                final Value predicate = readEncodedValue(theIn, theDictionary);
                final Value object = readEncodedValue(theIn, theDictionary);
                final Value context = readEncodedValue(theIn, theDictionary);
                return new StatementImpl((Resource) subject, (IRI) predicate, object, (Resource) context);

            default:
                return null;
        }
    }

    private Value readEncodedValue(final ByteBuffer theIn, final MappingDictionary theDictionary) {
        // checkNotNull turns an ID the dictionary cannot resolve into a NullPointerException here
        // rather than a statement with a null part.
        final long id = theIn.getLong();
        return checkNotNull(theDictionary.getValue(id));
    }

    /**
     * Write the provided value to the data file, returning the output buffer in which the value has been recorded.
     *
     * @param theValue the value to write
     * @param theDictionary the dictionary to use for value -> internal ID mapping
     * @param theAdd if true, new values will be added to the dictionary, otherwise just returned.
     * @return a buffer containing the value.
     * @throws IOException if there is a problem writing the value
     */
    public ByteOutput write(final Value theValue, final ValueMapper theDictionary, final boolean theAdd) throws IOException {
        // The lexical form is computed once and reused as the IRI or blank node payload; the
        // initial capacity is twice its char count with a floor of 128, so a 100-char IRI starts
        // with a 200-byte buffer.
        final String aStringValue = Value.lex(theValue);

        final ByteOutput aBOS = new ByteOutput(Math.max(128, 2 * aStringValue.length()));

        write(aBOS, aStringValue, theValue, theDictionary, theAdd);

        return aBOS;
    }
    
    /**
     * Returns theOS, or null when a namespace or datatype lookup returns -3L; that check comes
     * before the type byte is written, so in that case theOS receives nothing.
     */
    public DataOutput write(final DataOutput theOS, final String theStringValue, final Value theValue, final ValueMapper theDictionary, final boolean theAdd) throws IOException {
        
        if (theValue instanceof IRI)  {
            // split as read() rebuilds it: an IRI made of a namespace and a local name may split elsewhere
            IRI aURI = iri(theStringValue);

            String aLocalName = aURI.localName();
            
            // We can only apply namespace compression if the localname is non-empty
            if (mCompressURIs && aLocalName.length() > 0) {

                // With theAdd the namespace IRI is added to the dictionary; otherwise it is only
                // looked up.
                IRI aNameSpace = iri(aURI.namespace());
                long aNameSpaceID = theAdd ? theDictionary.add(aNameSpace) : theDictionary.getID(aNameSpace);

                if (aNameSpaceID == -3L) {
                    return null;
                }

                // Layout is the type byte, the 8-byte namespace ID and then the local name, which
                // is the order read consumes them.
                theOS.writeByte(ValueType.NAMESPACE_COMPRESSED_URI.id);
                theOS.writeLong(aNameSpaceID);

                STRING_IO.write(aLocalName, theOS);
            }
            else {
                // Taken when URI compression is off or the local name is empty; the full string is
                // stored.
                theOS.writeByte(ValueType.URI.id);
                STRING_IO.write(theStringValue, theOS);
            }
        }
        else if (theValue instanceof BNode) {
            theOS.writeByte(ValueType.BNODE.id);
            STRING_IO.write(theStringValue, theOS);
        }
        else if (theValue instanceof Literal) {
            Literal aLiteral = (Literal) theValue;

            String aLabel = aLiteral.label();
            final IRI aDatatype = aLiteral.datatypeIRI();
            Datatype builtinDatatype = aLiteral.datatype();

            if (!Literal.isLanguageLiteral(aLiteral)) {
            
                // Labels shorter than the threshold are stored inline; with a threshold of 500, a
                // 499-char label stays inline and a 500-char label goes to
                // TYPED_LITERAL_COMPRESSED.
                if (aLabel.length() < mCompressLiteralThreshold) {
                    // UDF is forced to -1 so it takes the non-builtin path, and a negative index
                    // from getIndex means the datatype has no builtin slot.
                    final byte datatypeIndex = builtinDatatype == Datatype.UDF ? -1 : BuiltinDatatypes.getIndex(builtinDatatype);
                    if (datatypeIndex < 0) {
                        if (mCompressLiteralTypes) {
                            final long aDatatypeID = theAdd ? theDictionary.add(aDatatype) : theDictionary.getID(aDatatype);
                            if (aDatatypeID == -3L) {
                                return null;
                            }

                            // The label is written before the datatype ID, matching read, which
                            // takes the label first and then the long.
                            theOS.writeByte(ValueType.LITERAL_DATATYPE_COMPRESSED.id);
                            STRING_IO.writeLongString(aLabel, theOS);
                            // Stores the datatype IRI by dictionary id.
                            theOS.writeLong(aDatatypeID);
                        }
                        else {
                            theOS.writeByte(ValueType.TYPED_LITERAL.id);
                            STRING_IO.writeLongString(aLabel, theOS);
                            STRING_IO.write(aDatatype.toString(), theOS);
                        }
                    }
                    else {
                        theOS.writeByte(ValueType.BUILTIN_TYPED_LITERAL.id);
                        STRING_IO.writeLongString(aLabel, theOS);
                        theOS.writeByte(datatypeIndex);
                    }
                }
                else {
                    // Compressed labels always store the datatype IRI as a full string, whatever
                    // mCompressLiteralTypes and the builtin index say; read rebuilds it with
                    // iri().
                    theOS.writeByte(ValueType.TYPED_LITERAL_COMPRESSED.id);
                    writeCompressed(aLabel, theOS);
                    STRING_IO.write(aDatatype.toString(), theOS);
                }
            }
            else {
                // The same threshold rule applies to language literals, and in both branches the
                // tag follows the label.
                if (aLabel.length() < mCompressLiteralThreshold) {
                    theOS.writeByte(ValueType.LANG_LITERAL.id);
                    STRING_IO.writeLongString(aLabel, theOS);
                }
                else {
                    theOS.writeByte(ValueType.LANG_LITERAL_COMPRESSED.id);
                    writeCompressed(aLabel, theOS);
                }

                String lang = aLiteral.lang().get();
                lang = mLanguageHandler.normalizeLanguageTag(lang);
                STRING_IO.write(lang, theOS);
            }

        }
        else {

            // Any value that is not an IRI, blank node or literal is cast to Statement, so another
            // type throws ClassCastException below; the edge-properties check applies only when
            // adding.
            if (theAdd) {
                checkState(mEdgeProps, "Option edge.properties is not enabled for this database, cannot add an edge property to: %s", theValue); 
            }
            
            Statement t = (Statement) theValue;
            theOS.writeByte(ValueType.STATEMENT_REF.id);

            // Chooses between add and lookup once; the four IDs go out in subject, predicate,
            // object, context order.
            final ToLongFunction<Value> mapper = theAdd ? theDictionary::add : theDictionary::getID;

            theOS.writeLong(mapper.applyAsLong(t.subject()));
            theOS.writeLong(mapper.applyAsLong(t.predicate()));
            theOS.writeLong(mapper.applyAsLong(t.object()));
            theOS.writeLong(mapper.applyAsLong(t.context()));
        }

        return theOS;
    }

    /**
     * The label is first encoded with writeLongString into a temporary buffer, then deflated in
     * 1024-byte chunks until the deflater reports finished. The output is the uncompressed length,
     * the compressed length and the compressed bytes; end() in finally frees the deflater's native
     * memory even if a write throws.
     */
    private void writeCompressed(final String theString, final DataOutput theOutput) throws IOException {

        ByteOutput uncompressedData = new ByteOutput(mCompressLiteralThreshold);
        STRING_IO.writeLongString(theString, uncompressedData);

        Deflater compressor = new Deflater();
        try {
            compressor.setInput(uncompressedData.data, 0, uncompressedData.length);
            compressor.finish();

            ByteOutput compressedData = new ByteOutput(mCompressLiteralThreshold);
            byte[] buf = new byte[1024];
            while (!compressor.finished()) {
                final int aCount = compressor.deflate(buf);
                compressedData.write(buf, 0, aCount);
            }

            theOutput.writeInt(uncompressedData.length);
            theOutput.writeInt(compressedData.length);
            theOutput.write(compressedData.data, 0, compressedData.length);
        }
        finally {
            compressor.end();
        }

    }

    /**
     * Static and independent of the threshold, so any instance can decode a compressed label. It
     * reads the two lengths, copies exactly the compressed bytes, inflates them and decodes the
     * long string that writeCompressed wrapped. A DataFormatException from corrupt input is
     * rethrown as IOException.
     */
    private static String readCompressed(final ByteBuffer theBuffer) throws IOException {
        
        Inflater decompressor = new Inflater();
        try {
            final int uncompressedDataLength =  theBuffer.getInt();
            final int compressedDataLength = theBuffer.getInt();
            byte[] compressedData = new byte[compressedDataLength];

            theBuffer.get(compressedData, 0, compressedDataLength);
            decompressor.setInput(compressedData);

            byte[] uncompressedData = new byte[uncompressedDataLength];

            // One inflate call is enough because the target array has the exact recorded
            // uncompressed length; the asserts below run only when assertions are enabled.
            final int aCount = decompressor.inflate(uncompressedData);
            assert aCount == uncompressedDataLength;
            assert decompressor.finished();

            ByteBuffer bytes = ByteBuffers.wrap(uncompressedData, BIG_ENDIAN);

            return STRING_IO.readLongString(bytes);

        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            decompressor.end();
        }
    }
}

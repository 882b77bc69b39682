/*
 * Encodes RDF values into the byte records that the value files store, and decodes them again.
 * write picks a ValueType from the value's kind and the options, emits that type's id as the first
 * byte, and then writes the payload. read dispatches on that byte and must consume the fields in
 * the same order. URIs can store a dictionary ID for their namespace, and non-builtin literal
 * datatypes can be stored as dictionary IDs. Labels at or above the threshold length are deflated.
 * Any change to the ids or to the field order changes the stored format.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.StringIO;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.dictionary.MappingDictionary;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

class ValueIO {

    public static final ValueFactory FACTORY = DrasatorValueFactory.instance();

    private static final StringIO STRING_IO = StringIO.INSTANCE;

    enum ValueType {
        /**
         * Each id is the first byte of every record and indexes VALUE_TYPES, so the ids must stay
         * stable.
         */
        URI(1), BNODE(2), LITERAL(3), LANG_LITERAL(4), TYPED_LITERAL(5), BUILTIN_TYPED_LITERAL(6), NAMESPACE_COMPRESSED_URI(7), LITERAL_COMPRESSED(8), LANG_LITERAL_COMPRESSED(9), TYPED_LITERAL_COMPRESSED(10), LITERAL_DATATYPE_COMPRESSED(11);

        private final int id;

        ValueType(int id) {
            this.id = id;
        }
    }

    /**
     * Indexed by type id; slot 0 is empty, so a zero byte never decodes to a type.
     */
    private static final ValueType[] VALUE_TYPES = new ValueType[] {
        null, ValueType.URI, ValueType.BNODE, ValueType.LITERAL, ValueType.LANG_LITERAL, ValueType.TYPED_LITERAL,
        ValueType.BUILTIN_TYPED_LITERAL, ValueType.NAMESPACE_COMPRESSED_URI, ValueType.LITERAL_COMPRESSED, ValueType.LANG_LITERAL_COMPRESSED, ValueType.TYPED_LITERAL_COMPRESSED, ValueType.LITERAL_DATATYPE_COMPRESSED
    };

    static {
        // Fails class initialization if the table's order ever drifts from the enum ids.
        for (int id = 1; id < VALUE_TYPES.length; id++) {
            if (VALUE_TYPES[id].id != id) {
                throw new RuntimeException("Invalid ID for " + VALUE_TYPES[id] + " Expected: " + VALUE_TYPES[id].id + " Actual: " + id);
            }
        }
    }

    private boolean mCompressURIs;

    private boolean mCompressLiteralTypes;

    /**
     * Labels with at least this many characters are deflated; shorter ones are stored as they are.
     */
    private int mCompressLiteralThreshold;

    public ValueIO(boolean theCompressURIs, boolean theCompressLiteralTypes, int theCompressLiteralThreshold) {
        mCompressURIs = theCompressURIs;
        mCompressLiteralTypes = theCompressLiteralTypes;
        mCompressLiteralThreshold = theCompressLiteralThreshold;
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

    static ValueType getType(int id) {
        return VALUE_TYPES[id];
    }

    Value read(ByteBuffer in, MappingDictionary dict) throws IOException {
        byte typeId = in.get();

        // A byte of 0 gives a null type, which the switch rejects with a NullPointerException;
        // negative or too-large bytes throw ArrayIndexOutOfBoundsException.
        ValueType type = VALUE_TYPES[typeId];

        switch (type) {
            case URI:
                return FACTORY.createURI(STRING_IO.read(in));
            case NAMESPACE_COMPRESSED_URI:
                // need to read the dictionary ID of the URI namespace and then the local name
                long nameSpaceID = in.getLong();
                String localName = STRING_IO.read(in);

                // The namespace is fetched from the dictionary by its ID and concatenated with the
                // local name, so that dictionary entry must still be present.
                return FACTORY.createURI(dict.getValue(nameSpaceID) + localName);
            case BNODE:
                return FACTORY.createBNode(STRING_IO.read(in));
            case LITERAL:
                return FACTORY.createLiteral(STRING_IO.readLongString(in));
            case LITERAL_COMPRESSED:
                return FACTORY.createLiteral(readCompressed(in));
            case LANG_LITERAL:
                return FACTORY.createLiteral(STRING_IO.readLongString(in), STRING_IO.read(in));
            case LANG_LITERAL_COMPRESSED:
                return FACTORY.createLiteral(readCompressed(in), STRING_IO.read(in));
            case TYPED_LITERAL:
                return FACTORY.createLiteral(STRING_IO.readLongString(in), FACTORY.createURI(STRING_IO.read(in)));
            case TYPED_LITERAL_COMPRESSED:
                return FACTORY.createLiteral(readCompressed(in), FACTORY.createURI(STRING_IO.read(in)));
            case BUILTIN_TYPED_LITERAL:
                String label = STRING_IO.readLongString(in);

                byte datatype = in.get();

                // Boolean literals labelled exactly "true" or "false" are built through
                // Values.literal; any other label, such as "1", falls through to a generic literal
                // of that datatype.
                if (datatype == BuiltinDatatypes.BOOLEAN) {
                    if (label.equals("true")) {
                        return Values.literal(true);
                    }
                    else if (label.equals("false")) {
                        return Values.literal(false);
                    }
                }
                return FACTORY.createLiteral(label, BuiltinDatatypes.getDatatype(datatype));
            case LITERAL_DATATYPE_COMPRESSED:
                // The datatype is fetched from the dictionary by ID; the cast requires that entry
                // to be a URI.
                return FACTORY.createLiteral(STRING_IO.readLongString(in), (URI) dict.getValue(in.getLong()));
        }

        return null;
    }

    /**
     * With add true, missing namespaces and datatypes are added to the dictionary; with add false,
     * a missing one makes the method return null instead of an encoding.
     */
    ByteOutput write(Value value, MappingDictionary dict, boolean add) throws IOException {
        String stringValue = value.stringValue();

        // rough guess for the output size
        ByteOutput out = new ByteOutput(Math.max(128, 2*stringValue.length()));

        if (value instanceof URI) {
            URI uri = (URI) value;
            String localName = uri.getLocalName();
            // A URI with an empty local name is always written whole, since there is nothing to
            // split off.
            if (mCompressURIs && localName.length() > 0) {
                URI nameSpace = FACTORY.createURI(uri.getNamespace());
                long namespaceID = add ? dict.add(nameSpace) : dict.getID(nameSpace);

                // namespace is not in the dictionary
                if (namespaceID == -3L) {
                    return null;
                }
                out.writeByte(ValueType.NAMESPACE_COMPRESSED_URI.id);
                out.writeLong(namespaceID);
                STRING_IO.write(localName, out);
            }
            else {
                out.writeByte(ValueType.URI.id);
                STRING_IO.write(stringValue, out);
            }
        }
        else if (value instanceof BNode) {
            out.writeByte(ValueType.BNODE.id);
            STRING_IO.write(stringValue, out);
        }
        else {
            // Any value that is neither a URI nor a BNode is cast to Literal, so other Value kinds
            // fail with a ClassCastException.
            Literal theLiteral = (Literal) value;

            String label = theLiteral.getLabel();
            URI datatype = theLiteral.getDatatype();

            if (datatype != null) {
                // typed literal
                if (label.length() < mCompressLiteralThreshold) {
                    // Builtin datatypes need only a one-byte index, so they skip the dictionary
                    // even when type compression is on.
                    Byte datatypeIndex = BuiltinDatatypes.getIndex(datatype);
                    if (datatypeIndex == null) {
                        if (mCompressLiteralTypes) {
                            long datatypeID = add ? dict.add(datatype) : dict.getID(datatype);

                            // datatype is not in the dictionary
                            if (datatypeID == -3L) {
                                return null;
                            }
                            out.writeByte(ValueType.LITERAL_DATATYPE_COMPRESSED.id);
                            STRING_IO.writeLongString(label, out);
                            out.writeLong(datatypeID);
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
                    // Long typed labels are deflated and their datatype is written out in full,
                    // regardless of the builtin table or mCompressLiteralTypes.
                    out.writeByte(ValueType.TYPED_LITERAL_COMPRESSED.id);
                    writeCompressed(label, out);
                    STRING_IO.write(datatype.stringValue(), out);
                }
            }
            else if (theLiteral.getLanguage() != null) {
                // language literal
                if (label.length() < mCompressLiteralThreshold) {
                    out.writeByte(ValueType.LANG_LITERAL.id);
                    STRING_IO.writeLongString(label, out);
                }
                else {
                    out.writeByte(ValueType.LANG_LITERAL_COMPRESSED.id);
                    writeCompressed(label, out);
                }
                // The language tag follows the label in both forms, which matches read, where the
                // label is decoded first.
                STRING_IO.write(theLiteral.getLanguage(), out);
            }
            else {
                // plain literal
                if (label.length() < mCompressLiteralThreshold) {
                    // With a threshold of 100, a 99-character label is stored as it is and a
                    // 100-character one is deflated.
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

    private void writeCompressed(String theString, DataOutput out) throws IOException {
        ByteOutput uncompressedData = new ByteOutput(mCompressLiteralThreshold);
        // The label is encoded with writeLongString before compression, so inflating gives back
        // exactly the bytes that readCompressed passes to readLongString.
        STRING_IO.writeLongString(theString, uncompressedData);

        Deflater compressor = new Deflater();
        compressor.setInput(uncompressedData.data, 0, uncompressedData.length);
        compressor.finish();

        ByteOutput compressedData = new ByteOutput(mCompressLiteralThreshold);
        byte[] buf = new byte[1024];
        // Deflates in 1 KB chunks until all input is consumed; end then releases the compressor's
        // native memory.
        while (!compressor.finished()) {
            int count = compressor.deflate(buf);
            compressedData.write(buf, 0, count);
        }
        compressor.end();

        // Layout is the uncompressed length, then the compressed length, then the compressed
        // bytes.
        out.writeInt(uncompressedData.length);
        out.writeInt(compressedData.length);
        out.write(compressedData.data, 0, compressedData.length);
    }

    private static String readCompressed(ByteBuffer in) throws IOException {
        try {
            int uncompressedDataLength = in.getInt();
            int compressedDataLength = in.getInt();

            byte[] compressedData = new byte[compressedDataLength];
            in.get(compressedData, 0, compressedDataLength);

            Inflater decompressor = new Inflater();
            decompressor.setInput(compressedData);

            // The output array is sized from the stored length, so one inflate call is expected to
            // fill it; a mismatch shows only when assertions are enabled.
            byte[] uncompressedData = new byte[uncompressedDataLength];
            int count = decompressor.inflate(uncompressedData);
            assert count == uncompressedDataLength;
            assert decompressor.finished();
            decompressor.end();

            ByteBuffer bytes = ByteBuffer.wrap(uncompressedData);

            return STRING_IO.readLongString(bytes);
        }
        catch (DataFormatException e) {
            // Corrupt compressed data surfaces as an IOException, like other read errors.
            throw new IOException(e);
        }
    }
}

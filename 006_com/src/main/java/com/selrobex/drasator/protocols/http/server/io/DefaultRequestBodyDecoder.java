/*
 * Turns an HTTP request body into a primitive value for routes whose declared datatype is one of
 * the PrimitiveTypes. canDecode decides from the datatype and content type whether this decoder
 * applies. _decode then reads the body according to the route's datatype, which it takes from the
 * message context rather than from the datatype passed to canDecode. Only one instance exists,
 * reached through instance().
 */
package com.selrobex.drasator.protocols.http.server.io;

import au.com.bytecode.opencsv.CSVReader;

import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.google.common.net.MediaType;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A default decoder which can handle all of the primitive non-RDF datatypes
 * and returns the corresponding object calling the appropriate methods on {@link HttpStream}.</p>
 */
@Singleton
public final class DefaultRequestBodyDecoder extends AbstractRequestBodyDecoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRequestBodyDecoder.class);

    private static final DefaultRequestBodyDecoder INSTANCE = new DefaultRequestBodyDecoder();

    public static DefaultRequestBodyDecoder instance() {
        return INSTANCE;
    }

    private DefaultRequestBodyDecoder() {}

    @Override
    public boolean canDecode(Datatype theType, final MediaType theContentType) {

        // Datatypes outside PrimitiveTypes are turned away here, before the cast below, which
        // would otherwise throw ClassCastException.
        if (! PrimitiveTypes.contains(theType)) {
            return false;
        }
        
        switch ((PrimitiveTypes)theType) {
            case ErrorType:
                return false;
            // Binary and None accept any content type. The remaining primitives need either no
            // content type or one compatible with text.
            case Binary:
            case None:
                return true;
            default:
                return theContentType == null || MediaTypes.isCompatibleWith(MediaTypes.TEXT, theContentType);
        }
    }

    @Override
    protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
        // The charset is used only by the text readers: ListStrings, String and UUID.
        Charset aCharset = theStream.charset();

        DataInputStream aInput = null;

        try {
            aInput = new DataInputStream(theStream.openStream());

            switch ((PrimitiveTypes)theContext.get(HTTPConnectionContext.ROUTE).getDatatype()) {
                case Binary:
                    // The open stream is handed to the caller, so aInput is cleared first to stop
                    // the finally block from closing it. From here on the caller owns the stream
                    // and must close it.
                    final DataInputStream aBody = aInput;
                    aInput = null;
                    return aBody;
                case None:
                    // Reads a single byte only to notice and log a non-empty body; the result for
                    // this type is null regardless.
                    byte aByte = (byte)aInput.read();

                    if (aByte != -1) {
                        LOGGER.debug("Data was specified in the request body, but the route type was NONE, so it is ignored");
                    }
                    return null;

                case ListStrings:
                    // Every CSV row is flattened into one list, so a body of "a,b" followed by a
                    // row "c" gives [a, b, c]. An empty body gives an empty list.
                    final CSVReader aReader = new CSVReader(new BufferedReader(new InputStreamReader(aInput, aCharset)));
                    final List<String> aList = Lists.newArrayList();

                    String[] aLine;
                    while ((aLine = aReader.readNext()) != null) {
                        for (String aStr : aLine) {
                            aList.add(aStr);
                        }
                    }
                    return aList;

                case Boolean:
                    // The boolean and numeric cases read fixed-width big-endian binary values as
                    // DataInputStream defines them, not text. A body shorter than the value's
                    // width ends in EOFException, which the catch below turns into a
                    // DecodingException.
                    return aInput.readBoolean();

                case Double:
                    return aInput.readDouble();

                case Long:
                    return aInput.readLong();

                case Integer:
                    return aInput.readInt();

                case Float:
                    return aInput.readFloat();

                case Short:
                    return aInput.readShort();

                case Byte:
                    return aInput.readByte();

                case String:
                    return CharStreams.toString(new BufferedReader(new InputStreamReader(aInput, aCharset)));

                case UUID:
                    // The whole body is read as text and then parsed. If the text is not a UUID,
                    // fromString throws IllegalArgumentException, which leaves this method
                    // unwrapped.
                    return java.util.UUID.fromString(CharStreams.toString(new BufferedReader(new InputStreamReader(aInput, aCharset))));

                default:
                    throw new DecodingException("Unknown or unsupported type");
            }
        }
        catch (IOException e) {
            throw new DecodingException(e);
        }
        finally {
            try {

                // aInput is null in the Binary case, so the returned stream stays open. A failure
                // while closing is only logged, so the decoded result or the original exception
                // still comes through.
                if (aInput != null) {
                    aInput.close();
                }
            }
            catch (IOException e) {
                LOGGER.debug("There was an ignored error while closing the input stream", e);
            }
        }
    }
}

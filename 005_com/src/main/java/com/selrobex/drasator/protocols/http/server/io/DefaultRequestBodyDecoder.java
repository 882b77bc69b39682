/*
 * Turns an HTTP request body into a Java value of the primitive datatype declared by the request's
 * route. canDecode filters by datatype and content type. _decode reads a stream opened from the
 * HttpStream, using the charset it reports for text, and closes it afterwards. Binary bodies are
 * the exception: they are handed back still open. One shared instance is exposed through
 * instance(), and the constructor is private.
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
 * Decodes the HTTP Request body based on the route expected value.
 * 
 */
@Singleton
public final class DefaultRequestBodyDecoder extends AbstractRequestBodyDecoder {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRequestBodyDecoder.class);

	private static final DefaultRequestBodyDecoder INSTANCE = new DefaultRequestBodyDecoder();

	public static DefaultRequestBodyDecoder instance() {
		return INSTANCE;
	}

	private DefaultRequestBodyDecoder() {
		// no-op
	}

	@Override
	public boolean canDecode(Datatype theType, MediaType theContentType) {
		// Only PrimitiveTypes values pass this check, which keeps the cast on the next line valid.
		if (!PrimitiveTypes.contains(theType)) {
			return false;
		}

		switch((PrimitiveTypes)theType) {
			case ErrorType:
				return false;
			case Binary:
			case None:
				return true;
			default:
				// Textual types need a text-compatible content type; a missing content type is
				// also accepted, so a body that declares no type is treated as text.
				return theContentType == null || MediaTypes.isCompatibleWith(MediaTypes.TEXT, theContentType);
		}
	}

	@Override
	protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
		Charset aCharset = theStream.charset();

		DataInputStream aInput = null;
		
		try {
			aInput = new DataInputStream(theStream.openStream());

			// Numeric and boolean types are read as raw big-endian binary by DataInputStream, not
			// parsed from text. An Integer route reads the first four bytes; a body shorter than
			// that ends in EOFException, which is wrapped below as a DecodingException.
			switch((PrimitiveTypes)theContext.get(HTTPConnectionContext.ROUTE).getDatatype()) {
				case Boolean:
					return aInput.readBoolean();
				case Byte:
					return aInput.readByte();
				case Short:
					return aInput.readShort();
				case Integer:
					return aInput.readInt();
				case Long:
					return aInput.readLong();
				case Float:
					return aInput.readFloat();
				case Double:
					return aInput.readDouble();
				case String:
					return CharStreams.toString(new BufferedReader(new InputStreamReader(aInput, aCharset)));
				// Every cell of every row lands in one flat list: a body of "a,b", a newline, then
				// "c" gives [a, b, c].
				case ListStrings:
					// read the input as CSV and flatten it into a list
					CSVReader aReader = new CSVReader(new BufferedReader(new InputStreamReader(aInput, aCharset)));
					List<String> aList = Lists.newArrayList();
					String[] aLine;
					while((aLine = aReader.readNext()) != null) {
						for(String aStr : aLine) {
							aList.add(aStr);
						}
					}

					return aList;
				case Binary:
					// the caller reads the body from this stream, so it stays open here
					DataInputStream aBody = aInput;
					// Clearing aInput is what stops the finally block from closing the returned
					// stream.
					aInput = null;
					return aBody;
				case None:
					// A single read is enough to tell whether any body was sent; the rest is never
					// read.
					byte aByte = (byte)aInput.read();
					if(aByte != -1) {
						LOGGER.debug("Data was specified in the request body, but the route type was OFF, so it is ignored");
					}
					
					return null;
				case UUID:
					// The whole body must be a UUID string. A malformed one throws
					// IllegalArgumentException, which the IOException handler below does not
					// convert.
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
				if (aInput != null) {
					aInput.close();
				}
			}
			catch (IOException ex) {
				LOGGER.debug("There was an ignored error while closing the input stream", ex);
			}
		}
	}
}

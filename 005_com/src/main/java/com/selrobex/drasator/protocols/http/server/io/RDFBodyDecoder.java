/*
 * Turns an HTTP request body into RDF objects for a route: a whole Model, a streamed
 * StatementSource, a named-graph Resource, or a StatementSource over a local file described by a
 * JSON body. The route's datatype picks the branch, except that a JSON content type forces the
 * file-reference branch. The graph-uri and baseURI query parameters come from the message context
 * and shape the result. The injected executor and system info are only passed on to the statement
 * source creators from SPECDecoders.
 */
package com.selrobex.drasator.protocols.http.server.io;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.common.netty.codec.http.HttpRequests;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFFormats;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.FileReferenceOptions;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.spec.SPECDecoders;
import com.google.common.base.Strings;
import com.google.common.net.MediaType;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;

import io.netty.handler.codec.http.HttpConstants;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * A converter for creating RDF objects and values from an {@link com.selrobex.drasator.protocols.http.server.HttpRequest}
 *
 */
public final class RDFBodyDecoder extends AbstractRequestBodyDecoder implements HTTPProtocolConsts {

	/**
	 * Guava MediaType equality also compares parameters, so only a bare application/json matches;
	 * application/json; charset=utf-8 does not.
	 */
	private final MediaType JSON = MediaType.create("application", "json");

	private final ExecutorService mExecutorService;

	private final SystemInfo mSystemInfo;

	@Inject
	public RDFBodyDecoder(ExecutorService theExecutorService, SystemInfo theSystemInfo) {
		mExecutorService = theExecutorService;

		mSystemInfo = theSystemInfo;
	}

	/**
	 * Determine if this converter can convert the object to one of the desired content types.
	 *
	 * @param theType the type to convert to
	 *
	 * @param theContentType  the desired content type
	 *
	 * @return {@code true} if the content type can be converted into the object
	 */
	public boolean canDecode(final Datatype theType, MediaType theContentType) {

		// Graph and GraphStream need a content type that maps to a known RDF format; Resource and
		// FileReference pass for any content type; and a JSON content type passes for any
		// datatype.
		return ((theType == RDFTypes.Graph || theType == RDFTypes.GraphStream)
				  && ResponseBodyEncoders.getRDFFormat(theContentType) != null)
				  || theType == RDFTypes.Resource
  				|| theType == RDFTypes.FileReference
				  || (theContentType != null
					       && theContentType.equals(JSON));
	}

	@Override
	protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
		HttpRoute aRoute = theContext.get(HTTPConnectionContext.ROUTE);
		Map<String, List<String>> aParams = theContext.get(HTTPConnectionContext.PARAMETERS);

		if (!canDecode(aRoute.getDatatype(), theStream.contentType())) {
			throw new DecodingException("Unknown or unsupported data/content type");
		}

		// The JSON check below overrides the route's type, so a Graph route receiving
		// application/json is decoded as a file reference.
		RDFTypes aType = (RDFTypes) aRoute.getDatatype();

		if (JSON.equals(theStream.contentType())) {
			aType = RDFTypes.FileReference;
		}

		Resource aContext = null;

		// Only the first graph-uri value is used; an absent key or an empty list leaves the
		// context null.
		if (aParams.containsKey("graph-uri")
				&& !aParams.get("graph-uri").isEmpty()) {
			aContext = toResource(aParams.get("graph-uri").iterator().next());
		}

		// The base URI defaults to an empty string and is used only by the GraphStream branch.
		String aBaseURI = "";
		if (aParams.containsKey("baseURI")
				&& !aParams.get("baseURI").isEmpty()) {
			aBaseURI = aParams.get("baseURI").iterator().next();
		}

		try {
			switch (aType) {
				case Graph:
				{
					// Parses the whole body into memory; with a graph-uri the model is passed
					// through Models2.withContext with that context.
					Model aGraph = HttpStreams.readGraph(theStream);

					return aContext == null
							 ? aGraph
							 : Models2.withContext(aGraph, aContext);
				}
				case GraphStream:
				{

					// A null context is passed on as is when no graph-uri was given; compression
					// comes from the Content-Encoding header inside toStatementSource.
					return HttpStreams.toStatementSource(theStream,
					                                     theContext,
					                                     aContext,
					                                     SPECDecoders.getCreator(mExecutorService, mSystemInfo, theContext, aBaseURI));
				}
				case Resource:
				{

					// A graph-uri query parameter takes precedence over any value in the body.
					if (aContext != null) {
						return aContext;
					}

					// no named graph in the query parameters, look for it in the form-encoded body
					try (CloseableIterator<Pair<String, String>> aIter = HttpRequests.parameterIterator(theStream.openStream(), HttpConstants.DEFAULT_CHARSET)) {
						// The body is read as form parameters in Netty's default charset; the
						// first graph-uri pair wins, and the try block closes the iterator on
						// every return path.
						while(aIter.hasNext()) {
							Pair<String, String> aParam = aIter.next();

							if ("graph-uri".equals(aParam.first)) {
								return toResource(aParam.second);
							}
						}

						// No graph-uri in either the query or the body yields Contexts.ALL.
						return Contexts.ALL;
					}
				}
				case FileReference:
				{
					try {
						// The body is decoded with the stream's charset before being parsed as
						// JSON into FileReferenceOptions.
						String aJson = HttpStreams.readString(theStream);

						if (Strings.isNullOrEmpty(aJson)) {
							throw new DecodingException("Missing required input to set user roles");
						}

						JsonSerializableOptions<FileReferenceOptions> aOptions = new JsonSerializableOptions<>(aJson, FileReferenceOptions.class);
						if (aOptions.getObject() == null) {
							throw new DecodingException("Missing required new roles for user");
						}

						// The filename is taken as a path on this server's file system; a relative
						// one resolves against the working directory.
						File aFile = new File(aOptions.getObject().getFilename());

						// The named format is looked up, then wrapped with the named compression
						// when one is given.
						RDFFormat aFormat = RDFFormats.of(aOptions.getObject().getFormat());
						if (aOptions.getObject().getCompression() != null) {
							aFormat = RDFCompressedFormat.valueOf(aFormat, aOptions.getObject().getCompression());
						}

						// Unlike the other branches, the graph-uri parameter is ignored here; the
						// context comes only from the JSON, and null means none.
						StatementSource source = SPECDecoders.getCreator(mExecutorService, mSystemInfo, theContext).create(aFormat,
						                                                    aFile,
						                                                    aOptions.getObject().getContext() == null
								                                                    ? null
								                                                    : Values.iri(aOptions.getObject().getContext()));

						return source;
					}
					catch (JsonSyntaxException | IOException e) {
						throw new DecodingException(e);
					}
				}
				// Other types fall out of the switch to the final DecodingException.
				default:{
					break;
				}
			}
		}
		catch (IOException | RDFParseException e) {
			// Read and parse failures from any branch are wrapped as DecodingException.
			throw new DecodingException(e);
		}

		throw new DecodingException("Unknown or unsupported data/content type");
	}

	/**
	 * Maps a graph name: null or empty gives Contexts.ALL, "_:b1" gives a blank node with id b1,
	 * the exact string DEFAULT gives Contexts.DEFAULT, and anything else becomes a URI.
	 */
	private Resource toResource(String theResource) {
		if (Strings.isNullOrEmpty(theResource)) {
			return Contexts.ALL;
		}
		else if (theResource.startsWith("_:")) {
			return DrasatorValueFactory.instance().createBNode(theResource.substring(2));
		}
		else if (theResource.equals("DEFAULT")) {
			return Contexts.DEFAULT;
		}

		return DrasatorValueFactory.instance().createURI(theResource);
	}
}

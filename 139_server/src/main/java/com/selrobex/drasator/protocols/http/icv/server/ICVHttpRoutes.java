/*
 * Declares the HTTP routes for integrity constraint work on a database: reading, adding, removing
 * and clearing constraints, converting them, validating, and listing violations, each route tied
 * to an ICV packet type. Convert, validate and violations requests share one body decoder, which
 * pairs any "graph-uri" query parameters with an RDF graph read from the request body into an
 * ICVRequest. Violations responses go through an encoder that drains an iteration of constraint
 * violations into a multipart/mixed body. Each violation becomes an RDF/XML part holding its
 * constraint, then a SPARQL XML part holding the solutions that break it.
 */
package com.selrobex.drasator.protocols.http.icv.server;

import com.selrobex.common.io.UncloseableOutputStream;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.netty.codec.http.MultipartResponseOutputStream;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.io.AbstractRequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.io.HttpStreams;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoder;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.selrobex.drasator.protocols.icv.ICVPacketType;
import com.selrobex.drasator.protocols.icv.ICVRequest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.net.MediaType;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

/**
 * <p>
 * HTTP REST API Routes for ICV
 * </p>
 *
 *
 */
public final class ICVHttpRoutes extends RouteModule implements HTTPProtocolConsts {

	/**
	 * Builds the route table the module exposes; the validate and violations paths each come in
	 * two forms, with or without a "tid" path variable, and both forms use the same packet type,
	 * decoder and encoder.
	 */
	@Override
	protected Iterable<HttpRoute> routes() {
		// One decoder and one encoder are created per call and shared by every route that uses
		// them; neither class has fields, so sharing holds no per-request state.
		ICVRequestBodyDecoder aDecoder = new ICVRequestBodyDecoder();
		ViolationBodyEncoder aViolationBodyEncoder = new ViolationBodyEncoder();

		return ImmutableList.<HttpRoute> builder()
		                    .add(HttpRoute.get(path(var("db"), "icv"))
		                                 .message(ICVPacketType.Get)
		                                 .type(PrimitiveTypes.None)
		                                 .producesRDF()
		                                 .build())
		                    .add(HttpRoute.post(path(var("db"), "icv", "add"))
		                                 .message(ICVPacketType.Add)
		                                 .type(RDFTypes.GraphStream)
		                                 .consumesRDF()
		                                 .producesText()
		                                 .build())
		                    .add(HttpRoute.post(path(var("db"), "icv", "remove"))
		                                 .message(ICVPacketType.Remove)
		                                 .type(RDFTypes.GraphStream)
		                                 .consumesRDF()
		                                 .producesText()
		                                 .build())
		                    .add(HttpRoute.post(path(var("db"), "icv", "clear"))
		                                 .message(ICVPacketType.Clear)
		                                 .type(PrimitiveTypes.None)
		                                 .producesText()
		                                 .build())
		                    .add(HttpRoute.post(path(var("db"), "icv", "convert"))
		                                 .message(ICVPacketType.Convert)
		                                 .type(ICVPacketType.Convert)
		                                 .decoder(aDecoder)
		                                 .producesText()
		                                 .build())
		                    .add(HttpRoute.post(path(var("db"), "icv", "validate"))
		                                 .message(ICVPacketType.Validate)
		                                 .type(ICVPacketType.Validate)
		                                 .decoder(aDecoder)
		                                 .producesBoolean()
		                                 .build())
		                    .add(HttpRoute.post(path(var("db"), "icv", var("tid"), "validate"))
		                                 .message(ICVPacketType.Validate)
		                                 .type(ICVPacketType.Validate)
		                                 .decoder(aDecoder)
		                                 .producesBoolean()
		                                 .build())
		                    .add(HttpRoute.post(path(var("db"), "icv", "violations"))
		                                 .message(ICVPacketType.Violations)
		                                 .type(ICVPacketType.Violations)
		                                 .decoder(aDecoder)
		                                 .encoder(aViolationBodyEncoder)
		                                 .producesMultipartMixed()
		                                 .build())
		                    .add(HttpRoute.post(path(var("db"), "icv", var("tid"), "violations"))
		                                 .message(ICVPacketType.Violations)
		                                 .type(ICVPacketType.Violations)
		                                 .decoder(aDecoder)
		                                 .encoder(aViolationBodyEncoder)
		                                 .producesMultipartMixed()
		                                 .build())
		                    .build();
	}

	/**
	 * Turns a convert, validate or violations request into an ICVRequest built from the
	 * "graph-uri" parameter values and the parsed body graph.
	 */
	private static final class ICVRequestBodyDecoder extends AbstractRequestBodyDecoder {
		@Override
		public boolean canDecode(Datatype theType, MediaType theContentType) {
			// Selection rests only on the packet type; the content type is not checked here, so
			// the body format is left to the graph reader.
			return theType == ICVPacketType.Convert ||
			       theType == ICVPacketType.Validate ||
			       theType == ICVPacketType.Violations;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected Object _decode(SPECMessageContext theContext, HttpStream theStream) throws DecodingException {
			try {
				// The connection context stores query parameters as a map from name to value list;
				// a repeated parameter such as graph-uri=a&graph-uri=b yields the list [a, b].
				List<String> aGraphs = (List<String>) ((Map<String, List<String>>)theContext.get(HTTPConnectionContext.PARAMETERS)).get("graph-uri");
				// With no "graph-uri" parameter the lookup returns null, so an empty list is
				// passed instead and the ICVRequest never gets null graphs.
				if (aGraphs == null) {
					aGraphs = ImmutableList.of();
				}
				return new ICVRequest(aGraphs, HttpStreams.readGraph(theStream));
			}
			catch (IOException e) {
				// Read failures and RDF parse errors are both rethrown as DecodingException, the
				// only checked exception this method declares.
				throw new DecodingException(e);
			}
			catch (RDFParseException e) {
				throw new DecodingException(e);
			}
		}
	}

	/**
	 * Writes a violations result as multipart/mixed; canEncode accepts any object and media type,
	 * so it may only be attached to routes whose result is a violation iteration.
	 */
	private static final class ViolationBodyEncoder implements ResponseBodyEncoder {
		@Override
		public boolean canEncode(Object theObject, MediaType theType) {
			return true;
		}

		@Override
		public void encode(Object theObj, MediaType theType, HttpHeaders theHeaders, OutputStream theOutput) throws EncodingException, IOException {
			// The cast is unchecked, so any other result type fails with ClassCastException here,
			// before any header is set.
			@SuppressWarnings("unchecked")
			Iteration<ConstraintViolation<BindingSet>, DrasatorException> aIter = (Iteration<ConstraintViolation<BindingSet>, DrasatorException>) theObj;

			try {
				// A fresh boundary is made for each response and put into the Content-Type header
				// before any body bytes are written, so clients can split the parts.
				String aBoundary = MultipartResponseOutputStream.generateBoundary();
				theHeaders.set("Content-Type", String.format("%s; boundary=\"%s\"", MediaTypes.MULTIPART_MIXED.toString(), aBoundary));
				// An empty iteration writes no parts, so the response advertises a zero-length
				// body.
				if (!aIter.hasNext()) {
					theHeaders.set("Content-Length", "0");
				}

				MultipartResponseOutputStream aOut = new MultipartResponseOutputStream(new UncloseableOutputStream(theOutput), aBoundary);

				// Two violations, one with three solutions and one with none, produce four parts
				// in this order: RDF/XML, SPARQL XML with three results, RDF/XML, SPARQL XML with
				// an empty result.
				while (aIter.hasNext()) {
					ConstraintViolation<BindingSet> aViolation = aIter.next();

					// The boundary call opens a new part and gives its content type, so it must
					// come before that part's bytes.
					aOut.writeBoundary(RDFMediaTypes.RDFXML);

					// write constraint
					StatementSources.write(ICV.constraintsToSource(ImmutableList.of(aViolation.getConstraint())), RDFFormat.RDFXML, aOut);

					aOut.writeBoundary(RDFMediaTypes.SPARQL_XML);

					// write solutions
					TupleQueryResultWriter aWriter = QueryResultIO.createWriter(TupleQueryResultFormat.SPARQL, aOut);

					// The SPARQL writer must see startDocument and startHeader before
					// startQueryResult, which is deferred until the first solution supplies
					// binding names.
					aWriter.startDocument();
					aWriter.startHeader();

					// The result header needs binding names, which are taken from the first
					// solution. With no solutions, the result is started with no binding names.
					boolean hasStarted = false;
					Iteration<BindingSet, DrasatorException> aIteration = aViolation.getViolations();

					try {
						while (aIteration.hasNext()) {
							BindingSet aBindingSet = aIteration.next();
							if (!hasStarted) {
								aWriter.startQueryResult(Lists.newArrayList(aBindingSet.getBindingNames()));
								hasStarted = true;
							}
							aWriter.handleSolution(aBindingSet);
						}

						if (!hasStarted) {
							aWriter.startQueryResult(Lists.<String> newArrayList());
						}
						aWriter.endQueryResult();
					}
					finally {
						// The inner solution iteration is closed even when writing a solution
						// fails, before the exception reaches the outer handlers.
						aIteration.close();
					}
				}

				// The multipart stream is flushed rather than closed, so buffered parts reach the
				// output while the underlying stream's lifetime stays with the caller.
				aOut.flush();
			}
			catch (DrasatorException e) {
				// Storage, RDF and result-writer failures are all rethrown as EncodingException;
				// IOException passes through unchanged.
				throw new EncodingException(e);
			}
			catch (RDFHandlerException e) {
				throw new EncodingException(e);
			}
			catch (QueryResultHandlerException e) {
				throw new EncodingException(e);
			}
			finally {
				// The violation iteration is closed on every path, success or failure, and a
				// failure while closing does not replace the exception being thrown.
				Iterations.closeQuietly(aIter);
			}
		}
	}
}

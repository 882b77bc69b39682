/*
 * Server side of the integrity-constraint protocol: defines the HTTP routes under {db}/icv and
 * maps each one to a packet type, a body type and its media types. Convert, validate and
 * violations requests share one decoder, which combines the graph-uri query parameters and an RDF
 * body into an ICVRequest. Violation results go out through a multipart encoder that writes each
 * constraint followed by its bindings, the order the HTTP client relies on when it pairs parts.
 * Only validate and violations also have a transaction variant with a tid path segment.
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

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

/**
 * Routes for all ICV endpoints
 *
 */
public final class ICVHttpRoutes extends RouteModule implements HTTPProtocolConsts {
    @Override
    protected Iterable<HttpRoute> routes() {

        // One decoder instance and one encoder instance are shared across several routes; as
        // shown, neither keeps any per-request state.
        ICVRequestBodyDecoder aDecoder = new ICVRequestBodyDecoder();
        ViolationBodyEncoder aViolationBodyEncoder = new ViolationBodyEncoder();

        // Add and remove take the body as an RDF graph stream, get and clear take no body, and
        // only validate and violations accept the {tid} segment.
        return ImmutableList.<HttpRoute>builder()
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
     * Claims only the request types that carry constraints; canDecode does not look at the content
     * type.
     */
    private static final class ICVRequestBodyDecoder extends AbstractRequestBodyDecoder {

        @Override
        public boolean canDecode(final Datatype theType, final MediaType theContentType) {
            return (theType == ICVPacketType.Convert || theType == ICVPacketType.Validate || theType == ICVPacketType.Violations);
        }

        @Override
        protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
            try {
                // graph-uri can repeat; for example, two parameters give a two-element list.
                List<String> aGraphUris = theContext.get(HTTPConnectionContext.PARAMETERS).get("graph-uri");

                // A request with no graph-uri parameter gets an empty list instead of null.
                if (aGraphUris == null) {
                    aGraphUris = ImmutableList.of();
                }

                // Both checked read and parse errors become a DecodingException.
                return new ICVRequest(aGraphUris, HttpStreams.readGraph(theStream));
            }
            catch (IOException e) {
                throw new DecodingException(e);
            } catch (RDFParseException e) {
                throw new DecodingException(e);
            }
        }
    }

    /**
     * This encoder is attached only to the violations routes, so canEncode accepts anything and
     * encode assumes an iteration of constraint violations; any other object fails the cast.
     */
    private static final class ViolationBodyEncoder implements ResponseBodyEncoder {

        @Override
        public boolean canEncode(final Object theObject, final MediaType theType) {
            return true;
        }

        @Override
        public void encode(final Object theObj, final MediaType theType, final HttpHeaders theHeaders, final OutputStream theOutput) throws EncodingException, IOException {
            @SuppressWarnings("unchecked")
            Iteration<ConstraintViolation<BindingSet>, DrasatorException> aIter = (Iteration<ConstraintViolation<BindingSet>, DrasatorException>) theObj;

            try {
                // A fresh boundary is generated for each response and must appear in the header,
                // so that the client's MimeMultipart can split the parts.
                String aBoundary = MultipartResponseOutputStream.generateBoundary();

                theHeaders.set(HttpHeaders.Names.CONTENT_TYPE, String.format("%s; boundary=\"%s\"", MediaTypes.MULTIPART_MIXED.toString(), aBoundary));

                // With no violations the body stays empty and Content-Length 0 is sent; the client
                // checks exactly this to return an empty iteration without parsing.
                if (!aIter.hasNext()) {
                    theHeaders.set(HttpHeaders.Names.CONTENT_LENGTH, "0");
                }

                MultipartResponseOutputStream aOut = new MultipartResponseOutputStream(new UncloseableOutputStream(theOutput), aBoundary);

                while(aIter.hasNext()) {
                    ConstraintViolation<BindingSet> aViolation = aIter.next();

                    // Each violation becomes two parts in a fixed order: the constraint as
                    // RDF/XML, then its bindings as SPARQL XML results. The client reads the parts
                    // in pairs, so this order must not change.
                    aOut.writeBoundary(RDFMediaTypes.RDFXML);
                    StatementSources.write(ICV.constraintsToSource(ImmutableList.of(aViolation.getConstraint())), RDFFormat.RDFXML, aOut);

                    aOut.writeBoundary(RDFMediaTypes.SPARQL_XML);
                    TupleQueryResultWriter aWriter = QueryResultIO.createWriter(TupleQueryResultFormat.SPARQL, aOut);

                    aWriter.startDocument();
                    aWriter.startHeader();

                    // The result columns come from the first binding set's names, so the header is
                    // started only when the first binding arrives.
                    boolean aHasStarted = false;

                    Iteration<BindingSet, DrasatorException> aViolations = aViolation.getViolations();

                    try {
                        while (aViolations.hasNext()) {
                            BindingSet aBindingSet = aViolations.next();

                            if (!aHasStarted) {
                                aWriter.startQueryResult(Lists.newArrayList(aBindingSet.getBindingNames()));
                                aHasStarted = true;
                            }

                            aWriter.handleSolution(aBindingSet);
                        }

                        aWriter.endQueryResult();
                    }
                    finally {
                        // Each violation's binding iteration is closed even if writing it fails.
                        aViolations.close();
                    }
                }

                // Flushes any buffered multipart data to the wrapped output before returning.
                aOut.flush();
            } catch (DrasatorException e) {
                throw new EncodingException(e);
            } catch (RDFHandlerException e) {
                throw new EncodingException(e);
            } catch (QueryResultHandlerException e) {
                throw new EncodingException(e);
            }
            finally {
                // The outer iteration is closed on every path, and any failure to close it is
                // ignored.
                Iterations.closeQuietly(aIter);
            }
        }
    }
}

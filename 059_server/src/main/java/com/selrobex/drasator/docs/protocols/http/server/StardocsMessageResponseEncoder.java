/*
 * Writes the HTTP response for each document-store reply that StardocsServerFunction puts on the
 * channel. The reply's message type picks the case. GetDocument streams the stored bytes with type
 * and length headers. ModifyDocument sets 201 with a Location naming the saved documents.
 * RemoveDocument and ClearStore set 204 with an empty body.
 */
package com.selrobex.drasator.docs.protocols.http.server;

import com.selrobex.common.base.Streams;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.util.Tuple;
import com.selrobex.drasator.docs.protocols.http.StardocsMessageType;
import com.selrobex.drasator.protocols.http.server.FileServerHandler;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.selrobex.drasator.protocols.http.server.HttpOutputStream;
import com.selrobex.drasator.protocols.http.server.io.MessageResponseBodyEncoder;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.net.MediaType;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.openrdf.model.IRI;

public final class StardocsMessageResponseEncoder implements MessageResponseBodyEncoder {
    @Override
    public boolean canEncode(final Message theObject) {
        // Accepts a message when its type value falls in the document-store range, the same range
        // StardocsServerFunction handles.
        return StardocsMessageType.range().contains(theObject.getMessageType().value());
    }

    @Override
    public void encode(final Message theObj, final HttpOutputStream theOutput) throws EncodingException, IOException {
        switch ((StardocsMessageType) theObj.getMessageType()) {
            case GetDocument:
                // The tuple is built by getDocument in StardocsServerFunction: index 0 is the
                // name, index 1 the open InputStream, index 2 the size.
                Tuple aResponse = (Tuple) theObj.getObject();
                String aDocName = (String) aResponse.get(0);
                long aDocSize = (Long) aResponse.get(2);

                // The content type is guessed from the document name's extension, so the name
                // alone decides the Content-Type header.
                MediaType aContentType = MediaTypes.parseMime(FileServerHandler.FILE_TYPE_MAP.getContentType(aDocName));
                // True as soon as one media type the client accepts is compatible with the
                // document's type, false when none is.
                boolean aCompatible = Streams.stream(HTTPConnectionContext.returnTypes(theObj.getContext())).filter(aType -> MediaTypes.isCompatibleWith(aType, aContentType)).findFirst().map(x -> true).orElse(false);
                if (!aCompatible) {
                    theOutput.setStatus(HttpResponseStatus.NOT_ACCEPTABLE);
                    ((InputStream) aResponse.get(1)).close();
                }
                else {
                    theOutput.getHeaders().set("Content-Type", ImmutableList.of(aContentType));
                    theOutput.getHeaders().set("Content-Length", ImmutableList.of(String.valueOf(aDocSize)));

                    // The Closer closes both the output and the document stream even when the copy
                    // throws.
                    Closer aCloser = Closer.create();

                    InputStream aFileInputStream = (InputStream) aResponse.get(1);
                    aCloser.register(theOutput);
                    aCloser.register(aFileInputStream);

                    try {
                        ByteStreams.copy(aFileInputStream, theOutput);
                    }
                    finally {
                        aCloser.close();
                    }
                }
                break;
            case ModifyDocument:
                // 201 is set before the header so that a decoding failure below still leaves the
                // status set.
                theOutput.setStatus(HttpResponseStatus.CREATED);

                try {
                    String aDb = HTTPConnectionContext.requireMatch(theObj.getContext(), "db");
                    List<IRI> aObject = (List<IRI>) theObj.getObject();

                    // For database "mydb" and saved IRIs with local names "a" and "b", Location
                    // becomes "/mydb/docs/a,b".
                    theOutput.getHeaders().set("Location", ImmutableList.of(String.format("/%s/%s/%s", aDb, "docs", aObject.stream().map(IRI::getLocalName).collect(Collectors.joining(",")))));
                }
                catch (DecodingException e) {
                    // A missing "db" match surfaces as an encoding error, since this runs during
                    // response encoding.
                    throw new EncodingException(e);
                }
                break;
            case RemoveDocument:
            case ClearStore:
                theOutput.setStatus(HttpResponseStatus.NO_CONTENT);
                // 204 carries no body, so the length is set to zero explicitly.
                theOutput.getHeaders().set("Content-Length", 0);
                break;
        }
    }
}

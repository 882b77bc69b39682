/*
 * Declares the HTTP routes of the document store and the decoder for document uploads. Each route
 * ties a method and path under a database to a message type that StardocsServerFunction dispatches
 * on. POST uploads are multipart: the decoder writes every uploaded file to a temporary file and
 * gathers every plain form field as an option. It returns both as a pair, which modifyDocument
 * unpacks as a files map and an options map.
 */
package com.selrobex.drasator.docs.protocols.http.server;

import com.selrobex.common.base.Pair;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.docs.protocols.http.StardocsDatatypes;
import com.selrobex.drasator.docs.protocols.http.StardocsMessageType;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.io.AbstractRequestBodyDecoder;
import com.selrobex.drasator.protocols.http.server.io.HttpStream;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.net.MediaType;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.codec.http.multipart.MixedAttribute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

final class StardocsRoutes extends RouteModule implements HTTPProtocolConsts {

    /**
     * Paths are relative to the database: GET and DELETE on docs/{name} read and remove one
     * document, GET docs/size counts documents, POST docs uploads, DELETE docs clears the store.
     */
    protected Iterable<HttpRoute> routes() {
        return ImmutableList.of(HttpRoute.get(path(var("db"), "docs", var("name")))
                                         .message(StardocsMessageType.GetDocument)
                                         .type(PrimitiveTypes.None)
                                         .produces(MediaType.ANY_TYPE)
                                         .build(),

                                HttpRoute.get(path(var("db"), "docs", "size"))
                                .message(StardocsMessageType.GetStoreSize)
                                .type(PrimitiveTypes.None)
                                .produces(MediaType.PLAIN_TEXT_UTF_8)
                                .build(),

                                HttpRoute.post(path(var("db"), "docs"))
                                         .message(StardocsMessageType.ModifyDocument)
                                         .type(StardocsDatatypes.Document)
                                         .decoder(new DocumentRequestDecoder())
                                         .consumes(MediaType.ANY_TYPE)
                                         .produces(MediaType.ANY_TYPE)
                                         .build(),

                                HttpRoute.delete(path(var("db"), "docs", var("name")))
                                         .message(StardocsMessageType.RemoveDocument)
                                         .type(PrimitiveTypes.None)
                                         .produces(MediaType.ANY_TYPE)
                                         .build(),

                                HttpRoute.delete(path(var("db"), "docs"))
                                         .message(StardocsMessageType.ClearStore)
                                         .type(PrimitiveTypes.None)
                                         .produces(MediaType.ANY_TYPE)
                                         .build());
    }

    /**
     * Turns a multipart upload into a pair of a map from decoded upload filename to temporary file
     * and a map from form field name to value.
     */
    private static final class DocumentRequestDecoder extends AbstractRequestBodyDecoder {

        @Override
        protected Object _decode(final SPECMessageContext theContext, final HttpStream theStream) throws DecodingException {
            try {
                // Non-multipart bodies are rejected before any temporary file is created.
                if (!theStream.isMultipart()) {
                    throw new DecodingException("Expecting multipart content");
                }

                Iterator<InterfaceHttpData> aDecoder = theStream.openMultipartStream();

                // Keys are the decoded client filenames; a repeated filename replaces the earlier
                // entry in the map.
                Map<String, File> aFiles = Maps.newHashMap();
                Map<String, String> aOptions = Maps.newHashMap();

                while (aDecoder.hasNext()) {
                    InterfaceHttpData aData = aDecoder.next();
                    if (aData instanceof FileUpload) {
                        FileUpload aUpload = (FileUpload) aData;
                        // Filenames arrive URL-encoded, so "my%20doc.pdf" becomes "my doc.pdf"
                        // before it is used as a key and a temp-file base.
                        String aUploadFilename = URLDecoder.decode(aUpload.getFilename(), "UTF-8");
                        // In-memory uploads must be written out, while uploads already on disk are
                        // moved instead of copied.
                        if (aUpload.isInMemory()) {

                            // Only the last path element is kept, so a filename sent with
                            // directories does not shape the temp file name.
                            String aBaseName = new File(aUploadFilename).getName();
                            // Splits at the first dot so multi-part extensions stay whole:
                            // "report.ttl.gz" gives name "report" and suffix ".ttl.gz".
                            int iDot = aBaseName.indexOf('.');
                            String fileExt;
                            String fileName;
                            // A name with no dot, or only a leading dot (iDot 0, as in ".hidden"),
                            // keeps the whole base name and gets the ".tmp" suffix.
                            if (iDot > 0) {
                                fileExt = aBaseName.substring(iDot);
                                fileName = aBaseName.substring(0, iDot);
                            }
                            else {
                                fileName = aBaseName;
                                fileExt = ".tmp";
                            }

                            // createTempFile needs a prefix of at least three characters, so "a"
                            // is padded to "a__".
                            File aTmpFile = File.createTempFile(Strings.padEnd(fileName, 3, '_'), fileExt);
                            FileOutputStream s = new FileOutputStream(aTmpFile);
                            try {
                                ByteBuf aContent = aUpload.content();
                                // Copies every readable byte of the upload buffer into the temp
                                // file.
                                aContent.readBytes(s, aContent.readableBytes());
                            }
                            finally {
                                s.close();
                            }

                            aFiles.put(aUploadFilename, aTmpFile);

                        }
                        else {

                            // Guava splits at the last dot, so "data.ttl.gz" gives extension "gz"
                            // and name "data.ttl".
                            String aExt = Files.getFileExtension(aUploadFilename);
                            String aName = Files.getNameWithoutExtension(aUploadFilename);
                            
                            // keep the inner extension of compressed files, e.g. ".ttl.gz"
                            if ("gz".equals(aExt) || "gzip".equals(aExt) ) {
                                // Continuing the example, extension becomes "ttl.gz" and name
                                // becomes "data", keeping the suffix the content is recognised by.
                                aExt = Files.getFileExtension(aName) + "." + aExt;
                                aName = Files.getNameWithoutExtension(aName);
                            }
                            
                            // Creates the destination file with the rebuilt suffix, e.g. "data"
                            // and ".ttl.gz".
                            File aNewFile = File.createTempFile(Strings.padEnd(aName, 3, '_'), "." + aExt);

                            // since the file is already on disk, it was safe to move
                            Files.move(aUpload.getFile(), aNewFile);

                            // The map holds the moved file, not the upload's original disk file.
                            aFiles.put(aUploadFilename, aNewFile);
                        }
                    }
                    else if (aData instanceof MixedAttribute) {
                        MixedAttribute aAttribute = (MixedAttribute) aData;
                        aOptions.put(aAttribute.getName(), aAttribute.getValue());
                    }
                }

                return Pair.create(aFiles, aOptions);
            }
            catch (IOException e) {
                // I/O failures while reading parts or writing temp files are reported as decoding
                // errors.
                throw new DecodingException(e);
            }
        }
    }
}

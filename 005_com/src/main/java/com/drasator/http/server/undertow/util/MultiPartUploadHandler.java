/*
 * Parses a multipart/form-data body for Undertow, acting both as the FormDataParser the server
 * calls and as the PartHandler the MultipartParser feeds. parse moves the work off the I/O thread,
 * and parseBlocking reads the stream in chunks into the parser. The parser then calls beginPart,
 * data and endPart for each part, and these fill the shared FormData through the per-part fields.
 * Every temporary file and folder created is recorded so that close can remove them, whether it
 * runs from the exchange-complete listener or is called directly.
 */
package com.drasator.http.server.undertow.util;

import com.drasator.http.server.undertow.ErrorHandling;

import io.undertow.UndertowMessages;
import io.undertow.UndertowOptions;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;
import io.undertow.util.MalformedMessageException;
import io.undertow.util.MultipartParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a {@code multipart/form-data} request body into {@link FormData}: parts with a file name are written to
 * temporary files (deleted when the exchange completes or the parser is closed), other parts are read as text in
 * their charset.
 */
public class MultiPartUploadHandler implements FormDataParser, MultipartParser.PartHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MultiPartUploadHandler.class);

    protected final HttpServerExchange exchange;

    protected final String boundary;

    protected final long maxIndividualFileSize;

    protected final FormData data;

    /**
     * Streams of the parts that are read as they arrive, by part name.
     */
    protected final Map<String, InputStream> streams = new LinkedHashMap<>();

    /**
     * Buffers the bytes of the current text part. endPart decodes it and then resets it, so each
     * part starts empty.
     */
    protected final ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();

    protected final MultipartParser.ParseState parser;

    protected String defaultEncoding;

    protected String currentName;

    protected String fileName;

    protected HeaderMap headers;

    /**
     * Bytes seen so far in the current part, file or text, checked against maxIndividualFileSize.
     */
    protected long currentFileSize;

    private Path mCurrentFile;

    private OutputStream mFileOutput;

    /**
     * Files and their folders in creation order, each file before its folder, so deletion empties
     * a folder before removing it.
     */
    private final List<Path> mCreatedFiles = new ArrayList<>();

    private Executor mExecutor;

    protected MultiPartUploadHandler(final HttpServerExchange theExchange, final String theBoundary, final long theMaxIndividualFileSize, final String theDefaultEncoding) {
        exchange = theExchange;
        boundary = theBoundary;
        maxIndividualFileSize = theMaxIndividualFileSize;
        defaultEncoding = theDefaultEncoding;

        // Without a connection, the limit on form fields falls back to 1000, the same default used
        // when the option is unset.
        final int aMaxParameters = theExchange.getConnection() == null
                                   ? 1000
                                   : theExchange.getConnection().getUndertowOptions().get(UndertowOptions.MAX_PARAMETERS, 1000);
        data = new FormData(aMaxParameters);

        // The request's own charset takes precedence over the configured default when the parser
        // is started.
        final String aCharset = theExchange.getRequestCharset() != null ? theExchange.getRequestCharset() : theDefaultEncoding;
        parser = MultipartParser.beginParse(theExchange.getConnection() == null ? null : theExchange.getConnection().getByteBufferPool(),
                                            this, theBoundary.getBytes(StandardCharsets.US_ASCII), aCharset);

        // Deletes this request's temporary files when the exchange ends. proceed must be called so
        // the remaining completion listeners still run, even if deletion failed.
        theExchange.addExchangeCompleteListener((theCompleted, theNext) -> {
            try {
                close();
            }
            catch (IOException e) {
                LOGGER.warn("Could not delete the uploaded files of a request", e);
            }
            theNext.proceed();
        });
    }

    void setExecutor(final Executor theExecutor) {
        mExecutor = theExecutor;
    }

    /**
     * Reads the body off the I/O thread, then passes the exchange, with its form data attached, to {@code next}.
     */
    @Override
    public void parse(final HttpHandler next) throws Exception {
        // A body already parsed for this exchange is not read twice: the request goes straight to
        // next.
        if (exchange.getAttachment(FORM_DATA) != null) {
            next.handleRequest(exchange);
            return;
        }

        final Runnable aTask = () -> {
            try {
                // Blocking mode is started on the dispatched thread before parseBlocking reads the
                // input stream. Any failure, in parsing or in next, becomes an error response.
                exchange.startBlocking();
                parseBlocking();
                next.handleRequest(exchange);
            }
            catch (Throwable theThrowable) {
                ErrorHandling.sendErrorResponse(theThrowable, exchange);
            }
        };

        // With no executor set, dispatch runs the task on the exchange's worker pool.
        if (mExecutor != null) {
            exchange.dispatch(mExecutor, aTask);
        }
        else {
            exchange.dispatch(aTask);
        }
    }

    /**
     * Reads the whole body; the exchange must be blocking.
     */
    @Override
    public FormData parseBlocking() throws IOException {
        final FormData aExisting = exchange.getAttachment(FORM_DATA);
        if (aExisting != null) {
            return aExisting;
        }

        final InputStream aInput = exchange.getInputStream();
        if (aInput == null) {
            throw new IOException(UndertowMessages.MESSAGES.requestChannelAlreadyProvided());
        }

        final byte[] aBuffer = new byte[8192];
        try {
            while (true) {
                // Reads up to 8192 bytes at a time; a read of zero bytes is skipped and the loop
                // continues.
                final int aRead = aInput.read(aBuffer);
                if (aRead == -1) {
                    // End of stream before the closing boundary means the client stopped mid-body.
                    // This fails the parse rather than returning partial data.
                    if (!parser.isComplete()) {
                        throw UndertowMessages.MESSAGES.connectionTerminatedReadingMultiPartData();
                    }
                    break;
                }
                if (aRead > 0) {
                    parser.parse(ByteBuffer.wrap(aBuffer, 0, aRead));
                }
            }
        }
        catch (MalformedMessageException e) {
            // Malformed-body errors are rethrown as IOException to fit the method's signature.
            throw new IOException(e);
        }

        // Attached so that later calls to parse or parseBlocking return the same FormData.
        exchange.putAttachment(FORM_DATA, data);
        return data;
    }

    @Override
    public void beginPart(final HeaderMap theHeaders) {
        // Per-part state is reset first, so a part without a form-data disposition keeps no name
        // and its bytes are dropped in endPart.
        currentFileSize = 0L;
        headers = theHeaders;
        currentName = null;
        fileName = null;

        final String aDisposition = theHeaders.getFirst(Headers.CONTENT_DISPOSITION);
        if (aDisposition != null && aDisposition.startsWith("form-data")) {
            currentName = Headers.extractQuotedValueFromHeader(aDisposition, "name");
            fileName = Headers.extractQuotedValueFromHeaderWithEncoding(aDisposition, "filename");

            if (fileName != null) {
                try {
                    // the file keeps its name, in a folder of its own: its extension tells its format, and the
                    // database creation finds the files its request names by their names
                    final Path aDir = Files.createTempDirectory("drasator-upload-");
                    // Only the last element of the client's file name is kept, so
                    // "dir/sub/data.ttl" is stored as data.ttl. A name with no last element, or an
                    // empty one, becomes upload.part.
                    final Path aName = java.nio.file.Paths.get(fileName).getFileName();
                    mCurrentFile = aDir.resolve(aName == null || aName.toString().isEmpty() ? "upload.part" : aName.toString());
                    mCreatedFiles.add(mCurrentFile);
                    mCreatedFiles.add(aDir);
                    mFileOutput = Files.newOutputStream(mCurrentFile);
                }
                catch (IOException e) {
                    // beginPart cannot throw IOException, so a failure to create the file is
                    // wrapped in an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void data(final ByteBuffer theBuffer) throws IOException {
        currentFileSize += theBuffer.remaining();
        // The limit applies to each part on its own. With a limit of 10, buffers of 6 and then 5
        // bytes add up to 11, so the second buffer fails.
        if (maxIndividualFileSize > 0 && currentFileSize > maxIndividualFileSize) {
            throw UndertowMessages.MESSAGES.maxFileSizeExceeded(maxIndividualFileSize);
        }

        if (mFileOutput != null) {
            while (theBuffer.hasRemaining()) {
                mFileOutput.write(theBuffer.get());
            }
        }
        else {
            while (theBuffer.hasRemaining()) {
                contentBytes.write(theBuffer.get());
            }
        }
    }

    @Override
    public void endPart() {
        // A file part's output is closed before its path is added, so the file is complete by the
        // time handlers read it.
        if (mFileOutput != null) {
            try {
                mFileOutput.close();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            mFileOutput = null;
            data.add(currentName, mCurrentFile, fileName, headers);
            mCurrentFile = null;
        }
        else if (currentName != null) {
            // A text part is decoded with the charset named in its own Content-Type, or else with
            // the default encoding. An unknown charset name fails the part.
            String aCharset = defaultEncoding;
            final String aContentType = headers.getFirst(Headers.CONTENT_TYPE);
            if (aContentType != null) {
                final String aPartCharset = Headers.extractQuotedValueFromHeader(aContentType, "charset");
                if (aPartCharset != null) {
                    aCharset = aPartCharset;
                }
            }
            try {
                data.add(currentName, new String(contentBytes.toByteArray(), aCharset), headers);
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        // Reset in every case, including nameless parts whose bytes are discarded.
        contentBytes.reset();
    }

    /**
     * Closes the streamed parts and deletes the temporary files of this request's file parts.
     */
    @Override
    public void close() throws IOException {
        for (InputStream aStream : streams.values()) {
            aStream.close();
        }
        streams.clear();

        // An output still open here belongs to a file part that was interrupted. It is closed so
        // that its file can be deleted.
        if (mFileOutput != null) {
            mFileOutput.close();
            mFileOutput = null;
        }

        for (Path aFile : mCreatedFiles) {
            Files.deleteIfExists(aFile);
        }
        // Clearing the list makes a second close, such as the listener's after an explicit call,
        // do nothing.
        mCreatedFiles.clear();
    }

    @Override
    public void setCharacterEncoding(final String theEncoding) {
        defaultEncoding = theEncoding;
        // The new encoding reaches both the text parts decoded after this call and the running
        // parser.
        parser.setCharacterEncoding(theEncoding);
    }
}

/*
 * Declares the data-side HTTP client: queries returning boolean, tuple, graph, path or raw stream
 * results, transactional change application, size counts, export, model generation and status. It
 * also holds shared constants for requests: a protocol version header, Accept headers, a charset
 * suffix and the database option key. Transactions are named by a caller-supplied UUID, which
 * begin, applyChange, commit, rollback and exactSize each accept.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * A client for a database over the Drasator HTTP protocol.
 */
public interface HttpClient extends Client {
    /**
     * Must stay declared above ACCEPT_TUPLE_FORMAT_HEADER, which reads this field's default MIME
     * type during interface initialization. Changing the format here changes that header too.
     */
    QueryResultFormat PREFERRED_TUPLE_FORMAT = QueryResultFormats.BINARY;

    /**
     * Begins with a semicolon so it can be appended straight to a MIME type. For example,
     * "application/json" plus this gives "application/json; charset=utf-8".
     */
    String CHARSET_DECLARATION = "; charset=utf-8";

    /**
     * String.valueOf(4) yields the header value "4". The header instance is built once and shared
     * by every user of the interface.
     */
    Header PROTOCOL_VERSION_HEADER = new BasicHeader("SD-Protocol", String.valueOf(4));

    Header ACCEPT_TUPLE_FORMAT_HEADER = new BasicHeader("Accept", PREFERRED_TUPLE_FORMAT.defaultMimeType());

    Header ACCEPT_BOOLEAN_HEADER = new BasicHeader("Accept", "text/boolean");

    Header ACCEPT_TRIG_HEADER = new BasicHeader("Accept", RDFFormats.TRIG.defaultMimeType());

    Header ACCEPT_TURTLE_HEADER = new BasicHeader("Accept", RDFFormats.TURTLE.defaultMimeType());

    Header ACCEPT_JSON_HEADER = new BasicHeader("Accept", "application/json");
    
    Option<String> DATABASE = Option.create("database");
    
    enum TxAction {
        NONE, BEGIN, COMMIT, BEGIN_AND_COMMIT;
    }

    @Override
    void close();

    boolean isClosed();

    boolean ask(QueryRequest theRequest) throws DrasatorException;

    SelectQueryResult select(QueryRequest theRequest) throws DrasatorException;
    
    SelectQueryResult plan(QueryRequest theRequest) throws DrasatorException;

    void update(QueryRequest theRequest) throws DrasatorException;

    GraphQueryResult graph(QueryRequest theRequest) throws DrasatorException;
    
    PathQueryResult paths(final QueryRequest request) throws DrasatorException;

    InputStream executeReadQuery(QueryRequest theRequest) throws DrasatorException;
    
    CommitResult applyChange(UUID theTxId, Change<ConnectionChangeType, Object> theChange, TxAction theTxAction) throws DrasatorException;

    /**
     * Always passes TxAction.NONE and returns nothing. The CommitResult from the three-argument
     * form is dropped.
     */
    default void applyChange(UUID theTxId, Change<ConnectionChangeType, Object> theChange) throws DrasatorException {
        applyChange(theTxId, theChange, TxAction.NONE);
    }

    void begin(UUID theTxId, String theSavepoint) throws DrasatorException;

    CommitResult commit(UUID theTxId) throws DrasatorException;

    String explain(QueryRequest theRequest) throws DrasatorException;

    void rollback(UUID theTxId) throws DrasatorException;

    long size() throws DrasatorException;

    /**
     * Delegates with a null transaction ID, so any implementation of exactSize(UUID) has to accept
     * null.
     */
    default long exactSize() throws DrasatorException {
        return exactSize(null);
    }

    long exactSize(UUID theTxId) throws DrasatorException;

    /**
     * Streams the export into the caller's OutputStream and also takes a temp directory.
     * serverExport instead takes only a directory and returns a String.
     */
    void export(Collection<Resource> theGraphs,
                RDFFormat theFormat,
                Iterable<Namespace> theNamespaces,
                OutputStream theOut,
                File theTempDir) throws DrasatorException;
    
    String serverExport(Collection<Resource> theGraphs,
                        RDFFormat theFormat,
                        File theDir) throws DrasatorException;

    /**
     * Declares no DrasatorException, as transactions does not either, unlike the query and
     * transaction calls above.
     */
    DataModel generateModel(DataModelFormat theFormat, Options theOptions);

    Map<String, Object> status() throws DrasatorException;

    Collection<TxInfo> transactions(String theDbName);
}

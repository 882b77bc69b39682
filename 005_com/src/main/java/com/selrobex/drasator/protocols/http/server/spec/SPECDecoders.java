/*
 * Builds a reusable creator of statement sources that parse ProtobufRDFFormat.QNP input,
 * configured with the parser options stored in the target database's metadata and optionally a
 * base URI. The database is looked up from the message context's SPECProtocol.DATABASE entry
 * through SystemInfo.
 */
package com.selrobex.drasator.protocols.http.server.spec;

import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.SPECProtocol;
import com.google.common.base.Strings;

import java.util.concurrent.ExecutorService;

public final class SPECDecoders {

    public static StreamStatementSources.StatementSourceCreator getCreator(ExecutorService theExecutorService, SystemInfo theSystemInfo, MessageContext theContext) {
        // Passes a null base URI, so no base is set on the parser.
        return getCreator(theExecutorService,theSystemInfo,theContext,null);
    }

    public static StreamStatementSources.StatementSourceCreator getCreator(ExecutorService theExecutorService, SystemInfo theSystemInfo, MessageContext theContext, String theBaseURI) {
        Options aParserOptions = Options.create();
        try {
            Metadata aMetadata;
            // A failed metadata lookup is rethrown unchecked as IllegalStateException, so callers
            // see no checked exception.
            aMetadata = theSystemInfo.getInfo(theContext.get(SPECProtocol.DATABASE)).getOptions();
            DatabaseOptions.copyParserOptions(aMetadata, aParserOptions);

        }
        catch (DrasatorException e) {
            throw new IllegalStateException(e);
        }
        // An empty string counts as absent and leaves the base URI option unset.
        if(!Strings.isNullOrEmpty(theBaseURI)) {
            aParserOptions.set(ParserConfigs.BASE_URI, theBaseURI);
        }
        return StreamStatementSources.reusable(theExecutorService, ProtobufRDFFormat.QNP, ParserConfigs.create(aParserOptions));
    }
}

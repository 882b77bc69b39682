/*
 * Answers the four annex search requests over HTTP, each for one knowledge base. handleMessage
 * picks a search method by the numeric message type value. Each method reads the kb and term path
 * matches and the query parameters from the request context, then builds a SearchHandler for that
 * kb. It asks the handler for a JSON string and writes one reply carrying the request id, either
 * the parsed JSON or the AnnexError's message. The handler is shut down in a finally block before
 * the reply is written, so each request gets a fresh handler that never outlives the call.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.SearchHandler;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.server.HTTPConnectionContext;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.List;
import java.util.Map;

public final class SearchService extends AbstractAnnexServiceFunction<SearchHandler> implements SearchServicePacketTypes.Consts {

    @Inject
    SearchService(Provider<Kernel> theKernel) {
        // Gives the base class SearchHandler.class alongside the kernel provider; each request
        // later gets its handler from the inherited newHandler.
        super(theKernel, SearchHandler.class);
    }

    @Override
    public Range<Integer> getMessageRange() {
        return SearchServicePacketTypes.VALUE_RANGE;
    }

    @Override
    public boolean canHandle(MessageType theType) {
        // Membership is decided entirely by SearchServicePacketTypes, so handleMessage's switch
        // must cover every value that set contains, or those requests reach the default branch.
        return SearchServicePacketTypes.contains(theType);
    }

    @Override
    public void handleMessage(Message<SPECMessageContext, ?> theRequest, Channel theChannel) throws DrasatorException {
        // Each case value selects one search method, and that method replies with the matching
        // SearchServicePacketTypes constant. For example, 2201 runs propertySearch, which answers
        // with PropertySearch.
        switch (theRequest.getMessageType().value()) {
            case 2200:
                search(theRequest, theChannel);
                break;
            case 2201:
                propertySearch(theRequest, theChannel);
                break;
            case 2202:
                classSearch(theRequest, theChannel);
                break;
            case 2203:
                individualSearch(theRequest, theChannel);
                break;
            default:
                // A type that passes canHandle but has no case here fails loudly with the
                // offending type, rather than being dropped without a reply.
                throw new DrasatorException("Unsupported message type: " + theRequest.getMessageType());
        }
    }

    private void search(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();

        // Path matches come from the route's placeholders: "term" is the {term} segment declared
        // in SearchServiceRoutes, and "kb" names the knowledge base the handler is built for.
        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);

        final SearchHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        final String aTerm = aPathParams.get("term");

        final Map<String, List<String>> aQueryParams = aContext.get(HTTPConnectionContext.PARAMETERS);

        final String aType = AnnexUtils.getFirstOrNull(aQueryParams.get("type"));

        // Limit and offset are converted by AnnexUtils.toInt from the raw parameter lists.
        // Whatever it does with a missing parameter decides the paging the handler sees.
        final int aLimit = AnnexUtils.toInt(aQueryParams.get("limit"));

        final int aOffset = AnnexUtils.toInt(aQueryParams.get("offset"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            // The handler returns JSON as a string, which is parsed into the reply body. An
            // AnnexError from either call switches the reply to an error message.
            final String aJsonStr = aServiceHelper.getSearchResults(aTerm, aType, aLimit, aOffset);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = SearchServicePacketTypes.Search;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            // The reply type for an error is looked up from the error's own type through
            // AnnexErrorTypes, so the client sees an error type instead of the Search result type.
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            // Runs after success and after an AnnexError alike. Any other exception still shuts
            // the handler down but then propagates, and no reply is written because the response
            // variables were never assigned.
            aServiceHelper.shutDown();
        }

        // The request id ties the reply to its request. Both the outcome type (result or error)
        // and the operation's packet type are passed.
        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                SearchServicePacketTypes.Search,
                                                aContext,
                                                aResponseMessage));
    }

    private void propertySearch(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();

        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);

        final SearchHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        final String aTerm = aPathParams.get("term");

        final Map<String, List<String>> aQueryParams = aContext.get(HTTPConnectionContext.PARAMETERS);

        final String aDomain = AnnexUtils.getFirstOrNull(aQueryParams.get("domain"));
        // Boolean.parseBoolean is true only for "true" in any letter case. An absent parameter
        // (null), "yes" or "1" all give false.
        final boolean isSearchable = Boolean.parseBoolean(AnnexUtils.getFirstOrNull(aQueryParams.get("searchable")));

        final int aLimit = AnnexUtils.toInt(aQueryParams.get("limit"));

        final int aOffset = AnnexUtils.toInt(aQueryParams.get("offset"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            // Unlike search, no type filter is read here; the domain parameter and the searchable
            // flag are passed instead.
            final String aJsonStr = aServiceHelper.getPropertySearchResults(aTerm, aDomain, aLimit, aOffset, isSearchable);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = SearchServicePacketTypes.PropertySearch;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                SearchServicePacketTypes.PropertySearch,
                                                aContext,
                                                aResponseMessage));
    }

    private void classSearch(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();

        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);

        final SearchHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        final String aTerm = aPathParams.get("term");

        final Map<String, List<String>> aQueryParams = aContext.get(HTTPConnectionContext.PARAMETERS);

        // Class search reads no domain or type filter, only the searchable flag plus paging.
        final boolean isSearchable = Boolean.parseBoolean(AnnexUtils.getFirstOrNull(aQueryParams.get("searchable")));

        final int aLimit = AnnexUtils.toInt(aQueryParams.get("limit"));

        final int aOffset = AnnexUtils.toInt(aQueryParams.get("offset"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            final String aJsonStr = aServiceHelper.getClassSearchResults(aTerm, aLimit, aOffset, isSearchable);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = SearchServicePacketTypes.ClassSearch;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                SearchServicePacketTypes.ClassSearch,
                                                aContext,
                                                aResponseMessage));
    }

    private void individualSearch(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws DrasatorException {
        final SPECMessageContext aContext = theRequest.getContext();

        final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);

        final SearchHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        final String aTerm = aPathParams.get("term");

        final Map<String, List<String>> aQueryParams = aContext.get(HTTPConnectionContext.PARAMETERS);

        final boolean isSearchable = Boolean.parseBoolean(AnnexUtils.getFirstOrNull(aQueryParams.get("searchable")));

        final int aLimit = AnnexUtils.toInt(aQueryParams.get("limit"));

        final int aOffset = AnnexUtils.toInt(aQueryParams.get("offset"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            // The second argument is always null here, because this endpoint reads no query
            // parameter for it.
            final String aJsonStr = aServiceHelper.getIndividualSearchResults(aTerm, null, aLimit, aOffset, isSearchable);
            aResponseMessage = AnnexUtils.toJson(aJsonStr);
            aResponseType = SearchServicePacketTypes.IndividualSearch;
        }
        catch (AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
        }
        finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(),
                                                aResponseType,
                                                SearchServicePacketTypes.IndividualSearch,
                                                aContext,
                                                aResponseMessage));
    }
}

/*
 * Shared base for repository handlers: it runs SPARQL graph, tuple and ask queries and statement
 * updates against the Repository in mRepo, and returns results as strings in a requested MIME
 * format. Subclass constructors set mRepo and mIsConnected before any call. Each operation opens a
 * connection into the shared mRepoConn field, then closes and clears it in a finally block, so
 * calls on one instance are meant to run one at a time. Prefix mappings are loaded lazily through
 * a Guava LoadingCache and used by expandURI. shutDown ends the repository and must come last.
 */
package com.selrobex.annex.repository;

import com.selrobex.common.openrdf.model.ModelIO;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Model;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.UnsupportedQueryResultFormatException;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRepositoryHandler implements RepositoryHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRepositoryHandler.class);
    /**
     * Result MIME type names. This class itself checks only AH_RESULTS_JSONLD; any other type
     * string is resolved through the Rio or QueryResultIO lookup by MIME type.
     */
    public static final String AH_RESULTS_SPARQL_JSON = "application/sparql-results+json";
    public static final String AH_RESULTS_SPARQL_XML = "application/sparql-results+xml";
    public static final String AH_RESULTS_BOOLEAN = "text/boolean";
    public static final String AH_RESULTS_RDF_XML = "application/rdf+xml";
    public static final String AH_RESULTS_TURTLE = "text/turtle";
    public static final String AH_RESULTS_X_TURTLE = "application/x-turtle";
    public static final String AH_RESULTS_N_TRIPLES = "text/plain";
    public static final String AH_RESULTS_TRIG = "application/trig";
    public static final String AH_RESULTS_TRIX = "application/x-trix";
    public static final String AH_RESULTS_NQUADS = "text/x-nquads";
    public static final String AH_RESULTS_JSONLD = "application/x-jsonld";
    /**
     * The formats above split by query kind: the first list holds select-result formats, the
     * second holds RDF graph formats.
     */
    public static final List<String> SUPPORTED_TUPLE_ACCEPT_HEADERS = ImmutableList.<String>builder()
    .add(AH_RESULTS_SPARQL_JSON)
    .add(AH_RESULTS_SPARQL_XML)
    .build();
    public static final List<String> SUPPORTED_GRAPH_ACCEPT_HEADERS = ImmutableList.<String>builder()
    .add(AH_RESULTS_RDF_XML)
    .add(AH_RESULTS_TURTLE)
    .add(AH_RESULTS_X_TURTLE)
    .add(AH_RESULTS_N_TRIPLES)
    .add(AH_RESULTS_TRIG)
    .add(AH_RESULTS_TRIX)
    .add(AH_RESULTS_NQUADS)
    .add(AH_RESULTS_JSONLD)
    .build();

    protected Repository mRepo;
    protected RepositoryConnection mRepoConn;
    protected boolean mIsConnected;

    /**
     * Keyed by the enum below. No expiry or size limit is set, so each key is loaded once and
     * kept, and namespaces added to the repository later are not seen by getPrefixMapping.
     */
    private LoadingCache<PrefixMappingCache,PrefixMapping> mPrefixMappings;

    private static enum PrefixMappingCache{
        REPOSITORY,
        DEFAULT_GLOBAL
    }

    /**
     * Does nothing if the cache already exists or mRepo is still null. In the latter case
     * getPrefixMapping then fails on the null cache, and expandURI falls back to the raw QName.
     */
    public void initializeCache(){
        if(mPrefixMappings == null && mRepo != null){
            // Build the cache
            mPrefixMappings = CacheBuilder.newBuilder()
                    .build(new CacheLoader<PrefixMappingCache, PrefixMapping>() {
                        @Override
                        public PrefixMapping load(PrefixMappingCache theMapping) throws Exception {
                            switch(theMapping){
                                case REPOSITORY:
                                    return loadRepositoryPrefixMapping();
                                case DEFAULT_GLOBAL:
                                default:
                                    return PrefixMapping.GLOBAL;
                            }
                        }
                    });
        }
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Collects the whole result into a Model before serializing it. JSON-LD goes through
     * serializeToJsonLD with the given prefixes; any other type is looked up by Rio, and an
     * unknown type falls back to Turtle. Failures are logged and rethrown by Throwables.propagate,
     * which wraps checked exceptions in RuntimeException. An inner failure is logged twice, once
     * by each catch.
     */
    @Override
    public String queryGraph(String theQuery, String theMIMEType, PrefixMapping theMapping) throws RepositoryException, MalformedQueryException, QueryEvaluationException, IOException {
        String aSerializedOut = "";
        Model aGraph = null;
        ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        // The writer and the later aOut.toString() both use the platform default charset, so the
        // text is decoded with the encoding it was written in.
        OutputStreamWriter aWriter = new OutputStreamWriter(aOut, Charset.defaultCharset());

        try{
            mRepoConn = mRepo.getConnection();
            GraphQuery aGraphQuery = mRepoConn.prepareGraphQuery(QueryLanguage.SPARQL, theQuery);
            GraphQueryResult aGraphRes = aGraphQuery.evaluate();

            try{
                aGraph = Models2.newModel(aGraphRes);
                if(theMIMEType.equals(AH_RESULTS_JSONLD)){
                    aSerializedOut = serializeToJsonLD(aGraph, theMapping);
                }else{
                    ModelIO.write(aGraph, aWriter, Rio.getParserFormatForMIMEType(theMIMEType).orElse(RDFFormat.TURTLE));
                    aSerializedOut = aOut.toString();
                }
            }catch(Exception e){
                LOGGER.error(e.getMessage(), e);
                Throwables.propagate(e);
            }finally{
                aGraphRes.close();
            }
        }catch(Exception e){
            LOGGER.error(e.getMessage(), e);
            Throwables.propagate(e);
        }finally{
            // Unlike the other methods, this checks isOpen as well as null before closing and
            // clearing the shared field.
            if(mRepoConn != null && mRepoConn.isOpen()){
                mRepoConn.close();
                mRepoConn = null;
            }
        }
        return aSerializedOut;
    }

    /**
     * Applies theDataset to limit which graphs are queried, then writes the result rows into a
     * byte buffer. An unknown MIME type falls back to TupleQueryResultFormat.SPARQL, the SPARQL
     * XML results format. As in queryGraph, failures come out wrapped by Throwables.propagate, but
     * here without logging.
     */
    @Override
    public String queryTuples(String theQuery, Dataset theDataset, String theMIMEType) throws RepositoryException, MalformedQueryException, QueryEvaluationException, TupleQueryResultHandlerException, UnsupportedQueryResultFormatException, IOException {
        String aSerializedOut = "";
        ByteArrayOutputStream aOut = new ByteArrayOutputStream();

        try{
            mRepoConn = mRepo.getConnection();
            TupleQuery aTupleQuery = mRepoConn.prepareTupleQuery(QueryLanguage.SPARQL, theQuery);

            aTupleQuery.setDataset(theDataset);

            TupleQueryResult aTupleRes = aTupleQuery.evaluate();

            try{
                // serialize the result with given MIME type
                QueryResultIO.writeTuple(aTupleRes, QueryResultIO.getParserFormatForMIMEType(theMIMEType).orElse(TupleQueryResultFormat.SPARQL), aOut);
                aSerializedOut = aOut.toString();
            }catch(Exception e){
                Throwables.propagate(e);
            }finally{
                aTupleRes.close();
            }
        }catch(Exception e){
            Throwables.propagate(e);
        }finally{
            if(mRepoConn != null){
                mRepoConn.close();
                mRepoConn = null;
            }
        }
        return aSerializedOut;
    }

    /**
     * Returns the text "true" or "false". There is no catch here, so checked exceptions reach the
     * caller unwrapped, unlike in the other query methods.
     */
    @Override
    public String queryAsk(String theQuery) throws RepositoryException, QueryEvaluationException, MalformedQueryException {
        String aSerializedOut = "";

        try{
            mRepoConn = mRepo.getConnection();
            BooleanQuery aBooleanQuery = mRepoConn.prepareBooleanQuery(QueryLanguage.SPARQL, theQuery);
            boolean aTupleRes = aBooleanQuery.evaluate();
            aSerializedOut = Boolean.toString(aTupleRes);
        }finally{
            if(mRepoConn != null){
                mRepoConn.close();
                mRepoConn = null;
            }
        }
        return aSerializedOut;
    }

    /**
     * Each call gets its own connection and hands all statements to it in one add;
     * removeStatements follows the same pattern with remove.
     */
    @Override
    public void insertStatements(Iterable<? extends Statement> theStatementIterator) throws RepositoryException {
        try{
            mRepoConn = mRepo.getConnection();
            mRepoConn.add(theStatementIterator);
        }finally{
            if(mRepoConn != null){
                mRepoConn.close();
                mRepoConn = null;
            }
        }
    }

    @Override
    public void removeStatements(Iterable<? extends Statement> theStatementIterator) throws RepositoryException {
        try{
            mRepoConn = mRepo.getConnection();
            mRepoConn.remove(theStatementIterator);
        }finally{
            if(mRepoConn != null){
                mRepoConn.close();
                mRepoConn = null;
            }
        }
    }

    /**
     * Builds the cache on first use and returns the namespaces of the repository, loaded once per
     * handler.
     */
    @Override
    public PrefixMapping getPrefixMapping() throws Exception {
        if(mPrefixMappings == null)
            initializeCache();
        return mPrefixMappings.get(PrefixMappingCache.REPOSITORY);
    }

    /**
     * Private function to load the prefix Mapping for the current repository.
     * @return a PrefixMapping object populated with the repository namespaces.
     * @throws RepositoryException
     */
    private PrefixMapping loadRepositoryPrefixMapping() throws RepositoryException{
        PrefixMapping aPrefixMap = new PrefixMapping();
        RepositoryConnection aConn = null;
        try{
            aConn = mRepo.getConnection();
            RepositoryResult<Namespace> aRepRes = aConn.getNamespaces();
            try{
                while(aRepRes.hasNext()){
                    Namespace aNS = aRepRes.next();
                    aPrefixMap.addMapping(aNS.getPrefix(), aNS.getName());
                }
            }finally{
                aRepRes.close();
            }
        }finally{
            if(aConn != null){
                aConn.close();
                aConn = null;
            }
        }
        return aPrefixMap;
    }

    /**
     * Expand a QName against the prefix mapping for the repository.
     * If it fails to expand it will just return the QName passed.
     *
     * @param theQName the QName to expand
     * @return the expanded URI or the QName if it couldn't be expanded.
     */
    @Override
    public String expandURI(String theQName){
        // A null QName fails here with NullPointerException instead of being returned.
        Preconditions.checkNotNull(theQName , "The qname shouldn't be null");
        try{
            PrefixMapping aPrefixMapping = getPrefixMapping();
            return aPrefixMapping.uri(theQName);
        } catch (Exception e) {
            // Any failure while loading the mapping or expanding is logged only at debug level,
            // and the QName is returned unchanged below.
            LOGGER.debug(e.getMessage(), e);
        }
        return theQName;
    }

    /**
     * Shuts the repository down and clears both fields, so any later query or update on this
     * handler hits a null mRepo. Shutdown errors are logged at debug level only.
     */
    @Override
    public void shutDown(){
        try {
            mRepo.shutDown();
        } catch (RepositoryException e) {
            LOGGER.debug(e.getMessage(), e);
        }
        mRepo = null;
        mRepoConn = null;
    }

    /**
     * Namespace prefixes are sent after startRDF and before the first statement so the JSON-LD
     * writer can use them, and endRDF completes the document. The bytes are decoded with the
     * platform default charset.
     */
    private String serializeToJsonLD(Model theGraph, PrefixMapping theMapping) throws RDFHandlerException {
        ByteArrayOutputStream aOutputStream = new ByteArrayOutputStream();
        RDFWriter aSerializer = RDFWriters.createWriter(RDFFormat.JSONLD, aOutputStream);

        aSerializer.startRDF();

        if(theMapping != null){
            for(String aPrefix : theMapping.getPrefixes()){
                aSerializer.handleNamespace(aPrefix, theMapping.getNamespace(aPrefix));
            }
        }

        for(Iterator<Statement> aStatements = theGraph.iterator();aStatements.hasNext();){
            aSerializer.handleStatement(aStatements.next());
        }
        aSerializer.endRDF();

        return new String(aOutputStream.toByteArray());
    }
}

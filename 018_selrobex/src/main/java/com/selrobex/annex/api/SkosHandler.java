/*
 * Builds a JSON tree of SKOS concepts below a root IRI by asking an RDF repository for the
 * narrower concepts of each concept. The constructors choose the RepositoryHandler: either a
 * DrasatorHandler built from connection details or a BaseRepositoryHandler over a given
 * Repository. buildConceptTree walks the hierarchy with a stack and calls getNarrowerChildren for
 * each node. That method checks the IRI, runs a SPARQL select and reads its JSON results.
 */
package com.selrobex.annex.api;

import com.selrobex.annex.repository.BaseRepositoryHandler;
import com.selrobex.annex.repository.RepositoryHandler;
import com.selrobex.annex.repository.DrasatorHandler;
import com.selrobex.collections.drasator.DrasatorCredentials;
import com.selrobex.collections.drasator.DrasatorServerAddress;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.jsonld.types.JsonIRI;
import com.selrobex.drasator.Contexts;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.Stack;

import org.openrdf.repository.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SkosHandler implements AnnexHandler {

    private RepositoryHandler mDBHandler;
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchHandler.class);

    public SkosHandler(DrasatorServerAddress theServerAddr,
                       DrasatorCredentials theCredentials,
                       String theRepo,
                       boolean theReasoningEnabled){
        // The connection string is the server address text, a slash and the repository name.
        mDBHandler = DrasatorHandler.builder(theServerAddr.toString()+"/"+theRepo, theCredentials.getUsername(), theCredentials.getPassword()).reasoning(theReasoningEnabled).build();
    }

    SkosHandler(Repository theRepository){
        mDBHandler = new BaseRepositoryHandler(theRepository);
    }

    public static SkosHandler newSkosHandler(Repository theRepository){
        return new SkosHandler(theRepository);
    }

    public SkosHandler(String theDB, String theUser, String thePwd, boolean theReasoningEnabled){
        mDBHandler = DrasatorHandler.builder(theDB, theUser, thePwd).reasoning(theReasoningEnabled).build();
    }

    /**
     * Depth-first walk with an explicit stack: each node is a JsonObject with a uri and, if it has
     * narrower concepts, a children array of new leaf objects; a node with none gets no children
     * key. A concept is pushed only the first time it is seen, so under any later parent it
     * appears without children. Example: root A has narrower {B, C} and B has narrower {C}; A
     * pushes both B and C, so the C leaf under B gets no children.
     */
    public JsonObject buildConceptTree(String theRootUri){
        JsonObject rootObject = new JsonObject();
        Stack<JsonObject> aNodeStack = new Stack<JsonObject>();

        // The root is never added here, so if a descendant lists it as narrower it is expanded
        // once more as a new leaf.
        Set<String> aProcessedSet = Sets.newTreeSet();
        JsonIRI rootIRI = new JsonIRI(theRootUri);
        rootObject.addProperty("uri", rootIRI.stringValue());
        aNodeStack.add(rootObject);
        while(!aNodeStack.isEmpty()){
            JsonObject aNode = aNodeStack.pop();
            JsonArray aLeaves = new JsonArray();

            String uriStr = aNode.getAsJsonPrimitive("uri").getAsString();
            Set<String> aNarrowerSet = getNarrowerChildren(uriStr);
            if(aNarrowerSet != null && aNarrowerSet.size() > 0){
                for(String aConceptUri : aNarrowerSet){
                    JsonObject aLeaf = new JsonObject();
                    aLeaf.addProperty("uri", aConceptUri);
                    aLeaves.add(aLeaf);
                    if(!aProcessedSet.contains(aConceptUri)){
                        aNodeStack.push(aLeaf);
                        aProcessedSet.add(aConceptUri);
                    }
                }
            }
            if(aLeaves.size() > 0){
                aNode.add("children", aLeaves);
            }
        }
        return rootObject;
    }

    /**
     * Returns a sorted set, never null; an invalid IRI, or a failure while querying or parsing, is
     * logged and leaves whatever was collected, often nothing.
     */
    private Set<String> getNarrowerChildren(String theUri){
        Set<String> children = Sets.newTreeSet();
        if(!isValidIriRef(theUri)){
            LOGGER.error("Error executing query to retrieve narrower children: invalid IRI {}", theUri);
            return children;
        }
        // Matches skos:narrower from the node and skos:broader pointing back to it; no PREFIX is
        // declared, so the repository has to resolve skos:.
        String queryNarrower = String.format("select * { \n" +
                "  ?s (skos:narrower|^skos:broader) ?concept .\n" +
                "  FILTER ( ?s = <%s> ) .\n" +
                "}", theUri);
        try{
            JsonObject jsonResults = new JsonParser().parse(mDBHandler.queryTuples(queryNarrower, Datasets.of(com.selrobex.common.rdf.model.Values.iri(Contexts.ALL.toString())), "application/sparql-results+json")).getAsJsonObject();
            if(jsonResults.has("results") && jsonResults.getAsJsonObject("results").has("bindings")){
                JsonArray resBindings = jsonResults.getAsJsonObject("results").getAsJsonArray("bindings");
                for(int i=0; i < resBindings.size(); i++){
                    JsonObject aBinding = resBindings.get(i).getAsJsonObject();
                    children.add(aBinding.getAsJsonObject("concept").getAsJsonPrimitive("value").getAsString());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error executing query to retrieve narrower children", e);
        }
        return children;
    }

    /**
     * Rejects null, control characters, space and the listed characters, so the value cannot end
     * the angle-bracketed IRI in the FILTER early.
     */
    private static boolean isValidIriRef(String theUri){
        if(theUri == null){
            return false;
        }
        for(int i = 0; i < theUri.length(); i++){
            char c = theUri.charAt(i);
            if(c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0){
                return false;
            }
        }
        return true;
    }

    @Override
    public void shutDown(){

    }

}

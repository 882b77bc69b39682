package com.selrobex.drasator;

import com.selrobex.common.rdf.query.parser.sparql.ASTSPARQLRenderer;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinitions;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilderDefaultVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.Namespaces;

import java.util.List;
import java.util.Map;

/**
 * Immutable {@link StoredFunction} implementation.
 *
 */
public final class ImmutableStoredFunction implements StoredFunction {

    private final String name;
    private final List<String> parameters;
    private final String definition;

    private ImmutableStoredFunction(final String theName, final List<String> theParameters, final String theDefinition) {
        name = theName;
        // The parameters are copied into an immutable list, so later changes to the caller's list
        // are not seen here.
        parameters = ImmutableList.copyOf(theParameters);
        definition = theDefinition;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getParameters() {
        return parameters;
    }

    @Override
    public String getDefinition() {
        return definition;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Any StoredFunction implementation can be equal; name, parameters and definition text are
        // compared.
        if (!(obj instanceof StoredFunction that)) return false;
        return name.equals(that.getName()) &&
            parameters.equals(that.getParameters()) &&
            definition.equals(that.getDefinition());
    }

    @Override
    public int hashCode() {
        // Hashing by name alone stays consistent with equals, since equal functions always share a
        // name.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return definition;
    }

    /**
     * Create a stored function from the given <code>definition</code>. A parsing exception (derived from a {@link RuntimeException}
     * will be thrown if the definition can not be parsed.
     *
     * @param definition the definition of the function
     * @return the stored function
     */
    public static ImmutableStoredFunction create(final String definition) {
        // With no definitions the list is empty, and get(0) then throws IndexOutOfBoundsException.
        List<ImmutableStoredFunction> functions = parse(definition);
        if (functions.size() > 1) {
            throw new IllegalArgumentException("More than one function definition found");
        }
        
        return functions.get(0);
    }

    /**
     * Returns a list of {@link StoredFunction}s from the given <code>definitions</code>. A parsing exception (derived from a
     * {@link RuntimeException} will be thrown if any definition can not be parsed.
     *
     * @param definitions the function definitions
     * @return the list of stored functions
     */
    public static List<ImmutableStoredFunction> parse(final String definitions) {
        List<ImmutableStoredFunction> functions = Lists.newArrayList();
        try {
            ASTFunctionDefinitions aDefinitions = SyntaxTreeBuilder.parseFunctionDefinitions(definitions);
            // The default prefix is bound to a fixed namespace, so names written with a bare
            // leading colon expand to full IRIs.
            // The definitions are written with the default namespaces (the stored text renders the literals' datatypes as
            // xsd: names), so their prefixes are known too.
            final Map<String, String> aPrefixes = Maps.newHashMap(ImmutableMap.of("","http://api.drasator.com/"));
            Namespaces.DEFAULT.forEach(theNamespace -> aPrefixes.putIfAbsent(theNamespace.prefix(), theNamespace.iri()));
            PrefixDeclProcessor.process(aDefinitions, aPrefixes);
            
            ASTSPARQLRenderer renderer = new ASTSPARQLRenderer();
            for (ASTFunctionDefinition aFunctionDefinition : aDefinitions.jjtGetChildren(ASTFunctionDefinition.class)) {
                // Child 0 of a definition is the call. Within it, child 0 is the name and children
                // 1..n are parameters, each cast to ASTVar.
                Node aFunctionCall = aFunctionDefinition.jjtGetChild(0); 
                String name = functionName(aFunctionCall.jjtGetChild(0));
                ImmutableList.Builder<String> aBuilder = ImmutableList.builder();
                for (int i = 1; i < aFunctionCall.jjtGetNumChildren(); i++) {
                    aBuilder.add(((ASTVar)aFunctionCall.jjtGetChild(i)).getName());
                }
                List<String> parameters = aBuilder.build();
                // The stored definition is the re-rendered text, not the caller's input, so equals
                // and toString compare rendered forms.
                String definition = renderer.render(aFunctionDefinition);
                functions.add(new ImmutableStoredFunction(name, parameters, definition));
            }
        
            return functions;
        }
        catch (ParseException | TokenMgrError e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Only unprefixed function names and IRIs are mapped to a name string here.
     */
    private static String functionName(Node theNode) {
        return theNode.jjtAccept(new SyntaxTreeBuilderDefaultVisitor() {
            public Object visit(ASTUnprefixedFunctionName node, Object data) throws VisitorException {
                return node.getFunctionName();
            }

            public Object visit(ASTIRI node, Object data) throws VisitorException {
                return node.getValue();
            }
        }, null).toString();
    }
}

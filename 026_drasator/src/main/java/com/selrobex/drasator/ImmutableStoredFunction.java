/*
 * Turns function definition text into value objects that hold the function's name, its parameter
 * names and a re-rendered definition. parse first builds a syntax tree from the whole text and
 * resolves prefix declarations. It then walks each function definition node: the call node's first
 * child gives the name, its later children give the parameters, and a renderer produces the stored
 * text. create wraps parse for text expected to hold a single definition. The constructor is
 * private, so every instance comes from a parsed tree.
 */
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

import java.util.List;

/**
 * <p>Simple implementation of a {@link StoredFunction}, backed by a string definition.
 *
 */
public final class ImmutableStoredFunction implements StoredFunction {
    private final String name;
    private final List<String> parameters;
    private final String definition;

    private ImmutableStoredFunction(final String theName,
                                    final List<String> theParameters,
                                    final String theDefinition) {
        name = theName;
        // The parameters are copied into an immutable list, so getParameters can hand the list out
        // directly.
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

    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof StoredFunction)) {
            return false;
        }

        StoredFunction that = (StoredFunction) obj;

        // Compares against any StoredFunction through its getters and requires all three parts to
        // match. hashCode uses only the name, which equal functions always share.
        return name.equals(that.getName()) && parameters.equals(that.getParameters()) && definition.equals(that.getDefinition());
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        // Returns the renderer's output, which may be laid out differently from the text given to
        // parse.
        return definition;
    }
    
    /**
     * Create a function from the given string definition
     *
     * @param definition the function definition
     * @return the function represented by the definition
     * @throws IllegalArgumentException if more than one function is defined in {@code definition}
     */
    public static ImmutableStoredFunction create(final String definition) {
        final List<ImmutableStoredFunction> functions = parse(definition);

        // Only more than one definition is rejected here. Text with no definitions reaches get(0)
        // on an empty list, which throws IndexOutOfBoundsException.
        if (functions.size() > 1) {
            throw new IllegalArgumentException("More than one function definition found");
        }

        return functions.get(0);
    }

    /**
     * Parses all of the function definitions in the given definitions string
     *
     * @param definitions the function definitions
     * @return a list of all the functions defined in {@code definitions}
     */
    public static List<ImmutableStoredFunction> parse(final String definitions) {
        final List<ImmutableStoredFunction> functions = Lists.newArrayList();
        try {
            // Any ParseException or TokenMgrError from here on is rethrown below as
            // IllegalArgumentException, with the original kept as the cause.
            final ASTFunctionDefinitions aDefinitions = SyntaxTreeBuilder.parseFunctionDefinitions(definitions);

            // hack to process any prefix declarations
            PrefixDeclProcessor.process(aDefinitions, ImmutableMap.of("", "http://api.drasator.com/"));

            // A single renderer is reused for every definition in the loop.
            final ASTSPARQLRenderer renderer = new ASTSPARQLRenderer();

            // Each function definition child yields one function, and the list keeps source order.
            for (final ASTFunctionDefinition aFunctionDefinition : aDefinitions.jjtGetChildren(ASTFunctionDefinition.class)) {
                // Child 0 of a definition is its call node. That node's child 0 names the
                // function, and each later child is one parameter, so a call node with three
                // children gives one name and two parameters.
                final Node aFunctionCall = aFunctionDefinition.jjtGetChild(0);

                final String name = functionName(aFunctionCall.jjtGetChild(0));
                final ImmutableList.Builder<String> aBuilder = ImmutableList.builder();

                for (int i = 1; i < aFunctionCall.jjtGetNumChildren(); i++) {
                    // The cast expects every argument to be a variable node. Any other node here
                    // throws ClassCastException rather than IllegalArgumentException.
                    aBuilder.add(((ASTVar )aFunctionCall.jjtGetChild(i)).getName());
                }

                final List<String> parameters = aBuilder.build();

                final String definition = renderer.render(aFunctionDefinition);

                functions.add(new ImmutableStoredFunction(name, parameters, definition));
            }

            return functions;
        }
        catch (ParseException | TokenMgrError e) {
            // Both kinds of parser failure reach the caller as IllegalArgumentException carrying
            // the parser's message.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

    }


    // this will just fail if the nodes are not of the expected type but it's ok...since we've
    // already validated the query.
    @SuppressWarnings("unchecked")
    private static String functionName(final Node theNode) {
        // For an unprefixed name node the visitor returns the bare function name, and for an IRI
        // node it returns the IRI value. The result is turned into a String with toString.
        return theNode.jjtAccept(new SyntaxTreeBuilderDefaultVisitor() {
            @Override
            public Object visit(final ASTUnprefixedFunctionName node, Object data) throws VisitorException {
                return node.getFunctionName();
            }

            @Override
            public Object visit(final ASTIRI node, Object data) throws VisitorException {
                return node.getValue();
            }
        }, null).toString();
    }
}

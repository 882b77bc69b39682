/*
 * Turns a GraphQL selection template into a JsonVgMapping. parse prepends "query " to the source,
 * takes the first definition as the operation, and uses its name as the collection name.
 * GraphQlTemplateParser walks the selection set recursively, keeping a stack of path elements, and
 * records the path from the root to each leaf against a variable id. The variable is the field's
 * alias, or otherwise its name; names not yet known to the var info are registered.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.google.common.collect.ImmutableList;

import graphql.language.Definition;
import graphql.language.Document;
import graphql.language.Field;
import graphql.language.OperationDefinition;
import graphql.language.Selection;
import graphql.language.SelectionSet;
import graphql.parser.Parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class GraphQlVgMappingParser {
    
    private static final String ARRAY_DIRECTIVE_NAME = "array";
    
    static class GraphQlTemplateParser {
        
        private final PlanVarInfo.Builder mVarInfo;
        
        /**
         * Pushed before descending into a field and popped afterwards, so the stack is back to its
         * previous state after each selection is visited.
         */
        private final Stack<PathElement> mCurrPath = new Stack<>();
        
        /**
         * Variable id to a snapshot of the path leading to that variable.
         */
        private final Map<Integer, ImmutableList<PathElement>> mVarToPath = new HashMap<>();
        
        GraphQlTemplateParser(PlanVarInfo.Builder varInfo) {
            mVarInfo = varInfo;
        }
        
        /**
         * An id of -1 means the name is not registered yet, so it is added. The path is copied so
         * later pushes and pops leave it unchanged; a name seen twice keeps only its last path.
         * Example: "addr { city: name }" maps city to [Object addr, Literal name].
         */
        void addTerminal(String varName) {
            int id = mVarInfo.getVarId(varName);
            mVarToPath.put((id == -1) ? mVarInfo.addVar(varName) : id, ImmutableList.copyOf(mCurrPath));
        }
        
        void visit(SelectionSet selectionSet) {
            selectionSet.getSelections().forEach(this::visit);
        }
        
        void visit(Selection selection) {
            // Every selection is handled as a Field, which the cast requires.
            Field f = (Field) selection;
            // A field marked @array pushes an Array element. A scalar array binds its variable to
            // the array element itself, with no Literal element; for example "tags @array" gives
            // [Array tags].
            if (f.hasDirective(ARRAY_DIRECTIVE_NAME)) {
                // array
                mCurrPath.push(new PathElement(PathElement.Type.Array, f.getName()));
                if (f.getSelectionSet() == null) {
                    // scalar terminal directly in the array
                    addTerminal(getAlias(f));
                } else {
                    // Array of objects
                    visit(f.getSelectionSet());
                }
                mCurrPath.pop();
            } else if (f.getSelectionSet() != null) {
                // object
                mCurrPath.push(new PathElement(PathElement.Type.Object, f.getName()));
                visit(f.getSelectionSet());
                mCurrPath.pop();                
            } else {
                // leaf
                mCurrPath.push(new PathElement(PathElement.Type.Literal, f.getName()));
                addTerminal(getAlias(f));
                mCurrPath.pop();
            }
        }

        /**
         * The alias takes precedence, so "city: name" binds variable city, while a bare "name"
         * binds variable name.
         */
        static String getAlias(Field f) {
            String varName = f.getAlias();
            return (varName == null) ? f.getName() : varName;
        }
    }    
    
    public static JsonVgMapping parse(DatasourceMapping mapping) {
        // The source text is an operation body without the keyword; for example "users { name }"
        // becomes an operation named users with one field, name.
        String graphQlString = "query " + mapping.getSourceQuery();
        
        Parser graphQlParser = new Parser();
        Document graphQlDoc = graphQlParser.parseDocument(graphQlString);
                
        List<Definition> defs = graphQlDoc.getDefinitions();
        // Only the first definition is used; any further ones are ignored.
        OperationDefinition def = (OperationDefinition) defs.get(0);
        
        PlanVarInfo.Builder varInfo = mapping.getVarInfo();
        GraphQlTemplateParser templateParser = new GraphQlTemplateParser(varInfo);
        templateParser.visit(def.getSelectionSet());
                
        // The collection name is the operation's name, and the path map is handed over to be
        // copied by the constructor.
        return new JsonVgMapping(def.getName(),
                                 mapping.getProjScansBySubj(),
                                 mapping.getBinds(),
                                 templateParser.mVarToPath,
                                 varInfo::getName,
                                 varInfo::getVarId);
    }    
}

/*
 * Turns a GraphQL-style selection template into a JsonVgMapping by walking its fields depth-first.
 * A stack holds the path elements from the root down to the current field. At each leaf field, the
 * variable named by the field's alias, or else its name, is mapped to a copy of that path.
 * Variables not yet known are registered in the mapping's shared PlanVarInfo builder, and the
 * operation name becomes the collection name.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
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

/**
 * Parses a GraphQL mapping template of a {@link DatasourceMapping} into a {@link JsonVgMapping}.
 */
public class GraphQlVgMappingParser {

    /**
     * A field carrying this directive becomes an Array path element.
     */
    private static final String ARRAY_DIRECTIVE_NAME = "array";

    static class GraphQlTemplateParser {

        private final PlanVarInfo.Builder mVarInfo;

        /**
         * Pushed before descending into a field and popped afterwards, so at a leaf it holds
         * exactly the root-to-leaf path.
         */
        private final Stack<JsonVgMapping.PathElement> mCurrPath =
                new Stack<>();

        /**
         * Variable id to path; a later leaf naming the same variable replaces the earlier path.
         */
        private final Map<Integer, ImmutableList<JsonVgMapping.PathElement>> mVarToPath =
                new HashMap<>();

        GraphQlTemplateParser(PlanVarInfo.Builder varInfo) {
            mVarInfo = varInfo;
        }

        void addTerminal(String varName) {
            int id = mVarInfo.getVarId(varName);
            // getVarId returns -1 for an unknown name, which is then added. The path is copied
            // because the stack keeps changing.
            mVarToPath.put(id == -1 ? mVarInfo.addVar(varName) : id,
                           ImmutableList.copyOf(mCurrPath));
        }

        void visit(SelectionSet selectionSet) {
            selectionSet.getSelections()
                        .forEach(this::visit);
        }

        void visit(Selection selection) {
            // Only Field selections are accepted; any other Selection kind fails this cast.
            Field f = (Field) selection;
            // Example: "tags @array { label }" gives label the path [Array(tags), Literal(label)].
            // A bare "tags @array" makes tags itself the leaf, with the path [Array(tags)].
            if (f.getDirective(ARRAY_DIRECTIVE_NAME) != null) {
                mCurrPath.push(new JsonVgMapping.PathElement(JsonVgMapping.PathElementType.Array, f.getName()));
                if(f.getSelectionSet() == null) {
                    addTerminal(getAlias(f));
                } else {
                    visit(f.getSelectionSet());
                }
                mCurrPath.pop();
            }
            else if (f.getSelectionSet() != null) {
                mCurrPath.push(new JsonVgMapping.PathElement(JsonVgMapping.PathElementType.Object, f.getName()));
                visit(f.getSelectionSet());
                mCurrPath.pop();
            }
            else {
                mCurrPath.push(new JsonVgMapping.PathElement(JsonVgMapping.PathElementType.Literal, f.getName()));
                addTerminal(getAlias(f));
                mCurrPath.pop();
            }
        }

        static String getAlias(Field f) {
            String varName = f.getAlias();
            return (varName == null) ? f.getName() : varName;
        }

    }

    public static JsonVgMapping parse(DatasourceMapping mapping) {
        // The "query " prefix lets the source be written as "users { name }", which parses as an
        // operation named users. That name becomes the collection name.
        String graphQlString = "query " + mapping.getSourceQuery();
        Parser graphQlParser = new Parser();
        Document graphQlDoc = graphQlParser.parseDocument(graphQlString);
        List<Definition> defs = graphQlDoc.getDefinitions();

        // Only the first definition is used.
        OperationDefinition def = (OperationDefinition) defs.get(0);
        PlanVarInfo.Builder varInfo = mapping.getVarInfo();
        GraphQlTemplateParser templateParser = new GraphQlTemplateParser(varInfo);
        templateParser.visit(def.getSelectionSet());
        return new JsonVgMapping(def.getName(),
                mapping.getProjScans(), mapping.getBinds(),
                templateParser.mVarToPath,
                varInfo::getName,
                varInfo::getVarId);
    }
}

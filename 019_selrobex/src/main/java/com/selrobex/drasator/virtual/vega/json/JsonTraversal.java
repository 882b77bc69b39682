package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a stream of JSON tokens. Handlers decide, object by object and array by array, whether to
 * descend into it or skip it.
 */
public class JsonTraversal {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonTraversal.class);

    // JSON parser.
    private final JsonParser mParser;


    private JsonTraversal(JsonParser parser) {
        mParser = parser;
    }

    /**
     * Visit the tokens of the current object or array, passing them to the handler.
     *
     * @param state a state
     * @param handler a handler
     * @param isRoot whether the traversal is at the root level, where it stops after one object
     */
    private <StateT> void traverseObjectOrArray(
            StateT state,
            JsonHandler<StateT> handler,
            boolean isRoot
    ) throws IOException {
        // Read through all of this handler's content and close at the end of the stream.
        while (!mParser.isClosed()) {
            JsonToken t = mParser.nextToken();
            // A null token means the input is exhausted. Jackson also closes the parser at this
            // point, which ends the loop in visitObjectSequence.
            if (t == null) {
                // End of input
                return;
            }

            switch (t) {
                // If this is the end of this object or array, end content
                case END_OBJECT:
                // The end token is consumed here, so the caller resumes after this container and
                // calls finish.
                case END_ARRAY:
                    return;
                case FIELD_NAME:
                    // The parser is moved on to the field's value, so the switch below sees the
                    // value token while currentName still gives the field name.
                    t = mParser.nextToken();
                    break;
            }

            // Else, visit
            String fieldName = mParser.currentName();

            // Any other token type is passed over without notice.
            switch (t) {
                case START_OBJECT: {
                    Pair<StateT, JsonHandler<StateT>> nextState = handler.handleObject(state, fieldName);

                    if (nextState == null) {
                        // This handler cannot handle this object data
                        ignore(mParser, JsonToken.END_OBJECT);
                    } else {
                        // Visit
                        traverseObjectOrArray(nextState.first, nextState.second, false);
                        // finish runs only once the container's whole subtree has been traversed.
                        nextState.second().finish(nextState.first);
                    }
                    // At root level, each object is traversed with a fresh state, so we stop here.
                    if (isRoot) {
                        // Only a root object ends the call. A root array or scalar is handled with
                        // the current state, and reading continues.
                        return;
                    }
                    break;
                }
                case START_ARRAY: {
                    Pair<StateT, JsonHandler<StateT>> nextState = handler.handleArray(state, fieldName);

                    if (nextState == null) {
                        // This handler cannot handle this array data
                        ignore(mParser, JsonToken.END_ARRAY);
                    } else {
                        // Visit
                        this.traverseObjectOrArray(nextState.first, nextState.second, false);
                        nextState.second().finish(nextState.first);
                    }
                    break;
                }
                case VALUE_NULL:
                case VALUE_TRUE:
                case VALUE_FALSE:
                case VALUE_NUMBER_FLOAT:
                case VALUE_NUMBER_INT:
                case VALUE_STRING:
                    // The parser is passed along so the handler can read the typed value itself.
                    handler.handleValue(state, fieldName, t, mParser);
                    break;
            }
        }
    }

    /**
     * Skip all tokens in the parser until an object terminator of the same level of nesting is reached.
     */
    private void ignore(JsonParser mParser, JsonToken terminator) throws IOException {
        // Read through all of this handler's content and close at the end of the stream.
        while (!mParser.isClosed()) {
            JsonToken t = mParser.nextToken();
            switch (t) {
                // Nested containers are skipped recursively, so their end tokens cannot be
                // mistaken for this level's terminator.
                case START_OBJECT:
                    ignore(mParser, JsonToken.END_OBJECT);
                    break;
                case START_ARRAY:
                    ignore(mParser, JsonToken.END_ARRAY);
                    break;
                default:
                    if (t == terminator) {
                        return;
                    }
            }
        }
    }

    /**
     * Parse objects from JSON. Each object will be parsed and visitors will be created for each object's
     * data. The traverser of the stream of objects will be the same for each visitor.
     *
     * @param visitor each parsed sub-object can be handled by a different handler.
     */
    public static <StateT> void visitObjectSequence(JsonParser parser,
                                                    Supplier<JsonHandler<StateT>> visitor,
                                                    Supplier<StateT> initialState) {
        // Each loop pass handles one root object with a new state and handler, until the parser is
        // closed.
        JsonTraversal traversal = new JsonTraversal(parser);
        if (parser.isClosed()) {
            return;
        }

        try {
            while (!parser.isClosed()) {
                traversal.traverseObjectOrArray(initialState.get(), visitor.get(), true);
            }

        } catch (IOException e) {
            throw new DrasatorException(e);
        } finally {
            // Close parser
            try {
                // The parser is closed even after a failure. A failed close is logged instead of
                // thrown, so it cannot hide the original exception.
                if (!parser.isClosed()) {
                    parser.close();
                }
            } catch (IOException e) {
                LOGGER.info("Failed to close JSON parser", e);
            }
        }
    }
}

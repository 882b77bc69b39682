package com.selrobex.drasator.graphql;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import graphql.ExecutionResult;
import graphql.Scalars;
import graphql.scalars.ExtendedScalars;
import graphql.language.BooleanValue;
import graphql.language.EnumValue;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.StringValue;
import graphql.schema.GraphQLModifiedType;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.function.Function;

/**
 * A collection of GraphQL utility methods.
 */
public class GraphQLUtil {

    /**
     * Base IRI used for enum values and ':'-prefixed strings from the query
     */
    private static final String IRI_ENCODED_NAMESPACE = "http://api.drasator.com/";

    private static Map<GraphQLScalarType, Function<Literal, Object>> SCALAR_TRANSLATORS =
            new ImmutableMap.Builder<GraphQLScalarType, Function<Literal, Object>>()
            .put(Scalars.GraphQLInt,        Literal::intValue)
            .put(ExtendedScalars.GraphQLLong,       Literal::longValue)
            .put(ExtendedScalars.GraphQLBigInteger, Literal::integerValue)
            .put(ExtendedScalars.GraphQLBigDecimal, Literal::decimalValue)
            .put(Scalars.GraphQLBoolean,    Literal::booleanValue)
            .put(ExtendedScalars.GraphQLByte,       Literal::byteValue)
            .put(Scalars.GraphQLFloat,      Literal::floatValue)
            .put(ExtendedScalars.GraphQLShort,      Literal::shortValue)
            .put(Scalars.GraphQLID,         Value::lex)
            .put(Scalars.GraphQLString,     Value::lex)
            .put(ExtendedScalars.GraphQLChar,       Value::lex)
            .build();

    /**
     * Translate the GraphQL language AST value {@code gVal} into a {@link com.drasator.stark.Value}.
     * 
     * <p>If the translation is attempted on unsupported values, we throw a RuntimeException.</p>
     * 
     * @param gVal A value from the GraphQL query.
     * 
     * @return {@code gVal} parsed into its native representation.
     */
    public static Value translateGraphQLValue(final graphql.language.Value gVal) {
        if (gVal instanceof BooleanValue) {
            return Values.literal(((BooleanValue) gVal).isValue());
        }
        else if (gVal instanceof IntValue) {
            // IntValue holds a BigInteger, so large query integers reach the literal without being
            // narrowed here.
            return Values.literal(((IntValue)gVal).getValue());
        }
        else if (gVal instanceof FloatValue) {
            // FloatValue holds a BigDecimal, so the query's decimal digits are kept as written.
            return Values.literal(((FloatValue)gVal).getValue());
        }
        else if (gVal instanceof StringValue) {
            return Values.literal(((StringValue)gVal).getValue());
        }
        else if (gVal instanceof EnumValue) {
            // Enum names share the namespace with ':'-prefixed strings, so the enum Person and the
            // string ":Person" map to the same IRI.
            return Values.iri(IRI_ENCODED_NAMESPACE + ((EnumValue)gVal).getName());
        }

        // Lists, objects, nulls and variable references end here.
        throw GraphQLWrappedException.create(gVal, "Unsupported value type: " + gVal);
    }

    /**
     * Translate {@code gVal} a custom Java object from the GraphQL query, into
     * a Drasator value.
     * 
     * <p>If the translation is attempted on unsupported values, we throw 
     * a RuntimeException.</p>
     * 
     * @param gVal A value from the GraphQL query.
     * 
     * @return {@code gVal} parsed into its native representation.
     */
    public static Value translateJavaValue(final Object gVal) {
        if (gVal instanceof Boolean) {
            return Values.literal((Boolean)gVal);
        }
        else if (gVal instanceof Integer) {
            return Values.literal((int) gVal, Datatype.INTEGER);
        }
        else if (gVal instanceof Long || gVal instanceof BigInteger) {
            // JSON numbers past the int range
            return Values.literal(new BigInteger(gVal.toString()), Datatype.INTEGER);
        }
        else if (gVal instanceof Float || gVal instanceof Double) {
            // A Float is widened to double first, so 0.1f becomes 0.10000000149011612; a Double
            // goes through its shortest decimal string, so 0.1 stays 0.1.
            return Values.literal(BigDecimal.valueOf(((Number) gVal).doubleValue()));
        }
        else if (gVal instanceof String) {
            String val = (String)gVal;
            // Treat ':'-prefixed strings as "enum" values
            if (val.startsWith(":")) {
                // Only the leading colon is dropped, so ":Person" becomes the namespace IRI ending
                // in "Person"; the string ":" alone yields the bare namespace.
                return Values.iri(IRI_ENCODED_NAMESPACE + val.substring(1));
            }
            return Values.literal((String)gVal);
        }

        throw new IllegalArgumentException("Unsupported value type: " + gVal);
    }

    /**
     * Translate a {@link Literal} into a Custom GraphQL Scalar Value.
     */
    public static Object translateLiteral(Literal lit, GraphQLType graphQLType) {
        // Lookup is by type equality, so only the listed scalars match; any other type, including
        // a wrapped one, falls back to datatype-based translation.
        Function<Literal, Object> converter = SCALAR_TRANSLATORS.get(graphQLType);

        if (converter != null) {
            return converter.apply(lit);
        }

        return translateLiteral(lit);
    }

    /**
     * Translate a {@link Literal} into its Custom Java Type.
     */
    public static Object translateLiteral(Literal lit) {

        Datatype dt = lit.datatype();

        switch (dt) {
            case BOOLEAN:
                return Literal.booleanValue(lit);
            case DOUBLE:
                return Literal.doubleValue(lit);
            case FLOAT:
                return Literal.floatValue(lit);
            case DECIMAL:
                return Literal.decimalValue(lit);
            case INT:
            case INTEGER:
            case LONG:
            case BYTE:
            case SHORT:
            case NON_POSITIVE_INTEGER:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case UNSIGNED_INT:
            case UNSIGNED_SHORT:
            case UNSIGNED_BYTE:
            case UNSIGNED_LONG:
                // An int where the value fits one, else the whole value.
                BigInteger aInteger = Literal.integerValue(lit);
                return aInteger.bitLength() < Integer.SIZE ? (Object) aInteger.intValue() : aInteger;
            default:
                // Any other datatype, such as strings or dates, is returned as its lexical form.
                return Value.lex(lit);
        }
    }

    /**
     * Retrieve the "Base Type" of {@code type} by unwrapping all modifier types.
     */
    public static GraphQLType getBaseType(GraphQLType type) {
        GraphQLType baseType = type;
        
        // Nested modifiers are peeled one layer at a time, so [Int!]! unwraps to Int.
        while (baseType instanceof GraphQLModifiedType) {
            baseType = ((GraphQLModifiedType) baseType).getWrappedType();
        }

        return baseType;
    }
    
    public static String formatExplainResult(ExecutionResult theResult) {
        
        Map<String, Object> data = theResult.getData();
        
        StringBuilder sb = new StringBuilder();
        
        // Each entry prints as its upper-cased key, a colon, its value on the next line, then a
        // blank line, in the map's iteration order.
        data.entrySet().forEach(e->{
            sb.append(e.getKey().toUpperCase()).append(":").append(System.lineSeparator())
                    .append(formatValue(e.getValue())).append(System.lineSeparator()).append(System.lineSeparator());
        });
        
        
        return sb.toString();
    }
    
    private static String formatValue(Object obj) {
        
        if (obj instanceof Map) {
            // A map value prints one "key -> value" pair per line.
            return Joiner.on(System.lineSeparator()).withKeyValueSeparator(" -> ").join((Map)obj);
        } else {
            return obj.toString();
        }
    }
}

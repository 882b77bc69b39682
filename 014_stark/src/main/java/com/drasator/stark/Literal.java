package com.drasator.stark;

import com.drasator.stark.impl.BigDecimalLiteral;
import com.drasator.stark.impl.BigIntegerLiteral;
import com.drasator.stark.impl.BooleanLiteral;
import com.drasator.stark.impl.ByteLiteral;
import com.drasator.stark.impl.CalendarLiteral;
import com.drasator.stark.impl.DoubleLiteral;
import com.drasator.stark.impl.DurationLiteral;
import com.drasator.stark.impl.FloatLiteral;
import com.drasator.stark.impl.GenericIntegerLiteral;
import com.drasator.stark.impl.IntLiteral;
import com.drasator.stark.impl.IntegerLiteral;
import com.drasator.stark.impl.LanguageLiteral;
import com.drasator.stark.impl.LongIntegerLiteral;
import com.drasator.stark.impl.LongLiteral;
import com.drasator.stark.impl.ShortLiteral;
import com.drasator.stark.impl.TypedLiteral;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;
import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * An RDF literal, e.g. "The Semantic Web".
 */
public interface Literal extends Value {

    /**
     * Read from the system property "stark.literals.strict.types" (default: false). When set, the value
     * conversion functions below refuse literals whose datatype does not fit the requested type instead of
     * parsing their label.
     */
    public static final boolean STRICT_TYPES = Boolean.parseBoolean( System.getProperty("stark.literals.strict.types", "false"));

    /**
     * Get the text label for this literal.
     */
    @Nonnull
    String label();

    /**
     * Get the optional language tag for this literal (if lang tagged).
     */
    @Nonnull
    default Optional<String> lang() {
        // Literals without a language tag keep this empty default, which str and isLanguageLiteral
        // use to pick the typed form.
        return Optional.empty();
    }

    /**
     * Get the {@link IRI} of the datatype for this literal.
     *
     * By default, return the IRI of {@link #datatype()}.
     */
    @Nonnull
    default IRI datatypeIRI() {
        // str reads the datatype through this method, so an override changes the encoded IRI as
        // well.
        return datatype().iri();
    }

    /**
     * Get the {@link Datatype} for this literal.
     */
    @Nonnull
    Datatype datatype();

    /**
     * If the literal has a language tag, the encoded string literal is of the form "{@code label@lang}".
     * Otherwise, the encoded string literal is of the form "{@code label^^<aDatatypeIRI>}".
     * Labels containing a newline are enclosed in triple quotes.
     * @param theLiteral The literal
     * @return The string encoding of the literal.
     */
    @Nonnull
    public static String str(@Nonnull final Literal theLiteral) {
        // Only a newline switches to triple quotes. For example a label "a\nb" tagged "en" encodes
        // as """a\nb"""@en, and a label "5" with datatype IRI X encodes as "5"^^<X>.
        final boolean aMultiline = theLiteral.label().contains("\n");
        final String aQuote = aMultiline ? "\"\"\"" : "\"";
        // The language tag takes precedence, so a tagged literal never shows its datatype IRI in
        // this encoding.
        if (theLiteral.lang().isPresent()) {
            return String.format("%s%s%s@%s", aQuote, theLiteral.label(), aQuote, theLiteral.lang().get());
        }
        return String.format("%s%s%s^^<%s>", aQuote, theLiteral.label(), aQuote, theLiteral.datatypeIRI());
    }

    /**
     * A language literal predicate. A Literal is a language literal if it is a {@link LanguageLiteral}
     * or if it has a language tag.
     *
     * @param theLiteral The Literal
     * @return true iff theLiteral is a language literal
     */
    public static boolean isLanguageLiteral(@Nonnull final Literal theLiteral) {
        // Either test is enough, so a literal of another class that reports a language tag also
        // counts.
        return theLiteral instanceof LanguageLiteral || theLiteral.lang().isPresent();
    }

    /**
     * Get the value of the literal as a boolean
     *
     * @param theLiteral The boolean
     * @return true or false
     * @see XMLDatatypes#normalizeBoolean(String)
     */
    public static boolean booleanValue(@Nonnull final Literal theLiteral) {
        // A BooleanLiteral keeps its own value. Any other literal has its label normalized and
        // then parsed by Boolean.parseBoolean, which yields false for anything but "true" ignoring
        // case, so an unrecognised label gives false rather than an exception. STRICT_TYPES is not
        // consulted here.
        return theLiteral instanceof com.drasator.stark.impl.BooleanLiteral
                ? ((com.drasator.stark.impl.BooleanLiteral) theLiteral).booleanValue()
                : Boolean.parseBoolean(XMLDatatypes.normalizeBoolean(theLiteral.label()));
    }

    /**
     * Get the value of the literal as an XMLGregorianCalendar.
     *
     * @param theLiteral the literal
     * @return the value of the literal as an XMLGregorianCalendar.
     * @throws IllegalArgumentException if {@link #STRICT_TYPES} is set and the literal is not a calendar literal.
     */
    public static XMLGregorianCalendar calendarValue(@Nonnull final Literal theLiteral) {
        // Goes through xmlCalendarValue, so the same strict-mode rule applies.
        return xmlCalendarValue(theLiteral).unwrap();
    }

    /**
     * Get the value of the literal as an XMLCalendar.
     *
     * @param theLiteral the literal
     * @return the value of the literal as an XMLCalendar.
     * @throws IllegalArgumentException if {@link #STRICT_TYPES} is set and the literal is not a calendar literal.
     */
    @Nonnull
    public static XMLCalendar xmlCalendarValue(@Nonnull final Literal theLiteral) {
        if (theLiteral instanceof CalendarLiteral) {
            // A CalendarLiteral is itself an XMLCalendar, so it is returned as is, without parsing
            // its label.
            return (CalendarLiteral)theLiteral;
        } else if (!STRICT_TYPES) {
            // Other literals are parsed from their label and wrapped in a Delegate so both paths
            // return the same XMLCalendar type.
            return new XMLCalendar.Delegate(XMLDatatypes.parseCalendar(theLiteral.label()));
        } else {
            throw new IllegalArgumentException("Literal is not a calendar datatype");
        }
    }

    /**
     * Get the value of the literal as an int.
     *
     * @param theLiteral the literal, which must be a numeric literal.
     * @return the value of the literal as a int.
     * @throws NumberFormatException if {@link #STRICT_TYPES} is set and the datatype is not a numeric datatype,
     * or if the label cannot be parsed as an int.
     */
    public static int intValue(@Nonnull final Literal theLiteral) {
        // Each case returns directly only when the implementation class matches the datatype. Any
        // other literal breaks out and is parsed from its label, so the datatype alone does not
        // decide the path taken.
        switch (theLiteral.datatype()) {
            case DOUBLE:
                if (theLiteral instanceof DoubleLiteral) {
                    // The cast truncates toward zero and clamps to the int range: 3.9 gives 3,
                    // -3.9 gives -3, 1e10 gives 2147483647, and NaN gives 0.
                    return (int)((DoubleLiteral) theLiteral).doubleValue();
                }
                break;
            case BYTE:
                if (theLiteral instanceof ByteLiteral) {
                    return ((ByteLiteral) theLiteral).byteValue();
                }
                break;
            case INT:
                if (theLiteral instanceof IntLiteral) {
                    return ((IntLiteral) theLiteral).intValue();
                }
                break;
            case FLOAT:
                if (theLiteral instanceof FloatLiteral) {
                    return (int)((FloatLiteral) theLiteral).floatValue();
                }
                break;
            case DECIMAL:
                if (theLiteral instanceof BigDecimalLiteral) {
                    // BigDecimal.intValue drops the fraction and keeps only the low 32 bits, so
                    // values outside the int range wrap rather than clamp.
                    return ((BigDecimalLiteral) theLiteral).decimalValue().intValue();
                }
                break;
            case INTEGER:
                if (theLiteral instanceof BigIntegerLiteral) {
                    return ((BigIntegerLiteral) theLiteral).integerValue().intValue();
                }
                if (theLiteral instanceof IntegerLiteral) {
                    return ((IntegerLiteral) theLiteral).intValue();
                }
                if (theLiteral instanceof LongIntegerLiteral) {
                    // The narrowing cast keeps the low 32 bits: 4294967297 gives 1.
                    return (int)((LongIntegerLiteral) theLiteral).longValue();
                }
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return ((GenericIntegerLiteral) theLiteral).intValue();
                }
                if (theLiteral instanceof TypedLiteral) {
                    // Going through a double accepts a fractional label and truncates it, e.g.
                    // "7.8" gives 7, whereas the Integer.parseInt fallback at the end would throw
                    // for it.
                    return (int)Double.parseDouble(theLiteral.label());
                }
                break;
            case UNSIGNED_BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_SHORT:
            case UNSIGNED_LONG:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return ((GenericIntegerLiteral) theLiteral).intValue();
                }
                break;
            case LONG:
                if (theLiteral instanceof LongLiteral) {
                    return (int)((LongLiteral) theLiteral).longValue();
                }
                break;
            case SHORT:
                if (theLiteral instanceof ShortLiteral) {
                    return ((ShortLiteral) theLiteral).shortValue();
                }
                break;
            default:
                break;
        }

        // Strict mode only refuses non-numeric datatypes. A numeric literal that missed the fast
        // paths still reaches Integer.parseInt, which throws for a label such as "3.0".
        if (STRICT_TYPES && !XMLDatatypes.isNumericDatatype(theLiteral.datatype())) {
            throw new NumberFormatException("Literal is not a int datatype");
        }
        // Integer.parseInt takes only a plain decimal integer within the int range: "3.0", " 3"
        // and "2147483648" all throw NumberFormatException.
        return Integer.parseInt(theLiteral.label());
    }

    /**
     * Get the value of the literal as an byte.
     *
     * @param theLiteral the literal, which must be a numeric literal.
     * @return the value of the literal as a byte.
     * @throws NumberFormatException if {@link #STRICT_TYPES} is set and the datatype is not a numeric datatype,
     * or if the label cannot be parsed as a byte.
     */
    public static byte byteValue(@Nonnull final Literal theLiteral) {
        switch (theLiteral.datatype()) {
            case DOUBLE:
                if (theLiteral instanceof DoubleLiteral) {
                    // The double is first truncated and clamped to the int range, then the byte
                    // cast keeps the low 8 bits: 300.7 becomes 300 and then 44.
                    return (byte)(int)((DoubleLiteral) theLiteral).doubleValue();
                }
                break;
            case BYTE:
                if (theLiteral instanceof ByteLiteral) {
                    return ((ByteLiteral) theLiteral).byteValue();
                }
                break;
            case INT:
                if (theLiteral instanceof IntLiteral) {
                    return (byte)((IntLiteral) theLiteral).intValue();
                }
                break;
            case FLOAT:
                if (theLiteral instanceof FloatLiteral) {
                    return (byte)(int)((FloatLiteral) theLiteral).floatValue();
                }
                break;
            case DECIMAL:
                if (theLiteral instanceof BigDecimalLiteral) {
                    return (byte)((BigDecimalLiteral) theLiteral).decimalValue().intValue();
                }
                break;
            case INTEGER:
                if (theLiteral instanceof BigIntegerLiteral) {
                    return (byte)((BigIntegerLiteral) theLiteral).integerValue().intValue();
                }
                if (theLiteral instanceof IntegerLiteral) {
                    return (byte)((IntegerLiteral) theLiteral).intValue();
                }
                if (theLiteral instanceof LongIntegerLiteral) {
                    return (byte)(int)((LongIntegerLiteral) theLiteral).longValue();
                }
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return (byte)((GenericIntegerLiteral) theLiteral).intValue();
                }
                break;
            case UNSIGNED_BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_SHORT:
            case UNSIGNED_LONG:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return (byte)((GenericIntegerLiteral) theLiteral).intValue();
                }
                break;
            case LONG:
                if (theLiteral instanceof LongLiteral) {
                    // Both casts keep low-order bits, so a long of 257 yields 1.
                    return (byte)(int)((LongLiteral) theLiteral).longValue();
                }
                break;
            case SHORT:
                if (theLiteral instanceof ShortLiteral) {
                    return (byte)((ShortLiteral) theLiteral).shortValue();
                }
                break;
            default:
                break;
        }

        if (STRICT_TYPES && !XMLDatatypes.isNumericDatatype(theLiteral.datatype())) {
            throw new NumberFormatException("Literal is not a int datatype");
        }
        // Byte.parseByte accepts only -128..127 with no fraction. Unlike intValue, an INTEGER
        // TypedLiteral is not special-cased here, so a label such as "1.5" throws.
        return Byte.parseByte(theLiteral.label());
    }

    /**
     * Get the value of the literal as a short.
     *
     * @param theLiteral the literal, which must be a numeric literal.
     * @return the value of the literal as a short.
     * @throws NumberFormatException if {@link #STRICT_TYPES} is set and the datatype is not a numeric datatype,
     * or if the label cannot be parsed as a short.
     */
    public static int shortValue(@Nonnull final Literal theLiteral) {
        // The return type is int and the fast paths below never narrow to the short range, so an
        // IntLiteral of 70000 comes back as 70000. Only the label fallback enforces the short
        // range, through Short.parseShort.
        switch (theLiteral.datatype()) {
            case DOUBLE:
                if (theLiteral instanceof DoubleLiteral) {
                    return (int)((DoubleLiteral) theLiteral).doubleValue();
                }
                break;
            case BYTE:
                if (theLiteral instanceof ByteLiteral) {
                    return ((ByteLiteral) theLiteral).byteValue();
                }
                break;
            case INT:
                if (theLiteral instanceof IntLiteral) {
                    return ((IntLiteral) theLiteral).intValue();
                }
                break;
            case FLOAT:
                if (theLiteral instanceof FloatLiteral) {
                    return (int)((FloatLiteral) theLiteral).floatValue();
                }
                break;
            case DECIMAL:
                if (theLiteral instanceof BigDecimalLiteral) {
                    return ((BigDecimalLiteral) theLiteral).decimalValue().intValue();
                }
                break;
            case INTEGER:
                if (theLiteral instanceof BigIntegerLiteral) {
                    return ((BigIntegerLiteral) theLiteral).integerValue().intValue();
                }
                if (theLiteral instanceof IntegerLiteral) {
                    return ((IntegerLiteral) theLiteral).intValue();
                }
                if (theLiteral instanceof LongIntegerLiteral) {
                    return (int)((LongIntegerLiteral) theLiteral).longValue();
                }
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return ((GenericIntegerLiteral) theLiteral).intValue();
                }
                break;
            case UNSIGNED_BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_SHORT:
            case UNSIGNED_LONG:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return ((GenericIntegerLiteral) theLiteral).intValue();
                }
                break;
            case LONG:
                if (theLiteral instanceof LongLiteral) {
                    return (int)((LongLiteral) theLiteral).longValue();
                }
                break;
            case SHORT:
                if (theLiteral instanceof ShortLiteral) {
                    return ((ShortLiteral) theLiteral).shortValue();
                }
                break;
            default:
                break;
        }

        if (STRICT_TYPES && !XMLDatatypes.isNumericDatatype(theLiteral.datatype())) {
            throw new NumberFormatException("Literal is not a int datatype");
        }
        // Short.parseShort accepts only -32768..32767 with no fraction, so "40000" and "1.0" both
        // throw.
        return Short.parseShort(theLiteral.label());
    }

    /**
     * Get the value of the literal as a long.
     *
     * @param theLiteral the literal, which must be a numeric literal.
     * @return the value of the literal as a long
     * @throws NumberFormatException if {@link #STRICT_TYPES} is set and the datatype is not a numeric datatype,
     * or if the label cannot be parsed as a number.
     */
    public static long longValue(@Nonnull final Literal theLiteral) {
        switch (theLiteral.datatype()) {
            case DOUBLE:
                if (theLiteral instanceof DoubleLiteral) {
                    // The cast truncates toward zero and clamps to the long range; NaN gives 0.
                    return (long)((DoubleLiteral) theLiteral).doubleValue();
                }
                break;
            case BYTE:
                if (theLiteral instanceof ByteLiteral) {
                    return ((ByteLiteral) theLiteral).byteValue();
                }
                break;
            case INT:
                if (theLiteral instanceof IntLiteral) {
                    return ((IntLiteral) theLiteral).intValue();
                }
                break;
            case FLOAT:
                if (theLiteral instanceof FloatLiteral) {
                    return (long)((FloatLiteral) theLiteral).floatValue();
                }
                break;
            case DECIMAL:
                if (theLiteral instanceof BigDecimalLiteral) {
                    return ((BigDecimalLiteral) theLiteral).decimalValue().longValue();
                }
                break;
            case INTEGER:
                if (theLiteral instanceof BigIntegerLiteral) {
                    // A value beyond the long range is clamped, as a label read through a double is.
                    final BigInteger aValue = ((BigIntegerLiteral) theLiteral).integerValue();
                    return aValue.bitLength() < Long.SIZE ? aValue.longValue() : aValue.signum() > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
                }
                if (theLiteral instanceof IntegerLiteral) {
                    return ((IntegerLiteral) theLiteral).intValue();
                }
                if (theLiteral instanceof LongIntegerLiteral) {
                    return ((LongIntegerLiteral) theLiteral).longValue();
                }
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return ((GenericIntegerLiteral) theLiteral).intValue();
                }
                // Unlike the other numeric cases, INTEGER never breaks out of the switch, so a
                // literal with that datatype never reaches the strict check below. Its label is read
                // as a long, exactly; one that is no long (a fraction such as "7.8" is truncated to
                // 7, one beyond the long range clamped) goes through a double.
                try {
                    return Long.parseLong(theLiteral.label());
                }
                catch (NumberFormatException e) {
                    return (long)Double.parseDouble(theLiteral.label());
                }
            case UNSIGNED_BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_SHORT:
            case UNSIGNED_LONG:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
                // GenericIntegerLiteral is read through its int accessor in every method here,
                // including this one and integerValue, so these datatypes never yield a value
                // wider than an int.
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return ((GenericIntegerLiteral) theLiteral).intValue();
                }
                break;
            case LONG:
                if (theLiteral instanceof LongLiteral) {
                    return ((LongLiteral) theLiteral).longValue();
                }
                break;
            case SHORT:
                if (theLiteral instanceof ShortLiteral) {
                    return ((ShortLiteral) theLiteral).shortValue();
                }
                break;
            default:
                break;
        }

        // As in intValue, strict mode only refuses non-numeric datatypes; numeric ones still fall
        // through to label parsing.
        if (STRICT_TYPES && !XMLDatatypes.isNumericDatatype(theLiteral.datatype())) {
            throw new NumberFormatException("Literal is not a long datatype");
        }
        // Parsing through Double accepts fractions and exponents: "2.5" gives 2 and "1e3" gives
        // 1000, while integers above 2^53 are rounded.
        return Double.valueOf(theLiteral.label()).longValue();
    }

    /**
     * Get the value of the literal as a Duration.
     *
     * @param theLiteral the literal
     * @return the value of the literal as a Duration.
     * @throws IllegalArgumentException if {@link #STRICT_TYPES} is set and the literal is not a duration literal
     * and its label does not start with "P".
     */
    @Nonnull
    public static Duration durationValue(@Nonnull Literal theLiteral) {
        if (theLiteral instanceof DurationLiteral) {
            return ((DurationLiteral) theLiteral).durationValue();
        } else if (!STRICT_TYPES || theLiteral.label().startsWith("P")) {
            return Values.DATATYPE_FACTORY.newDuration(theLiteral.label());
        } else {
            throw new IllegalArgumentException("Literal is not a calendar datatype");
        }
    }

    /**
     * Get the value of the literal as a float.
     *
     * @param theLiteral the literal, which must be a numeric literal.
     * @return the value of the literal as a float.
     * @throws NumberFormatException if {@link #STRICT_TYPES} is set and the datatype is not a numeric
     * datatype, or if the label cannot be parsed as a float.
     */
    public static float floatValue(@Nonnull final Literal theLiteral) {
        switch (theLiteral.datatype()) {
            case DOUBLE:
                if (theLiteral instanceof DoubleLiteral) {
                    return (float)((DoubleLiteral) theLiteral).doubleValue();
                }
                break;
            case BYTE:
                if (theLiteral instanceof ByteLiteral) {
                    return ((ByteLiteral) theLiteral).byteValue();
                }
                break;
            case INT:
                if (theLiteral instanceof IntLiteral) {
                    return ((IntLiteral) theLiteral).intValue();
                }
                break;
            case FLOAT:
                if (theLiteral instanceof FloatLiteral) {
                    return ((FloatLiteral) theLiteral).floatValue();
                }
                break;
            case DECIMAL:
                if (theLiteral instanceof BigDecimalLiteral) {
                    return ((BigDecimalLiteral) theLiteral).decimalValue().floatValue();
                }
                break;
            case INTEGER:
                if (theLiteral instanceof BigIntegerLiteral) {
                    return ((BigIntegerLiteral) theLiteral).integerValue().floatValue();
                }
                if (theLiteral instanceof IntegerLiteral) {
                    return ((IntegerLiteral) theLiteral).intValue();
                }
                if (theLiteral instanceof LongIntegerLiteral) {
                    // Widening a long to float keeps only 24 bits of precision: 16777217 becomes
                    // 16777216.
                    return ((LongIntegerLiteral) theLiteral).longValue();
                }
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return ((GenericIntegerLiteral) theLiteral).intValue();
                }
                if (theLiteral instanceof TypedLiteral) {
                    return Float.parseFloat(theLiteral.label());
                }
                break;
            case UNSIGNED_BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_SHORT:
            case UNSIGNED_LONG:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return ((GenericIntegerLiteral) theLiteral).intValue();
                }
                break;
            case LONG:
                if (theLiteral instanceof LongLiteral) {
                    return ((LongLiteral) theLiteral).longValue();
                }
                break;
            case SHORT:
                if (theLiteral instanceof ShortLiteral) {
                    return ((ShortLiteral) theLiteral).shortValue();
                }
                break;
            default:
                break;
        }

        // Strict mode only refuses non-numeric datatypes; numeric ones that missed the fast paths
        // still go to Float.parseFloat.
        if (STRICT_TYPES && !XMLDatatypes.isNumericDatatype(theLiteral.datatype())) {
            throw new NumberFormatException("Literal is not a numeric datatype");
        }
        return Float.parseFloat(theLiteral.label());
    }

    /**
     * Get the value of the literal as a double.
     *
     * @param theLiteral the literal, which must be a numeric literal.
     * @return the value of the literal as a double.
     * @throws NumberFormatException if {@link #STRICT_TYPES} is set and the value could not be taken
     * directly from the literal, or if the label cannot be parsed as a double.
     */
    public static double doubleValue(@Nonnull final Literal theLiteral) {
        switch (theLiteral.datatype()) {
            case DOUBLE:
                if (theLiteral instanceof DoubleLiteral) {
                    return ((DoubleLiteral) theLiteral).doubleValue();
                }

                // A DOUBLE-typed literal of another class can still hand over its value through
                // DoubleSupplier and skip label parsing; this check exists only for the DOUBLE
                // case.
                if (theLiteral instanceof DoubleSupplier) {
                    return ((DoubleSupplier) theLiteral).getAsDouble();
                }
                break;
            case BYTE:
                if (theLiteral instanceof ByteLiteral) {
                    return ((ByteLiteral) theLiteral).byteValue();
                }
                break;
            case INT:
                if (theLiteral instanceof IntLiteral) {
                    return ((IntLiteral) theLiteral).intValue();
                }
                break;
            case FLOAT:
                if (theLiteral instanceof FloatLiteral) {
                    // Widening a float keeps its binary error: 0.1f comes back as
                    // 0.10000000149011612, not 0.1.
                    return ((FloatLiteral) theLiteral).floatValue();
                }

                // A FLOAT-typed literal that is not a FloatLiteral returns here from its label, so
                // it never reaches the strict check at the end.
                return Double.parseDouble(theLiteral.label());
            case DECIMAL:
                if (theLiteral instanceof BigDecimalLiteral) {
                    return ((BigDecimalLiteral) theLiteral).decimalValue().doubleValue();
                }
                break;
            case INTEGER:
                if (theLiteral instanceof BigIntegerLiteral) {
                    return ((BigIntegerLiteral) theLiteral).integerValue().doubleValue();
                }
                if (theLiteral instanceof IntegerLiteral) {
                    return ((IntegerLiteral) theLiteral).intValue();
                }
                if (theLiteral instanceof LongIntegerLiteral) {
                    return ((LongIntegerLiteral) theLiteral).longValue();
                }
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return ((GenericIntegerLiteral) theLiteral).intValue();
                }
                if (theLiteral instanceof TypedLiteral) {
                    return Double.parseDouble(theLiteral.label());
                }
                break;
            case UNSIGNED_BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_SHORT:
            case UNSIGNED_LONG:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return ((GenericIntegerLiteral) theLiteral).intValue();
                }
                break;
            case LONG:
                if (theLiteral instanceof LongLiteral) {
                    return ((LongLiteral) theLiteral).longValue();
                }
                break;
            case SHORT:
                if (theLiteral instanceof ShortLiteral) {
                    return ((ShortLiteral) theLiteral).shortValue();
                }
                break;
            default:
                break;
        }

        // Unlike intValue, longValue and floatValue, strict mode here refuses every literal not
        // matched above, even one whose datatype is numeric but whose class did not match its
        // datatype case.
        if (!STRICT_TYPES) {
            return Double.parseDouble(theLiteral.label());
        }
        throw new NumberFormatException("Literal is not a numeric datatype");
    }

    /**
     * Get the value of the literal as a BigInteger.
     *
     * @param theLiteral the literal, which must be a numeric literal.
     * @return the value of the literal as a BigInteger.
     * @throws NumberFormatException if {@link #STRICT_TYPES} is set and the value could not be taken
     * directly from the literal, or if the label cannot be parsed as an integer.
     */
    public static BigInteger integerValue(@Nonnull final Literal theLiteral) {
        switch (theLiteral.datatype()) {
            case DOUBLE:
                if (theLiteral instanceof DoubleLiteral) {
                    // Casting to long truncates the fraction and clamps to the long range before
                    // conversion: 2.9 gives 2, 1e20 gives 9223372036854775807, and NaN gives 0.
                    return BigInteger.valueOf((long)((DoubleLiteral) theLiteral).doubleValue());
                }
                break;
            case BYTE:
                if (theLiteral instanceof ByteLiteral) {
                    return BigInteger.valueOf(((ByteLiteral) theLiteral).byteValue());
                }
                break;
            case INT:
                if (theLiteral instanceof IntLiteral) {
                    return BigInteger.valueOf(((IntLiteral) theLiteral).intValue());
                }
                break;
            case FLOAT:
                if (theLiteral instanceof FloatLiteral) {
                    return BigInteger.valueOf((long)((FloatLiteral) theLiteral).floatValue());
                }
                break;
            case DECIMAL:
                if (theLiteral instanceof BigDecimalLiteral) {
                    // toBigInteger drops the fraction without rounding: 2.9 gives 2 and -2.9 gives
                    // -2.
                    return ((BigDecimalLiteral) theLiteral).decimalValue().toBigInteger();
                }
                break;
            case INTEGER:
                if (theLiteral instanceof BigIntegerLiteral) {
                    return ((BigIntegerLiteral) theLiteral).integerValue();
                }
                if (theLiteral instanceof IntegerLiteral) {
                    return BigInteger.valueOf(((IntegerLiteral) theLiteral).intValue());
                }
                if (theLiteral instanceof LongIntegerLiteral) {
                    return BigInteger.valueOf(((LongIntegerLiteral) theLiteral).longValue());
                }
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return BigInteger.valueOf(((GenericIntegerLiteral) theLiteral).intValue());
                }
                if (theLiteral instanceof TypedLiteral) {
                    // Unlike longValue, the label must be an integer lexical form, so "1.0" throws
                    // NumberFormatException.
                    return new BigInteger(theLiteral.label());
                }
                break;
            case UNSIGNED_BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_SHORT:
            case UNSIGNED_LONG:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return BigInteger.valueOf(((GenericIntegerLiteral) theLiteral).intValue());
                }
                break;
            case LONG:
                if (theLiteral instanceof LongLiteral) {
                    return BigInteger.valueOf(((LongLiteral) theLiteral).longValue());
                }
                break;
            case SHORT:
                if (theLiteral instanceof ShortLiteral) {
                    return BigInteger.valueOf(((ShortLiteral) theLiteral).shortValue());
                }
                break;
            default:
                break;
        }

        // Outside strict mode the label must still be a plain integer: "1.0" and "1e3" throw
        // NumberFormatException.
        if (!STRICT_TYPES) {
            return new BigInteger(theLiteral.label());
        }
        throw new NumberFormatException("Literal is not a numeric datatype");
    }

    /**
     * Get the value of the literal as a BigDecimal.
     *
     * @param theLiteral the literal, which must be a numeric literal.
     * @return the value of the literal as a BigDecimal.
     * @throws NumberFormatException if {@link #STRICT_TYPES} is set and the value could not be taken
     * directly from the literal, or if the label cannot be parsed as a decimal.
     */
    public static BigDecimal decimalValue(@Nonnull final Literal theLiteral) {
        switch (theLiteral.datatype()) {
            case DOUBLE:
                if (theLiteral instanceof DoubleLiteral) {
                    // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes
                    // 0.1 rather than its exact binary expansion.
                    return BigDecimal.valueOf(((DoubleLiteral) theLiteral).doubleValue());
                }
                break;
            case BYTE:
                if (theLiteral instanceof ByteLiteral) {
                    return BigDecimal.valueOf(((ByteLiteral) theLiteral).byteValue());
                }
                break;
            case INT:
                if (theLiteral instanceof IntLiteral) {
                    return BigDecimal.valueOf(((IntLiteral) theLiteral).intValue());
                }
                break;
            case FLOAT:
                if (theLiteral instanceof FloatLiteral) {
                    // The float is widened to double before BigDecimal.valueOf formats it, so 0.1f
                    // becomes 0.10000000149011612.
                    return BigDecimal.valueOf(((FloatLiteral) theLiteral).floatValue());
                }
                break;
            case DECIMAL:
                if (theLiteral instanceof BigDecimalLiteral) {
                    return ((BigDecimalLiteral) theLiteral).decimalValue();
                }
                if (theLiteral instanceof GenericIntegerLiteral) {
                    // A DECIMAL-typed GenericIntegerLiteral converts exactly with scale 0, e.g. 5
                    // gives 5.
                    return new BigDecimal(((GenericIntegerLiteral) theLiteral).intValue());
                }
                break;
            case INTEGER:
                if (theLiteral instanceof BigIntegerLiteral) {
                    // The BigInteger converts exactly with scale 0, so values above 2^53 keep
                    // every digit.
                    return new BigDecimal(((BigIntegerLiteral) theLiteral).integerValue());
                }
                if (theLiteral instanceof IntegerLiteral) {
                    return BigDecimal.valueOf(((IntegerLiteral) theLiteral).intValue());
                }
                if (theLiteral instanceof LongIntegerLiteral) {
                    return BigDecimal.valueOf(((LongIntegerLiteral) theLiteral).longValue());
                }
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return BigDecimal.valueOf(((GenericIntegerLiteral) theLiteral).intValue());
                }
                if (theLiteral instanceof TypedLiteral) {
                    return new BigDecimal(theLiteral.label());
                }
                break;
            case UNSIGNED_BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_SHORT:
            case UNSIGNED_LONG:
            case NEGATIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case POSITIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
                if (theLiteral instanceof GenericIntegerLiteral) {
                    return BigDecimal.valueOf( ((GenericIntegerLiteral) theLiteral).intValue());
                }
                break;
            case LONG:
                if (theLiteral instanceof LongLiteral) {
                    return BigDecimal.valueOf(((LongLiteral) theLiteral).longValue());
                }
                break;
            case SHORT:
                if (theLiteral instanceof ShortLiteral) {
                    return BigDecimal.valueOf(((ShortLiteral) theLiteral).shortValue());
                }
                break;
            default:
                break;
        }

        // Outside strict mode the label may carry a fraction or exponent, e.g. "1.5E2" gives a
        // value of 150; in strict mode anything not matched above is refused.
        if (!STRICT_TYPES) {
            return new BigDecimal(theLiteral.label());
        }
        throw new NumberFormatException("Literal is not a numeric datatype");
    }
}

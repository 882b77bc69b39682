/*
 * Carries the result of evaluating a filter expression: either a value or an error marker. The
 * default methods describe a normal result: isError is false and stringValue is the value's
 * toString. Each error variant overrides isError to return true and throws
 * IllegalArgumentException from the accessor for its payload, so callers must check isError before
 * reading a value. Boolean is a three-valued enum, while Int, Float and Double keep a primitive
 * and build a Literal only when value() is called. BaseValue subclasses wrap an object and compare
 * by it.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.google.common.primitives.Ints;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;

import java.util.Objects;

import javax.xml.datatype.XMLGregorianCalendar;

public interface ValueOrError {

    default boolean isError() {
        return false;
    }

    default String stringValue() {
        return value().toString();
    }

    Value value();

    /**
     * Returns the fallback only when this result is an error; any non-error result, including
     * Boolean.False, is returned unchanged.
     */
    default ValueOrError orElse(ValueOrError theElse) {
        return isError()
               ? theElse
               : this;
    }

    /**
     * stringValue is the only abstract method, so a lambda that returns a string is enough to make
     * an error instance, as Error below shows; value() always throws.
     */
    interface TypeError extends ValueOrError {
        default boolean isError() {
            return true;
        }

        default Value value() {
            throw new IllegalArgumentException();
        }

        String stringValue();
    }

    /**
     * Shared untyped error: stringValue gives "ERROR", isError is true, value() throws.
     * Variable.evaluate returns it for an unbound slot, and General.of returns it for a null
     * value.
     */
    public static final TypeError Error = () -> "ERROR";

    /**
     * Three-valued logic result. Error is neither true nor false, so a loop such as
     * In.testByIteration can OR together isError flags and report Error only when no comparison
     * was True.
     */
    public enum Boolean implements ValueOrError {
        True {
            @Override
            public ValueOrError.Boolean neg() {
                return False;
            }

            @Override
            public boolean isTrue() {
                return true;
            }

            @Override
            public String stringValue() {
                return "true";
            }

            @Override
            public Value value() {
                return BooleanLiteral.TRUE;
            }
        },

        False {
            @Override
            public ValueOrError.Boolean neg() {
                return True;
            }

            @Override
            public boolean isTrue() {
                return false;
            }

            @Override
            public String stringValue() {
                return "false";
            }

            @Override
            public Value value() {
                return BooleanLiteral.FALSE;
            }
        },

        Error {
            @Override
            public ValueOrError.Boolean neg() {
                // Negating an error stays an error; only True and False swap.
                return this;
            }

            @Override
            public boolean isTrue() {
                return false;
            }

            @Override
            public boolean isError() {
                return true;
            }

            @Override
            public String stringValue() {
                return "error";
            }

            @Override
            public Value value() {
                throw new IllegalArgumentException();
            }
        };


        public abstract Boolean neg();
        public abstract boolean isTrue();
        /**
         * Only False gives true here: for Error, isTrue is false and isError is true, so isFalse
         * is false.
         */
        public boolean isFalse() {
            return !isTrue() && !isError();
        }
        public static Boolean of(boolean theValue) {
            return theValue
                   ? True
                   : False;
        }
    }

    public static class Int implements ValueOrError {
        private final long mValue;

        protected Int(long theValue) {
            mValue = theValue;
        }

        public static Int of(int theValue) {
            return new Int(theValue);
        }
        /**
         * Collapses a comparator-style int to a shared constant by sign, for example -7 gives
         * MinusOne, 0 gives Zero and 42 gives One.
         */
        public static Int normalize(int theValue) {
            if (theValue == 0) {
                return Zero;
            }
            else if (theValue < 0) {
                return MinusOne;
            }
            else {
                return One;
            }
        }

        public int intValue() {
            // Ints.checkedCast throws IllegalArgumentException when the stored long is outside the
            // int range. value() and stringValue go through this method, so they throw in that
            // case too, while longValue still returns the number.
            return Ints.checkedCast(mValue);
        }
        public long longValue() {
            return mValue;
        }
        public Literal value() {
            return Values.literal(intValue(), Datatype.INTEGER);
        }

        @Override
        public String stringValue() {
            return String.valueOf(value());
        }

        /**
         * Holds 0, but intValue throws and isError is true, so value() and stringValue throw as
         * well; only longValue returns the 0 without a check.
         */
        public static final Int Error = new Int(0) {
            @Override
            public int intValue() { throw new IllegalArgumentException(); }
            @Override
            public boolean isError() { return true;}
        };
    }
    /**
     * Fields declared in an interface are implicitly public static final, so these three are
     * shared singletons returned by normalize.
     */
    public static final Int MinusOne = new Int(-1);
    public static final Int One      = new Int(1);
    public static final Int Zero     = new Int(0);

    public static class Float implements ValueOrError {
        private final float mValue;

        private Float(float theValue) {
            mValue = theValue;
        }

        public static Float of(float theValue) {
            return new Float(theValue);
        }

        public float floatValue() {
            return mValue;
        }

        @Override
        public Value value() {
            return Values.literal(floatValue());
        }

        @Override
        public String stringValue() {
            return String.valueOf(value());
        }

        /**
         * As with Int.Error, floatValue throws, so value() and stringValue throw too; only isError
         * is safe to call.
         */
        public static final Float Error = new Float(0) {
            @Override
            public float floatValue() { throw new IllegalArgumentException(); }
            @Override
            public boolean isError() { return true;}
        };
    }

    public static class Double implements ValueOrError {
        private final double mValue;

        private Double(double theValue) {
            mValue = theValue;
        }

        public static Double of(double theValue) {
            return new Double(theValue);
        }

        public double doubleValue() {
            return mValue;
        }

        @Override
        public Value value() {
            return Values.literal(doubleValue());
        }

        @Override
        public String stringValue() {
            return String.valueOf(value());
        }

        public static final Double Error = new Double(0) {
            @Override
            public double doubleValue() { throw new IllegalArgumentException(); }
            @Override
            public boolean isError() { return true;}
        };
    }

    /**
     * Wraps an object payload. equals requires the same runtime class, so instances of two
     * different subclasses are never equal even if their payloads are. An anonymous Error subclass
     * also differs in class from the normal instances of its type.
     */
    public static abstract class BaseValue<T> implements ValueOrError {
        private final T mValue;

        BaseValue(T theValue) {
            mValue = theValue;
        }

        public T rawValue() {
            return mValue;
        }

        @Override
        public String toString() {
            // Delegates to stringValue, which by default calls value().toString(), so toString
            // throws on error instances whose value() throws.
            return stringValue();
        }

        @Override
        public boolean equals(final Object atheO) {
            if (this == atheO) return true;
            if (atheO == null || getClass() != atheO.getClass()) return false;
            BaseValue<?> athat = (BaseValue<?>) atheO;
            return Objects.equals(mValue, athat.mValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mValue);
        }
    }

    public static class General extends BaseValue<Value> {
        private General(Value theValue) {
            super(theValue);
        }

        @Override
        public Value value() {
            return rawValue();
        }

        /**
         * Maps null to the shared Error, so a General never holds a null payload when built
         * through this method.
         */
        public static ValueOrError of(Value theValue) {
            return theValue == null
                   ? Error
                   : new General(theValue);
        }
    }

    public static class BigDecimal extends BaseValue<java.math.BigDecimal> {
        private BigDecimal(java.math.BigDecimal theValue) {
            super(theValue);
        }

        public static ValueOrError.BigDecimal of(java.math.BigDecimal theValue) {
            return new BigDecimal(theValue);
        }


        @Override
        public Value value() {
            return Values.literal(rawValue());
        }

        /**
         * Holds null and overrides rawValue to throw, so value() and stringValue throw. equals and
         * hashCode read the field directly and do not throw.
         */
        public static final BigDecimal Error = new BigDecimal(null) {
            @Override
            public java.math.BigDecimal rawValue() {
                throw new IllegalArgumentException();
            }

            @Override
            public boolean isError() {
                return true;
            }
        };
    }

    public static class Calendar extends BaseValue<XMLGregorianCalendar> {
        private Calendar(XMLGregorianCalendar theValue) {
            super(theValue);
        }

        public Value value() {
            return Values.literal(rawValue());
        }

        public static ValueOrError.Calendar of(XMLGregorianCalendar theValue) {
            return new Calendar(theValue);
        }
    
        public static final Calendar Error = new Calendar(null) {
            @Override
            public XMLGregorianCalendar rawValue() {
                throw new IllegalArgumentException();
            }
    
            @Override
            public boolean isError() {
                return true;
            }
        };
    }

    public static class Duration extends BaseValue<javax.xml.datatype.Duration> {
        private Duration(javax.xml.datatype.Duration theValue) {
            super(theValue);
        }

        public Value value() {
            return Values.literal(rawValue());
        }

        public static ValueOrError.Duration of(javax.xml.datatype.Duration theValue) {
            return new Duration(theValue);
        }

        public static final Duration Error = new Duration(null) {
            @Override
            public javax.xml.datatype.Duration rawValue() {
                throw new IllegalArgumentException();
            }

            @Override
            public boolean isError() {
                return true;
            }
        };
    }
}

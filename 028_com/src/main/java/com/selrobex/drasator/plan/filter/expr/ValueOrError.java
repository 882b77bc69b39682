package com.selrobex.drasator.plan.filter.expr;

import com.google.common.primitives.Ints;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;

import java.util.Objects;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * The result of evaluating an {@link Expression expression} against a {@link ValueSolution solution}; it will be one of the following:
 * </p>
 * <ul>
 * <li>a specific {@link #value() value},</li>
 * <li>out of range of a value (like divide by zero),</li>
 * <li>a type error.</li>
 * </ul>
 * <p>
 * A {@code ValueOrError} for a {@link #value() value} supplies the value as a {@link Value RDF term}.
 * </p>
 * <p>
 * Not all SPARQL errors are {@link #isError() errors}; there is an in between state between a value and an error termed {@link Boolean#Error "type error"} specifically for the
 * cases when SPARQL errors during a boolean evaluation propagate up the expression tree in an seemingly unexpected manner. For example, evaluating {@code ?x < 1 || true} where
 * {@code ?x} is not bound against an empty solution will result in a "type error" state, but evaluating {@code ?x * ?x < 1 || true} where {@code ?x} is not bound against
 * an empty solution will result in an error state instead of "type error".
 * </p>
 *
 */
public interface ValueOrError {

	/**
	 * The result of a boolean expression evaluation; is either true, false, or an error.
	 */
	public static enum Boolean implements ValueOrError {
		/**
		 * True and False return the shared BooleanLiteral constants from value(), and each one's
		 * neg() returns the other.
		 */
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
		/**
		 * Error negates to itself and reports isTrue() false and isError() true, so it is neither
		 * true nor false. Its value() throws, so callers must test isError() before reading a
		 * term.
		 */
		Error {
			@Override
			public ValueOrError.Boolean neg() {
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

		/**
		 * Return an error if {@code this} is an error, true if false and false if true
		 */
		public abstract ValueOrError.Boolean neg();

		public abstract boolean isTrue();

		/**
		 * Error is excluded here, so for Error both isTrue() and isFalse() are false. Treating
		 * !isTrue() as false would turn an error into false.
		 */
		public boolean isFalse() {
			return !isTrue() && !isError();
		}

		/**
		 * Maps a Java boolean to one of the two constants; this never returns Error.
		 */
		public static ValueOrError.Boolean of(boolean theValue) {
			return theValue ? True : False;
		}
	}

	/**
	 * An error result; {@link #value()} throws and only the string value is supplied.
	 */
	public static interface TypeError extends ValueOrError {
		@Override
		default boolean isError() {
			return true;
		}

		@Override
		default Value value() {
			throw new IllegalArgumentException();
		}

		/**
		 * This is redeclared abstract so stringValue() is the only method without a default, which
		 * lets a TypeError be written as a lambda, as Error below is.
		 */
		@Override
		public abstract String stringValue();
	}

	/**
	 * The standard evaluation error for when everything goes wrong.
	 */
	public static final TypeError Error = () -> "ERROR";

	/**
	 * A value or error where the value is represented as a long integer.
	 *
	 */
	public static class Int implements ValueOrError {

		/**
		 * The value; the primitive is stored to avoid additional autoboxing of this class.
		 */
		private final long mValue;

		/**
		 * Create a new value with the supplied input value.
		 *
		 * @param theValue the value
		 */
		protected Int(long theValue) {
			mValue = theValue;
		}

		/**
		 * Return the {@code Int} representing {theValue}
		 * @param theValue the int to turn into a {@code Int}.
		 *
		 * @return the result as a {@code Int}
		 */
		public static Int of(int theValue) {
			// This always allocates a new Int; only normalize hands out the shared MinusOne, One
			// and Zero constants.
			return new Int(theValue);
		}

		/**
		 * Return the {@code Int} representing {theValue} as a 1 (for positive values), -1 (for negative values) or 0 (for 0).
		 *
		 * @param theValue the int to normalize
		 *
		 * @return the normalized input as a {@code Int}
		 */
		public static Int normalize(int theValue) {
			// Reduces a compareTo-style result to its sign. For example, 42 gives One, -7 gives
			// MinusOne and 0 gives Zero.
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

		/**
		 * Returns the numeric value as an int
		 */
		public int intValue() {
			// Ints.checkedCast throws IllegalArgumentException when the stored long is outside int
			// range, e.g. 3000000000. value() and stringValue() inherit that, and
			// AbstractFunction.evaluate turns it into Error.
			return Ints.checkedCast(mValue);
		}

		/**
		 * Returns the numeric value as a long
		 */
		public long longValue() {
			return mValue;
		}

		@Override
		public Literal value() {
			// The literal is built from intValue(), not longValue(), so it is limited to int range
			// even though a long is stored.
			return Values.literal(intValue(), Datatype.INTEGER);
		}

		@Override
		public String stringValue() {
			return String.valueOf(value());
		}

		/**
		 * The error sentinel stores 0 and longValue() still returns 0, but intValue() throws, so
		 * value() and stringValue() throw too; test isError() first.
		 */
		public static final Int Error = new Int(0) {

			@Override
			public int intValue() {
				throw new IllegalArgumentException();
			}

			@Override
			public boolean isError() {
				return true;
			}
		};
	}

	/**
     * When the result is -1
     */
	public static final Int MinusOne = new Int(-1);

	/**
     * When the result is 1
     */
	public static final Int One = new Int(1);

	/**
     * When the result is 0
     */
	public static final Int Zero = new Int(0);


    public static class Float implements ValueOrError {

        /**
         * The value; the primitive is stored to avoid additional autoboxing of this class.
         */
        private final float mValue;

        /**
         * Create a new value with the supplied input value.
         *
         * @param theValue the value
         */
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
         * As with Int.Error, floatValue() throws, so value() and stringValue() throw on this
         * sentinel.
         */
        public static final Float Error = new Float(0) {

            @Override
            public float floatValue() {
                throw new IllegalArgumentException();
            }

            @Override
            public boolean isError() {
                return true;
            }
        };
    }

    public static class Double implements ValueOrError {

        /**
         * The value; the primitive is stored to avoid additional autoboxing of this class.
         */
        private final double mValue;

        /**
         * Create a new value with the supplied input value.
         *
         * @param theValue the value
         */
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

        /**
         * doubleValue() throws, so value() and stringValue() throw on this sentinel.
         */
        public static final Double Error = new Double(0) {

            @Override
            public double doubleValue() {
                throw new IllegalArgumentException();
            }

            @Override
            public boolean isError() {
                return true;
            }
        };
    }

    /**
     * Equality requires the exact same runtime class and equal wrapped values, so an anonymous
     * Error subclass never equals a plain instance.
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
            // stringValue() goes through value(), so toString() throws for the Error sentinels
            // whose rawValue() throws.
            return stringValue();
        }

        @Override
        public boolean equals(final Object atheO) {
            if (this == atheO) {
                return true;
            }
            if (atheO == null || getClass() != atheO.getClass()) {
                return false;
            }

            BaseValue<?> athat = (BaseValue<?>) atheO;

            return Objects.equals(mValue, athat.mValue);

        }

        @Override
        public int hashCode() {
            // The hash uses the same single field that equals compares, keeping the two
            // consistent.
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

        public static ValueOrError of(Value theValue) {
            // A null term becomes the shared Error rather than a General wrapping null, so a
            // General's value() never returns null.
            return theValue == null ? Error : new General(theValue);
        }
    }


    public static class BigDecimal extends BaseValue<java.math.BigDecimal> {

        private BigDecimal(java.math.BigDecimal theValue) {
            super(theValue);
        }


        /**
         * Unlike General.of, a null argument is wrapped rather than mapped to Error, and isError()
         * stays false for it.
         */
        public static BigDecimal of(java.math.BigDecimal theValue) {
            return new BigDecimal(theValue);
        }

        @Override
        public Value value() {
            return Values.literal(rawValue());
        }

        /**
         * The sentinel holds null and is marked by isError(); rawValue(), and so value(), throws.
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

        @Override
        public Value value() {
            return Values.literal(rawValue());
        }

        /**
         * As with BigDecimal.of, a null argument is not mapped to Error.
         */
        public static Calendar of(XMLGregorianCalendar theValue) {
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

        @Override
        public Value value() {
            return Values.literal(rawValue());
        }

        public static Duration of(javax.xml.datatype.Duration theValue) {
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


	/**
	 * Returns whether the result is an error.
	 *
	 * @return if error
	 */
	default boolean isError() {
		return false;
	}

	/**
	 * Returns the string representation of this result's value.
	 *
	 * @return the string value
	 */
	default String stringValue(){
		// This delegates to value(), so it throws for an error unless overridden, as TypeError and
		// Boolean.Error do.
		return value().toString();
	}

	/**
	 * Returns the value associated with this result.
	 *
	 * @return the value
	 * @throws IllegalArgumentException if the result {@link #isError is an error}
	 */
	Value value();


    default Value orElse(final Value theElse) {
        // Returns the fallback for errors instead of letting value() throw; theElse is returned as
        // is, even when null.
        return isError() ? theElse : value();
    }
}

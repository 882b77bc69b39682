/*
 * Exposes the fields of an XML Schema date/time value as plain ints, with unwrap() returning the
 * full XMLGregorianCalendar when more is needed. The nested Delegate holds a non-null
 * XMLGregorianCalendar and forwards each getter to it, converting only the fractional second into
 * milliseconds. It also uses that calendar for equals, hashCode and toString.
 */
package com.drasator.stark;

import java.math.BigDecimal;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The fields of an XML Schema date/time value. Undefined fields are {@link DatatypeConstants#FIELD_UNDEFINED}.
 */
public interface XMLCalendar {

    int getYear();

    int getMonth();

    int getDay();

    int getHour();

    int getMinute();

    int getSecond();

    int getMillisecond();

    /**
     * The timezone offset in minutes, or {@link DatatypeConstants#FIELD_UNDEFINED}.
     */
    int getTimezone();

    /**
     * The value as an {@link XMLGregorianCalendar}.
     */
    @Nonnull
    XMLGregorianCalendar unwrap();

    /**
     * An XMLCalendar reading its fields from an {@link XMLGregorianCalendar}.
     */
    final class Delegate implements XMLCalendar {

        /**
         * Set once in the constructor and never null, since requireNonNull rejects null. Every
         * getter, equals, hashCode and toString reads it.
         */
        private final XMLGregorianCalendar mCalendar;

        public Delegate(@Nonnull final XMLGregorianCalendar theCalendar) {
            mCalendar = Objects.requireNonNull(theCalendar);
        }

        @Override
        public int getYear() {
            return mCalendar.getYear();
        }

        @Override
        public int getMonth() {
            return mCalendar.getMonth();
        }

        @Override
        public int getDay() {
            return mCalendar.getDay();
        }

        @Override
        public int getHour() {
            return mCalendar.getHour();
        }

        @Override
        public int getMinute() {
            return mCalendar.getMinute();
        }

        @Override
        public int getSecond() {
            return mCalendar.getSecond();
        }

        @Override
        public int getMillisecond() {
            final BigDecimal aFraction = mCalendar.getFractionalSecond();
            // The fraction is in seconds, so shifting the point three places gives milliseconds,
            // and intValue truncates: 0.1239 becomes 123.9, then 123. A null fraction gives 0
            // rather than FIELD_UNDEFINED.
            return aFraction == null ? 0 : aFraction.movePointRight(3).intValue();
        }

        @Override
        public int getTimezone() {
            return mCalendar.getTimezone();
        }

        @Nonnull
        @Override
        public XMLGregorianCalendar unwrap() {
            return mCalendar;
        }

        @Override
        public boolean equals(final Object theObj) {
            // Only another Delegate with an equal calendar counts as equal. A CalendarLiteral that
            // wraps the same calendar is not a Delegate, so it is never equal here.
            return theObj instanceof Delegate && mCalendar.equals(((Delegate) theObj).mCalendar);
        }

        @Override
        public int hashCode() {
            return mCalendar.hashCode();
        }

        @Override
        public String toString() {
            return mCalendar.toXMLFormat();
        }
    }
}

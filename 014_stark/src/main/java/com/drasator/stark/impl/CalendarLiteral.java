/*
 * Builds a date/time literal that is also an XMLCalendar. Each field getter and unwrap forward to
 * an XMLCalendar.Delegate wrapped around the given calendar, and label() renders the calendar's
 * XML form. The datatype is stored as given, not derived from the calendar. Equality and hashing
 * come from AbstractLiteral, so instances compare by label and datatype rather than by calendar or
 * class. Inlined keeps a long packed form beside the calendar without affecting equality.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;
import com.drasator.stark.XMLCalendar;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A date/time literal (xsd:dateTime, xsd:date, xsd:gYear, ...) holding its {@link XMLGregorianCalendar}.
 */
public class CalendarLiteral extends AbstractLiteral implements XMLCalendar {

    private final XMLCalendar.Delegate mCalendar;

    private final Datatype mDatatype;

    /**
     * Null until label() first runs, then holds the calendar's toXMLFormat output for later calls.
     */
    private String mLabel;

    public CalendarLiteral(@Nonnull final XMLGregorianCalendar theCalendar, @Nonnull final Datatype theDatatype) {
        // The Delegate constructor rejects a null calendar, so that argument fails here before the
        // datatype is checked.
        mCalendar = new XMLCalendar.Delegate(theCalendar);
        mDatatype = Objects.requireNonNull(theDatatype);
    }

    @Nonnull
    @Override
    public String label() {
        if (mLabel == null) {
            mLabel = mCalendar.unwrap().toXMLFormat();
        }
        return mLabel;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return mDatatype;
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
        return mCalendar.getMillisecond();
    }

    @Override
    public int getTimezone() {
        return mCalendar.getTimezone();
    }

    @Nonnull
    @Override
    public XMLGregorianCalendar unwrap() {
        return mCalendar.unwrap();
    }

    /**
     * A calendar literal that also carries its inlined (bit-packed) form, see
     * {@link com.drasator.stark.util.DateTimeInlineUtils}.
     */
    public static class Inlined extends CalendarLiteral {

        private final long mInlined;

        public Inlined(@Nonnull final XMLGregorianCalendar theCalendar, @Nonnull final Datatype theDatatype, final long theInlined) {
            super(theCalendar, theDatatype);
            mInlined = theInlined;
        }

        public long getInlinedValue() {
            return mInlined;
        }
    }
}

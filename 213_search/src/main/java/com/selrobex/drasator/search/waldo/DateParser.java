/*
 * Parses date strings by trying an ordered set of DateFormat instances in turn and returning the
 * first successful result. The set starts from DEFAULT_FORMATS or a supplied iterable and can be
 * edited afterwards; insertion order decides which format wins when several accept a string.
 */
package com.selrobex.drasator.search.waldo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class DateParser {

    /**
     * Tried in this order: the two US-locale patterns first, then default-locale formats.
     */
    public static final List<DateFormat> DEFAULT_FORMATS = ImmutableList.of(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US),
                                                                            new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US),
                                                                            new SimpleDateFormat(),
                                                                            DateFormat.getDateTimeInstance(),
                                                                            DateFormat.getDateInstance());

    /**
     * LinkedHashSet keeps insertion order and ignores a format added twice.
     */
    private final LinkedHashSet<DateFormat> mFormats;

    public DateParser() {
        mFormats = Sets.newLinkedHashSet(DEFAULT_FORMATS);
    }

    public DateParser(Iterable<DateFormat> theFormats) {
        mFormats = Sets.newLinkedHashSet(theFormats);
    }

    public void addFormat(DateFormat theFormat) {
        mFormats.add(theFormat);
    }

    public void addFormat(Iterable<DateFormat> theFormats) {
        Iterables.addAll(mFormats, theFormats);
    }

    public Collection<DateFormat> getFormats() {
        return Collections.unmodifiableCollection(mFormats);
    }

    public void removeFormat(DateFormat theFormat) {
        mFormats.remove(theFormat);
    }

    public void removeFormats(Iterable<DateFormat> theFormats) {
        for (DateFormat aFormat : theFormats) {
            mFormats.remove(aFormat);
        }
    }

    /**
     * Returns the result of the first format that parses without ParseException, or null when none
     * accepts theStr. A format that reads only a leading part of the string still counts, since
     * DateFormat.parse(String) need not consume all input.
     */
    public Date parse(String theStr) {
        for (DateFormat aFormat : mFormats) {
            try {
                return aFormat.parse(theStr);
            } catch (ParseException e) {
               // try the next format
            }
        }
        return null;
    }

}

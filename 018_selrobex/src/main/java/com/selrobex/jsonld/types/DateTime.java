package com.selrobex.jsonld.types;

import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Defines an xsd:dateTime typed value in JSON-LD
 * 
 */
public final class DateTime implements TypedValue {

	final TypedValueImpl			mValue;
	final XMLGregorianCalendar	mXmlGregorianCal;
	
	/**
	 * One pattern gives both the output text and what parse accepts, in the JVM default time zone.
	 * For example, "2015-03-01 12:00:00" parses and formats back to the same text.
	 */
	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Creates a value for the current date and time.
	 */
	public DateTime() {
		this(new Date());
	}

	/**
	 * @param theCal
	 */
	public DateTime(XMLGregorianCalendar theCal) {
		// A null calendar throws NullPointerException here. The typed value keeps a formatted
		// snapshot for toJSONString, while value() formats the stored calendar again.
		mValue = new TypedValueImpl(formatDate(theCal.toGregorianCalendar().getTime()), new JsonIRI(XMLSchema.DATETIME.stringValue()));
		mXmlGregorianCal = theCal;
	}

	/**
	 * @param theDate may not be null
	 */
	public DateTime(Date theDate) {
		// Fails with NullPointerException before anything is built.
		Preconditions.checkNotNull(theDate, "the Date value cannot be null");
		mValue = new TypedValueImpl(formatDate(theDate), new JsonIRI(XMLSchema.DATETIME.stringValue()));
		
		GregorianCalendar aCal = new GregorianCalendar();
		aCal.setTime(theDate);
		try {
			// Any DatatypeFactory lookup failure is rethrown unchecked, so callers never handle a
			// checked exception.
			mXmlGregorianCal = DatatypeFactory.newInstance().newXMLGregorianCalendar(aCal);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Something went wrong initializing the DatatypeFactory creating a DateTime value");
		}
	}

	/* (non-Javadoc)
	 * @see com.selrobex.jsonld.types.TypedValue#value()
	 */
	@Override
	public String value() {
		return formatDate(mXmlGregorianCal.toGregorianCalendar().getTime());
	}

	/* (non-Javadoc)
	 * @see com.selrobex.jsonld.types.TypedValue#type()
	 */
	@Override
	public JsonIRI type() {
		return mValue.type();
	}

	/* (non-Javadoc)
	 * @see com.selrobex.jsonld.types.JsonLDValue#getLiteral()
	 */
	@Override
	public Literal getLiteral() {
		ValueFactory vFact = SimpleValueFactory.getInstance();
		// The literal comes from the calendar, not from the formatted string.
		return vFact.createLiteral(mXmlGregorianCal);
	}

	/* (non-Javadoc)
	 * @see org.json.simple.JSONAware#toJSONString()
	 */
	@Override
	public String toJSONString() {		
		return mValue.toJSONString();
	}

	/**
	 * Parses a date in the "yyyy-MM-dd HH:mm:ss" format.
	 * 
	 * @param theStrValue the date string
	 * @return the parsed value
	 * @throws ParseException if the string does not match the format
	 */
	public static DateTime parse(final String theStrValue) throws ParseException {
		// Throws ParseException when the text does not match the pattern.
		final Date aDate = parseDate(theStrValue);
		
		return new DateTime(aDate);
	}

	private static String formatDate(final Date theDate) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(theDate);
		}
	}

	private static Date parseDate(final String theStrValue) throws ParseException {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.parse(theStrValue);
		}
	}
}

/*
 * Object map that keeps a language tag or a datatype on top of the term-map state of TermMapImpl.
 * Its setters leave at most one of the two set: setting either forces the term type to literal and
 * clears the other. collect writes the inherited statements first, then one for each of the two
 * that is set.
 */
package eu.raltefen.api.mapping.impl;

import java.util.Set;

import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.Template;

/**
 * An object map: IRIs, blank nodes or literals, with an optional datatype or language tag.
 */
public class ObjectMapImpl extends TermMapImpl implements ObjectMap {

    private String mLanguageTag;

    private Object mDatatype;

    public ObjectMapImpl(LibConfiguration theLib, TermMapType theType, String theColumnOrConst) {
        super(theLib, theType, theColumnOrConst);
    }

    public ObjectMapImpl(LibConfiguration theLib, Template theTemplate) {
        super(theLib, theTemplate);
    }

    /**
     * Literals for column-valued maps, IRIs otherwise (R2RML 7.4).
     */
    @Override
    public void setDefaultTermType() {
        // A language tag or a datatype also yields a literal. A template map with a datatype set
        // is a literal, and one with neither is an IRI.
        setTermTypeValue(getTermMapType() == TermMapType.COLUMN_VALUED || mLanguageTag != null || mDatatype != null
                         ? R2RMLVocabulary.LITERAL
                         : R2RMLVocabulary.IRI);
    }

    @Override
    public void setTermType(Object typeURI) {
        setTermTypeValue(typeURI);
    }

    @Override
    public void setLanguageTag(String lang) {
        mLanguageTag = lang;
        mDatatype = null;
        setTermTypeValue(R2RMLVocabulary.LITERAL);
    }

    @Override
    public void setDatatype(Object datatypeURI) {
        // A String is turned into a resource of the configured library; any other object, null
        // included, is kept as given. A null datatype leaves the tag and the term type unchanged.
        mDatatype = datatypeURI instanceof String ? mLib.createResource((String) datatypeURI) : datatypeURI;
        if (datatypeURI != null) {
            mLanguageTag = null;
            setTermTypeValue(R2RMLVocabulary.LITERAL);
        }
    }

    @Override
    public String getLanguageTag() {
        return mLanguageTag;
    }

    @Override
    public <R> R getDatatype(Class<R> resourceClass) {
        // Throws ClassCastException if the stored datatype is not of the requested class, and
        // returns null when no datatype is set.
        return resourceClass.cast(mDatatype);
    }

    @Override
    public void removeDatatype() {
        mDatatype = null;
    }

    @Override
    void collect(Set<Object> theTriples) {
        super.collect(theTriples);
        if (mLanguageTag != null) {
            addLiteral(theTriples, R2RMLVocabulary.LANGUAGE, mLanguageTag);
        }
        if (mDatatype != null) {
            add(theTriples, R2RMLVocabulary.DATATYPE, mDatatype);
        }
    }
}

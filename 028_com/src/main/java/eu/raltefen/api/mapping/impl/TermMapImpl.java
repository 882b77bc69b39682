/*
 * Holds a term map's value as a constant, a column or a template, along with its term type and an
 * optional inverse expression, and writes them as R2RML triples. The value setters switch the type
 * and clear the other storage, so mValue holds a constant or column name and mTemplate holds a
 * template, never both. The constructors set the value first and then the default term type, which
 * subclasses can override.
 */
package eu.raltefen.api.mapping.impl;

import java.util.Objects;
import java.util.Set;

import eu.raltefen.api.mapping.InverseExpression;
import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.Template;
import eu.raltefen.api.mapping.TermMap;

/**
 * A term map valued by a constant, a column or a template. The kinds of term maps extend it with what
 * only they have.
 */
public class TermMapImpl extends R2RMLResource implements TermMap {

    /**
     * Says which of mValue and mTemplate is in use; getConstant and getColumn return mValue only
     * when this matches.
     */
    private TermMapType mType;

    private String mValue;

    private Template mTemplate;

    /**
     * Kept as a library term; collect writes no rr:termType when it is null.
     */
    private Object mTermType;

    private InverseExpression mInverseExpression;

    public TermMapImpl(LibConfiguration theLib, TermMapType theType, String theColumnOrConst) {
        super(theLib);
        Objects.requireNonNull(theType, "term map type");
        // A template string is parsed into a TemplateImpl; for example, "x{id}" becomes segment x,
        // column id and an empty last segment.
        if (theType == TermMapType.TEMPLATE_VALUED) {
            setTemplate(new TemplateImpl(theColumnOrConst));
        }
        else {
            mType = theType;
            mValue = theColumnOrConst;
        }
        // Runs during construction, after the type and value are set, so any subclass override
        // also runs at that point.
        setDefaultTermType();
    }

    public TermMapImpl(LibConfiguration theLib, Template theTemplate) {
        super(theLib);
        setTemplate(theTemplate);
        setDefaultTermType();
    }

    @Override
    public void setTemplate(Template template) {
        mType = TermMapType.TEMPLATE_VALUED;
        mTemplate = template;
        mValue = null;
    }

    @Override
    public void setConstant(String constVal) {
        mType = TermMapType.CONSTANT_VALUED;
        mValue = constVal;
        mTemplate = null;
    }

    @Override
    public void setColumn(String columnName) {
        mType = TermMapType.COLUMN_VALUED;
        mValue = columnName;
        mTemplate = null;
    }

    @Override
    public void setInverseExpression(InverseExpression invExp) {
        // Only the type at the time of the call is checked; setConstant does not remove an inverse
        // expression that is already set.
        if (mType == TermMapType.CONSTANT_VALUED) {
            throw new IllegalStateException("A constant-valued term map has no inverse expression");
        }
        mInverseExpression = invExp;
    }

    /**
     * IRIs, except for column- and template-valued object maps and for the constant literals of object maps
     * (R2RML 7.4); the object map kind overrides it.
     */
    @Override
    public void setDefaultTermType() {
        mTermType = mLib.createResource(R2RMLVocabulary.IRI);
    }

    /**
     * Sets the term type given as a resource of the library or as its IRI string.
     */
    protected void setTermTypeValue(Object theType) {
        // A string such as the rr:Literal IRI becomes a library resource; anything else is stored
        // as given.
        mTermType = theType instanceof String ? mLib.createResource((String) theType) : theType;
    }

    @Override
    public TermMapType getTermMapType() {
        return mType;
    }

    @Override
    public <R> R getTermType(Class<R> resourceClass) {
        // Only a cast, so a mismatched class throws ClassCastException.
        return resourceClass.cast(mTermType);
    }

    @Override
    public Template getTemplate() {
        return mTemplate;
    }

    @Override
    public String getTemplateString() {
        return mTemplate == null ? null : mTemplate.toString();
    }

    @Override
    public String getConstant() {
        return mType == TermMapType.CONSTANT_VALUED ? mValue : null;
    }

    @Override
    public String getColumn() {
        return mType == TermMapType.COLUMN_VALUED ? mValue : null;
    }

    @Override
    public InverseExpression getInverseExpression() {
        return mInverseExpression;
    }

    @Override
    public String getInverseExpressionString() {
        return mInverseExpression == null ? null : mInverseExpression.getInverseExpression();
    }

    @Override
    public void removeInverseExpression() {
        mInverseExpression = null;
    }

    boolean isLiteralTermType() {
        // Compares the lexical form of the stored term type with the rr:Literal IRI.
        return mTermType != null && R2RMLVocabulary.LITERAL.equals(mLib.getLexicalForm(mTermType));
    }

    /**
     * The constant as a term of the library: a literal for literal-typed maps, else a resource.
     */
    Object constantNode() {
        // Returns null for literal-typed maps, and collect takes null as the signal to write the
        // constant as a literal.
        return isLiteralTermType() ? null : mLib.createResource(mValue);
    }

    @Override
    void collect(Set<Object> theTriples) {
        // Writes exactly one value triple, chosen by mType; for example, a column-valued map
        // writes rr:column with the column name as a literal.
        switch (mType) {
            case CONSTANT_VALUED:
                Object aConstant = constantNode();
                if (aConstant == null) {
                    addLiteral(theTriples, R2RMLVocabulary.CONSTANT, mValue);
                }
                else {
                    add(theTriples, R2RMLVocabulary.CONSTANT, aConstant);
                }
                break;
            case COLUMN_VALUED:
                addLiteral(theTriples, R2RMLVocabulary.COLUMN, mValue);
                break;
            case TEMPLATE_VALUED:
                // The template is written in the form returned by getTemplateString, which is the
                // template's toString.
                addLiteral(theTriples, R2RMLVocabulary.TEMPLATE, getTemplateString());
                break;
            default:
                // Any type without a case fails here with AssertionError.
                throw new AssertionError(mType);
        }
        // The term type is written as a resource object, not as a literal.
        if (mTermType != null) {
            add(theTriples, R2RMLVocabulary.TERM_TYPE, mTermType);
        }
        if (mInverseExpression != null) {
            addLiteral(theTriples, R2RMLVocabulary.INVERSE_EXPRESSION, mInverseExpression.getInverseExpression());
        }
    }

    @Override
    public String toString() {
        // Shows the template when there is one, otherwise the constant or column.
        return getClass().getSimpleName() + "[" + mType + " " + (mTemplate != null ? mTemplate : mValue) + "]";
    }
}

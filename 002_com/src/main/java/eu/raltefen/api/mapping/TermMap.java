package eu.raltefen.api.mapping;

import java.util.Set;

/**
 * An R2RML term map: generates an RDF term from a constant, a column or a template.
 */
public interface TermMap {

    /**
     * How a term map produces its terms.
     */
    enum TermMapType {
        CONSTANT_VALUED, COLUMN_VALUED, TEMPLATE_VALUED
    }

    void setTemplate(Template template);

    void setConstant(String constVal);

    void setColumn(String columnName);

    void setInverseExpression(InverseExpression invExp);

    /**
     * Sets the term type to the default of this kind of term map (R2RML 7.4).
     */
    void setDefaultTermType();

    TermMapType getTermMapType();

    /**
     * The term type (rr:IRI, rr:BlankNode or rr:Literal) as a resource of the given class.
     */
    <R> R getTermType(Class<R> resourceClass);

    Template getTemplate();

    String getTemplateString();

    String getConstant();

    String getColumn();

    InverseExpression getInverseExpression();

    String getInverseExpressionString();

    void removeInverseExpression();

    void setResource(Object res);

    <R> R getResource(Class<R> resourceClass);

    /**
     * The triples that describe this term map in R2RML.
     */
    <T> Set<T> serialize(Class<T> tripleClass);
}

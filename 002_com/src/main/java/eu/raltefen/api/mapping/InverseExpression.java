package eu.raltefen.api.mapping;

/**
 * An R2RML inverse expression: a string template whose column references are in double braces.
 */
public interface InverseExpression {

    String getInverseExpression();

    void setInverseExpression(String theExpression);
}

package eu.raltefen.api.mapping;

/**
 * A join condition of a referencing object map: a child column equal to a parent column.
 */
public interface Join {

    String getChild();

    String getParent();

    void setChild(String theColumn);

    void setParent(String theColumn);
}

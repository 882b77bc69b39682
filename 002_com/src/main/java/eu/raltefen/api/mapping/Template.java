package eu.raltefen.api.mapping;

import java.util.List;

/**
 * An R2RML string template: string segments around column names, e.g. <code>http://x/{ID}/{NAME}</code>
 * has the segments "http://x/", "/" and "" around the columns ID and NAME.
 */
public interface Template {

    String getStringSegment(int segIndex);

    void addStringSegment(int segIndex, String segment);

    String getColumnName(int colIndex);

    /**
     * Sets the column name at the given position, replacing the one there if any.
     */
    void addColumnName(int colIndex, String column);

    List<String> getStringSegments();

    List<String> getColumnNames();
}

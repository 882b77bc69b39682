/*
 * Holds one column's name, type details, size, scale, nullability and position in immutable fields
 * that are set once by the constructor and only read afterwards; toString condenses the type
 * details into a short one-line description.
 */
package com.selrobex.drasator.virtual.vega.rdbms.metadata;

/**
 * Data class for holding metadata information about a column.
 */
public class ColumnMetadata {

    private final String columnName;

    private final int dataType;

    private final String typeString;

    private final int colSize;

    private final int decimalDigits;

    private final boolean nullability;

    private final int ordinalPosition;

    public ColumnMetadata(String columnName,
                          int dataType,
                          String typeString,
                          int colSize,
                          int decimalDigits,
                          boolean nullability,
                          int ordinalPosition) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.typeString = typeString;
        this.colSize = colSize;
        this.decimalDigits = decimalDigits;
        this.nullability = nullability;
        this.ordinalPosition = ordinalPosition;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getDataType() {
        return dataType;
    }

    public String getTypeString() {
        return typeString;
    }

    public int getColSize() {
        return colSize;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    /**
     * The boolean true is what toString renders as NULL, and false as NOT NULL.
     */
    public boolean getNullability() {
        return nullability;
    }

    public int getOrdinalPosition() {
        return ordinalPosition;
    }

    @Override
    public String toString() {
        // The column name and ordinal position are left out. For example, typeString DECIMAL,
        // colSize 10, decimalDigits 2 and nullability true give "DECIMAL(10.2) NULL".
        return String.format("%s(%d.%d) %s",typeString, colSize, decimalDigits, (nullability?"NULL":"NOT NULL"));
    }
}

/*
 * Gives RelNode trees a repeatable total order. Keys are compared in turn: relational type name,
 * field count, then each field's SQL type name and field name, input count, and each input
 * compared recursively. When all of these tie, the digest strings decide.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.Comparator;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;

/**
 * Compares two rel nodes deterministically
 */
public class RelNodeComparator implements Comparator<RelNode> {

    /**
     * Stateless, so one shared instance serves all callers.
     */
    private static final RelNodeComparator INSTANCE = new RelNodeComparator();

    public static RelNodeComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(RelNode node1, RelNode node2) {

        // Same object compares equal without walking the tree.
        if (node1 == node2) {
            return 0;
        }

        // Sort by type name
        int c = node1.getRelTypeName().compareTo(node2.getRelTypeName());

        if (c == 0) {
            // Sort by row type (the row type is most likely not 'equal' so must check each field)
            RelDataType rowType1 = node1.getRowType();
            RelDataType rowType2 = node2.getRowType();
            c = Integer.compare(rowType1.getFieldCount(), rowType2.getFieldCount());
            if (c == 0) {
                List<RelDataTypeField> fieldList1 = rowType1.getFieldList();
                List<RelDataTypeField> fieldList2 = rowType2.getFieldList();

                int i = 0;
                // Both field lists have the same length here because the field counts already
                // matched.
                while (c == 0 && i < fieldList1.size()) {
                    c = compareFields(fieldList1.get(i), fieldList2.get(i));
                    i++;
                }
                if (c == 0) {
                    // Finally compare inputs
                    List<RelNode> inputs1 = node1.getInputs();
                    List<RelNode> inputs2 = node2.getInputs();
                    c = Integer.compare(inputs1.size(), inputs2.size());
                    if (c == 0) {
                        i = 0;
                        while (c == 0 && i < inputs1.size()) {
                            // Recursion goes as deep as the shallower tree before a difference is
                            // found.
                            c = compare(inputs1.get(i), inputs2.get(i));
                            i++;
                        }
                    }
                }
            }
        }

        if (c == 0) {
            // Sort by digest as last resort
            return node1.getDigest().compareTo(node2.getDigest());
        } else {
            return c;
        }
    }

    private int compareFields(RelDataTypeField field1, RelDataTypeField field2) {
        // SqlTypeName is an enum, so this orders by declaration order, not alphabetically;
        // precision and nullability are not compared.
        int c = field1.getType().getSqlTypeName().compareTo(field2.getType().getSqlTypeName());
        if (c == 0) {
            c = field1.getName().compareTo(field2.getName());
        }
        return c;
    }
}

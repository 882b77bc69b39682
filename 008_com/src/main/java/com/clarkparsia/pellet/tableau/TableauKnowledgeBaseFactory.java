/*
 * Builds tableau knowledge bases from caller options; getInstance returns one shared factory,
 * though the public constructor also allows separate ones.
 */
package com.clarkparsia.pellet.tableau;

import com.clarkparsia.pellet.api.factory.AbstractFactory;
import com.selrobex.common.base.Options;

public class TableauKnowledgeBaseFactory extends AbstractFactory<TableauKB> {

    private static final TableauKnowledgeBaseFactory INSTANCE = new TableauKnowledgeBaseFactory();

    public TableauKnowledgeBaseFactory() {
        super();
    }

    public static TableauKnowledgeBaseFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Each call returns a new DefaultTableauKB built from the given options; nothing is cached or
     * reused.
     */
    @Override
    public TableauKB create(final Options options) {
        return new DefaultTableauKB(options);
    }
}

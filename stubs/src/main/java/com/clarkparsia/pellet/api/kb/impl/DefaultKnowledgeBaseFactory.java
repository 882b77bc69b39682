// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.impl.DefaultKnowledgeBaseFactory
package com.clarkparsia.pellet.api.kb.impl;

import com.clarkparsia.pellet.api.factory.AbstractFactory;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.impl.DefaultKnowledgeBase;
import com.selrobex.common.base.Options;

/**
 * Creates the default knowledge bases: axiom stores with the structural reasoning of
 * {@link DefaultKnowledgeBase}.
 */
public final class DefaultKnowledgeBaseFactory extends AbstractFactory<KnowledgeBase> {

    private static final DefaultKnowledgeBaseFactory INSTANCE = new DefaultKnowledgeBaseFactory();

    private DefaultKnowledgeBaseFactory() {
    }

    public static DefaultKnowledgeBaseFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public KnowledgeBase create(final Options theOptions) {
        return new DefaultKnowledgeBase(theOptions);
    }
}

package com.clarkparsia.pellet.impl;

import com.clarkparsia.pellet.api.factory.AbstractFactory;
import com.selrobex.common.base.Options;

/**
 * Factory for creating new knowledge bases
 *
 */
public class DefaultKnowledgeBaseFactory extends AbstractFactory<DefaultKnowledgeBase> {

	/**
	 * Singleton instance of this factory
	 */
	private static final DefaultKnowledgeBaseFactory INSTANCE = new DefaultKnowledgeBaseFactory();

	/**
	 * Return the program wide default instance of this factory
	 * @return the default {@link DefaultKnowledgeBaseFactory}
	 */
	public static DefaultKnowledgeBaseFactory getInstance() {
		// Every caller gets this same shared factory instance.
		return INSTANCE;
	}

	@Override
	public DefaultKnowledgeBase create(final Options theOptions) {
		// Each call builds a new, independent knowledge base; nothing is cached.
		return new DefaultKnowledgeBase(theOptions);
	}
}

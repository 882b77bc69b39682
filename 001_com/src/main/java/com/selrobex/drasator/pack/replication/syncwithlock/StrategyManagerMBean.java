package com.selrobex.drasator.pack.replication.syncwithlock;

import java.util.List;

import javax.management.MBeanException;

/**
 * JMX operations. An unknown name passed to setCurrentStrategyName comes back as an MBeanException
 * listing the valid names.
 */
public interface StrategyManagerMBean {
    /**
     * Gets all the possible {StrategyId} names.
     */
    List<String> getAllStrategyNames();

    StrategyBaseMBean getCurrentStrategy();

    /**
     * Sets the current {StrategyId} to use.
     */
    void setCurrentStrategyName(final String theStrategyName) throws MBeanException;

    String getCurrentStrategyName();
}

/*
 * Abstract loader tests with a size limit of 10. A random test of 9 must load, while one of 11
 * must fail with an IndexException. That exception's cause must be exactly a
 * DrasatorLicenseException, because the classes are compared for equality.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.DrasatorLicenseException;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public abstract class IndexLoaderLimitTest extends AbstractIndexLoaderTest {

    protected final IndexLimit getIndexLimit() {
        return new IndexLimit() {
            @Override
            public long getSizeLimit() {
                return 10;
            }
        };
    }

    @Test
    public void doesNotExceedLimit() throws IOException, IndexException {
        randomTest(9);
    }

    @Test
    public void exceedsLimit() throws IOException, IndexException {
        try {
            randomTest(11);
            Assert.fail("Creating index should have failed");
        }
        catch (IndexException e) {
            Assert.assertNotNull("Exception should have cause", e.getCause());
            Assert.assertEquals(DrasatorLicenseException.class, e.getCause().getClass());
        }
    }
}

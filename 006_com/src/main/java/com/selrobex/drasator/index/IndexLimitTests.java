/*
 * Checks that indexes refuse to grow past a size limit of 3 by raising a license exception. It
 * runs with memory and disk loader options, each with the diff index minimum limit set to 0 and to
 * -1.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.metadata.Metadata;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class IndexLimitTests extends AbstractIndexTests {
    
    @Parameterized.Parameters()
    public static Collection<Object[]> parameters() throws Exception {

        // An anonymous IndexLimit that fixes the size limit at 3 statements for every parameter
        // set.
        Metadata limit = Metadata.of(IndexLimit.KEY, new IndexLimit(){
            @Override
            public long getSizeLimit() {
                return 3L;
            }
        });

        Metadata enableDiffIndex = limit.copy().set(IndexOptions.DIFF_INDEX_MIN_LIMIT, 0);
        Metadata disableDiffIndex = limit.copy().set(IndexOptions.DIFF_INDEX_MIN_LIMIT, -1);

        Object[][] aParams = new Object[][] {
             { MEM_LOADER_OPTIONS.copy().setAll(enableDiffIndex)},
             { DISK_LOADER_OPTIONS.copy().setAll(enableDiffIndex)},
             { MEM_LOADER_OPTIONS.copy().setAll(disableDiffIndex)},
             { DISK_LOADER_OPTIONS.copy().setAll(disableDiffIndex)},
        };
        return Arrays.asList(aParams);
    }

    public IndexLimitTests(final Metadata theOptions) {
        super(theOptions);
    }

    @Test
    public void exceedLimit() throws Exception {
        // The starting elements fill the index to exactly the limit, so adding a fourth statement
        // must fail.
        final Index index = create(mElements);

        Assert.assertEquals(3L, index.size());

        TestUtil.assertException(DrasatorLicenseException.class, new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                add(index, four);
                return null;
            }
        });
    }
    
    @Test
    public void exceedLimitBulkLoad() throws Exception {
    	TestUtil.assertException(DrasatorLicenseException.class, new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                // Bulk loading the full element set must fail while the index is being created.
                create(mAllElements);
                return null;
            }
        });
    }

    @Test
    public void mixedTest() throws Exception {
        Index index = create();

        Assert.assertEquals(0L, index.size());

        add(index, one, two);

        Assert.assertEquals(2L, index.size());
        IndexConnection aConn = index.openConnection();
        final IndexWriter aWriter = aConn.getWriter();

        // Two existing statements plus three and four make 4, one over the limit, so the commit is
        // expected to throw.
        TestUtil.assertException(DrasatorLicenseException.class, new Callable<Void>() {
            public Void call() throws Exception {
                aWriter.begin();
                add(aWriter, new Quad[] { three, four });
                aWriter.commit();
                return null;
            }
        });
        // After the failed commit is rolled back the index holds 2 statements, so adding three
        // reaches exactly the limit and succeeds.
        aWriter.rollback();
        aConn.close();

        add(index, three);
        
        Assert.assertEquals(3L, index.size());
    }

}

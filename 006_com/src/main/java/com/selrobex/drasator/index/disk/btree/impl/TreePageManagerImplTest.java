/*
 * Checks TreePageManagerImpl against a file-backed PageManager of 1024-byte pages, which is built
 * once for the whole class. A new manager wraps it before each test, and the page manager is
 * cleared and closed after each one. The tests check that new pages start empty and that persisted
 * values survive a reload by ID. They also check that a freed ID can no longer be loaded and is
 * handed out again, including after a flush and close.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.io.impl.PageNotFoundException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.disk.btree.TreePage;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TreePageManagerImplTest {

    private static final String FILENAME = TreePageManagerImplTest.class.getSimpleName();

    private static final int PAGESIZE = 1024;

    /**
     * 100 * 1024 gives a 102400-byte file, 100 times the page size.
     */
    private static final int FILESIZE = 100 * PAGESIZE;

    /**
     * Static and built only in init, so every test uses this one page manager; createManager only
     * puts a new TreePageManagerImpl around it.
     */
    private static PageManager PMANAGER;

    private TreePageManagerImpl<Integer> mng;

    @BeforeClass
    public static void init() throws Exception {
        // as a precaution, clean up any old left over files from failed tests
        IndexTestUtils.clean();

        PMANAGER = new PageManagerBuilder()
            .fileName(FILENAME)
            .singlePage()
            .fileSize(FILESIZE)
            .pageSize(PAGESIZE).build(IndexTestUtils.DIR);
    }

    @AfterClass
    public static void exit() throws IOException {
        IndexTestUtils.clean();
    }

    @Before
    public void createManager() throws IndexException {
        mng = new TreePageManagerImpl<Integer>(PMANAGER, new ArrayTreePage.Factory(), IndexTestUtils.COMPRESSOR, IndexTestUtils.COMPARATOR);
    }

    @After
    public void after() throws IOException {
        try {
            // The clear empties the page file between tests; freePageAndReload expects its first
            // new page to get ID 0, which depends on this. Any failure here is ignored.
            PMANAGER.clear();
            PMANAGER.close();
        }
        catch (Exception e) {
            // ignore
        }
    }

    @Test
    public void newEmptyPage() throws IOException, IndexException {
        TreePage<Integer> page = mng.newPage();

        Assert.assertNotNull(page);

        // A page from newPage holds no elements, so contains is false for every value tried.
        Assert.assertFalse(page.contains(1));
        Assert.assertFalse(page.contains(2));
        Assert.assertFalse(page.contains(3));
    }

    @Test
    public void newPage() throws IOException, IndexException {
        TreePage<Integer> page = mng.newPage();

        Assert.assertNotNull(page);

        Assert.assertTrue(page.insert(1));
        Assert.assertTrue(page.insert(2));
        Assert.assertFalse(page.contains(3));

        // persist runs before getPage so the inserts are in the stored page; getPage then builds a
        // new TreePage from that page instead of reusing this object.
        page.persist();
        long pageID = page.getID();

        page = mng.getPage(pageID);

        Assert.assertTrue(page.contains(1));
        Assert.assertTrue(page.contains(2));
        Assert.assertFalse(page.contains(3));
    }

    /**
     * getPage wraps only IOException, so this test passes only if PageNotFoundException reaches
     * the caller without that wrapping.
     */
    @Test(expected=PageNotFoundException.class)
    public void freePageThenNotFound() throws IOException, IndexException {
        TreePage<Integer> page = mng.newPage();

        long pageID = page.getID();

        // mark the page for reuse
        mng.freePage(pageID);

        // try to load page using an invalid page id (should get an IOException)
        mng.getPage(pageID);
    }

    @Test
    public void freePage() throws IOException, IndexException {
        TreePage<Integer> page1 = mng.newPage();

        Assert.assertNotNull(page1);

        Assert.assertTrue(page1.insert(2));
        Assert.assertTrue(page1.insert(1));

        page1.persist();

        Assert.assertTrue(page1.contains(1));
        Assert.assertTrue(page1.contains(2));
        Assert.assertFalse(page1.contains(3));

        // page2 is taken before page1 is freed, so page3 cannot get page1's ID simply by being the
        // next unused page.
        TreePage<Integer> page2 = mng.newPage();

        Assert.assertNotNull(page2);

        long pageID = page1.getID();

        // free page 1, so it can be reused
        mng.freePage(pageID);

        TreePage<Integer> page3 = mng.newPage();

        Assert.assertNotNull(page3);

        // Matching IDs show that the freed ID was reused; the checks below show that the reused
        // page starts empty even though 1 and 2 were persisted under that ID.
        Assert.assertEquals(pageID, page3.getID());

        Assert.assertFalse(page3.contains(1));
        Assert.assertFalse(page3.contains(2));
        Assert.assertFalse(page3.contains(3));
    }

    @Test
    public void freePageAndReload() throws IOException, IndexException {
        TreePage<Integer> page1 = mng.newPage();

        Assert.assertNotNull(page1);

        // With the file cleared in after(), IDs are handed out from 0 in order, so page2 gets 1.
        Assert.assertEquals(0, page1.getID());
        Assert.assertTrue(page1.insert(2));
        Assert.assertTrue(page1.insert(1));

        page1.persist();

        Assert.assertTrue(page1.contains(1));
        Assert.assertTrue(page1.contains(2));
        Assert.assertFalse(page1.contains(3));

        TreePage<Integer> page2 = mng.newPage();

        Assert.assertNotNull(page2);
        Assert.assertEquals(1, page2.getID());

        // free page 1, so it can be reused
        mng.freePage(0);

        // After flush and close, a new manager still gets the freed ID 0 back from the same
        // PageManager.
        PMANAGER.flush();
        PMANAGER.close();

        createManager();

        TreePage<Integer> page3 = mng.newPage();

        Assert.assertNotNull(page3);

        Assert.assertEquals(0, page3.getID());

        Assert.assertFalse(page3.contains(1));
        Assert.assertFalse(page3.contains(2));
        Assert.assertFalse(page3.contains(3));
    }

    @AfterClass
    public static void clear() throws IOException {
        PMANAGER.close();
    }
}

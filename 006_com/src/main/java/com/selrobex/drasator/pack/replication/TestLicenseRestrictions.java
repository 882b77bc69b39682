/*
 * JUnit test that creates a cluster with Cluster.createCluster(3) and then tries to start one more
 * node. The new node is built from a copy of a cluster node's properties, with a fresh address and
 * ID. The test passes only when obtaining that node's instances fails with a ProvisionException
 * whose cause is exactly DrasatorException and has the license-size message.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerException;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.Drasator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestEnvironment;
import com.google.common.io.Files;
import com.google.inject.Injector;
import com.google.inject.ProvisionException;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;

/**
 * Makes sure we can't put more nodes into a cluster than allowed by the license
 */
public class TestLicenseRestrictions {

    @Test
    public void testClusterCannotExceedLicenseSize() throws Exception {
        Cluster aCluster = Cluster.createCluster(3);
	    File aHome = Files.createTempDir();
	    TestEnvironment.createHome(aHome, 3);
        Server aServer = null;

        try {
            EnhancedProperties aProps = Cluster.getClusterNodeProperties(aCluster.getConnectionString());
            // Using the same random port for both the node address and the ID keeps the new node
            // distinct from the existing members.
            int theStartPort = TestEnvironment.getRandomPort();
            EnhancedProperties aNewProps = aProps.copy();

            aNewProps.put("pack.node.address", "localhost:" + theStartPort);
            aNewProps.put("id", "localhost:" + theStartPort);

            // The license check is expected during injection. It should surface as a
            // ProvisionException wrapping a DrasatorException, before the server is bound.
            Injector aInjector = Cluster.injector(aHome, aNewProps);

            Kernel aKernel = null;
            try {
                Drasator aDog = aInjector.getInstance(Drasator.class);
                aKernel = aInjector.getInstance(Kernel.class);
                aServer = aDog.server().bind(new InetSocketAddress("0.0.0.0", theStartPort));
                aServer.start();
                // Reaching this line means the node bound and started, which fails the test.
                Assert.fail("Should not have started the node");
            }
            catch(ServerException e) {
                if (aKernel != null) {
                    aKernel.shutdown();
                }

                throw e;
            }
            catch(ProvisionException t) {
                // The cause must be exactly DrasatorException, not a subclass, and carry this exact
                // message.
                Assert.assertEquals(DrasatorException.class, t.getCause().getClass());
                DrasatorException aException = (DrasatorException) t.getCause();
                Assert.assertEquals("Cannot start new node, cluster size already at maximum allowed by the license", aException.getMessage());
            }
        }
        finally {
            // Cleanup runs whether or not the test passed: it stops the server if one started,
            // deletes the temporary home, then closes the cluster.
            if (aServer != null) {
                aServer.stop();
            }
	        FileUtils.forceDelete(aHome);
            aCluster.close();
        }
    }
}

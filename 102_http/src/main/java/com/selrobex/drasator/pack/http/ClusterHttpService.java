/*
 * Serves cluster administration over HTTP under the "admin" path, and needs a replicated kernel.
 * Each handler reads this node's ClusterMember from the kernel, reaches its owning Cluster and the
 * ZooKeeper-backed ClusteredDatabase, and writes a JSON or plain-text answer to the Undertow
 * exchange. The standby handlers cast the cluster's current strategy to StrategyStandbyNode and
 * turn a failed cast into a 400, so they only act on a node running the standby strategy. The
 * status and repair handlers open an admin connection to each member in turn, closing it with
 * try-with-resources, and compare each member's last transaction ids with those ZooKeeper holds.
 * shutdownAll acts locally on the coordinator and otherwise forwards the request to it.
 */
package com.selrobex.drasator.pack.http;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorVersion;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterNodeRole;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.api.admin.pack.ClusterNodeType;
import com.selrobex.drasator.api.admin.pack.ClusterStatusView;
import com.selrobex.drasator.api.admin.pack.StandbyNodeStatus;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.ClusteredDatabase;
import com.selrobex.drasator.pack.replication.PackAdminConnection;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyStandbyNode;
import com.selrobex.drasator.pack.replication.util.LockType;
import com.selrobex.drasator.protocols.http.pack.HttpClusterAdminMessages;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.ServerOptions;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.jaxrs.Insecure;
import com.drasator.http.server.undertow.jaxrs.Priority;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP Service relating to clustering operations
 */
@Path("admin")
@Tag(
        name = "Cluster Admin",
        description = "Cluster administration operations",
        extensions = @Extension(name = "x-tagGroup",
                properties = @ExtensionProperty(name = "name",
                        value = "Server"
                )
        )
)
public final class ClusterHttpService
        extends ClusterBaseHttpService {

    /**
     * Logger reference
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterHttpService.class);

    /**
     * Shutdown hook to use
     */
    private final Runnable mShutdownHook;

    /**
     * Construct with context
     * @param theContext context to use
     */
    public ClusterHttpService(final HttpServiceLoader.ServerContext theContext) {
        super(theContext);
        // Preconditions.checkState throws IllegalStateException, so the service cannot be built
        // unless the kernel is a ReplicatedKernel, and the handlers below can use its membership
        // and cluster calls.
        Preconditions.checkState(super.kernel() instanceof ReplicatedKernel, "Cluster is not enabled");
        // Kept for shutdownAll, which hands it to the kernel when this node is the coordinator.
        mShutdownHook = theContext.shutdownHook();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String name() {
        return "Cluster Service";
    }

    /**
     * Method to get info on the cluster and the coordinator
     *
     * @param theExchange exchange to use
     * @throws Exception
     */
    @GET
    @Path("cluster")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Get cluster info",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "NODE_LIST")
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Not part of a cluster"
                    )
            }
    )
    public void clusterInfo(final HttpServerExchange theExchange) throws Exception {
        // The nodes list holds addresses, with the coordinator first and then the other members in
        // the order allMembers iterates them.
        final ClusterMember aSelf = kernel().getMyMembership();
        List<String> aResult = Lists.newArrayList();
        // The coordinator may be null. Then the coordinator is not listed first, every member is
        // listed, and "coordinator" is written as JSON null.
        ClusterMember aCoordinator = aSelf.getOwningCluster().getCurrentCoordinator();
        if (aCoordinator != null) {
            aResult.add(getNodeInfo(aCoordinator));
        }
        for (ClusterMember aNode : aSelf.getOwningCluster().allMembers()) {
            // Objects.equal is null-safe, so a null coordinator matches no member and no member is
            // skipped. A non-null one is skipped here because it was already added first.
            if (!Objects.equal(aCoordinator, aNode)) {
                aResult.add(getNodeInfo(aNode));
            }
        }
        JsonArray aNodesArr = new JsonArray();
        aResult.forEach(aNode -> aNodesArr.add(new JsonPrimitive(aNode)));
        JsonObject aJsonObject = new JsonObject();
        aJsonObject.add("nodes", aNodesArr);
        if (aCoordinator != null) {
            aJsonObject.add("coordinator", new JsonPrimitive(getNodeInfo(aCoordinator)));
        }
        else {
            // Gson stores a null value as JsonNull, so the "coordinator" key is still present in
            // the response.
            aJsonObject.add("coordinator", null);
        }
        HttpServerExchanges.Responses.writeJSON(theExchange, aJsonObject);
    }

    /**
     * Respond with 200 if this node is healthy and the coordinator, 503 otherwise
     *
     * @param theExchange exchange to use
     * @throws Exception
     */
    @GET
    @Insecure
    @Path("cluster/coordinator")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Coordinator check",
            description = "Determine if a specific cluster node is the cluster coordinator",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Node is coordinator"
                    ),
                    @ApiResponse(responseCode = "503",
                            description = "Node is not coordinator"
                    )
            }
    )
    public void isCoordinator(final HttpServerExchange theExchange) throws Exception {
        // Both checks must pass. An unhealthy coordinator answers 503 just like a participant.
        // Either way the answer is a bare status code with no body.
        if(kernel().isHealthy() && kernel().getMyMembership().isCoordinator()){
            theExchange.setStatusCode(200).endExchange();
        }
        else{
            theExchange.setStatusCode(503).endExchange();
        }
    }

    /**
     * Tell a standby node to join its cluster
     *
     * @param theExchange exchange to use
     *
     * @throws Exception
     */
    @PUT
    @Path("cluster/standby/join")
    @Produces("text/plain")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Join cluster",
            description = "Instruct a standby node to join its cluster as a full node",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Node has been instructed to join"
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Node is not a standby node"
                    )
            },
            extensions = @Extension(
                    name = "x-sort-order",
                    properties = {
                            @ExtensionProperty(name = "group", value = "1"),
                            @ExtensionProperty(name = "order", value = "2")
                    }
            )
    )
    public void standbyJoin(final HttpServerExchange theExchange) throws Exception {

        final ReplicatedKernel aKernel = kernel();
        final ClusterMember aThisNode = aKernel.getMyMembership();

        // The node type is checked before anything is changed, so a FULL or READ_REPLICA node gets
        // a 400 and stays as it is.
        if (!ClusterNodeType.STANDBY.equals(aThisNode.getNodeType())) {
            HttpServerExchanges.Responses.sendBadRequest(theExchange, "This is not a standby node");
            return;
        }

        try {
            // The response is written only after setNodeType returns. An
            // UnsupportedOperationException from it is logged and its message goes back as a 400.
            aThisNode.setNodeType(ClusterNodeType.FULL);
            theExchange.setStatusCode(200);
            HttpServerExchanges.Responses.contentType(theExchange, "text/plain");
            theExchange.getResponseSender().send("The node has been instructed to join the cluster");
            theExchange.endExchange();
            return;
        }
        catch (UnsupportedOperationException aInvalidEx) {
            LOGGER.error("Failed to issue the join upgrade", aInvalidEx);
            HttpServerExchanges.Responses.sendBadRequest(theExchange, aInvalidEx.getMessage());
            return;
        }
    }

    /**
     * Tell a standby node to be paused or un-paused.
     *
     * @param theExchange exchange to use
     */
    @PUT
    @Path("cluster/standby/pause")
    @Produces("text/plain")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Pause/Unpause standby node",
            parameters = {
                    @Parameter(required = true,
                            in = ParameterIn.QUERY,
                            name = "pause",
                            schema = @Schema(implementation = Boolean.class)
                    )
            },
            responses = {
                    @ApiResponse(responseCode = "200", description = "Pause/Unpause requested"),
                    @ApiResponse(responseCode = "400", description = "Node is not a standby node")
            },
            extensions = @Extension(
                    name = "x-sort-order",
                    properties = {
                            @ExtensionProperty(name = "group", value = "1"),
                            @ExtensionProperty(name = "order", value = "3")
                    }
            )
    )
    public void standbyPause(final HttpServerExchange theExchange) {

        final ReplicatedKernel aKernel = kernel();
        final ClusterMember aThisNode = aKernel.getMyMembership();
        // Boolean.valueOf yields true only for "true" in any letter case, so any other value, such
        // as "yes" or "1", asks to unpause.
        final boolean aPause = Boolean.valueOf(ProtocolUtils.requiredParameter(theExchange, "pause"));

        try {

            // The cast is the standby check. On another strategy it throws ClassCastException,
            // which the first catch turns into a 400 before setPause is reached.
            final StrategyStandbyNode aStrat = (StrategyStandbyNode) aThisNode.getOwningCluster().getStrategyManager().getCurrentStrategyBase();
            aStrat.setPause(aPause);
            theExchange.setStatusCode(200);
            HttpServerExchanges.Responses.contentType(theExchange, "text/plain");
            theExchange.getResponseSender().send("The pause has been requested");
            theExchange.endExchange();
            return;
        }
        catch (ClassCastException badCast) {
            HttpServerExchanges.Responses.sendBadRequest(theExchange, "This is not a standby node");
            return;
        }
        catch (Exception aEx) {
            LOGGER.error("Failed to request the pause", aEx);
            HttpServerExchanges.Responses.sendBadRequest(theExchange, aEx.getMessage());
            return;
        }
    }

    /**
     * Return the pause state of a standby node.
     *
     * @param theExchange exchange to use
     */
    @GET
    @Path("cluster/standby/pause")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Get standby pause status",
            description = "Get the pause status of a standby node",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            content = @Content(
                                    mediaType = "application/json",
                                    schema = @Schema(ref = "STANDBY_PAUSED")
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Node is not a standby node"
                    )
            },
            extensions = @Extension(
                    name = "x-sort-order",
                    properties = {
                            @ExtensionProperty(name = "group", value = "1"),
                            @ExtensionProperty(name = "order", value = "4")
                    }
            )
    )

    public void getPauseState(final HttpServerExchange theExchange) {

        final ReplicatedKernel aKernel = kernel();
        final ClusterMember aThisNode = aKernel.getMyMembership();

        try {
            // The same cast decides standby or not. Only ClassCastException is caught here, so any
            // other exception leaves the handler.
            final StrategyStandbyNode aStrat = (StrategyStandbyNode) aThisNode.getOwningCluster().getStrategyManager().getCurrentStrategyBase();
            JsonObject aJsonObject = new JsonObject();
            // The state is written as its enum constant name under the key "STATE".
            aJsonObject.add("STATE", new JsonPrimitive(aStrat.getState().name()));
            HttpServerExchanges.Responses.writeJSON(theExchange, aJsonObject);
        }
        catch (ClassCastException badCast) {
            HttpServerExchanges.Responses.sendBadRequest(theExchange, "This is not a standby node");
        }
    }

    /**
     * Return the sync status of a standby node: what it holds of its sync with the cluster, and the bytes each
     * database lacks, as the coordinator estimates them from this node's last transaction to the cluster's.
     *
     * @param theExchange exchange to use
     * @throws Exception
     */
    @GET
    @Path("cluster/standby/status")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Get standby node status",
            description = "Get the sync status of a standby node",
            responses = {
                    @ApiResponse(responseCode = "200", description = "The standby node status"),
                    @ApiResponse(responseCode = "400", description = "Node is not a standby node")
            }
    )
    public void standbyStatus(final HttpServerExchange theExchange) throws Exception {

        final ReplicatedKernel aKernel = kernel();
        final ClusterMember aThisNode = aKernel.getMyMembership();

        try {
            // A failed cast ends in the 400 below before the coordinator is contacted or any
            // estimate is made.
            final StrategyStandbyNode aStrat = (StrategyStandbyNode) aThisNode.getOwningCluster().getStrategyManager().getCurrentStrategyBase();
            final ClusteredDatabase aClusterDb = aThisNode.getOwningCluster().getDatabase();
            // A TreeMap keeps the per-database estimates sorted by database name in the response.
            final Map<String, Long> aDbSyncBytes = Maps.newTreeMap();
            // as getState, read once a running sync has ended (a sync closes and reopens the databases it restores)
            synchronized (aStrat) {
                // The coordinator connection is opened and closed inside the monitor, so every
                // estimate is taken while the strategy's lock is held.
                try (PackAdminConnection aConn = aThisNode.getOwningCluster().getCurrentCoordinator().getAdminConnection()) {
                    for (String aDb : aClusterDb.getDatabases()) {
                        // "system" is left out of the byte estimates. Its ZooKeeper id is reported
                        // by itself further down, as the last transaction of the cluster's admin
                        // data.
                        if (!"system".equals(aDb)) {
                            // The coordinator estimates the bytes between this node's last
                            // committed id and the id ZooKeeper holds for the cluster. A database
                            // this node lacks sends a fresh id from lastTx.
                            aDbSyncBytes.put(aDb, aConn.estimateSync(aDb, lastTx(aKernel, aDb), aClusterDb.getLastTransaction(aDb)));
                        }
                    }
                }
            }
            // no node type or option marks a geo replica
            HttpServerExchanges.Responses.writeJSON(theExchange, new StandbyNodeStatus(aKernel.getConfiguration().get(ClusterOptions.ZOOKEEPER_CONN_STRING),
                    aStrat.getState(), aThisNode.getNodeType() == ClusterNodeType.READ_REPLICA, false,
                    aDbSyncBytes.values().stream().mapToLong(Long::longValue).sum(), aStrat.getSyncCount(), DrasatorVersion.VERSION,
                    aStrat.getMinSyncTimeMS(), aClusterDb.getLastTransaction("system"), String.valueOf(aKernel.getLastAdminTx()), aDbSyncBytes));
        }
        catch (ClassCastException badCast) {
            HttpServerExchanges.Responses.sendBadRequest(theExchange, "This is not a standby node");
        }
    }

    /**
     * The last transaction of a local database; a database this node lacks takes a fresh id, which no log holds.
     */
    private static String lastTx(final ReplicatedKernel theKernel, final String theDb) {
        try {
            // The LAST_COMMITTED_TX option of the local database is turned into text with
            // String.valueOf.
            return String.valueOf(theKernel.getAllOptions(theDb).get(IndexOptions.LAST_COMMITTED_TX));
        }
        catch (UnknownDatabaseException aEx) {
            // A new random id is made on each call, so a missing database never reports the same
            // id twice.
            return UUID.randomUUID().toString();
        }
    }

    /**
     * Run a sync of a standby node with its cluster now, once any running sync has ended.
     *
     * @param theExchange exchange to use
     */
    @PUT
    @Path("cluster/standby/attemptSync")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Attempt a standby sync",
            description = "Run a sync of a standby node with its cluster",
            responses = {
                    @ApiResponse(responseCode = "200", description = "The sync was attempted"),
                    @ApiResponse(responseCode = "400", description = "Node is not a standby node")
            }
    )
    public void standbyAttemptSync(final HttpServerExchange theExchange) {

        final ReplicatedKernel aKernel = kernel();
        final ClusterMember aThisNode = aKernel.getMyMembership();

        try {
            // This cast is also the standby check. A failure turns into a 400 before any sync is
            // asked for.
            final StrategyStandbyNode aStrat = (StrategyStandbyNode) aThisNode.getOwningCluster().getStrategyManager().getCurrentStrategyBase();
            // a paused node skips it, as the state machine logs
            aStrat.synchronizeCheck(UUID.randomUUID());
            // The answer reports that a sync was initiated once synchronizeCheck returns. It does
            // not wait for, or report, the sync's outcome.
            sendMessage(theExchange, HttpClusterAdminMessages.OP_STANDBY_SYNC_INITIATED);
        }
        catch (ClassCastException badCast) {
            HttpServerExchanges.Responses.sendBadRequest(theExchange, "This is not a standby node");
        }
        catch (Throwable aThr) {
            LOGGER.error("Failed to sync the standby node", aThr);
            HttpServerExchanges.Responses.sendBadRequest(theExchange, aThr.getMessage());
        }
    }

    /**
     * Return a list of standby nodes
     * @param theExchange exchange to use
     */
    @Override
    @GET
    @Path("cluster/standby/registry")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "List standby nodes",
            responses = @ApiResponse(
                    responseCode = "200",
                    content = @Content(
                            mediaType = "application/json",
                            schema = @Schema(ref = "STANDBY_NODE_LIST")
                    )
            ),
            extensions = @Extension(
                    name = "x-sort-order",
                    properties = {
                            @ExtensionProperty(name = "group", value = "1"),
                            @ExtensionProperty(name = "order", value = "1")
                    }
            )
    )
    public void getStandbyNodes(final HttpServerExchange theExchange) {
        // The body only hands off to the base class. The override carries this class's path and
        // operation annotations.
        super.getStandbyNodes(theExchange);
    }

    /**
     * Tell a standby node to leave its cluster
     *
     * @param theExchange exchange to use
     **/
    @Override
    @DELETE
    @Path("cluster/standby/registry/{standbyid}")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Revoke standby access",
            description = "Instruct a standby node to leave its cluster",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Node has been instructed to leave"
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Node is not a standby node"
                    )
            },
            extensions = @Extension(
                    name = "x-sort-order",
                    properties = {
                            @ExtensionProperty(name = "group", value = "1"),
                            @ExtensionProperty(name = "order", value = "5")
                    }
            )
    )
    public void standbyRevokeAccess(final HttpServerExchange theExchange) {
        // Hands off to the base class like getStandbyNodes. The standby id is taken from the
        // exchange there, not here.
        super.standbyRevokeAccess(theExchange);
    }

    /**
     * Return the status info of the cluster
     * @param theExchange exchange
     * @throws Exception exception
     */
    @GET
    @Path("cluster/status")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Get cluster status",
            responses = @ApiResponse(
                    responseCode = "200",
                    content = @Content(
                            mediaType = "application/json",
                            schema = @Schema(ref = "CLUSTER_STATUS")
                    )
            )
    )
    public void packStatus(final HttpServerExchange theExchange) throws Exception {

        try {

            ClusterMember aThisNode = kernel().getMyMembership();
            final ClusterStatusView statusView = new ClusterStatusView();
            // Set when any member reports itself as coordinator. If none does, the request fails
            // only after every member has been queried.
            boolean aCoordFound = false;
            final ClusteredDatabase aZk = aThisNode.getOwningCluster().getDatabase();
            // Read once from ZooKeeper and given to every node's status, since read-only mode is
            // kept for the whole cluster.
            final boolean aReadOnly = aZk.isReadOnly();
            // ZooKeeper's id of each database, read once for all the members
            final Map<String, UUID> aZkTxsRead = new TreeMap<>();

            for (ClusterMember aMember : aThisNode.getOwningCluster().allMembers()) {
                // Each member's connection is closed before the next member is asked. A failure on
                // one member ends the whole request through the outer catch.
                try (PackAdminConnection aAdminCon = aMember.getAdminConnection()) {
                Map<String, Object> aNodeMetadata = aAdminCon.currentStatus(true);
                // the node's last transaction ids beside those ZooKeeper keeps, its admin transactions' under "system"
                final Map<String, UUID> aTxs = new TreeMap<>();
                final Map<String, UUID> aZkTxs = new TreeMap<>();
                aAdminCon.lastTransactions().forEach((aDb, aTx) -> {
                    // UUID.fromString throws IllegalArgumentException for an id that is not a
                    // UUID, which reaches the outer catch.
                    aTxs.put(aDb, UUID.fromString(aTx));
                    // Map.computeIfAbsent stores nothing when the function returns null, so a
                    // database missing in ZooKeeper is asked for again for each member. The
                    // member's map then maps it to null.
                    aZkTxs.put(aDb, aZkTxsRead.computeIfAbsent(aDb, theDb -> {
                        // none where ZooKeeper lacks the database's id (zk-repair sets it)
                        try {
                            return UUID.fromString(aZk.getLastTransaction(theDb));
                        }
                        catch (DrasatorException aNoTx) {
                            return null;
                        }
                    }));
                });
                // "system" is taken out of both maps, so they hold only database ids and the admin
                // ids are passed separately. Map.remove gives null when a member reported no
                // "system".
                final UUID aAdminTx = aTxs.remove("system");
                final UUID aZkSystemTx = aZkTxs.remove("system");

                // Every member is listed as FULL. Only the role differs, COORDINATOR or
                // PARTICIPANT, based on what the member reports.
                if (aMember.isCoordinator()) {
                    final ClusterNodeStatus newMember = new ClusterNodeStatus(aMember.getAddress(), aNodeMetadata, ClusterNodeType.FULL, ClusterNodeRole.COORDINATOR, aReadOnly, aAdminTx, aZkSystemTx, aTxs, aZkTxs);
                    statusView.addNode(newMember);
                    aCoordFound = true;
                }
                else {
                    final ClusterNodeStatus newMember = new ClusterNodeStatus(aMember.getAddress(), aNodeMetadata, ClusterNodeType.FULL, ClusterNodeRole.PARTICIPANT, aReadOnly, aAdminTx, aZkSystemTx, aTxs, aZkTxs);
                    statusView.addNode(newMember);
                }
                }
            }

            if (!aCoordFound) {
                // Thrown after all members were read, so a cluster with no coordinator produces no
                // status at all. The catch below logs it.
                throw new DrasatorException("No coordinator found");
            }

            // A standby node adds its own entry from its local kernel status, with no transaction
            // ids, after the member loop.
            if (aThisNode.getNodeType() == ClusterNodeType.STANDBY) {
                final Map<String, Object> aNodeMetadata = kernel().currentStatus(true);
                final ClusterNodeStatus newMember = new ClusterNodeStatus(aThisNode.getAddress(), aNodeMetadata, ClusterNodeType.STANDBY, ClusterNodeRole.STANDBY);
                statusView.addNode(newMember);
            }

            HttpServerExchanges.Responses.writeJSON(theExchange, statusView);
        }
        catch (Exception ete) {
            LOGGER.error("getting info failed", ete);
            // The exception is logged and thrown again unchanged, so the response for the failure
            // is left to whatever invokes this handler.
            throw ete;
        }
    }

    /**
     * Shutdown all nodes
     *
     * @param theExchange exchange to use
     * @throws Exception
     */
    @POST
    @Path("shutdownAll")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Shutdown all nodes",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Shutdown request received"
                    ),
                    @ApiResponse(responseCode = "405",
                            description = "Remote shutdown not supported"
                    )

            }
    )
    public void shutdownAll(final HttpServerExchange theExchange) throws Exception {

        // The permission check runs first, so a caller without DBMS_ADMIN execute rights fails
        // before the remote-shutdown option is read.
        ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "shutdown");

        ReplicatedKernel aKernel = kernel();
        final Options aConf = mKernel.get().getServerOptions();
        // When server options are absent the check is skipped and shutdown goes ahead. Otherwise
        // REMOTE_SHUTDOWN must be true.
        if(aConf != null && !(boolean) aConf.get(ServerOptions.REMOTE_SHUTDOWN)){
            LOGGER.warn("A remote shutdown was requested but this cluster will not allow it.");
            // Answers 405 with a custom reason phrase and no body. Neither the coordinator nor the
            // kernel is contacted.
            theExchange.setStatusCode(405);
            theExchange.setReasonPhrase("Remote shutdowns are not allowed on this cluster.");
            theExchange.endExchange();
            return;
        }

        try {

            boolean aIsCoordinator = aKernel.getMyMembership().isCoordinator();
            // A participant cannot shut down the cluster itself. It forwards the request through
            // the coordinator's admin connection, seen as a ClusterAdminConnection.
            if (!aIsCoordinator) {

                try (ClusterAdminConnection  aConn = aKernel.getMyMembership().getOwningCluster().getCurrentCoordinator().getAdminConnection().as(ClusterAdminConnection.class)) {
                        aConn.shutdownAll();
                }

            }
            else {
                // On the coordinator the kernel shuts down all nodes, using the hook taken from
                // the server context.
                aKernel.shutdownAll(mShutdownHook);
            }
        }
        finally {
            // Written in finally, so a 200 goes out even when forwarding or shutting down throws.
            // The exception then still leaves the handler.
            HttpServerExchanges.Responses.sendOk(theExchange);
        }

    }

    /**
     * Generate a diagnostics report for the cluster.
     *
     * @param theExchange exchange to use
     * @throws Exception
     */
    @POST
    @Path("cluster/diagnostics")
    @Produces("application/octet-stream")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Get cluster diagnostics report",
            responses = @ApiResponse(responseCode = "200",
                    description = "Cluster diagnostics report zip created"
            )
    )
    public void generateClusterDiagnosticsReport(final HttpServerExchange theExchange) throws Exception {
        // The superuser check comes before the address check, so a non-superuser fails on
        // permissions whatever address they use.
        ShiroUtils.requireSuperuser();

        // Keeps the text before the first colon and trims it, so a "host:port" value compares as
        // just the host. A value with no colon is kept whole.
        String authenticatedIP = ShiroUtils.getAuthenticatedUserIP().split(":")[0].trim();

        // This is an exact match test. The request passes when the trimmed client address equals
        // the configured DIAGNOSTICS_ALLOW_IP value; otherwise it gets 401 before the body is
        // read.
        if(!authenticatedIP.equals(kernel().getServerOptions().get(ClusterOptions.DIAGNOSTICS_ALLOW_IP))){
            String errorMsg = "This command must be run on the same host as Drasator.";
            HttpServerExchanges.Responses.sendUnauthorized(theExchange, errorMsg);
            return;
        }

        try {
            // Both headers are added before anything is written, because the response headers go
            // out with the first bytes of the body.
            HttpServerExchanges.Responses.addHeader(theExchange, Headers.TRANSFER_ENCODING, "chunked");
            HttpServerExchanges.Responses.addHeader(theExchange, Headers.CONTENT_ENCODING, "zip");
            // Undertow gives the blocking input and output streams only after startBlocking, so
            // this must come before the body is read and the file is copied.
            theExchange.startBlocking();
            ObjectMapper aObjectMapper = new ObjectMapper();
            // The request body is JSON describing the report to build, bound to DiagnosticsReport
            // by Jackson.
            DiagnosticsReport aReport = aObjectMapper.readValue(theExchange.getInputStream(), DiagnosticsReport.class);

            // The kernel returns the report file's location, which is streamed to the client in
            // chunks. The file stream is closed before the exchange ends in the finally.
            try(InputStream aInputStream = new FileInputStream(kernel().generateClusterDiagnosticsReport(aReport))) {
                ByteStreams.copy(aInputStream, theExchange.getOutputStream());
            }
            finally {
                theExchange.endExchange();
            }
        }
        catch (IOException e) {
            // IOException is wrapped so that read and copy failures leave as an unchecked
            // exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Make the cluster read only: until {@link #readOnlyStop} a commit fails on every node with
     * {@link com.selrobex.drasator.pack.replication.ReadOnlyCluster}, reads go on. The mode is kept in ZooKeeper.
     *
     * @param theExchange exchange to use
     */
    @PUT
    @Path("cluster/readonly")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Start read only mode",
            description = "Make the cluster read only: no node commits a transaction until read only mode stops",
            responses = @ApiResponse(responseCode = "200", description = "The cluster is read only")
    )
    public void readOnlyStart(final HttpServerExchange theExchange) {
        // Only a superuser may switch the mode. The check throws before ZooKeeper is touched.
        ShiroUtils.requireSuperuser();
        // The flag is written through the cluster's ClusteredDatabase, the same value packStatus
        // reports as each node's read-only state.
        kernel().getMyMembership().getOwningCluster().getDatabase().setReadOnly(true);
        sendMessage(theExchange, "The cluster is read only");
    }

    /**
     * End read only mode: the nodes commit transactions again.
     *
     * @param theExchange exchange to use
     */
    @DELETE
    @Path("cluster/readonly")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Stop read only mode",
            responses = @ApiResponse(responseCode = "200", description = "The cluster takes writes again")
    )
    public void readOnlyStop(final HttpServerExchange theExchange) {
        // Also superuser only. It clears the flag that readOnlyStart sets and answers 200 whatever
        // the previous state was.
        ShiroUtils.requireSuperuser();
        kernel().getMyMembership().getOwningCluster().getDatabase().setReadOnly(false);
        sendMessage(theExchange, "The cluster is no longer read only");
    }

    /**
     * Repair the transaction ids that ZooKeeper keeps for the cluster (one for each database, and the last admin
     * transaction under "system"), which a joining node syncs to: an id is set to the nodes' own where all the nodes
     * have the same one and ZooKeeper another or none. Writes and joins wait while it runs (the join lock).
     *
     * @param theExchange exchange to use
     * @throws Exception
     */
    @PUT
    @Path("cluster/repairZk")
    @Produces("application/json")
    @Priority(RequestPriority.ADMIN)
    @Operation(
            summary = "Repair ZooKeeper transaction ids",
            description = "Set each transaction id in ZooKeeper that differs from the one all the nodes agree on",
            responses = @ApiResponse(responseCode = "200", description = "What was repaired")
    )
    public void repairZk(final HttpServerExchange theExchange) throws Exception {
        ShiroUtils.requireSuperuser();
        final Cluster aCluster = kernel().getMyMembership().getOwningCluster();
        final ClusteredDatabase aZk = aCluster.getDatabase();
        // A fresh id names this holder of the join lock. The release in finally must present the
        // same id.
        final UUID aLockId = UUID.randomUUID();
        // Waits up to the JOIN entry of the cluster's lock timeouts, in milliseconds. If the lock
        // is not obtained, the request fails before any node or ZooKeeper is read.
        if (!aZk.joinLock().acquire(aLockId, aCluster.getClusterConfig().get(ClusterOptions.LOCK_TIMEOUTS).get(LockType.JOIN).getMillis(), TimeUnit.MILLISECONDS)) {
            throw new DrasatorException("Unable to acquire the join lock to repair ZooKeeper");
        }
        final List<String> aRepaired = Lists.newArrayList();
        final List<String> aDisagreed = Lists.newArrayList();
        try {
            final Set<ClusterMember> aMembers = aCluster.allMembers();
            // each database's last transaction id on every node
            final Map<String, List<String>> aNodeTxs = new TreeMap<>();
            for (ClusterMember aMember : aMembers) {
                try (PackAdminConnection aConn = aMember.getAdminConnection()) {
                    aConn.lastTransactions().forEach((aDb, aTx) -> aNodeTxs.computeIfAbsent(aDb, theDb -> Lists.newArrayList()).add(aTx));
                }
            }
            for (Map.Entry<String, List<String>> aEntry : aNodeTxs.entrySet()) {
                // The first member's id is the candidate. Repair needs every member to report the
                // database and every id to equal the candidate.
                final String aTx = aEntry.getValue().get(0);
                // For example, with three members, a database reported by only two is listed as
                // disagreed even when both ids match, and ZooKeeper is left alone for it.
                if (aEntry.getValue().size() != aMembers.size() || aEntry.getValue().stream().anyMatch(theTx -> !theTx.equals(aTx))) {
                    aDisagreed.add(aEntry.getKey());
                    continue;
                }
                String aZkTx;
                try {
                    aZkTx = aZk.getLastTransaction(aEntry.getKey());
                }
                catch (DrasatorException aNoTx) {
                    // A database with no id in ZooKeeper counts as null. The candidate never
                    // equals null, so that database is repaired.
                    aZkTx = null;
                }
                if (!aTx.equals(aZkTx)) {
                    LOGGER.info("Repairing the last transaction of {} in ZooKeeper: {} -> {}", aEntry.getKey(), aZkTx, aTx);
                    // Written while the join lock is held, so no node joins against a
                    // half-repaired set of ids.
                    aZk.setLastTransaction(aEntry.getKey(), aTx);
                    aRepaired.add(aEntry.getKey());
                }
            }
        }
        finally {
            // Released even when a member's connection or a ZooKeeper write fails. The exception
            // then leaves without any message being sent.
            aZk.joinLock().release(aLockId);
        }
        // For example, repairing "a" and "system" gives "Repaired the transaction ids in ZooKeeper
        // of: a, system". The disagreed line is added only when there is one.
        String aMessage = aRepaired.isEmpty()
                          ? "ZooKeeper already held the transaction ids of the nodes"
                          : "Repaired the transaction ids in ZooKeeper of: " + String.join(", ", aRepaired);
        if (!aDisagreed.isEmpty()) {
            aMessage += "\nThe nodes do not agree on the transaction ids of (not changed): " + String.join(", ", aDisagreed);
        }
        sendMessage(theExchange, aMessage);
    }

    /**
     * Answers with a JSON object whose "message" the client prints.
     */
    private static void sendMessage(final HttpServerExchange theExchange, final String theMessage) {
        // The single field "message" carries the text, so every handler using this answers in the
        // same JSON shape.
        JsonObject aJsonObject = new JsonObject();
        aJsonObject.add("message", new JsonPrimitive(theMessage));
        HttpServerExchanges.Responses.writeJSON(theExchange, aJsonObject);
    }

    /**
     * Get the info for a node
     *
     * @param theParticipant participant to check
     * @return the address of the node
     */
    private String getNodeInfo(ClusterMember theParticipant) throws Exception {
        // The node's info is just its address, as used in clusterInfo's node list and coordinator
        // field.
        return theParticipant.getAddress();
    }
}

/*
 * Serves cluster administration endpoints under the "admin" path, and only works when the server's
 * kernel is a ReplicatedKernel. The listing and status endpoints walk the local member's owning
 * cluster and put the coordinator first in the "nodes" array. The status endpoint reads the local
 * node's status from the kernel and each remote node's status over its admin connection. The
 * shutdown hook taken from the server context is used only when this node runs the cluster-wide
 * shutdown itself.
 */
package com.selrobex.drasator.pack.http;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.PackAdminConnection;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.jaxrs.Insecure;
import com.drasator.http.server.undertow.jaxrs.Priority;

import io.undertow.server.HttpServerExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("admin")
public final class ClusterHttpService extends KernelHttpService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClusterHttpService.class);
	
	/**
	 * Passed to the kernel's shutdownAll only when this node is the coordinator; forwarded
	 * shutdowns do not use it.
	 */
	private final Runnable mShutdownHook;

	public ClusterHttpService(HttpServiceLoader.ServerContext theContext) {
		super(theContext);

		// Fails construction with IllegalStateException otherwise, which guarantees the cast in
		// kernel() below cannot fail.
		Preconditions.checkState(super.kernel() instanceof ReplicatedKernel, "Cluster is not enabled");
		mShutdownHook = theContext.shutdownHook();
	}

	@Nonnull
	public String name() {
		return "Cluster Service";
	}

	/**
	 * Covariant override
	 */
	@Override
	protected ReplicatedKernel kernel() {
		return (ReplicatedKernel)super.kernel();
	}

	@GET
	@Path("cluster")
	@Produces("application/json")
	@Priority(RequestPriority.ADMIN)
	public void clusterInfo(HttpServerExchange theExchange) throws Exception {
		ClusterMember aSelf = kernel().getMyMembership();

		final List<String> aResult = Lists.newArrayList();
		// The coordinator can be null, in which case the equality check below keeps every member;
		// with members A, B, C and coordinator B the output is [B, A, C].
		ClusterMember aCoordinator = aSelf.getOwningCluster().getCurrentCoordinator();
		if (aCoordinator != null) {
			aResult.add(getNodeInfo(aCoordinator));
		}

		for (ClusterMember aNode : aSelf.getOwningCluster().allMembers()) {
			if (!Objects.equal(aCoordinator, aNode)) {
				aResult.add(getNodeInfo(aNode));
			}
		}

		JsonArray aNodesArr = new JsonArray();
		aResult.forEach((aNodeInfo) -> {
			aNodesArr.add(new JsonPrimitive(aNodeInfo));
		});

		JsonObject aJsonObject = new JsonObject();
		aJsonObject.add("nodes", aNodesArr);

		HttpServerExchanges.Responses.writeJSON(theExchange, aJsonObject);
	}

	@GET
	@Insecure
	@Path("cluster/coordinator")
	@Priority(RequestPriority.ADMIN)
	public void isCoordinator(HttpServerExchange theExchange) throws Exception {
		// Answers with a status code only and no body: 200 when healthy and coordinator, 503
		// otherwise.
		if (kernel().isHealthy() && kernel().getMyMembership().isCoordinator()) {
			theExchange.setStatusCode(200).endExchange();
		}
		else {
			theExchange.setStatusCode(503).endExchange();
		}
	}

	@GET
	@Path("cluster/status")
	@Produces("application/json")
	@Priority(RequestPriority.ADMIN)
	public void packStatus(HttpServerExchange theExchange) throws Exception {
		try {
			JsonObject aTopJsonObject = new JsonObject();

			JsonArray aNodesArr = new JsonArray();
			List<JsonObject> aNodeList = new ArrayList<>();

			ClusterMember aThisNode = kernel().getMyMembership();
			boolean aCoordFound = false;
			
			for (ClusterMember aMember : aThisNode.getOwningCluster().allMembers()) {
				Map<String, Object> aNodeMetadata;
				// The local member is recognised by address equality, so its status comes from the
				// kernel instead of an admin connection.
				if (aMember.getAddress().equals(aThisNode.getAddress())) {
					// local
					aNodeMetadata = kernel().currentStatus(true);
				}
				else {
					// remote
					PackAdminConnection aAdminCon = aMember.getAdminConnection();
					aNodeMetadata = aAdminCon.currentStatus(true);
				}

				JsonElement aJsonMetadata = JSON.GSON.toJsonTree(aNodeMetadata);

				JsonObject aEntryJsonObject = new JsonObject();
				aEntryJsonObject.add("address", new JsonPrimitive(aMember.getAddress()));
				aEntryJsonObject.add("metadata", aJsonMetadata);
				
				if (aMember.isCoordinator()) {
					// coordinator is put in front of the array
					aNodeList.add(0, aEntryJsonObject);
					aCoordFound = true;
				}
				else {
					aNodeList.add(aEntryJsonObject);
				}
			}
			
			// A cluster without a coordinator fails the whole request, so no partial JSON is
			// written.
			if (!aCoordFound) {
				throw new DrasatorException("No coordinator found");
			}
			
			aNodeList.forEach((node) -> {
				aNodesArr.add(node);
			});
			
			aTopJsonObject.add("nodes", aNodesArr);

			HttpServerExchanges.Responses.writeJSON(theExchange, aTopJsonObject);
		}
		catch (Exception ete) {
			// Logged here, then rethrown so the server still handles the failure.
			LOGGER.error("getting info failed", ete);
			throw ete;
		}
	}
	
	@POST
	@Path("shutdownAll")
	@Priority(RequestPriority.ADMIN)
	public void shutdownAll(HttpServerExchange theExchange) throws Exception {
		ReplicatedKernel aKernel = kernel();

		try {
			if (aKernel.getMyMembership().isCoordinator()) {
				aKernel.shutdownAll(mShutdownHook);
			}
			else {
				// A non-coordinator forwards the request to the current coordinator's admin
				// connection, which the try-with-resources block closes afterwards.
				try (ClusterAdminConnection aConn = (ClusterAdminConnection) aKernel.getMyMembership().getOwningCluster().getCurrentCoordinator().getAdminConnection().as(ClusterAdminConnection.class)) {
					aConn.shutdownAll();
				}
			}
		}
		finally {
			// send 200
			HttpServerExchanges.Responses.sendOk(theExchange);
		}
	}

	/**
	 * A node is described only by its address.
	 */
	private String getNodeInfo(ClusterMember theParticipant) throws Exception {
		return theParticipant.getAddress();
	}
}

/*
 * Answers plain HTTP GET info queries to the controller outside the Gateway Network. Each request
 * first reads the stored WSChannelSettings and refuses with 403 if SSL is required but the request
 * is not secure, or if the security policy is anything but Unrestricted. The "method" parameter
 * then selects one handler, and each handler writes a body of the form "<method>=<value>". The
 * values are the gateway's system name, comma-terminated encoded server ids, or a JSON array of
 * inactive agent names. Write failures inside the handlers are logged rather than thrown.
 */
package com.garvozo.eam.gateway.module.controller.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.services.InfoService;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.ConnectionSecurityPolicy;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.WSChannelSettings;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

import simpleorm.dataset.SQuery;

/**
 * The servlet used on the controller to respond to HTTP info requests.
 * <p>
 * These HTTP responses are NOT part of the standard Gateway Networking requests.
 */
public class EAMInfoServlet extends HttpServlet {
    public static final String SERVLET_URL = "%s://%s:%d/system/eaminfo?method=%s";
    public static final String METHOD_PARAM = "method";
    public static final String GET_GATEWAY_NAME = "getGatewayName";
    public static final String GET_EAM_CONTROLLERS = "getEAMControllers";
    public static final String GET_REMOTE_SERVERS = "getRemoteServers";
    public static final String GET_INACTIVE_AGENTS = "getInactiveAgents";
    public static final String GET_APPROVAL_STATUS = "getApprovalStatus";
    public static final String SERVER_NAME_PARAM = "server";
    private final LoggerEx logger = LoggerEx.newBuilder().build("EAM.Servlet.ControllerInfoServlet");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The settings are queried on every request, so changes to the channel settings apply to
        // the next request.
        WSChannelSettings settings = EAMGatewayHook.getInstance()
                .getContext()
                .getPersistenceInterface()
                .queryOne(new SQuery<>(WSChannelSettings.META));

        boolean isSecure = req.isSecure();

        // SSL is checked before the policy, so a non-secure request to an SSL-only controller gets
        // the SSL message even when the policy would also refuse it.
        if(settings.requireSSL() && !isSecure) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "This controller will only accept SSL connections from remote machines");
            return;
        }

        ConnectionSecurityPolicy policy = settings.getEnum(WSChannelSettings.SecurityPolicy);

        // Only an Unrestricted policy is answered, because these callers arrive as unknown
        // connections; any other policy value gets 403.
        if(!ConnectionSecurityPolicy.Unrestricted.equals(policy)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "This controller's Gateway Network connection security policy is not allowing unknown connections");
            return;
        }

        String reqMethod = req.getParameter(METHOD_PARAM);

        // A missing method gives 400, and an unrecognised method value gives 400 naming that
        // value.
        if(reqMethod == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No request method specified");
        } else {
            switch(reqMethod) {
                case GET_GATEWAY_NAME:
                    getGatewayName(req, resp);
                    break;
                case GET_REMOTE_SERVERS:
                    getRemoteServers(req, resp);
                    break;
                case GET_EAM_CONTROLLERS:
                    getKnownControllers(req, resp);
                    break;
                case GET_INACTIVE_AGENTS:
                    getInactiveAgents(req, resp);
                    break;
                default:
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Request method %s not found", reqMethod));
                    break;
            }
        }
    }

    /**
     * Writes for example "getGatewayName=Plant1", using the system name from the system properties
     * record.
     */
    private void getGatewayName(HttpServletRequest req, HttpServletResponse resp) {
        SystemPropertiesRecord sysProps = EAMGatewayHook.getInstance().getContext().getSystemProperties();
        String systemName = sysProps.getSystemName();
        PrintWriter writer = null;
        try {
            writer = resp.getWriter();
            String rspMsg = GET_GATEWAY_NAME + "=" + systemName;
            if(logger.isDebugEnabled()) logger.debug(String.format("Sending %s response:'%s'", GET_GATEWAY_NAME, rspMsg));
            writer.write(rspMsg);
        } catch(IOException e) {
            logger.error("IOException while writing gateway name to response", e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    @Deprecated
    private void getKnownControllers(HttpServletRequest req, HttpServletResponse resp) {
        // Holds at most one entry: this gateway's own address, and only when controller settings
        // are present.
        List<ServerId> controllers = new ArrayList<>();
        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();

        if(EAMGatewayHook.getInstance().getControllerSettings().isPresent()) {
            controllers.add(gm.getServerAddress());
        }

        StringBuffer buffer = new StringBuffer();
        // Each id is followed by a comma, so one controller gives "getEAMControllers=<id>," and no
        // controller settings give "getEAMControllers=".
        controllers.forEach(controller -> buffer.append(controller.toEncodedString() + ","));

        PrintWriter writer = null;
        try {
            writer = resp.getWriter();
            String rspMsg = GET_EAM_CONTROLLERS + "=" + buffer.toString();
            if(logger.isDebugEnabled()) logger.debug(String.format("Sending %s response:'%s'", GET_EAM_CONTROLLERS, rspMsg));
            writer.write(rspMsg);
        } catch(IOException e) {
            logger.error("IOException while writing controller names to response", e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    private void getRemoteServers(HttpServletRequest req, HttpServletResponse resp) {
        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
        List<ServerId> allServers = gm.getKnownServers();
        List<ServerId> runningServers = new ArrayList<>();
        // The local gateway is listed first without any state check; after it come only the known
        // servers whose state is Connected.
        runningServers.add(gm.getServerAddress());
        for(ServerId server : allServers) {
            if(ServerState.Connected.equals(gm.getServer(server).getState())) runningServers.add(server);
        }

        StringBuffer buffer = new StringBuffer();
        // The same comma-after-each encoding as the controllers list, so a lone local gateway
        // still yields one trailing comma.
        runningServers.forEach(theServer -> buffer.append(theServer.toEncodedString() + ","));

        PrintWriter writer = null;
        try {
            writer = resp.getWriter();
            String rspMsg = GET_REMOTE_SERVERS + "=" + buffer.toString();
            if(logger.isDebugEnabled()) logger.debug(String.format("Sending %s response:'%s'", GET_REMOTE_SERVERS, rspMsg));
            writer.write(rspMsg);
        } catch(IOException e) {
            logger.error("IOException while writing remote servers to response", e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Only sendError can throw IOException out of this method; failures while writing the body are
     * caught and logged below.
     */
    private void getInactiveAgents(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String serverName = req.getParameter(SERVER_NAME_PARAM);
        if(serverName == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "server parameter was not specified");
        } else {
            GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
            List<ServerId> inactiveAgents = new ArrayList<>();
                        
            // A name matching the local server is answered from the local install-type hook, which
            // this branch casts to ControllerHook, so it expects this gateway to run as a
            // controller.
            if(gm.getServerAddress().getServerName().equals(serverName)) {
                inactiveAgents = ((ControllerHook) EAMGatewayHook.getInstance().getInstallTypeHook()).getInactiveAgents();
            } else {
                // Another server was named: ask it through its Gateway Network info service.
                inactiveAgents = gm.getServiceManager()
                        .getService(ServerId.fromString(serverName), InfoService.class)
                        .get().getInactiveAgents();
            }

            // Only the server names are sent: two inactive agents give
            // getInactiveAgents=["A","B"], and none give getInactiveAgents=[].
            List<String> inactiveNames = inactiveAgents.stream().map(s -> s.getServerName()).collect(Collectors.toList());
            JSONArray agentsJson = new JSONArray(inactiveNames);
            PrintWriter writer = null;
            try {
                writer = resp.getWriter();
                String rspMsg = GET_INACTIVE_AGENTS + "=" + agentsJson.toString();
                if(logger.isDebugEnabled()) logger.debug(String.format("Sending %s response:'%s'", GET_INACTIVE_AGENTS, rspMsg));
                writer.write(rspMsg);
            } catch(IOException e) {
                logger.error("IOException while writing inactive agents to response", e);
            } finally {
                IOUtils.closeQuietly(writer);
            }
        }
    }

}

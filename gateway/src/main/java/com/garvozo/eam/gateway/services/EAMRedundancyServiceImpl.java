/*
 * Forces a failover in a redundant gateway pair through the context's RedundancyManager. It checks
 * the peer connection status and, if the peer can take over, requests that the peer become Active.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;

import org.apache.log4j.LogManager;

public class EAMRedundancyServiceImpl implements EAMRedundancyService
{
    /** The logger. */
    private static final LoggerEx logger = new LoggerEx(LogManager.getLogger("EAM.Services.RedundancyService"));

    private GatewayContext context;

    public EAMRedundancyServiceImpl(GatewayContext context)
    {
        this.context = context;
    }

    @Override
    public String forceFailover()
    {
        RedundancyManager rm = context.getRedundancyManager();
        PeerStatus peerStatus = rm.getPeerConnectionStatus();
        // Refuses when the peer is disconnected or its project state is Incompatible. Only a
        // connected peer with compatible projects passes.
        if (!peerStatus.isConnected() || ProjectState.Incompatible == peerStatus.getProjectState())
        {
            logger.error("Cannot transfer responsibility, peer node is not a transferable state");
            // Fills in FAIL_FORMATTED, giving "FAIL: peer node is not transferable state".
            return String.format(FAIL_FORMATTED, "peer node is not transferable state");
        }

        // Only a request is sent. SUCCESS means the request was issued, not that the peer has
        // already become Active.
        rm.requestPeerActivityLevel(ActivityLevel.Active);
        logger.info("Sent request to transfer responsibility to peer node");
        return SUCCESS;
    }
}

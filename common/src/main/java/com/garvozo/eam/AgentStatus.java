/*
 * Serializable read-only view of one agent's group, events, last contact and connection.
 */
package com.garvozo.eam;

import java.io.Serializable;
import java.util.Date;

public interface AgentStatus extends Serializable {

    String getAgentId();

    String getGroupId();

    int getActiveEventCount();

    Date getLastCommTime();

    boolean isConnected();
}

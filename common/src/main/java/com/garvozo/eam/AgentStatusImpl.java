/*
 * Serializable AgentStatus that keeps the agent id and group id given at construction and returns
 * them from the matching getters.
 */
package com.garvozo.eam;

import java.util.Date;

public class AgentStatusImpl implements AgentStatus {
    /**
     * No setters exist, so these ids are fixed once constructed.
     */
    private String agentId;
    private String groupId;
    private int activeEventCount;
    private Date lastCommTime;
    private boolean connected;

    /**
     * Neither id is validated, so either may be null.
     */
    public AgentStatusImpl(String agentId, String groupId){
        this.agentId = agentId;
        this.groupId=groupId;
    }

    @Override
    public String getAgentId() {
        return this.agentId;
    }

    @Override
    public String getGroupId() {
        return this.groupId;
    }

    @Override
    public int getActiveEventCount() {
        return 0;
    }

    @Override
    public Date getLastCommTime() {
        return null;
    }

    @Override
    public boolean isConnected() {
        return false;
    }
}

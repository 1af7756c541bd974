/*
 * Serializable record of one agent's server id, name, group, platform version and edition. The
 * class has no setters, so the nested Builder fills the private fields directly. Getters read the
 * fields back, and toString prints all five.
 */
package com.garvozo.eam;

import com.garvozo.ignition.common.model.Version;

import java.io.Serializable;

/**
 * A simple POJO of agent information
 */
public class BasicAgentInfo implements Serializable {
    /**
     * A fixed id keeps earlier serialized forms readable while the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String serverId;
    private String name;
    private String agentGroup;
    private Version platformVersion;
    private String platformEdition;

    public String getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public String getAgentGroup() {
        return agentGroup;
    }

    public Version getPlatformVersion() {
        return platformVersion;
    }

    public String getPlatformEdition() {
        return platformEdition;
    }

    @Override
    public String toString() {
        return "BasicAgentInfo{" +
                "serverId='" + serverId + '\'' +
                ", name='" + name + '\'' +
                ", agentGroup='" + agentGroup + '\'' +
                ", platformVersion=" + platformVersion +
                ", platformEdition='" + platformEdition + '\'' +
                '}';
    }

    /**
     * Each call returns a new Builder holding its own empty BasicAgentInfo.
     */
    public static Builder getBuilder(){
        return new Builder();
    }

    /**
     * A very basic builder for fluent creation of BasicAgentInfo objects.
     */
    public static class Builder {
        /**
         * Every setter writes into this single instance, and any field never set stays null.
         */
        BasicAgentInfo agentInfo = new BasicAgentInfo();

        public Builder setServerId(String serverId) {
            agentInfo.serverId = serverId;
            return this;
        }
        public Builder setName(String name) {
            agentInfo.name = name;
            return this;
        }
        public Builder setAgentGroup(String agentGroup) {
            agentInfo.agentGroup = agentGroup;
            return this;
        }
        public Builder setPlatformVersion(Version platformVersion) {
            agentInfo.platformVersion = platformVersion;
            return this;
        }
        public Builder setPlatformEdition(String platformEdition) {
            agentInfo.platformEdition = platformEdition;
            return this;
        }
        /**
         * Returns the same object on each call, so a setter called after build changes the
         * BasicAgentInfo already returned. Use a new Builder for each agent.
         */
        public BasicAgentInfo build(){
            return agentInfo;
        }
    }

}

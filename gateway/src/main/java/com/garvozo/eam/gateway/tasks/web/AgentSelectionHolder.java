/*
 * Get and set the agent and group id lists chosen as task targets.
 */
package com.garvozo.eam.gateway.tasks.web;

import java.util.List;

public interface AgentSelectionHolder {
	public List<Long> getAgents();

	public void setAgents(List<Long> agents);

	public List<Long> getGroups();

	public void setGroups(List<Long> groups);
}

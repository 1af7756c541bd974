/*
 * Four states combining connection and approval, with one predicate reading each half.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

public enum AgentConnectionState
{
	NotConnected_Unapproved,
	NotConnected_Approved,
	Connected_Unapproved,
	Connected_Approved;

	public boolean isApproved()
	{
		return this == NotConnected_Approved || this == Connected_Approved;
	}

	public boolean isConnected()
	{
		return this == Connected_Approved || this == Connected_Unapproved;
	}
}

package com.garvozo.eam.gateway.intents;

/**
 * A functional interface  used as a callback method that takes in no arguments and returns no arguments.
 * 
 *
 */
@FunctionalInterface
public interface VoidHandler {
	/**
	 * Called once per received AgentSystemInfoRequest. It takes no arguments and returns nothing.
	 */
	void accept();
}

package com.garvozo.eam.gateway.metrics;

import com.garvozo.eam.gateway.events.EventId;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.io.Serializable;

/**
 * Defines a quantity value that is read from a machine at an interval.<br/>
 * It is up to the agent to know how to read the value and report it to the EAM controller.
 * 
 *
 */
public class AgentMetric implements Serializable{
	String id;
	String displayName;
	String category;
	DataTypeClass type;
	
	/**
	 * Defaults for an ad hoc metric: the id doubles as the display name, the category is empty and
	 * the type is Float.
	 */
	public AgentMetric(String id) {
		this.id = id;
		this.displayName = id;
		category = "";
		type = DataTypeClass.Float;
	}
	
	public AgentMetric(String id, String displayName, String category, DataTypeClass dType) {
		this.id = id;
		this.displayName = displayName;
		this.category = category;
		this.type = dType;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getCategory() {
		return category;
	}
	
	public DataTypeClass getType() {
		return type;
	}
	
	
	/**
	 * A new EventId is built on every call. For example, id "cpu" gives ("metric", "cpu").
	 */
	public EventId getEventId() {
		return new EventId("metric", id);
	}
	
	
}

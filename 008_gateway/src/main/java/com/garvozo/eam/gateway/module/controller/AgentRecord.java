/*
 * Maps the stored remote agent table. Each row holds the agent's server id as a unique encoded
 * name, an approval flag, and an optional group stored in the GroupId column behind the Group
 * reference. Callers read and write the server id through ServerId conversion. The group can be
 * read either as a full record through the reference or as just its name, looked up by id.
 */
package com.garvozo.eam.gateway.module.controller;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.util.CharValidator;
import com.garvozo.metro.api.ServerId;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SQueryMode;

public class AgentRecord extends PersistentRecord {

    public static final RecordMeta<AgentRecord> META = new RecordMeta<>(AgentRecord.class, "RemoteAgent");
    
    public static final IdentityField Id = new IdentityField(META);
    
    public static final LongField GroupId = new LongField(META, "GroupId");
        
    /**
     * The reference is backed by the GroupId column, so setGroup and getGroupId act on the same
     * stored value.
     */
    public static final ReferenceField<AgentGroupRecord> Group = new ReferenceField(META, AgentGroupRecord.META, "Group", GroupId);
    
    /**
     * Holds the ServerId in encoded string form, and the unique flag allows only one agent row per
     * server.
     */
    public static final StringField ServerNameField = new StringField(META, "Name", SFieldFlags.SMANDATORY)
    	.setUnique(true)
    	.addValidator(CharValidator.STRICT);
    
    public static final BooleanField Approved = new BooleanField(META, "Approved");

    @Override
    public RecordMeta<AgentRecord> getMeta() {
        return META;
    }
    
    public Long getId() {
        return getLong(Id);
    }

    public ServerId getServerId() {
        return ServerId.fromString(getString(ServerNameField));
    }

    public void setServerId(ServerId value) {
        // Stores the encoded form so that getServerId can parse it back with ServerId.fromString.
        setString(ServerNameField, value.toEncodedString());
    }
    
    public AgentGroupRecord getGroup() {
    	// Fetches the referenced group in read-only query mode.
    	return findReference(Group, SQueryMode.SREAD_ONLY);
	}
    
    // Looks up the group's name by its id rather than resolving the
    // reference through getGroup
    public String getGroupName() {
    	String groupName = null;
    	Object ref = getRawArrayValue(GroupId);
    	// When no group id is stored the method returns null, and it also returns null when no
    	// group row has that id.
    	if (ref != null) {
    		Long groupId = (Long) ref;
    		PersistenceInterface persistenceInterface = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();
    		AgentGroupRecord group = (AgentGroupRecord) persistenceInterface.find(AgentGroupRecord.META, groupId);
    		if (group != null) 
    			groupName = group.getName();
    	}
    	return groupName;
	}
    
    public void setGroup(AgentGroupRecord record) {
    	setReference(Group, record);
	}
    
    public Long getGroupId() {
        return getLong(GroupId);
    }
    
    public boolean isApproved() {
    	return getBoolean(Approved);
    }
    
    public void setApproved(boolean isApproved) {
    	setBoolean(Approved, isApproved);
    }

	/**
	 * Derives the name from the parsed server id rather than from a separate column.
	 */
	public String getGatewayName() {
		return this.getServerId().toDescriptiveString();
	}
}

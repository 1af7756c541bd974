/*
 * Persistent record for the RemoteAgent table, describing a remote agent by its encoded server id,
 * an approval flag and an optional group. The group is modelled twice: GroupId holds the raw key,
 * and Group is a reference field built on top of it, so setGroup writes the key that getGroupId
 * and getGroupName later read. getServerId and getGatewayName decode the Name column back into a
 * ServerId, so the stored string has to come from setServerId's toEncodedString.
 */
package com.garvozo.eam.gateway.module.controller;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.metro.api.ServerId;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SQueryMode;

public class AgentRecord extends PersistentRecord {

    public static final RecordMeta<AgentRecord> META = new RecordMeta<>(AgentRecord.class, "RemoteAgent");

    public static final IdentityField Id = new IdentityField(META);

    public static final ReferenceField<AgentGroupRecord> Group;

    public static final LongField GroupId = new LongField(META, "GroupId");

    static {
        // Group is assigned in this static block, after GroupId has been initialised above,
        // because the reference field is built on the GroupId column object.
        Group = new ReferenceField<>(META, AgentGroupRecord.META, "Group", GroupId);
    }

    // Holds the agent's encoded server id.
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY).setUnique(true);
    /**
     * This is the same field object as Name, not a second column.
     */
    public static final StringField ServerId_2 = Name;
    public static final BooleanField Approved = new BooleanField(META, "Approved");

    @Override
    public RecordMeta<AgentRecord> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    public ServerId getServerId() {
        return ServerId.fromString(getString(Name));
    }

    public void setServerId(ServerId value) {
        setString(Name, value.toEncodedString());
    }

    public AgentGroupRecord getGroup() {
        return findReference(Group, SQueryMode.SREAD_ONLY);
    }

    public String getGroupName(){
        String groupName = null;
        // This reads the stored key directly instead of following the reference, then looks the
        // group up through the gateway's persistence interface. The result is null when no key is
        // stored or when no group row has that id.
        Object ref = getRawArrayValue(GroupId);
        if(ref!=null){
            Long groupId = (Long)ref;
            AgentGroupRecord group = EAMGatewayHook.getInstance()
                    .getContext().getPersistenceInterface().find(AgentGroupRecord.META, groupId);
            if(group!=null)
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

    public String getGatewayName() {
        return getServerId().toDescriptiveString();
    }
}

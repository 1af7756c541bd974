/*
 * Persistent record type for the AgentGroup table, with an identity key and a name column that is
 * mandatory, unique and descriptive. Static field descriptors are bound to META, and the instance
 * getters and setters read and write through them. getDefaultGroup finds a single row by comparing
 * Name with DEFAULT_GROUP.
 */
package com.garvozo.eam.gateway.module.controller;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SQuery;

public class AgentGroupRecord extends PersistentRecord {
    public static final String DEFAULT_GROUP = "Default Group";

    public static final RecordMeta<AgentGroupRecord> META = new RecordMeta<>(AgentGroupRecord.class, "AgentGroup");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * The unique flag stops two groups from sharing a name, which is what lets getDefaultGroup
     * match at most one row.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);

    @Override
    public RecordMeta<AgentGroupRecord> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public void setName(String name) {
        setString(Name, name);
    }

    public static AgentGroupRecord getDefaultGroup(PersistenceSession session) {
        return session.queryOne(new SQuery<>(META).eq(Name, DEFAULT_GROUP));
    }
}

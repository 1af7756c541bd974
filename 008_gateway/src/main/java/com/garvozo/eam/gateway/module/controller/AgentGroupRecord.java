/*
 * Defines the stored agent group table, where each row has a generated identity and a name that is
 * mandatory, unique and checked by a character validator. The static getDefaultGroup looks up the
 * row whose name equals DEFAULT_GROUP.
 */
package com.garvozo.eam.gateway.module.controller;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SQuery;

public class AgentGroupRecord extends PersistentRecord {
	
	/**
	 * getDefaultGroup searches for this name; because Name is unique, at most one row can match
	 * it.
	 */
	public static final String DEFAULT_GROUP = "Default Group";
	
    public static final RecordMeta<AgentGroupRecord> META = new RecordMeta<>(AgentGroupRecord.class, "AgentGroup");
    
    public static final IdentityField Id = new IdentityField(META);
    
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
    	.setUnique(true)
    	.addValidator(new CharValidator());        
    
    /**
     * Puts only the Name field under the record's main category.
     */
    static final Category Main = new Category("DatasourceRecord.Category.Main", 10)
        .include(Name);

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
		// Builds an equality query on Name, and queryOne then returns the matching row; the unique
		// constraint on Name keeps the match from being ambiguous.
		SQuery<AgentGroupRecord> query = new SQuery<AgentGroupRecord>(META).eq(Name, DEFAULT_GROUP);
		return session.queryOne(query);
	}
}

/*
 * Persistent record in the local EamLicense table that holds a license key and an optional link to
 * an agent row. The key's shape decides the license kind: isLicenseLeased tests the key against
 * the four-by-four pattern, and the hardware pattern takes three-by-three keys. The agent link is
 * a nullable AgentId column wrapped by a reference field. The getAgentServerId methods and
 * agentExists resolve that link by looking the AgentRecord up, either through the gateway
 * persistence interface or through a supplied session.
 */
package com.garvozo.eam.gateway.module.controller.web.licensing;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.metro.api.ServerId;

import java.util.Optional;
import java.util.regex.Pattern;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class LicenseRecord extends PersistentRecord {
    /**
     * Two groups of exactly three word characters, optionally joined by one hyphen: "ABC-123" and
     * "ABC123" match, "ABCD-1234" does not.
     */
    public static final String HARDWARE_CDKEY_EXPR = "^\\w{3}-?\\w{3}+$";
    public static final Pattern HARDWARE_CDKEY_pattern = Pattern.compile(HARDWARE_CDKEY_EXPR);
    /**
     * Same shape with groups of four, so "ABCD-1234" and "ABCD1234" match while a three-by-three
     * key such as "ABC-123" fails.
     */
    public static final String LEASED_CDKEY_EXPR = "^\\w{4}-?\\w{4}+$";
    public static final Pattern LEASED_CDKEY_pattern = Pattern.compile(LEASED_CDKEY_EXPR);
    /**
     * Alias of the hardware pattern, not a pattern that also accepts leased keys.
     */
    public static final Pattern CDKEY_pattern = HARDWARE_CDKEY_pattern;
    public static final RecordMeta<LicenseRecord> META = new RecordMeta<>(LicenseRecord.class, "EamLicense");
    /**
     * Declared after META because it needs META already built, and static fields initialize in
     * text order.
     */
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField LicenseKey;
    public static final LongField AgentId;
    public static final ReferenceField<AgentRecord> AgentRef;

    static {
        LicenseKey = new StringField(META, "LicenseKey", new SFieldFlags[]{SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE});
        AgentId = new LongField(META, "AgentId", new SFieldFlags[0]);
        // Built after AgentId because it is defined over that column; AgentId carries no mandatory
        // flag, so a license row can exist with no agent.
        AgentRef = new ReferenceField<>(META, AgentRecord.META, "Agent", new SFieldScalar[]{AgentId});
    }

    public LicenseRecord() {
    }

    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getId() {
        return getLong(Id);
    }

    public void
    setLicenseKey(String licenseKey) {
        setString(LicenseKey, licenseKey);
    }

    public String getLicenseKey() {
        return getString(LicenseKey);
    }

    public void setAgentId(long agentId) {
        setLong(AgentId, agentId);
    }

    public void clearAgentId() {
        setEmpty(AgentId);
    }

    public boolean isLicenseLeased() {
        String cdKey = getString(LicenseKey);
        return LEASED_CDKEY_pattern.matcher(cdKey).find();
    }

    public Optional<Long> getAgentId() {
        // A null raw column value gives an empty Optional rather than a default number.
        Object ref = getRawArrayValue(AgentId);
        return Optional.ofNullable((Long) ref);
    }

    /**
     * Returns null both when no agent id is stored and when the id points at no AgentRecord row.
     */
    public ServerId getAgentServerId() {
        Object ref = getRawArrayValue(AgentId);
        if (ref != null) {
            Long agentId = (Long) ref;
            AgentRecord agent = EAMGatewayHook.getInstance().getContext().getPersistenceInterface()
                    .find(AgentRecord.META, agentId);
            if (agent != null) {
                return agent.getServerId();
            }
        }
        return null;
    }


    /**
     * Same lookup and null results, but read through the caller's session instead of the
     * gateway-wide persistence interface.
     */
    public ServerId getAgentServerId(PersistenceSession session) {
        Object ref = getRawArrayValue(AgentId);
        if (ref != null) {
            Long agentId = (Long) ref;
            AgentRecord agent = session.find(AgentRecord.META, agentId);
            if (agent != null) {
                return agent.getServerId();
            }
        }
        return null;
    }


    public boolean agentExists() {
        Object ref = getRawArrayValue(AgentId);
        if (ref != null) {
            AgentRecord agent = EAMGatewayHook.getInstance().getContext().getPersistenceInterface()
                    .find(AgentRecord.META, (Long) ref);
            return agent != null;
        } else {
            return false;
        }
    }

}

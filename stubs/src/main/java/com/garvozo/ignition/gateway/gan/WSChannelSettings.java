// Stand-in for the platform's gateway network (websocket channel) settings record: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

public class WSChannelSettings extends PersistentRecord {
    public static final RecordMeta<WSChannelSettings> META = new RecordMeta<>(WSChannelSettings.class, "WSCHANNELSETTINGS");
    public static final IdentityField Id = new IdentityField(META);
    public static final BooleanField RequireSSL = new BooleanField(META, "RequireSSL");
    public static final EnumField<ConnectionSecurityPolicy> SecurityPolicy =
            new EnumField<>(META, "SecurityPolicy", ConnectionSecurityPolicy.class);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public boolean requireSSL() {
        return getBoolean(RequireSSL);
    }
}

// Stand-in for the platform's security properties of remote tag providers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.sqltags.distributed.server;

import java.util.List;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * The zone policy's default access to this gateway's tag providers; a policy property named
 * "provaccess:&lt;provider&gt;" overrides it per provider. Local stand-in gateways allow editing by default.
 */
public class TagProviderSecurityDescFactory implements SecuredEntity.ConfigPropDescriptionFactory {
    public static final BasicDescriptiveProperty<TagAccessMode> DEFAULT_ACCESS = new BasicDescriptiveProperty<>(
        "defaultAccess", "tags.security.defaultAccess", "tags", "tags.security.defaultAccess.desc",
        TagAccessMode.class, TagAccessMode.ReadWriteEdit);

    @Override
    public List<DescriptiveProperty<?>> getProperties(GatewayContext context) {
        return List.of(DEFAULT_ACCESS);
    }
}

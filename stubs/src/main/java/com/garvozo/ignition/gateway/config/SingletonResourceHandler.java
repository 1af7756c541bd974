// Stand-in for the platform's handler of a singleton resource type: the stored config or the meta's default, with change callbacks. Written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import java.util.function.Consumer;

import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class SingletonResourceHandler<T> {
    private final ConfigurationManager configurationManager;
    private final ResourceTypeMeta<T> meta;
    private final ResourcePath path;
    private final ConfigurationManager.ResourceListener listener = (o, n) -> onResourceUpdated(getResource());
    private Consumer<T> onChange;

    public SingletonResourceHandler(GatewayContext context, ResourceTypeMeta<T> meta) {
        this(context.getConfigurationManager(), meta);
    }

    private SingletonResourceHandler(ConfigurationManager configurationManager, ResourceTypeMeta<T> meta) {
        this.configurationManager = configurationManager;
        this.meta = meta;
        this.path = meta.getResourceType().subPath("");
    }

    public static <T> Builder<T> newBuilder(ResourceTypeMeta<T> meta) {
        return new Builder<>(meta);
    }

    public void startup() {
        configurationManager.addResourceListener(meta.getResourceType(), listener);
    }

    public void shutdown() {
        configurationManager.removeResourceListener(meta.getResourceType(), listener);
    }

    /** The stored config, or the meta's default when none is stored. */
    public T getResource() {
        return configurationManager.getResource(path).map(r -> meta.getCodec().decode(r)).orElse(meta.getDefaultConfig());
    }

    public void updateResource(T config) throws PushException {
        Resource existing = configurationManager.getResource(path).orElse(null);
        if (existing == null) {
            configurationManager.create(NamedResourceHandler.encode(meta, config, null, Resource.newBuilder()
                .setResourceCollectionName(NamedResourceHandler.COLLECTION).setResourcePath(path)));
        } else {
            configurationManager.modify(NamedResourceHandler.encode(meta, config, null, existing.toBuilder()));
        }
    }

    /** Called with the current config after every change of the resource. */
    protected void onResourceUpdated(T resource) {
        if (onChange != null) {
            onChange.accept(resource);
        }
    }

    public static final class Builder<T> {
        private final ResourceTypeMeta<T> meta;
        private ConfigurationManager configurationManager;
        private Consumer<T> onChange;

        private Builder(ResourceTypeMeta<T> meta) {
            this.meta = meta;
        }

        public Builder<T> configurationManager(ConfigurationManager configurationManager) {
            this.configurationManager = configurationManager;
            return this;
        }

        public Builder<T> onChange(Consumer<T> onChange) {
            this.onChange = onChange;
            return this;
        }

        public SingletonResourceHandler<T> build() {
            SingletonResourceHandler<T> h = new SingletonResourceHandler<>(configurationManager, meta);
            h.onChange = onChange;
            return h;
        }
    }
}

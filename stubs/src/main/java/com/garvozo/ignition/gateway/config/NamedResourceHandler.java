// Stand-in for the platform's handler of a named resource type: decodes the type's resources and passes their changes on. Written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class NamedResourceHandler<T> {
    static final String COLLECTION = "core";

    protected final LoggerEx logger;
    private final ConfigurationManager configurationManager;
    private final ResourceTypeMeta<T> meta;
    private final ConfigurationManager.ResourceListener listener = this::resourceChanged;
    private Predicate<DecodedResource<T>> filter = r -> true;
    private Consumer<DecodedResource<T>> added;
    private Consumer<ModifiedResource<T>> updated;
    private Consumer<DecodedResource<T>> removed;

    public NamedResourceHandler(GatewayContext context, ResourceTypeMeta<T> meta) {
        this(context.getConfigurationManager(), meta);
    }

    private NamedResourceHandler(ConfigurationManager configurationManager, ResourceTypeMeta<T> meta) {
        this.configurationManager = configurationManager;
        this.meta = meta;
        this.logger = LoggerEx.newBuilder().build("ResourceHandler." + meta.getResourceType().typeId());
    }

    public static <T> Builder<T> newBuilder(ResourceTypeMeta<T> meta) {
        return new Builder<>(meta);
    }

    public void startup() {
        configurationManager.addResourceListener(meta.getResourceType(), listener);
        onInitialResources(getResources());
    }

    public void shutdown() {
        configurationManager.removeResourceListener(meta.getResourceType(), listener);
    }

    public List<DecodedResource<T>> getResources() {
        return configurationManager.getResources(meta.getResourceType()).stream()
            .map(this::decode).filter(Objects::nonNull).toList();
    }

    public Optional<DecodedResource<T>> findResource(String name) {
        return configurationManager.getResource(meta.getResourceType().subPath(name)).map(this::decode);
    }

    public void create(String name, T config) throws PushException {
        create(name, config, null);
    }

    public void create(String name, T config, String actor) throws PushException {
        ResourceBuilder b = Resource.newBuilder()
            .setResourceCollectionName(COLLECTION)
            .setResourcePath(meta.getResourceType().subPath(name))
            .putAttribute("enabled", true);
        configurationManager.create(encode(config, actor, b));
    }

    public void modify(String name, T config) throws PushException {
        modify(name, config, null);
    }

    public void modify(String name, T config, String actor) throws PushException {
        modify(name, config, actor, b -> { });
    }

    /** The changes may set attributes of the resource, such as "enabled". */
    public void modify(String name, T config, String actor, Consumer<ResourceBuilder> changes) throws PushException {
        Resource existing = configurationManager.getResource(meta.getResourceType().subPath(name))
            .orElseThrow(() -> new PushException("Resource '%s' does not exist".formatted(name)));
        ResourceBuilder b = existing.toBuilder();
        changes.accept(b);
        configurationManager.modify(encode(config, actor, b));
    }

    public void delete(String name) throws PushException {
        configurationManager.delete(meta.getResourceType().subPath(name));
    }

    protected void onInitialResources(List<DecodedResource<T>> resources) {
    }

    protected void onResourceAdded(DecodedResource<T> resource) {
        if (added != null) {
            added.accept(resource);
        }
    }

    protected void onResourceUpdated(ModifiedResource<T> resource) {
        if (updated != null) {
            updated.accept(resource);
        }
    }

    protected void onResourceRemoved(DecodedResource<T> resource) {
        if (removed != null) {
            removed.accept(resource);
        }
    }

    static Resource encode(ResourceTypeMeta<?> meta, Object config, String actor, ResourceBuilder b) throws PushException {
        @SuppressWarnings("unchecked")
        ResourceTypeMeta<Object> m = (ResourceTypeMeta<Object>) meta;
        ValidationErrors errors = m.validate(config);
        if (!errors.isEmpty()) {
            throw new PushException("Invalid %s: %s".formatted(meta.getResourceType(), errors));
        }
        m.getCodec().encode(config, b);
        JsonObject modification = new JsonObject();
        modification.addProperty("actor", actor == null ? "unknown" : actor);
        modification.addProperty("timestamp", System.currentTimeMillis());
        return b.putAttribute("lastModification", modification).build();
    }

    private Resource encode(T config, String actor, ResourceBuilder b) throws PushException {
        return encode(meta, config, actor, b);
    }

    private DecodedResource<T> decode(Resource r) {
        try {
            DecodedResource<T> d = new DecodedResource<>(r.getResourcePath().getName(), meta.getCodec().decode(r),
                r.getAttribute("enabled").map(e -> e.getAsBoolean()).orElse(true),
                r.getAttribute("description").map(e -> e.getAsString()).orElse(null), r);
            return filter.test(d) ? d : null;
        } catch (RuntimeException e) {
            logger.error("Could not decode resource " + r.getResourcePath(), e);
            return null;
        }
    }

    private void resourceChanged(Resource oldResource, Resource newResource) {
        DecodedResource<T> oldDecoded = oldResource == null ? null : decode(oldResource);
        DecodedResource<T> newDecoded = newResource == null ? null : decode(newResource);
        if (oldDecoded == null && newDecoded != null) {
            onResourceAdded(newDecoded);
        } else if (oldDecoded != null && newDecoded == null) {
            onResourceRemoved(oldDecoded);
        } else if (oldDecoded != null && !isRenameAware() && !oldDecoded.name().equals(newDecoded.name())) {
            onResourceRemoved(oldDecoded);
            onResourceAdded(newDecoded);
        } else if (oldDecoded != null) {
            onResourceUpdated(new ModifiedResource<>(oldDecoded, newDecoded));
        }
    }

    /** A handler that is not rename aware hears a rename as a removal and an addition. */
    protected boolean isRenameAware() {
        return false;
    }

    public static final class Builder<T> {
        private final ResourceTypeMeta<T> meta;
        private ConfigurationManager configurationManager;
        private Predicate<DecodedResource<T>> filter = r -> true;
        private Consumer<DecodedResource<T>> added;
        private Consumer<ModifiedResource<T>> updated;
        private Consumer<DecodedResource<T>> removed;

        private Builder(ResourceTypeMeta<T> meta) {
            this.meta = meta;
        }

        public Builder<T> configurationManager(ConfigurationManager configurationManager) {
            this.configurationManager = configurationManager;
            return this;
        }

        public Builder<T> filter(Predicate<DecodedResource<T>> filter) {
            this.filter = filter;
            return this;
        }

        public Builder<T> onResourceAdded(Consumer<DecodedResource<T>> added) {
            this.added = added;
            return this;
        }

        public Builder<T> onResourceUpdated(Consumer<ModifiedResource<T>> updated) {
            this.updated = updated;
            return this;
        }

        public Builder<T> onResourceRemoved(Consumer<DecodedResource<T>> removed) {
            this.removed = removed;
            return this;
        }

        public NamedResourceHandler<T> build() {
            NamedResourceHandler<T> h = new NamedResourceHandler<>(configurationManager, meta);
            h.filter = filter;
            h.added = added;
            h.updated = updated;
            h.removed = removed;
            return h;
        }
    }
}

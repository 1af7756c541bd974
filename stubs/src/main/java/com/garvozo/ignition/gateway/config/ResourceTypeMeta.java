// Stand-in for the platform's resource type description: type, Gson codec, defaults, validation and the descriptions the HTTP config routes use. Written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.secrets.SecretConfig;

public final class ResourceTypeMeta<T> {
    private final ResourceType resourceType;
    private final boolean singleton;
    private final String categoryNameKey;
    private final T defaultConfig;
    private final Gson gson;
    private final BiConsumer<T, ValidationErrors.Builder> validator;
    private final ImmutableExtensionPointCollection extensionPoints;
    private final ResourceCodec<T> codec;
    private final RouteDelegate routeDelegate;
    private final ReferenceDelegate<T> referenceDelegate;
    private final StatusDelegate statusDelegate;
    private final ResourceEntityDelegate entityDelegate;

    @SuppressWarnings("unchecked")
    private ResourceTypeMeta(Builder<T> b) {
        resourceType = b.resourceType;
        singleton = b.singleton;
        categoryNameKey = b.categoryNameKey;
        defaultConfig = b.defaultConfig;
        gson = b.gsonBuilder.create();
        validator = b.validator;
        extensionPoints = b.extensionPoints;
        routeDelegate = b.routeDelegate;
        referenceDelegate = b.referenceDelegate;
        statusDelegate = b.statusDelegate;
        entityDelegate = b.entityDelegate;
        codec = extensionPoints == null
            ? new ResourceCodec<>(gson::toJsonTree, json -> (T) gson.fromJson(json, b.configClass))
            : new ResourceCodec<>(c -> encodeExtensionPoint((ExtensionPointConfig<?, ?>) c),
                json -> (T) decodeExtensionPoint(json, b.configClass));
    }

    public static <T> Builder<T> newBuilder(Class<T> configClass) {
        return new Builder<>(configClass);
    }

    public static <P extends ExtensionPointProfileConfig> Builder<ExtensionPointConfig<P, ?>> newExtensionPointBuilder(
        Class<P> profileClass) {
        return new Builder<>(profileClass);
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public boolean isSingleton() {
        return singleton;
    }

    public T getDefaultConfig() {
        return defaultConfig;
    }

    public ResourceCodec<T> getCodec() {
        return codec;
    }

    /** The extension point's settings check, the declared references and the meta's own validator. */
    @SuppressWarnings("unchecked")
    public ValidationErrors validate(T config) {
        ValidationErrors.Builder errors = ValidationErrors.newBuilder();
        if (extensionPoints != null) {
            ExtensionPointConfig<?, ?> c = (ExtensionPointConfig<?, ?>) config;
            extensionPoints.get(c.type()).ifPresentOrElse(
                p -> ((AbstractExtensionPoint<Object>) p).validate(c.settings().orElse(null), errors),
                () -> errors.addMessage("Unknown type '%s'".formatted(c.type())));
        }
        for (ReferenceProperty<T> p : referenceDelegate.properties) {
            String name = p.value.apply(config);
            if (name != null && !name.isEmpty() && !referenceExists(p, name)) {
                errors.addFieldMessage(p.name, "%s '%s' does not exist".formatted(p.targetType, name));
            }
        }
        if (validator != null) {
            validator.accept(config, errors);
        }
        return errors.build();
    }

    /** The stand-in's database connections are the DatasourceManager's datasources; other types are config resources. */
    private static boolean referenceExists(ReferenceProperty<?> p, String name) {
        IgnitionGateway gateway = IgnitionGateway.get();
        Stream<String> names = DatabaseConnectionResource.RESOURCE_TYPE.equals(p.targetType)
            ? gateway.getDatasourceManager().getDatasources().stream().map(Datasource::getName)
            : gateway.getConfigurationManager().getResources(p.targetType).stream().map(r -> r.getResourcePath().getPath());
        return names.anyMatch(n -> p.caseSensitive ? n.equals(name) : n.equalsIgnoreCase(name));
    }

    private JsonElement encodeExtensionPoint(ExtensionPointConfig<?, ?> config) {
        JsonObject json = new JsonObject();
        json.add("profile", gson.toJsonTree(config.profile()));
        config.settings().ifPresent(s -> json.add("settings", gson.toJsonTree(s)));
        return json;
    }

    private ExtensionPointConfig<?, ?> decodeExtensionPoint(JsonElement json, Class<?> profileClass) {
        JsonObject obj = json.getAsJsonObject();
        ExtensionPointProfileConfig profile = (ExtensionPointProfileConfig) gson.fromJson(obj.get("profile"), profileClass);
        Object settings = extensionPoints.get(profile.type()).flatMap(AbstractExtensionPoint::defaultSettings)
            .map(d -> gson.fromJson(obj.get("settings"), d.getClass())).orElse(null);
        return new ExtensionPointConfig<>(profile, settings);
    }

    public static final class Builder<T> {
        private final Class<?> configClass;
        private final GsonBuilder gsonBuilder =
            new GsonBuilder().registerTypeHierarchyAdapter(SecretConfig.class, new SecretConfig.GsonAdapter());
        private ResourceType resourceType;
        private boolean singleton;
        private String categoryNameKey;
        private T defaultConfig;
        private BiConsumer<T, ValidationErrors.Builder> validator;
        private ImmutableExtensionPointCollection extensionPoints;
        private final RouteDelegate routeDelegate = new RouteDelegate();
        private final ReferenceDelegate<T> referenceDelegate = new ReferenceDelegate<>();
        private final StatusDelegate statusDelegate = new StatusDelegate();
        private ResourceEntityDelegate entityDelegate;

        private Builder(Class<?> configClass) {
            this.configClass = configClass;
        }

        public Builder<T> resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder<T> singleton() {
            this.singleton = true;
            return this;
        }

        public Builder<T> categoryNameKey(String key) {
            this.categoryNameKey = key;
            return this;
        }

        public Builder<T> defaultConfig(T config) {
            this.defaultConfig = config;
            return this;
        }

        public Builder<T> extensionPointCollection(ImmutableExtensionPointCollection extensionPoints) {
            this.extensionPoints = extensionPoints;
            return this;
        }

        public Builder<T> buildRouteDelegate(Consumer<RouteDelegate> routes) {
            routes.accept(routeDelegate);
            return this;
        }

        public Builder<T> buildGson(Consumer<GsonBuilder> gson) {
            gson.accept(gsonBuilder);
            return this;
        }

        public Builder<T> buildReferenceDelegate(Consumer<ReferenceDelegate<T>> references) {
            references.accept(referenceDelegate);
            return this;
        }

        public Builder<T> buildStatusDelegate(Consumer<StatusDelegate> status) {
            status.accept(statusDelegate);
            return this;
        }

        public Builder<T> buildValidator(BiConsumer<T, ValidationErrors.Builder> validator) {
            this.validator = validator;
            return this;
        }

        public Builder<T> withEntityDelegate(ResourceEntityDelegate entityDelegate) {
            this.entityDelegate = entityDelegate;
            return this;
        }

        public ResourceTypeMeta<T> build() {
            return new ResourceTypeMeta<>(this);
        }
    }

    /** How the config routes describe the type (schemas and OpenAPI grouping). */
    public static final class RouteDelegate {
        private Class<?> configSchema;
        private Class<?> profileSchema;
        private String openApiGroupName;
        private String openApiTagName;

        public RouteDelegate configSchema(Class<?> schema) {
            this.configSchema = schema;
            return this;
        }

        public RouteDelegate profileSchema(Class<?> schema) {
            this.profileSchema = schema;
            return this;
        }

        public RouteDelegate openApiGroupName(String name) {
            this.openApiGroupName = name;
            return this;
        }

        public RouteDelegate openApiTagName(String name) {
            this.openApiTagName = name;
            return this;
        }
    }

    /** Config properties that name other resources. */
    public static final class ReferenceDelegate<T> {
        private final List<ReferenceProperty<T>> properties = new ArrayList<>();

        public ReferenceDelegate<T> referenceProperty(String name, Consumer<ReferenceProperty<T>> property) {
            ReferenceProperty<T> p = new ReferenceProperty<>(name);
            property.accept(p);
            properties.add(p);
            return this;
        }
    }

    public static final class ReferenceProperty<T> {
        private final String name;
        private ResourceType targetType;
        private Function<T, String> value;
        private boolean caseSensitive;
        private BiFunction<T, String, T> onUpdate;

        private ReferenceProperty(String name) {
            this.name = name;
        }

        public ReferenceProperty<T> targetType(ResourceType targetType) {
            this.targetType = targetType;
            return this;
        }

        public ReferenceProperty<T> value(Function<T, String> value) {
            this.value = value;
            return this;
        }

        public ReferenceProperty<T> caseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
            return this;
        }

        public ReferenceProperty<T> onUpdate(BiFunction<T, String, T> onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }
    }

    /** Health checks reported per resource instance: the property name and the key pattern ("%s" = resource name). */
    public static final class StatusDelegate {
        private String instanceProperty;
        private String instanceHealthCheckKey;

        public StatusDelegate instanceHealthCheck(String property, String healthCheckKey) {
            this.instanceProperty = property;
            this.instanceHealthCheckKey = healthCheckKey;
            return this;
        }
    }
}

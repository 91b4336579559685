/*
 * Reads configuration roots into public static fields by reflection. readConfig builds a SmallRye
 * config, shares it with QuarkusConfigFactory, then fills a new instance of each root from keys
 * under its prefix. read walks the declared instance fields: it recurses into @ConfigGroup types,
 * delegates Map fields to readMap, and converts every other field through converter. converter
 * unwraps Optional and List before picking a custom, enum or built-in converter. The fields stay
 * null until readConfig runs, and every helper uses the config it stored.
 */
package io.quarkus.runtime.generated;

import io.quarkus.runtime.LiveReloadConfig;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.runtime.annotations.ConfigGroup;
import io.quarkus.runtime.annotations.ConvertWith;
import io.quarkus.runtime.annotations.ConfigItem;
import io.quarkus.runtime.configuration.ConfigUtils;
import io.quarkus.runtime.configuration.HyphenateEnumConverter;
import io.quarkus.runtime.configuration.QuarkusConfigFactory;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.runtime.util.StringUtil;
import io.quarkus.smallrye.openapi.runtime.OpenApiRuntimeConfig;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.smallrye.config.Converters;
import io.smallrye.config.SmallRyeConfig;
import org.eclipse.microprofile.config.spi.Converter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The configuration roots that the start-up tasks read, filled from MicroProfile Config
 * (application.properties, system properties, environment) under "quarkus.&lt;root name&gt;", with the
 * defaults of their @ConfigItem fields.
 */
public class Config {

    /**
     * Volatile, so a root replaced by a later readConfig is seen by other threads; each field is
     * null before the first call.
     */
    public static volatile LiveReloadConfig LiveReloadConfig;
    public static volatile HttpConfiguration HttpConfiguration;
    public static volatile ShutdownConfig ShutdownConfig;
    public static volatile HttpBuildTimeConfig HttpBuildTimeConfig;
    public static volatile VertxConfiguration VertxConfiguration;
    public static volatile ThreadPoolConfig ThreadPoolConfig;
    public static volatile OpenApiRuntimeConfig OpenApiRuntimeConfig;

    /**
     * Set by readConfig and used by every helper, so read and readMap need readConfig to have
     * built it first.
     */
    private static SmallRyeConfig config;

    public static void readConfig() {
        config = ConfigUtils.configBuilder(true).build();
        QuarkusConfigFactory.setConfig(config);
        LiveReloadConfig = read("quarkus.live-reload", new LiveReloadConfig());
        HttpConfiguration = read("quarkus.http", new HttpConfiguration());
        ShutdownConfig = read("quarkus.shutdown", new ShutdownConfig());
        // Uses the same prefix as HttpConfiguration; each class takes only the keys that match its
        // own fields.
        HttpBuildTimeConfig = read("quarkus.http", new HttpBuildTimeConfig());
        VertxConfiguration = read("quarkus.vertx", new VertxConfiguration());
        ThreadPoolConfig = read("quarkus.thread-pool", new ThreadPoolConfig());
        OpenApiRuntimeConfig = read("quarkus.smallrye-openapi", new OpenApiRuntimeConfig());
    }

    private static <T> T read(String prefix, T group) {
        try {
            for (Field field : group.getClass().getDeclaredFields()) {
                // Skips constants and compiler-added fields, so only plain instance fields become
                // configuration items.
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0 || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                ConfigItem item = field.getAnnotation(ConfigItem.class);
                // A field without @ConfigItem, or with the default-name marker, is keyed by its
                // hyphenated field name; an explicit name wins.
                String name = item == null || item.name().equals(ConfigItem.HYPHENATED_ELEMENT_NAME)
                        ? StringUtil.hyphenate(field.getName())
                        : item.name();
                // PARENT keys the field by the prefix itself; otherwise, for example, prefix
                // quarkus.http and name port give quarkus.http.port.
                String key = name.equals(ConfigItem.PARENT) ? prefix : prefix + "." + name;
                Class<?> type = field.getType();
                if (type.isAnnotationPresent(ConfigGroup.class)) {
                    // A nested group gets a fresh instance read under this field's key, so its
                    // keys extend that key one level deeper.
                    field.set(group, read(key, type.getConstructor().newInstance()));
                } else if (type == Map.class) {
                    // Type argument 1 is the map's value type, the group built for each name.
                    field.set(group, readMap(key, (Class<?>) typeArgument(field.getGenericType(), 1)));
                } else {
                    String value = config.getRawValue(key);
                    // When the key is missing, the declared default is used, or an empty string
                    // when none is declared.
                    if (value == null) {
                        value = item == null || item.defaultValue().equals(ConfigItem.NO_DEFAULT) ? ""
                                : item.defaultValue();
                    }
                    ConvertWith with = field.getAnnotation(ConvertWith.class);
                    Object converted = converter(field.getGenericType(),
                            with == null ? null : with.value().getConstructor().newInstance()).convert(value);
                    // A null result leaves the value the group's constructor set.
                    if (converted != null) {
                        field.set(group, converted);
                    }
                }
            }
            return group;
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a group type without a public no-argument constructor,
            // stop the whole read.
            throw new IllegalStateException(e);
        }
    }

    /** A named map such as quarkus.http.auth.permission.&lt;name&gt;.*, one group per name present. */
    private static Map<String, Object> readMap(String prefix, Class<?> groupType)
            throws ReflectiveOperationException {
        // For example, quarkus.http.auth.permission.closed.paths and ...closed.policy share the
        // name closed; containsKey lets it through once, giving one group read under
        // quarkus.http.auth.permission.closed. With no matching property the map is empty.
        Map<String, Object> map = new HashMap<>();
        for (String property : config.getPropertyNames()) {
            if (property.startsWith(prefix + ".")) {
                String name = property.substring(prefix.length() + 1).split("\\.")[0];
                if (!map.containsKey(name)) {
                    map.put(name, read(prefix + "." + name, groupType.getConstructor().newInstance()));
                }
            }
        }
        return map;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Converter<?> converter(Type type, Converter<?> convertWith) {
        // Simple fields are a plain Class; generic ones give their raw class.
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (raw == Optional.class) {
            // Optional and List wrap the converter of their element type, so @ConvertWith applies
            // to the elements; Optional<List<String>> becomes an optional converter around a list
            // converter around the String converter.
            return Converters.newOptionalConverter(converter(typeArgument(type, 0), convertWith));
        } else if (raw == List.class) {
            return Converters.newCollectionConverter(converter(typeArgument(type, 0), convertWith), ArrayList::new);
        } else if (convertWith != null) {
            return convertWith;
        } else if (raw.isEnum()) {
            return HyphenateEnumConverter.of((Class) raw);
        }
        return config.getConverter(raw);
    }

    private static Type typeArgument(Type type, int index) {
        // Requires a parameterized type; a raw Map, Optional or List field would fail this cast.
        return ((ParameterizedType) type).getActualTypeArguments()[index];
    }
}

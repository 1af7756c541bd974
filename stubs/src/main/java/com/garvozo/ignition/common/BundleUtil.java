// Stand-in for the platform's localisation registry: bundles registered under a prefix, keys
// looked up as "prefix.key". Written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.garvozo.ignition.common.model.Version;

public class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, List<ResourceBundle>> bundles = new ConcurrentHashMap<>();

    public static BundleUtil get() {
        return INSTANCE;
    }

    public static String i18n(String key, Object... args) {
        return get().getString(key, args);
    }

    public void addBundle(Class<?> owner) {
        addBundle(owner.getSimpleName(), owner, owner.getSimpleName());
    }

    public void addBundle(String prefix, Class<?> owner, String name) {
        String base = owner.getPackageName().replace('.', '/') + "/" + name;
        ResourceBundle bundle = ResourceBundle.getBundle(base, Locale.ROOT, owner.getClassLoader());
        bundles.computeIfAbsent(prefix, p -> new CopyOnWriteArrayList<>()).add(0, bundle);
    }

    public void removeBundle(Class<?> owner) {
        bundles.remove(owner.getSimpleName());
    }

    public String getString(String key, Object... args) {
        String pattern = find(key);
        if (pattern == null) {
            return key;
        }
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }

    /**
     * Locale ignored in this stub, which reads only root-locale bundles; the platform resolves the
     * key for the given locale.
     */
    public String getString(Locale locale, String key, Object... args) {
        return getString(key, args);
    }

    public String getStringLenient(String key) {
        String found = find(key);
        return found == null ? key : found;
    }

    /**
     * Locale ignored here too, unlike the platform.
     */
    public String getStringLenient(Locale locale, String key) {
        return getStringLenient(key);
    }

    public String getStringLenient(String key, String fallback) {
        String found = find(key);
        return found == null ? fallback : found;
    }

    /**
     * Read from a system property with a fixed default, not from the running platform as the real
     * class does.
     */
    public Version getPlatformVersion() {
        return Version.parse(System.getProperty("platform.version", "8.1.0"));
    }

    public String getPlatformName() {
        return System.getProperty("platform.name", "Gateway");
    }

    private String find(String key) {
        if (key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        List<ResourceBundle> list = bundles.get(key.substring(0, dot));
        if (list == null) {
            return null;
        }
        String rest = key.substring(dot + 1);
        for (ResourceBundle bundle : list) {
            try {
                return bundle.getString(rest);
            } catch (MissingResourceException e) {
                // next bundle under the same prefix
            }
        }
        return null;
    }
}

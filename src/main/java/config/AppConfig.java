/*
 * Reads a properties resource once, on the first getInstance, and parses typed values from it on
 * each getter call. Failing to read turns into IllegalStateException, so getInstance throws and no
 * instance is kept. Missing numeric keys make their parse throw NumberFormatException.
 */
package config;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The app's config, read from the settings file config/app_config.properties that ships with the
 * app.
 */
public class AppConfig {
    private static final String FLOAT_PREFIX = "float.";

    private static AppConfig instance;

    private final Properties values = new Properties();

    private AppConfig() {
        // The leading slash resolves from the classpath root. A missing resource gives a null
        // stream, which makes load throw into the catch.
        try (InputStream in = AppConfig.class.getResourceAsStream("/config/app_config.properties")) {
            values.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("app config not readable", e);
        }
    }

    /**
     * Synchronized, so first calls made at the same time still build only one instance.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * The float.* settings under their names without the prefix.
     */
    public Map<String, Float> getFloatConfigs() {
        Map<String, Float> configs = new HashMap<>();
        for (String name : values.stringPropertyNames()) {
            if (name.startsWith(FLOAT_PREFIX)) {
                // For example, float.scale=1.5 maps "scale" to 1.5f. One value that does not parse
                // makes the whole call throw.
                configs.put(name.substring(FLOAT_PREFIX.length()), Float.parseFloat(values.getProperty(name)));
            }
        }
        return configs;
    }

    public String getDefaultQueryHash() {
        // This is the only getter with a default. getUpdateUrl returns null for a missing key.
        return values.getProperty("default_query_hash", "");
    }

    public int getImageLimit() {
        return Integer.parseInt(values.getProperty("image_limit"));
    }

    public long getMinBuildId() {
        return Long.parseLong(values.getProperty("min_build_id"));
    }

    public String getUpdateUrl() {
        return values.getProperty("update_url");
    }

    /**
     * In seconds.
     */
    public int getCountdown() {
        return Integer.parseInt(values.getProperty("countdown"));
    }
}

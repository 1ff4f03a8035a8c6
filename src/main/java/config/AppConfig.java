package config;

/**
 * Global configuration of the app.
 */
public interface AppConfig {
}

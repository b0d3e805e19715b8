package options;

/**
 * Stand-in for the Play-services API options marker (sign-in services are not rebuilt).
 */
public interface ApiOptions {
}

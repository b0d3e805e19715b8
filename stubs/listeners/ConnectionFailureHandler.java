package listeners;

/**
 * Stand-in for the Play-services connection-failure listener (sign-in services are not rebuilt); nothing here calls it.
 */
public interface ConnectionFailureHandler {
}

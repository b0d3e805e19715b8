package listeners;

/**
 * Stand-in for the Play-services connection callbacks (sign-in services are not rebuilt); nothing here calls it.
 */
public interface ConnectionCallback {
}

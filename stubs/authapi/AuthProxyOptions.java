package authapi;

/**
 * Stand-in for the Play-services Auth proxy options (sign-in services are not rebuilt); it carries nothing.
 */
public final class AuthProxyOptions {
}

package authapi;

/**
 * Stand-in for the Play-services Auth API keys (sign-in services are not rebuilt): a key that client settings
 * file API-specific scopes under.
 */
public final class AuthApis {
  public static final String AUTH_PROXY = "auth.proxy";

  private AuthApis() {}
}

package authapi;

import android.os.Bundle;

/**
 * Stand-in for the Play-services credentials API options (sign-in services are not rebuilt): they carry the
 * session id that a credentials client sends with its service request.
 */
public final class CredentialsApi {
  private CredentialsApi() {}

  public static class Options {
    public static final Options DEFAULT = new Options(new Builder());

    private final String sessionId;

    public Options(Builder builder) {
      this.sessionId = builder.sessionId;
    }

    public Bundle toBundle() {
      Bundle bundle = new Bundle();
      bundle.putString("session_id", this.sessionId);
      return bundle;
    }

    public static class Builder {
      private String sessionId;

      public Builder() {}

      public Builder(Options options) {
        this.sessionId = options.sessionId;
      }

      public Builder setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
      }
    }
  }
}

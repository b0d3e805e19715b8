package api;

/**
 * Stand-in for the Play-services API client's listener types (sign-in services are not rebuilt); nothing here calls them.
 */
public interface ApiClient {
  interface ConnectedCallback {
  }

  interface FailureListener {
  }
}

package client;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play-services client settings (sign-in services are not rebuilt): the account name and
 * the scopes asked for every API, plus the scopes asked for one API only.
 */
public final class ClientSettings {
  private final String accountName;
  private final Set<String> requiredScopes;
  private final Map<Object, Set<String>> apiScopes;

  public ClientSettings(String accountName, Set<String> requiredScopes, Map<Object, Set<String>> apiScopes) {
    this.accountName = accountName;
    this.requiredScopes = requiredScopes;
    this.apiScopes = apiScopes;
  }

  public String getAccountName() {
    return this.accountName;
  }

  public Set<String> getApplicableScopes(Object api) {
    Set<String> scopes = new HashSet<>(this.requiredScopes);
    Set<String> extra = this.apiScopes.get(api);
    if (extra != null) {
      scopes.addAll(extra);
    }
    return scopes;
  }
}

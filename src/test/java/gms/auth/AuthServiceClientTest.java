package gms.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;

import authapi.AuthApis;
import authapi.AuthProxyOptions;
import client.ClientSettings;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceClientTest {
  private static final String DESCRIPTOR = "com.google.android.gms.auth.api.internal.IAuthService";

  private static AuthServiceClient client(String account, Set<String> scopes, Map<Object, Set<String>> apiScopes) {
    ClientSettings settings = new ClientSettings(account, scopes, apiScopes);
    return new AuthServiceClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), settings, new AuthProxyOptions(), null, null);
  }

  @Test
  public void authClientReusesOrWrapsTheBinder() {
    AuthServiceClient client = client("user@example.com", Collections.<String>emptySet(), Collections.<Object, Set<String>>emptyMap());
    // The extras Bundle is the same object on every call, so it is built once per client.
    assertSame(client.getServiceRequestExtras(), client.getServiceRequestExtras());

    Binder local = new Binder();
    AuthServiceProxy proxy = new AuthServiceProxy(local);
    local.attachInterface(proxy, DESCRIPTOR);
    // attachInterface makes the Binder answer queryLocalInterface with proxy under this
    // descriptor, so the client returns that proxy unwrapped.
    assertSame(proxy, client.createServiceInterface(local));

    Binder remote = new Binder();
    // A Binder with no local interface is wrapped in a new proxy over that same Binder, and a null
    // binder gives null.
    IInterface wrapped = client.createServiceInterface(remote);
    assertTrue(wrapped instanceof AuthServiceProxy);
    assertNotSame(proxy, wrapped);
    assertSame(remote, wrapped.asBinder());
    assertNull(client.createServiceInterface(null));
  }

  @Test
  public void authClientRequiresSignInOnlyWithAnAccountAndAProxyScope() {
    Set<String> scope = Collections.singleton("profile");
    // Sign-in needs a non-empty account and a scope that applies to AUTH_PROXY;
    // getApplicableScopes merges the global scopes into every API, so profile counts both globally
    // and under the proxy key, but not under other.
    assertTrue(client("user@example.com", scope, Collections.<Object, Set<String>>emptyMap()).requiresSignIn());
    assertTrue(client("user@example.com", Collections.<String>emptySet(), Collections.<Object, Set<String>>singletonMap(AuthApis.AUTH_PROXY, scope)).requiresSignIn());
    assertFalse(client("", scope, Collections.<Object, Set<String>>emptyMap()).requiresSignIn());
    assertFalse(client(null, scope, Collections.<Object, Set<String>>emptyMap()).requiresSignIn());
    assertFalse(client("user@example.com", Collections.<String>emptySet(), Collections.<Object, Set<String>>singletonMap("other", scope)).requiresSignIn());
  }
}

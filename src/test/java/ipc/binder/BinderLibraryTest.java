/*
 * Checks the binder helpers on a local pair: EchoProxy writes one string and transacts through
 * BinderInterfaceProxy, and because the target is the stub's own Binder the call reaches
 * EchoStub.handleTransaction directly, which records the code and the string. The other tests
 * check TokenGenerator's tokens and how CredentialsServiceClient picks a session id and wraps a
 * binder.
 */
package ipc.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import authapi.CredentialsApi;
import client.ClientSettings;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BinderLibraryTest {
  private static final String DESCRIPTOR = "test.IEcho";

  /** A service stub that keeps the last code and string it received. */
  static final class EchoStub extends BinderStub {
    int code;
    String text;

    EchoStub() {
      super(DESCRIPTOR);
    }

    @Override
    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
      this.code = code;
      // Reads back the one string EchoProxy wrote; nothing else is taken from data.
      this.text = data.readString();
      // Writes the success header that an AIDL-style caller reads first from a reply.
      reply.writeNoException();
      return true;
    }
  }

  /** A caller-side proxy that sends one string under the given interface token. */
  static final class EchoProxy extends BinderInterfaceProxy {
    EchoProxy(android.os.IBinder binder, String descriptor) {
      super(binder, descriptor);
    }

    void send(int code, String text) throws RemoteException {
      Parcel data = obtainParcel();
      data.writeString(text);
      transact(code, data);
    }
  }

  @Test
  public void proxyTransactionReachesTheStubOnlyUnderItsInterfaceToken() throws RemoteException {
    EchoStub stub = new EchoStub();
    // Under its own descriptor the stub is its own local interface.
    assertSame(stub, stub.queryLocalInterface(DESCRIPTOR));
    new EchoProxy(stub, DESCRIPTOR).send(7, "hello");
    assertEquals(7, stub.code);
    assertEquals("hello", stub.text);

    try {
      // The same stub under a different token must throw SecurityException before
      // handleTransaction runs, which is why code is still 7 afterwards.
      new EchoProxy(stub, "test.IOther").send(8, "intruder");
      fail("a wrong interface token must be refused");
    } catch (SecurityException expected) {
      assertEquals(7, stub.code);
    }
  }

  @Test
  public void tokenIs22UrlSafeCharactersAndNewEachCall() {
    String token = TokenGenerator.generateToken();
    // 22 characters from the URL-safe Base64 alphabet with no padding, enough room for up to 132
    // bits.
    assertTrue(token, token.matches("[A-Za-z0-9_-]{22}"));
    assertNotEquals(token, TokenGenerator.generateToken());
  }

  @Test
  public void credentialsClientReusesOrWrapsTheBinderAndSendsAFreshSessionId() {
    String descriptor = "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    ClientSettings settings = new ClientSettings("user@example.com", Collections.<String>emptySet(), Collections.<Object, Set<String>>emptyMap());
    // The caller sets its session id to caller, yet the extras carry a generated 22-character
    // token, so the client replaces the id; client two passes null options and still gets a token.
    CredentialsApi.Options options = new CredentialsApi.Options(new CredentialsApi.Options.Builder().setSessionId("caller"));
    CredentialsServiceClient one = new CredentialsServiceClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), settings, options, null, null);
    CredentialsServiceClient two = new CredentialsServiceClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), settings, null, null, null);

    String first = one.getServiceRequestExtras().getString("session_id");
    String second = two.getServiceRequestExtras().getString("session_id");
    assertTrue(first, first.matches("[A-Za-z0-9_-]{22}"));
    // Each client generates its own id.
    assertNotEquals(first, second);

    Binder local = new Binder();
    CredentialsServiceProxy proxy = new CredentialsServiceProxy(local);
    local.attachInterface(proxy, descriptor);
    // Reuse and wrapping follow the same rule as the auth client: a local interface under the
    // credentials descriptor comes back as is, and a bare Binder gets a new proxy over itself.
    assertSame(proxy, one.createServiceInterface(local));
    Binder remote = new Binder();
    IInterface wrapped = one.createServiceInterface(remote);
    assertTrue(wrapped instanceof CredentialsServiceProxy);
    assertSame(remote, wrapped.asBinder());
  }
}

/*
 * Robolectric tests for two activity-result contracts of this package. RequestMultiplePermissions
 * must map each requested name to a granted flag, answering at once when nothing needs asking.
 * IntentPassthroughContract must launch the given Intent as it is and return the raw result code
 * and data.
 */
package activity.contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ActivityContractsTest {
  private static final String[] NAMES = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

  @Test
  public void requestMultiplePermissionsAsksOnlyForWhatIsNotGrantedAndPairsTheAnswers() {
    Application app = RuntimeEnvironment.getApplication();
    RequestMultiplePermissions contract = new RequestMultiplePermissions();

    // The launch Intent carries the androidx request action and the permission names unchanged.
    Intent request = contract.createIntent(app, NAMES);
    assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
    assertArrayEquals(NAMES, request.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"));

    // Nothing is granted yet, so there is no synchronous result and the request has to be
    // launched.
    assertNull(contract.getSynchronousResult(app, NAMES));
    // An empty request is answered at once with an empty map.
    assertTrue(((Map) contract.getSynchronousResult(app, new String[0]).getValue()).isEmpty());
    Shadows.shadowOf(app).grantPermissions(NAMES);
    // Once both are granted the answer is synchronous and keeps the request's order, so its key
    // set prints CAMERA before RECORD_AUDIO.
    Map granted = (Map) contract.getSynchronousResult(app, NAMES).getValue();
    assertEquals("[" + NAMES[0] + ", " + NAMES[1] + "]", granted.keySet().toString());
    assertEquals(Boolean.TRUE, granted.get(NAMES[1]));

    // Grant results use the platform codes, 0 for PERMISSION_GRANTED and -1 for PERMISSION_DENIED,
    // and pair with the names by index.
    Intent answer = new Intent()
        .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", NAMES)
        .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {0, -1});
    Map result = contract.parseResult(Activity.RESULT_OK, answer);
    assertEquals(Boolean.TRUE, result.get(NAMES[0]));
    assertEquals(Boolean.FALSE, result.get(NAMES[1]));
  }

  @Test
  public void requestMultiplePermissionsGivesAnEmptyMapForACancelledOrIncompleteAnswer() {
    RequestMultiplePermissions contract = new RequestMultiplePermissions();
    // A cancelled result, a null Intent, and an Intent without grant results all give an empty map
    // rather than an error.
    Intent namesOnly = new Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", NAMES);
    assertTrue(contract.parseResult(Activity.RESULT_CANCELED, namesOnly).isEmpty());
    assertTrue(contract.parseResult(Activity.RESULT_OK, null).isEmpty());
    assertTrue(contract.parseResult(Activity.RESULT_OK, namesOnly).isEmpty());
  }

  @Test
  public void intentPassthroughLaunchesTheIntentAndWrapsTheResult() {
    IntentPassthroughContract contract = new IntentPassthroughContract();
    Intent intent = new Intent("some.action");
    // createIntent returns the very Intent passed in, and getSynchronousResult returns null, so
    // the contract always launches.
    assertSame(intent, contract.createIntent(RuntimeEnvironment.getApplication(), intent));
    assertNull(contract.getSynchronousResult(RuntimeEnvironment.getApplication(), intent));

    Intent data = new Intent().putExtra("k", "v");
    // parseResult keeps the result code and the same data instance.
    ActivityResult result = contract.parseResult(Activity.RESULT_OK, data);
    assertEquals(Activity.RESULT_OK, result.getResultCode());
    assertSame(data, result.getData());
  }
}

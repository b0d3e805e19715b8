/*
 * Requests several runtime permissions through the androidx permission-request Intent and reports
 * them as a map from permission name to granted flag. Before launching, checkPermissions can
 * answer at once when every permission is already held. Otherwise the caller launches the Intent
 * built by IntentFactory, and parseResult pairs the returned name and grant arrays. Both paths key
 * their results by permission string.
 */
package activity.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.TuplesKt;
import kotlin.Pair;

public final class RequestMultiplePermissions extends ActivityResultContract {
  public static final IntentFactory factory = new IntentFactory(null);

  public Intent createPermissionIntent(Context context, String[] input) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(input, "input");
    return factory.createRequestIntent(input);
  }

  @Override
  public Intent createIntent(Context context, Object input) {
    // Input must be a String array; other types fail the cast.
    return this.createPermissionIntent(context, (String[])input);
  }

  @Override
  public Map parseResult(int resultCode, Intent intent) {
    final Map map;
    // Any code other than RESULT_OK, such as a cancelled request, yields an empty map.
    if (resultCode != Activity.RESULT_OK) {
      map = MapsKt.emptyMap();
    } else if (intent == null) {
      map = MapsKt.emptyMap();
    } else {
      // Names and grant codes come back as parallel arrays; if either is missing, the result below
      // is an empty map.
      String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
      int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
      if (grantResults != null && permissions != null) {
        ArrayList list = new ArrayList(grantResults.length);
        for (int grantResult : grantResults) {
          boolean granted = true;
          // Any value other than PERMISSION_GRANTED counts as denied.
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            granted = false;
          }
          list.add(granted);
        }
        // zip stops at the shorter list, and toMap keeps the last entry for a repeated name; e.g.
        // names [A, B] with codes [0, -1] give {A=true, B=false}.
        map = MapsKt.toMap(CollectionsKt.zip(ArraysKt.asList(permissions), (Iterable<?>)list));
      }
      else {
        map = MapsKt.emptyMap();
      }
    }
    return map;
  }

  @Override
  public ContractResult getSynchronousResult(Context context, Object input) {
    return checkPermissions(context, (String[])input);
  }

  public ContractResult checkPermissions(Context context, String[] input) {
    Map resultMap;
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(input, "input");
    // Empty input is answered at once with an empty map, so nothing is launched.
    if (input.length == 0) {
      resultMap = MapsKt.emptyMap();
    }
    else {
      boolean allGranted = true;
      String[] array;
      // Stops at the first permission not held; one miss is enough to require the request.
      for (int length = (array = input).length, i = 0; i < length; ++i) {
        if (ContextCompat.checkSelfPermission(context, array[i]) != PackageManager.PERMISSION_GRANTED) {
          allGranted = false;
          break;
        }
      }
      if (allGranted) {
        // Capacity is at least 16, so three permissions still get a 16-slot map; LinkedHashMap
        // keeps input order and merges repeated names.
        final int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
        final LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
        for (final String permission : input) {
          final Pair pair = TuplesKt.to(permission, true);
          linkedHashMap.put(pair.getFirst(), pair.getSecond());
        }
        resultMap = linkedHashMap;
      }
      else {
        resultMap = null;
      }
    }
    // Null tells the caller to launch the request; a non-null result holds true for every input
    // name.
    return resultMap != null ? new ContractResult(resultMap) : null;
  }

  public static final class IntentFactory {
    private IntentFactory() {}

    public IntentFactory(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Builds the request Intent carrying the names under the same extra key that parseResult reads
     * back.
     */
    public final Intent createRequestIntent(String[] input) {
      Intrinsics.checkNotNullParameter(input, "input");
      Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
      Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
      return intent;
    }
  }
}

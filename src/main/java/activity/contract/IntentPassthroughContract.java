/*
 * Contract whose input is itself the Intent to launch; the result is the raw result code and
 * returned Intent wrapped in an ActivityResult.
 */
package activity.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IntentPassthroughContract extends ActivityResultContract {
  public static final ContractFactory factory = new ContractFactory(null);

  public Intent passThrough(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "input");
    return intent;
  }

  @Override
  public Intent createIntent(Context context, Object input) {
    // A non-Intent input fails this cast; the same Intent instance comes back unchanged.
    return this.passThrough(context, (Intent) input);
  }

  @Override
  public ActivityResult parseResult(final int resultCode, final Intent intent) {
    return new ActivityResult(resultCode, intent);
  }

  public static final class ContractFactory {
    private ContractFactory() {}

    /**
     * Takes an ignored marker and delegates to the private constructor; the factory holds no
     * state.
     */
    public ContractFactory(DefaultConstructorMarker marker) {
      this();
    }
  }
}

package activity.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import runtime.ConstructorMarker;
import runtime.NullChecks;

public final class IntentPassthroughContract extends ActivityResultContract {
  public static final ContractFactory factory = new ContractFactory(null);

  /**
   * The caller's intent is launched unchanged.
   */
  public Intent passThrough(Context context, Intent intent) {
    NullChecks.checkParameter(context, "context");
    NullChecks.checkParameter(intent, "input");
    return intent;
  }

  @Override
  public Intent createIntent(Context context, Object input) {
    return this.passThrough(context, (Intent) input);
  }

  @Override
  public ActivityResult parseResult(final int n, final Intent intent) {
    return new ActivityResult(n, intent);
  }

  public static final class ContractFactory {
    private ContractFactory() {}

    public ContractFactory(ConstructorMarker marker) {
      this();
    }
  }
}

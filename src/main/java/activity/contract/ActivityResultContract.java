/*
 * Base for contracts that build a launch Intent from an input and decode the returned code and
 * Intent into a result.
 */
package activity.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityResultContract {

  public static final class ContractResult {
    private final Object value;

    public ContractResult(final Object value) {
        this.value = value;
    }

    public final Object getValue() {
        return this.value;
    }
  }
  public abstract Intent createIntent(Context context, Object input);

  public ContractResult getSynchronousResult(Context context, Object input) {
    Intrinsics.checkNotNullParameter(context, "context");
    // Null means no answer without launching; subclasses override this to skip the launch.
    return null;
  }

  public abstract Object parseResult(int resultCode, Intent intent);
}

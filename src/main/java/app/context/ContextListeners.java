/*
 * Holds the current Context and a set of listeners, calling each listener once the Context is
 * attached and calling late listeners at once if it already is.
 */
package app.context;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.internal.Intrinsics;

public final class ContextListeners {
  /**
   * Copy-on-write iteration tolerates adds during attachContext; a repeated listener is stored
   * once.
   */
  private final Set listeners = new CopyOnWriteArraySet();
  private volatile Context context;

  public final void clearContext() {
    this.context = null;
  }

  public final void attachContext(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
    Iterator iterator = this.listeners.iterator();
    while (iterator.hasNext()) {
      ((OnContextAvailableListener) iterator.next()).onContextAvailable(context);
    }
  }

  public final void addListener(OnContextAvailableListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    Context current = this.context;
    // The listener runs immediately when a Context is present, then stays registered for later
    // attachContext calls.
    if (current != null) {
      listener.onContextAvailable(current);
    }
    this.listeners.add(listener);
  }
}

package app.context;

import android.content.Context;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import runtime.NullChecks;

public final class ContextListeners {
  private final Set listeners = new CopyOnWriteArraySet();
  private volatile Context context;

  public final void clearContext() {
    this.context = null;
  }

  public final void attachContext(Context context) {
    NullChecks.checkParameter(context, "context");
    this.context = context;
    Iterator iterator = this.listeners.iterator();
    while (iterator.hasNext()) {
      ((MediaLoader) iterator.next()).onContextAvailable(context);
    }
  }

  public final void addListener(MediaLoader listener) {
    NullChecks.checkParameter(listener, "listener");
    // Read the volatile field once so the null check and the callback use the same context even if
    // clearContext runs at the same time.
    Context current = this.context;
    if (current != null) {
      listener.onContextAvailable(current);
    }
    this.listeners.add(listener);
  }
}

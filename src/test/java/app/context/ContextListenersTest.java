/*
 * Checks that ContextListeners gives each listener the attached Context. A listener added before
 * attachContext waits for it, and one added while a context is attached hears it at once. Every
 * later attachContext reaches all listeners in the order they were added, and after clearContext a
 * new listener hears nothing.
 */
package app.context;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextListenersTest {
  @Test
  public void listenersHearTheCurrentContextAndEveryNewOne() {
    ContextListeners helper = new ContextListeners();
    List<String> heard = new ArrayList<>();
    Context first = RuntimeEnvironment.getApplication();
    Context second = new ContextWrapper(first);

    // No context is attached yet, so this listener is only stored, as the size check below
    // confirms.
    helper.addListener(context -> heard.add("early:" + (context == first ? "first" : "second")));
    assertEquals(0, heard.size());
    helper.attachContext(first);
    helper.addListener(context -> heard.add("late:" + (context == first ? "first" : "second")));
    assertEquals("[early:first, late:first]", heard.toString());

    helper.attachContext(second);
    assertEquals("[early:first, late:first, early:second, late:second]", heard.toString());

    helper.clearContext();
    helper.addListener(context -> heard.add("cleared"));
    assertEquals(4, heard.size());
  }
}

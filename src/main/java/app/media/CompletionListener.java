/*
 * Callback with one no-argument notification that some work has finished.
 */
package app.media;

public interface CompletionListener {
	public void onComplete();
}

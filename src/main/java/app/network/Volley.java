/*
 * Builds and starts a Volley RequestQueue. The queue uses a disk cache in a "volley" folder under
 * the app cache directory and a BasicNetwork over the given HTTP stack, or over HurlStack when
 * none is given.
 */
package app.network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/** Basic lib helper: init a queue configure all the thing */
public abstract class Volley {

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */        
    public static RequestQueue newRequestQueue(Context context) {
    	// Same as the two-argument form with no custom stack.
    	return newRequestQueue(context, null);
    }
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        File cacheDir = new File(context.getCacheDir(), "volley");

        // app.network.HttpStack extends Volley's HttpStack, so a custom stack passes straight
        // through here.
        com.android.volley.toolbox.HttpStack httpStack = stack == null? new HurlStack() : stack;
        String userAgent;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        BasicNetwork network = new BasicNetwork(httpStack);

        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);

        // Starting launches the queue's dispatcher threads, so requests can be added at once. Each
        // call creates a separate queue with its own threads.
        queue.start();

        return queue;
    }

}

// Stand-in for the Android host's WebView provider, which Robolectric lacks: without it
// ServiceWorkerController.getInstance() throws when Capacitor's Bridge starts.
package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps the service-worker client that the bridge sets; it has no settings. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static ServiceWorkerClient lastClient;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { lastClient = client; }
        };
    }
}

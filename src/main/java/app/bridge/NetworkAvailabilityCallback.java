/*
 * Each time the system reports a network as available, this callback marks it on the plugin;
 * SpeechListener.onResults later reads that mark through isNetworkObserved when it sets
 * offlineVerified.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

import com.belleno.app.BelleNoSpeechPlugin;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final BelleNoSpeechPlugin plugin;

    public NetworkAvailabilityCallback(final BelleNoSpeechPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onAvailable(final Network network) {
        BelleNoSpeechPlugin.markNetworkObserved(plugin);
    }
}

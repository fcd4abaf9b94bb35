package com.mivoro.a360tube.a360tube.remoterendering;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * Finds the render servers on the local network. Each service found is resolved, and the resolved
 * info, with host, port and the TXT attributes TubeMessages reads (VERSION, Name, NrOfCores,
 * HostName, ListenPort), is handed to the Discovered callback.
 */
public class ServiceDiscovery {
    private static final String TAG = ServiceDiscovery.class.getSimpleName();
    /**
     * DNS-SD service type the render servers advertise; only services of this type are found and
     * resolved.
     */
    public static final String SERVICE_TYPE = "_tuberender._tcp.";

    public interface Discovered {
        void onServiceDiscovered(NsdServiceInfo info);
    }

    private NsdManager m_nsdManager;
    private Discovered m_discovered;

    /**
     * Kept in a field because stopping discovery through NsdManager takes this same listener
     * instance.
     */
    private NsdManager.DiscoveryListener m_discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.d(TAG, "Discovery started : " + serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            Log.d(TAG, "Service found : " + service);
            // A resolve listener serves one request at a time, so each service gets its own.
            m_nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    // A failed resolve is only logged and not retried, so that server is never
                    // reported to the callback.
                    Log.e(TAG, "Resolve failed : " + serviceInfo + " error " + errorCode);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    // Only resolved services reach the callback, with host, port and TXT
                    // attributes filled in.
                    m_discovered.onServiceDiscovered(serviceInfo);
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            // Lost servers are only logged; the callback is never told that a server went away.
            Log.d(TAG, "Service lost : " + service);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.d(TAG, "Discovery stopped : " + serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Discovery failed : " + serviceType + " error " + errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Stop discovery failed : " + serviceType + " error " + errorCode);
        }
    };

    /**
     * Discovery starts as soon as the object is built. The callback must not be null, because
     * every resolved service calls it.
     */
    public ServiceDiscovery(Context context, Discovered discovered) {
        // Set before discovery starts, so a result that arrives early already finds the callback.
        m_discovered = discovered;
        m_nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        m_nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, m_discoveryListener);
    }
}

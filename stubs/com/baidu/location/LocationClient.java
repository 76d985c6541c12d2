// Stand-in for the Baidu location SDK's LocationClient, written for this project. start() reads
// Android's own LocationManager (last known fix of GPS, then NETWORK, then any enabled provider;
// otherwise it asks for one update), turns the fix into an Address with android.location.Geocoder
// on a background thread, and reports a BDLocation to the registered listeners on the main thread.
// stop() drops pending work and stops further reports.
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reports positions from Android's own LocationManager and Geocoder, where the Baidu SDK locates
 * through its own service. Each start() tries for one fix, geocodes it on a daemon thread and
 * hands it to the listeners on the main looper. The session counter drops any result that arrives
 * after a later start() or a stop().
 */
public class LocationClient {

    private static final String TAG = "LocationClient";

    private final Context context;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private LocationListener pendingUpdate;
    private boolean started;
    /** Bumped by start() and stop(); work from an older session is dropped. */
    private int session;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.geocoder = new Geocoder(this.context, Locale.getDefault());
    }

    /** The geocoder used for addresses (a Robolectric test gives it addresses via ShadowGeocoder). */
    public Geocoder getGeocoder() {
        return geocoder;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public synchronized void start() {
        cancelPendingUpdate();
        started = true;
        final int current = ++session;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            Log.w(TAG, "no LocationManager");
            return;
        }
        List<String> providers = providers(manager);
        for (String provider : providers) {
            Location last = null;
            try {
                last = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                Log.w(TAG, "no permission for " + provider);
            } catch (IllegalArgumentException e) {
                // unknown provider
            }
            if (accept(last)) {
                resolve(last, current);
                return;
            }
        }
        requestUpdate(manager, providers, current);
    }

    public synchronized void stop() {
        started = false;
        session++;
        cancelPendingUpdate();
    }

    /** Providers to ask, in order, for the option's location mode. */
    private List<String> providers(LocationManager manager) {
        LocationClientOption.LocationMode mode = option.locationMode;
        List<String> result = new ArrayList<String>();
        if (mode != LocationClientOption.LocationMode.Battery_Saving) {
            result.add(LocationManager.GPS_PROVIDER);
        }
        if (mode == LocationClientOption.LocationMode.Device_Sensors) {
            return result;
        }
        result.add(LocationManager.NETWORK_PROVIDER);
        List<String> listed = null;
        try {
            listed = manager.getProviders(true);
        } catch (SecurityException e) {
            Log.w(TAG, "cannot list providers");
        }
        if (listed != null) {
            for (String provider : listed) {
                boolean excluded = mode == LocationClientOption.LocationMode.Battery_Saving
                        && LocationManager.GPS_PROVIDER.equals(provider);
                if (!excluded && !result.contains(provider)) {
                    result.add(provider);
                }
            }
        }
        return result;
    }

    private boolean accept(Location location) {
        return location != null && (option.enableSimulateGps || !location.isFromMockProvider());
    }

    /** Asks the first enabled provider for a single update. */
    private void requestUpdate(final LocationManager manager, List<String> providers, final int current) {
        for (String provider : providers) {
            boolean enabled;
            try {
                enabled = manager.isProviderEnabled(provider);
            } catch (IllegalArgumentException e) {
                enabled = false;
            }
            if (!enabled || LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            LocationListener update = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    synchronized (LocationClient.this) {
                        if (pendingUpdate != this || current != session || !accept(location)) {
                            return;
                        }
                        cancelPendingUpdate();
                        resolve(location, current);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                manager.requestLocationUpdates(provider, 0L, 0f, update, Looper.getMainLooper());
                pendingUpdate = update;
                Log.i(TAG, "waiting for an update from " + provider);
                return;
            } catch (SecurityException e) {
                Log.w(TAG, "no permission for " + provider);
            } catch (IllegalArgumentException e) {
                // unknown provider
            }
        }
        Log.w(TAG, "no location provider available");
    }

    private void cancelPendingUpdate() {
        if (pendingUpdate == null) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(pendingUpdate);
        }
        pendingUpdate = null;
    }

    /** Geocodes off the main thread, then reports on the main thread. */
    private void resolve(final Location location, final int current) {
        final boolean needAddress = option.isNeedAddress;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // This stub passes the coordinates on exactly as the Android fix gives them, in
                // WGS84, and ignores the option's coorType. The Baidu SDK instead converts them to
                // the requested system, such as the default gcj02.
                final BDLocation result = new BDLocation(location.getLatitude(), location.getLongitude(),
                        needAddress ? geocode(location.getLatitude(), location.getLongitude()) : null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, current);
                    }
                });
            }
        }, TAG);
        worker.setDaemon(true);
        worker.start();
    }

    private Address geocode(double latitude, double longitude) {
        List<android.location.Address> found;
        try {
            found = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (Exception e) {
            Log.w(TAG, "geocoder failed: " + e);
            return null;
        }
        if (found == null || found.isEmpty() || found.get(0) == null) {
            return null;
        }
        android.location.Address source = found.get(0);
        Address address = new Address();
        address.country = source.getCountryName();
        address.countryCode = source.getCountryCode();
        address.province = source.getAdminArea();
        address.city = source.getLocality() != null ? source.getLocality() : source.getSubAdminArea();
        address.district = source.getSubLocality();
        address.street = source.getThoroughfare();
        address.streetNumber = source.getSubThoroughfare();
        address.address = fullLine(source, address);
        return address;
    }

    /** The geocoder's address lines joined, or the parts joined when it gave no line. */
    private static String fullLine(android.location.Address source, Address parts) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i <= source.getMaxAddressLineIndex(); i++) {
            String text = source.getAddressLine(i);
            if (text != null && text.length() > 0) {
                if (line.length() > 0) {
                    line.append(", ");
                }
                line.append(text);
            }
        }
        if (line.length() == 0) {
            String[] pieces = {parts.country, parts.province, parts.city, parts.district, parts.street, parts.streetNumber};
            for (String piece : pieces) {
                if (piece != null && piece.length() > 0) {
                    if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(piece);
                }
            }
        }
        return line.length() > 0 ? line.toString() : null;
    }

    private void deliver(BDLocation result, int current) {
        List<BDLocationListener> targets;
        synchronized (this) {
            if (!started || current != session) {
                return;
            }
            targets = new ArrayList<BDLocationListener>(listeners);
        }
        for (BDLocationListener listener : targets) {
            listener.onReceiveLocation(result);
        }
    }
}

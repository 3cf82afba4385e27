/*
 * Gets one location fix for a caller. It asks for a fine fix first and falls back to a coarse one,
 * and each attempt is limited by a 5 second timer. init must run first to set locationManager;
 * until then requestSingleUpdate does nothing. Both request paths and the listener share the
 * timeoutTimer field, so an arriving fix cancels whichever timer is stored there. A fix is passed
 * on only when forced, or when more than MIN_LOCATION_INTERVAL has passed since the last update
 * time kept by GlobalDataManager.
 */
package com.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.syvitra.GlobalDataManager;

public class SingleShotLocationProvider {

    public final double DEBUG_LATITUDE = 49.8951;
    public final double DEBUG_LONGITUDE =  97.1384;

    /**
     * Created eagerly with the class; getInstance returns this one object.
     */
    private static final SingleShotLocationProvider ourInstance = new SingleShotLocationProvider();
    public LocationManager locationManager;
    CountDownTimer timeoutTimer;

    /**
     * In milliseconds, per attempt, so a GPS attempt followed by a network attempt can take up to
     * 10 seconds before onLocationUnavailable.
     */
    private static final long LOCATION_TIMEOUT = 5000;
    private static final long MIN_LOCATION_INTERVAL = 5000;

    Context context;

    public static SingleShotLocationProvider getInstance() {
        return ourInstance;
    }

    public void init(Context context){
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public SingleShotLocationProvider() {}

    public void requestSingleUpdate(final Context context, final LocationCallback callback) {
        requestSingleUpdate(context, callback, false);
    }

    @SuppressLint("MissingPermission")
    public void requestSingleUpdate(final Context context, final LocationCallback callback, boolean forceLocation) {
        if(locationManager != null){
            final MyLocationListener locationListener = new MyLocationListener(callback, forceLocation);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGPSEnabled) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // A null looper delivers the callback on the calling thread's Looper, so the
                // caller must be on a thread that has one, such as the main thread. The
                // CountDownTimer needs one too.
                locationManager.requestSingleUpdate(criteria, locationListener, null);

                // Falls back to the network provider if GPS gives no fix in time
                timeoutTimer = new CountDownTimer(LOCATION_TIMEOUT, LOCATION_TIMEOUT) {
                    @Override
                    public void onTick(long timeRemaining) {
                    }

                    @Override
                    public void onFinish() {
                        // The GPS request is dropped, and without the network provider the caller
                        // hears that no location is available.
                        locationManager.removeUpdates(locationListener);
                        // isNetworkEnabled is the value read when the request started, not when
                        // the timer fires.
                        if(isNetworkEnabled) {
                            getWifiLocation(callback, forceLocation);
                        } else if (callback != null) {
                            callback.onLocationUnavailable();
                        }
                    }
                };
                timeoutTimer.start();
            } else if (isNetworkEnabled) {
                getWifiLocation(callback, forceLocation);
            }

            // Reached only when both providers are off. Other cases report through the listener or
            // a timer.
            if (!isGPSEnabled && !isNetworkEnabled && callback != null) {
                callback.onLocationUnavailable();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void getWifiLocation(LocationCallback callback, boolean forceLocation) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        final MyLocationListener locationListener = new MyLocationListener(callback, forceLocation);
        locationManager.requestSingleUpdate(criteria, locationListener, null);

        if(timeoutTimer != null) {
            // Stops any earlier timer so that only the network attempt's timeout stays in the
            // field.
            timeoutTimer.cancel();
        }

        timeoutTimer = new CountDownTimer(LOCATION_TIMEOUT, LOCATION_TIMEOUT) {
            @Override
            public void onTick(long timeRemaining) {
            }

            @Override
            public void onFinish() {
                // Unregistering first keeps a late fix from reaching a caller already told no
                // location is available.
                locationManager.removeUpdates(locationListener);
                callback.onLocationUnavailable();
            }
        };
        timeoutTimer.start();
    }

    /**
     * One instance per attempt, carrying the caller's callback and whether to skip the interval
     * check.
     */
    class MyLocationListener implements LocationListener {

        LocationCallback callback;
        boolean forceIt;

        /**
         * Listeners built this way never force delivery, so their fixes always obey
         * MIN_LOCATION_INTERVAL.
         */
        public MyLocationListener(LocationCallback callback) {
            this.callback = callback;
            forceIt = false;
        }

        public MyLocationListener(LocationCallback callback, boolean forceIt) {
            this.callback = callback;
            this.forceIt = forceIt;
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d("LOCATION_DEBUG", "ONLOCATIONCHANGED");
            // The pending timeout stops as soon as any fix arrives.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            // Example: with the last update at 10000 ms and now 13000 ms, the gap of 3000 is not
            // over 5000, so the fix is dropped unless forceIt is true. At 16000 ms it is
            // delivered.
            if (forceIt || (System.currentTimeMillis() - GlobalDataManager.getInstance().getLastLocationUpdateTime() > MIN_LOCATION_INTERVAL)) {
                callback.onNewLocationAvailable(location);
                // Unregisters this listener after delivery so the caller gets a single fix.
                locationManager.removeUpdates(this);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("LOCATION_DEBUG", "ONSTATUSCHANGED");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("LOCATION_DEBUG", "ONPROVIDERENABLED");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("LOCATION_DEBUG", "ONPROVIDERDISABLED");
        }
    }

    public interface LocationCallback {
        public void onNewLocationAvailable(Location location);
        public void onLocationUnavailable();
    }

    /**
     * Uses its own LocationManager, so it works before init. Returns true when either provider is
     * on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return (isNetworkEnabled || isGPSEnabled);
    }
}

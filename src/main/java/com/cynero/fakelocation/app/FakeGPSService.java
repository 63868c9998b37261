/*
 * Registers the GPS test provider with the LocationManager and, on a background thread, pushes one
 * fixed coordinate to it once a second until the volatile shouldFake flag is cleared. A caller in
 * the same process gets the instance through LocalBinder, calls fakeLocation to start and
 * stopFaking to stop. Both methods coordinate with the worker thread only through that flag and
 * fixed sleeps that outlast the worker's one-second pause. fakeLocation also posts notification
 * 9856, which stopFaking cancels, and then sends the user to the home screen.
 */
package com.cynero.fakelocation.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

public class FakeGPSService extends Service {

    public static final String MOCK_PROVIDER = "fakeGPSProvider";
    private LocationManager locationManager;
    private NotificationManager notificationManager;
    Notification notification;
    /**
     * Volatile so the worker thread sees writes made on the caller's thread. The activity also
     * reads it to choose the button icon and status text.
     */
    public volatile boolean shouldFake = false;
    /**
     * Holds the last worker started by fakeLocation. It is never reset to null, so every call
     * after the first goes through the hand-over wait.
     */
    private Thread thread = null;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Hands back the service object itself, so a client bound in the same process calls its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        FakeGPSService getService() {
            return FakeGPSService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
        // without the guarantee that onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Builds a fix tagged as GPS with accuracy 16 m, zero altitude and bearing, and both a
     * wall-clock and an elapsed-realtime timestamp. The platform rejects test fixes that lack
     * accuracy or timestamps, which is why all three are set before the fix goes to the test
     * provider.
     */
    private void setLocation(double lat, double lng){
        final Location gpsLocation = new Location(LocationManager.GPS_PROVIDER);
        // setElapsedRealtimeNanos exists only from API 17, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            gpsLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
        gpsLocation.setLatitude(lat);
        gpsLocation.setLongitude(lng);
        gpsLocation.setAccuracy(16);
        gpsLocation.setAltitude(0);
        gpsLocation.setTime(System.currentTimeMillis());
        gpsLocation.setBearing(0);
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, gpsLocation);
    }

    /**
     * Returns false at once, leaving the flag and thread untouched, if registering, enabling or
     * marking the provider available throws. This happens, for example, when the app may not mock
     * locations. Otherwise it starts a fresh worker, posts the notification and returns true.
     */
    public boolean fakeLocation(final Double lat, final Double lng) {
        try {
            // The seven false flags declare the following: no network, satellite or cell
            // requirement, no monetary cost, and no altitude, speed or bearing support.
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        } catch (Exception e){
            return false;
        }

        shouldFake = true;
        Toast.makeText(getBaseContext(), "Setting fake location...", Toast.LENGTH_SHORT).show();

        //we wait for the thread to end
        if (thread != null){
            // An earlier worker sleeps 1000 ms between passes, so clearing the flag makes it exit
            // within about a second. The helper restores the flag at 1200 ms and this thread sets
            // it again at 1300 ms, so the new worker starts with shouldFake true. The caller is
            // blocked for about 1.3 s.
            shouldFake = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1200);
                        shouldFake = true;
                    } catch (InterruptedException e) {

                    }
                }
            }).start();

            try{
                Thread.sleep(1300);
                shouldFake=true;
            } catch (InterruptedException e) { }
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass publishes the fix before checking the flag, so one last fix is sent
                // after shouldFake is cleared.
                while (true){

                    //here we set the location
                    setLocation(lat,lng);

                    //here we check if the thread should stop or continue
                    if (!shouldFake){
                        break;
                    }

                    try{
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        stopSelf();
                    }
                }
            }
        });
        thread.start();

        int icon = R.drawable.notification;

        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(this, MapsActivity.class);
        // Tapping the notification opens MapsActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification = new Notification.Builder(context).setSmallIcon(icon).setTicker("Title").setWhen(System.currentTimeMillis())
                .setContentTitle("Fake Location").setContentText("Fake location service is on").setContentIntent(contentIntent).build();
        // Id 9856 must match the cancel call in stopFaking.
        notificationManager.notify(9856, notification);

        //we open the home screen
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);

        return true;
    }

    /**
     * Clears the flag, then blocks the calling thread for 1200 ms. This is longer than the
     * worker's 1000 ms sleep, so the worker sees the flag and exits before the provider is cleared
     * and removed. Cleanup failures are swallowed, and stopSelf only ends the service once no
     * client is still bound.
     */
    public void stopFaking() {

        //first we turn off the thread faking the location
        shouldFake = false;

        //we wait for the thread to make sure it dies
        try{
            Thread.sleep(1200);
        } catch (InterruptedException e) {

        }

        try{
            locationManager.clearTestProviderLocation(LocationManager.GPS_PROVIDER);
            // Removing the provider while the worker still ran would make its next
            // setTestProviderLocation throw inside that thread. The sleep above prevents this.
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
            notificationManager.cancel(9856);
        }catch (Exception e) {
            //errors while cleaning up are ignored
        }

        //we close the service
        stopSelf();
    }
}

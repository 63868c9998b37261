/*
 * A map screen where the user pans to a point and starts or stops faking that point through
 * FakeGPSService. onCreate binds to the service, but the instance arrives later in mConnection.
 * From then on its shouldFake flag drives the status text and the start/stop button's icon and
 * colour, in onServiceConnected, onResume and enableService. Saved places are reloaded from
 * LocationsDataSource into locationList on each resume, appended to by saveLocation and picked
 * from the options menu. searchLocation sends a text query with Volley and centres the map on the
 * first hit. The screen also loads ads, sends analytics events and may offer a donation dialog
 * after faking stops.
 */
package com.cynero.fakelocation.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.tappx.TAPPXAdBanner;
import com.tappx.TAPPXAdNative;
import com.tappx.TAPPXAdNativeObject;
import com.cynero.fakelocation.app.db.Location;
import com.cynero.fakelocation.app.db.LocationsDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity {

    private GoogleMap mMap;
    private Integer mMockGpsProviderIndex = 0;
    public static final String LOG_TAG = "MockGpsProviderActivity";
    private static final String MOCK_GPS_PROVIDER_INDEX = "GpsMockProviderIndex";
    private FakeGPSService fakeGPSService;
    private TextView statusTextView;
    private Intent serviceIntent;
    /**
     * Set as soon as bindService is called, before the connection exists. doUnbindService checks
     * it so teardown runs at most once.
     */
    boolean mIsBound = false;
    FloatingActionButton startStopButton;
    /**
     * %s is filled at the search step with the URI-encoded query. The system property places.url
     * can point the search at another server.
     */
    final String url = System.getProperty("places.url", "https://maps.googleapis.com/maps/api/place/textsearch/json?key=YOUR_MAPS_API_KEY&query=%s");

    private final String TAPPX_KEY = "YOUR_TAPPX_KEY";
    private TAPPXAdNative mtappxAdNative;
    private TAPPXAdNativeObject tappxAdNative;
    private PublisherAdView adBanner = null;
    int COARSE_LOCATION_PERMISSIONS = 1;

    //google analytics
    public static GoogleAnalytics analytics;
    /**
     * Static fields assigned in onCreate. The dialog and menu handlers send through tracker, so
     * they rely on onCreate having run first.
     */
    public static Tracker tracker;

    //db
    private LocationsDataSource locationsDataSource;
    private List<Location> locationList;

    //popup
    public ProgressDialog dialog;

    //ads
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        //check mock locations enabled
        String mockLocation = Settings.Secure.getString(getContentResolver(), "mock_location");

        startStopButton = (FloatingActionButton) findViewById(R.id.startStopBtn);

        //show ads
        int wantToShow = new Random().nextInt(2);

        // nextInt(2) returns 0 or 1, so the interstitial is requested on about half of all
        // launches.
        if(1 == wantToShow) {
            // Create the interstitial.
            final InterstitialAd interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            // Create ad request.
            AdRequest fullPageAdRequest = new AdRequest.Builder().build();

            // Begin loading your interstitial.
            interstitial.loadAd(fullPageAdRequest);

            // Set an AdListener.
            interstitial.setAdListener(new AdListener() {
                // The ad is shown the moment loading completes, not at a chosen point in the flow.
                public void onAdLoaded() {
                    interstitial.show();
                }
            });
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //set analytics
        this.analytics = GoogleAnalytics.getInstance(this);
        // The period is in seconds, so queued hits are sent in batches every 30 minutes.
        this.analytics.setLocalDispatchPeriod(1800);
        this.tracker = this.analytics.newTracker("UA-00000000-0");
        this.tracker.enableExceptionReporting(true);
        this.tracker.enableAdvertisingIdCollection(true);
        this.tracker.enableAutoActivityTracking(true);
        this.tracker.send(new HitBuilders.EventBuilder().setCategory("open the app").setAction("open the app").setLabel("open the app").build());

        this.statusTextView = (TextView) findViewById(R.id.statusTextView);

        // obtain the map if it was not obtained yet
        setUpMapIfNeeded();

        // turn on service
        doBindService();

        //set the state of the service button (on/off)
        if (this.fakeGPSService != null && this.fakeGPSService.shouldFake == false) {
            this.statusTextView.setText("Service off");
            this.startStopButton.setImageResource(R.drawable.play);
            this.startStopButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(76, 175, 80)));
        } else {
            // The bound service is delivered through a callback that runs after onCreate returns,
            // so fakeGPSService is still null here. On a fresh start this branch therefore shows
            // the red stop icon until onServiceConnected sets the real state.
            this.startStopButton.setImageResource(R.drawable.stop);
            this.startStopButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(244, 67, 54)));
        }
    }

    /**
     * Reads "shouldShowPopup" from the "PREFERENCE" file, defaulting to true, so the dialog
     * appears on the first stop. "Later" leaves the flag set, so the dialog returns on the next
     * stop. "Never" and "Yes" store false, and "Yes" also opens the store page of the paid app.
     */
    public void showPopupIfNeeded(){

        //check if need to show popup if needed
        boolean shouldShow = this.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("shouldShowPopup", true);
        if (shouldShow == false){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage("Want to donate us? buy Fake GPS location plus (no ads).. \nThank you :)")
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.send(new HitBuilders.EventBuilder().setCategory("donate").setAction("donate-later").setLabel("donate-later").build());
                    }
                })
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MapsActivity.this.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("shouldShowPopup", false).apply();
                        tracker.send(new HitBuilders.EventBuilder().setCategory("donate").setAction("donate-never").setLabel("donate-never").build());
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MapsActivity.this.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("shouldShowPopup", false).apply();
                        tracker.send(new HitBuilders.EventBuilder().setCategory("donate").setAction("donate-yes").setLabel("donate-yes").build());
                        String proPackageName = "com.cynero.fakelocationplus";
                        Intent getProIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+proPackageName));
                        startActivity(getProIntent);
                    }
                });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.maps_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Case order does not affect matching. The default branch handles only ids not listed,
        // passing them to the superclass.
        switch (item.getItemId()) {
            case R.id.actionSave:
                saveLocation();
                break;
            case R.id.actionShowSavedLocations:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_choose_location);
                // The dialog rows are built from locationList in its current order, and onClick
                // uses the clicked position as an index into the same list. With no saved places,
                // the dialog shows no rows.
                CharSequence[] names = new CharSequence[this.locationList.size()];
                for (int i=0; i<this.locationList.size(); i++){
                    names[i] = this.locationList.get(i).getName();
                }
                builder.setItems(names,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                double lat = MapsActivity.this.locationList.get(position).getLat();
                                double lng = MapsActivity.this.locationList.get(position).getLng();

                                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
                                CameraUpdate zoom = CameraUpdateFactory.zoomTo(12);

                                // moveCamera centres the map instantly; the animated zoom to level
                                // 12 follows from that new centre.
                                mMap.moveCamera(center);
                                mMap.animateCamera(zoom);
                            }
                        });
                builder.show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.actionInfo:
                showInfo();
            break;
            case R.id.actionGetPro:
                this.tracker.send(new HitBuilders.EventBuilder().setCategory("getPro").setAction("getPro clicked").setLabel("getPro clicked").build());
                String proPackageName = "com.cynero.fakelocationplus";
                Intent getProIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+proPackageName));
                startActivity(getProIntent);
            break;
        }
        return result;
    }

    /**
     * Saves the map camera's current centre, not a tapped point, under the typed name. The write
     * happens only when the user presses Save. Coordinates are narrowed to float, whose step near
     * latitude 48 is 2^-18, about 0.0000038 degrees or roughly 0.4 m. The same values are then
     * appended to locationList so the menu shows the place at once.
     */
    public void saveLocation(){
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Set location name:");
        alert.setMessage("Name:");

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Save",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CameraPosition pos = mMap.getCameraPosition();
                try {
                    MapsActivity.this.locationsDataSource.open();
                    MapsActivity.this.locationsDataSource.createLocation(input.getText().toString(), (float)pos.target.latitude, (float)pos.target.longitude);
                    MapsActivity.this.locationsDataSource.close();
                } catch (SQLException e) {
                    Toast.makeText(MapsActivity.this, "Error, try again later", Toast.LENGTH_SHORT).show();
                }
                Location location = new Location();
                location.setLat((float)pos.target.latitude);
                location.setLng((float)pos.target.longitude);
                location.setName(input.getText().toString());
                // The place is appended even when the database write threw, so it stays listed
                // until the next onResume reloads locationList from the database.
                locationList.add(location);
            }
        });
        alert.show();
    }

    /**
     * The Yes button opens the developer options screen, where the mock location setting is found.
     */
    public void showInfo(){
        new AlertDialog.Builder(this)
            .setTitle("Info")
            .setMessage("This app need the \"Allow mock location\" option to be enabled.. \n\nClick the yes button and enable 'Allow mock location'\n\nIf you use android 6 you need select this app in the \"Select mock location app\" in the same menu")
            .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //open the developer options screen
                    startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), 0);
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .create().show();
    }

    /**
     * Acts as a toggle. If the bound service is faking, it restores the green play button, stops
     * the service and may show the donation popup. Otherwise it checks the "mock_location" secure
     * setting, where only the exact string "0" blocks. A missing setting (null) counts as allowed,
     * so the attempt goes ahead, and a registration failure in fakeLocation then opens showInfo.
     */
    public void enableService(View v) {

        if (fakeGPSService != null && fakeGPSService.shouldFake == true) {
            // The icon changes before disableService, whose stopFaking blocks this thread for
            // about 1.2 s.
            this.startStopButton.setImageResource(R.drawable.play);
            this.startStopButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(76, 175, 80)));
            disableService(v);

            //check if need to show popup if needed
            showPopupIfNeeded();
        } else {

            //check mock locations enabled
            String mockLocation = Settings.Secure.getString(getContentResolver(), "mock_location");
            if ("0".equals(mockLocation)) {
                new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Mock location is disable, click on the info button and follow the instructions")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //just close
                            dialog.cancel();
                        }
                    })
                    .create().show();
            } else {
                CameraPosition cameraPosition = mMap.getCameraPosition();
                double lat = cameraPosition.target.latitude;
                double lng = cameraPosition.target.longitude;
                // Fakes the camera's current centre. This runs on the UI thread, so a repeat start
                // also waits out the service's 1.3 s hand-over before the button changes.
                boolean success = fakeGPSService.fakeLocation(lat, lng);

                if (success == false) {
                    showInfo();
                } else {
                    this.startStopButton.setImageResource(R.drawable.stop);
                    this.startStopButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(244, 67, 54)));

                    statusTextView.setText("Service on");
                }
            }
        }
    }

    /**
     * stopFaking sleeps 1200 ms on the calling thread, here the UI thread. It then calls stopSelf,
     * but the binding held by this activity keeps the service alive for the next start.
     */
    public void disableService(View v){
        // stop the service
        fakeGPSService.stopFaking();
        statusTextView.setText("Service off");
    }

    public void searchLocation(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Search");

        // Set up the input
        final EditText input = new EditText(this);
        // Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.create();

        builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final ProgressDialog progress = new ProgressDialog(MapsActivity.this);
                progress.setTitle("Loading..");
                progress.setTitle("Wait while searching..");
                progress.show();

                // The typed text is URI-encoded before being placed into the %s slot, so "new
                // york" becomes "new%20york".
                String address = String.format(url, Uri.encode(input.getText().toString()));

                // Creating volley request obj
                JsonObjectRequest req = new JsonObjectRequest(address, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // The progress dialog is dismissed first, on both the success and the
                            // error listener, so it never stays open after a reply.
                            progress.dismiss();

                            try {
                                JSONArray results = response.getJSONArray("results");

                                // No results gives a toast. A reply without a "results" array
                                // throws JSONException, which is swallowed, leaving the map where
                                // it was.
                                if (results.length() == 0) {
                                    Toast.makeText(MapsActivity.this, "Not found, try again...", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Only the first result is used, read from
                                    // results[0].geometry.location, then centred and zoomed the
                                    // same way as for saved places.
                                    JSONObject location = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");

                                    Double lat = location.getDouble("lat");
                                    Double lng = location.getDouble("lng");

                                    CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
                                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(12);

                                    mMap.moveCamera(center);
                                    mMap.animateCamera(zoom);
                                }

                            } catch (JSONException e) {
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures only close the progress dialog; no message
                            // is shown.
                            progress.dismiss();
                        }
                    }
                );

                // Adding request to volley request queue
                Controller.getInstance(MapsActivity.this.getApplicationContext()).addToRequestQueue(req);

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Both callbacks run on the main thread. The cast to LocalBinder works only because the
     * service runs in this process and returns that binder from onBind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            fakeGPSService = ((FakeGPSService.LocalBinder)service).getService();

            if (fakeGPSService == null) {
                statusTextView.setText("Service off");
                startStopButton.setImageResource(R.drawable.play);
                startStopButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(76, 175, 80)));
            } else {
                // The button and status text follow the service's flag, so the screen shows
                // whatever state the service is in when the connection arrives.
                if (fakeGPSService.shouldFake == false) {
                    statusTextView.setText("Service off");
                    startStopButton.setImageResource(R.drawable.play);
                    startStopButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(76, 175, 80)));
                } else {
                    statusTextView.setText("Service on");
                    startStopButton.setImageResource(R.drawable.stop);
                    startStopButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(244, 67, 54)));
                }
            }
        }

        // Called only when the service's process dies, not on unbindService. Nulling the field
        // makes the later checks treat the service as absent.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            fakeGPSService = null;
            statusTextView.setText("Service off");
            startStopButton.setImageResource(R.drawable.play);
            startStopButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(76, 175, 80)));
        }
    };

    /**
     * Binds to the service
     */
    private void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed. The call returns before the connection
        // exists, and the instance arrives in mConnection.onServiceConnected.
        serviceIntent = new Intent(MapsActivity.this,
                FakeGPSService.class);
        bindService(
                serviceIntent,
                mConnection,
                Context.BIND_AUTO_CREATE
        );
        mIsBound = true;
    }

    /**
     * Unbinds from the service.
     */
    private void doUnbindService() {
        // Stops faking first, which removes the test provider and blocks for 1.2 s. Then it stops
        // and unbinds the service. With no clients left and the service stopped, the system can
        // destroy it, so closing this screen ends any faking.
        if (mIsBound) {
            fakeGPSService.stopFaking();
            stopService(serviceIntent);
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(MOCK_GPS_PROVIDER_INDEX,
                mMockGpsProviderIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        TAPPXAdBanner.Destroy(adBanner);

        doUnbindService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //db
        this.locationsDataSource = new LocationsDataSource(this.getApplicationContext());
        //open connection to db
        try {
            this.locationsDataSource.open();

            //retrieve all locations
            this.locationList = this.locationsDataSource.getAllLocations();
            this.locationsDataSource.close();
        } catch (SQLException e) {
            // The database can't be opened: no saved locations are listed.
            this.locationList = new ArrayList<Location>();
        }

        TAPPXAdBanner.Resume(adBanner);

        // obtain the map if it was not obtained yet
        setUpMapIfNeeded();

        //set the state of the service button (on/off)
        if (this.fakeGPSService != null && this.fakeGPSService.shouldFake == false) {
            this.statusTextView.setText("Service off");
            this.startStopButton.setImageResource(R.drawable.play);
            this.startStopButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(76, 175, 80)));
        } else if (this.fakeGPSService != null && this.fakeGPSService.shouldFake == true) {
            this.statusTextView.setText("Service on");
            this.startStopButton.setImageResource(R.drawable.stop);
            this.startStopButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(244, 67, 54)));
        }
    }

    @Override
    public void onPause() {
        // The banner is paused before the superclass pause, mirroring the resume call made after
        // the superclass resume.
        TAPPXAdBanner.Pause(adBanner);
        super.onPause();
    }

    /**
     * Obtains the map from the map fragment if it was not obtained yet.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
            }
        }
    }
}

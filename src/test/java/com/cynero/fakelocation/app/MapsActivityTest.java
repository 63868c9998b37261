/*
 * Robolectric tests that drive MapsActivity through its button, menu and dialogs. They check
 * status text, icon and tint, pushed fixes, notifications, started intents, stored locations and
 * the camera. Each test gets a fresh service and screen from Launch.start. Every helper that
 * clicks idles the main looper afterwards, so assertions see the finished result. Location fixes
 * are read from the blocking queue that the location manager shadow fills.
 */
package com.cynero.fakelocation.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cynero.fakelocation.app.db.LocationsDataSource;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMockLocationManager.class)
public class MapsActivityTest {

    /**
     * Expected data of the view intent started both by the donate dialog's positive button and by
     * the Get Pro menu item.
     */
    private static final String STORE_PAGE = "http://play.google.com/store/apps/details?id=com.cynero.fakelocationplus";

    private final Application application = RuntimeEnvironment.getApplication();
    private FakeGPSService service;
    private ActivityController<MapsActivity> controller;
    private MapsActivity activity;

    @Before
    public void launch() throws Exception {
        // The shadow's fields are static and outlive a test, so queued fixes and the throw flag
        // are reset before each launch.
        ShadowMockLocationManager.fixes.clear();
        ShadowMockLocationManager.setupThrows = false;
        // Builds the service directly so tests can read its shouldFake field and its shadow's
        // stopped state.
        service = Robolectric.buildService(FakeGPSService.class).create().get();
        controller = Launch.start(service);
        activity = controller.get();
    }

    @After
    public void close() {
        // Some tests close the screen themselves, so the lifecycle is only driven to destroy when
        // that hasn't happened yet.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void pressStartStop() {
        activity.findViewById(R.id.startStopBtn).performClick();
        idle();
    }

    private void menu(int id) {
        // Calls the handler directly with a RoboMenuItem that carries only the id, bypassing the
        // menu UI.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString();
    }

    private int buttonColour() {
        // The tint list's default colour is the button's resting tint, compared against exact RGB
        // values.
        return ((FloatingActionButton) activity.findViewById(R.id.startStopBtn)).getBackgroundTintList().getDefaultColor();
    }

    private GoogleMap map() {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private AlertDialog dialog() {
        // Returns the most recently created alert dialog, so assertions always refer to whatever
        // the last action showed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Types the text into the latest dialog's input and presses its positive button. */
    private void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    private void saveLocation(String name, double lat, double lng) {
        // Saving stores the camera centre, so the camera is moved to the point first.
        map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        menu(R.id.actionSave);
        type(name);
    }

    private Notification notification() {
        // Robolectric returns null when no notification with this id is posted, which the stop and
        // close tests rely on.
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9856);
    }

    private Intent nextStartedActivity() {
        return shadowOf(application).getNextStartedActivity();
    }

    private void search(String place) throws InterruptedException {
        activity.findViewById(R.id.searchBtn).performClick();
        idle();
        type(place);
        // Volley answers on its own threads and delivers on the main looper.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null && map().getCameraPosition().zoom != 12; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void launchShowsServiceOffWithGreenPlayButton() {
        assertEquals("Service off", status());
        assertEquals("play", Launch.button(activity));
        assertEquals(Color.rgb(76, 175, 80), buttonColour());
    }

    @Test
    public void startPushesCameraCentreAndShowsServiceOn() throws Exception {
        map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(32.0853, 34.7818)));
        pressStartStop();

        // Waits up to 5 s for the first pushed fix instead of reading the queue at once; a timeout
        // would give null and fail here.
        Location fix = ShadowMockLocationManager.fixes.poll(5, TimeUnit.SECONDS);
        assertEquals(32.0853, fix.getLatitude(), 0);
        assertEquals(34.7818, fix.getLongitude(), 0);
        assertNotNull(notification());
        // Starting is expected to send the user to the home screen with a CATEGORY_HOME intent.
        assertTrue(nextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("Service on", status());
        assertEquals("stop", Launch.button(activity));
        assertEquals(Color.rgb(244, 67, 54), buttonColour());
    }

    @Test
    public void startIsRefusedWhenMockLocationIsOffOrSetupThrows() throws Exception {
        // Turns the mock-location secure setting off, so starting must be refused with a dialog
        // and faking must stay off.
        Settings.Secure.putString(activity.getContentResolver(), "mock_location", "0");
        pressStartStop();
        assertEquals("Mock location is disable, click on the info button and follow the instructions", shadowOf(dialog()).getMessage());
        assertFalse(service.shouldFake);

        Settings.Secure.putString(activity.getContentResolver(), "mock_location", "1");
        // With the setting back on, the test provider setup now throws, so the refusal must come
        // from that failure path instead.
        ShadowMockLocationManager.setupThrows = true;
        pressStartStop();
        assertEquals("Info", shadowOf(dialog()).getTitle());
        assertFalse(service.shouldFake);
        // A 1.1 s window without any fix shows that nothing was pushed after the refused start.
        assertNull(ShadowMockLocationManager.fixes.poll(1100, TimeUnit.MILLISECONDS));
        assertEquals("Service off", status());
        assertEquals("play", Launch.button(activity));
    }

    @Test
    public void stopEndsFakingAndShowsTheDonatePopup() throws Exception {
        pressStartStop();
        pressStartStop();

        assertNull(notification());
        // Fixes pushed while running are dropped first, so the following 1.1 s quiet window proves
        // pushing stopped.
        ShadowMockLocationManager.fixes.clear();
        assertNull(ShadowMockLocationManager.fixes.poll(1100, TimeUnit.MILLISECONDS));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Service off", status());
        assertEquals("play", Launch.button(activity));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Want to donate us?"));
    }

    @Test
    public void donateLaterKeepsThePopupAndNeverEndsIt() {
        pressStartStop();
        pressStartStop();
        // Neutral (later) dismisses the popup, yet it shows again after the next stop.
        click(DialogInterface.BUTTON_NEUTRAL);
        pressStartStop();
        pressStartStop();
        AlertDialog popup = dialog();
        assertTrue(popup.isShowing());
        // Negative ends the popup, so the next stop shows no new dialog.
        click(DialogInterface.BUTTON_NEGATIVE);
        pressStartStop();
        pressStartStop();
        // The same object means the last stop created no alert dialog after the popup.
        assertSame(popup, dialog());
    }

    @Test
    public void donateYesOpensTheStorePageAndEndsThePopup() {
        pressStartStop();
        pressStartStop();
        AlertDialog popup = dialog();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE_PAGE, nextStartedActivity().getDataString());
        pressStartStop();
        pressStartStop();
        // After the positive answer, a further stop must not show the popup again.
        assertSame(popup, dialog());
    }

    @Test
    public void searchMovesCameraToTheFirstResult() throws Exception {
        // The query is answered by the local places server started in Launch.start.
        search("tel aviv");
        assertEquals(32.0853, map().getCameraPosition().target.latitude, 0);
        assertEquals(34.7818, map().getCameraPosition().target.longitude, 0);
        assertEquals(12, map().getCameraPosition().zoom, 0);
    }

    @Test
    public void searchWithoutResultShowsNotFound() throws Exception {
        search("atlantis");
        assertEquals("Not found, try again...", ShadowToast.getTextOfLatestToast());
        // The map starts at 0,0, so latitude 0 means the camera never moved.
        assertEquals(0, map().getCameraPosition().target.latitude, 0);
    }

    @Test
    public void saveStoresTheCameraCentreUnderTheName() throws Exception {
        saveLocation("Paris", 48.8566, 2.3522);
        LocationsDataSource locationsDataSource = new LocationsDataSource(application);
        locationsDataSource.open();
        // Index 0 is the first saved row, since rows come back in insertion order.
        com.cynero.fakelocation.app.db.Location saved = locationsDataSource.getAllLocations().get(0);
        locationsDataSource.close();
        assertEquals("Paris", saved.getName());
        // Expected values are cast to float because the database stores and returns floats.
        assertEquals((float) 48.8566, saved.getLat(), 0);
        assertEquals((float) 2.3522, saved.getLng(), 0);
    }

    @Test
    public void pickingASavedLocationMovesTheCamera() {
        saveLocation("Paris", 48.8566, 2.3522);
        saveLocation("Tokyo", 35.6762, 139.6503);
        // Moves the camera away from both saved points, so the check below proves the pick moved
        // it.
        map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));
        // The list is opened only after a pause and resume, so the saved entries must survive that
        // cycle.
        controller.pause().resume();
        menu(R.id.actionShowSavedLocations);
        // Names are listed in save order.
        assertEquals(Arrays.asList("Paris", "Tokyo"), Arrays.asList(shadowOf(dialog()).getItems()));
        // Item 1 is Tokyo, the second one saved.
        shadowOf(dialog()).clickOnItem(1);
        // The stored float is widened to double for the camera target, so it matches the float
        // cast of the saved value exactly.
        assertEquals((float) 35.6762, map().getCameraPosition().target.latitude, 0);
        assertEquals((float) 139.6503, map().getCameraPosition().target.longitude, 0);
        assertEquals(12, map().getCameraPosition().zoom, 0);
    }

    @Test
    public void infoYesOpensDeveloperSettings() {
        menu(R.id.actionInfo);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, nextStartedActivity().getAction());
    }

    @Test
    public void getProOpensTheStorePage() {
        menu(R.id.actionGetPro);
        assertEquals(STORE_PAGE, nextStartedActivity().getDataString());
    }

    @Test
    public void closingTheScreenStopsFakingAndTheService() {
        pressStartStop();
        // The screen is closed while faking is on, without pressing stop first.
        controller.pause().stop().destroy();
        assertFalse(service.shouldFake);
        assertNull(notification());
        // The service must be stopped on the application as well as having faking turned off.
        assertEquals(FakeGPSService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }
}

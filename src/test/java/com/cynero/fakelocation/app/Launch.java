/*
 * Robolectric entry point that boots MapsActivity the way the launcher would, then prints its
 * title, status text, start/stop button icon and menu titles. start() is shared with
 * MapsActivityTest. It sets the places search URL, registers the given FakeGPSService's binder and
 * builds the activity from the package's launch intent. It then drains the main looper so posted
 * work has run before anything is read.
 */
package com.cynero.fakelocation.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import places.PlacesServer;

/**
 * The start (mvn test -Dtest=Launch; mvn test leaves it out): does the host's part, launches
 * MapsActivity from the launcher intent, prints what the screen shows and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Points places.url at the Places stand-in, binds the service and launches the screen. */
    static ActivityController<MapsActivity> start(FakeGPSService service) throws IOException {
        // Starts a local places server only when no URL is set yet. A value given on the command
        // line wins, and later calls in the same JVM reuse the first server; port 0 lets it pick a
        // free port.
        if (System.getProperty("places.url") == null) {
            System.setProperty("places.url", PlacesServer.start(0));
        }
        Application application = RuntimeEnvironment.getApplication();
        // Makes the activity's bindService for FakeGPSService receive this exact service's binder,
        // so tests can inspect the same instance the screen talks to.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, FakeGPSService.class), service.onBind(null));
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class,
                application.getPackageManager().getLaunchIntentForPackage(application.getPackageName())).setup();
        // setup() may leave work posted to the main looper; idling runs it so the status, button
        // and menu reflect the finished launch.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static String button(MapsActivity activity) {
        FloatingActionButton button = (FloatingActionButton) activity.findViewById(R.id.startStopBtn);
        // Reports the button's icon as a resource entry name such as "play" or "stop", by asking
        // Robolectric's shadow which resource id created the drawable.
        return activity.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void main() throws IOException {
        ActivityController<MapsActivity> controller = start(Robolectric.buildService(FakeGPSService.class).create().get());
        MapsActivity activity = controller.get();
        System.out.println("title:  " + activity.getSupportActionBar().getTitle());
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.statusTextView)).getText());
        System.out.println("button: " + button(activity));
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu:   " + menu.getItem(i).getTitle());
        }
        // Walks the activity through the rest of its lifecycle so the service binding and anything
        // started at launch are released.
        controller.pause().stop().destroy();
    }
}

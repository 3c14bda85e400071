/*
 * Used by every test here to launch and drive the app. start replaces any running MainActivity
 * with a fresh one bound to a real SoundsService, and the static fields let tests reach that
 * activity and its playing sounds later. nav, press and dialog drive the drawer and the latest
 * dialog, and each ends with idle so that posted work has run before the test asserts.
 */
package com.Talnelor.deepsleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.Talnelor.deepsleep.audio.SoundsService;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start, shared by the tests and StartApp: the real SoundsService is created
 * and its binder registered (as Android does for bindService), then MainActivity is launched.
 * MainActivity keeps state in static fields, so a running activity is destroyed first.
 */
public final class Launch {

    /**
     * Holds the last launched activity. It is null until the first start and stays set after stop,
     * which is why stop checks isDestroyed.
     */
    public static ActivityController<MainActivity> controller;

    /**
     * Replaced on every start, so tests read only the current run's service.
     */
    public static SoundsService service;

    public static MainActivity start() {
        stop();

        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(SoundsService.class);
        // The binder is registered before the activity is built, so the activity's bindService
        // connects to this exact instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundsService.class), service.onBind(null));

        // setup runs the create, start, resume and visible steps; idle then runs the work those
        // steps posted, such as the startup dialogs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Destroys the running activity, as leaving the app does. Test classes call it after each
     * test: Robolectric empties the message queue between tests, and a destroy left for the next
     * test would then find a layout pass that is no longer posted.
     */
    public static void stop() {
        // The guard lets stop run before any start, or after a test that already destroyed the
        // activity.
        if (controller != null && !controller.get().isDestroyed())
            controller.destroy();
    }

    /** Picks an item of the drawer menu. */
    public static void nav(int id) {
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    public static AlertDialog dialog() {
        // Null when no dialog has been shown; the cast throws if the latest dialog is not an
        // androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog. */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    public static void idle() {
        // Runs the main-looper tasks that are due now without moving the clock, so delayed work
        // still needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

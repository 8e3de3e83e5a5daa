package com.prilaria.android.southbeachdiet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.prilaria.android.southbeachdiet.helpers.SbdActivityHelper;
import com.prilaria.android.southbeachdiet.helpers.SbdSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.IOException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches the app as the system would: the manifest's launcher first, then each activity that a
 * screen starts, built from the very intent it sent.
 */
public abstract class AppTestBase {

    /**
     * Robolectric makes a new Application for each test but keeps static fields, so the app's
     * one-per-process instance is handed over to the new one, as a new process would have it.
     */
    @Before
    public void newProcess() throws Exception {
        Field instance = SouthBeachDietApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field settings = SouthBeachDietApplication.class.getDeclaredField("sbdSettings");
        settings.setAccessible(true);
        settings.set(RuntimeEnvironment.getApplication(), null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The activities the launcher opens, in the order it opened them (the last one on top). */
    protected static List<Activity> launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent i = shadowOf(splash).getNextStartedActivity(); i != null; i = shadowOf(splash).getNextStartedActivity()) {
            intents.add(0, i);
        }
        List<Activity> started = new ArrayList<Activity>();
        for (Intent i : intents) {
            started.add(start(i));
        }
        return started;
    }

    /** Starts the activity that {@code from} asked for last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("nothing started by " + from);
        }
        return (T) start(next);
    }

    protected static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the activity's window into target/screenshots/NAME.png. */
    protected static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The app's settings, initialised as the launcher does. */
    protected static SbdSettings settings() {
        SouthBeachDietApplication app = SouthBeachDietApplication.getInstance();
        app.initialize();
        app.initOmniture();
        return app.getSbdSettings();
    }

    /** Starts a module's first screen as its tab would. */
    protected static Activity openModule(int index) {
        String pname = settings().getModulePrefSetName(index);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SbdActivityHelper.getActivityClassForModule(pname));
        intent.putExtra("module_pname", pname);
        return start(intent);
    }

    protected static String latestDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}

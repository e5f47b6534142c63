/*
 * Starts the app under Robolectric the way a device launch would and reports where it ends up.
 * main runs the show test through JUnitCore and passes the optional activity name as a system
 * property, because JUnit gives a test no arguments. start launches the launcher intent, can drop
 * that intent's routing to open a named class instead, and then follows the chain of explicit
 * starts. launch runs each activity's lifecycle, then the queued JobIntentService work, then three
 * simulated seconds of the main looper. The qualifiers fix a 360 by 640 dp screen, which is 720 by
 * 1280 pixels at xhdpi's scale of 2.
 */
package com.quavitec.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host (Robolectric) does when a user opens it: the launcher activity from the
 * manifest, or the activity class named by the system property {@code activity}; runs the jobs it
 * queues and lets the main looper run, follows the activities that are started in turn, then prints the activity on screen with its
 * visible texts and saves a PNG of it under target/.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.quavitec.privacy.StartRunner
 * [-Dexec.arguments=com.quavitec.privacy.activities.PromiseActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("activity", args[0]);
        }
        Result result = new JUnitCore().run(StartRunner.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit status 1 on any failure lets a shell or build script detect a failed start, and the
        // failure traces are printed before it exits.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        // Each run sets up a fresh WorkManager before the first activity is created, so work
        // enqueued during startup finds an initialized instance.
        TestHost.initWorkManager(RuntimeEnvironment.getApplication());
        Activity shown = start(System.getProperty("activity"));
        System.out.println("On screen: " + shown.getClass().getName());
        for (String text : visibleTexts(shown)) {
            System.out.println("  " + text);
        }
        // The file is named after the simple class name, so PromiseActivity writes
        // target/screen-PromiseActivity.png and replaces the file from an earlier run.
        File png = new File("target/screen-" + shown.getClass().getSimpleName() + ".png");
        save(shown, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Starts the launcher activity, then the named one if any, and follows the activities started in turn,
     * as the host would.
     */
    public static Activity start(String activityClass) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(launcher);
        if (activityClass != null) {
            // The app has been opened once (its databases exist); its routing is not followed,
            // the named screen opens instead.
            while (shadowOf(activity).getNextStartedActivity() != null) {
                continue;
            }
            activity = launch(new Intent(context, Class.forName(activityClass)));
        }
        // At most five more starts are followed, which ends a chain of activities that keep
        // starting each other. An intent without a component, such as an implicit view intent,
        // stops the walk because there is no class to build.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            activity = launch(next);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist before the queued jobs run.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        TestHost.runQueuedJobs();
        // Runs the main looper's tasks, including those delayed by up to three seconds of
        // simulated clock, so any activity they start is seen by the caller's next
        // getNextStartedActivity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /** The texts of the visible TextViews (buttons included) of the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone hides its whole subtree, so none of its descendants'
        // texts are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons subclass TextView, so they are caught here, and empty texts are skipped. The
        // walk is depth-first in child order, so texts come out in layout-tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out has size 0, which createBitmap rejects, so each
        // side is at least 1 pixel. The NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

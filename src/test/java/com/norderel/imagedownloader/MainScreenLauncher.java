package com.norderel.imagedownloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: the host's part of starting the app under Robolectric. The manifest's
 * application starts, then the launcher activity, or IDActivity with -Dstart.text as a shared text;
 * activities that the app starts are started in turn. The looper and background tasks run until
 * the screen settles; -Dstart.tap=TEXT taps the shown button with that text (like a user) and
 * settles again. Writes a PNG of the windows (-Dstart.png) and prints the texts that show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runtime permissions as granted at install time.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        decodeOnMainThreadFirst();

        String text = System.getProperty("start.text", "");
        Intent intent;
        if (text.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName());
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        Activity top = follow(app, intent, null);
        String tap = System.getProperty("start.tap", "");
        if (!tap.isEmpty() && tapText(top, tap)) {
            top = follow(app, null, top);
        }

        File png = new File(System.getProperty("start.png", "target/main-screen.png"));
        writePng(top, png);
        System.out.println("== " + top.getClass().getSimpleName() + " (" + png.getPath() + ")");
        for (View root : windows(top)) {
            printTexts(root);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Robolectric's native graphics set up their JNI references (FileDescriptor, the nio buffers)
     * on the first decode of a file. Done on one of the app's loader threads, that set-up uses
     * another thread's JNIEnv and the JVM aborts ("Class not found: java/nio/ShortBuffer", or
     * "Using JNIEnv in the wrong thread" under -Xcheck:jni). So the host decodes a file on the
     * main thread before the app runs.
     */
    public static void decodeOnMainThreadFirst() throws IOException {
        File file = File.createTempFile("first-decode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(file.getPath());
        file.delete();
    }

    /** Starts the intent (if any) and each activity that the app starts next, settling after each. */
    private Activity follow(Application app, Intent intent, Activity top) throws InterruptedException {
        for (int hop = 0; hop < 5; hop++) {
            if (intent != null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    System.out.println("-- no activity for " + intent);
                } else {
                    Class<? extends Activity> cls;
                    try {
                        cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    System.out.println("-- start " + cls.getSimpleName());
                    top = Robolectric.buildActivity(cls, intent).setup().get();
                }
            }
            settle();
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                break;
            }
        }
        return top;
    }

    /** Runs the main looper until nothing was posted to it for two seconds (at most start.wait s). */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + Long.getLong("start.wait", 20) * 1000;
        int quiet = 0;
        while (quiet < 20 && System.currentTimeMillis() < end) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(100);
        }
    }

    /** The top activity's window first, then the windows (dialogs) that it shows. */
    private static List<View> windows(Activity top) {
        List<View> views = new ArrayList<>();
        views.add(top.getWindow().getDecorView());
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            Context context = root.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == top && root != views.get(0) && root.isShown()) {
                views.add(root);
            }
        }
        return views;
    }

    private static boolean tapText(Activity top, String tap) {
        List<View> all = windows(top);
        for (int i = all.size() - 1; i >= 0; i--) {
            View view = find(all.get(i), tap);
            if (view != null) {
                System.out.println("-- tap " + tap);
                return view.performClick();
            }
        }
        System.out.println("-- nothing shows " + tap);
        return false;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && view.isClickable() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** Draws the activity's window, then each other window (dialogs) centred over it. */
    private static void writePng(Activity top, File file) throws Exception {
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (View root : windows(top)) {
            if (root == decor) {
                continue;
            }
            canvas.drawColor(0x66000000);
            int save = canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

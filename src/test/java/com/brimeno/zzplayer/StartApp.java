/*
 * Boots the app under Robolectric the way a device launches it, then reports what the first screen
 * shows. Before the single test, startServers loads and starts each stub server class found under
 * stubs/. The test then mounts external storage, finds the launcher activity from the package's
 * own launch intent and brings it up. For a few seconds it runs each service the app asks to
 * start. Finally it walks the visible view tree printing its texts and draws the decor view into a
 * PNG.
 */
package com.brimeno.zzplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (README): starts the servers of stubs/, then boots the app as a device
 * would (the manifest's application, then the launcher activity through its launcher intent),
 * prints the texts the screen shows and writes the screen to target/start-screen.png.
 * Run it with: mvn -q test -Dtest=StartApp [-Dvideos=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Each stubs/ class named *Server has a static start(); it runs before the app boots. */
    @BeforeClass
    public static void startServers() throws Exception {
        // Files.walk is recursive, so server classes in nested folders are found too; sorting the
        // paths gives the same start order on every run.
        Path stubs = Paths.get("stubs");
        List<Path> servers;
        try (Stream<Path> files = Files.walk(stubs)) {
            servers = files.filter(f -> f.toString().endsWith("Server.java")).sorted()
                    .collect(Collectors.toList());
        }
        for (Path server : servers) {
            // The path relative to stubs/ becomes a class name: stubs/a/b/XServer.java gives
            // a/b/XServer.java, the separators turn into dots, and the ".java" suffix is cut
            // below, leaving a.b.XServer.
            String name = stubs.relativize(server).toString().replace(File.separatorChar, '.');
            name = name.substring(0, name.length() - ".java".length());
            // invoke(null) works because start() is static; an exception thrown by start() fails
            // the whole class before the test runs.
            Class.forName(name).getMethod("start").invoke(null);
            System.out.println("server started: " + name);
        }
    }

    /**
     * A device's part: its storage is mounted and holds the user's videos (the files of the folder
     * -Dvideos=DIR, if given, copied to Movies/), and it runs the services the app starts.
     */
    private static void prepareDevice() throws Exception {
        // Set before the app boots, so code that checks the storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String videos = System.getProperty("videos");
        if (videos == null || videos.isEmpty()) {
            return;
        }
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        // Only regular files at the top of the folder are copied; subfolders are skipped.
        for (File f : new File(videos).listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(movies, f.getName()).toPath());
            }
        }
    }

    /**
     * Robolectric only records startService calls, so this loop builds and runs each recorded
     * service itself. Each of the 25 rounds drains the main looper, starts every queued service
     * and sleeps 200 ms so background work can finish and queue more, about 5 seconds in all.
     */
    private static void runStartedServices(Application app) throws Exception {
        for (int round = 0; round < 25; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class);
                // The start id is round + 1, so a service started in the first round gets 1, in
                // the second round 2, and so on.
                Robolectric.buildService(type, service).create().startCommand(0, round + 1);
            }
            Thread.sleep(200);
        }
        // A last idle delivers whatever the final sleep left posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the activity the manifest marks as the launcher, so no activity
        // class is hard-coded here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before they are drawn.
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // Runs after the activity is up, so services queued while the application and the activity
        // started are picked up.
        runStartedServices(app);

        System.out.println(app.getClass().getName() + " started " + main.getName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);

        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps the alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png + " (" + bitmap.getWidth() + "x"
                + bitmap.getHeight() + ")");
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses pass this check too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so texts print depth first in layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

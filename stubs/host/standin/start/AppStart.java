// The start: the app started as Android would start it, in the Robolectric host that plays the
// phone, with the backend and adapter stand-ins. `bash stubs/start [link ...] [seconds]` runs it:
// each link (or "launcher" for the launcher intent; none: the launcher) in turn, then the screen.
package standin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.adapter.AdapterHost;
import standin.backend.PartnerBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /** Activities started so far, by class, newest last; intents that left the app. */
    public final Map<Class<?>, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
    public final List<Intent> outside = new ArrayList<>();

    @Test public void start() throws Exception {
        List<String> links = new ArrayList<>(List.of(System.getProperty("start.args", "").trim().split("\\s+")));
        long seconds = links.get(links.size() - 1).matches("[0-9]+") ? Long.parseLong(links.remove(links.size() - 1)) : 8;
        links.removeIf(String::isEmpty);
        if (links.isEmpty()) links.add("launcher");
        Path data = Files.createDirectories(Path.of(System.getProperty("start.data", "target/stub-data")));
        // The phone keeps the app's preferences from one start to the next, as a phone would.
        Path kept = Files.createDirectories(data.resolve("phone-preferences"));
        Path preferences = Files.createDirectories(RuntimeEnvironment.getApplication().getDataDir().toPath().resolve("shared_prefs"));
        copy(kept, preferences);
        try (PartnerBackend backend = PartnerBackend.start(data)) {
            AdapterHost.bonded(RuntimeEnvironment.getApplication());
            AdapterHost.wifi(RuntimeEnvironment.getApplication());
            for (String link : links) {
                launch(link.equals("launcher")
                        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                run(Duration.ofSeconds(seconds));
            }
        }
        for (ActivityController<? extends Activity> controller : activities.values()) controller.pause().stop();
        copy(preferences, kept);
        Activity top = top();
        System.out.println("Screen: " + (top == null ? "none" : top.getClass().getSimpleName()));
        for (String text : visibleTexts(top)) System.out.println("  " + text);
        for (Intent started : outside) System.out.println("Started outside the app: " + started.getAction() + " " + started.getDataString());
        File png = new File(System.getProperty("start.png", "screen.png"));
        if (top != null) screenshot(top, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void copy(Path from, Path to) throws java.io.IOException {
        try (var files = Files.list(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(file.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Resolves the intent (through its selector, if it has one) via the manifest and starts its activity, as Android would. */
    public Activity launch(Intent intent) {
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent.getSelector() != null ? intent.getSelector() : intent, 0);
        // An intent that resolves to no activity, or to another package, is only recorded in
        // outside and nothing is started, unlike Android, which would open the other app's
        // activity.
        if (resolved == null || !resolved.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            outside.add(intent);
            return null;
        }
        ActivityInfo info = resolved.activityInfo;
        Class<? extends Activity> type;
        try {
            type = Class.forName(info.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
        intent.setComponent(new ComponentName(info.packageName, info.name));
        ActivityController<? extends Activity> running = activities.get(type);
        // Reuse differs from Android: a singleTop activity is reused here wherever it stands,
        // though Android reuses it only when it is on top of its task. The
        // FLAG_ACTIVITY_SINGLE_TOP intent flag is ignored here, and singleTask and singleInstance
        // activities always get a new instance.
        boolean reuse = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        if (running != null && !running.get().isFinishing() && reuse) {
            running.newIntent(intent);
        } else {
            running = Robolectric.buildActivity(type, intent).setup();
        }
        // Only one controller is kept per class. A second standard launch of a class replaces the
        // earlier one in the map, so the earlier one is no longer tracked, unlike Android's back
        // stack, which would hold both.
        activities.remove(type);
        activities.put(type, running);
        follow();
        return running.get();
    }

    /** Starts what the running activities asked to start, until nothing new is asked. */
    public void follow() {
        for (boolean more = true; more; ) {
            more = false;
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities.values())) {
                Intent next = shadowOf(controller.get()).getNextStartedActivity();
                if (next != null) {
                    launch(next);
                    more = true;
                }
            }
            Intent fromApplication = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (fromApplication != null) {
                launch(fromApplication);
                more = true;
            }
        }
    }

    /** Lets the main looper and the app's worker threads run for about that long. */
    public void run(Duration duration) throws InterruptedException {
        for (long waited = 0; waited < duration.toMillis(); waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    /** The running activity of that class, or null. */
    public <T extends Activity> T activity(Class<T> type) {
        ActivityController<? extends Activity> controller = activities.get(type);
        return controller == null || controller.get().isFinishing() ? null : type.cast(controller.get());
    }

    /** The newest activity that is not finishing. */
    public Activity top() {
        Activity top = null;
        for (ActivityController<? extends Activity> controller : activities.values()) {
            if (!controller.get().isFinishing()) top = controller.get();
        }
        return top;
    }

    /** The texts a person sees: the screen's shown text views, then an open dialog's. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        if (activity != null) collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[Dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
            if (dialog instanceof AlertDialog alert) {
                for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
                    if (alert.getButton(which) != null && alert.getButton(which).isShown()) {
                        texts.remove(alert.getButton(which).getText().toString());
                        texts.add("[" + alert.getButton(which).getText() + "]");
                    }
                }
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) texts.add(text.getText().toString());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package com.galdatec.cookaroundyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backendstub.BackendStub;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app under Robolectric against the backend stand-in, as the phone would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendStub backend;
    private static int phones = 0;
    private static final Set<Timer> timers = new HashSet<>();
    protected Application app;

    /** Also forgets FileProvider's cached roots, which would point at an earlier test's files. */
    @Before
    public void startBackend() throws Exception {
        if (backend == null) backend = BackendStub.start(0);
        System.setProperty("cay.baseUrl", backend.baseUrl());
        dropCAYUtil();
        Field fileRoots = FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
    }

    /** Also stops every minute timer of the test's main screens and lets the replies to its requests arrive now, not in the next test. */
    @After
    public void stopTimers() throws InterruptedException {
        settle();
    }

    /** Runs the main looper until the app's requests have all been answered and their replies handled. */
    protected static void settle() throws InterruptedException {
        keepTimer(null);
        for (Timer timer : timers) timer.cancel();
        timers.clear();
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; quiet = volleyBusy() ? 0 : quiet + 1) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the app's CAYUtil singleton, which a new process starts without. */
    protected static void dropCAYUtil() throws ReflectiveOperationException {
        Field instance = CAYUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Keeps the feed timer that the last main screen started: a later main screen replaces it in CAYUtil. */
    protected static <T> T keepTimer(T screen) {
        try {
            Field instance = CAYUtil.class.getDeclaredField("instance"), timer = CAYUtil.class.getDeclaredField("feedUpdateTimer");
            instance.setAccessible(true);
            timer.setAccessible(true);
            Object util = instance.get(null), started = util == null ? null : timer.get(util);
            if (started != null) timers.add((Timer) started);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return screen;
    }

    /** True while one of Volley's threads works on a request instead of waiting for the next. */
    private static boolean volleyBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if ((thread.getKey() instanceof NetworkDispatcher || thread.getKey() instanceof CacheDispatcher)
                    && Arrays.stream(thread.getValue()).noneMatch(frame -> frame.getMethodName().equals("take")))
                return true;
        return false;
    }

    /**
     * Runs the main looper (and the app's network and image threads) until the condition holds. A
     * condition that throws while the screen is being updated is asked again, until the time is up.
     */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        RuntimeException last = null;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what, last);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Moves the main looper's clock on, running what comes due (delays, timers of the UI). */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the app to start an activity, checks which one and creates it as the phone would. */
    protected <T extends Activity> T next(Class<T> screen) {
        Intent[] started = new Intent[1];
        waitUntil("start of " + screen.getSimpleName(),
                () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return keepTimer(Robolectric.buildActivity(screen, started[0]).setup().get());
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return keepTimer(Robolectric.buildActivity(screen, intent).setup().get());
    }

    protected Dialog waitForDialog(String what) {
        Dialog[] dialog = new Dialog[1];
        waitUntil(what, () -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing());
        return dialog[0];
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void type(Activity screen, int id, String text) {
        type(screen.getWindow().getDecorView(), id, text);
    }

    /** The text of the snackbar the screen shows, or "" when it shows none. */
    protected static String snackbar(Activity screen) {
        TextView bar = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        return bar == null ? "" : bar.getText().toString();
    }

    protected static void click(View root, int id) {
        View view = root.findViewById(id);
        if (!view.performClick()) fail("nothing handled the click on " + view);
    }

    /** Lays a view out at a phone's width, tall enough that a list binds every row. */
    protected static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
    }

    /** The row shown at that position of a list, or null. */
    protected static View row(RecyclerView list, int position) {
        layOut(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Pulls the list down with a finger, as far as a refresh needs. The phone's draw pass then ends the spinner's
     * move with View.onAnimationEnd, which starts the refresh; the host runs view animations without that call.
     */
    protected void pull(SwipeRefreshLayout swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 410; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 410, 0));
        assertTrue("the pull starts a refresh", swipe.isRefreshing());
        advance(500);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(swipe.getChildAt(i));
    }

    /** Another screen comes on top of this one: it is paused, as on the phone... */
    protected static void away(Activity screen) {
        call(screen, "performPause", new Class<?>[0]);
    }

    /** ...and resumed when the one above closes. */
    protected static void back(Activity screen) {
        call(screen, "performResume", new Class<?>[]{boolean.class, String.class}, false, "back");
    }

    private static void call(Activity screen, String method, Class<?>[] types, Object... args) {
        try {
            Method m = Activity.class.getDeclaredMethod(method, types);
            m.setAccessible(true);
            m.invoke(screen, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts a form to the backend stand-in the way the app does and returns its JSON reply. */
    protected static JSONObject post(String path, String... keysAndValues) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }

    /** What the stand-in holds for that user (its user/feed/get reply). */
    protected static JSONObject feeds(String user) {
        try {
            return post("user/feed/get", "user_id", user);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static String newPhone() {
        return String.format("98%08d", ++phones);
    }

    /** Signs a user up through the backend (OTP, apartment, profile) and returns the user id. */
    protected static String newUser(String name, String apartment) throws Exception {
        String phone = "+91" + newPhone();
        String userId = post("user/otp/generate", "phone", phone, "push_key", "").getString("user_id");
        post("user/otp/verify", "user_id", userId, "otp", backend.otpFor(phone));
        String placeId = "place-" + apartment.toLowerCase().replace(' ', '-');
        post("apartment/add", "apartment_id", placeId, "apartment_name", apartment, "lat", "12.9", "lng", "77.6");
        post("user/set-data", "user_id", userId, "user_name", name, "phone", phone, "lat", "12.9", "lng", "77.6",
                "apartment_name", apartment, "apartment_number", "A-" + phones, "apartment_id", placeId, "user_image", "");
        return userId;
    }

    /** Starts the app as a registered user who has seen the tour: Splash → MainScreen. */
    protected MainScreen startAs(String userId) {
        app.getSharedPreferences("SharedUser", Context.MODE_PRIVATE).edit()
                .putString("u_id", userId).putBoolean("show_case", true).commit();
        launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        return next(MainScreen.class);
    }
}

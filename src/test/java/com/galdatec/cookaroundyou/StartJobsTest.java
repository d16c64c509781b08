/*
 * Drives the app's start in Robolectric, beginning at the splash screen. A device with no stored
 * user goes through the tutorial to phone sign-in, and a stored user id goes to the main screen,
 * where push extras or a store link then open their place. Further tests cover the offline retry,
 * a late or failed push token, the forced-update alert, the exit question, the phone and code
 * checks (typed and read from an SMS), the apartment step and a profile with a cropped photo. The
 * helpers chain: toOtp resets to a fresh install, requestCode asks for a code, signIn finishes the
 * code step, and choosePlace and flat go through the apartment screen. The "SharedUser"
 * preferences carry the user id between launches, while freshStart drops the in-memory singleton.
 */
package com.galdatec.cookaroundyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.galdatec.cookaroundyou.activity.CatelogDetailedScreen;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

public class StartJobsTest extends AppTest {
    /**
     * Static, so it keeps counting across the test methods; each ++places yields a number no
     * earlier call used, so no two calls register people under the same place name.
     */
    private static int places = 0;

    /**
     * A first start with no network must stop at the "Network Error" alert and go on only after
     * Retry with the network back; a registered user then lands on the home feed.
     */
    @Test
    public void startLeadsNewUserToSignInAndRegisteredUserHomeAndRetriesOffline() throws Exception {
        // Counted before anything starts, so the closing check sees only the dispatcher threads
        // this start adds.
        int volleyThreads = volleyThreads();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be put back; a null active network is how the shadow
        // reports no connection.
        NetworkInfo online = cm.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(cm);
        network.setActiveNetworkInfo(null);
        launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        AlertDialog offline = dialog("Network Error");
        advance(5000);
        // Even 5 s later the offline splash has started nothing, so it waits for the user's answer
        // rather than moving on.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Restored before Retry is pressed, so the retry runs with a connection and the start goes
        // on to the tutorial.
        network.setActiveNetworkInfo(online);
        answer(offline, "Retry");
        click(next(TutorialScreen.class).getWindow().getDecorView(), R.id.tutorial_continue);
        next(OTPScreen.class);

        MainScreen main = startAs(newUser("Asha", "Start Towers " + (++places)));
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // The adapter may be null or empty at first, so the test polls until it holds a row.
        waitUntil("home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        assertTrue(panel(main, "home_fragment"));
        // The start's many requests share one queue: its network threads at most
        assertTrue(volleyThreads() - volleyThreads <= 4);
    }

    /**
     * Uses ShadowInstanceId, so each token the app asks for stays pending until the test completes
     * or fails it.
     */
    @Test
    @Config(shadows = StartJobsTest.ShadowInstanceId.class)
    public void startAsksForTheConfigOnceWithATokenLateOrNone() throws Exception {
        // The first start gets no push token: it goes on to sign-in all the same
        launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        // Only after launch does token hold the task handed out for this start; each getInstanceId
        // call replaces it, so setting the failure earlier would reach the wrong task or none.
        ShadowInstanceId.token.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        next(TutorialScreen.class);

        // A later start with a stored key: the 3 s fallback goes on, the token comes after it
        freshStart();
        // newUser's id is stored as u_id next to the earlier key; freshStart just before dropped
        // the singleton but left these preferences in place.
        prefs().edit().putString("u_id", newUser("Nila", "Start Towers " + (++places))).putString("push_key", "kept-key")
                .putBoolean("show_case", true).commit();
        launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        advance(3000);
        next(MainScreen.class);
        // The token arrives only once the main screen is up; after settling and another 3 s, no
        // further activity may start, so the late token must not run the start again.
        ShadowInstanceId.token.setResult(() -> "late-key");
        settle();
        advance(3000);
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Play services' push token, handed over when and as the test says. */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowInstanceId {
        /**
         * Static because Robolectric makes a shadow per FirebaseInstanceId object; the test
         * reaches the task through the class, and the field holds the task from the latest
         * getInstanceId call.
         */
        static TaskCompletionSource<InstanceIdResult> token;

        /**
         * The returned task neither succeeds nor fails until the test calls setResult or
         * setException on token.
         */
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            token = new TaskCompletionSource<>();
            return token.getTask();
        }
    }

    /**
     * Volley's NetworkDispatcher is a Thread subclass, so every network thread of any request
     * queue shows up among all live threads; a default RequestQueue starts four, so a second queue
     * would push the difference above 4.
     */
    private static int volleyThreads() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread instanceof NetworkDispatcher) n++;
        return n;
    }

    /**
     * A minimum version from the config that the app does not meet must show the "Update" alert,
     * send the user to the store and start nothing else.
     */
    @Test
    public void configAboveVersionCodeShowsUpdateAndStops() {
        // System properties are shared by the whole JVM, so the earlier value is kept and put back
        // in finally (or cleared if there was none), even when an assertion fails.
        String old = System.getProperty("backend.minVersion");
        System.setProperty("backend.minVersion", "27");
        try {
            launch(SplashScreen.class, new Intent(app, SplashScreen.class));
            answer(dialog("Update"), "Update");
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The Update button starts a VIEW intent whose data ends with this app's package name
            // as the id parameter.
            assertTrue(store.getDataString().endsWith("id=com.galdatec.cookaroundyou"));
            // Nothing further may start, not even 5 s later, so the start stops at the update.
            advance(5000);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            if (old == null) System.clearProperty("backend.minVersion");
            else System.setProperty("backend.minVersion", old);
        }
    }

    /**
     * Each start() is a fresh process launched with the given intent; the stored user id and
     * show_case flag persist across all six starts.
     */
    @Test
    public void pushExtrasAndLinkOpenTheirPlace() throws Exception {
        prefs().edit().putString("u_id", newUser("Dev", "Start Towers " + (++places))).putBoolean("show_case", true).commit();
        // The extra key picks the place: sid and bid select a panel on the main screen, cid opens
        // a chat with the number as order_id, and fid opens a feed detail with it as feedid.
        assertTrue(panel(start(push("sid", 7)), "sells_fragment"));
        assertTrue(panel(start(push("bid", 8)), "buys_fragment"));
        opened(start(push("cid", 42)), ChatActivity.class, "order_id", 42);
        opened(start(push("fid", 11)), FeedDetailScreen.class, "feedid", 11);
        // With vid also present, fid leads to the catalogue detail instead of FeedDetailScreen,
        // still passed as feedid (12 here).
        opened(start(push("vid", 2).putExtra("fid", 12)), CatelogDetailedScreen.class, "feedid", 12);
        // A store link carries the same keys in its query, so fid=13&vid=2 is routed like the
        // extras above and gives feedid 13.
        opened(start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.backend.example/store?fid=13&vid=2"))),
                CatelogDetailedScreen.class, "feedid", 13);
    }

    /**
     * Back asks "Exit!" on the splash and on the OTP screen: No lets the start go on and Yes
     * finishes the screen; an EXIT extra closes the splash at launch.
     */
    @Test
    public void backAsksExitAndExitExtraClosesSplash() {
        SplashScreen splash = launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        splash.onBackPressed();
        answer(dialog("Exit!"), "No");
        click(next(TutorialScreen.class).getWindow().getDecorView(), R.id.tutorial_continue);
        OTPScreen otp = next(OTPScreen.class);
        otp.onBackPressed();
        answer(dialog("Exit!"), "Yes");
        assertTrue(otp.isFinishing());

        // With EXIT set, the splash finishes during launch and starts no other screen, even 5 s
        // later.
        splash = launch(SplashScreen.class, new Intent(app, SplashScreen.class).putExtra("EXIT", true));
        assertTrue(splash.isFinishing());
        advance(5000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A five-digit number is refused with a toast while the number entry (part1) stays shown; a
     * full new number gets a code.
     */
    @Test
    public void shortNumberIsRefusedAndGoodNumberGetsCode() throws Exception {
        OTPScreen otp = toOtp();
        type(otp, R.id.phone_number, "98765");
        click(otp.getWindow().getDecorView(), R.id.proceed_btn);
        assertEquals("Incorrect Mobile Number", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, otp.findViewById(R.id.part1).getVisibility());
        String phone = newPhone();
        requestCode(otp, phone);
        // The app sends the number with +91 in front, so the code is looked up under that key and
        // not under the digits typed.
        assertNotNull(backend.otpFor("+91" + phone));
    }

    /**
     * A wrong code shows the backend's message in an "Error" alert. Edit and change number return
     * to an empty entry, and a fresh code then signs a new number in to the apartment screen. A
     * known number goes straight to the main screen under its existing id.
     */
    @Test
    public void codeVerifiesNewAndKnownNumbersAndWrongCodeShowsMessage() throws Exception {
        OTPScreen otp = toOtp();
        String phone = newPhone();
        requestCode(otp, phone);
        String code = backend.otpFor("+91" + phone);
        // Uses whichever of two fixed codes differs from the real one, so the verification is sure
        // to fail.
        type(otp, R.id.otp, code.equals("0000") ? "1111" : "0000");
        AlertDialog wrong = dialog("Error");
        assertEquals("Incorrect OTP. Please check the code and retry.", shadowOf(wrong).getMessage().toString());
        answer(wrong, "Edit");
        click(otp.getWindow().getDecorView(), R.id.change_num_btn);
        assertEquals(View.VISIBLE, otp.findViewById(R.id.part1).getVisibility());
        assertEquals("", text(otp.getWindow().getDecorView(), R.id.otp));
        requestCode(otp, phone);
        type(otp, R.id.otp, backend.otpFor("+91" + phone));
        next(FindApartmentScreen.class);

        String known = newUser("Meera", "Start Towers " + (++places));
        otp = toOtp();
        // The stored phone keeps its +91 prefix, so substring(3) drops those three characters:
        // "+919876543210" becomes "9876543210", the form typed into the field.
        String knownPhone = post("user/get-data", "user_id", known).getJSONObject("user_data").getString("phone");
        requestCode(otp, knownPhone.substring(3));
        type(otp, R.id.otp, backend.otpFor(knownPhone));
        next(MainScreen.class);
        // Signing in with a known number stores that user's id rather than a new one.
        assertEquals(known, prefs().getString("u_id", ""));
    }

    @Test
    public void smsRetrieverResultFillsAndVerifiesCode() throws Exception {
        OTPScreen otp = toOtp();
        String phone = newPhone();
        requestCode(otp, phone);
        String code = backend.otpFor("+91" + phone);
        // A SUCCESS status with the code inside the message text; the app must pick the code out
        // of the text, fill the field and verify it without any typing.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is " + code + " for Food Around Us. xYz12AbC3dE"));
        // advance(0) lets the broadcast reach its receiver before the field is read.
        advance(0);
        assertEquals(code, text(otp.getWindow().getDecorView(), R.id.otp));
        next(FindApartmentScreen.class);
    }

    /**
     * The apartment screen counts members for a new place, shows its address and map marker,
     * refuses an empty flat number and passes "flat, name" on to the profile screen.
     */
    @Test
    public void placeRegistersApartmentWithMemberCountThenFlatNumber() throws Exception {
        String place = "Start Court " + (++places) + ", Ring Road";
        FindApartmentScreen find = choosePlace(signIn(), place);
        assertEquals("You are the 1st foodie to join this apartment", text(find.getWindow().getDecorView(), R.id.strength_text));
        assertEquals(place, text(find.getWindow().getDecorView(), R.id.address));
        Fragment map = find.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map fragment's view is a TextView here, and its text begins with the marker's title,
        // the place up to its comma.
        assertTrue(((TextView) map.getView()).getText().toString().startsWith("Marker: Start Court " + places + " ("));
        click(find.getWindow().getDecorView(), R.id.confirm_btn);
        assertEquals("Apartment number is required!", ShadowToast.getTextOfLatestToast());
        // The refusal also starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        AddProfileScreen add = flat(find, "B-204");
        // Joins the flat and the place before its comma: "B-204" and "Start Court 3, Ring Road"
        // give "B-204, Start Court 3".
        assertEquals("B-204, Start Court " + places, text(add.getWindow().getDecorView(), R.id.apartment));
        type(add, R.id.edit_name, "Nila");
        click(add.getWindow().getDecorView(), R.id.add_profile_btn);
        next(MainScreen.class);

        // A second sign-up at the same place after Nila's profile is saved is told "2nd", so the
        // count includes the member just added.
        find = choosePlace(signIn(), place);
        assertEquals("You are the 2nd foodie to join this apartment", text(find.getWindow().getDecorView(), R.id.strength_text));
    }

    /**
     * Back and an empty name are refused first. A 60×40 gallery photo then goes through the
     * cropper, the profile is stored with name, flat, apartment and a square image, and the next
     * start goes straight home.
     */
    @Test
    public void profileWithCroppedPhotoSignsUpAndNextStartGoesHome() throws Exception {
        String place = "Start Court " + (++places) + ", Lake Road";
        AddProfileScreen add = flat(choosePlace(signIn(), place), "C-12");
        add.onBackPressed();
        answer(dialog("Exit!"), "No");
        assertFalse(add.isFinishing());
        click(add.getWindow().getDecorView(), R.id.add_profile_btn);
        assertEquals("Required fields cannot be empty", ShadowToast.getTextOfLatestToast());

        // Granted before the upload tap, so the screen goes on to the photo choice without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(add.getWindow().getDecorView(), R.id.upload_btn);
        // Item 1 of "Add Photo" is the choice that starts the ACTION_PICK intent checked next.
        shadowOf(dialog("Add Photo")).clickOnItem(1);
        ShadowActivity screen = shadowOf(add);
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A real JPEG is written so the cropper has an image to decode; its 60×40 size is not
        // square, which the square check below relies on.
        File photo = new File(app.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The app answers the gallery result by starting the cropper; the test runs
        // CropImageActivity with that intent and hands its result code and data back as the crop
        // result.
        Intent crop = shadowOf(app).getNextStartedActivity();
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).create().get());
        screen.receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        type(add, R.id.edit_name, "Kavya");
        click(add.getWindow().getDecorView(), R.id.add_profile_btn);
        next(MainScreen.class);

        String user = prefs().getString("u_id", "");
        JSONObject data = post("user/get-data", "user_id", user).getJSONObject("user_data");
        assertEquals("Kavya", data.getString("name"));
        assertEquals("C-12", data.getString("apartment_number"));
        // apartment_name is the place up to its first comma, e.g. "Start Court 5".
        assertEquals(place.substring(0, place.indexOf(',')), data.getString("apartment_name"));
        Bitmap stored = BitmapFactory.decodeStream(new URL(backend.imageUrl() + data.getString("image")).openStream());
        // Square although the chosen photo was 60×40, so the cropped image is what got stored.
        assertEquals(stored.getWidth(), stored.getHeight());

        // The stored user id survives freshStart, so the new launch skips sign-in.
        freshStart();
        launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        next(MainScreen.class);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("SharedUser", Context.MODE_PRIVATE);
    }

    /** A new process: the singleton and its timer go, the prefs stay. */
    private void freshStart() throws Exception {
        // Pending work is settled before the singleton is dropped, and then every queued started
        // activity is drained, so the next getNextStartedActivity sees only starts of the coming
        // launch.
        settle();
        dropCAYUtil();
        while (shadowOf(app).getNextStartedActivity() != null) continue;
    }

    /**
     * setClass keeps the intent's extras, action and data but aims it at the splash, so one helper
     * serves both push extras and links.
     */
    private MainScreen start(Intent intent) throws Exception {
        freshStart();
        launch(SplashScreen.class, intent.setClass(app, SplashScreen.class));
        return next(MainScreen.class);
    }

    private static Intent push(String key, int id) {
        return new Intent().putExtra(key, id);
    }

    /**
     * No fragment in frameLayout gives false, and so does a fragment with the right tag that is
     * hidden.
     */
    private static boolean panel(MainScreen main, String tag) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        return shown != null && tag.equals(shown.getTag()) && shown.isVisible();
    }

    /**
     * The one-element array lets the lambda record the intent it found; getIntExtra gives 0 for a
     * missing key, so a missing extra fails for any expected id but 0.
     */
    private void opened(MainScreen main, Class<?> screen, String key, int id) {
        Intent[] started = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        assertEquals(id, started[0].getIntExtra(key, 0));
    }

    /** The open alert with that title; Play services' own alert on this host (none here) may open after it. */
    private AlertDialog dialog(String title) {
        // Each poll scans every dialog shown so far and keeps the last showing match;
        // String.valueOf turns a null title into "null" instead of throwing.
        AlertDialog[] shown = new AlertDialog[1];
        waitUntil("dialog " + title, () -> {
            for (Dialog open : ShadowDialog.getShownDialogs())
                if (open instanceof AlertDialog && open.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) open).getTitle())))
                    shown[0] = (AlertDialog) open;
            return shown[0] != null;
        });
        return shown[0];
    }

    /**
     * Only the positive and negative buttons are checked, in that order; advance(0) lets work
     * posted by the click run, and a text matching neither button fails the test.
     */
    private void answer(AlertDialog dialog, String button) {
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE})
            if (dialog.getButton(which).getText().toString().equals(button)) {
                dialog.getButton(which).performClick();
                advance(0);
                return;
            }
        fail("no button " + button);
    }

    /** A fresh install on a new phone: Splash → Tutorial → OTP. */
    private OTPScreen toOtp() throws Exception {
        freshStart();
        // Clearing the preferences removes the stored user id, so the splash treats the device as
        // new.
        prefs().edit().clear().commit();
        launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        click(next(TutorialScreen.class).getWindow().getDecorView(), R.id.tutorial_continue);
        return next(OTPScreen.class);
    }

    /**
     * Polls until the code entry (part2) is visible instead of reading the screen straight after
     * the tap.
     */
    private void requestCode(OTPScreen otp, String phone) {
        type(otp, R.id.phone_number, phone);
        click(otp.getWindow().getDecorView(), R.id.proceed_btn);
        waitUntil("code entry", () -> otp.findViewById(R.id.part2).getVisibility() == View.VISIBLE);
    }

    /**
     * A new number with its correct code; a number with no profile ends on FindApartmentScreen.
     */
    private FindApartmentScreen signIn() throws Exception {
        OTPScreen otp = toOtp();
        String phone = newPhone();
        requestCode(otp, phone);
        type(otp, R.id.otp, backend.otpFor("+91" + phone));
        return next(FindApartmentScreen.class);
    }

    /**
     * The place is typed into the autocomplete input and sent with IME_ACTION_DONE, then the test
     * waits for the screen's part2 to show.
     */
    private FindApartmentScreen choosePlace(FindApartmentScreen find, String place) {
        Fragment search = find.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        EditText input = search.getView().findViewById(R.id.places_autocomplete_search_input);
        input.setText(place);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("apartment", () -> find.findViewById(R.id.part2).isShown());
        return find;
    }

    /**
     * Types the flat number and confirms; the next screen must be AddProfileScreen.
     */
    private AddProfileScreen flat(FindApartmentScreen find, String number) {
        type(find, R.id.edit_apartment, number);
        click(find.getWindow().getDecorView(), R.id.confirm_btn);
        return next(AddProfileScreen.class);
    }
}

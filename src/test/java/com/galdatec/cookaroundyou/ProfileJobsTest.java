/*
 * Drives the app end to end under Robolectric, checking screens against backend data read with
 * post(...) calls. The screens covered are the More tab, terms, apartment and member screens,
 * profile editing, apartment switching, the notification list and push-message routing. Each test
 * creates fresh users in an apartment whose name unique() makes distinct, so tests do not see each
 * other's sales or orders. A test assigns the main field with startAs before calling more(),
 * openNotifications() or started(), because those helpers read it or the activities it launched.
 * The helpers at the end seed sales and requests, build push messages and read text out of bound
 * list rows.
 */
package com.galdatec.cookaroundyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdatec.cookaroundyou.activity.CatelogDetailedScreen;
import com.google.firebase.messaging.RemoteMessage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Inherits app, post, startAs, newUser, click, text, next, waitUntil and the other UI helpers,
 * since only Assert and shadowOf are imported statically.
 */
public class ProfileJobsTest extends AppTest {
    /**
     * MainScreen of the running test; more() and openNotifications() click through its window, so
     * each test sets it before using them.
     */
    private MainScreen main;

    @Test
    public void moreTabShowsApartmentAndVersionAndOpensItsScreens() throws Exception {
        String apartment = unique("Lotus Court");
        main = startAs(newUser("Mira", apartment));
        View more = more();
        assertEquals(apartment, text(more, R.id.pro_action_text));
        assertEquals("Ver. 1.22", text(more, R.id.txt_version));
        // Parallel arrays: clicking rows[i] must start screens[i], so both need the same length,
        // four here.
        int[] rows = {R.id.pro_profile, R.id.pro_terms, R.id.pro_apartment, R.id.more_action_bell_img};
        Class<?>[] screens = {ProfileActivity.class, TermsAndConditions.class, MyApartment.class, NotificationsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(more, rows[i]);
            assertEquals(screens[i].getName(), started().getComponent().getClassName());
        }
        // From here on, the shadow package manager refuses to start intents that no registered
        // activity resolves, so the first contact click finds no mail app and shows the toast.
        shadowOf(app).checkActivities(true);
        click(more, R.id.pro_contact);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        // Registers a stand-alone activity with a SENDTO filter on the mailto scheme, so the
        // second contact click resolves and its intent is recorded.
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        click(more, R.id.pro_contact);
        Intent sent = started();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:support@mail.example", sent.getDataString());
    }

    @Test
    public void termsShowTheirTextAndBackReturns() throws Exception {
        main = startAs(newUser("Tara", unique("Terms Towers")));
        click(more(), R.id.pro_terms);
        TermsAndConditions terms = next(TermsAndConditions.class);
        // The terms body is looked up under the activity's content root and must equal the string
        // resource exactly.
        assertEquals(app.getString(R.string.terms_text), text(terms.findViewById(android.R.id.content), R.id.terms_text));
        click(terms.getWindow().getDecorView(), R.id.action_bar_back);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void myApartmentShowsMarkerAndMembersWithTheirFlats() throws Exception {
        String apartment = unique("Cedar Heights");
        String me = newUser("Nila", apartment);
        newUser("Omar", apartment);
        main = startAs(me);
        click(more(), R.id.pro_apartment);
        MyApartment home = next(MyApartment.class);
        View root = home.getWindow().getDecorView();
        // Two users were created in this apartment, so the count settles at 2 once the member data
        // has loaded.
        waitUntil("member count", () -> text(root, R.id.memCount).equals("2"));
        assertEquals("Members", text(root, R.id.memLabel));
        // The label is prefixed with the user's flat, so only the suffix after the comma is fixed.
        assertTrue(text(root, R.id.apartment_name).endsWith(", " + apartment));
        // The map fragment's view is read as a TextView whose text starts with the apartment name
        // and coordinates printed to six decimals.
        assertTrue(mapText(home, R.id.map_apartment).startsWith("Marker: " + apartment + " (12.900000, 77.600000)"));
        click(root, R.id.detBtn);
        AppartmentUsersActivity members = next(AppartmentUsersActivity.class);
        RecyclerView list = members.findViewById(R.id.rv_userList);
        waitUntil("members", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // The current user is expected first, followed by the flat value fetched from the backend;
        // the second member's flat is only known to begin with A-.
        assertEquals("Nila " + flat(me), rowText(list, 0));
        assertTrue(rowText(list, 1).startsWith("Omar A-"));
    }

    @Test
    public void profileRenamesChangesPhotoAndSwitchesApartment() throws Exception {
        String apartment = unique("Maple Residency");
        String me = newUser("Kiran", apartment);
        // Lata's sale proves the feed belongs to the old apartment, and its disappearance at the
        // end proves the switch reloaded the feed.
        sale(newUser("Lata", apartment), "Lata's Poha");
        main = startAs(me);
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        waitUntil("neighbour's sale", () -> texts(feed, R.id.item_name).contains("Lata's Poha"));
        click(more(), R.id.pro_profile);
        ProfileActivity profile = next(ProfileActivity.class);
        away(main);
        View root = profile.getWindow().getDecorView();
        // Phone and flat are not chosen by the test, so the expected profile values come from the
        // backend record.
        JSONObject data = post("user/get-data", "user_id", me).getJSONObject("user_data");
        assertEquals("Kiran", text(root, R.id.profile_name));
        assertEquals(data.getString("phone"), text(root, R.id.profile_phone));
        assertEquals(data.getString("apartment_number") + ", " + apartment, text(root, R.id.profile_apartment));
        assertTrue(mapText(profile, R.id.map).startsWith("Marker: " + apartment + " ("));

        click(root, R.id.linear_editname);
        Dialog edit = waitForDialog("name dialog");
        EditText name = edit.findViewById(R.id.edit_name);
        assertEquals("Kiran", name.getText().toString());
        // A whitespace-only name must be rejected with a toast, and the dialog must stay open for
        // another try.
        name.setText("  ");
        click(edit.getWindow().getDecorView(), R.id.edit_update);
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        name.setText("Kiran Rao");
        click(edit.getWindow().getDecorView(), R.id.edit_update);
        waitUntil("new name", () -> text(root, R.id.profile_name).equals("Kiran Rao"));
        assertEquals("Kiran Rao", post("user/get-data", "user_id", me).getJSONObject("user_data").getString("name"));

        click(root, R.id.edit_image);
        // The photo button first asks for permissions with request code 1; granting and then
        // calling onRequestPermissionsResult by hand continues the flow into the Add Photo dialog.
        assertEquals(1, shadowOf(profile).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(profile).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        profile.onRequestPermissionsResult(1, asked, new int[asked.length]);
        // Item index 1 of the Add Photo chooser is the gallery choice, shown by the ACTION_PICK
        // intent it starts.
        shadowOf((AlertDialog) waitForDialog("Add Photo")).clickOnItem(1);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns an 80 by 60 JPEG as the gallery result, and that makes the profile start the
        // cropper for result.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(80, 60)));
        Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The cropper is built from the profile's own request intent, and its result code and
        // intent are then fed back to the profile as if the crop had finished.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request).create().get();
        shadowOf(profile).receiveResult(request, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The upload counts as done once the stored picture preference is non-empty, and that
        // value must match the backend image field.
        waitUntil("uploaded photo", () -> !CAYUtil.GetInstance().getProfilePicPref(profile, "userProImg").isEmpty());
        String photo = CAYUtil.GetInstance().getProfilePicPref(profile, "userProImg");
        assertEquals(photo, post("user/get-data", "user_id", me).getJSONObject("user_data").getString("image"));
        ImageView shown = profile.findViewById(R.id.profile_image);
        // The loaded bitmap must be as wide as the ImageView, so the check waits for the image to
        // be scaled to the view, not just set.
        waitUntil("photo shown", () -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == shown.getWidth());

        click(root, R.id.switch_btn);
        FindApartmentScreen find = next(FindApartmentScreen.class);
        away(profile);
        // The search input lives inside the Places autocomplete fragment's view, not in the
        // activity layout.
        EditText place = find.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment).getView()
                .findViewById(com.google.android.libraries.places.R.id.places_autocomplete_search_input);
        String palm = unique("Palm Court");
        place.setText(palm + ", 5 Lake Road");
        // Submitting with the IME done action stands in for choosing a place, after which the
        // flat-number section becomes visible.
        place.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("flat number form", () -> find.findViewById(R.id.scroll_part2).getVisibility() == View.VISIBLE);
        // The apartment name is unique, so the switching user is its first member.
        assertEquals("You are the 1st foodie to join this apartment", text(find.getWindow().getDecorView(), R.id.strength_text));
        ((EditText) find.findViewById(R.id.edit_apartment)).setText("B-12");
        click(find.getWindow().getDecorView(), R.id.confirm_btn);
        waitUntil("switch done", find::isFinishing);
        // After the switch, the profile, its map and the backend record must all show the new
        // apartment.
        back(profile);
        assertEquals("B-12, " + palm, text(root, R.id.profile_apartment));
        assertTrue(mapText(profile, R.id.map).startsWith("Marker: " + palm + " ("));
        assertEquals(palm, post("user/get-data", "user_id", me).getJSONObject("user_data").getString("apartment_name"));
        click(root, R.id.action_bar_back);
        // The More tab and the home tab label must also follow the switch, and the feed must drop
        // the old apartment's sale.
        back(main);
        assertEquals(palm, text(more(), R.id.pro_action_text));
        click(main.getWindow().getDecorView(), R.id.home);
        assertEquals(palm, text(main.getWindow().getDecorView(), R.id.home_action_text));
        waitUntil("feed of the new apartment", () -> !texts(feed, R.id.item_name).contains("Lata's Poha"));
    }

    @Test
    public void notificationsListRefreshAndRouteTapsAndAcceptARequest() throws Exception {
        String apartment = unique("Birch Enclave");
        String me = newUser("Asha", apartment), ravi = newUser("Ravi", apartment);
        String idli = sale(me, "Idli"), dosa = sale(ravi, "Dosa");
        // Three events that count as already seen: Ravi buys 2 Idli, Asha buys 1 Dosa (its order
        // id is kept), and Ravi requests 3 Idli.
        post("user/feed/post/buy", "feed_id", idli, "buyer_id", ravi, "item_count", "2");
        String order = post("user/feed/post/buy", "feed_id", dosa, "buyer_id", me, "item_count", "1").getString("order_id");
        request(ravi, me, idli, 3);
        // Times are whole seconds; waiting until the clock passes seen gives the comment and
        // status update later timestamps, so only those two count as new and the badge reads 2.
        long seen = System.currentTimeMillis() / 1000;
        CAYUtil.GetInstance().setNotificationLastTime(app, seen);
        waitUntil("a later second", () -> System.currentTimeMillis() / 1000 > seen);
        post("user/feed/post/comment", "feed_id", idli, "user_id", ravi, "comment", "Yum", "name", "Ravi");
        post("user/order/update-status", "order_id", order, "user_id", ravi, "order_status", "1");
        main = startAs(me);
        View more = more();
        waitUntil("badge", () -> text(more, R.id.more_bell_textview).equals("2"));
        NotificationsActivity screen = openNotifications();
        RecyclerView list = screen.findViewById(R.id.noti_recycler_view);
        // Expected rows, newest first: the two events after seen come before the three earlier
        // ones.
        String[] texts = {"Ravi accepted your order of 1 Dosa", "Ravi commented on your post Idli",
                "Ravi has requested 3 Idli", "Ravi has ordered 2 Idli"};
        for (int i = 0; i < texts.length; i++) {
            TextView row = row(list, i).findViewById(R.id.noti_text);
            assertEquals(texts[i], row.getText().toString());
            // Each row bolds only its first four characters, the name Ravi, and the span must end
            // at index 4.
            StyleSpan bold = ((Spanned) row.getText()).getSpans(0, 4, StyleSpan.class)[0];
            assertEquals(Typeface.BOLD, bold.getStyle());
            assertEquals(4, ((Spanned) row.getText()).getSpanEnd(bold));
            // Only rows 0 and 1 are newer than seen, so only they may carry the highlight
            // background.
            assertEquals(texts[i], i < 2, highlighted(row(list, i)));
        }
        // Binds a new holder to a fresh notification, then rebinds it to an old one; the highlight
        // must be cleared and not carried over.
        RecyclerView.ViewHolder recycled = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(recycled, 0);
        list.getAdapter().bindViewHolder(recycled, 3);
        assertFalse("an old notification in a recycled row shows as new", highlighted(recycled.itemView));

        // A like posted after the list was shown; pulling to refresh must add it as a fifth row at
        // the top.
        post("user/feed/post/like", "feed_id", idli, "user_id", ravi, "is_liked", "true");
        pull(screen.findViewById(R.id.notification_swipe));
        waitUntil("refreshed list", () -> list.getAdapter().getItemCount() == 5);
        assertEquals("Ravi likes your post Idli", text(row(list, 0), R.id.noti_text));
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.notification_swipe)).isRefreshing());
        click(screen.getWindow().getDecorView(), R.id.action_bar_back);
        back(main);
        // Opening the list marks everything seen, so the badge is hidden on return.
        assertEquals(View.GONE, more.findViewById(R.id.more_bell_textview).getVisibility());

        // With the like on top, the rows are like(0), accepted(1), commented(2), requested(3) and
        // ordered(4); the comment row opens the feed detail of Idli.
        Intent detail = tap(openNotifications(), 2);
        assertEquals(FeedDetailScreen.class.getName(), detail.getComponent().getClassName());
        assertEquals(Integer.parseInt(idli), detail.getIntExtra("feedid", 0));
        // The order row and the accepted row both lead to the sells screen, but with sells extras
        // 1 and 2.
        assertEquals(1, tap(openNotifications(), 4).getIntExtra("sells", 0));
        assertEquals(2, tap(openNotifications(), 1).getIntExtra("sells", 0));

        screen = openNotifications();
        row(screen.<RecyclerView>findViewById(R.id.noti_recycler_view), 3).performClick();
        Dialog accept = waitForDialog("accept dialog");
        assertEquals("Ravi (" + flat(ravi) + ") has requested 3 Idli", text(accept.getWindow().getDecorView(), R.id.accept_head));
        // The price is 3 items at 40 each, so 120 rupees.
        assertEquals("Do you accept this order for \u20B9120?", text(accept.getWindow().getDecorView(), R.id.accept_desc));
        click(accept.getWindow().getDecorView(), R.id.accept_req);
        NotificationsActivity accepting = screen;
        // Accepting removes the request row, so the count drops from 5 to 4.
        waitUntil("accepted", () -> accepting.<RecyclerView>findViewById(R.id.noti_recycler_view).getAdapter().getItemCount() == 4);
        advance(1000);
        CAYUtil.GetInstance().UnscheduleFeedUpdate();
        MainScreen sells = next(MainScreen.class);
        ExpandableListView sales = sells.getSupportFragmentManager().findFragmentByTag("sells_fragment").getView().findViewById(R.id.sells_recycler_view);
        View accepted = null;
        // Searches the sells list for the group whose first child shows quantity 3, the accepted
        // request.
        for (int g = 0; g < sales.getExpandableListAdapter().getGroupCount(); g++) {
            View child = sales.getExpandableListAdapter().getChildView(g, 0, true, null, sales);
            if (text(child, R.id.total_count).equals("Qty : 3 |")) accepted = child;
        }
        assertEquals("Ravi, " + flat(ravi), text(accepted, R.id.buyer_name_address));
        assertEquals(View.VISIBLE, accepted.findViewById(R.id.layout_accepted).getVisibility());
    }

    @Test
    public void pushTokenAndMessagesOpenTheRightScreenAndRefreshOpenScreens() throws Exception {
        String apartment = unique("Pine Gardens");
        String me = newUser("Devi", apartment), sam = newUser("Sam", apartment);
        String poha = sale(sam, "Poha");
        // Takes the first vendor in the user's feed and its first item, then orders one of it so
        // there is an order id for the sid, bid and cid pushes.
        JSONObject vendor = post("user/feed/get", "user_id", me).getJSONArray("vendors").getJSONObject(0);
        String item = vendor.getJSONArray("feeds").getJSONObject(0).getString("id");
        String order = post("user/feed/post/buy", "feed_id", item, "buyer_id", me, "item_count", "1").getString("order_id");
        List<String> tokens = new ArrayList<>();
        // Collects every FCM_ID broadcast so the test can later check that exactly one token was
        // sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra("FCM_ID"));
            }
        }, new IntentFilter("CAY_FCM_ID"));
        // Stores the user id so the splash screen treats the app as logged in.
        app.getSharedPreferences("SharedUser", Context.MODE_PRIVATE).edit().putString("u_id", me).putBoolean("show_case", true).commit();
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the splash screen must show its no-network dialog; the earlier
        // network info is restored afterwards so startup can continue.
        shadowOf(network).setActiveNetworkInfo(null);
        launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        waitForDialog("no network");
        shadowOf(network).setActiveNetworkInfo(online);
        // nanoTime makes the token distinct per run, so a stored token from an earlier run cannot
        // satisfy the check.
        String token = "token-" + System.nanoTime();
        CAYMessagingService service = Robolectric.setupService(CAYMessagingService.class);
        service.onNewToken(token);
        main = next(MainScreen.class);
        assertEquals(Collections.singletonList(token), tokens);
        assertEquals(token, app.getSharedPreferences("SharedUser", Context.MODE_PRIVATE).getString("push_key", ""));

        // Each push key routes to a different place: sid to sells, bid to buys, fid to feed
        // detail, vid with fid to the catalogue, cid to chat.
        assertEquals("sells_fragment", tabOf(tap(push(service, "sid", order))));
        assertEquals("buys_fragment", tabOf(tap(push(service, "bid", order))));
        tap(push(service, "fid", poha));
        Intent detail = started();
        assertEquals(FeedDetailScreen.class.getName(), detail.getComponent().getClassName());
        assertEquals(Integer.parseInt(poha), detail.getIntExtra("feedid", 0));
        tap(push(service, "vid", vendor.getString("id"), "fid", item));
        Intent catalogue = started();
        assertEquals(CatelogDetailedScreen.class.getName(), catalogue.getComponent().getClassName());
        assertEquals(Integer.parseInt(item), catalogue.getIntExtra("feedid", 0));
        tap(push(service, "cid", order));
        ChatActivity chat = next(ChatActivity.class);
        assertEquals(Integer.parseInt(order), chat.getIntent().getIntExtra("order_id", 0));
        RecyclerView messages = chat.findViewById(R.id.chat_recycler);
        waitUntil("empty chat", () -> messages.getAdapter() != null);

        // A seller chat message and a new sale are created before the push, so one cid message
        // must refresh both the open chat and the main feed.
        post("user/chat/post", "order_id", order, "chat", "Packed and on its way", "from", "seller");
        sale(sam, "Upma");
        Bundle data = new Bundle();
        data.putString("title", "New message");
        data.putString("cid", order);
        service.onMessageReceived(new RemoteMessage(data));
        waitUntil("chat refreshed", () -> texts(messages, R.id.buyer_text).contains("Packed and on its way"));
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        waitUntil("feed refreshed", () -> texts(feed, R.id.item_name).contains("Upma"));
    }

    /**
     * Appends System.nanoTime so names created in the same or an earlier run do not collide.
     */
    private static String unique(String name) {
        return name + " " + System.nanoTime();
    }

    /**
     * Reads the flat the backend holds for the user, since newUser's choice is not known here.
     */
    private static String flat(String userId) throws Exception {
        return post("user/get-data", "user_id", userId).getJSONObject("user_data").getString("apartment_number");
    }

    /**
     * Clicks the profile tab and waits until the fragment tagged profile_fragment exists and has a
     * view, since the view can lag behind the fragment.
     */
    private View more() {
        click(main.getWindow().getDecorView(), R.id.profile);
        waitUntil("More tab", () -> main.getSupportFragmentManager().findFragmentByTag("profile_fragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("profile_fragment").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("profile_fragment").getView();
    }

    /**
     * A one-slot array carries the intent out of the lambda; each poll consumes one started
     * intent, so calls see intents in start order.
     */
    private Intent started() {
        Intent[] intent = new Intent[1];
        waitUntil("a started screen", () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * The map fragment's view is cast straight to TextView, so this only works where that fragment
     * renders text.
     */
    private static String mapText(FragmentActivity screen, int id) {
        return ((TextView) screen.getSupportFragmentManager().findFragmentById(id).getView()).getText().toString();
    }

    /**
     * Joins the member name and flat with one space, e.g. a name and flat A-3 give the name
     * followed by a space and A-3.
     */
    private static String rowText(RecyclerView list, int position) {
        return text(row(list, position), R.id.memName) + " " + text(row(list, position), R.id.appNo);
    }

    /**
     * Seeds the Idli request from Ravi to Asha; the names are fixed, so it only fits the
     * notifications test.
     */
    private static void request(String buyer, String seller, String feed, int quantity) throws Exception {
        // Pickup is two hours ahead, 7200 seconds past now in epoch seconds.
        long when = System.currentTimeMillis() / 1000 + 7200;
        // item_price here is the order total, quantity times 40, e.g. 3 gives 120, the sum shown
        // in the accept dialog.
        JSONObject order = new JSONObject().put("item_count", quantity).put("item_name", "Idli").put("item_image", "")
                .put("item_price", quantity * 40).put("seller_id", seller).put("seller_name", "Asha").put("seller_address", flat(seller))
                .put("buyer_id", buyer).put("buyer_name", "Ravi").put("buyer_address", flat(buyer)).put("pickup_time", when)
                .put("is_pickup", 1).put("item_type", "Lunch").put("order_status", 1).put("byov", 0).put("gpay_accepted", 0);
        // The feed copy nested in the request carries the unit price 40 and the single order
        // above.
        JSONObject data = new JSONObject().put("parent_id", feed).put("item_image", "").put("item_name", "Idli")
                .put("item_description", "").put("user_id", seller).put("user_name", "Asha").put("user_address", flat(seller))
                .put("item_type", "Lunch").put("item_price", 40).put("item_count", quantity).put("item_size", "1 plate")
                .put("pickup_time", when).put("is_veg", 1).put("byov", 0).put("gpay_accepted", 0).put("is_sale", 1)
                .put("is_pickup", 1).put("order_ready", 0).put("orders", new JSONArray().put(order));
        post("user/feed/request", "buyer_id", buyer, "buyer_name", "Ravi", "seller_id", seller, "feed_id", feed,
                "quantity", "" + quantity, "delivery_time", "" + when, "type", "request",
                "text", "has requested " + quantity + " Idli", "data", data.toString());
    }

    /** Hands the service a message as the push service would and returns what its notification's tap starts. */
    private Intent push(CAYMessagingService service, String... keysAndValues) {
        // Title and body are derived from the first key, so the notification checks below are tied
        // to this call's message.
        Bundle data = new Bundle();
        data.putString("title", "Title " + keysAndValues[0]);
        data.putString("body", "Body " + keysAndValues[0]);
        // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("CHANNEL_FCM"));
        // Only the first notification in the manager's list is inspected.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("CHANNEL_FCM", shown.getChannelId());
        assertEquals("Title " + keysAndValues[0], shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body " + keysAndValues[0], shown.extras.getString(Notification.EXTRA_TEXT));
        // The tap must lead to the splash screen and carry each pushed value as an int extra, so
        // every value must parse as an int.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        for (int i = 0; i < keysAndValues.length; i += 2)
            assertEquals(Integer.parseInt(keysAndValues[i + 1]), tap.getIntExtra(keysAndValues[i], 0));
        return tap;
    }

    /** Starts the app from a notification's tap; returns the MainScreen it leads to. */
    private MainScreen tap(Intent tap) {
        // Launches the splash screen with the tap intent, cancels the feed update through CAYUtil,
        // and waits for MainScreen.
        launch(SplashScreen.class, tap);
        CAYUtil.GetInstance().UnscheduleFeedUpdate();
        return next(MainScreen.class);
    }

    /**
     * Checks the tags in a fixed order and returns the first present fragment, or an empty string
     * when none is attached.
     */
    private static String tabOf(MainScreen screen) {
        for (String tab : new String[]{"home_fragment", "sells_fragment", "buys_fragment"})
            if (screen.getSupportFragmentManager().findFragmentByTag(tab) != null) return tab;
        return "";
    }

    private NotificationsActivity openNotifications() {
        // Opens the list from the bell on the More tab, then calls away on main before returning
        // the new screen.
        click(more(), R.id.more_action_bell_img);
        NotificationsActivity screen = next(NotificationsActivity.class);
        away(main);
        return screen;
    }

    private Intent tap(NotificationsActivity screen, int position) {
        // A row tap must finish the list and start exactly the next screen, which started()
        // returns.
        row(screen.findViewById(R.id.noti_recycler_view), position).performClick();
        assertTrue(screen.isFinishing());
        return started();
    }

    private static boolean highlighted(View row) {
        // Only a ColorDrawable of that exact ARGB value counts; any other background, including
        // none, is treated as not highlighted.
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == 0xFFFCF4FB;
    }

    private static String sale(String userId, String name) throws Exception {
        // The sale closes one hour and is picked up two hours after now, with 5 plates at 40 each;
        // the new feed_id is returned.
        long now = System.currentTimeMillis() / 1000;
        return post("user/feed/post", "user_id", userId, "item_name", name, "item_image", "/9j/4AAQSkZJRg==", "parent_id", "0",
                "is_sale", "true", "is_private", "true", "is_pickup", "true", "item_type", "Lunch", "item_size", "1 plate",
                "item_count", "5", "item_price", "40", "closing_time", "" + (now + 3600), "pickup_time", "" + (now + 7200)).getString("feed_id");
    }

    private Uri picture(int width, int height) throws Exception {
        // A solid red bitmap saved as JPEG at quality 90; every call rewrites the same cache file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** The texts that the list's rows show in the given view, each row bound as the list binds it. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A missing adapter gives an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder of its own view type, so earlier bindings cannot
            // leak into the text read.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            View text = row.itemView.findViewById(id);
            // Rows without the given view are skipped, so the result can be shorter than the item
            // count.
            if (text != null) texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

}

/*
 * Runs the main screen's home-feed jobs end to end. Each test signs up fresh users through the
 * backend, seeds posts, sales or delivered orders with the same form posts the app sends, and
 * starts the app at the splash screen. It then checks both what the screens show and what the
 * backend holds afterwards. Helpers read the home list by scrolling each position into view, and
 * drive taps, touches and dialog buttons the way a finger would. The backend lives across the
 * whole run, so every test takes a new apartment name to keep its feed apart from earlier tests'
 * data.
 */
package com.galdatec.cookaroundyou;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getkeepsafe.taptargetview.TapTargetView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * AppTest supplies the backend, the looper settling after each test and the bookkeeping of the
 * main screens' minute timers.
 */
public class HomeJobsTest extends AppTest {
    /**
     * Titles of the vendor cards the backend adds to a home feed; emptyHomeShowsTheInviteView
     * switches them off through the "backend.vendors" property.
     */
    private static final List<String> VENDORS = Arrays.asList("Sea Fresh Fish Mart", "Green Basket Grocery", "Crispy Corner Snacks");
    /**
     * Static, so it keeps counting across this class's tests and apt() never hands out the same
     * apartment twice.
     */
    private static int apts = 0;

    @Test
    public void tabsSwitchPanelsAndStartTabFollowsExtrasAndLinks() throws Exception {
        // Tour marked as seen, so no tour view covers the tabs being clicked.
        ActivityController<MainScreen> ctl = main(newUser("Meera", apt()), true);
        MainScreen main = ctl.get();
        assertEquals("Food Around Us", main.getSupportActionBar().getTitle());
        assertShown(main, "home_fragment");
        // tabs and tags are parallel: after clicking tabs[i], only the fragment tagged tags[i] +
        // "_fragment" may be visible. Add and profile come twice to check that revisiting works,
        // and the run ends on the More tab for the next step.
        int[] tabs = {R.id.buys, R.id.add, R.id.sells, R.id.profile, R.id.home, R.id.add, R.id.profile};
        String[] tags = {"buys", "add", "sells", "profile", "home", "add", "profile"};
        for (int i = 0; i < tabs.length; i++) {
            click(main.getWindow().getDecorView(), tabs[i]);
            assertShown(main, tags[i] + "_fragment");
        }
        // More → Profile → back: the More tab stays open although the Add tab was opened before
        click(main.getWindow().getDecorView(), R.id.pro_profile);
        // getNextStartedActivity takes the intent off the queue, so a later next() does not see
        // this ProfileActivity start.
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Walks the screen through what returning from ProfileActivity does; the advance lets
        // delayed posts run before the tab is checked.
        ctl.pause().stop().restart().resume().postResume();
        advance(2000);
        assertShown(main, "profile_fragment");
        // Turned with the More tab open: the screen is made anew and shows its start tab alone
        CAYUtil.GetInstance().UnscheduleFeedUpdate();
        assertShown(keepTimer(ctl.recreate()).get(), "home_fragment");

        // Worked cases: extra "sells" 1 opens the sells tab and 2 the buys tab; through the splash
        // screen, "bid" opens buys and "sid" opens sells; a plain intent opens home.
        assertShown(reopen(new Intent(app, MainScreen.class).putExtra("sells", 1)), "sells_fragment");
        assertShown(reopen(new Intent(app, MainScreen.class).putExtra("sells", 2)), "buys_fragment");
        assertShown(reopen(new Intent(app, SplashScreen.class).putExtra("bid", 7)), "buys_fragment");
        assertShown(reopen(new Intent(app, SplashScreen.class).putExtra("sid", 7)), "sells_fragment");
        assertShown(reopen(new Intent(app, MainScreen.class)), "home_fragment");
    }

    @Test
    public void firstRunTourShowsOnceAndFinishingItIsKept() throws Exception {
        // Tour not seen yet, so the main screen starts it on its own.
        MainScreen main = main(newUser("Kiran", apt()), false).get();
        // The five tab targets are tapped in order; the preference is checked straight after,
        // before the home screen's three targets.
        for (int id : new int[]{R.id.home, R.id.buys, R.id.add, R.id.sells, R.id.profile}) tapTour(main, main.findViewById(id));
        assertTrue(app.getSharedPreferences("SharedUser", Context.MODE_PRIVATE).getBoolean("show_case", false));
        for (int id : new int[]{R.id.invite_friends, R.id.home_action_filter, R.id.home_action_bell_img}) tapTour(main, main.findViewById(id));
        advance(2000);
        // After the last target no TapTargetView is left in the decor view.
        assertNull(tour(main));

        // A fresh start through the splash screen reads the stored flag and shows no tour.
        MainScreen again = reopen(new Intent(app, SplashScreen.class));
        advance(2000);
        assertNull(tour(again));
    }

    @Test
    public void bellCountsNewNotificationsAndTheMinuteRefreshUpdatesFeedAndBell() throws Exception {
        String apt = apt(), me = newUser("Deepa", apt), cook = newUser("Latha", apt);
        // Order of the steps matters: the like falls in second s, noti_time is stored as second
        // s+1, and the comment falls in s+2. The bell therefore counts only the comment and shows
        // 1. nextSecond keeps these times in different whole seconds, since noti_time is stored in
        // seconds.
        String mine = seed(me, "Neer Dosa", 0);
        post("user/feed/post/like", "user_id", cook, "feed_id", mine, "is_liked", "true", "is_vendor_feed", "false");
        nextSecond();
        app.getSharedPreferences("SharedProImg", Context.MODE_PRIVATE).edit().putLong("noti_time", System.currentTimeMillis() / 1000).commit();
        nextSecond();
        comment(cook, mine, "Looks soft!");
        MainScreen main = startAs(me);
        TextView bell = main.findViewById(R.id.home_bell_textview);
        waitUntil("bell badge 1", () -> bell.getVisibility() == View.VISIBLE && bell.getText().toString().equals("1"));

        // Both changes are made after the screen loaded, so only the minute refresh can bring the
        // badge to 2 and the new post into the list.
        comment(cook, mine, "Recipe please");
        seed(cook, "Sevai", 0);
        // The feed timer is a java.util.Timer on the real clock, which advance cannot move, so
        // this waits in real time. 80 s covers one full minute period plus the requests.
        long end = System.currentTimeMillis() + 80000;
        while (!(bell.getText().toString().equals("2") && shown(main).contains("Sevai"))) {
            if (System.currentTimeMillis() > end) fail("no refresh within 80 s");
            shadowOf(getMainLooper()).idle();
            Thread.sleep(200);
        }
    }

    @Test
    public void homeFeedShowsPostsAndVendorCardsNewestFirstAndPullRefreshes() throws Exception {
        String apt = apt(), me = newUser("Nila", apt), cook = newUser("Latha", apt), baker = newUser("Gopal", apt);
        // The sale is priced 60 and gets one like; nextSecond puts the later photo post in a newer
        // second, so newest-first shows it above the sale.
        String rice = seed(cook, "Lemon Rice", 60);
        post("user/feed/post/like", "user_id", baker, "feed_id", rice, "is_liked", "true", "is_vendor_feed", "false");
        nextSecond();
        seed(baker, "Ragi Dosa", 0);
        MainScreen main = startAs(me);
        List<String> names = shown(main);
        assertTrue(names.toString(), names.indexOf("Ragi Dosa") >= 0 && names.indexOf("Ragi Dosa") < names.indexOf("Lemon Rice"));
        assertTrue(names.containsAll(VENDORS));
        View sale = row(main, "Lemon Rice");
        assertEquals("Latha", text(sale, R.id.user_name));
        // "₹60" is the seeded price, and "5 Left" is the item_count that params sets for every
        // sale.
        assertEquals("₹60", text(sale, R.id.item_price));
        assertEquals("5 Left", text(sale, R.id.item_count));
        assertEquals("1 Likes", text(sale, R.id.like_count));
        ImageView image = sale.findViewById(R.id.item_image);
        // The row shows the placeholder until the post's photo has been loaded into it.
        waitUntil("the post's photo", () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.feed_placeholder);
        // A price of 0 makes a photo post, whose row hides the price panel.
        assertEquals(View.GONE, row(main, "Ragi Dosa").findViewById(R.id.price_panel).getVisibility());
        click(sale, R.id.comment_btn);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedDetailScreen.class.getName(), detail.getComponent().getClassName());
        // The comment button opens the detail screen with the "comment" extra set.
        assertTrue(detail.getBooleanExtra("comment", false));

        // Posted after the screen loaded, so only the pull refresh can put it at position 0; the
        // spinner must have stopped by then.
        seed(cook, "Kesari", 0);
        SwipeRefreshLayout swipe = main.findViewById(R.id.home_refresh);
        pull(swipe);
        waitUntil("Kesari on top after the pull", () -> shown(main).indexOf("Kesari") == 0);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void emptyHomeShowsTheInviteView() throws Exception {
        // Alone in a new apartment and with vendor cards off, the user's feed has nothing to show.
        String me = newUser("Devi", apt());
        System.setProperty("backend.vendors", "false");
        try {
            MainScreen main = startAs(me);
            View home = main.getWindow().getDecorView();
            waitUntil("the empty view", () -> home.findViewById(R.id.no_feed).getVisibility() == View.VISIBLE);
            // With an empty feed the list and the filter action are both hidden.
            assertEquals(View.GONE, home.findViewById(R.id.home_refresh).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.home_action_filter).getVisibility());
            click(home, R.id.invite_btn);
            Intent invite = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, invite.getAction());
            assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://links.backend.example/store"));
        } finally {
            // Cleared even when the test fails, so later tests get vendor cards again.
            System.clearProperty("backend.vendors");
        }
    }

    @Test
    public void filterShowsOnlyTheChosenItems() throws Exception {
        // The last user gets an apartment of their own, so that user's post can only appear where
        // the filter reaches past the user's apartment.
        String apt = apt(), me = newUser("Vani", apt), cook = newUser("Latha", apt), far = newUser("Arun", apt());
        seed(cook, "Idiyappam", 0);
        seed(cook, "Bisibele Bath", 80);
        seed(me, "Set Dosa", 0);
        // is_private "false", unlike seed's posts, so this post can show outside its apartment.
        String away = post("user/feed/post", params(far, "Pongal", 0, "false")).getString("feed_id");
        try {
            MainScreen main = startAs(me);
            List<String> posts = Arrays.asList("Idiyappam", "Bisibele Bath", "Set Dosa", "Pongal");
            // Expected results: my apartment gives the three local posts; post gives only the
            // user's own photo post, not the neighbour's; sale gives the only priced item; vendor
            // gives none of the posts and just the vendor cards; all adds the post from the other
            // apartment.
            filter(main, R.id.rb_my_apartment, posts, "Idiyappam", "Bisibele Bath", "Set Dosa");
            filter(main, R.id.rb_post, posts, "Set Dosa");
            filter(main, R.id.rb_sale, posts, "Bisibele Bath");
            filter(main, R.id.rb_vendor, posts);
            assertEquals(VENDORS.size(), shown(main).size());
            filter(main, R.id.rb_all, posts, "Idiyappam", "Bisibele Bath", "Set Dosa", "Pongal");
        } finally {
            // The public post is deleted even on failure, because the backend and its feeds
            // outlive this test.
            post("user/feed/delete", "feed_id", away, "is_vendor_feed", "false");
        }
    }

    @Test
    public void likeUnlikeAndLikersList() throws Exception {
        String apt = apt(), me = newUser("Sundar", apt), cook = newUser("Latha", apt);
        String id = seed(cook, "Kozhukattai", 0);
        // Liked before the app starts, so the first state shown is a filled icon and 1 like.
        post("user/feed/post/like", "user_id", me, "feed_id", id, "is_liked", "true", "is_vendor_feed", "false");
        MainScreen main = startAs(me);
        assertLike(main, id, me, true, "1 Likes");
        click(row(main, "Kozhukattai"), R.id.like_btn);
        assertLike(main, id, me, false, "0 Likes");
        click(row(main, "Kozhukattai"), R.id.like_btn);
        assertLike(main, id, me, true, "1 Likes");

        // The likers are fetched anew after a like; when that fails the screen offers Retry
        CAYUtil.GetInstance().baseURL = backend.baseUrl() + "unreachable/";
        click(row(main, "Kozhukattai"), R.id.like_count);
        LikeUsersActivity likers = next(LikeUsersActivity.class);
        AlertDialog retry = (AlertDialog) waitForDialog("the retry question");
        assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The URL is restored before Retry, so the repeated request succeeds and the list fills
        // with the one liker.
        CAYUtil.GetInstance().baseURL = backend.baseUrl();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = likers.findViewById(R.id.rv_likelist);
        waitUntil("the likers list", () -> list.getAdapter() != null && list.getChildCount() == 1);
        assertEquals("Sundar", text(list.getChildAt(0), R.id.like_name));
    }

    @Test
    public void shareAPostWithImageAndLinkAndInviteFriends() throws Exception {
        String apt = apt(), me = newUser("Rekha", apt), cook = newUser("Latha", apt);
        String id = seed(cook, "Adhirasam", 0);
        MainScreen main = startAs(me);
        View row = row(main, "Adhirasam");
        ImageView image = row.findViewById(R.id.item_image);
        // Sharing waits for the loaded photo, which is the picture written to the file checked
        // below.
        waitUntil("the post's photo", () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.feed_placeholder);
        click(row, R.id.share_btn);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND with the image, the item and the seller's name, and a
        // store link carrying the post's id as fid.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Adhirasam by Latha"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://links.backend.example/store?fid=" + id));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galdatec.cookaroundyou.provider", uri.getAuthority());
        // The shared Uri's last segment names the file the app wrote under its external Pictures
        // directory; it must not be empty.
        File saved = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        assertTrue(saved.length() > 0);

        // The invite button first opens the share panel; its share button sends the plain invite
        // without a post id.
        click(main.getWindow().getDecorView(), R.id.invite_friends);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_share).getVisibility());
        click(main.getWindow().getDecorView(), R.id.fab_share);
        Intent invite = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://links.backend.example/store"));
    }

    @Test
    public void recommendAStoreChecksTheFieldsThenSends() throws Exception {
        MainScreen main = startAs(newUser("Priya", apt()));
        click(main.getWindow().getDecorView(), R.id.invite_friends);
        click(main.getWindow().getDecorView(), R.id.fab_recommend);
        Dialog dialog = waitForDialog("the recommend dialog");
        View form = dialog.getWindow().getDecorView();
        readable(form, R.id.recommend_cancel, R.id.recommend_continue);
        // Position 0 of the spinner is the "Store Category" hint, selected at the start and not
        // ellipsized.
        TextView category = (TextView) ((Spinner) form.findViewById(R.id.recommend_spinner)).getSelectedView();
        assertEquals("Store Category", category.getText().toString());
        assertEquals("Store Category shows whole", 0, category.getLayout().getEllipsisCount(0));
        // Each continue shows a toast for the first field that still fails, in this order: name,
        // number, number length (5 digits are refused, 10 pass), category.
        continueRecommend(form, "Please enter store name");
        type(form, R.id.store_name, "Anna Stores");
        continueRecommend(form, "Please enter contact number");
        type(form, R.id.contact_number, "98450");
        continueRecommend(form, "Please enter valid phone number");
        type(form, R.id.contact_number, "9845012345");
        continueRecommend(form, "Please select store category");
        Spinner spinner = form.findViewById(R.id.recommend_spinner);
        long t = SystemClock.uptimeMillis();
        // A touch that goes down and is cancelled, so the spinner is touched without its list
        // opening. The choice is then set directly; position 1 is the first category after the
        // hint.
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        spinner.setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertEquals("Grocery", spinner.getSelectedItem());
        click(form, R.id.recommend_continue);
        // The dialog closes at once on continue, and the success toast only follows once the reply
        // is in.
        assertFalse(dialog.isShowing());
        waitUntil("the sent message", () -> "Recommendation sent successfully".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deleteOwnPostLeavesTheFeed() throws Exception {
        String apt = apt(), me = newUser("Hari", apt), cook = newUser("Latha", apt);
        String mine = seed(me, "Paniyaram", 0);
        seed(cook, "Kuzhalappam", 0);
        MainScreen main = startAs(me);
        // The delete control shows only on the user's own posts.
        assertEquals(View.GONE, row(main, "Kuzhalappam").findViewById(R.id.linear_delete).getVisibility());
        View row = row(main, "Paniyaram");
        assertEquals(View.VISIBLE, row.findViewById(R.id.linear_delete).getVisibility());
        click(row, R.id.delete_btn);
        AlertDialog confirm = (AlertDialog) waitForDialog("the delete question");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the post gone", () -> !shown(main).contains("Paniyaram") && shown(main).contains("Kuzhalappam"));
        assertEquals("Deleted", snackbar(main));
        // feedOf returns null once the backend no longer lists the post for its author.
        assertNull(feedOf(me, mine));
    }

    @Test
    public void requestAClosedItemAgainReachesTheSeller() throws Exception {
        String apt = apt(), me = newUser("Anu", apt), cook = newUser("Latha", apt);
        String id = seed(cook, "Kuzhi Paniyaram", 40);
        // closing_time is set 60 s in the past, so the sale is closed and the row offers Request
        // instead of buying.
        post("user/feed/edit", "feed_id", id, "closing_time", "" + (System.currentTimeMillis() / 1000 - 60));
        MainScreen main = startAs(me);
        View row = row(main, "Kuzhi Paniyaram");
        assertEquals(View.VISIBLE, row.findViewById(R.id.request_btn).getVisibility());
        click(row, R.id.request_btn);
        View form = waitForDialog("the request dialog").getWindow().getDecorView();
        type(form, R.id.et_quantity, "2");
        // The host keeps the framework's clock apart from the app's; on the phone they are one clock.
        // Set a little ahead, so the date picker's "today" is not before the app's "now - 1 s" minimum.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 5000);
        // Tomorrow's date, so with the 10:30 picked below the request lies in the future whatever
        // the current time.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        click(form, R.id.et_date);
        DatePickerDialog date = (DatePickerDialog) waitForDialog("the date picker");
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(form, R.id.et_time);
        TimePickerDialog time = (TimePickerDialog) waitForDialog("the time picker");
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(form, R.id.req_request);
        waitUntil("the sent message", () -> "Request sent successfully".equals(snackbar(main)));

        // The newest notification of the seller is read. Its order carries item_price 80, which is
        // the 2 requested times the listed 40.
        JSONObject note = post("user/notifications", "user_id", cook).getJSONArray("notifications").getJSONObject(0);
        assertEquals("request", note.getString("type"));
        assertEquals("Anu", note.getString("user_name"));
        assertTrue(note.getString("text").startsWith("has requested 2 Kuzhi Paniyaram for 10:30"));
        assertEquals(80, note.getJSONObject("data").getJSONArray("orders").getJSONObject(0).getInt("item_price"));
    }

    @Test
    public void ratingPromptSendsStarsAndReviewAndIgnoresContinueWithoutStars() throws Exception {
        String me = delivered("Appam", "Puttu");
        startAs(me);
        Dialog first = waitForDialog("the rating prompt");
        View form = first.getWindow().getDecorView();
        // "(1/2)": the first of the two delivered orders queued for rating.
        assertEquals("Please rate your past order (1/2)", text(form, R.id.txt_pastorder));
        String firstItem = text(form, R.id.txt_username);
        stars(form, 5);
        tap(form, R.id.continue_btn);
        waitUntil("the thanks", () -> form.findViewById(R.id.layout_excellence).getVisibility() == View.VISIBLE);
        // The thanks stays up for a delay; advancing 3000 ms lets the next prompt open as a new
        // dialog for the other item.
        advance(3000);
        Dialog second = waitForDialog("the second prompt");
        assertNotSame(first, second);
        View next = second.getWindow().getDecorView();
        assertNotEquals(firstItem, text(next, R.id.txt_username));

        // Without stars the continue tap is ignored and the content stays. tap sends touches,
        // which a disabled view drops, whereas performClick would not.
        tap(next, R.id.continue_btn);
        advance(100);
        assertEquals(View.VISIBLE, next.findViewById(R.id.layout_content).getVisibility());
        // Two stars lead to the feedback form rather than straight to the thanks shown for five.
        stars(next, 2);
        tap(next, R.id.continue_btn);
        assertEquals(View.VISIBLE, next.findViewById(R.id.layout_feedback).getVisibility());
        type(next, R.id.txt_review, "A bit too salty");
        tap(next, R.id.btn_continue);
        waitUntil("the feedback thanks", () -> next.findViewById(R.id.layout_after_feedback).getVisibility() == View.VISIBLE);

        JSONObject feeds = post("user/feed/get", "user_id", me);
        List<String> rated = new ArrayList<>();
        JSONArray buys = feeds.getJSONArray("buys");
        for (int i = 0; i < buys.length(); i++) rated.add(buys.getJSONObject(i).getString("item_name") + " " + buys.getJSONObject(i).getInt("star_rating"));
        // Each bought item is paired with the stars stored for it, so the check holds whichever
        // item came first.
        assertTrue(rated.toString(), rated.contains(firstItem + " 5") && rated.contains(text(next, R.id.txt_username) + " 2"));
        // The written review turns up in the "feeds" array of the user's reply.
        assertTrue(feeds.getJSONArray("feeds").toString().contains("A bit too salty"));
    }

    @Test
    public void skipAllMarksEveryQueuedOrderPrompted() throws Exception {
        String me = delivered("Upma", "Kichadi");
        startAs(me);
        Dialog dialog = waitForDialog("the rating prompt");
        click(dialog.getWindow().getDecorView(), R.id.txt_skip);
        waitUntil("the prompt closed", () -> !dialog.isShowing());
        JSONArray buys = post("user/feed/get", "user_id", me).getJSONArray("buys");
        // Skip all answers both queued orders at once: each is marked prompted and keeps 0 stars.
        assertEquals(2, buys.length());
        for (int i = 0; i < buys.length(); i++) {
            assertEquals(1, buys.getJSONObject(i).getInt("is_rating_prompted"));
            assertEquals(0, buys.getJSONObject(i).getInt("star_rating"));
        }
    }

    // ---- helpers

    private static String apt() {
        // Prefixed per class, so names from this class never meet another test class's apartments.
        return "HJ Court " + (++apts);
    }

    private static void nextSecond() throws InterruptedException {
        // Busy-waits until the wall clock enters the next whole second; called at 12.340 s, it
        // returns just after 13.000 s. Records made on either side then get different second
        // timestamps.
        long s = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == s) Thread.sleep(20);
    }

    /** Form fields of a post as the app sends them; price 0 makes a photo post. */
    private static String[] params(String user, String name, int price, String isPrivate) throws Exception {
        // Times are Unix seconds: closing one hour ahead, pickup two hours ahead.
        long now = System.currentTimeMillis() / 1000;
        boolean sale = price > 0;
        String image;
        // A bundled test picture, MIME-Base64 encoded as the app's form field carries it.
        try (InputStream in = HomeJobsTest.class.getResourceAsStream("/vendor3_item1.png")) {
            image = Base64.getMimeEncoder().encodeToString(in.readAllBytes());
        }
        // A sale gets a type, 5 portions and a size; a photo post leaves these empty or 0.
        return new String[]{"user_id", user, "item_name", name, "item_description", "Home-made " + name,
                "item_type", sale ? "Lunch" : "", "item_count", sale ? "5" : "0", "item_size", sale ? "1 plate" : "",
                "item_price", "" + price, "closing_time", "" + (now + 3600), "pickup_time", "" + (now + 7200),
                "is_sale", "" + sale, "is_private", isPrivate, "is_pickup", "true", "is_veg", "true", "byov", "false",
                "gpay_accepted", "false", "parent_id", "0", "comments", "[]", "like_count", "0", "item_image", image};
    }

    private static String seed(String user, String name, int price) throws Exception {
        // Posts are private to the apartment; the new feed's id is returned for later likes, edits
        // and buys.
        return post("user/feed/post", params(user, name, price, "true")).getString("feed_id");
    }

    private static void comment(String user, String feed, String text) throws Exception {
        // Sent with an empty "name" and as a user post, not a vendor feed.
        post("user/feed/post/comment", "user_id", user, "feed_id", feed, "comment", text, "name", "", "is_vendor_feed", "false");
    }

    /** A buyer with two purchases from another cook, both delivered and not yet rated. */
    private static String delivered(String... items) throws Exception {
        String apt = apt(), me = newUser("Bala", apt), cook = newUser("Latha", apt);
        for (String item : items) {
            // Each item becomes its own sale priced 50, bought once by the buyer.
            String order = post("user/feed/post/buy", "feed_id", seed(cook, item, 50), "buyer_id", me, "item_count", "1").getString("order_id");
            // The seller sends these two status updates in this order for each order, which leaves
            // it delivered.
            post("user/order/update-status", "user_id", cook, "order_id", order, "order_status", "1");
            post("user/order/update-status", "user_id", cook, "order_id", order, "order_status", "3");
        }
        return me;
    }

    /** Starts the app as the user, with the first-run tour seen or not, and keeps the main screen's controller. */
    private ActivityController<MainScreen> main(String user, boolean tourSeen) {
        // The show_case flag decides whether the tour runs. The controller is returned, unlike
        // startAs, so a test can drive the lifecycle and recreate the screen.
        app.getSharedPreferences("SharedUser", Context.MODE_PRIVATE).edit()
                .putString("u_id", user).putBoolean("show_case", tourSeen).commit();
        launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        Intent[] next = new Intent[1];
        waitUntil("start of MainScreen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainScreen.class.getName(), next[0].getComponent().getClassName());
        return keepTimer(Robolectric.buildActivity(MainScreen.class, next[0]).setup());
    }

    /** Opens the main screen anew, as another screen or a link does (the earlier screen's minute timer stopped first). */
    private MainScreen reopen(Intent intent) {
        // Stops the running screen's minute timer so two main screens never refresh at once.
        CAYUtil.GetInstance().UnscheduleFeedUpdate();
        // A MainScreen intent opens the screen directly; any other intent goes through the splash
        // screen, which must then start MainScreen.
        if (intent.getComponent().getClassName().equals(MainScreen.class.getName())) return launch(MainScreen.class, intent);
        launch(SplashScreen.class, intent);
        return next(MainScreen.class);
    }

    private void assertShown(MainScreen main, String tag) {
        // Runs pending fragment transactions first, so the tab just clicked has been shown.
        shadowOf(getMainLooper()).idle();
        assertNotNull(tag, main.getSupportFragmentManager().findFragmentByTag(tag));
        // Only fragments tagged with "_fragment" are checked: exactly the expected one is visible
        // and every other one is hidden.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getTag().endsWith("_fragment")) assertEquals(f.getTag(), f.getTag().equals(tag), !f.isHidden());
    }

    private static TapTargetView tour(Activity activity) {
        // The tour view is added as a direct child of the decor view; null means no tour is up.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView) return (TapTargetView) decor.getChildAt(i);
        return null;
    }

    /** Taps the tour's circle on the target, as the user does to move on. */
    private void tapTour(Activity activity, View target) {
        // The waits before and after let the tour's show and hide animations finish.
        advance(1000);
        TapTargetView tour = tour(activity);
        assertNotNull("tour at " + target, tour);
        int[] t = new int[2], v = new int[2];
        target.getLocationOnScreen(t);
        tour.getLocationOnScreen(v);
        // Target centre in the tour's coordinates: a 100 px wide target at screen x 200, with the
        // tour at x 0, gives x = 250.
        float x = t[0] - v[0] + target.getWidth() / 2f, y = t[1] - v[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tour.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tour.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        advance(1000);
    }

    /** The titles of all rows of the home list, top to bottom, as the user scrolls through them. */
    private List<String> shown(MainScreen main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        shadowOf(getMainLooper()).idle();
        // A hidden list, as when the empty view shows, yields no titles.
        if (list.getVisibility() != View.VISIBLE) return names;
        // Only rows scrolled into view get bound, so every position is scrolled to in turn.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            if (row == null) break; // the list is being updated: read it again on the next pass
            names.add(title(row));
        }
        // The list is left at the top, where later clicks and pulls expect it.
        list.scrollToPosition(0);
        shadowOf(getMainLooper()).idle();
        return names;
    }

    private View rowAt(RecyclerView list, int i) {
        // The idle after scrolling runs the layout pass that binds the holder at that position.
        list.scrollToPosition(i);
        shadowOf(getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    private static String title(View row) {
        // Vendor cards show their title in vendor_name and posts in item_name.
        return text(row, row.findViewById(R.id.vendor_layout).getVisibility() == View.VISIBLE ? R.id.vendor_name : R.id.item_name);
    }

    private View row(MainScreen main, String name) {
        waitUntil(name + " in the feed", () -> shown(main).contains(name));
        // Reads the list again after the wait, because the index can move while the feed updates.
        return rowAt(main.findViewById(R.id.recycler_view), shown(main).indexOf(name));
    }

    private void filter(MainScreen main, int choice, List<String> posts, String... expected) {
        click(main.getWindow().getDecorView(), R.id.home_action_filter);
        View form = waitForDialog("the filter").getWindow().getDecorView();
        // The filter dialog's choices and buttons must fit whole, each on one line.
        readable(form, R.id.rb_all, R.id.rb_my_apartment, R.id.rb_post, R.id.rb_sale, R.id.rb_vendor, R.id.dailog_cancel, R.id.dailog_apply);
        form.findViewById(choice).performClick();
        click(form, R.id.dailog_apply);
        // Only the test's own posts are compared, and as sets, so vendor cards and order are
        // ignored.
        waitUntil("filter " + main.getResources().getResourceEntryName(choice), () -> {
            List<String> mine = new ArrayList<>(shown(main));
            mine.retainAll(posts);
            return new HashSet<>(mine).equals(new HashSet<>(Arrays.asList(expected)));
        });
        List<String> names = shown(main);
        // Vendor cards are expected with my apartment, vendor and all; with post and sale not all
        // of them may show.
        boolean vendors = choice == R.id.rb_my_apartment || choice == R.id.rb_vendor || choice == R.id.rb_all;
        assertEquals(names.toString(), vendors, names.containsAll(VENDORS));
    }

    private void assertLike(MainScreen main, String id, String me, boolean liked, String count) throws Exception {
        View row = row(main, "Kozhukattai");
        assertEquals(count, text(row, R.id.like_count));
        // The icon is checked through the drawable's resource id, which changes at once on the
        // click.
        int icon = liked ? R.drawable.like_fill_btn_bg : R.drawable.like_btn_bg;
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.like_btn)).getDrawable()).getCreatedFromResId());
        // The server update is asynchronous, so the stored like is polled; optInt reads a missing
        // field as 0.
        waitUntil("the like kept by the server", () -> feedOf(me, id).optInt("is_liked") == (liked ? 1 : 0));
    }

    /** The post as the stand-in now gives it to the user, or null. */
    private static JSONObject feedOf(String user, String id) {
        try {
            // Checked exceptions are wrapped so this can run inside waitUntil's condition.
            JSONArray feeds = post("user/feed/get", "user_id", user).getJSONArray("feeds");
            for (int i = 0; i < feeds.length(); i++)
                if (feeds.getJSONObject(i).getString("id").equals(id)) return feeds.getJSONObject(i);
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Each view shows whole inside the dialog, its label on one line. */
    private static void readable(View form, int... ids) {
        for (int id : ids) {
            TextView view = form.findViewById(id);
            Rect shown = new Rect();
            // getGlobalVisibleRect is false for a view hidden altogether; a rectangle equal to the
            // view's size means nothing is clipped.
            assertTrue(view.getText() + " shows whole", view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight());
            assertEquals(view.getText() + " on one line", 1, view.getLineCount());
        }
    }

    private void continueRecommend(View form, String message) {
        // The toast is read right after the click, so the check must show it without waiting on a
        // reply.
        click(form, R.id.recommend_continue);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** Touches the rating bar where the given number of stars ends. */
    private void stars(View form, int stars) {
        RatingBar bar = form.findViewById(R.id.rating_bar);
        // x is the middle of the wanted star in the padded area; for 500 px width without padding
        // and 2 stars it is 500 × 1.5 / 5 = 150.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / 5;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(stars, bar.getRating(), 0.01);
    }

    /** A finger tap in the middle of the view: a disabled view ignores it, as on the phone. */
    private static void tap(View root, int id) {
        View v = root.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Real touch events instead of performClick, so a disabled button ignores the tap as it
        // would on the phone.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        shadowOf(getMainLooper()).idle();
    }

}

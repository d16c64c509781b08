/*
 * Robolectric tests that drive the post, sell, buy and post-detail screens through their views,
 * then check both what the screens show and the records read back with post(...) and feeds(...).
 * Each test creates users in a freshly named apartment and starts MainScreen as one of them.
 * Further screens are opened through open, which records the screen it started in current, and are
 * closed through send, done or leave, which return to the screen below. The helpers near the end
 * imitate the gallery and camera by writing a PNG file and delivering an activity result, run the
 * crop activity for its result, and answer date and time dialogs.
 */
package com.galdatec.cookaroundyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Base64;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PostBuyJobsTest extends AppTest {
    /**
     * The home screen returned by startAs. Helpers click its tabs, and done returns to it with
     * back(main).
     */
    private MainScreen main;
    /**
     * The screen the next open() starts from. While it is null, open falls back to main. open,
     * openForm, openSells, done and leave update it, so it must be kept in step with whichever
     * screen is on top.
     */
    private Activity current;

    /** The photo is picked from the gallery; the stand-in serves it back square. */
    @Test
    public void postAPhotoShowsOnTopOfHomeWithItsImage() throws Exception {
        // A fresh apartment name per test keeps this user's Home list apart from those in the
        // other tests that use apartment().
        String me = newUser("Meera", apartment());
        main = startAs(me);
        PostFeedScreen form = openForm(R.id.post_btn);
        type(form, R.id.feed_name, "Masala dosa");
        type(form, R.id.feed_description, "Crispy, with chutney");
        // The picked image is 300×200, not square, so the served-image check at the end has
        // something to prove.
        pickFromGallery(form, 300, 200);
        send(form);
        RecyclerView home = main.findViewById(R.id.recycler_view);
        // Posting finishes asynchronously, so row 0 is polled until the new post reaches the top.
        waitUntil("post on Home", () -> name(row(home, 0)).equals("Masala dosa"));
        ImageView image = row(home, 0).findViewById(R.id.item_image);
        // loaded() only counts a bitmap that is not the placeholder, so this waits for the real
        // image.
        waitUntil("its image", () -> loaded(image));
        JSONObject feed = feeds(me).getJSONArray("feeds").getJSONObject(0);
        assertEquals("Crispy, with chutney", feed.getString("item_description"));
        // The form was opened from post_btn rather than sell_btn, so the record is not a sale.
        assertEquals(0, feed.getInt("is_sale"));
        // The 300×200 pick is expected back as 800×800.
        assertServedSquare(feed);
    }

    @Test
    public void listFoodForSaleShowsOnHomeAndInSells() throws Exception {
        String me = newUser("Lata", apartment());
        main = startAs(me);
        PostFeedScreen form = openForm(R.id.sell_btn);
        type(form, R.id.feed_name, "Veg pulao");
        pickFromGallery(form, 200, 200);
        // is_veg is expected to be 0 below after this click.
        click(form.getWindow().getDecorView(), R.id.button_non);
        chooseType(form, "Lunch");
        // Closing is 2 h ahead and pickup 3 h ahead, which passes both time checks: closing after
        // now, and pickup after closing.
        Calendar closing = inMinutes(120), pickup = inMinutes(180);
        fillSale(form, "3", "60", "1 bowl", closing, pickup);
        // After choosing delivery, is_pickup is 0 and Home shows the "Delivery by" label. The next
        // two clicks lead to byov and gpay_accepted of 1.
        click(form.getWindow().getDecorView(), R.id.deliver_view);
        click(form.getWindow().getDecorView(), R.id.byov);
        click(form.getWindow().getDecorView(), R.id.gpay);
        send(form);
        View sale = group(openSells(), 0);
        assertEquals("Veg pulao", text(sale, R.id.item_name));
        assertEquals("3 Left", text(sale, R.id.sale_txt));
        click(main.getWindow().getDecorView(), R.id.home);
        RecyclerView home = main.findViewById(R.id.recycler_view);
        waitUntil("sale on Home", () -> name(row(home, 0)).equals("Veg pulao"));
        assertEquals("₹60", text(row(home, 0), R.id.item_price));
        assertEquals("Delivery by : ", text(row(home, 0), R.id.pickup_delivery));
        // The sale is read from the backend; newest() picks the highest id, which is the sale just
        // posted.
        JSONObject held = newest(post("user/feed/get", "user_id", me).getJSONArray("sells"));
        assertEquals("Lunch", held.getString("item_type"));
        assertEquals("1 bowl", held.getString("item_size"));
        // Held times are whole minutes in seconds. For example, 1,000,000,123 ms / 60000 = 16666
        // minutes, and × 60 = 999,960 s; the seconds and milliseconds of the picked time are
        // dropped.
        assertEquals(closing.getTimeInMillis() / 60000 * 60, held.getLong("closing_time"));
        assertEquals(pickup.getTimeInMillis() / 60000 * 60, held.getLong("pickup_time"));
        assertEquals(0, held.getInt("is_veg"));
        assertEquals(0, held.getInt("is_pickup"));
        assertEquals(1, held.getInt("byov"));
        assertEquals(1, held.getInt("gpay_accepted"));
    }

    /** Each check of the form, in the order the app makes them. */
    @Test
    public void aSaleMissingAFieldIsRefusedWithItsMessage() throws Exception {
        String me = newUser("Nila", apartment());
        main = startAs(me);
        PostFeedScreen form = openForm(R.id.sell_btn);
        // An untouched form fails the first check: required fields are empty.
        refused(form, "Warning:Required fields cannot be empty");
        type(form, R.id.feed_name, "Idli");
        pickFromGallery(form, 120, 120);
        // Count and price are "0" and no times are set, but the type is still unchosen, so the
        // empty-field warning holds.
        fillSale(form, "0", "0", "4 pieces", null, null);
        refused(form, "Warning:Required fields cannot be empty");
        chooseType(form, "Breakfast");
        // Choosing a type clears the warning, which shows the spinner was the missing required
        // field. Count is checked next.
        refused(form, "Error:Portions to be sold cannot be 0");
        type(form, R.id.quantity, "4");
        refused(form, "Error:Price of items to be sold cannot be 0");
        type(form, R.id.price, "30");
        // No closing time has been picked yet, so the closing-time check fails.
        refused(form, "Error:Closing Time should be greater than Current Time");
        // Closing is set 60 minutes ahead and pickup is left unset, so only the pickup check can
        // fail.
        fillSale(form, "4", "30", "4 pieces", inMinutes(60), null);
        refused(form, "Error:Pickup Time should be greater than Closing Time");
        // Emptying the portion brings back the warning rather than the pickup error, which shows
        // the empty-field check runs before the time checks.
        type(form, R.id.portion, "");
        refused(form, "Warning:Required fields cannot be empty");
        // No refused attempt reached the backend.
        assertEquals(0, post("user/feed/get", "user_id", me).getJSONArray("sells").length());
    }

    @Test
    public void rePostASaleFromItsSellsRow() throws Exception {
        String me = newUser("Gita", apartment());
        // The sale being re-posted has 4 portions at 50 and closes in an hour. Its feed_id is
        // later expected as the new sale's parent_id.
        String old = seedSale(me, "Lemon rice", "Lunch", 4, 50, 3600);
        main = startAs(me);
        // The repost button on the Sells row opens the form filled from that sale.
        PostFeedScreen form = open(PostFeedScreen.class, () -> click(group(openSells(), 0), R.id.repost_btn));
        EditText name = form.findViewById(R.id.feed_name);
        assertEquals("Lemon rice", name.getText().toString());
        // The name is locked on a re-post; the count, price and type are copied over.
        assertFalse(name.isEnabled());
        assertEquals("4", text(form.getWindow().getDecorView(), R.id.quantity));
        assertEquals("50", text(form.getWindow().getDecorView(), R.id.price));
        Spinner spinner = form.findViewById(R.id.spinner);
        assertEquals("Lunch", spinner.getSelectedItem());
        // The same down-and-cancel touch that chooseType performs before selecting, here with no
        // new selection made.
        touch(spinner);
        fillSale(form, "6", "55", "1 plate", inMinutes(90), inMinutes(150));
        // The form fills its imageData field from the old sale's image asynchronously, so sending
        // waits until that field is non-empty.
        waitUntil("old image re-encoded", () -> !field(form, "imageData").isEmpty());
        String shown = (String) spinner.getSelectedItem();
        send(form);
        View sale = group(openSells(), 0);
        assertEquals("Lemon rice", text(sale, R.id.item_name));
        assertEquals("6 Left", text(sale, R.id.sale_txt));
        JSONObject held = newest(post("user/feed/get", "user_id", me).getJSONArray("sells"));
        assertEquals(old, held.getString("parent_id"));
        // The type sent is the one the spinner shows, and that is still the copied "Lunch".
        assertEquals(shown, held.getString("item_type"));
        assertEquals("Lunch", shown);
    }

    @Test
    public void pickAnImageByCameraCroppedToASquare() throws Exception {
        String me = newUser("Uma", apartment());
        main = startAs(me);
        PostFeedScreen form = openForm(R.id.post_btn);
        // Registers an activity for ACTION_IMAGE_CAPTURE so the app finds a camera to launch.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        grant();
        click(form.getWindow().getDecorView(), R.id.upload_btn);
        // Item 0 of "Add Photo" starts the camera; pickFromGallery uses item 1.
        shadowOf((AlertDialog) waitForDialog("Add Photo")).clickOnItem(0);
        Intent shot = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is to be written through the app's FileProvider authority.
        assertEquals("com.galdatec.cookaroundyou.provider", output.getAuthority());
        // Writes a 400×240 image to the path the app recorded, which is where a camera would have
        // saved its shot.
        writeImage(new File(CAYUtil.GetInstance().getCurrentPhotoPath()), 400, 240);
        // The data intent is null because the photo is already in the output file.
        shadowOf(form).receiveResult(shot, Activity.RESULT_OK, null);
        crop(form);
        ImageView preview = form.findViewById(R.id.item_image);
        assertEquals(View.VISIBLE, preview.getVisibility());
        type(form, R.id.feed_name, "Paneer tikka");
        send(form);
        // The 400×240 shot is served back as 800×800.
        assertServedSquare(feeds(me).getJSONArray("feeds").getJSONObject(0));
    }

    /** Buys from Home and shares the item; the seller's Sells tab then shows the order. */
    @Test
    public void buyAnItemAndShareIt() throws Exception {
        String apartment = apartment();
        String seller = newUser("Asha", apartment), buyer = newUser("Ravi", apartment);
        // Three portions at 40 each are for sale.
        seedSale(seller, "Kheer", "Dessert", 3, 40, 3600);
        main = startAs(buyer);
        RecyclerView home = main.findViewById(R.id.recycler_view);
        waitUntil("sale on Home", () -> name(row(home, 0)).equals("Kheer"));
        BuyScreen buy = open(BuyScreen.class, () -> click(row(home, 0), R.id.buy_btn));
        View screen = buy.getWindow().getDecorView();
        // Four taps on add leave the count at 3, the portions available.
        for (int i = 0; i < 4; i++) click(screen, R.id.add_count);
        assertEquals("3", text(screen, R.id.total_count));
        click(screen, R.id.minus_count);
        // One minus gives 2 portions: 2 × 40 = ₹80.
        assertEquals("₹80", text(screen, R.id.total_price));
        waitUntil("item image", () -> loaded(buy.findViewById(R.id.item_image)));
        click(screen, R.id.share_btn);
        // Sharing starts a chooser, and the share intent itself rides in its EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Checkout Kheer by Asha"));
        assertEquals("com.galdatec.cookaroundyou.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        click(screen, R.id.confirm_btn);
        ((AlertDialog) waitForDialog("Buy Now")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("bought", () -> dialogText().startsWith("Success!\nKheer needs to be picked up from"));
        // 3 portions − 2 bought = 1 left.
        assertEquals("1 Left", text(screen, R.id.item_count));
        done(buy);
        click(main.getWindow().getDecorView(), R.id.buys);
        main.getSupportFragmentManager().executePendingTransactions();
        RecyclerView buys = main.findViewById(R.id.buys_recycler_view);
        assertEquals("Kheer", name(row(buys, 0)));
        waitUntil("count left on Home", () -> text(row(home, 0), R.id.item_count).equals("1 Left"));
        CAYUtil.GetInstance().UnscheduleFeedUpdate();
        // The same sale seen from the seller's side shows the reduced count and the waiting order.
        main = startAs(seller);
        View sale = group(openSells(), 0);
        assertEquals("1 Left", text(sale, R.id.sale_txt));
        assertEquals("1 New Order Waiting", text(sale, R.id.waiting_number));

        // Restored after the app's process ended, with no feeds held: the screen closes and says why
        dropCAYUtil();
        // Feed id 1 is passed, but no feeds are held after dropCAYUtil.
        BuyScreen restored = launch(BuyScreen.class, new Intent(app, BuyScreen.class).putExtra("feedid", 1));
        assertTrue(restored.isFinishing());
        assertEquals("This post is no longer available.", ShadowToast.getTextOfLatestToast());
    }

    /** Post detail opened from the comment button: comments, comment, like, likers, buy, share. */
    @Test
    public void postDetailCommentsLikesBuysAndShares() throws Exception {
        String apartment = apartment();
        String seller = newUser("Asha", apartment), buyer = newUser("Ravi", apartment);
        String sale = seedSale(seller, "Rasam", "Lunch", 5, 30, 3600);
        // Seeds one comment by the seller, so the buyer's comment is expected at row 1.
        post("user/feed/post/comment", "user_id", seller, "feed_id", sale, "comment", "Made fresh", "name", "Asha");
        main = startAs(buyer);
        RecyclerView home = main.findViewById(R.id.recycler_view);
        waitUntil("sale on Home", () -> name(row(home, 0)).equals("Rasam"));
        FeedDetailScreen detail = open(FeedDetailScreen.class, () -> click(row(home, 0), R.id.comment_btn));
        View screen = detail.getWindow().getDecorView();
        assertEquals("Rasam", text(screen, R.id.item_name));
        RecyclerView comments = detail.findViewById(R.id.comment_view);
        assertEquals("Made fresh", text(row(comments, 0), R.id.comment_text));
        type(detail, R.id.comment_field, "Looks great");
        click(screen, R.id.post_comment);
        waitUntil("comment posted", () -> dialogText().startsWith("Success!"));
        // Advancing 10 s lets the success alert close before the list is read.
        advance(10000);
        assertEquals("Looks great", text(row(comments, 1), R.id.comment_text));
        assertEquals("Ravi", text(row(comments, 1), R.id.comment_name));
        click(screen, R.id.like_btn);
        // The count changes on screen at once; the backend's liked_users is polled separately.
        assertEquals("1 Likes", text(screen, R.id.like_count));
        waitUntil("like held", () -> feedHeld(buyer, sale).optJSONArray("liked_users").length() == 1);
        LikeUsersActivity likers = open(LikeUsersActivity.class, () -> click(screen, R.id.like_count));
        RecyclerView list = likers.findViewById(R.id.rv_likelist);
        waitUntil("likers", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Ravi", text(row(list, 0), R.id.like_name));
        // leave closes the likers screen and makes the detail screen current again.
        leave(likers, detail);
        BuyScreen buy = open(BuyScreen.class, () -> click(screen, R.id.buy_btn));
        assertEquals("Rasam", text(buy.getWindow().getDecorView(), R.id.item_name));
        leave(buy, detail);
        // Two comments are held: the seeded one and the one just posted.
        assertEquals(2, feedHeld(buyer, sale).getJSONArray("comments").length());
        waitUntil("item image", () -> loaded(detail.findViewById(R.id.item_image)));
        click(screen, R.id.share_btn);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with a link carrying the feed id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("store?fid=" + sale));
    }

    /** Post detail opened from a post: request a closed item, delete one's own post, a post no longer there. */
    @Test
    public void postDetailRequestsAClosedItemDeletesOwnPostAndShowsAGoneOne() throws Exception {
        String apartment = apartment();
        String me = newUser("Ravi", apartment), seller = newUser("Asha", apartment);
        String mine = seedPhoto(me, "Sunday lunch");
        String closed = seedSale(seller, "Halwa", "Dessert", 2, 25, 3600);
        // Sets the closing time 60 s in the past (seconds since the epoch), so the detail screen
        // shows the order as closed.
        post("user/feed/edit", "feed_id", closed, "closing_time", "" + (System.currentTimeMillis() / 1000 - 60));
        main = startAs(me);
        RecyclerView home = main.findViewById(R.id.recycler_view);
        // Home holds two posts here, so rows are found by name rather than by position.
        waitUntil("feed", () -> find(home, "Halwa") != null);
        FeedDetailScreen detail = open(FeedDetailScreen.class, () -> find(home, "Halwa").performClick());
        View screen = detail.getWindow().getDecorView();
        assertEquals("Order Closed", text(screen, R.id.order_status));
        click(screen, R.id.request_btn);
        Dialog request = waitForDialog("request");
        View form = request.getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.et_quantity)).setText("2");
        // The request is for a date one day ahead.
        Calendar when = inMinutes(24 * 60);
        // Moves the clock forward before the date picker opens; see clockAhead.
        clockAhead();
        click(form, R.id.et_date);
        answerDate(when);
        click(form, R.id.et_time);
        answerTime(when);
        click(form, R.id.req_request);
        waitUntil("request sent", () -> snackbar(detail).equals("Request sent successfully"));
        // The seller's first notification is expected to be this request.
        JSONObject note = post("user/notifications", "user_id", seller).getJSONArray("notifications").getJSONObject(0);
        assertEquals("request", note.getString("type"));
        assertTrue(note.getString("text").startsWith("has requested 2 Halwa for "));
        leave(detail, main);
        FeedDetailScreen own = open(FeedDetailScreen.class, () -> find(home, "Sunday lunch").performClick());
        click(own.getWindow().getDecorView(), R.id.delete_btn);
        ((AlertDialog) waitForDialog("Delete!")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete closes the detail screen.
        waitUntil("screen closed", own::isFinishing);
        back(main);
        waitUntil("post gone", () -> find(home, "Sunday lunch") == null);
        // One post remains in the feeds fetched for this user after the delete.
        assertEquals(1, feeds(me).getJSONArray("feeds").length());
        // Opens the deleted post's id with the deeplink flag. The screen shows its no-post view
        // instead of the details.
        Intent link = new Intent(app, FeedDetailScreen.class).putExtra("feed", Integer.parseInt(mine)).putExtra("deeplink", true);
        FeedDetailScreen gone = launch(FeedDetailScreen.class, link); // as a shared link to it opens it
        assertEquals(View.VISIBLE, gone.findViewById(R.id.no_post_detail).getVisibility());
        assertEquals(View.GONE, gone.findViewById(R.id.detail_scroll).getVisibility());
    }

    // ---- helpers

    private static String apartment() {
        // The nanoTime suffix makes each call return a different apartment name.
        return "Post Towers " + System.nanoTime();
    }

    /**
     * Builds a 64×64 solid PNG as Base64, to serve as item_image for seeded posts.
     */
    private static String image64() {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF448844);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Posts a sale straight to the backend and returns its feed_id. Times are epoch seconds:
     * closing is closesIn from now and pickup an hour later, so 3600 gives closing in 1 h and
     * pickup in 2 h.
     */
    private static String seedSale(String user, String name, String type, int count, int price, long closesIn) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        return post("user/feed/post", "user_id", user, "item_name", name, "item_type", type, "item_size", "1 cup",
                "item_count", "" + count, "item_price", "" + price, "closing_time", "" + (now + closesIn),
                "pickup_time", "" + (now + closesIn + 3600), "is_sale", "true", "is_pickup", "true", "is_veg", "true",
                "is_private", "true", "parent_id", "0", "item_image", image64()).getString("feed_id");
    }

    /**
     * Posts a non-sale photo post directly and returns its feed_id.
     */
    private static String seedPhoto(String user, String name) throws Exception {
        return post("user/feed/post", "user_id", user, "item_name", name, "is_sale", "false", "parent_id", "0",
                "is_private", "true", "item_image", image64()).getString("feed_id");
    }

    /**
     * Returns the post with the given id from the user's feeds. Any exception or a missing id
     * becomes an AssertionError, which is unchecked, so the method can be called inside lambdas.
     */
    private static JSONObject feedHeld(String user, String id) {
        try {
            JSONArray feeds = feeds(user).getJSONArray("feeds");
            for (int i = 0; i < feeds.length(); i++)
                if (feeds.getJSONObject(i).getString("id").equals(id)) return feeds.getJSONObject(i);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no post " + id);
    }

    /** The stand-in serves the posted image back: cropped square, then scaled to 800 px. */
    private static void assertServedSquare(JSONObject feed) throws Exception {
        // The image URL is the backend's image base followed by the stored item_image name.
        try (InputStream in = new URL(backend.imageUrl() + feed.getString("item_image")).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertEquals(800, served.getWidth());
            assertEquals(800, served.getHeight());
        }
    }

    /**
     * A Calendar the given number of minutes from now, in the default time zone.
     */
    private static Calendar inMinutes(int minutes) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MINUTE, minutes);
        return when;
    }

    /**
     * Opens the screen of type T that the action starts. The starting screen is taken before the
     * action runs, since current is replaced only after next() fetches the new screen and away()
     * moves the old one on.
     */
    private <T extends Activity> T open(Class<T> screen, Runnable action) {
        Activity from = current != null ? current : main;
        action.run();
        T next = next(screen);
        away(from);
        current = next;
        return next;
    }

    private PostFeedScreen openForm(int button) {
        // The add button shows the post and sell choices. Pending fragment transactions are run
        // first so that the button is present to click.
        click(main.getWindow().getDecorView(), R.id.add);
        main.getSupportFragmentManager().executePendingTransactions();
        // The form opens from main, whatever screen current named before.
        current = main;
        return open(PostFeedScreen.class, () -> click(main.getWindow().getDecorView(), button));
    }

    private ExpandableListView openSells() {
        // The Sells tab is a fragment, so its transaction is run before its list is looked up.
        click(main.getWindow().getDecorView(), R.id.sells);
        main.getSupportFragmentManager().executePendingTransactions();
        current = main;
        return main.findViewById(R.id.sells_recycler_view);
    }

    private void grant() {
        // Granted before uploading, so the app can go straight to the camera or gallery.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * Chooses gallery (item 1), answers the ACTION_PICK with a PNG of the given size written to
     * the cache dir, then completes the crop that the app starts next.
     */
    private void pickFromGallery(PostFeedScreen form, int width, int height) throws Exception {
        grant();
        click(form.getWindow().getDecorView(), R.id.upload_btn);
        shadowOf((AlertDialog) waitForDialog("Add Photo")).clickOnItem(1);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(app.getCacheDir(), "picked.png");
        writeImage(file, width, height);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        crop(form);
    }

    private static void writeImage(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC8844);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Takes the crop request the screen started, creates CropImageActivity with it, and hands
     * whatever result code and intent the cropper set during create back to the screen.
     */
    private void crop(Activity screen) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), request.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request).create().get();
        shadowOf(screen).receiveResult(request, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * Selects the first entry equal to type and keeps scanning. If none matches, the selection is
     * left unchanged. The final advance lets the selection listener run.
     */
    private void chooseType(PostFeedScreen form, String type) {
        Spinner spinner = form.findViewById(R.id.spinner);
        touch(spinner);
        for (int i = 0; i < spinner.getCount(); i++)
            if (type.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        advance(100);
    }

    /**
     * Sends a down and then a cancel at (5, 5), with 100 ms of clock advanced on each side.
     */
    private void touch(View view) {
        advance(100);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        advance(100);
    }

    /**
     * Types count, price and portion, then for each non-null time opens its picker and answers the
     * date and time. A null closing or pickup leaves that time unset.
     */
    private void fillSale(PostFeedScreen form, String count, String price, String portion, Calendar closing, Calendar pickup) {
        type(form, R.id.quantity, count);
        type(form, R.id.price, price);
        type(form, R.id.portion, portion);
        for (Calendar when : new Calendar[]{closing, pickup}) {
            if (when == null) continue;
            click(form.getWindow().getDecorView(), when == closing ? R.id.closing : R.id.pickup);
            answerDate(when);
            answerTime(when);
        }
    }

    /** The date picker takes "now" from Robolectric's clock, the app's minimum date from the wall clock. */
    private static void clockAhead() {
        // The clock moves one minute ahead but no later than 23:59:59 today, so the date the
        // picker shows is still today.
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        SystemClock.setCurrentTimeMillis(Math.min(System.currentTimeMillis() + 60000, endOfDay.getTimeInMillis()));
    }

    private void answerDate(Calendar when) {
        // Sets and confirms the date, then idles the main looper so that the time dialog that
        // follows can appear.
        DatePickerDialog dialog = (DatePickerDialog) waitForDialog("date");
        dialog.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerTime(Calendar when) {
        // The time dialog appears after the date is confirmed, so this polls until it is the
        // latest dialog.
        waitUntil("time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void refused(PostFeedScreen form, String message) {
        // Clearing earlier toasts means the assertion sees only the toast from this click.
        ShadowToast.reset();
        click(form.getWindow().getDecorView(), R.id.post_btn);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A refusal leaves the post button enabled, ready for the next attempt.
        assertTrue(form.findViewById(R.id.post_btn).isEnabled());
    }

    /**
     * Posts, waits for the success alert, then returns to main through done.
     */
    private void send(PostFeedScreen form) {
        click(form.getWindow().getDecorView(), R.id.post_btn);
        waitUntil("Success!", () -> dialogText().startsWith("Success!"));
        done(form);
    }

    /** The success alert closes by itself after 10 s, and the screen with it. */
    private void done(Activity screen) {
        // Lets the 10 s pass so that the alert, and the screen with it, close.
        advance(10000);
        assertTrue(screen.isFinishing());
        back(main);
        current = main;
    }

    private void leave(Activity screen, Activity below) {
        // Backs out of screen, then brings below back to the front and makes it current.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        back(below);
        current = below;
    }

    /**
     * Returns "" unless a dialog with alert_text is showing, so startsWith checks made while
     * waiting simply fail.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.alert_text) != null
                ? text(d.getWindow().getDecorView(), R.id.alert_text) : "";
    }

    /**
     * True only for a BitmapDrawable that was not created from the feed_placeholder resource.
     */
    private static boolean loaded(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.feed_placeholder;
    }

    /**
     * Returns "" for a null row or for a row whose customer_layout is present but not visible,
     * otherwise the row's item name.
     */
    private static String name(View row) {
        View card = row == null ? null : row.findViewById(R.id.customer_layout);
        return row == null || card != null && card.getVisibility() != View.VISIBLE ? "" : text(row, R.id.item_name);
    }

    private static View find(RecyclerView list, String name) {
        // Rows are laid out first so that row() can reach them. Returns the first row with the
        // name, or null if none has it.
        layOut(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (name(row(list, i)).equals(name)) return row(list, i);
        return null;
    }

    /**
     * Returns the entry with the highest id. An empty array makes getJSONObject(0) throw.
     */
    private static JSONObject newest(JSONArray posts) throws Exception {
        JSONObject newest = posts.getJSONObject(0);
        for (int i = 1; i < posts.length(); i++)
            if (posts.getJSONObject(i).getInt("id") > newest.getInt("id")) newest = posts.getJSONObject(i);
        return newest;
    }

    private static View group(ExpandableListView list, int position) {
        layOut(list);
        // ListView children are counted from the first visible row, so the index is shifted by
        // getFirstVisiblePosition.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Reads a private String field by reflection, declared on the target's own class, turning
     * reflection failures into an AssertionError.
     */
    private static String field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (String) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

}

/*
 * Robolectric tests of vendor catalogues, reached from a home card or from a store link. The first
 * follows a card into VendorItemList and checks like and unlike, the likers list, opening an item
 * by tap or by comment button, the shared link and a buy that the backend records. The second
 * opens an item's detail from a link and checks an unknown item, comments, like, buy and share.
 * Rows are found in bound RecyclerViews by rowWith, and the backend's view of an item comes from
 * item(), which searches the vendors in the user's feed reply.
 */
package com.galdatec.cookaroundyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galdatec.cookaroundyou.activity.CatelogDetailedScreen;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class VendorJobsTest extends AppTest {
    /**
     * Static, so it keeps counting across the tests; vendorItemFromLink reads it without ++ to put
     * its second user in the first user's court.
     */
    private static int apartments = 0;

    @Test
    public void vendorCatalogueFromHome() throws Exception {
        String user = newUser("Meera", "Vendor Court " + ++apartments);
        MainScreen main = startAs(user);
        RecyclerView home = main.findViewById(R.id.recycler_view);
        View card = rowWith(home, R.id.vendor_name, "Crispy Corner Snacks");
        assertEquals(View.VISIBLE, card.findViewById(R.id.vendor_layout).getVisibility());
        card.performClick();
        // The card tap's intent is replayed through an ActivityController so the list can be
        // paused and resumed later; setup takes it through create, start and resume.
        ActivityController<VendorItemList> list = Robolectric.buildActivity(VendorItemList.class, started(VendorItemList.class)).setup();
        RecyclerView rows = list.get().findViewById(R.id.vendor_recycler);
        assertEquals(2, rows.getAdapter().getItemCount());
        rowWith(rows, R.id.item_name, "Murukku");
        // Finds the row again on each use, since clicks and refreshes rebind the list and a View
        // held from earlier may be recycled.
        Supplier<View> chips = () -> rowWith(rows, R.id.item_name, "Banana Chips");
        int likes = item(user, "Banana Chips").getInt("like_count");
        // The minute refresh (the call its timer makes) replaces the vendor data while the catalogue is open
        VendorModel before = CAYUtil.GetInstance().GetVendorData().get(0);
        CAYUtil.GetInstance().GetFeeds(main, main);
        // != compares identity, so the wait ends once the first vendor has been replaced by a new
        // object, even one with equal data.
        waitUntil("the minute refresh", () -> CAYUtil.GetInstance().GetVendorData().get(0) != before);

        click(chips.get(), R.id.like_btn);
        // The count updates at once, before the like is stored: with 3 likes before, the row reads
        // "4 Likes".
        assertEquals((likes + 1) + " Likes", text(chips.get(), R.id.like_count));
        waitUntil("like stored", () -> item(user, "Banana Chips").optInt("is_liked") == 1);
        // A second tap undoes the like and a third makes it again, so the toggle works both ways
        // on the refreshed data.
        click(chips.get(), R.id.like_btn);
        assertEquals(likes + " Likes", text(chips.get(), R.id.like_count));
        waitUntil("unlike stored", () -> item(user, "Banana Chips").optInt("is_liked") == 0);
        click(chips.get(), R.id.like_btn);
        waitUntil("like stored again", () -> item(user, "Banana Chips").optInt("is_liked") == 1);
        // Tapping the count opens the likers, where Meera now appears.
        click(chips.get(), R.id.like_count);
        assertLikers(next(LikeUsersActivity.class), "Meera");
        list.pause().resume();

        chips.get().performClick();
        CatelogDetailedScreen detail = next(CatelogDetailedScreen.class);
        assertEquals("Banana Chips", text(detail.getWindow().getDecorView(), R.id.item_name));
        detail.finish();
        list.pause().resume();
        click(chips.get(), R.id.comment_btn);
        detail = next(CatelogDetailedScreen.class);
        // The comment button opens the same detail screen as a tap, but with the comment field
        // focused.
        assertTrue(detail.findViewById(R.id.comment_field).hasFocus());
        detail.finish();
        list.pause().resume();

        // The link must carry the item name and the fid and vid of the backend's copy.
        String link = shared(() -> click(chips.get(), R.id.share_btn));
        JSONObject stored = item(user, "Banana Chips");
        assertTrue(link, link.contains("Banana Chips") && link.contains("fid=" + stored.getInt("id") + "&vid=" + stored.getInt("vid")));

        click(chips.get(), R.id.buy_btn);
        BuyScreen buy = next(BuyScreen.class);
        assertEquals("Banana Chips", text(buy.getWindow().getDecorView(), R.id.item_name));
        // The buy asks a question first; its positive button confirms, and the dialog after it
        // must read "Success!".
        click(buy.getWindow().getDecorView(), R.id.confirm_btn);
        ((AlertDialog) waitForDialog("buy question")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("buy confirmed", () -> success(ShadowDialog.getLatestDialog()));
        // The order is then in the user's buys, marked as a vendor item.
        JSONArray buys = feeds(user).getJSONArray("buys");
        assertEquals(1, buys.length());
        assertEquals("Banana Chips", buys.getJSONObject(0).getString("item_name"));
        assertEquals(1, buys.getJSONObject(0).getInt("is_vendor_feed"));

        // A catalogue whose vendor is not among the loaded ones (restored after the list changed) shows no rows
        VendorItemList gone = launch(VendorItemList.class, new Intent(app, VendorItemList.class).putExtra("feedid", 999999));
        RecyclerView none = gone.findViewById(R.id.vendor_recycler);
        layOut(none);
        assertEquals(0, none.getAdapter().getItemCount());
    }

    @Test
    public void vendorItemFromLink() throws Exception {
        String user = newUser("Kiran", "Vendor Court " + ++apartments);
        String other = newUser("Latha", "Vendor Court " + apartments);
        JSONObject stored = item(user, "Alphonso Mangoes");
        int fid = stored.getInt("id"), vid = stored.getInt("vid"), likes = stored.getInt("like_count");
        // Posted straight to the backend before the screen opens, so the comment must already be
        // listed when the detail loads.
        post("user/feed/post/comment", "user_id", other, "feed_id", "" + fid, "comment", "Sweet ones", "name", "Latha");

        // A known vid with an unknown fid shows the no-post view and hides the detail.
        CatelogDetailedScreen gone = openLink(user, "https://links.backend.example/store?fid=999999&vid=" + vid);
        assertEquals(View.VISIBLE, gone.findViewById(R.id.no_post_detail).getVisibility());
        assertEquals(View.GONE, gone.findViewById(R.id.detail_scroll).getVisibility());

        CatelogDetailedScreen detail = openLink(user, "https://links.backend.example/store?fid=" + fid + "&vid=" + vid);
        View root = detail.getWindow().getDecorView();
        assertEquals("Alphonso Mangoes", text(root, R.id.item_name));
        RecyclerView comments = detail.findViewById(R.id.comment_view);
        int before = comments.getAdapter().getItemCount();
        rowWith(comments, R.id.comment_text, "Sweet ones");
        boolean[] notified = {false};
        // Only onChanged is overridden, so this waits for a whole-list notifyDataSetChanged; range
        // notifications such as notifyItemInserted would not set it.
        comments.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notified[0] = true; }
        });
        ((EditText) detail.findViewById(R.id.comment_field)).setText("Are they ripe?");
        click(root, R.id.post_comment);
        Dialog done = waitForDialog("comment posted");
        waitUntil("success shown", () -> success(done));
        done.cancel();
        waitUntil("comment list refreshed", () -> notified[0]);
        // One more row, shown under the poster's name, and the backend's last comment on the item
        // is the new one.
        assertEquals(before + 1, comments.getAdapter().getItemCount());
        assertEquals("Kiran", text(rowWith(comments, R.id.comment_text, "Are they ripe?"), R.id.comment_name));
        assertEquals("Are they ripe?", last(item(user, "Alphonso Mangoes").getJSONArray("comments")).getString("comment"));

        click(root, R.id.like_btn);
        assertEquals((likes + 1) + " Likes", text(root, R.id.like_count));
        waitUntil("like stored", () -> item(user, "Alphonso Mangoes").optInt("is_liked") == 1);
        click(root, R.id.like_count);
        assertLikers(next(LikeUsersActivity.class), "Kiran");

        click(root, R.id.buy_btn);
        BuyScreen buy = next(BuyScreen.class);
        assertEquals("Alphonso Mangoes", text(buy.getWindow().getDecorView(), R.id.item_name));
        String link = shared(() -> click(root, R.id.share_btn));
        assertTrue(link, link.contains("store?fid=" + fid + "&vid=" + vid));
    }

    /**
     * Writes the user id into the preferences, then opens the link through the splash; the main
     * screen starts before the detail screen.
     */
    private CatelogDetailedScreen openLink(String user, String link) {
        app.getSharedPreferences("SharedUser", Context.MODE_PRIVATE).edit()
                .putString("u_id", user).putBoolean("show_case", true).commit();
        launch(SplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        next(MainScreen.class);
        return next(CatelogDetailedScreen.class);
    }

    /**
     * Waits for the likers to load, requires the given name among them and closes the screen.
     */
    private void assertLikers(LikeUsersActivity likers, String name) {
        RecyclerView rows = likers.findViewById(R.id.rv_likelist);
        waitUntil("likers", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        rowWith(rows, R.id.like_name, name);
        likers.finish();
    }

    /** Runs the share tap and returns the text of the shared item, checking the chooser carries an image. */
    private String shared(Runnable tap) {
        tap.run();
        Intent chooser = started(null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Waits for any started activity; a null class skips the class check, as shared() uses for the
     * chooser.
     */
    private Intent started(Class<?> screen) {
        Intent[] intent = new Intent[1];
        waitUntil("a started activity", () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (screen != null) assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** Lays the list out and returns the bound row whose TextView `id` shows `value`. */
    private View rowWith(RecyclerView list, int id, String value) {
        waitUntil("rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Each position is scrolled to and laid out at a fixed 1080×1920 before its holder is
        // read, since findViewHolderForAdapterPosition gives null for an unbound row; fail throws,
        // so the return after it is never reached.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (value.equals(text(row, id))) return row;
        }
        fail("no row shows " + value);
        return null;
    }

    /**
     * A null dialog, or one without alert_text, counts as no success.
     */
    private static boolean success(Dialog dialog) {
        TextView text = dialog == null ? null : dialog.findViewById(R.id.alert_text);
        return text != null && text.getText().toString().startsWith("Success!");
    }

    /**
     * An empty array throws JSONException, as index -1 is not found.
     */
    private static JSONObject last(JSONArray array) throws Exception {
        return array.getJSONObject(array.length() - 1);
    }

    /** The stand-in's copy of a vendor item as the user sees it, with its vendor id as "vid". */
    private static JSONObject item(String user, String name) {
        // Searches every vendor's items for the first one with that name and adds the vendor's id
        // to it as vid. JSONException is rethrown unchecked so the method fits inside waitUntil
        // lambdas, and an unknown name fails the test.
        try {
            JSONArray vendors = feeds(user).getJSONArray("vendors");
            for (int i = 0; i < vendors.length(); i++) {
                JSONArray items = vendors.getJSONObject(i).getJSONArray("feeds");
                for (int j = 0; j < items.length(); j++)
                    if (items.getJSONObject(j).getString("item_name").equals(name))
                        return items.getJSONObject(j).put("vid", vendors.getJSONObject(i).getInt("id"));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no vendor item " + name);
    }
}

/*
 * Runs end-to-end scenarios for buying, rating, chatting and selling. Each test first sets up
 * users, sales and orders through JSON posts to the app's backend endpoints. It then starts the
 * main screen as one user and checks the Buys tab, the Sells tab, the rating dialog, the chat
 * screen or the review list against what the backend reports back. The static helpers build and
 * read server state, and the instance helpers find and drive views. Server state is set before a
 * screen starts; later changes reach the screen only after a pull-to-refresh, a timed re-read or a
 * broadcast.
 */
package com.galdatec.cookaroundyou;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RatingBar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdatec.cookaroundyou.model.Chat;
import com.galdatec.cookaroundyou.viewmodel.ChatViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Buys, rating, chat, sales and their orders, reviews. */
public class OrderJobsTest extends AppTest {
    /**
     * Passed as item_image with every sale that sale() posts, so each sale carries an image value.
     */
    private static final String JPEG = "/9j/4AAQSkZJRgABAQ==";

    /**
     * One order of 2 at ₹40 shows a total of ₹80. After the seller sets status 1 and a second
     * purchase is made, a pull-to-refresh shows both rows with the new status.
     */
    @Test
    public void buysTabShowsOrdersAndRefreshes() throws Exception {
        String seller = newUser("Asha", "JO Buys Court"), buyer = newUser("Ravi", "JO Buys Court");
        String order = buy(buyer, sale(seller, "Idli", 5, 40, 3600, 7200), 2, false);
        // Read from the server before the screen starts, so the expected pickup line can be built
        // from the same pickup_time and seller_address the row is given.
        JSONObject sent = feeds(buyer).getJSONArray("buys").getJSONObject(0);
        MainScreen main = startAs(buyer);
        RecyclerView list = buysTab(main);
        View row = rowOf(list, "Idli");
        assertEquals("Asha", text(row, R.id.seller_name));
        assertEquals("Qty : 2 | ", text(row, R.id.buy_quantity));
        assertEquals("₹80", text(row, R.id.total_price));
        assertEquals("Order Pending", text(row, R.id.buy_status));
        assertEquals("Pickup by : ", text(row, R.id.pickup_delivery));
        // pickup_time is in seconds, so it is multiplied by 1000 for Date; the row shows that
        // time, then " from ", then the seller's address.
        assertEquals(new SimpleDateFormat("d MMM, hh:mm aaa").format(new Date(sent.getLong("pickup_time") * 1000))
                + " from " + sent.getString("seller_address"), text(row, R.id.pickup_time));
        // This change reaches the already-open list only after the pull below; a Chutney order of
        // 1 at ₹15 then makes the count 2.
        status(seller, order, 1);
        buy(buyer, sale(seller, "Chutney", 3, 15, 3600, 7200), 1, false);
        pull(main.findViewById(R.id.buys_refresh));
        // The refresh answers asynchronously, so the test waits on the adapter count rather than
        // asserting at once.
        waitUntil("refreshed buys", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Order Accepted", text(rowOf(list, "Idli"), R.id.buy_status));
        assertEquals("₹15", text(rowOf(list, "Chutney"), R.id.total_price));
    }

    /**
     * With 2 stars, Continue opens the feedback box; the review typed with spaces around it is
     * stored trimmed as "Too oily". The thanks layout closes the dialog after the clock moves 3000
     * ms.
     */
    @Test
    public void rateDeliveredPurchaseWithReview() throws Exception {
        String seller = newUser("Asha", "JO Rate Court"), buyer = newUser("Ravi", "JO Rate Court");
        String feed = sale(seller, "Vada", 4, 20, 3600, 7200);
        deliver(seller, feed, buy(buyer, feed, 2, false));
        RecyclerView list = buysTab(startAs(buyer));
        assertEquals("Order Delivered", text(rowOf(list, "Vada"), R.id.buy_status));
        Dialog dialog = openRating(list);
        View d = dialog.getWindow().getDecorView();
        assertEquals("Vada", text(d, R.id.txt_username));
        assertEquals("by Asha", text(d, R.id.txt_product));
        // A touch is used instead of setRating, so the bar's own touch handling sets the value the
        // dialog reads.
        pickStars(d, 2);
        click(d, R.id.continue_btn);
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_feedback).getVisibility());
        ((EditText) d.findViewById(R.id.txt_review)).setText(" Too oily ");
        click(d, R.id.btn_continue);
        waitUntil("thanks", () -> d.findViewById(R.id.layout_after_feedback).getVisibility() == View.VISIBLE);
        advance(3000);
        assertFalse(dialog.isShowing());
        // Once rated, the row's review link is expected to be hidden.
        assertEquals(View.GONE, rowOf(list, "Vada").findViewById(R.id.linear_review).getVisibility());
        // The review is stored under the seller's sale, not the buyer's order, along with the
        // buyer's name.
        JSONObject review = feeds(seller).getJSONArray("sells").getJSONObject(0).getJSONArray("reviews").getJSONObject(0);
        assertEquals("Ravi", review.getString("user_name"));
        assertEquals(2, review.getInt("star_rating"));
        assertEquals("Too oily", review.getString("review"));
    }

    /**
     * Two delivered orders give two rows that offer a rating. Continue with no stars keeps the
     * first page up and leaves the button enabled. The second dialog must not carry over the first
     * one's 5 stars or its later page.
     */
    @Test
    public void ratingWaitsForStarsAndEachDialogStartsAtZero() throws Exception {
        String seller = newUser("Asha", "JO Stars Court"), buyer = newUser("Ravi", "JO Stars Court");
        String feed = sale(seller, "Puri", 4, 20, 3600, 7200);
        // Both orders come from the same sale, so both rows can be rated.
        deliver(seller, feed, buy(buyer, feed, 1, false), buy(buyer, feed, 1, false));
        RecyclerView list = buysTab(startAs(buyer));
        View d = openRating(list).getWindow().getDecorView();
        click(d, R.id.continue_btn);
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_content).getVisibility());
        assertTrue(d.findViewById(R.id.continue_btn).isEnabled());
        pickStars(d, 5);
        click(d, R.id.continue_btn);
        // With 5 stars, Continue goes to the excellence layout instead of the feedback box.
        waitUntil("thanks", () -> d.findViewById(R.id.layout_excellence).getVisibility() == View.VISIBLE);
        advance(3000);
        View second = openRating(list).getWindow().getDecorView();
        click(second, R.id.continue_btn);
        assertTrue(second.findViewById(R.id.continue_btn).isEnabled());
        assertEquals(View.VISIBLE, second.findViewById(R.id.layout_content).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.layout_excellence).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.layout_feedback).getVisibility());
        JSONArray buys = feeds(buyer).getJSONArray("buys");
        // The sum is 5 + 0 whichever order the array lists first, because only one dialog was
        // submitted.
        assertEquals(5, buys.getJSONObject(0).getInt("star_rating") + buys.getJSONObject(1).getInt("star_rating"));
        assertEquals(1, feeds(seller).getJSONArray("sells").getJSONObject(0).getJSONArray("reviews").length());
    }

    /**
     * The buyer buys a vendor item, so no seller user is created here. Messages arrive by a first
     * read, by a send, by the 10-second re-read and by a "notification" broadcast.
     */
    @Test
    public void chatAboutVendorOrder() throws Exception {
        String buyer = newUser("Meera", "JO Chat Court");
        // The first item of the first vendor in the buyer's feed is used, and it is bought with
        // is_vendor_feed set to true.
        JSONObject item = feeds(buyer).getJSONArray("vendors").getJSONObject(0).getJSONArray("feeds").getJSONObject(0);
        String order = buy(buyer, item.getString("id"), 1, true);
        post("user/chat/post", "order_id", order, "chat", "Order received", "from", "seller");
        View row = rowOf(buysTab(startAs(buyer)), item.getString("item_name"));
        click(row, R.id.linear_chat);
        ChatActivity chat = next(ChatActivity.class);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        waitUntil("messages", () -> list.getAdapter().getItemCount() == 1);
        // A message from the seller is expected in the buyer_text view, and the buyer's own
        // message in seller_text; the ids are taken as they stand.
        assertEquals("Order received", text(row(list, 0), R.id.buyer_text));
        ((EditText) chat.findViewById(R.id.edit_chat)).setText("Is it fresh?");
        click(chat.getWindow().getDecorView(), R.id.post_chat);
        waitUntil("sent message", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Is it fresh?", text(row(list, 1), R.id.seller_text));
        // After a send, the input box is expected to be empty.
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.edit_chat));
        JSONObject kept = post("user/chat/get", "order_id", order).getJSONArray("chats").getJSONObject(1);
        assertEquals("Is it fresh?", kept.getString("chat"));
        // The screen posts as "buyer", because it was opened from the buyer's Buys row.
        assertEquals("buyer", kept.getString("from"));
        post("user/chat/post", "order_id", order, "chat", "Caught today", "from", "seller");
        // Moves the clock 10000 ms so the periodic re-read fires without a real wait.
        advance(10000);
        waitUntil("re-read after 10 s", () -> list.getAdapter().getItemCount() == 3);
        post("user/chat/post", "order_id", order, "chat", "Coming at 6", "from", "seller");
        // A local broadcast with action "notification" and received=true makes the open chat read
        // again without waiting for the timer.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("notification").putExtra("received", true));
        waitUntil("re-read on push", () -> list.getAdapter().getItemCount() == 4);
        assertEquals("Coming at 6", text(row(list, 3), R.id.buyer_text));

        // A second read or post before the first is answered: each answer reaches its own caller
        ChatViewModel model = new ViewModelProvider(chat).get(ChatViewModel.class);
        // Both reads are requested before either is answered; each LiveData must still get its own
        // list.
        LiveData<List<Chat>> firstRead = model.getChatList(chat.order_id), secondRead = model.getChatList(chat.order_id);
        LiveData<Integer> firstPost = model.getResponse(chat.order_id, Integer.parseInt(chat.buyer_id), chat.buyer_name, chat.buyer_image,
                Integer.parseInt(chat.seller_id), chat.seller_name, chat.seller_image, "Thanks", "buyer");
        LiveData<Integer> secondPost = model.getResponse(chat.order_id, Integer.parseInt(chat.buyer_id), chat.buyer_name, chat.buyer_image,
                Integer.parseInt(chat.seller_id), chat.seller_name, chat.seller_image, "See you", "buyer");
        waitUntil("both reads answered", () -> firstRead.getValue() != null && secondRead.getValue() != null);
        // The chat endpoint answers a successful post with 1, and both posts must see it.
        waitUntil("both posts answered", () -> Integer.valueOf(1).equals(firstPost.getValue()) && Integer.valueOf(1).equals(secondPost.getValue()));

        // A chat opened from a push for an order not among the buys has no one to post as: once its
        // own read is refused, a post is refused too, sends nothing and leaves the button enabled
        ChatActivity unknown = launch(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("order_id", 999999).putExtra("deeplink", true));
        // The unknown order's read is refused, so the screen shows this snackbar first.
        waitUntil("the refused read", () -> "Try again later".equals(snackbar(unknown)));
        // Kept so the wait below can tell a new snackbar from the read's, since both show the same
        // text.
        View readRefusal = unknown.findViewById(com.google.android.material.R.id.snackbar_text);
        type(unknown, R.id.edit_chat, "Hello?");
        click(unknown.getWindow().getDecorView(), R.id.post_chat);
        // A disabled button after the click is taken as a sign that a post went out.
        assertTrue("a post was sent", unknown.findViewById(R.id.post_chat).isEnabled());
        waitUntil("the refused post", () -> unknown.findViewById(com.google.android.material.R.id.snackbar_text) != readRefusal
                && "Try again later".equals(snackbar(unknown)));
        assertTrue(unknown.findViewById(R.id.post_chat).isEnabled());
        // The typed text stays in the box because nothing was sent.
        assertEquals("Hello?", text(unknown.getWindow().getDecorView(), R.id.edit_chat));
    }

    /**
     * Six plates with 2 bought shows "4 Left" and one waiting order. The expanded order row totals
     * 2 × ₹30 = ₹60. After Lata buys 1 and the list refreshes, it shows 3 left and the plural "2
     * New Orders Waiting".
     */
    @Test
    public void sellsTabShowsSalesWithOrdersAndRefreshes() throws Exception {
        String seller = newUser("Kavya", "JO Sells Court");
        String arun = newUser("Arun", "JO Sells Court"), lata = newUser("Lata", "JO Sells Court");
        String feed = sale(seller, "Dosa", 6, 30, 3600, 7200);
        buy(arun, feed, 2, false);
        JSONObject sold = feeds(seller).getJSONArray("sells").getJSONObject(0);
        MainScreen main = startAs(seller);
        ExpandableListView list = sellsTab(main);
        // Child -1 selects the group row itself.
        View group = sellRow(list, 0, -1);
        assertEquals("Dosa", text(group, R.id.item_name));
        assertEquals("4 Left", text(group, R.id.sale_txt));
        assertEquals("₹30", text(group, R.id.item_price));
        // The group row shows the pickup date alone, with no address as the Buys row has.
        assertEquals(new SimpleDateFormat("d MMM, hh:mm aaa").format(new Date(sold.getLong("pickup_time") * 1000)),
                text(group, R.id.sell_date));
        assertEquals("1 New Order Waiting", text(group, R.id.waiting_number));
        // The arrow expands the group; order rows exist on screen only after that.
        click(group, R.id.arrow_btn);
        assertTrue(list.isGroupExpanded(0));
        View order = sellRow(list, 0, 0);
        assertEquals("Arun, " + sold.getJSONArray("orders").getJSONObject(0).getString("buyer_address"),
                text(order, R.id.buyer_name_address));
        assertEquals("Qty : 2 |", text(order, R.id.total_count));
        assertEquals("₹60", text(order, R.id.total_price));
        assertEquals(View.VISIBLE, order.findViewById(R.id.accept_btn).getVisibility());
        buy(lata, feed, 1, false);
        pull(main.findViewById(R.id.sells_refresh));
        waitUntil("refreshed sales", () -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
        assertEquals("2 New Orders Waiting", text(sellRow(list, 0, -1), R.id.waiting_number));
        assertEquals("3 Left", text(sellRow(list, 0, -1), R.id.sale_txt));
    }

    /**
     * Ending a sale is confirmed in a dialog. The row then reads "Sale Closed" and loses its
     * button, and the server refuses any new purchase with a message.
     */
    @Test
    public void endSaleClosesItForBuyers() throws Exception {
        String seller = newUser("Kavya", "JO End Court"), buyer = newUser("Arun", "JO End Court");
        String feed = sale(seller, "Poha", 4, 25, 3600, 7200);
        ExpandableListView list = sellsTab(startAs(seller));
        click(sellRow(list, 0, -1), R.id.end_sale_btn);
        confirm();
        waitUntil("sale closed", () -> "Sale Closed".equals(text(sellRow(list, 0, -1), R.id.waiting_number)));
        assertEquals(View.GONE, sellRow(list, 0, -1).findViewById(R.id.end_sale_btn).getVisibility());
        // closing_time and now() are both in seconds, so the end time must not lie after the
        // moment of checking.
        assertTrue(feeds(seller).getJSONArray("sells").getJSONObject(0).getLong("closing_time") <= now());
        assertEquals("Sorry, this sale has closed.", post("user/feed/post/buy", "feed_id", feed, "item_count", "1",
                "buyer_id", buyer, "is_vendor_feed", "false").getString("message"));
    }

    /**
     * Upma closes in 2 s and has pickup in 3 s, and nobody marks it ready. Pongal's pickup is an
     * hour away, so it is marked ready by hand. Its accepted order then moves to status 2.
     */
    @Test
    public void saleIsMarkedReadyByHandAndOncePickupHasPassed() throws Exception {
        String seller = newUser("Kavya", "JO Ready Court"), buyer = newUser("Arun", "JO Ready Court");
        buy(buyer, sale(seller, "Upma", 3, 20, 2, 3), 1, false);
        String feed = sale(seller, "Pongal", 3, 30, 2, 3600);
        String order = buy(buyer, feed, 1, false);
        status(seller, order, 1);
        // Upma's pickup was set to its own now()+3 earlier, so once this later value has passed,
        // Upma's pickup has passed too.
        long pickup = now() + 3;
        waitUntil("pickup time of Upma", () -> now() > pickup);
        ExpandableListView list = sellsTab(startAs(seller));
        // Nothing in this test posts ready for Upma, so order_ready reaching 1 can only come from
        // the app after pickup has passed.
        waitUntil("automatic ready", () -> sellGroup(list, "Upma") != null && sold(seller, "Upma").optInt("order_ready") == 1);
        View pongal = sellGroup(list, "Pongal");
        assertEquals(View.VISIBLE, pongal.findViewById(R.id.order_ready_btn).getVisibility());
        click(pongal, R.id.order_ready_btn);
        confirm();
        // Only the order accepted with status 1 is counted here, so the text reads one order
        // pending delivery.
        waitUntil("marked ready", () -> "1 Order Pending Delivery".equals(text(sellGroup(list, "Pongal"), R.id.waiting_number)));
        assertEquals(1, sold(seller, "Pongal").getInt("order_ready"));
        // Pongal's order was bought second, so it is taken from index 1 of the buyer's buys.
        assertEquals(2, feeds(buyer).getJSONArray("buys").getJSONObject(1).getInt("order_status"));
        assertEquals(View.GONE, sellGroup(list, "Pongal").findViewById(R.id.order_ready_btn).getVisibility());
    }

    /**
     * The seller accepts an order (status 1) and the sale is marked ready by a direct post. After
     * a refresh the delivered button shows, and delivering sets status 3, which the buyer then
     * sees.
     */
    @Test
    public void sellerAcceptsAndDeliversAnOrder() throws Exception {
        String seller = newUser("Kavya", "JO Deliver Court"), buyer = newUser("Arun", "JO Deliver Court");
        String feed = sale(seller, "Biryani", 4, 120, 3600, 7200);
        buy(buyer, feed, 1, false);
        MainScreen main = startAs(seller);
        ExpandableListView list = sellsTab(main);
        click(sellRow(list, 0, -1), R.id.arrow_btn);
        click(sellRow(list, 0, 0), R.id.accept_btn);
        confirm();
        // Rows are looked up again after each change, because the adapter may give the list new
        // views.
        waitUntil("accepted", () -> sellRow(list, 0, 0).findViewById(R.id.layout_accepted).getVisibility() == View.VISIBLE);
        assertEquals(1, feeds(buyer).getJSONArray("buys").getJSONObject(0).getInt("order_status"));
        post("user/feed/post/ready", "feed_id", feed, "order_ready", "true");
        pull(main.findViewById(R.id.sells_refresh));
        waitUntil("ready", () -> sellRow(list, 0, 0).findViewById(R.id.delivered_btn).getVisibility() == View.VISIBLE);
        click(sellRow(list, 0, 0), R.id.delivered_btn);
        confirm();
        waitUntil("delivered", () -> sellRow(list, 0, 0).findViewById(R.id.layout_delivered).getVisibility() == View.VISIBLE);
        // The delivery post is asynchronous, so the wait polls the server until the buyer's order
        // reaches status 3.
        waitUntil("kept", () -> feeds(buyer).optJSONArray("buys").optJSONObject(0).optInt("order_status") == 3);
        // Cancels any scheduled feed update on the CAYUtil instance, and the instance is dropped
        // before the app starts again as the buyer.
        CAYUtil.GetInstance().UnscheduleFeedUpdate();
        dropCAYUtil();
        assertEquals("Order Delivered", text(rowOf(buysTab(startAs(buyer)), "Biryani"), R.id.buy_status));
    }

    /**
     * Two delivered buyers rate 4 and 2, one of them with no text. The sale row shows a count of 2
     * and an average of 3. The detail list shows the name, the stars, the text only when present,
     * and today's date for each review.
     */
    @Test
    public void saleReviewsShowNamesStarsTextsAndDates() throws Exception {
        String seller = newUser("Kavya", "JO Review Court");
        String nila = newUser("Nila", "JO Review Court"), om = newUser("Om", "JO Review Court");
        String feed = sale(seller, "Kheer", 4, 50, 3600, 7200);
        String first = buy(nila, feed, 1, false), second = buy(om, feed, 1, false);
        deliver(seller, feed, first, second);
        post("user/feed/post/rate", "feed_id", feed, "user_id", nila, "order_id", first, "star_rating", "4", "review", "");
        post("user/feed/post/rate", "feed_id", feed, "user_id", om, "order_id", second, "star_rating", "2", "review", "Too sweet");
        View group = sellRow(sellsTab(startAs(seller)), 0, -1);
        assertEquals("(2)", text(group, R.id.sells_rate_count));
        // (4 + 2) / 2 = 3, so the bar shows 3 stars within 0.01.
        assertEquals(3f, ((RatingBar) group.findViewById(R.id.sells_rating)).getRating(), 0.01);
        click(group, R.id.linear_ratebar);
        RecyclerView list = next(ReviewDetailActivity.class).findViewById(R.id.recyclerview_review);
        String today = new SimpleDateFormat("dd-MM-yy").format(new Date());
        View[] rows = {row(list, 0), row(list, 1)};
        String[][] seen = {{"Nila", "4.0", ""}, {"Om", "2.0", "Too sweet"}};
        for (int i = 0; i < 2; i++) {
            assertEquals(seen[i][0], text(rows[i], R.id.review_name));
            // The float rating turns into text such as "4.0", which is why the expected values are
            // written with one decimal.
            assertEquals(seen[i][1], "" + ((RatingBar) rows[i].findViewById(R.id.review_rating)).getRating());
            View review = rows[i].findViewById(R.id.review_text);
            // An empty review hides the text view, as with Nila's; a non-empty one shows it and
            // must match.
            assertEquals(seen[i][2].isEmpty() ? View.GONE : View.VISIBLE, review.getVisibility());
            if (!seen[i][2].isEmpty()) assertEquals(seen[i][2], text(rows[i], R.id.review_text));
            assertEquals(today, text(rows[i], R.id.review_date));
        }
    }

    /**
     * The time is in whole seconds, the unit the server uses for closing_time and pickup_time.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The seller puts food on sale (as PostFeedScreen sends it); closing and pickup in seconds from now. */
    private static String sale(String seller, String name, int count, int price, long closeIn, long pickupIn) throws Exception {
        // Every value is sent as a string; for example, count 5 and closeIn 3600 send "5" and
        // now()+3600. The new sale's feed_id is returned.
        return post("user/feed/post", "user_id", seller, "item_name", name, "item_description", "Home made",
                "item_type", "Lunch", "parent_id", "0", "item_count", "" + count, "item_size", "1 plate",
                "item_price", "" + price, "closing_time", "" + (now() + closeIn), "pickup_time", "" + (now() + pickupIn),
                "is_sale", "true", "is_pickup", "true", "is_veg", "true", "is_private", "true", "item_image", JPEG)
                .getString("feed_id");
    }

    /**
     * The vendor flag tells the server whether feed is a vendor item or a user's sale; the new
     * order_id is returned.
     */
    private static String buy(String buyer, String feed, int count, boolean vendor) throws Exception {
        return post("user/feed/post/buy", "feed_id", feed, "item_count", "" + count, "buyer_id", buyer,
                "is_vendor_feed", "" + vendor).getString("order_id");
    }

    /**
     * As used in these tests, 1 shows "Order Accepted" and 3 shows "Order Delivered"; the seller's
     * user_id is sent along with the order.
     */
    private static void status(String seller, String order, int status) throws Exception {
        post("user/order/update-status", "user_id", seller, "order_id", order, "order_status", "" + status);
    }

    /** The seller accepts the orders, marks the sale ready and hands them over. */
    private static void deliver(String seller, String feed, String... orders) throws Exception {
        // Orders are accepted first, then the sale is marked ready, then each is set to 3; this is
        // the same order the seller's screen goes through.
        for (String order : orders) status(seller, order, 1);
        post("user/feed/post/ready", "feed_id", feed, "order_ready", "true");
        for (String order : orders) status(seller, order, 3);
    }

    /** The seller's sale with this name, as the stand-in holds it (user/feed/get). */
    private static JSONObject sold(String seller, String name) {
        // Returns the first sale whose item_name matches, and fails the test if none does.
        JSONArray sells = feeds(seller).optJSONArray("sells");
        for (int i = 0; i < sells.length(); i++)
            if (sells.optJSONObject(i).optString("item_name").equals(name)) return sells.optJSONObject(i);
        throw new AssertionError("no sale " + name);
    }

    private RecyclerView buysTab(MainScreen main) {
        // The tab's list may appear only after the click has been handled, so the method waits
        // until it exists.
        click(main.getWindow().getDecorView(), R.id.buys);
        waitUntil("Buys tab", () -> main.findViewById(R.id.buys_recycler_view) != null);
        return main.findViewById(R.id.buys_recycler_view);
    }

    private ExpandableListView sellsTab(MainScreen main) {
        click(main.getWindow().getDecorView(), R.id.sells);
        waitUntil("Sells tab", () -> main.findViewById(R.id.sells_recycler_view) != null);
        return main.findViewById(R.id.sells_recycler_view);
    }

    private static View rowOf(RecyclerView list, String item) {
        // Checks rows in adapter order and returns the first whose item_name matches exactly.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (text(row(list, i), R.id.item_name).equals(item)) return row(list, i);
        throw new AssertionError("no row " + item);
    }

    /** A group row (child -1) or an order row of the Sells list, as laid out on screen. */
    private static View sellRow(ExpandableListView list, int group, int child) {
        // The list is laid out first, so its children match the current expansion state before the
        // flat position is read.
        layOut(list);
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        // Converts the flat position into an index among the views on screen. For example, with
        // group 0 expanded to 2 orders, group 1 is at flat position 3, and with nothing scrolled
        // it is child 3.
        return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
    }

    private static View sellGroup(ExpandableListView list, String item) {
        // Walks the groups in order and returns the row of the first sale with this name.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            if (text(sellRow(list, g, -1), R.id.item_name).equals(item)) return sellRow(list, g, -1);
        throw new AssertionError("no sale " + item);
    }

    /** Opens the rating dialog from the first Buys row that offers one. */
    private Dialog openRating(RecyclerView list) {
        // Only rows whose review link is visible can be rated, so rows already rated or not yet
        // delivered are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View review = row(list, i).findViewById(R.id.linear_review);
            if (review.getVisibility() == View.VISIBLE) {
                click(row(list, i), R.id.linear_review);
                return waitForDialog("rating dialog");
            }
        }
        throw new AssertionError("no row to rate");
    }

    /** Touches the middle of the given star on the rating bar, as a finger would. */
    private static void pickStars(View dialog, int stars) {
        RatingBar bar = dialog.findViewById(R.id.rating_bar);
        // Finds the middle of the chosen star across the padded width; with no padding, a width of
        // 500 and 2 stars, x = 500 × 1.5 / 5 = 150.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - .5f) / 5;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point act as a tap; the assert checks the bar
        // landed on exactly that many stars.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(stars, bar.getRating(), 0.01);
    }

    /**
     * Waits for the confirmation AlertDialog and presses its positive button, which each seller
     * action in these tests needs before it is sent.
     */
    private void confirm() {
        ((AlertDialog) waitForDialog("confirmation")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

}

/*
 * Runs the content screens (blog, testimonials, notifications, contact form and FAQ) against the
 * test server. Each test waits with waitFor until list adapters or dialogs reach the expected
 * state, then checks rows, toasts and the server's store. The small helpers read adapter counts,
 * look up a stored notification by id and advance the main looper so layout and animations catch
 * up. Paging is exercised by scrolling a NestedScrollView to the bottom only when the first page
 * did not already bring every item, so the tests hold whatever page size arrives first. Two tests
 * also run without a session or with the server stopped to reach the error paths.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.paketkuotadata.apk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Content jobs: blog, testimonials, notifications, contact us, FAQ. */
public class ContentJobsTest extends AppTest {

    /** Runs the main looper a little further on the clock (layout passes, animations). */
    static void frames() {
        // 700 ms of looper time lets pending layout passes and short animations finish; it does
        // not by itself wait for a server answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /**
     * Reads through the adapter, so it counts bound data items rather than the views laid out on
     * screen.
     */
    static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /**
     * Reads the stored list again on each call, so the result reflects the server's current state
     * after reads and deletions; returns null when no notification has that id.
     */
    JSONObject notification(int id) {
        for (int i = 0; i < server.store().list("notifications").length(); i++) {
            JSONObject n = server.store().list("notifications").optJSONObject(i);
            if (n.optInt("id") == id) return n;
        }
        return null;
    }

    @Test
    public void blogListPagesAndAPostOpensWithItsCategoryChips() {
        BlogActivity blog = start(BlogActivity.class, new Intent(app, BlogActivity.class));
        RecyclerView list = blog.findViewById(R.id.recyclerView);
        // The first page brings at least 5 of the 7 posts; the scroll below asks for the rest only
        // if they have not all come already.
        waitFor(() -> count(list) >= 5);
        assertEquals(View.GONE, blog.findViewById(R.id.progressLayout).getVisibility());
        if (count(list) < 7) scrollToBottom(blog.findViewById(R.id.nestedScrollView));
        waitFor(() -> count(list) == 7);
        // newest first: 7, 6 (no category, no picture), 5 (two categories), 4, 3, then 2, 1
        assertEquals(blog.getString(R.string.uncategorized), text(row(list, 1).findViewById(R.id.category)));
        // A post without a picture shows its image text instead, and one without a category falls
        // back to the uncategorized label.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imageText).getVisibility());
        View five = row(list, 2);
        assertEquals("Berita, Promo", text(five, R.id.category));
        assertEquals("Token Listrik Kini Lebih Cepat", text(five, R.id.title));
        assertTrue(text(five, R.id.total_comments).startsWith("2 "));

        // The tap goes on the row's body view, which starts the single post screen with the post's
        // id as the "id" extra.
        five.findViewById(R.id.body).performClick();
        Intent open = nextStarted(BlogSinglePostActivity.class);
        assertEquals(5, open.getIntExtra("id", 0));
        BlogSinglePostActivity post = start(BlogSinglePostActivity.class, open);
        LinearLayout chips = post.findViewById(R.id.category);
        waitFor(() -> chips.getChildCount() == 2);
        frames();
        assertEquals(View.VISIBLE, post.findViewById(R.id.content).getVisibility());
        assertEquals("Token Listrik Kini Lebih Cepat", post.getSupportActionBar().getTitle().toString());
        assertTrue(post.getSupportActionBar().getSubtitle().toString().contains("Sari"));
        assertEquals("Berita", text(chips.getChildAt(0)));
        assertEquals("Promo", text(chips.getChildAt(1)));
        // A category chip opens the blog filtered by that category's slug and finishes the post
        // screen, so the post is not left on the back stack.
        chips.getChildAt(1).performClick();
        Intent promo = nextStarted(BlogActivity.class);
        assertEquals("promo", promo.getStringExtra("category"));
        assertTrue(post.isFinishing());
        RecyclerView promoList = start(BlogActivity.class, promo).findViewById(R.id.recyclerView);
        waitFor(() -> count(promoList) > 0);
        // Only 2 posts carry the promo category; row 1 is the older of the two.
        assertEquals(2, count(promoList));
        assertEquals("Promo Pulsa Awal Tahun", text(row(promoList, 1), R.id.title));
    }

    /**
     * An id the server does not know makes the post screen finish with the generic error toast,
     * before any category chip has been added.
     */
    @Test
    public void blogPostThatIsNotThereClosesWithAnError() {
        BlogSinglePostActivity post = start(BlogSinglePostActivity.class,
                new Intent(app, BlogSinglePostActivity.class).putExtra("id", 99));
        waitFor(post::isFinishing);
        assertEquals(post.getString(R.string.error), toast());
        assertEquals(0, ((LinearLayout) post.findViewById(R.id.category)).getChildCount());
    }

    /** The testimonials screen, with the newest written by budi through the app, once its first page has come. */
    TestimonialActivity testimonials() throws Exception {
        signIn("budi");
        // A testimonial sent through the API by the signed-in account for transaction 100 becomes
        // the newest entry, so row 0 of the list is this one.
        assertTrue(postToApi("send-testimonial", "message", "Cepat dan murah", "transaction_id", "100").getBoolean("success"));
        TestimonialActivity screen = start(TestimonialActivity.class, new Intent(app, TestimonialActivity.class));
        // At least 10 rows means the first page has come; the full list holds 13.
        waitFor(() -> count(screen.findViewById(R.id.recyclerView)) >= 10);
        return screen;
    }

    @Test
    public void testimonialsPageAndShowOneWrittenThroughTheApp() throws Exception {
        TestimonialActivity screen = testimonials();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        View mine = row(list, 0);
        assertEquals(server.store().account("budi").getString("name"), text(mine, R.id.user));
        assertEquals("Cepat dan murah", text(mine, R.id.message));
        // The phone number is masked: its first four and last four digits stay and the middle four
        // become asterisks.
        assertEquals("0812****7890", text(mine, R.id.phoneNumber));
        // Rows without a registered author show the guest label; at least one of the first 10 must
        // be such a row for the rebinding test below to have a guest row to reuse.
        int guests = 0;
        for (int i = 0; i < 10; i++) {
            if (screen.getString(R.string.guest).equals(text(row(list, i).findViewById(R.id.user)))) guests++;
        }
        assertTrue(guests > 0);
        // The 3 remaining testimonials (13 − 10) come with the second page.
        if (count(list) < 13) scrollToBottom(screen.findViewById(R.id.nestedScrollView));
        waitFor(() -> count(list) == 13);
    }

    /**
     * A guest row gets its own tint and a help icon. Rebinding that row's holder to the registered
     * author at position 0 must reset both, or a recycled view would keep the guest look. The tint
     * is compared by default colour with that of row 0.
     */
    @Test
    public void aTestimonialRowThatShowedAGuestShowsARegisteredAuthorPlain() throws Exception {
        TestimonialActivity screen = testimonials();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Starts at 1 because row 0 is the app-written testimonial of a registered author, and
        // walks forward to the first guest row.
        int guest = 1;
        while (!screen.getString(R.string.guest).equals(text(row(list, guest), R.id.user))) guest++;
        ColorStateList plainTint = row(list, 0).findViewById(R.id.left).getBackgroundTintList();
        // scrolling: the guest's row is bound to the registered author of row 0
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, guest));
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(holder, 0);
        assertEquals(plainTint.getDefaultColor(), holder.itemView.findViewById(R.id.left).getBackgroundTintList().getDefaultColor());
        assertNotEquals(R.drawable.ic_help_outline_black_24dp,
                shadowOf(((ImageView) holder.itemView.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    /**
     * The server holds 13 notifications, 8 unread and 5 read. Opening #13 shows its message and
     * marks it read, making 6 read. Deleting with the default choice removes those 6 and leaves 7.
     * Marking all as read then sets ids 6 to 12, and deleting with the all option chosen empties
     * the list.
     */
    @Test
    public void notificationsTabsOpenOneMarkAllAndDelete() throws Exception {
        signIn("budi");
        NotificationsActivity screen = start(NotificationsActivity.class, new Intent(app, NotificationsActivity.class));
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(screen.getString(R.string.unread), tabs.getTabAt(1).getText().toString());
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) screen.findViewById(R.id.pager)).getAdapter();
        // Each tab's list lives in the fragment returned by the pager adapter's getItem; a later
        // tab's view exists only after the pager has moved to it and frames() has laid it out.
        RecyclerView all = pages.getItem(0).getView().findViewById(R.id.recyclerView);
        // 10 is one page of the 13 notifications.
        waitFor(() -> count(all) == 10);
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        frames();
        RecyclerView unread = pages.getItem(1).getView().findViewById(R.id.recyclerView);
        waitFor(() -> count(unread) == 8);
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(2);
        frames();
        RecyclerView read = pages.getItem(2).getView().findViewById(R.id.recyclerView);
        waitFor(() -> count(read) == 5);
        assertEquals("Transaksi #104 berhasil", text(row(read, 0).findViewById(R.id.title)));

        // newest first: #13 is an unread security notice
        View first = row(all, 0);
        assertEquals("Login baru", text(first, R.id.title));
        first.performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Akun Anda login dari perangkat baru.", text(shown, android.R.id.message));
        waitFor(() -> notification(13).optBoolean("read"));

        // Each menu action restarts the screen: the next started NotificationsActivity is launched
        // as the new screen and the old one finishes.
        shadowOf(screen).clickMenuItem(R.id.delete_all);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "already read" is the default choice
        NotificationsActivity again = start(NotificationsActivity.class, nextStarted(NotificationsActivity.class));
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.all_notifications_deleted), toast());
        assertEquals(7, server.store().list("notifications").length());

        shadowOf(again).clickMenuItem(R.id.mark_as_read);
        NotificationsActivity third = start(NotificationsActivity.class, nextStarted(NotificationsActivity.class));
        assertEquals(screen.getString(R.string.all_notifications_mark_as_read), toast());
        for (int id = 6; id <= 12; id++) assertTrue(notification(id).getBoolean("read"));

        shadowOf(third).clickMenuItem(R.id.delete_all);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selecting the all option before confirming widens the deletion from read notifications
        // to every notification.
        ask.findViewById(R.id.all).performClick();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(NotificationsActivity.class);
        assertEquals(0, server.store().list("notifications").length());
    }

    /**
     * A one-letter message is rejected on the device: no dialog appears and nothing reaches the
     * feedback store. After a valid send the screen finishes. A new contact screen then keeps the
     * button disabled, with a countdown in its label, until the cooldown runs out; 121 seconds of
     * looper time carries it past that.
     */
    @Test
    public void contactMessageIsSentThenTheButtonCoolsDown() throws Exception {
        signIn("budi");
        ContactUsActivity screen = start(ContactUsActivity.class, new Intent(app, ContactUsActivity.class));
        View send = screen.findViewById(R.id.button);
        ((TextView) screen.findViewById(R.id.message)).setText("x");
        send.performClick();
        frames();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.store().list("feedbacks").optJSONObject(0));

        ((TextView) screen.findViewById(R.id.message)).setText("Saldo belum masuk");
        send.performClick();
        waitFor(screen::isFinishing);
        JSONArray feedbacks = server.store().list("feedbacks");
        assertEquals("Saldo belum masuk", feedbacks.getJSONObject(0).getString("message"));
        assertEquals("budi", feedbacks.getJSONObject(0).getString("username"));
        assertEquals("Pesan Anda telah terkirim, kami akan segera menanggapinya", toast());

        ContactUsActivity back = start(ContactUsActivity.class, new Intent(app, ContactUsActivity.class));
        View button = back.findViewById(R.id.button);
        frames();
        assertFalse(button.isEnabled());
        assertTrue(text(button).startsWith(back.getString(R.string.send) + " ("));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(button.isEnabled());
        assertEquals(back.getString(R.string.send), text(button));
    }

    /**
     * Without signing in, the server answers with its session message, which the screen shows in a
     * dialog while staying open.
     */
    @Test
    public void notificationsWithoutASessionShowTheServersMessage() {
        NotificationsActivity screen = start(NotificationsActivity.class, new Intent(app, NotificationsActivity.class));
        waitFor(() -> dialogMessage() != null);
        assertTrue(dialogMessage().startsWith("Sesi login"));
        assertFalse(screen.isFinishing());
    }

    /**
     * With the server stopped, the blog hides its progress view and shows an error dialog over an
     * empty list. A failed contact send does not start the cooldown: the screen stays open, the
     * button stays enabled and the last-send time stays 0.
     */
    @Test
    public void screensShowAnErrorWhenTheServerCannotBeReached() {
        signIn("budi");
        server.stop();
        BlogActivity blog = start(BlogActivity.class, new Intent(app, BlogActivity.class));
        waitFor(() -> dialogMessage() != null);
        assertEquals(View.GONE, blog.findViewById(R.id.progressLayout).getVisibility());
        assertEquals(0, count(blog.findViewById(R.id.recyclerView)));

        ContactUsActivity contact = start(ContactUsActivity.class, new Intent(app, ContactUsActivity.class));
        ((TextView) contact.findViewById(R.id.message)).setText("Halo admin");
        // The blog's error dialog is still the latest one, so it is kept to tell it apart from the
        // dialog the contact send must raise.
        Dialog blogError = ShadowDialog.getLatestDialog();
        contact.findViewById(R.id.button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != blogError && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertFalse(contact.isFinishing());
        assertTrue(contact.findViewById(R.id.button).isEnabled());
        assertEquals(0, session().getLastSendFeedback());
    }

    /**
     * The server sends four questions. Expanding group 1 puts its answer right below it, at list
     * position 2 after the rows of group 0 and group 1.
     */
    @Test
    public void faqListExpandsToItsAnswers() {
        FaqActivity screen = start(FaqActivity.class, new Intent(app, FaqActivity.class));
        ExpandableListView list = screen.findViewById(R.id.expandableListView);
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter faqs = list.getExpandableListAdapter();
        assertEquals(4, faqs.getGroupCount());
        frames();
        assertEquals("Bagaimana cara membeli pulsa?", text(list.getChildAt(0).findViewById(R.id.title)));
        assertTrue(list.expandGroup(1));
        frames();
        assertEquals("Sebagian besar transaksi selesai dalam 1-5 menit.", text(list.getChildAt(2).findViewById(R.id.content)));
    }
}

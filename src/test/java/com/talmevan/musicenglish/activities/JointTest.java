/*
 * Drives the app's Joint features end to end under Robolectric, against a backend that keeps users
 * between tests. The tests cover logging in from the start screen, inviting users, chatting,
 * accepting or declining invitations, removing buddies, filtering user searches, loading avatars
 * and formatting times. Each screen comes from build(), which records its controller so leave()
 * can tear it down. next() turns the intent a screen started last into the next activity and
 * checks its type. Several users share one device: account() switches its single account before
 * each log-in. Pages and lists are reached through static views and adapters on JointActivity and
 * AddBuddyActivity.
 */
package com.talmevan.musicenglish.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.talmevan.musicenglish.AppTestRunner;
import com.talmevan.musicenglish.AppTestSupport;
import com.talmevan.musicenglish.adapters.BuddiesArrayAdapter;
import com.talmevan.musicenglish.adapters.CheckCountriesArrayAdapter;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.adapters.EventsArrayAdapter;
import com.talmevan.musicenglish.asynctasks.RefreshJoint;
import com.talmevan.musicenglish.helpers.UniversalListItem;
import com.talmevan.musicenglish.jsonhelpers.BaseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Every user name gets tag as a suffix, so one run's accounts stay apart from those left by
 * earlier runs. tag is the nanosecond clock modulo 10^8 written in base 36, which takes at most
 * six characters, since 36^6 is above 10^8.
 */
@RunWith(AppTestRunner.class)
public class JointTest {
    /** Users of one test: names unique in this JVM, whose backend keeps everyone of earlier tests. */
    private final String tag = Long.toString(System.nanoTime() % 100000000L, 36);
    /**
     * Holds the controller of every activity build() creates, in creation order, so leave() can
     * shut each one down and controller() can map an activity back to its controller.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void fresh() throws Exception {
        // JointMessagesActivity.history is static, so it is replaced here; otherwise one test's
        // chats would still be there in the next.
        AppTestSupport.freshDevice(null);
        JointMessagesActivity.history = new HashMap<>();
    }

    @After
    public void leave() {
        for (ActivityController<?> controller : controllers) {
            try {
                // One screen after another is paused, stopped and destroyed. An activity the test
                // already finished or tore down may throw; that is ignored so the remaining
                // controllers are still shut down.
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
    }

    private String email(String name) {
        // "ann" in two tests gives two different addresses, because tag differs per test instance.
        return name + tag + "@example.com";
    }

    private String nick(String name) {
        return name + tag;
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; frames() then lets posted
        // work such as menu inflation run before the caller touches views.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        frames();
        return controller.get();
    }

    private ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            // Compares by identity and returns null for an activity that was not built through
            // build().
            if (controller.get() == activity) return controller;
        }
        return null;
    }

    /** Lets the main looper run what waits for the next frames (menus, list layout). */
    private static void frames() {
        // idleFor advances the paused main looper's clock by 50 ms and runs whatever falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Builds the activity that `from` started last, which must be of the given type. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // built only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return build(type, intent);
    }

    /** The device's Google account becomes this one alone. */
    private void account(String name) {
        AppTestSupport.account(email(name));
    }

    /** Logs in from the start screen with btn_joint; returns the start screen, whose next activity is Joint. */
    private StartActivity logIn(String name) throws Exception {
        account(name);
        final StartActivity start = build(StartActivity.class, null);
        // Each call pops one intent, so this empty loop drains what earlier screens left in the
        // shared queue; the peek below can then see only what btn_joint's click starts.
        while (shadowOf(start).getNextStartedActivity() != null) {
            // earlier screens' starts, all recorded in one queue
        }
        start.findViewById(R.id.btn_joint).performClick();
        // peek leaves the intent queued, so joint() or the caller can still take it with next().
        AppTestSupport.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        return start;
    }

    private JointActivity joint(String name) throws Exception {
        return next(logIn(name), JointActivity.class);
    }

    /** `name` logs in and opens AddBuddyActivity from the Buddies page, once its first list is loaded. */
    private AddBuddyActivity addBuddy(String name) throws Exception {
        JointActivity joint = joint(name);
        // tab_buddies is a static view on JointActivity, reached here without going through the
        // joint instance.
        JointActivity.tab_buddies.findViewById(R.id.tv_add_buddy).performClick();
        AddBuddyActivity add = next(joint, AddBuddyActivity.class);
        loaded(add);
        return add;
    }

    private void invite(String name, String whom, String text) throws Exception {
        invite(addBuddy(name), whom, text);
    }

    /** Finds `whom` by nickname and invites him (SendInviteActivity). */
    private void invite(AddBuddyActivity add, String whom, String text) throws Exception {
        search(add, nick(whom));
        ListView users = add.findViewById(R.id.lv_new_users);
        // search() has already waited for the load; frames() lays out the rows so getChildAt(0)
        // exists before it is read.
        frames();
        // The first row must be the invited user before his plus button is pressed; otherwise the
        // invitation could go to someone else.
        assertEquals(nick(whom), ((TextView) users.getChildAt(0).findViewById(R.id.tv_primary)).getText().toString());
        users.getChildAt(0).findViewById(R.id.btn_plus).performClick();
        SendInviteActivity send = next(add, SendInviteActivity.class);
        ((EditText) send.findViewById(R.id.et_text)).setText(text);
        send.findViewById(R.id.btn_ok).performClick();
        // Sending closes SendInviteActivity, so the invitation has gone out before the next step
        // starts.
        AppTestSupport.waitFor(send::isFinishing);
    }

    /** The action view of the one item of the screen's action bar menu (refresh, search). */
    private static View action(Activity activity) {
        // Takes the first ActionMenuView under the window's decor view and returns its first
        // child. The screens used here have a single action item, refresh or search.
        return AppTestSupport.find(activity.getWindow().getDecorView(), ActionMenuView.class).getChildAt(0);
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first TextView whose text equals text exactly, or
        // null when none does.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void search(AddBuddyActivity add, String query) throws Exception {
        ((SearchView) action(add)).setQuery(query, true);
        loaded(add);
    }

    /** Waits until LoadUsers has filled the list: its footer's progress bar is gone. */
    private static void loaded(AddBuddyActivity add) throws Exception {
        ListView users = add.findViewById(R.id.lv_new_users);
        // The footer is the adapter's last entry. Its progress bar turning GONE is the signal that
        // the load has ended.
        View footer = users.getAdapter().getView(users.getAdapter().getCount() - 1, null, users);
        AppTestSupport.waitFor(() -> footer.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    private static List<String> texts(ListView list, int id) {
        frames();
        List<String> texts = new ArrayList<String>();
        // A ListView has children only for rows that are laid out, so the result holds the
        // on-screen rows only, and in screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without the given id are skipped, so the list holds one text per row that has
            // that view.
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private static List<String> events() {
        return texts((ListView) JointActivity.tab_events.findViewById(R.id.lv_events), R.id.tv_nickname);
    }

    private static List<String> buddies() {
        return texts((ListView) JointActivity.tab_buddies.findViewById(R.id.lv_buddies), R.id.tv_nickname);
    }

    /** Opens the chat with `whom` from his row on the Events page and waits until it is loaded. */
    private JointMessagesActivity chat(JointActivity joint, String whom) throws Exception {
        ListView events = JointActivity.tab_events.findViewById(R.id.lv_events);
        // The row index comes from the laid-out nicknames, so whom must be on screen. The index
        // serves as both the position and the id of the click.
        int row = events().indexOf(nick(whom));
        events.performItemClick(events.getChildAt(row), row, row);
        JointMessagesActivity chat = next(joint, JointMessagesActivity.class);
        // The offers list receiving an adapter is taken as the chat having loaded.
        AppTestSupport.waitFor(() -> chat.<ListView>findViewById(R.id.lv_offers).getAdapter() != null);
        return chat;
    }

    private static void send(JointMessagesActivity chat, String text) throws Exception {
        EditText box = chat.tab_messages.findViewById(R.id.et_message);
        box.setText(text);
        chat.tab_messages.findViewById(R.id.btn_send).performClick();
        // The box is cleared once the message has been sent, and the wait uses that as its signal.
        AppTestSupport.waitFor(() -> box.getText().length() == 0);
    }

    /** The chat's bubbles, each "text   time". */
    private static List<String> bubbles(JointMessagesActivity chat) {
        LinearLayout lines = chat.tab_messages.findViewById(R.id.chat);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            // Only RelativeLayout lines whose second child is a TextView count as bubbles. Other
            // children of the chat layout are skipped.
            if (line instanceof RelativeLayout && ((RelativeLayout) line).getChildAt(1) instanceof TextView) {
                texts.add(((TextView) ((RelativeLayout) line).getChildAt(1)).getText().toString());
            }
        }
        return texts;
    }

    private static List<String> messages(JointMessagesActivity chat) {
        List<String> texts = new ArrayList<String>();
        // A bubble "text   time" splits on the three spaces into "text". A message that itself
        // contained three spaces would be cut at that point too.
        for (String bubble : bubbles(chat)) texts.add(bubble.split("   ")[0]);
        return texts;
    }

    /** `name` opens his own profile from Joint (btn_edit_profile) and waits until it is loaded. */
    private MyProfileActivity ownProfile(String name) throws Exception {
        JointActivity joint = joint(name);
        JointActivity.tab_buddies.findViewById(R.id.btn_edit_profile).performClick();
        MyProfileActivity profile = next(joint, MyProfileActivity.class);
        // The pager gets its adapter only once the profile has loaded, so this wait stands for the
        // load.
        AppTestSupport.waitFor(() -> profile.<ViewPager>findViewById(R.id.view_pager).getAdapter() != null);
        return profile;
    }

    /** Builds the dialog screen that `from` started, lets `choose` answer it and hands its result back to `from`. */
    private <T extends Activity> void answer(Activity from, Class<T> type, Consumer<T> choose) {
        T dialog = next(from, type);
        choose.accept(dialog);
        // receiveResult pairs the dialog's intent with the request from made when it started the
        // dialog. It then delivers the dialog's result code and data, as onActivityResult would
        // receive them.
        shadowOf(from).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** `name` gives his profile a gender (radio button), a year of birth and a country, and leaves it (save_profile). */
    private void profile(String name, int gender, int born, String country) throws Exception {
        MyProfileActivity profile = ownProfile(name);
        profile.tab_about.findViewById(R.id.ll_gender).performClick();
        answer(profile, EditProfileActivity.class, e -> {
            // gender is a radio button id such as R.id.rb_female, passed in by the caller.
            e.findViewById(gender).performClick();
            e.findViewById(R.id.btn_ok).performClick();
        });
        profile.tab_about.findViewById(R.id.ll_age).performClick();
        answer(profile, EditProfileActivity.class, e -> {
            // The picker holds a year of birth, not an age.
            e.<NumberPicker>findViewById(R.id.picker_age).setValue(born);
            e.findViewById(R.id.btn_ok).performClick();
        });
        profile.tab_about.findViewById(R.id.ll_country).performClick();
        answer(profile, EditProfileActivity.class, e -> {
            ListView countries = e.findViewById(R.id.lv_countries);
            // No OK is pressed for the country: picking a row is the whole answer. getPosition
            // finds the row of the country's name in the adapter.
            countries.performItemClick(null, ((ArrayAdapter<String>) countries.getAdapter()).getPosition(country), 0);
        });
        profile.onBackPressed();
        // Back saves the profile and leaves it; waiting until it finishes means the save has been
        // made before the next user logs in.
        AppTestSupport.waitFor(profile::isFinishing);
    }

    private static Bitmap picture(ImageView view) {
        // Assumes the view holds a BitmapDrawable; the tests read its bitmap width to tell a 160
        // px avatar from the default.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static BaseUser buddy(String nickname) {
        // Reads the buddies of the last server response that JointActivity keeps statically; the
        // result is null if no buddy has that nickname.
        for (BaseUser buddy : JointActivity.lastResponseFromServer.getBuddies()) {
            if (buddy.getNickname().equals(nickname)) return buddy;
        }
        return null;
    }

    @Test
    public void logInShowsEventsAndBuddiesRefreshesAndSendsSongList() throws Exception {
        StartActivity start = logIn("ann");
        // The song is stored after the log-in but before Joint is built, so building Joint below
        // is what sends it. Its language field joins two language strings with %.
        DBAdapter db = DBAdapter.getInstance(start);
        db.insertSong("/sdcard/x.mp3", "Blue Road", "The Testers", "", start.getString(R.string.language_9) + "%"
                + MyProfileActivity.translateStringFromEnglish("English", "language", 37, start), "false");
        // The start screen's intent for Joint is kept, so that ann's Joint can be built after
        // bob's log-in has used the device.
        Intent annJoint = shadowOf(start).getNextStartedActivity();
        invite("bob", "ann", "Hello Ann");

        // bob's log-in replaced the device account, so it is switched back to ann.
        account("ann");
        JointActivity joint = build(JointActivity.class, annJoint);
        // Joint has two pages: events and buddies.
        assertEquals(2, joint.<ViewPager>findViewById(R.id.view_pager).getAdapter().getCount());
        assertEquals(nick("ann"), ((TextView) JointActivity.tab_buddies.findViewById(R.id.tv_nickname)).getText().toString());
        // The invitation came after ann's log-in response, so the Events page starts empty.
        assertEquals(View.VISIBLE, JointActivity.tab_events.findViewById(R.id.ll_no_events).getVisibility());
        // No unsynchronised songs left means building Joint sent the song list.
        assertFalse(db.getSongsNotSynchronized().moveToFirst());

        // The refresh action fetches bob's invitation, which becomes the only event.
        action(joint).performClick();
        AppTestSupport.waitFor(() -> events().size() == 1);
        assertEquals(nick("bob"), events().get(0));
        assertEquals(View.GONE, JointActivity.tab_events.findViewById(R.id.ll_no_events).getVisibility());
        assertTrue(buddies().isEmpty());
        Object shown = JointActivity.adapter_events;
        // Waits for a later refresh to replace the events adapter, then checks that the new list
        // still shows bob.
        AppTestSupport.waitFor(() -> JointActivity.adapter_events != shown);
        assertEquals(nick("bob"), events().get(0));
    }

    @Test
    public void newInJointBlinksWhileEventsAreUnread() throws Exception {
        // cat logs in once so that he exists before dan searches for him.
        joint("cat");
        invite("dan", "cat", "Hi Cat");
        account("cat");
        StartActivity start = build(StartActivity.class, null);
        View indicator = start.findViewById(R.id.iv_new_joint);
        // The indicator must become VISIBLE, and 500 ms of looper time later be INVISIBLE again:
        // it blinks while cat has unread events.
        AppTestSupport.waitFor(() -> {
            frames();
            return indicator.getVisibility() == View.VISIBLE;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, indicator.getVisibility());

        // Opening dan's chat reads the event, so after a new log-in two seconds of looper time
        // show no blink.
        chat(joint("cat"), "dan");
        StartActivity again = logIn("cat");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.iv_new_joint).getVisibility());
    }

    @Test
    public void buddyChatLoadsPagesSendsRefreshesAndMarksRead() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Times are shown in the device zone. The default zone is JVM-wide, so the finally
        // restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            joint("eve");
            invite("fay", "eve", "Hi Eve");
            JointMessagesActivity fayChat = chat(joint("fay"), "eve");
            // fay is the inviter, so her chat has no accept button.
            assertEquals(null, fayChat.tab_messages.findViewById(R.id.btn_accept));
            send(fayChat, "one");
            send(fayChat, "two");
            // Puts more than a second between "two" and the five messages that follow.
            Thread.sleep(1100);
            for (String text : Arrays.asList("three", "four", "five", "six", "seven")) send(fayChat, text);
            // fay's chat is only paused, not destroyed, so it can be refreshed at the end.
            controller(fayChat).pause();

            JointActivity joint = joint("eve");
            // eve's response marks fay's messages as unread.
            assertTrue(buddy(nick("fay")).getNewMsg());
            JointMessagesActivity chat = chat(joint, "fay");
            // The first page shows only the last five of the eight messages.
            assertEquals(Arrays.asList("three", "four", "five", "six", "seven"), messages(chat));
            View older = chat.tab_messages.findViewById(R.id.btn_load_prev);
            assertEquals(View.VISIBLE, older.getVisibility());
            // Loading older adds the other three, the invitation text first, for eight in all; the
            // button then hides because nothing older is left.
            older.performClick();
            AppTestSupport.waitFor(() -> messages(chat).size() == 8);
            assertEquals(Arrays.asList("Hi Eve", "one", "two", "three"), messages(chat).subList(0, 4));
            assertEquals(View.GONE, older.getVisibility());
            send(chat, "hello fay");
            // Bubbles include their times, so the reopened chat must show the same texts at the
            // same times.
            List<String> shown = bubbles(chat);
            chat.onBackPressed();
            joint = next(chat, JointActivity.class);
            // Leaving the chat marks it read; the wait is for the refreshed response to clear
            // fay's flag.
            AppTestSupport.waitFor(() -> !buddy(nick("fay")).getNewMsg());
            JointMessagesActivity again = chat(joint, "fay");
            assertEquals(shown, bubbles(again));

            account("fay");
            // fay's refresh action brings eve's reply as the ninth and last message.
            action(fayChat).performClick();
            AppTestSupport.waitFor(() -> messages(fayChat).size() == 9);
            assertEquals("hello fay", messages(fayChat).get(8));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void findUsersPageThroughResultsAndInvite() throws Exception {
        StartActivity start = logIn("hal");
        // Drops the Joint start of hal's log-in so it does not count as one of the starts below.
        shadowOf(start).getNextStartedActivity();
        // Twelve users, gil0x to gil11x, are registered by running Authorization on the start
        // screen with each account. Each run's started activity is consumed.
        for (int i = 0; i < 12; i++) {
            account("gil" + i + "x");
            new com.talmevan.musicenglish.asynctasks.Authorization(start).execute();
            AppTestSupport.waitFor(() -> shadowOf(start).getNextStartedActivity() != null);
        }
        AddBuddyActivity add = addBuddy("hal");
        // Without a query the list puts the newest users first: gil11x, then gil10x.
        assertEquals(nick("gil11x"), AddBuddyActivity.adapter.getItem(0).getPrimary());
        assertEquals(nick("gil10x"), AddBuddyActivity.adapter.getItem(1).getPrimary());
        ListView users = add.findViewById(R.id.lv_new_users);

        // Searching the tag finds this test's users. The first page holds ten.
        search(add, tag);
        assertEquals(10, AddBuddyActivity.adapter.getCount());
        View more = users.getAdapter().getView(users.getAdapter().getCount() - 1, null, users).findViewById(R.id.btn_more_results);
        assertEquals(View.VISIBLE, more.getVisibility());
        // The footer's more button brings the remaining two, twelve in all with gil0x last, and
        // then hides.
        more.performClick();
        loaded(add);
        assertEquals(12, AddBuddyActivity.adapter.getCount());
        assertEquals(nick("gil0x"), AddBuddyActivity.adapter.getItem(11).getPrimary());
        assertEquals(View.GONE, more.getVisibility());
        // An empty query collapses the search view and brings back the default list.
        search(add, "");
        assertTrue(((SearchView) action(add)).isIconified());
        assertEquals(nick("gil11x"), AddBuddyActivity.adapter.getItem(0).getPrimary());

        invite(add, "gil5x", "Join me");
        // After the invitation the sent toast shows and the list holds no one.
        assertEquals(add.getString(R.string.your_invitation_has_been_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AddBuddyActivity.adapter.getCount());

        // gil5x sees hal's invitation as the only message, with accept shown and ll_radiobuttons
        // hidden.
        JointMessagesActivity chat = chat(joint("gil5x"), "hal");
        assertEquals(Arrays.asList("Join me"), messages(chat));
        assertEquals(View.VISIBLE, chat.tab_messages.findViewById(R.id.btn_accept).getVisibility());
        assertEquals(View.GONE, chat.tab_messages.findViewById(R.id.ll_radiobuttons).getVisibility());
    }

    @Test
    public void acceptMakesBuddiesAndDeclineDropsTheInvitation() throws Exception {
        joint("ivy");
        // Two invitations reach ivy; the first is accepted and the second declined.
        invite("jon", "ivy", "Be my buddy");
        invite("kim", "ivy", "Me too");
        JointMessagesActivity chat = chat(joint("ivy"), "jon");
        chat.tab_messages.findViewById(R.id.btn_accept).performClick();
        // Accepting appends the accepted notice as the chat's second message.
        AppTestSupport.waitFor(() -> messages(chat).size() == 2);
        assertEquals(chat.getString(R.string.invitation_accepted), messages(chat).get(1));
        chat.onBackPressed();
        JointActivity joint = next(chat, JointActivity.class);
        // Back leads to Joint, where jon appears among the buddies once the list refreshes.
        AppTestSupport.waitFor(() -> buddies().contains(nick("jon")));

        JointMessagesActivity declined = chat(joint, "kim");
        declined.tab_messages.findViewById(R.id.btn_decline).performClick();
        // Declining closes the chat by itself, and Joint follows.
        AppTestSupport.waitFor(declined::isFinishing);
        joint = next(declined, JointActivity.class);
        // kim's entry stays in the response, its last text ending with the declined notice, but
        // kim is not a buddy.
        AppTestSupport.waitFor(() -> buddy(nick("kim")).getLastText().endsWith(chat.getString(R.string.invitation_declined)));
        assertEquals(Arrays.asList(nick("jon")), buddies());
        assertEquals(null, chat(joint, "kim").tab_messages.findViewById(R.id.btn_accept));

        joint("jon");
        // The buddy link shows from jon's side too.
        assertEquals(Arrays.asList(nick("ivy")), buddies());
        search(addBuddy("kim"), nick("ivy"));
        // kim, who was declined, has no buddies but can still find ivy in a search.
        assertTrue(buddies().isEmpty());
        assertEquals(1, AddBuddyActivity.adapter.getCount());
    }

    /** Long-presses the row of `nickname` on the Buddies page, which starts or adds to the choice of buddies. */
    private static void longPress(String nickname) {
        ListView list = JointActivity.tab_buddies.findViewById(R.id.lv_buddies);
        View row = list.getChildAt(buddies().indexOf(nickname));
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up land at one point 5 px inside the row, one second apart on the looper clock.
        // That is longer than the framework's long-press timeout, so the list treats it as a long
        // press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5, 0));
    }

    @Test
    public void removedBuddiesAreGoneAfterTheRefresh() throws Exception {
        joint("lou");
        for (String name : Arrays.asList("max", "ned")) {
            // max and ned each invite lou, and lou accepts both, so lou starts with two buddies.
            invite(name, "lou", "Hi");
            JointMessagesActivity chat = chat(joint("lou"), name);
            chat.tab_messages.findViewById(R.id.btn_accept).performClick();
            AppTestSupport.waitFor(() -> messages(chat).size() == 2);
        }

        JointActivity joint = joint("lou");
        assertEquals(2, buddies().size());
        // ned chosen, the screen paused and resumed, then the choice left with Done: no refresh runs once paused
        longPress(nick("ned"));
        controller(joint).pause().resume();
        // The action mode's Done button has the framework id action_mode_close_button.
        View done = joint.getWindow().getDecorView().findViewById(joint.getResources().getIdentifier("action_mode_close_button", "id", "android"));
        done.performClick();
        for (ActivityController<?> controller : controllers) {
            // Every Joint screen is paused, not just this one, since any of them could refresh.
            if (controller.get() instanceof JointActivity) controller.pause();
        }
        // RefreshJoint.view is cleared, and 5.5 s of real time pass; if it is still null, no
        // refresh ran while the screens were paused.
        RefreshJoint.view = null;
        Thread.sleep(5500);
        assertEquals(null, RefreshJoint.view);
        controller(joint).resume();

        longPress(nick("max"));
        // Choosing max and tapping Remove in the action mode drops him from the list at once.
        find(joint.getWindow().getDecorView(), "Remove").performClick();
        AppTestSupport.waitFor(() -> buddies().equals(Arrays.asList(nick("ned"))));
        action(joint).performClick();
        Object shown = JointActivity.adapter_buddies;
        // A refresh must replace the adapter and still leave only ned, so the removal reached the
        // server.
        AppTestSupport.waitFor(() -> JointActivity.adapter_buddies != shown);
        assertEquals(Arrays.asList(nick("ned")), buddies());

        joint("max");
        assertTrue(buddies().isEmpty());
    }

    @Test
    public void filterByGenderAgesAndCountries() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Four profiles differ in one trait each from qin: ray in gender, sue in birth year, tom
        // in country.
        profile("qin", R.id.rb_female, 2000, "Ukraine");
        profile("ray", R.id.rb_male, 2000, "Ukraine");
        profile("sue", R.id.rb_female, 1980, "Ukraine");
        profile("tom", R.id.rb_female, 2000, "Spain");
        AddBuddyActivity add = addBuddy("uma");
        add.findViewById(R.id.btn_show_filter).performClick();
        SearchFilterActivity filter = next(add, SearchFilterActivity.class);
        filter.findViewById(R.id.ll_gender).performClick();
        answer(filter, EditFilterActivity.class, e -> {
            e.findViewById(R.id.rb_female).performClick();
            e.findViewById(R.id.btn_ok).performClick();
        });
        filter.findViewById(R.id.ll_ages).performClick();
        answer(filter, EditFilterActivity.class, e -> {
            // Ages from year-2001 to year-1999 contain qin's age, year-2000; sue, at year-1980,
            // falls outside.
            e.<NumberPicker>findViewById(R.id.picker_age1).setValue(year - 2001);
            e.<NumberPicker>findViewById(R.id.picker_age2).setValue(year - 1999);
            e.findViewById(R.id.btn_ok).performClick();
        });
        filter.findViewById(R.id.ll_location).performClick();
        answer(filter, EditFilterActivity.class, e -> {
            ListView countries = e.findViewById(R.id.lv_countries);
            CheckCountriesArrayAdapter list = (CheckCountriesArrayAdapter) countries.getAdapter();
            for (int i = 0; i < list.getCount(); i++) {
                // The first row and the Ukraine row are each tapped once; the location label then
                // shows Ukraine alone.
                if (i == 0 || list.getItem(i).getPrimary().equals("Ukraine")) list.getView(i, null, countries).findViewById(R.id.cb_country).performClick();
            }
            e.findViewById(R.id.btn_ok).performClick();
        });
        assertEquals("Ukraine", ((TextView) filter.findViewById(R.id.tv_location)).getText().toString());
        // Both language filters are turned off, so only gender, age and country decide the result.
        filter.<CheckBox>findViewById(R.id.cb_languages).setChecked(false);
        filter.<CheckBox>findViewById(R.id.cb_learning_languages).setChecked(false);
        filter.findViewById(R.id.btn_search).performClick();
        // The filter's result is handed back by hand, as answer() does for the dialog screens.
        shadowOf(add).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        loaded(add);
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < AddBuddyActivity.adapter.getCount(); i++) found.add(AddBuddyActivity.adapter.getItem(i).getPrimary());
        assertTrue(found.contains(nick("qin")));
        assertFalse(found.contains(nick("ray")) || found.contains(nick("sue")) || found.contains(nick("tom")));
        // The secondary line is the age, then the country: qin shows year-2000 and Ukraine.
        assertEquals((year - 2000) + ", Ukraine", AddBuddyActivity.adapter.getItem(found.indexOf(nick("qin"))).getSecondary());
    }

    @Test
    public void avatarsLoadFromTheServerOrShowTheDefault() throws Exception {
        MyProfileActivity own = ownProfile("vic");
        own.tab_about.findViewById(R.id.iv_avatar).performClick();
        EditAvatarActivity editor = next(own, EditAvatarActivity.class);
        // Row 1 of the editor's list opens the gallery, whose first image becomes vic's avatar;
        // the editor's result then goes back with no data.
        editor.<ListView>findViewById(R.id.list_add).performItemClick(null, 1, 0);
        answer(editor, GalleryActivity.class, g -> g.<GridView>findViewById(R.id.gridview).performItemClick(null, 0, 0));
        shadowOf(own).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
        long vic = JointActivity.me.getId();
        File cache = new File(own.getCacheDir(), "avatars");
        // The upload is cached under avatars/ by vic's id, and those bytes serve as the reference.
        byte[] uploaded = Files.readAllBytes(new File(cache, Long.toString(vic)).toPath());
        joint("wes");
        for (File file : cache.listFiles()) file.delete(); // another device: nothing cached yet

        AddBuddyActivity add = addBuddy("xia");
        search(add, tag);
        // With the cache empty, row 1's blob must come from the server and equal vic's upload.
        AppTestSupport.waitFor(() -> AddBuddyActivity.adapter.getItem(1).getBlob() != null);
        assertArrayEquals(uploaded, AddBuddyActivity.adapter.getItem(1).getBlob());
        ListView users = add.findViewById(R.id.lv_new_users);
        frames();
        // The list shows the received avatar at 160 px wide.
        assertEquals(160, picture(users.getChildAt(1).findViewById(R.id.image)).getWidth());
        Bitmap none = ((BitmapDrawable) add.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
        byte[] shown = AddBuddyActivity.adapter.getItem(0).getBlob();
        // Row 0 has no upload, so its blob decodes to the default avatar's width, and its image
        // shows that width too.
        assertEquals(none.getWidth(), BitmapFactory.decodeByteArray(shown, 0, shown.length).getWidth());
        assertEquals(none.getWidth(), picture(users.getChildAt(0).findViewById(R.id.image)).getWidth());

        users.performItemClick(users.getChildAt(1), 1, 1);
        MyProfileActivity profile = next(add, MyProfileActivity.class);
        File large = new File(cache, vic + "l");
        // Opening row 1's profile downloads the large avatar into id+"l", which grows to the
        // uploaded length.
        AppTestSupport.waitFor(() -> large.length() == uploaded.length);
        frames();
        assertEquals(160, picture(profile.tab_about.findViewById(R.id.iv_avatar)).getWidth());
        users.performItemClick(users.getChildAt(0), 0, 0);
        MyProfileActivity plain = next(add, MyProfileActivity.class);
        AppTestSupport.waitFor(() -> plain.<ViewPager>findViewById(R.id.view_pager).getAdapter() != null);
        ImageView avatar = plain.tab_about.findViewById(R.id.iv_avatar);
        // Row 0's profile falls back to default_avatar_large.
        assertEquals(R.drawable.default_avatar_large, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void jointOpenedAfterARestartWithoutAResponseGoesToTheStartScreen() {
        JointActivity.lastResponseFromServer = null; // a new process: nothing held from a log-in
        // Asks for page "1" with no response held, so Joint finishes and starts StartActivity
        // instead.
        JointActivity joint = build(JointActivity.class, new Intent(RuntimeEnvironment.getApplication(), JointActivity.class).putExtra("page", "1"));
        assertTrue(joint.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(joint).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timesCrossTheDayAndMonthBothWaysFromUtc() throws Exception {
        joint("zed");
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            // The longs are read as yyMMddHHmmss: 02:00 on Mar 1 in UTC, moved back 3:30, becomes
            // Feb 28 at 22:30.
            assertEquals(JointActivity.activity.getString(R.string.feb) + " 28,22:30", JointActivity.getDate(250301020000L, true));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
            // The reverse: 01:30 on Mar 1 at GMT+03:00 is 22:30 on Feb 28 in UTC.
            assertEquals(250228223000L, JointActivity.dateToUtc(250301013000L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void searchSubmittedWhileTheFirstListLoadsShowsItsResults() throws Exception {
        joint("abe");
        JointActivity joint = joint("bea");
        // AsyncTask.execute uses the serial executor, so this task, blocked on the latch, holds
        // back every task queued after it until countDown.
        CountDownLatch slow = new CountDownLatch(1);
        AsyncTask.execute(() -> { // a slow connection: the app's tasks queued after this one wait
            try {
                slow.await();
            } catch (InterruptedException e) {
            }
        });
        JointActivity.tab_buddies.findViewById(R.id.tv_add_buddy).performClick();
        AddBuddyActivity add = next(joint, AddBuddyActivity.class);
        ((SearchView) action(add)).setQuery(nick("abe"), true);
        slow.countDown();
        loaded(add);
        assertEquals(add.getString(R.string.search_results), add.<TextView>findViewById(R.id.tv_label).getText().toString());
        assertEquals(1, AddBuddyActivity.adapter.getCount());
        assertEquals(nick("abe"), AddBuddyActivity.adapter.getItem(0).getPrimary());
    }

    @Test
    public void recycledRowsShowTheirOwnAvatarTimeAndIcons() {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 PNG serves as the first item's avatar blob.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        UniversalListItem first = new UniversalListItem("one", "Hi", 0, 0);
        first.setBlob(png.toByteArray());
        first.setData("msgMar 01,10:00");
        UniversalListItem second = new UniversalListItem("two", "Hello", 0, 0); // avatar still loading, nothing new
        second.setData("Mar 02,11:00");
        ListView list = new ListView(context);

        BuddiesArrayAdapter buddies = new BuddiesArrayAdapter(context, R.layout.buddies_list_item, Arrays.asList(first, second));
        // Row 1 is built in row 0's view, as a ListView recycles; it must show the default avatar,
        // not row 0's picture.
        View row = buddies.getView(1, buddies.getView(0, null, list), list);
        assertEquals(R.drawable.default_avatar, shadowOf(row.<ImageView>findViewById(R.id.iv_avatar).getDrawable()).getCreatedFromResId());

        EventsArrayAdapter events = new EventsArrayAdapter(context, R.layout.events_list_item, Arrays.asList(first, second));
        row = events.getView(1, events.getView(0, null, list), list);
        assertEquals(R.drawable.default_avatar, shadowOf(row.<ImageView>findViewById(R.id.avatar).getDrawable()).getCreatedFromResId());
        // second has nothing new, so icon1 stays INVISIBLE through two 500 ms steps of the
        // blinker.
        for (int blink = 0; blink < 2; blink++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.INVISIBLE, row.findViewById(R.id.icon1).getVisibility());
        }
        events.getView(0, row, list);
        // Rebinding the same view to row 0 shows its date without the msg prefix of its data.
        assertEquals("Mar 01,10:00", row.<TextView>findViewById(R.id.tv_date).getText().toString());
        // Removes the blinker task the adapter posted, so it does not keep running on the looper
        // after the test.
        events.handler.removeCallbacks(events.blinkerTask);
    }
}

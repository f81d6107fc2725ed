/*
 * Robolectric end-to-end tests of the chat and song-offer flows between two users who take turns
 * on one simulated device, driving real activities through their controllers. Helpers build on
 * each other: as hands the device to a user, joint logs that user in, chat opens a buddy chat,
 * pair links two users through an invite, song stores an mp3 with lyric rows, and offer, offerChat
 * and accept walk the offer screens. Every built controller goes into controllers; switching users
 * moves them into background, and leave tears both lists down after each test. frames and settle
 * run the main looper and wait for progress dialogs, so most steps call one of them before reading
 * views.
 */
package com.talmevan.musicenglish.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talmevan.musicenglish.AppTestRunner;
import com.talmevan.musicenglish.AppTestSupport;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.helpers.GTalkService;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(AppTestRunner.class)
public class OffersTest {
    /**
     * Serves as the mp3 file name (with ".mp3"), the "artist-title" extra and the playlist row
     * text that tap matches; song() stores artist "The Testers" and title "Blue Road" to agree
     * with it.
     */
    private static final String SONG = "The Testers - Blue Road";
    /**
     * Typed into the offer's SendInviteActivity; the tests expect it back as the offer's "text"
     * extra and as the start of the offer chat's first bubble.
     */
    private static final String GREETING = "This one has a tricky chorus - want to try it?";
    /** Users of one test: names unique in this JVM, whose backend keeps everyone of earlier tests. */
    private final String tag = Long.toString(System.nanoTime() % 100000000L, 36);
    /**
     * Controllers of the current user's screens: build adds, close removes, and as moves them all
     * into background, so this list holds only screens that may still be resumed.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
    /** Screens of the user who last had the device, in the background (their timers stopped). */
    private final List<ActivityController<?>> background = new ArrayList<ActivityController<?>>();
    /**
     * Read when the test instance is built, before any test changes it, so leave can restore it
     * after the test that switches to Tokyo.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Runs before each test: resets the device through AppTestSupport and sets static fields of
     * SingleActivity to the same starting values, since statics outlive one test in the same JVM.
     */
    @Before
    public void fresh() throws Exception {
        AppTestSupport.freshDevice(null);
        // Every media source reports a 60000 ms duration with no preparation delay, so the
        // three-byte mp3 that song() writes can be opened by the player like a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SingleActivity.completeTranslation = true;
        SingleActivity.singleActivity = null;
    }

    /**
     * Runs after each test, pass or fail: restores the time zone, then takes every screen of both
     * users down in lifecycle order.
     */
    @After
    public void leave() throws Exception {
        TimeZone.setDefault(zone);
        // Screens of the last user are still resumed and must pass through pause and stop before
        // destroy; those in background were already stopped by as.
        for (ActivityController<?> controller : controllers) quietly(() -> controller.pause().stop());
        background.addAll(controllers);
        for (ActivityController<?> controller : background) quietly(controller::destroy);
        // A player destroyed here sends its translation once more; that task ends here, not in the next test.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        AppTestSupport.waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Runs one cleanup step and drops any RuntimeException, so one screen that cannot be paused or
     * destroyed does not stop the others from being cleaned up; Errors still propagate.
     */
    private static void quietly(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException alreadyGone) {
        }
    }

    private String nick(String name) {
        return name + tag;
    }

    /**
     * setup() takes the activity through create, start, resume and making it visible; the
     * controller is recorded so close, answer and leave can find it, and frames lets work posted
     * during startup run.
     */
    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        frames();
        return controller.get();
    }

    /** Builds the activity that `from` started last; `from`, if it finished, goes as on a device (timers stop). */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Closing before building the next screen means only the new screen is left resumed; from
        // must still be in controllers here, or controller() returns null.
        if (from.isFinishing()) close(from);
        // Robolectric consumes the most recently started intent, so a caller that may have started
        // others earlier clears them first, as joint does; a null or mismatched intent fails here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return build(type, intent);
    }

    /**
     * Matches by identity; returns null once the activity was closed or moved to background, which
     * answer uses to tell paused screens from shown ones.
     */
    private ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) return controller;
        }
        return null;
    }

    /**
     * Takes the screen through its remaining lifecycle and drops its controller so leave does not
     * destroy it a second time.
     */
    private void close(Activity activity) {
        ActivityController<?> controller = controller(activity);
        controller.pause().stop().destroy();
        controllers.remove(controller);
    }

    private static void frames() {
        // Advances the paused main looper's clock by 50 ms, running every message due by then;
        // work delayed longer than that stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits until the progress dialog the app showed last is gone. */
    private static void settle() throws InterruptedException {
        // The dialog is read once, at call time; if none was ever shown the wait ends at once. A
        // second call sees a newer dialog if one appeared meanwhile, which is why pair calls
        // settle twice.
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppTestSupport.waitFor(() -> dialog == null || !dialog.isShowing());
        frames();
    }

    /** The device now belongs to `name` (his Google account); what the other user had open goes to the background. */
    private void as(String name) {
        // Paused and stopped but not destroyed, as when another user takes over a device; leave
        // destroys them at the end.
        for (ActivityController<?> controller : controllers) controller.pause().stop();
        background.addAll(controllers);
        controllers.clear();
        // The account string set here is the one the voice call test later expects inside the xmpp
        // URI, e.g. nick("bob") + "@example.com".
        AppTestSupport.account(nick(name) + "@example.com");
    }

    /** `name` logs in from the start screen (btn_joint) and gets to Joint. */
    private JointActivity joint(String name) throws Exception {
        as(name);
        // Built without an intent; the start screen may start activities on its own during setup,
        // so those are cleared before the tap.
        StartActivity start = build(StartActivity.class, null);
        shadowOf(start).clearNextStartedActivities();
        start.findViewById(R.id.btn_joint).performClick();
        // Login after the tap finishes asynchronously, so the test waits until the start screen
        // has started something rather than reading at once.
        AppTestSupport.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        return next(start, JointActivity.class);
    }

    /** bob and ann log in; ann invites bob, the newest user (AddBuddyActivity); bob accepts in his chat with her. */
    private void pair() throws Exception {
        // bob logs in first so he exists on the backend; ann logs in after him, which makes him
        // the newest user and the first row ann sees in the add-buddy list.
        joint("bob");
        JointActivity joint = joint("ann");
        JointActivity.tab_buddies.findViewById(R.id.tv_add_buddy).performClick();
        AddBuddyActivity add = next(joint, AddBuddyActivity.class);
        ListView users = add.findViewById(R.id.lv_new_users);
        // The list fills asynchronously; the wait needs more than one row and the plus button in
        // the first, so the row at index 0 is fully bound.
        AppTestSupport.waitFor(() -> users.getChildCount() > 1 && users.getChildAt(0).findViewById(R.id.btn_plus) != null);
        // Scrolling to the top and running a frame lays out data row 0 as child 0, which the
        // nickname assertion and click depend on.
        users.setSelection(0);
        frames();
        assertEquals(nick("bob"), ((TextView) users.getChildAt(0).findViewById(R.id.tv_primary)).getText().toString());
        users.getChildAt(0).findViewById(R.id.btn_plus).performClick();
        // AddBuddyActivity started the invite screen for a result; it is built straight from that
        // request, and the add screen never receives the result.
        SendInviteActivity send = build(SendInviteActivity.class, shadowOf(add).getNextStartedActivityForResult().intent);
        send.findViewById(R.id.btn_ok).performClick();
        // The invite screen finishes itself once the invite went through, so isFinishing marks the
        // end of the send.
        AppTestSupport.waitFor(send::isFinishing);
        JointMessagesActivity bob = chat("bob", "ann");
        // Accepting shows one progress dialog for the answer and, after it, another for the
        // "accepted" message.
        bob.findViewById(R.id.btn_accept).performClick();
        settle(); // the answer, then the "accepted" message
        settle();
    }

    /** `name` logs in and opens his chat with `other` from the Events page. */
    private JointMessagesActivity chat(String name, String other) throws Exception {
        JointActivity joint = joint(name);
        // tab_events is a static field of JointActivity. Only laid-out children are searched;
        // every row with the matching nickname is clicked, and if none matches next fails on a
        // null intent.
        ListView events = JointActivity.tab_events.findViewById(R.id.lv_events);
        for (int i = 0; i < events.getChildCount(); i++) {
            if (((TextView) events.getChildAt(i).findViewById(R.id.tv_nickname)).getText().toString().equals(nick(other))) {
                events.performItemClick(events.getChildAt(i), i, i);
            }
        }
        JointMessagesActivity chat = next(joint, JointMessagesActivity.class);
        // Waits out the dialog the opened chat shows while loading messages, so bubbles are read
        // after loading.
        settle();
        return chat;
    }

    /** A song in the root folder with the given rows, each "original=translation". */
    private static long song(String... rows) throws Exception {
        // Writes three arbitrary bytes as the song file, inserts the song with the language string
        // stored twice around '%', then inserts one line per row. Each row is split at its first
        // '=' only: "Red sky at night=Cielo rojo" gives original "Red sky at night" and
        // translation "Cielo rojo", "=" gives two empty strings, and the row index i becomes the
        // line's position. A row without '=' throws on [1]. Returns the new song's id.
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(GetSome.getRootDirectory(), SONG + ".mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        DBAdapter db = DBAdapter.getInstance(context);
        String language = context.getString(R.string.language_9);
        long id = db.insertSong(file.getPath(), "Blue Road", "The Testers", "", language + "%" + language, "false");
        for (int i = 0; i < rows.length; i++) db.insertLine(id, rows[i].split("=", 2)[0], rows[i].split("=", 2)[1], i);
        return id;
    }

    /** ann offers the song from her chat with bob (offers view, make an offer, the song, send); her offer chat opens. */
    private JointOffersActivity offer() throws Exception {
        JointMessagesActivity chat = chat("ann", "bob");
        // radio2 switches the chat to its offers view, where tv_make_offer opens the playlist used
        // to choose the song.
        chat.findViewById(R.id.radio2).performClick();
        chat.findViewById(R.id.tv_make_offer).performClick();
        PlaylistActivity playlist = next(chat, PlaylistActivity.class);
        // adapter_playlist is a static field of PlaylistActivity; the wait ends once it holds more
        // than one entry, so the song's row can be found.
        AppTestSupport.waitFor(() -> PlaylistActivity.adapter_playlist.getCount() > 1);
        SendInviteActivity send = tap(playlist, SONG, SendInviteActivity.class);
        ((EditText) send.findViewById(R.id.et_text)).setText(GREETING);
        send.findViewById(R.id.btn_ok).performClick();
        // The send shows a progress dialog while the offer goes up; the offer chat is started only
        // after it.
        settle();
        JointOffersActivity offer = next(send, JointOffersActivity.class);
        settle();
        return offer;
    }

    /** Taps the row showing `name` in the folder the playlist lists; returns the screen it opens. */
    private <T extends Activity> T tap(PlaylistActivity playlist, String name, Class<T> type) {
        // Searches only rows already laid out; the frame first lets the list bind them. If no row
        // shows name, nothing is clicked and next fails on a null intent.
        ListView songs = playlist.findViewById(R.id.list_playlist);
        frames();
        for (int i = 0; i < songs.getChildCount(); i++) {
            if (((TextView) songs.getChildAt(i).findViewById(R.id.tv_playlist)).getText().toString().equals(name)) {
                songs.performItemClick(songs.getChildAt(i), i, i);
            }
        }
        return next(playlist, type);
    }

    /** `name` opens the newest offer of his chat with `other`. */
    private JointOffersActivity offerChat(String name, String other) throws Exception {
        JointMessagesActivity chat = chat(name, other);
        chat.findViewById(R.id.radio2).performClick();
        ListView offers = chat.findViewById(R.id.lv_offers);
        frames();
        // Child 0 of the offers list is taken as the newest offer, so with one offer per pair this
        // always opens that one.
        offers.performItemClick(offers.getChildAt(0), 0, 0);
        JointOffersActivity offer = next(chat, JointOffersActivity.class);
        settle();
        return offer;
    }

    /** The texts of the chat's bubbles and attachment bars, top to bottom. */
    private static List<String> bubbles(Activity chat) {
        // Each child of R.id.chat is a row whose last child is a TextView; its text is collected,
        // e.g. "notes.txt\n0 KB" for an attachment bar.
        frames();
        LinearLayout list = chat.findViewById(R.id.chat);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            texts.add(((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString());
        }
        return texts;
    }

    /**
     * An empty text still clicks send, which the tests use to send only a picked attachment.
     */
    private void send(Activity chat, String text) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.et_message)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        settle();
    }

    /** Gives `activity` the result of its request as a device does, pausing it while the other screen shows. */
    private void answer(Activity activity, Intent request, Intent result) {
        ActivityController<?> shown = controller(activity); // else in the background, paused already
        if (shown != null) shown.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        if (shown != null) shown.resume();
    }

    /** Picks a file in the file picker that `button` opens. */
    private void pick(Activity activity, int button, File file) {
        activity.findViewById(button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilepickerActivity.class.getName(), pick.getComponent().getClassName());
        answer(activity, pick, new Intent().putExtra("path", file.getPath()).putExtra("name", file.getName()));
    }

    /**
     * Written as UTF-8 into GetSome.getSDCard(); an existing file with the same name is
     * overwritten.
     */
    private static File file(String name, String text) throws Exception {
        File file = new File(GetSome.getSDCard(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Taps the attachment bar showing `text` and saves the file into the Downloads folder that ChoosePlaylistActivity offers. */
    private void download(Activity chat, String text) throws Exception {
        LinearLayout list = chat.findViewById(R.id.chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString().equals(text)) row.getChildAt(0).performClick();
        }
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        ChoosePlaylistActivity choose = build(ChoosePlaylistActivity.class, request);
        choose.findViewById(R.id.btn_select).performClick();
        answer(chat, request, shadowOf(choose).getResultIntent());
        settle();
    }

    /** The action views of the screen's menu: refresh, then the voice call. */
    private static View menu(Activity activity, int index) {
        // Runs a frame so the action bar is laid out, then takes the first ActionMenuView under
        // the decor view; index 0 and 1 follow the order in the comment above.
        frames();
        return AppTestSupport.find(activity.getWindow().getDecorView(), ActionMenuView.class).getChildAt(index);
    }

    @Test
    public void attachmentUploadsAndTheBuddyDownloadsIt() throws Exception {
        pair();
        JointMessagesActivity ann = chat("ann", "bob");
        pick(ann, R.id.btn_attach, file("notes.txt", "Made-up notes"));
        assertEquals("notes.txt\n0 KB", ((TextView) ann.findViewById(R.id.tv_filename)).getText().toString());
        send(ann, "");
        assertEquals(View.GONE, ann.findViewById(R.id.rl_atchmnt).getVisibility());

        JointMessagesActivity bob = chat("bob", "ann");
        List<String> texts = bubbles(bob);
        assertEquals("notes.txt\n0 KB", texts.get(texts.size() - 1));
        assertTrue(texts.get(texts.size() - 2).startsWith(bob.getString(R.string.has_sent_file)));
        download(bob, "notes.txt\n0 KB");
        assertEquals("Made-up notes", new String(Files.readAllBytes(new File(GetSome.getRootDirectory(), "Downloads/notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileGoneBeforeSendingIsNotSentAndStaysPicked() throws Exception {
        pair();
        song("Red sky at night=Cielo rojo");
        File gone = file("gone.txt", "Made-up notes");
        for (int screen = 0; screen < 2; screen++) {
            // On the second pass the file was already deleted in the first, so it is picked while
            // missing as well.
            Activity chat = screen == 0 ? chat("ann", "bob") : offer();
            pick(chat, R.id.btn_attach, gone);
            gone.delete();
            int shown = bubbles(chat).size();
            send(chat, "see this");
            assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_atchmnt).getVisibility());
            assertEquals(shown, bubbles(chat).size());
        }
    }

    @Test
    public void makeAnOfferUploadsTheSongAndOpensTheOfferChat() throws Exception {
        pair();
        long song = song("Red sky at night=Cielo rojo", "Blue sea at noon=Mar azul");
        JointOffersActivity offer = offer();
        String id = offer.getIntent().getStringExtra("id_offer");
        assertTrue(Long.parseLong(id) > 0);
        assertEquals(SONG, offer.getIntent().getStringExtra("artist-title"));
        assertTrue(bubbles(offer).get(0).startsWith(GREETING));
        assertEquals(GREETING, offer.getIntent().getStringExtra("text"));
        Cursor row = DBAdapter.getInstance(offer).getSongById(song);
        assertEquals("," + id + ",", row.getString(5));
        // a fully translated song offered while the player never ran: its translation goes up, marked complete
        AppTestSupport.waitFor(() -> offer.getSharedPreferences("SingleActivity", 0).getBoolean("COMPLETE_MSG" + id, false));

        JointMessagesActivity bob = chat("bob", "ann");
        bob.findViewById(R.id.radio2).performClick();
        ListView offers = bob.findViewById(R.id.lv_offers);
        frames();
        assertEquals(SONG, ((TextView) offers.getChildAt(0).findViewById(R.id.tv_songname)).getText().toString());
        // bob's offers view shows the song as its first row with the new-offer marker not gone.
        assertTrue(offers.getChildAt(0).findViewById(R.id.iv_new1).getVisibility() != View.GONE);
    }

    @Test
    public void offerChatLoadsOlderSendsAndRefreshes() throws Exception {
        pair();
        song("Red sky at night=Cielo rojo");
        JointOffersActivity ann = offer();
        Thread.sleep(1000); // the greeting's second is over: "older" pages by the date
        for (int i = 1; i <= 5; i++) send(ann, "Line " + i);

        JointOffersActivity bob = offerChat("bob", "ann");
        assertEquals(5, bubbles(bob).size());
        assertTrue(bubbles(bob).get(0).startsWith("Line 1"));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.btn_load_prev).getVisibility());
        bob.findViewById(R.id.btn_load_prev).performClick();
        AppTestSupport.waitFor(() -> bob.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Five lines plus the greeting gives six bubbles after the older page arrives.
        assertEquals(6, bubbles(bob).size());
        assertTrue(bubbles(bob).get(0).startsWith(GREETING));
        assertEquals(View.GONE, bob.findViewById(R.id.btn_load_prev).getVisibility());

        // ann's screen is built while bob's stays in background; bob's sends reach ann only after
        // she taps refresh, menu index 0.
        JointOffersActivity again = offerChat("ann", "bob");
        send(bob, "Nice one");
        pick(bob, R.id.btn_attach, file("chords.txt", "Made-up chords"));
        send(bob, "");
        menu(again, 0).performClick();
        AppTestSupport.waitFor(() -> bubbles(again).contains("chords.txt\n0 KB"));
        // The attachment adds two bubbles, notice then bar, as in the first test, so "Nice one"
        // sits third from the end.
        assertTrue(bubbles(again).get(bubbles(again).size() - 3).startsWith("Nice one"));
        menu(again, 1).performClick();
        // The call button starts a service whose "id" extra equals bob's "id2", and whose "class"
        // extra names the offers screen.
        Intent call = shadowOf(again).getNextStartedService();
        assertEquals("offers", call.getStringExtra("class"));
        assertEquals(bob.getIntent().getStringExtra("id2"), call.getStringExtra("id"));
    }

    /** On a fresh device (the offered song is not on it) bob accepts ann's offer with a file of his; the player opens. */
    private SingleActivity accept() throws Exception {
        // Dropping the database and resetting the device leaves bob without the offered song, so
        // the offer button reads accept_offer and leads to AddSongActivity.
        RuntimeEnvironment.getApplication().deleteDatabase("AppDB");
        AppTestSupport.freshDevice(null);
        JointOffersActivity offer = offerChat("bob", "ann");
        TextView button = offer.findViewById(R.id.btn_translation);
        assertEquals(offer.getString(R.string.accept_offer), button.getText().toString());
        button.performClick();
        settle();
        AddSongActivity add = next(offer, AddSongActivity.class);
        pick(add, R.id.btn_song_file, new File(GetSome.getRootDirectory(), SONG + ".mp3"));
        add.findViewById(R.id.btn_save).performClick();
        settle();
        return next(add, SingleActivity.class);
    }

    @Test
    public void acceptAnOfferSavesTheSongIntoJointAndOpensThePlayer() throws Exception {
        pair();
        song("Red sky at night=Cielo rojo", "=", "Blue sea at noon=Mar azul");
        String id = offer().getIntent().getStringExtra("id_offer");
        SingleActivity player = accept();
        assertEquals("true", player.getIntent().getStringExtra("joint"));
        assertEquals(id, player.getIntent().getStringExtra("idoffer"));
        assertEquals("false", player.getIntent().getStringExtra("host"));
        assertEquals(player.getString(R.string.joint), player.getTitle().toString());
        Cursor offered = DBAdapter.getInstance(player).getSongByOffer(id);
        assertTrue(offered.moveToFirst());
        Cursor song = DBAdapter.getInstance(player).getSongById(offered.getLong(0));
        assertEquals(GetSome.getRootDirectory() + "/Joint/" + nick("ann") + "/" + SONG + ".mp3", song.getString(1));
        assertTrue(new File(song.getString(1)).isFile());
        Cursor lines = DBAdapter.getInstance(player).getLinesTextBySong(song.getLong(0));
        List<String> texts = new ArrayList<String>();
        for (lines.moveToFirst(); !lines.isAfterLast(); lines.moveToNext()) texts.add(lines.getString(2));
        assertEquals(List.of("Red sky at night", "", "Blue sea at noon"), texts);
    }

    private static String partner(SingleActivity player, int row) {
        // Reads the partner text of a laid-out row of the lyrics list; rows off screen have no
        // child to read.
        frames();
        ListView lyrics = player.findViewById(R.id.list_lyrics);
        return ((TextView) lyrics.getChildAt(row).findViewById(R.id.tv_additional)).getText().toString();
    }

    @Test
    public void jointTranslationExchange() throws Exception {
        pair();
        song("Red sky at night=", "=", "Blue sea at noon=", "Green hills far away=Colinas verdes");
        offer();
        SingleActivity player = accept();
        // ann's list comes without the blank line's entry: row 2 is her fourth line, masked while bob's own is incomplete
        AppTestSupport.waitFor(() -> "Colinas verdes".equals(player.adapter_lyrics.getItem(2).getAdditionalText()));
        assertEquals("******* ******", partner(player, 2));
        ListView lyrics = player.findViewById(R.id.list_lyrics);
        // btn_first on row 0 starts a TranslateActivity for a result; each answered request starts
        // the next, so the loop fills bob's three lines with Rojo, Azul and Verde.
        lyrics.getChildAt(0).findViewById(R.id.btn_first).performClick();
        for (String text : new String[] {"Rojo", "Azul", "Verde"}) {
            Intent request = shadowOf(player).getNextStartedActivityForResult().intent;
            TranslateActivity translate = build(TranslateActivity.class, request);
            ((EditText) translate.findViewById(R.id.et_translation)).setText(text);
            translate.findViewById(R.id.btn_ok).performClick();
            answer(player, request, shadowOf(translate).getResultIntent());
        }
        AppTestSupport.waitFor(() -> partner(player, 2).equals("Colinas verdes"));

        // bob plays the demo (lines untranslated) from the playlist, then reopens his joint song: ann's lines stay unmasked
        shadowOf(player).clickMenuItem(R.id.show_list);
        PlaylistActivity playlist = next(player, PlaylistActivity.class);
        settle();
        // btn_top and tapping the demo song open another player, which is closed at once before
        // bob returns to his joint song.
        playlist.findViewById(R.id.btn_top).performClick();
        settle();
        close(tap(playlist, "Rob Johnson - Ain't Doin' Nothin'", SingleActivity.class));
        JointOffersActivity offer = offerChat("bob", "ann");
        offer.findViewById(R.id.btn_translation).performClick();
        SingleActivity again = next(offer, SingleActivity.class);
        AppTestSupport.waitFor(() -> "Colinas verdes".equals(again.adapter_lyrics.getItem(2).getAdditionalText()));
        assertEquals("Colinas verdes", partner(again, 2));

        // completing sent "translation completed" into the offer chat once; bob's list comes back to ann's player
        JointOffersActivity ann = offerChat("ann", "bob");
        String done = ann.getString(R.string.translation_completed);
        // The completion notice must appear exactly once in ann's offer chat, even though bob's
        // player opened twice.
        assertEquals(1, bubbles(ann).stream().filter(text -> text.startsWith(done)).count());
        ann.findViewById(R.id.btn_translation).performClick();
        SingleActivity host = next(ann, SingleActivity.class);
        assertEquals("true", host.getIntent().getStringExtra("host"));
        // Row 1 of bob's list is "Azul", so ann's host player shows bob's second translation
        // there.
        AppTestSupport.waitFor(() -> "Azul".equals(host.adapter_lyrics.getItem(1).getAdditionalText()));
    }

    /** Calls from the screen's menu, GTalkService running as on a device; returns the notification it posts. */
    private static Notification call(Activity chat) throws InterruptedException {
        // Clears earlier notifications so index 0 is this call's; the started service is built and
        // run by hand, since Robolectric only records the start, then the test waits for the
        // notification it posts.
        menu(chat, 1).performClick();
        Intent start = shadowOf(chat).getNextStartedService();
        assertEquals(GTalkService.class.getName(), start.getComponent().getClassName());
        NotificationManager manager = chat.getSystemService(NotificationManager.class);
        manager.cancelAll();
        Robolectric.buildService(GTalkService.class, start).create().startCommand(0, 1);
        AppTestSupport.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void voiceCallFromTheChatPostsTheWayBack() throws Exception {
        pair();
        JointMessagesActivity ann = chat("ann", "bob");
        Notification note = call(ann);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, call.getAction());
        assertEquals("xmpp://gtalk/" + nick("bob") + "@example.com?call;type=voice", Uri.decode(call.getDataString()));
        assertEquals(ann.getString(R.string.now_you_can_get_back), shadowOf(note).getContentText());
        Intent back = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(JointMessagesActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("messages", back.getStringExtra("class"));
        assertEquals(ann.getIntent().getStringExtra("id"), back.getStringExtra("id"));
        assertEquals(ann.getIntent().getStringExtra("myId"), back.getStringExtra("myId"));

        // then a call from bob's chat with ann leads back to his chat, not hers
        JointMessagesActivity bob = chat("bob", "ann");
        back = shadowOf(call(bob).contentIntent).getSavedIntent();
        assertEquals(bob.getIntent().getStringExtra("id"), back.getStringExtra("id"));
    }

    @Test
    public void voiceCallServiceRestartedWithoutItsIntentCallsNobody() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            Robolectric.buildService(GTalkService.class).create().get().onStartCommand(null, 0, 1);
            CountDownLatch after = new CountDownLatch(1);
            AsyncTask.execute(after::countDown); // runs once the service's task is done
            after.await(10, TimeUnit.SECONDS);
            // A short pause after the latch lets a crash raised at the end of the service's task
            // reach the handler before the list is checked.
            Thread.sleep(200);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void voiceCallFromAnOfferChatLeadsBackToItAfterTheStartScreen() throws Exception {
        pair();
        song("Red sky at night=Cielo rojo");
        JointOffersActivity ann = offer();
        Intent back = shadowOf(call(ann).contentIntent).getSavedIntent();
        joint("ann"); // the start screen clears the chat caches as it goes
        JointOffersActivity again = build(JointOffersActivity.class, back);
        settle();
        assertEquals(bubbles(ann), bubbles(again));
        View refresh = menu(again, 0);
        refresh.performClick(); // its refresh, as the timer's, finds the buddy's cache empty too
        // The wait ends only when the refresh view is clickable again, so a refresh that never
        // completes fails by timeout.
        AppTestSupport.waitFor(refresh::isClickable);
    }

    @Test
    public void offerChatTakesTheActionKeySendsAFileOnceAndRedrawsLocalTimes() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        pair();
        song("Red sky at night=Cielo rojo");
        JointOffersActivity ann = offer();
        ((EditText) ann.findViewById(R.id.et_message)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        pick(ann, R.id.btn_attach, file("chords.txt", "Made-up chords"));
        send(ann, "");
        int shown = bubbles(ann).size();
        send(ann, "");
        assertEquals(shown, bubbles(ann).size());

        JointOffersActivity bob = offerChat("bob", "ann");
        List<String> first = bubbles(bob);
        // Three rows: the greeting plus the notice and bar of the one attachment, so neither empty
        // send reached bob.
        assertEquals(3, first.size());
        bob.onBackPressed();
        JointMessagesActivity chat = next(bob, JointMessagesActivity.class);
        ListView offers = chat.findViewById(R.id.lv_offers);
        offers.performItemClick(offers.getChildAt(0), 0, 0);
        // Going back and reopening from the offers list must redraw identical texts.
        assertEquals(first, bubbles(next(chat, JointOffersActivity.class)));
    }
}

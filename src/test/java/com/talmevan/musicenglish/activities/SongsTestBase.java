/*
 * Base class for the song screen tests, run on Robolectric's simulated device. Before each test
 * the device is reset, every media source reports a length of DURATION ms, and the static fields
 * of several screens are set back. Screens are opened through open() and next(), which record
 * their controllers in `controllers`. closeScreens() uses that list to pause, stop and destroy
 * whatever is still open, and `paused` keeps the helpers from pausing any screen twice. start()
 * must run before song() or line(), because start() is the only place `db` is set.
 */
package com.talmevan.musicenglish.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmevan.musicenglish.AppTestRunner;
import com.talmevan.musicenglish.AppTestSupport;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Shared setup of the song tests: the device's part (media info, MP3 files, screens opened as the system would). */
@RunWith(AppTestRunner.class)
public abstract class SongsTestBase {
    /**
     * Three minutes in ms. The provider set in device() gives this length to every data source,
     * whatever its path.
     */
    static final int DURATION = 180000;
    /**
     * Controllers in the order they were opened. destroy() removes its entry, so the teardown
     * touches only the screens still alive.
     */
    final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
    /**
     * Screens that next() or destroy() paused. next() adds to it, back() and destroy() remove from
     * it, and closeScreens() skips the pause for any screen it still holds.
     */
    final Set<Activity> paused = new HashSet<Activity>();
    /**
     * Null until start() runs. song() and line() use it without a check.
     */
    DBAdapter db;

    /**
     * Static fields of the screens stay set from one test to the next, so each one is set back
     * here.
     */
    @Before
    public void device() throws Exception {
        AppTestSupport.freshDevice(AppTestSupport.EMAIL);
        // The provider ignores its source argument, so every file the player opens is DURATION
        // long and ready after a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        SingleActivity.completeTranslation = true;
        HandwriteActivity.lineNumbersList = null;
        HandwriteActivity.autosearchLyricsNotChanged = false;
        HandwriteActivity.autosearchArtist = "";
        HandwriteActivity.autosearchTitle = "";
        JointOffersActivity.lastDownloadPath = null;
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : controllers) {
            try {
                // next() has already paused a screen it launched from, so only the screens it did
                // not pause get paused here before stop and destroy.
                if (!paused.contains(controller.get())) controller.pause();
                controller.stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
    }

    StartActivity start() {
        StartActivity start = open(StartActivity.class, null);
        // The adapter is fetched only after the start screen has gone through setup and idled.
        db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        return start;
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // The controller is recorded before setup(), so a screen whose setup throws still reaches
        // the teardown, which swallows RuntimeExceptions.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        // setup() runs create, start and resume and makes the screen visible. Giving it window
        // focus and then idling lets work posted on focus or resume run before the test looks at
        // the screen.
        controller.setup().windowFocusChanged(true);
        idle();
        return controller.get();
    }

    /**
     * Looks the controller up by identity, not equals. An activity built outside open() fails with
     * an AssertionError.
     */
    private ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) return controller;
        }
        throw new AssertionError(activity + " was not opened here");
    }

    /** Opens the screen that `from` started last; `from` is paused meanwhile, as the system does. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity() takes the intent out of the queue, so a second call returns an
        // earlier start. If nothing was started, the intent is null and the next line throws
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Set.add returns false for a screen already in `paused`, so a screen that starts two
        // children in a row is paused only once.
        if (paused.add(from)) controller(from).pause();
        // The class comes from the intent's component name, so an implicit intent with no
        // component fails here.
        return (T) open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Hands the result of a finished child screen back to its parent, which then resumes. */
    void back(Activity parent, Activity child) {
        // The child must have called finish(). Otherwise its result would be handed over too
        // early.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Only a parent that next() paused is resumed. A parent that was never paused gets its
        // result without a resume.
        if (paused.remove(parent)) controller(parent).resume();
        idle();
    }

    /** Closes a screen as the system does after finish() (its onDestroy saves state). */
    void destroy(Activity activity) {
        ActivityController<?> controller = controller(activity);
        // Unless next() already paused it, the screen is paused here, which keeps the lifecycle in
        // the order pause, stop, destroy.
        if (!paused.remove(activity)) controller.pause();
        controller.stop().destroy();
        controllers.remove(controller);
    }

    /**
     * Runs the main-looper tasks that are due now. Tasks posted with a delay stay queued until
     * play() moves the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets song time pass (the player's clock is the main looper's). */
    static void play(int ms) {
        // Moves the main clock forward and runs each task that falls due on the way. For example,
        // play(1000) runs a task posted 400 ms ahead and leaves one posted 1500 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Song times read from the live clock move on by a frame (15 ms) whenever the screen redraws. */
    static void assertNear(int expected, int actual) {
        // The range is half open. With expected 5000, any value from 5000 up to 5999 passes, while
        // 4999 and 6000 fail.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 1000);
    }

    static void click(Activity activity, int id) {
        // performClick() returns true only when the view has a click listener, so a click on a
        // dead view fails the test. An id not on the screen throws NullPointerException.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Row `position` of a list, as its adapter draws it. */
    static View row(ListView list, int position) {
        // With a null convertView the adapter inflates a new row that is not attached to the list,
        // so it reflects the adapter's data even for rows off screen.
        return list.getAdapter().getView(position, null, list);
    }

    static void tapItem(ListView list, int position) {
        // The click is given the row built by the adapter and the adapter's id for that position,
        // so the list's item-click listener sees the same arguments as for a real tap.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The position of the first row showing `text`. */
    static int find(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            row(list, i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return i;
        }
        throw new AssertionError("no row shows " + text);
    }

    static void tap(Activity activity, int listId, String text) {
        ListView list = (ListView) activity.findViewById(listId);
        tapItem(list, find(list, text));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String root() {
        return GetSome.getRootDirectory();
    }

    /** An MP3 file copied from the demo song, with ID3 artist/title when given. */
    static File mp3(String path, String artist, String title) throws Exception {
        // The parent folder is created first. Files.copy is called without REPLACE_EXISTING, so it
        // throws if the file already exists, and the same path cannot be made twice in one test.
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.demo)) {
            Files.copy(in, file.toPath());
        }
        // When artist is null, no tag is written and the file stays a plain copy of the demo.
        // song() relies on this.
        if (artist != null) {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.ARTIST, artist);
            tag.setField(FieldKey.TITLE, title);
            audio.commit();
        }
        return file;
    }

    /** A stored song in `folder` ("line|translation|endMs" per line; the start is the previous end). */
    long song(String folder, String artist, String title, String... lines) throws Exception {
        // The file name follows the pattern "artist - title.mp3" inside `folder`. The song is
        // stored with language pair "English%Russian" and the flag string "false".
        String path = folder + "/" + artist + " - " + title + ".mp3";
        mp3(path, null, null);
        long id = db.insertSong(path, title, artist, "", "English%Russian", "false");
        int start = 0;
        for (int i = 0; i < lines.length; i++) {
            // split() drops trailing empty parts, so "b|" gives one part. A missing translation
            // becomes "" and a missing end becomes 0.
            String[] parts = lines[i].split("\\|");
            long line = db.insertLine(id, parts[0], parts.length > 1 ? parts[1] : "", i);
            int end = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            db.updateLineKaraoke(line, end, end == 0 ? 0 : start);
            if (end != 0) start = end;
        }
        return id;
    }

    String[] line(long songId, int number) {
        Cursor cursor = db.getLineBySongAndNumber(songId, number);
        // Returns columns 2, 3, 5 and 6 of the line row, in that order, each read as a string.
        return new String[] {cursor.getString(2), cursor.getString(3), cursor.getString(5), cursor.getString(6)};
    }
}

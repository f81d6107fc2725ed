/*
 * Robolectric tests of the start screen: its buttons and menu, what the first run creates, the
 * one-time share, and the joint new-events mark. Each test starts from a freshly reset device and
 * builds its screens directly, idling the main looper after setup. The joint test works with live
 * background tasks. settled() waits for AsyncTask's serial queue and then runs what those tasks
 * posted. A semaphore task, queued in the same serial queue, holds back the new-events check until
 * one screen has been destroyed.
 */
package com.talmevan.musicenglish.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.talmevan.musicenglish.AppTestSupport;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.talmevan.musicenglish.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class StartActivityTest {
    @Before
    public void firstStart() throws Exception {
        AppTestSupport.freshDevice(AppTestSupport.EMAIL);
    }

    private StartActivity start() {
        // setup() takes the screen through create, start and resume. The idle then runs the work
        // posted during those steps.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void hubOpensPlayerWordsJointAndAbout() {
        StartActivity activity = start();
        activity.findViewById(R.id.btn_single).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleActivity.class.getName(), next.getComponent().getClassName());
        // btn_single both starts the player and finishes the start screen.
        assertTrue(activity.isFinishing());
        activity.findViewById(R.id.btn_abc).performClick();
        assertEquals(AbcActivity_v2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_joint).performClick();
        // After its click, btn_joint is disabled.
        assertFalse(activity.findViewById(R.id.btn_joint).isEnabled());

        // A second start screen is built for the menu check, because the first one is already
        // finishing.
        StartActivity again = start();
        shadowOf(again).clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunMakesFoldersAndDemoSong() {
        start();
        assertTrue(new File(GetSome.getRecycleDirectory()).isDirectory());
        assertTrue(new File(GetSome.getDictsDirectory()).isDirectory());
        assertTrue(new File(GetSome.getRootDirectory() + "/Rob Johnson - Ain't Doin' Nothin'.mp3").length() > 0);
        DBAdapter db = DBAdapter.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        Cursor song = db.getSongById(1);
        assertTrue(song.moveToFirst());
        assertEquals("Rob Johnson", song.getString(3));
        // The demo song is stored with id 1 and has 31 karaoke lines.
        assertEquals(31, db.getLinesKaraokeBySong(1).getCount());
    }

    @Test
    public void facebookShareOnlyOnce() throws Exception {
        final StartActivity activity = start();
        View facebook = activity.findViewById(R.id.btn_facebook);
        facebook.performClick();
        // The "like" preference is written from work that does not finish before performClick()
        // returns, so the test polls for it before reading the toast.
        AppTestSupport.waitFor(() -> activity.getPreferences(0).getBoolean("like", false));
        assertEquals("Shared!", ShadowToast.getTextOfLatestToast());
        facebook.performClick();
        assertEquals(activity.getString(R.string.you_have_already_liked), ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper once the background tasks started so far (one after another on AsyncTask's serial executor) are done. */
    private static void settled() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in the order they were queued. This
        // countdown therefore runs only after every earlier task has finished, and the idle that
        // follows then runs what those tasks posted to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start screen's btn_joint logs the account in; the start screen, whose next activity is Joint. */
    private StartActivity logIn(String email) throws Exception {
        AppTestSupport.account(email);
        StartActivity start = start();
        start.findViewById(R.id.btn_joint).performClick();
        settled();
        return start;
    }

    @Test
    public void newInJointDoesNotBlinkOnAScreenLeftBeforeTheCheckReturns() throws Exception {
        // The address is built from nanoTime modulo 100000000 in base 36, so each run gets a
        // different account.
        String ann = "ann" + Long.toString(System.nanoTime() % 100000000L, 36) + "@example.com";
        logIn(ann);
        // bob invites ann, the newest user in his Find users list: ann has an unread event
        StartActivity bob = logIn("bob" + Long.toString(System.nanoTime() % 100000000L, 36) + "@example.com");
        // The activity is built from the intent the start screen queued after logging in.
        // tab_buddies is a static field, read through the class.
        JointActivity joint = Robolectric.buildActivity(JointActivity.class, shadowOf(bob).getNextStartedActivity()).setup().get();
        JointActivity.tab_buddies.findViewById(R.id.tv_add_buddy).performClick();
        AddBuddyActivity add = Robolectric.buildActivity(AddBuddyActivity.class, shadowOf(joint).getNextStartedActivity()).setup().get();
        settled();
        ListView users = add.findViewById(R.id.lv_new_users);
        users.getAdapter().getView(0, null, users).findViewById(R.id.btn_plus).performClick();
        Robolectric.buildActivity(SendInviteActivity.class, shadowOf(add).getNextStartedActivity()).setup().get().findViewById(R.id.btn_ok).performClick();
        settled();

        AppTestSupport.account(ann);
        StartActivity stays = start();
        // The semaphore starts with no permits, so the queued task blocks the serial executor. The
        // check started by the next screen waits behind it.
        Semaphore network = new Semaphore(0); // holds the next check until the screen is left
        AsyncTask.SERIAL_EXECUTOR.execute(network::acquireUninterruptibly);
        ActivityController<StartActivity> leaving = Robolectric.buildActivity(StartActivity.class).setup();
        leaving.get().findViewById(R.id.btn_single).performClick();
        // The screen is paused, stopped and destroyed while its check is still held up in the
        // queue.
        leaving.pause().stop().destroy();
        // Releasing the permit lets the held check run, now after its screen is gone.
        network.release();
        settled();
        // Moves the main clock 200 ms forward, so work posted with a delay also runs before the
        // marks are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, stays.findViewById(R.id.iv_new_joint).getVisibility());
        // The destroyed screen keeps its mark hidden, while the screen that stays open shows it.
        assertEquals(View.INVISIBLE, leaving.get().findViewById(R.id.iv_new_joint).getVisibility());
    }
}

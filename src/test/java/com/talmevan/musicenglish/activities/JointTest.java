package com.talmevan.musicenglish.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talmevan.musicenglish.AppTestRunner;
import com.talmevan.musicenglish.AppTestSupport;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.jsonhelpers.BaseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;

@RunWith(AppTestRunner.class)
public class JointTest {
    /** Users of one test: names unique in this JVM, whose backend keeps everyone of earlier tests. */
    private final String tag = Long.toString(System.nanoTime() % 100000000L, 36);
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void fresh() throws Exception {
        AppTestSupport.freshDevice(null);
        JointMessagesActivity.history = new HashMap<>();
    }

    @After
    public void leave() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
    }

    private String email(String name) {
        return name + tag + "@example.com";
    }

    private String nick(String name) {
        return name + tag;
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Builds the activity that `from` started last, which must be of the given type. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return build(type, intent);
    }

    /** The device's Google account becomes this one alone. */
    private void account(String name) {
        ShadowAccountManager accounts = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
        accounts.removeAllAccounts();
        accounts.addAccount(new Account(email(name), "com.google"));
    }

    /** Logs in from the start screen with btn_joint; returns the start screen, whose next activity is Joint. */
    private StartActivity logIn(String name) throws Exception {
        account(name);
        final StartActivity start = build(StartActivity.class, null);
        start.findViewById(R.id.btn_joint).performClick();
        AppTestSupport.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        return start;
    }

    private JointActivity joint(String name) throws Exception {
        return next(logIn(name), JointActivity.class);
    }

    private static List<String> texts(ListView list, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> events() {
        return texts((ListView) JointActivity.tab_events.findViewById(R.id.lv_events), R.id.tv_nickname);
    }

    private static List<String> buddies() {
        return texts((ListView) JointActivity.tab_buddies.findViewById(R.id.lv_buddies), R.id.tv_nickname);
    }

    private static BaseUser buddy(String nickname) {
        for (BaseUser buddy : JointActivity.lastResponseFromServer.getBuddies()) {
            if (buddy.getNickname().equals(nickname)) return buddy;
        }
        return null;
    }

    @Test
    public void logInShowsEventsAndBuddiesRefreshesAndSendsSongList() throws Exception {
        StartActivity start = logIn("ann");
        DBAdapter db = DBAdapter.getInstance(start);
        db.insertSong("/sdcard/x.mp3", "Blue Road", "The Testers", "", start.getString(R.string.language_9) + "%"
                + MyProfileActivity.translateStringFromEnglish("English", "language", 37, start), "false");
        Intent annJoint = shadowOf(start).getNextStartedActivity();
        assertEquals(JointActivity.class.getName(), annJoint.getComponent().getClassName());

        JointActivity joint = build(JointActivity.class, annJoint);
        assertEquals(2, joint.<ViewPager>findViewById(R.id.view_pager).getAdapter().getCount());
        assertEquals(nick("ann"), ((TextView) JointActivity.tab_buddies.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals(View.VISIBLE, JointActivity.tab_events.findViewById(R.id.ll_no_events).getVisibility());
        assertFalse(db.getSongsNotSynchronized().moveToFirst());
    }
}

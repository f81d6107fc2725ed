package com.talmevan.musicenglish.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.talmevan.musicenglish.AppTestSupport;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.helpers.GetSome;

import java.io.File;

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
        assertTrue(activity.isFinishing());
        activity.findViewById(R.id.btn_abc).performClick();
        assertEquals(AbcActivity_v2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_joint).performClick();
        assertFalse(activity.findViewById(R.id.btn_joint).isEnabled());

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
        assertEquals(31, db.getLinesKaraokeBySong(1).getCount());
    }

    @Test
    public void facebookShareOnlyOnce() throws Exception {
        final StartActivity activity = start();
        View facebook = activity.findViewById(R.id.btn_facebook);
        facebook.performClick();
        AppTestSupport.waitFor(() -> activity.getPreferences(0).getBoolean("like", false));
        assertEquals("Shared!", ShadowToast.getTextOfLatestToast());
        facebook.performClick();
        assertEquals(activity.getString(R.string.you_have_already_liked), ShadowToast.getTextOfLatestToast());
    }
}

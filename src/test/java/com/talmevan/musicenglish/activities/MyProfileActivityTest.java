/*
 * Tests the own profile screen end to end under Robolectric: loading About, Languages and Song
 * list from the server, editing About fields and languages through dialog screens, and setting the
 * avatar from the camera, the gallery or a picker. Screens come from build(), which keys each
 * controller by its activity. opened() takes the last started intent from the host's shared queue,
 * pauses the screen that started it and builds the new one. answer() delivers a result and resumes
 * the receiver, so screens move in the order a device would give them. Saved changes are checked
 * by leaving the profile and reopening it through Joint with reopen().
 */
package com.talmevan.musicenglish.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import com.talmevan.musicenglish.AppTestRunner;
import com.talmevan.musicenglish.AppTestSupport;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MyProfileActivityTest {
    /** The device's media store (host's part): a scanned file keeps its file Uri; a picked image is the photo.
     *  Under another authority, a documents provider: its images have a name and no file path. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Any method name gets the same answer: the path, turned into a file Uri, under
            // EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // For any other authority, the documents one here, the sole column is DISPLAY_NAME.
            // The one row still holds photo()'s path, so it arrives as a name and not as a file
            // path.
            if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) projection = new String[] {MediaStore.Images.Media.DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {photo().getPath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework the provider is ready.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static final String DOCUMENTS = "com.android.providers.media.documents";
    /** A user of one test: unique in this JVM, whose backend keeps everyone of earlier tests. */
    private final String nickname = "me" + Long.toString(System.nanoTime() % 100000000L, 36);
    /**
     * Keyed by activity, so opened() and answer() can pause and resume a screen given only the
     * activity.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

    @Before
    public void fresh() throws Exception {
        // Each test gets a fresh device whose account is this test's own user.
        AppTestSupport.freshDevice(nickname + "@example.com");
        // These MyProfileActivity fields are static and so outlive any one screen; resetting them
        // keeps one test's edits out of the next.
        MyProfileActivity.languageChanged = false;
        MyProfileActivity.myGender = -1;
        MyProfileActivity.newAvatarPath = null;
    }

    @After
    public void leave() {
        for (ActivityController<?> controller : controllers.values()) {
            try {
                // A screen already finished or destroyed may throw here; that is ignored so the
                // others are still torn down.
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
    }

    private static File photo() {
        return new File(GetSome.getRootDirectory(), "photo.png");
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** What the app started last (from any screen: the host keeps one list). */
    private static Intent started() throws Exception {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // Waits because some starts happen after a load; getNextStartedActivity then consumes the
        // intent.
        AppTestSupport.waitFor(() -> host.peekNextStartedActivity() != null);
        return host.getNextStartedActivity();
    }

    /** Builds the screen that `from` started last, which must be of the given type; `from` goes to the background. */
    private <T extends Activity> T opened(Activity from, Class<T> type) throws Exception {
        Intent intent = started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The opener is paused before the new screen is built, as on a device.
        controllers.get(from).pause();
        return build(type, intent);
    }

    /** Hands a result for `request` back to `to`, which comes to the front again. */
    private void answer(Activity to, Intent request, int resultCode, Intent data) {
        shadowOf(to).receiveResult(request, resultCode, data);
        // The result arrives before the receiver resumes, the order in which the framework
        // delivers them.
        controllers.get(to).resume();
    }

    private void answer(Activity to, Activity finished) {
        // Uses the finished screen's own intent, code and data, so the receiver matches it to its
        // request.
        answer(to, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** From the start screen: btn_joint (check_user), then the own avatar's button on Joint; the profile once loaded. */
    private MyProfileActivity openOwnProfile() throws Exception {
        build(StartActivity.class, null).findViewById(R.id.btn_joint).performClick();
        return reopen();
    }

    /** Joint, as the app started it last, and from there the own profile once loaded. */
    private MyProfileActivity reopen() throws Exception {
        Intent intent = started();
        assertEquals(JointActivity.class.getName(), intent.getComponent().getClassName());
        JointActivity joint = build(JointActivity.class, intent);
        // tab_buddies is a static view on JointActivity; btn_edit_profile on it opens the own
        // profile.
        JointActivity.tab_buddies.findViewById(R.id.btn_edit_profile).performClick();
        MyProfileActivity profile = opened(joint, MyProfileActivity.class);
        AppTestSupport.waitFor(() -> profile.<ViewPager>findViewById(R.id.view_pager).getAdapter() != null);
        return profile;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static List<String> rows(View languages, int id) {
        ViewGroup list = languages.findViewById(id);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Hidden rows are skipped; a row's text is its first child's.
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) rows.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return rows;
    }

    private static void pick(ListView list, String item) {
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) list.getAdapter();
        // Clicks with no view, at the row where the adapter holds the item.
        list.performItemClick(null, adapter.getPosition(item), 0);
    }

    @Test
    public void profileShowsAboutLanguagesAndSongListFromServer() throws Exception {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        // The language field is "from%to": the song list shows it as from -> to.
        db.insertSong("/sdcard/a.mp3", "Paper Boats", "Bea Lark", "", "English%Russian", "false");
        db.insertSong("/sdcard/b.mp3", "Tin Moon", "Bea Lark", "", "English%Klingon", "false");
        MyProfileActivity profile = openOwnProfile();

        // The profile has three pages: About, Languages and Song list.
        assertEquals(3, profile.<ViewPager>findViewById(R.id.view_pager).getAdapter().getCount());
        assertEquals(nickname, text(profile.tab_about, R.id.tv_nickname));
        // Nothing set yet: no gender (not "Male"), no age, no country.
        assertEquals("", text(profile.tab_about, R.id.tv_gender) + text(profile.tab_about, R.id.tv_age) + text(profile.tab_about, R.id.tv_country));
        assertEquals(Arrays.asList(), rows(profile.tab_languages, R.id.ll_speaking));
        ListView songs = profile.tab_songlist.findViewById(R.id.lv_songlist);
        UniversalListItem first = (UniversalListItem) songs.getAdapter().getItem(0);
        assertEquals("Bea Lark - Paper Boats <font color='yellow'><small><sup></sup></small></font>", first.getPrimary());
        assertEquals("English -> Russian", first.getSecondary());
        // A language the list does not know is sent and shown as none, not as the list's last one.
        assertEquals("English -> ", ((UniversalListItem) songs.getAdapter().getItem(1)).getSecondary());
    }

    /** Taps `field` on the About page, lets `enter` fill EditProfileActivity, confirms, and hands the result back. */
    private void edit(MyProfileActivity profile, int field, Consumer<EditProfileActivity> enter) throws Exception {
        profile.tab_about.findViewById(field).performClick();
        EditProfileActivity editor = opened(profile, EditProfileActivity.class);
        enter.accept(editor);
        // Some editors, such as the country list, close as soon as a row is picked, so OK is
        // pressed only if the editor is still open.
        if (!editor.isFinishing()) editor.findViewById(R.id.btn_ok).performClick();
        answer(profile, editor);
    }

    @Test
    public void editedAboutFieldsAreSavedOnLeavingFromAnyPage() throws Exception {
        MyProfileActivity profile = openOwnProfile();
        edit(profile, R.id.tv_nickname, e -> e.<EditText>findViewById(R.id.et_enter).setText("Sam Lee"));
        edit(profile, R.id.ll_gender, e -> e.findViewById(R.id.rb_female).performClick());
        edit(profile, R.id.ll_age, e -> e.<NumberPicker>findViewById(R.id.picker_age).setValue(1990));
        edit(profile, R.id.ll_country, e -> pick(e.findViewById(R.id.lv_countries), "Ukraine"));
        // Non-ASCII letters, &, % and + must all come back unchanged from the save and the reload.
        edit(profile, R.id.tv_preferences, e -> e.<EditText>findViewById(R.id.et_enter).setText("фолк & jazz"));
        edit(profile, R.id.tv_free, e -> e.<EditText>findViewById(R.id.et_enter).setText("Привет from Reykjavík, 100% + more"));
        // Leaving from the Song list page: once the pager has scrolled there, the About page is no longer attached.
        profile.<TabHost>findViewById(R.id.tabHost).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager pager = profile.findViewById(R.id.view_pager);
        pager.computeScroll(); // the frames that draw the pager's scroll to its end
        pager.computeScroll();
        // A null parent shows the About page is detached, so the save cannot rely on its views
        // being attached.
        assertNull(profile.tab_about.getParent());
        profile.onBackPressed();

        profile = reopen();
        // The new nickname shows on Joint as well as on the profile.
        assertEquals("Sam Lee", text(JointActivity.tab_buddies, R.id.tv_nickname));
        assertEquals("Sam Lee", text(profile.tab_about, R.id.tv_nickname));
        assertEquals(profile.getString(R.string.female), text(profile.tab_about, R.id.tv_gender));
        // The age is the current year minus the year of birth picked.
        assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - 1990), text(profile.tab_about, R.id.tv_age));
        assertEquals("Ukraine", text(profile.tab_about, R.id.tv_country));
        assertEquals("фолк & jazz", text(profile.tab_about, R.id.tv_preferences));
        assertEquals("Привет from Reykjavík, 100% + more", text(profile.tab_about, R.id.tv_free));
    }

    /** Adds a language through AddLanguageActivity, and for a learnt one its level through ChooseLevelActivity. */
    private void addLanguage(MyProfileActivity profile, int button, String name, int level) throws Exception {
        profile.tab_languages.findViewById(button).performClick();
        AddLanguageActivity add = opened(profile, AddLanguageActivity.class);
        pick(add.findViewById(R.id.lv_languages), name);
        // A level of 0 marks a spoken language, which has no level screen.
        if (level != 0) {
            ChooseLevelActivity choose = opened(add, ChooseLevelActivity.class);
            choose.findViewById(level).performClick();
            choose.findViewById(R.id.btn_ok).performClick();
            answer(add, choose);
        }
        answer(profile, add);
    }

    @Test
    public void languagesAddedChangedAndDeletedAreSavedOnLeaving() throws Exception {
        MyProfileActivity profile = openOwnProfile();
        addLanguage(profile, R.id.btn_add_speaking, "German", 0);
        addLanguage(profile, R.id.btn_add_speaking, "Spanish", 0);
        addLanguage(profile, R.id.btn_add_learning, "French", R.id.rb_intermediate);
        addLanguage(profile, R.id.btn_add_learning, "German", R.id.rb_beginner);
        // German is already a spoken language, so adding it as learnt is refused with this toast.
        assertEquals(profile.getString(R.string.language_has_been_already), ShadowToast.getTextOfLatestToast());
        ViewGroup learning = profile.tab_languages.findViewById(R.id.ll_learning);
        // Learning row 0 is French; its level goes from intermediate to advanced.
        learning.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        ChooseLevelActivity level = opened(profile, ChooseLevelActivity.class);
        level.findViewById(R.id.rb_advanced).performClick();
        level.findViewById(R.id.btn_ok).performClick();
        answer(profile, level);
        ViewGroup speaking = profile.tab_languages.findViewById(R.id.ll_speaking);
        // Speaking row 1 is Spanish, which is deleted.
        speaking.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        profile.onBackPressed();

        profile = reopen();
        assertEquals(Arrays.asList("German"), rows(profile.tab_languages, R.id.ll_speaking));
        assertEquals(Arrays.asList("French (Advanced)"), rows(profile.tab_languages, R.id.ll_learning));
    }

    /** Taps the own avatar and picks the given row of EditAvatarActivity. */
    private EditAvatarActivity editAvatar(MyProfileActivity profile, int row) throws Exception {
        profile.tab_about.findViewById(R.id.iv_avatar).performClick();
        EditAvatarActivity editor = opened(profile, EditAvatarActivity.class);
        // The editor's rows, as these tests use them: 0 the camera, 1 the gallery, 2 a picker.
        editor.<ListView>findViewById(R.id.list_add).performItemClick(null, row, 0);
        return editor;
    }

    /** CropPhotoActivity keeps the square where it starts; then the avatar goes back to the profile and is uploaded. */
    private byte[] cropAndUpload(MyProfileActivity profile, EditAvatarActivity editor) throws Exception {
        CropPhotoActivity crop = opened(editor, CropPhotoActivity.class);
        // Delivers the window focus a shown screen would get, before Save is pressed.
        controllers.get(crop).windowFocusChanged(true);
        crop.findViewById(R.id.btn_save).performClick();
        answer(editor, crop);
        return shown(profile, editor);
    }

    /** EditAvatarActivity's result reaches the profile, which shows the new avatar (160 px) and caches what it uploads. */
    private byte[] shown(MyProfileActivity profile, EditAvatarActivity editor) throws Exception {
        answer(profile, editor);
        ImageView avatar = profile.tab_about.findViewById(R.id.iv_avatar);
        // The shown avatar is 160 px wide, whatever the source image's size.
        assertEquals(160, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        return Files.readAllBytes(cachedAvatar(profile).toPath());
    }

    private static File cachedAvatar(Activity profile) {
        // The large avatar is cached as avatars/ plus the user's id plus "l".
        return new File(profile.getCacheDir(), "avatars/" + JointActivity.me.getId() + "l");
    }

    /** A photo that the camera takes or that the picker finds on the device. */
    private static void image(File file, int width, int height, int rgb) throws Exception {
        // Fills every pixel with one colour and writes a PNG with the host JVM's ImageIO.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        }
        ImageIO.write(image, "png", file);
    }

    @Test
    public void avatarFromCameraGalleryOrPickerIsUploadedAndShown() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, DOCUMENTS);
        MyProfileActivity profile = openOwnProfile();
        EditAvatarActivity editor = editAvatar(profile, 0);
        Intent camera = started();
        // The camera intent names the output file; the test writes a 300×600 image there as the
        // photo taken.
        image(new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()), 300, 600, 0x3366cc);
        // The camera's result carries no data; the editor goes on from the file it named.
        answer(editor, camera, Activity.RESULT_OK, null);
        byte[] fromCamera = cropAndUpload(profile, editor);

        editor = editAvatar(profile, 1);
        // A gallery image needs no crop.
        GalleryActivity gallery = opened(editor, GalleryActivity.class);
        gallery.<GridView>findViewById(R.id.gridview).performItemClick(null, 0, 0);
        answer(editor, gallery);
        byte[] fromGallery = shown(profile, editor);
        assertFalse(Arrays.equals(fromCamera, fromGallery));

        image(photo(), 400, 800, 0xffffff);
        editor = editAvatar(profile, 2);
        answer(editor, started(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        byte[] fromPicker = cropAndUpload(profile, editor);
        assertFalse(Arrays.equals(fromCamera, fromPicker));

        // An image picked from a provider with no file path: the editor closes and the avatar stays.
        editor = editAvatar(profile, 2);
        answer(editor, started(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + DOCUMENTS + "/document/image%3A7")));
        answer(profile, editor);
        // The cached avatar still holds the picker's upload.
        assertArrayEquals(fromPicker, Files.readAllBytes(cachedAvatar(profile).toPath()));

        // The next load of the profile fetches the last upload from the server.
        profile.onBackPressed();
        // Deleting the cache makes the reload fetch the avatar from the server.
        cachedAvatar(profile).delete();
        profile = reopen();
        File cached = cachedAvatar(profile);
        AppTestSupport.waitFor(() -> cached.length() == fromPicker.length);
        assertArrayEquals(fromPicker, Files.readAllBytes(cached.toPath()));
    }
}

/*
 * Robolectric tests of the word screens: the word list with its tabs, sorting, search and actions,
 * playing the line a word comes from, editing and adding words and phrases, and the dictionary
 * lookups. Before each test the device is reset, the start screen is launched, the demo MP3 is
 * given a length of 170000 ms, and a new MediaPlayer goes into the word list's static player.
 * Every later screen is built from the intent the previous screen started, found through
 * started(). Results are handed back with receiveResult(). Several helpers idle or poll, because
 * the lists and lookups fill in later, not within the click.
 */
package com.talmevan.musicenglish.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talmevan.musicenglish.AppTestRunner;
import com.talmevan.musicenglish.AppTestSupport;
import com.talmevan.musicenglish.adapters.AbcArrayAdapter;
import com.talmevan.musicenglish.adapters.DBAdapter;
import com.talmevan.musicenglish.adapters.SamplePageAdapter;
import com.talmevan.musicenglish.asynctasks.Authorization;
import com.talmevan.musicenglish.helpers.GetSome;
import com.talmevan.musicenglish.helpers.UniversalListItem;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Words: the word list, listening to a word in its song, adding and editing words, the dictionary. */
@RunWith(AppTestRunner.class)
@Config(shadows = {WordsTest.RealTabHost.class, WordsTest.RealTabSpec.class})
public class WordsTest {
    /** Robolectric's own TabHost keeps tabs in a list and draws no indicators; the screens here read the real ones. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Like RealTabHost, this shadow declares no methods, so TabSpec calls reach the framework code
    // and the indicators that tab() reads are real views.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // The demo song's file name, without its extension, in the root folder. It also appears in the
    // karaoke prompt.
    private static final String SONG = "Rob Johnson - Ain't Doin' Nothin'";
    private StartActivity start;
    private DBAdapter db;
    // Set by lineDialog(). It is kept so a test can pause and resume the line screen.
    private ActivityController<TranslateActivity> lineScreen;

    @Before
    public void firstStart() throws Exception {
        AppTestSupport.freshDevice(AppTestSupport.EMAIL);
        // Each test gets a new player in AbcArrayAdapter's static field, so a player left stopped
        // or released by an earlier test is not reused.
        AppTestSupport.setStatic(AbcArrayAdapter.class, "mediaPlayer", new MediaPlayer());
        // A static flag, so it is set back before each test. The translation-switch check depends
        // on starting with translations shown.
        AbcActivity_v2.showTranslation = true;
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Media info is registered for the demo file's exact path, so the player can open it with
        // a length of 170000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GetSome.getRootDirectory() + "/" + SONG + ".mp3"), new ShadowMediaPlayer.MediaInfo(170000, 0));
        db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void wordListTabsSortSearchShowHideMarkAndDelete() throws Exception {
        db.insertWord(2, "miles", "мили", "miles");
        db.insertWord(5, "more", "", "more");
        db.insertWord(6, "love", "любить", "love");
        AbcActivity_v2 abc = openWordList(3);
        // Each tab label carries its word count, so moving or deleting a word shows up in the
        // labels.
        assertEquals(Arrays.asList("New (3)", "Learned (0)", "All (3)"), Arrays.asList(tab(abc, 0), tab(abc, 1), tab(abc, 2)));
        ListView fresh = page(abc, 0);
        assertEquals("love more miles", words(fresh));
        abc.findViewById(R.id.radio2).performClick();
        // radio2 gives the reverse of the default order, and radio1 restores it. radio3 keeps all
        // 3 words.
        assertEquals("miles more love", words(fresh));
        abc.findViewById(R.id.radio3).performClick();
        assertEquals(3, fresh.getAdapter().getCount());
        abc.findViewById(R.id.radio1).performClick();
        assertEquals("love more miles", words(fresh));

        abc.findViewById(R.id.btn_switch_translation).performClick();
        assertEquals(View.GONE, row(fresh, 0).findViewById(R.id.tv_secondary).getVisibility());
        abc.findViewById(R.id.btn_switch_translation).performClick();
        assertEquals(View.VISIBLE, row(fresh, 0).findViewById(R.id.tv_secondary).getVisibility());

        // act() marks row 0, "love", and picks check on it, which moves the word to Learned and
        // updates both counts.
        act(fresh, 0, R.id.check);
        assertEquals(abc.getString(R.string.moved_to_learned), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("New (2)", "Learned (1)"), Arrays.asList(tab(abc, 0), tab(abc, 1)));
        TabHost tabs = abc.findViewById(R.id.tabHost);
        tabs.setCurrentTab(1);
        // The Learned page fills after a delay, so the test polls until its one word is there.
        AppTestSupport.waitFor(() -> page(abc, 1).getCount() == 1);
        act(page(abc, 1), 0, R.id.check);
        assertEquals(abc.getString(R.string.moved_to_new), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getLearnedWordsAmount());

        tabs.setCurrentTab(2);
        ListView all = page(abc, 2);
        AppTestSupport.waitFor(() -> all.getCount() == 3);
        SearchView search = AppTestSupport.find(abc.getWindow().getDecorView(), SearchView.class);
        // The search also matches translations. "ми" is found in "мили" but not in "любить", and
        // "more" has no translation, so only "miles" remains.
        search.setQuery("ми", false);
        AppTestSupport.waitFor(() -> all.getCount() == 1);
        assertEquals("miles", words(all));
        search.setQuery("", false);
        AppTestSupport.waitFor(() -> all.getCount() == 3);

        // Delete opens a confirmation for a result. The word goes only once RESULT_OK comes back,
        // and in the All list order row 1 is "more".
        act(all, 1, R.id.delete);
        Intent confirm = shadowOf(abc).getNextStartedActivityForResult().intent;
        assertEquals(abc.getString(R.string.are_you_sure), confirm.getStringExtra("qst"));
        shadowOf(abc).receiveResult(confirm, Activity.RESULT_OK, null);
        assertEquals("love miles", words(all));
        assertEquals(Arrays.asList("New (2)", "All (2)"), Arrays.asList(tab(abc, 0), tab(abc, 2)));
    }

    @Test
    public void listenToWordPlaysItsLineThenAsksForKaraoke() throws Exception {
        db.insertWord(2, "miles", "мили", "miles");
        AbcActivity_v2 abc = openWordList(1);
        View listen = row(page(abc, 0), 0).findViewById(R.id.btn_first);
        listen.performClick();
        // ll_context shows the word's line between the lines before and after it.
        assertEquals(View.VISIBLE, abc.findViewById(R.id.ll_context).getVisibility());
        assertEquals("You know I'd do anything for you baby", text(abc, R.id.tv_line1));
        assertEquals("I'd walk a thousand miles", text(abc, R.id.tv_line2));
        assertEquals("Go to the ends of the earth", text(abc, R.id.tv_line3));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AbcArrayAdapter.mediaPlayer.isPlaying());
        int at = AbcArrayAdapter.mediaPlayer.getCurrentPosition();
        // Playback starts at the line's stored start, about 12487 ms, plus whatever time idling
        // has added.
        assertTrue(at >= 12487 && at < 13000);
        // Moves the clock to 150 ms before 16353, the line's end. For example, at = 12500 means
        // idling 3703 ms. The player is still running there and has stopped 300 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16353 - 150 - at));
        assertTrue(AbcArrayAdapter.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(AbcArrayAdapter.mediaPlayer.isPlaying());

        MediaPlayer played = AbcArrayAdapter.mediaPlayer;
        // Clearing the karaoke times of song 1 makes the next listen release the old player, which
        // reaches END, and open a dialog asking for the karaoke instead.
        db.updateToNullKaraoke(1);
        listen.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        Intent ask = shadowOf(abc).getNextStartedActivity();
        assertEquals(OkDialogActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(abc.getString(R.string.you_should_add_the_karaoke) + " " + SONG + " " + abc.getString(R.string.first), ask.getStringExtra("message"));
    }

    @Test
    public void editSavedWordFromTheList() throws Exception {
        db.insertWord(2, "miles", "мили", "miles");
        AbcActivity_v2 abc = openWordList(1);
        // btn_second opens the word's edit dialog for a result. The dialog's result is then handed
        // to the list, which shows the changed word and translation.
        row(page(abc, 0), 0).findViewById(R.id.btn_second).performClick();
        Intent edit = shadowOf(abc).getNextStartedActivityForResult().intent;
        TranslateActivity dialog = Robolectric.buildActivity(TranslateActivity.class, edit).setup().get();
        assertEquals(abc.getString(R.string.edit_word), text(dialog, R.id.tv_label));
        assertEquals("miles", text(dialog, R.id.et_original));
        assertEquals("мили", text(dialog, R.id.et_translation));
        ((TextView) dialog.findViewById(R.id.et_original)).setText("mile");
        ((TextView) dialog.findViewById(R.id.et_translation)).setText("миля");
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(abc).receiveResult(edit, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("mile", words(page(abc, 0)));
        assertEquals("миля", text(row(page(abc, 0), 0), R.id.tv_secondary));
    }

    @Test
    public void addWordAndPhraseFromLyricLine() throws Exception {
        TranslateActivity line = lineDialog(1);
        // The view is looked up before the save, so the same view can be checked afterwards. Once
        // the word is saved it takes the colour 0xFFFFFC8B.
        TextView miles = wordView(line, "miles");
        TranslateActivity word = wordDialog(line, "miles");
        assertEquals("miles", text(word, R.id.et_original));
        ((TextView) word.findViewById(R.id.et_translation)).setText("мили");
        word.findViewById(R.id.btn_ok).performClick();
        shadowOf(line).receiveResult(shadowOf(line).getNextStartedActivityForResult().intent, shadowOf(word).getResultCode(), shadowOf(word).getResultIntent());
        assertEquals(0xFFFFFC8B, miles.getCurrentTextColor());
        // After a pause and a resume, clicking the saved word opens the dialog with type
        // "word_update", not a new-word dialog.
        lineScreen.pause().resume();
        miles.performClick();
        assertEquals("word_update", shadowOf(line).getNextStartedActivityForResult().intent.getStringExtra("type"));

        line.findViewById(R.id.btn_translate).performClick();
        ListForAbcActivity choose = Robolectric.buildActivity(ListForAbcActivity.class, started(ListForAbcActivity.class)).setup().get();
        ListView choices = choose.findViewById(R.id.lv_words);
        // Checking rows 3 and 4 builds "thousand miles " with a trailing space. The phrase dialog
        // then shows it without that space.
        row(choices, 3).findViewById(R.id.cb_word).performClick();
        row(choices, 4).findViewById(R.id.cb_word).performClick();
        assertEquals("thousand miles ", text(choose, R.id.tv_result));
        choose.findViewById(R.id.btn_ok).performClick();
        TranslateActivity phrase = Robolectric.buildActivity(TranslateActivity.class, shadowOf(line).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("thousand miles", text(phrase, R.id.et_original));
        ((TextView) phrase.findViewById(R.id.et_translation)).setText("тысяча миль");
        phrase.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(phrase).getResultCode());
        // The phrase is stored as its own word next to "miles", so the New tab lists two entries.
        assertEquals(2, db.getNewWordsAmount());
        AbcActivity_v2 abc = openWordList(2);
        assertEquals("thousand miles miles", words(page(abc, 0)));
    }

    @Test
    public void dictionaryDownloadsOnceThenLooksUpWebAndServer() throws Exception {
        TranslateActivity line = lineDialog(1);
        TranslateActivity word = wordDialog(line, "miles");
        // The first lookup fetches the EnglishRussian dictionary. Its unpacked files and indexes
        // are left in the dicts folder and the zip archive is not.
        word.findViewById(R.id.btn_translate).performClick();
        Intent first = started(DictionaryActivity.class);
        List<String> files = Arrays.asList(new File(GetSome.getDictsDirectory()).list());
        assertTrue(files.containsAll(Arrays.asList("EnglishRussian", "EnglishRussian.indexation", "EnglishRussian.idx")));
        assertFalse(files.contains("EnglishRussian.zip"));
        DictionaryActivity dictionary = dictionary(first);
        // "miles" is looked up as "mile".
        assertEquals("mile", text(dictionary.pageAdapter.getPage(0), R.id.tv_original));
        assertEquals("mile - миля", text(dictionary.pageAdapter.getPage(0), R.id.tv_translation));
        dictionary.pageAdapter.getPage(0).findViewById(R.id.btn_web_search).performClick();
        // The web page is opened with an implicit intent, which has no component. The test polls
        // until such an intent is the newest start.
        AppTestSupport.waitFor(() -> shadowOf(dictionary).peekNextStartedActivity().getComponent() == null);
        Intent web = shadowOf(dictionary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://en.wiktionary.org/wiki/miles#English", web.getDataString());
        // the server can't be reached: nothing listens where the request goes
        Intent latest = shadowOf(dictionary).peekNextStartedActivity();
        // The proxy is set on the shared parameters of Authorization, so every request made with
        // them goes to a local port. The finally block removes it again, so later requests are not
        // routed there.
        Authorization.TIMEOUT_PARAMS.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", 9));
        try {
            dictionary.pageAdapter.getPage(0).findViewById(R.id.btn_web_search).performClick();
            AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            Authorization.TIMEOUT_PARAMS.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
        // The failed request closes its progress dialog without starting any activity, so the
        // newest start is still the same intent.
        assertSame(latest, shadowOf(dictionary).peekNextStartedActivity());

        ((TextView) word.findViewById(R.id.et_original)).setText("walk gotta");
        word.findViewById(R.id.btn_translate).performClick();
        // The whole text is passed to the dictionary as one "word" extra, and each word gets its
        // own page.
        assertEquals("walk gotta", shadowOf(word).peekNextStartedActivity().getStringExtra("word"));
        DictionaryActivity two = dictionary(started(DictionaryActivity.class));
        View walk = two.pageAdapter.getPage(0), gotta = two.pageAdapter.getPage(1);
        assertEquals("walk - прогулка", text(walk, R.id.tv_translation));
        assertEquals("walk", ((TextView) ((ViewGroup) walk.findViewById(R.id.ll_translations)).getChildAt(1)).getText().toString());
        assertEquals(two.getString(R.string.no_translation), text(gotta, R.id.tv_original));
        assertEquals(View.VISIBLE, gotta.findViewById(R.id.btn_google_translate).getVisibility());
        gotta.findViewById(R.id.btn_google_translate).performClick();
        // After the server lookup, walk's page shows the combined translation with a single entry
        // in ll_translations. Gotta still has no translation.
        AppTestSupport.waitFor(() -> text(walk, R.id.tv_translation).equals("walk - ходить, прогулка"));
        assertEquals(1, ((ViewGroup) walk.findViewById(R.id.ll_translations)).getChildCount());
        assertEquals(two.getString(R.string.no_translation), text(gotta, R.id.tv_original));
    }

    @Test
    public void dictionaryStemsShortWordsAndFallsBackToServerWithoutDictionary() throws Exception {
        TranslateActivity line = lineDialog(1);
        TranslateActivity word = wordDialog(line, "miles");
        ((TextView) word.findViewById(R.id.et_original)).setText("her best red");
        word.findViewById(R.id.btn_translate).performClick();
        DictionaryActivity three = dictionary(started(DictionaryActivity.class));
        // Each of the three short words has its own page, with its translation.
        assertEquals("her - её", text(three.pageAdapter.getPage(0), R.id.tv_translation));
        assertEquals("best - лучший", text(three.pageAdapter.getPage(1), R.id.tv_translation));
        assertEquals("red - красный", text(three.pageAdapter.getPage(2), R.id.tv_translation));

        long song = db.insertSong(GetSome.getRootDirectory() + "/" + SONG + ".mp3", "Песня", "Группа", "", "Russian%English", "true");
        db.insertWord(db.insertLine(song, "Я иду одна миля за милей", "", 0), "миля", "", "миля");
        AbcActivity_v2 abc = openWordList(1);
        row(page(abc, 0), 0).findViewById(R.id.btn_second).performClick();
        TranslateActivity edit = Robolectric.buildActivity(TranslateActivity.class, shadowOf(abc).getNextStartedActivityForResult().intent).setup().get();
        edit.findViewById(R.id.btn_translate).performClick();
        Intent served = started(DictionaryActivity.class);
        // For this word the intent carries google = "true", and the page is filled from the server
        // with "миля - mile".
        assertEquals("true", served.getStringExtra("google"));
        DictionaryActivity online = dictionary(served);
        assertEquals("миля - mile", text(online.pageAdapter.getPage(0), R.id.tv_translation));
    }

    /** The latest activity start of the app (any screen), once it is one of the given class. */
    private static Intent started(Class<?> type) throws Exception {
        // The application's queue holds starts from every screen. peek leaves it untouched while
        // polling, and the intent is taken out only once the newest start has the class asked for.
        AppTestSupport.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private AbcActivity_v2 openWordList(int words) throws Exception {
        // The click on the start screen kept from setup starts the list. Its New page loads later,
        // so the helper polls until it holds `words` rows.
        start.findViewById(R.id.btn_abc).performClick();
        AbcActivity_v2 abc = Robolectric.buildActivity(AbcActivity_v2.class, started(AbcActivity_v2.class)).setup().get();
        AppTestSupport.waitFor(() -> page(abc, 0).getCount() == words);
        return abc;
    }

    /** The lyric line's translate dialog, opened from the player (StartActivity, then the line's row button). */
    private TranslateActivity lineDialog(int position) throws Exception {
        start.findViewById(R.id.btn_single).performClick();
        SingleActivity single = Robolectric.buildActivity(SingleActivity.class, started(SingleActivity.class)).setup().get();
        row(single.findViewById(R.id.list_lyrics), position).findViewById(R.id.btn_first).performClick();
        lineScreen = Robolectric.buildActivity(TranslateActivity.class, started(TranslateActivity.class)).setup();
        // Gives the screen window focus, as a shown screen would have, before the test reads its
        // word views.
        lineScreen.windowFocusChanged(true);
        return lineScreen.get();
    }

    private TranslateActivity wordDialog(TranslateActivity line, String word) {
        wordView(line, word).performClick();
        // Clicking the word starts a dialog for a result. Taking that intent out of the line
        // screen's queue lets the next for-result start be read fresh.
        return Robolectric.buildActivity(TranslateActivity.class, shadowOf(line).getNextStartedActivityForResult().intent).setup().get();
    }

    private DictionaryActivity dictionary(Intent intent) throws Exception {
        DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class, intent).setup().get();
        // Only the last page is checked. The helper waits until its tv_original has text.
        AppTestSupport.waitFor(() -> !text(dictionary.pageAdapter.getPage(dictionary.pageAdapter.getCount() - 1), R.id.tv_original).isEmpty());
        return dictionary;
    }

    private static TextView wordView(TranslateActivity line, String word) {
        // The line's words sit two levels down: rows inside ll_original, and TextViews inside each
        // row. Every child is cast to TextView, and the first exact match is returned.
        LinearLayout rows = line.findViewById(R.id.ll_original);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (((TextView) row.getChildAt(i)).getText().toString().equals(word)) return (TextView) row.getChildAt(i);
            }
        }
        throw new AssertionError(word);
    }

    private static ListView page(AbcActivity_v2 abc, int tab) {
        // Tab index 0 is New, 1 is Learned and 2 is All, as the labels show. Each page of the
        // pager's adapter is a ListView.
        return (ListView) ((SamplePageAdapter) ((ViewPager) abc.findViewById(R.id.view_pager)).getAdapter()).getPage(tab);
    }

    private static String tab(AbcActivity_v2 abc, int i) {
        // Reads the tab's real indicator view. This works only because of RealTabHost and
        // RealTabSpec.
        return text(((TabHost) abc.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(i), android.R.id.title);
    }

    /** The primary texts of a list's items, in list order. */
    private static String words(ListView list) {
        StringBuilder words = new StringBuilder();
        // Each item is cast to UniversalListItem, and the items are joined with single spaces. An
        // empty list gives "".
        for (int i = 0; i < list.getCount(); i++) words.append(i == 0 ? "" : " ").append(((UniversalListItem) list.getItemAtPosition(i)).getPrimary());
        return words.toString();
    }

    /** Marks one row as a long press does (the multi-choice action mode starts) and picks an action of that mode. */
    private static void act(ListView list, int position, int action) {
        // In the list's multi-choice mode, checking a row starts the action mode. The mode is then
        // read from ListView's private field, and the menu action is run as if it had been tapped.
        list.setItemChecked(position, true);
        ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(action, 0);
    }

    private static View row(ListView list, int position) {
        // Idles first so the list is laid out. getChildAt only covers attached rows, so a position
        // outside the visible range gives null.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window from its decor view, not only the content view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

/*
 * Drives the single-song player screen under Robolectric. Each test goes from the start screen to
 * the player, then checks playback and folder stepping, karaoke highlighting, recording of line
 * timings, fine-tuning of one line, or translation. The player field is replaced whenever a test
 * moves to another song or screen. coldTea keeps the id that song returned for the second song,
 * and later assertions read its stored lines through line. Positions and highlighted lines change
 * after the action that causes them, so they are checked through AppTestSupport.waitFor.
 */
package com.talmevan.musicenglish.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talmevan.musicenglish.AppTestSupport;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Player, karaoke display and recording, fine-tuning a line, translating a line. */
public class PlayerTest extends SongsTestBase {
    private SingleActivity player;
    /**
     * Id of the Cold Tea song when a test creates it, and 0 (the long default) otherwise.
     */
    private long coldTea;

    /** Start screen, then the player (the demo song first); `lines` makes a second song in the same folder. */
    private void openPlayer(String... lines) throws Exception {
        StartActivity start = start();
        // With no lines only the demo song exists. Passing lines adds Cold Tea in the same root
        // folder, and the next button reaches it.
        if (lines.length > 0) coldTea = song(root(), "Ann Bell", "Cold Tea", lines);
        click(start, R.id.btn_single);
        player = next(start);
    }

    private ListView lyrics() {
        return (ListView) player.findViewById(R.id.list_lyrics);
    }

    private TextView rowText(int position, int id) {
        return (TextView) row(lyrics(), position).findViewById(id);
    }

    /** Presses the button of a row; returns the song time it was pressed at. */
    private int rowButton(int position) {
        // The position is read before the click, so the returned time is the moment of the tap and
        // can be compared exactly with the entries of karaokeTimeList.
        int at = player.mediaPlayer.getCurrentPosition();
        assertTrue(row(lyrics(), position).findViewById(R.id.btn_first).performClick());
        idle();
        return at;
    }

    private void seekTo(int percent) throws Exception {
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
        // The listener is called directly with fromUser true, as a user's drag would call it,
        // instead of going through setProgress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, percent, true);
        // Multiplying before dividing keeps integer precision. With the 3:00 song (180000 ms), 50
        // gives 90000 and 25 gives 45000.
        int position = DURATION * percent / 100;
        // Waits until the player has reached the target, then checks that it landed near it rather
        // than far past it.
        AppTestSupport.waitFor(() -> player.mediaPlayer.getCurrentPosition() >= position);
        assertNear(position, player.mediaPlayer.getCurrentPosition());
    }

    private String text(int id) {
        return text(player, id);
    }

    private void nextSong(int button) throws Exception {
        click(player, button);
        // The old screen is kept so that it is destroyed only after its successor has been
        // obtained.
        SingleActivity old = player;
        player = next(old);
        destroy(old);
    }

    @Test
    public void playsSeeksStepsThroughTheFolderAndResumes() throws Exception {
        // The part after | becomes the secondary (translation) text of a row. The empty middle
        // line yields no row, as the count of 2 for this song shows.
        openPlayer("Cold tea at noon|Холодный чай в полдень", "", "Warm hands|Тёплые руки");
        assertEquals("ROB JOHNSON - AIN'T DOIN' NOTHIN'", text(R.id.tv_title));
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(28, lyrics().getAdapter().getCount());
        assertEquals("3:00", text(R.id.tv_full_time));
        // Halfway through the 3:00 song the current-time label reads 1:30.
        seekTo(50);
        AppTestSupport.waitFor(() -> text(R.id.tv_current_time).equals("1:30"));

        // Alpha 85 is the dimmed previous button on the first song of the folder. The next button
        // gets the same check on the last song.
        assertEquals(85, ((ImageButton) player.findViewById(R.id.btn_previous)).getImageAlpha());
        SingleActivity first = player;
        nextSong(R.id.btn_next);
        // Leaving a song returns its media player to IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(first.mediaPlayer).getState());
        assertEquals("ANN BELL - COLD TEA", text(R.id.tv_title));
        assertEquals(2, lyrics().getAdapter().getCount());
        assertEquals("Cold tea at noon", rowText(0, R.id.tv_primary).getText().toString());
        assertEquals("Холодный чай в полдень", rowText(0, R.id.tv_secondary).getText().toString());
        assertEquals(85, ((ImageButton) player.findViewById(R.id.btn_next)).getImageAlpha());
        nextSong(R.id.btn_previous);
        assertEquals("ROB JOHNSON - AIN'T DOIN' NOTHIN'", text(R.id.tv_title));
        nextSong(R.id.btn_next);

        // Cold Tea is left at 25% (45000 ms), so reopening from the start screen must bring back
        // both this song and this position.
        seekTo(25);
        player.onBackPressed();
        StartActivity start = next(player);
        destroy(player);
        click(start, R.id.btn_single);
        player = next(start);
        assertEquals("ANN BELL - COLD TEA", text(R.id.tv_title));
        assertNear(45000, player.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void karaokeHighlightsThePlayingLineAndTapSeeksToIt() throws Exception {
        openPlayer();
        assertTrue(player.karaokeIsOn);
        assertEquals(player.getString(R.string.karaoke_is_on), ShadowToast.getTextOfLatestToast());
        // After playing into the demo, the second row (index 1) is the one playing.
        play(14000);
        AppTestSupport.waitFor(() -> player.karaokeLinePlaying == 1);
        // 0xffffBB33 is the highlight colour, and white is the colour of rows that are not
        // playing.
        assertEquals(0xffffBB33, rowText(1, R.id.tv_primary).getCurrentTextColor());
        assertEquals(Color.WHITE, rowText(0, R.id.tv_primary).getCurrentTextColor());

        // With karaoke on, tapping a row seeks to that line, about 25403 ms for row 5, and moves
        // the highlight there.
        assertTrue(row(lyrics(), 5).performClick());
        AppTestSupport.waitFor(() -> player.karaokeLinePlaying == 5);
        assertNear(25403, player.mediaPlayer.getCurrentPosition());
        assertEquals(0xffffBB33, rowText(5, R.id.tv_primary).getCurrentTextColor());

        click(player, R.id.btn_switch_karaoke);
        assertEquals(player.getString(R.string.karaoke_is_off), ShadowToast.getTextOfLatestToast());
        // Switching karaoke off turns the highlighted row back to white.
        assertEquals(Color.WHITE, rowText(5, R.id.tv_primary).getCurrentTextColor());
        click(player, R.id.btn_switch_karaoke);
        // After switching karaoke on again, there is one stored time per lyric row.
        assertEquals(lyrics().getAdapter().getCount(), player.karaokeTimeList.size());
    }

    @Test
    public void recordsMarksUndoesClearsAndSavesTimings() throws Exception {
        openPlayer("", "Cold tea at noon", "Warm hands", "Slow train");
        nextSong(R.id.btn_next);
        assertFalse(player.karaokeIsOn);
        click(player, R.id.btn_switch_karaoke);
        assertEquals(View.VISIBLE, player.findViewById(R.id.ll_karaoke_panel).getVisibility());
        View undo = player.findViewById(R.id.btn_undo);
        // Undo stays disabled while nothing has been recorded.
        assertFalse(undo.isEnabled());
        play(4000);
        int first = rowButton(0);
        play(3000);
        assertEquals(Arrays.asList(first, rowButton(1)), player.karaokeTimeList);
        click(player, R.id.btn_undo);
        assertEquals(Arrays.asList(first), player.karaokeTimeList);
        // Marking row 1 at position 0 comes earlier than the mark already stored. It is refused
        // with the back_to_the_future toast.
        seekTo(0);
        rowButton(1);
        assertEquals(player.getString(R.string.back_to_the_future), ShadowToast.getTextOfLatestToast());

        // Clearing asks for confirmation first. After OK, the list is empty and undo is disabled
        // again.
        click(player, R.id.btn_clear);
        DeleteActivity dialog = next(player);
        assertEquals(player.getString(R.string.do_you_really_want_to_clear), ((TextView) dialog.findViewById(R.id.tv_question)).getText().toString());
        click(dialog, R.id.btn_ok);
        back(player, dialog);
        assertTrue(player.karaokeTimeList.isEmpty());
        assertFalse(undo.isEnabled());

        int[] marks = new int[4];
        for (int i = 0; i < 3; i++) {
            play(2000);
            marks[i + 1] = rowButton(i);
        }
        // Marking the last row starts a new player, and that player has karaoke on.
        SingleActivity again = next(player);
        for (int i = 0; i < 3; i++) {
            assertEquals(marks[i] + "-" + marks[i + 1], line(coldTea, i + 1)[2] + "-" + line(coldTea, i + 1)[3]);
        }
        assertTrue(again.karaokeIsOn);
    }

    @Test
    public void recordingToTheSongsEndKeepsTheJointPlayer() throws Exception {
        start();
        coldTea = song(root(), "Ann Bell", "Cold Tea", "Cold tea at noon", "Warm hands");
        // as the offer chat opens an accepted offer's song
        player = open(SingleActivity.class, new Intent().putExtra("id", Long.toString(coldTea))
                .putExtra("joint", "true").putExtra("idoffer", "7").putExtra("host", "false"));
        // Records the first line, then sets the seek bar to 100 so that the song reaches its end
        // during recording.
        click(player, R.id.btn_switch_karaoke);
        play(2000);
        rowButton(0);
        ((SeekBar) player.findViewById(R.id.seekBar)).setProgress(100);
        // The player started after the end must keep the joint extra and show the joint title.
        SingleActivity again = next(player);
        assertEquals("true", again.getIntent().getStringExtra("joint"));
        assertEquals(player.getString(R.string.joint), again.getTitle().toString());
    }

    @Test
    public void fineTunesOneLine() throws Exception {
        // Fields are text|translation|time. The 2000 and 4000 given here are the two points tuned
        // for row 1. After the drags they become 750 and 6500: a half-range move gives +2500 and a
        // quarter back gives -1250.
        openPlayer("Cold tea at noon||2000", "Warm hands||4000", "Slow train");
        nextSong(R.id.btn_next);
        click(player, R.id.btn_switch_karaoke);
        rowButton(1);
        EditKaraokeActivity edit = next(player);
        assertEquals("Warm hands", ((TextView) edit.findViewById(R.id.tv_string2)).getText().toString());
        assertEquals("Slow train", ((TextView) edit.findViewById(R.id.tv_string3)).getText().toString());
        // Drag scale: 40 dp converted to pixels with the screen density.
        float range = 40 * edit.getResources().getDisplayMetrics().density;
        drag(edit.findViewById(R.id.iv_controler2), range / 2);
        drag(edit.findViewById(R.id.iv_controler1), -range / 4);
        // The second point, 4000 plus half the range (2500), shows as 0:06.50.
        assertEquals("0:06.50", ((TextView) edit.findViewById(R.id.tv_timepoint2)).getText().toString());
        click(edit, R.id.btn_ok);
        back(player, edit);
        assertEquals(Arrays.asList(750, 6500), player.karaokeTimeList);
        click(player, R.id.btn_switch_karaoke2);
        assertArrayEquals(new String[] {"Warm hands", "", "750", "6500"}, line(coldTea, 1));
    }

    /**
     * Sends a single ACTION_MOVE at the controller's horizontal centre plus dx, with no DOWN or
     * UP, and recycles the event after dispatch.
     */
    private static void drag(View controller, float dx) {
        long now = SystemClock.uptimeMillis();
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, controller.getWidth() / 2 + dx, 0, 0);
        controller.dispatchTouchEvent(move);
        move.recycle();
    }

    @Test
    public void translatesALineAndShowsOrHidesTranslations() throws Exception {
        openPlayer();
        View translations = player.findViewById(R.id.btn_switch_translation);
        // The translation toggle is disabled before any line has a translation.
        assertFalse(translations.isEnabled());
        // For the demo, the row button opens the translation screen for row 0.
        rowButton(0);
        TranslateActivity translate = next(player);
        ((TextView) translate.findViewById(R.id.et_translation)).setText("Я сделаю для тебя всё");
        click(translate, R.id.btn_ok);
        // OK saves the text and opens the screen again for the next line, position 1.
        TranslateActivity following = next(player);
        assertEquals("1", following.getIntent().getStringExtra("position"));
        click(following, R.id.btn_cancel);
        assertTrue(following.isFinishing());
        assertEquals("Я сделаю для тебя всё", line(1, 0)[1]);

        assertEquals("Я сделаю для тебя всё", rowText(0, R.id.tv_secondary).getText().toString());
        assertTrue(translations.isEnabled());
        // Once enabled, the toggle is drawn at full alpha 255 instead of the dimmed 85.
        assertEquals(255, ((ImageButton) translations).getImageAlpha());
        click(player, R.id.btn_switch_translation);
        assertEquals(player.getString(R.string.translation_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, rowText(0, R.id.tv_secondary).getVisibility());
        click(player, R.id.btn_switch_translation);
        assertEquals(View.VISIBLE, rowText(0, R.id.tv_secondary).getVisibility());
    }
}

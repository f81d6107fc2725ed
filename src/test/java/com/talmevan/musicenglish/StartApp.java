/*
 * Launches the start activity on a fresh device with a test account and prints its title. It then
 * walks the visible view tree: text views are printed with their resource name and text, other
 * named leaf views by name only, and each level is indented two more spaces.
 */
package com.talmevan.musicenglish;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmevan.musicenglish.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Starts the app in its host (StartActivity under Robolectric) and prints what the start screen shows. See README. */
@RunWith(AppTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppTestSupport.freshDevice(AppTestSupport.EMAIL);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Idling the main looper runs work posted during setup, so the printed tree shows the
        // screen after that work.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ") ==");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree, since its children are never visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id have View.NO_ID, which is negative, so the > 0 check gives them an
        // empty name instead of a failed resource lookup.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": " + ((TextView) view).getText());
        } else if (!name.isEmpty() && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}

package com.talmevan.musicenglish;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.talmevan.musicenglish.activities.StartActivity;
import com.talmevan.musicenglish.adapters.DBAdapter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

/** The host's part for the tests: a fresh first start, a Google account on the device, and waiting for background tasks. */
public final class AppTestSupport {
    public static final String EMAIL = "tester@example.com";

    private AppTestSupport() {
    }

    public static void freshDevice(String email) throws Exception {
        setStatic(StartActivity.class, "justStarted", true);
        setStatic(DBAdapter.class, "dbAdapter", null);
        if (email != null) {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
        }
    }

    /** The device's Google account becomes this one alone. */
    public static void account(String email) {
        ShadowAccountManager accounts = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
        accounts.removeAllAccounts();
        accounts.addAccount(new Account(email, "com.google"));
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The first view of the given class in the tree under `view`, depth first. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until the condition holds (background tasks finish on their own threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}

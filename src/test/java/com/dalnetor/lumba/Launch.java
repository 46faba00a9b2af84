package com.dalnetor.lumba;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the phone's part for one player. It starts the activity named by the system
 * property "activity" (default Audioplayer_1588837093_3afd6ae740), runs each service the app starts
 * as Android would, and prints the track titles that its grid shows. Not part of the test run:
 * mvn -q test -Dtest=Launch -Dactivity=Audioplayer_1588837093_3afd6ae740
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "Audioplayer_1588837093_3afd6ae740");
        Class<? extends Activity> player = Class.forName("com.dalnetor.lumba." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(player).setup().get();
        AndroidHost host = new AndroidHost();
        RecyclerView grid = find(activity.getWindow().getDecorView());
        host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0);
        System.out.println(activity.getTitle() + " (" + name + ")");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + text(grid.getChildAt(i)));
        }
    }

    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text.length() > 0 ? " " : "").append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}

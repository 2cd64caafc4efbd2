package com.pelravo.js_view_app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The README's start command: starts the program in Robolectric with the discovery and core
 * stand-ins, waits for the main page and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShowMainScreen {
    @Test
    public void show() throws Exception {
        MainPageTest.startServer();
        try {
            Activity a = MainPageTest.start(new android.content.Intent());
            MainPageTest.await(() -> MainPageTest.loaded(a));
            System.out.println("Main screen of " + a.getClass().getName() + ":");
            print(a.getWindow().getDecorView(), "");
        } finally {
            MainPageTest.stopServer();
        }
    }

    static void print(View v, String indent) {
        String id = v.getId() > 0 ? "@" + v.getResources().getResourceEntryName(v.getId()) + " " : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String shown = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + id + v.getClass().getName() + text + shown);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}

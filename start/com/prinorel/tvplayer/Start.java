/*
 * The app's start under Robolectric, its host here: opens the real MainActivity on a TV-sized
 * screen, runs the steps given in -Dsteps (separated by ";"), and after each one prints the texts
 * shown and saves a PNG of the screen under target/screens. Steps:
 *   click TEXT      clicks the view (or dialog button or list entry) showing TEXT
 *   type N TEXT     types TEXT into the Nth input field on screen, counted from 0
 *   key NAME        presses a key, for example MEDIA_PLAY_PAUSE or CHANNEL_UP
 *   back            presses Back
 *   wait SECONDS    lets the app run
 *   restart         closes the app and opens it again
 * Run: mvn -q test -Dtest=Start -Dsteps="click Connect with Xtream Codes; ..."
 */
package com.prinorel.tvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static ActivityController<MainActivity> controller;

    @Test public void start() throws Exception {
        keystore.AndroidKeyStoreProvider.install(); open(); int n = 0; show(n++, "start");
        for (String step : System.getProperty("steps", "").split(";")) { step = step.trim(); if (step.isEmpty()) continue; run(step); show(n++, step); }
        controller.pause().stop().destroy();
    }

    static MainActivity open() { controller = Robolectric.buildActivity(MainActivity.class).setup(); settle(1000); return controller.get(); }
    static MainActivity activity() { return controller.get(); }

    static void run(String step) {
        String[] words = step.split(" ", 2); String arg = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "click": click(arg); break;
            case "type": { String[] p = arg.split(" ", 2); List<View> fields = new ArrayList<>(); for (View v : views()) if (v instanceof EditText) fields.add(v); ((EditText) fields.get(Integer.parseInt(p[0]))).setText(p.length > 1 ? p[1] : ""); break; }
            case "key": { int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg); activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)); break; }
            case "back": activity().onBackPressed(); break;
            case "wait": settle((long) (Double.parseDouble(arg) * 1000)); return;
            case "restart": controller.pause().stop().destroy(); open(); return;
            default: throw new IllegalArgumentException("Unknown step: " + step);
        }
        settle(600);
    }

    /** Lets background work finish while the main looper's clock moves with real time. */
    static void settle(long ms) { for (long t = 0; t < ms; t += 50) { try { Thread.sleep(50); } catch (InterruptedException e) { return; } shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); } }

    /** The open dialog's views when one shows, otherwise the activity's. */
    static View screen() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() ? d.getWindow().getDecorView() : activity().getWindow().getDecorView(); }
    static List<View> views() { List<View> out = new ArrayList<>(); collect(screen(), out); return out; }
    static void collect(View v, List<View> out) { if (v.getVisibility() != View.VISIBLE) return; out.add(v); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out); }
    static List<String> texts() { List<String> out = new ArrayList<>(); for (View v : views()) if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().replace('\n', ' ')); return out; }

    static void click(String text) {
        for (View v : views()) {
            CharSequence shown = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            if (shown == null || !text.equals(shown.toString().trim())) continue;
            View target = v; while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AbsListView)) target = (View) target.getParent();
            if (target.getParent() instanceof AbsListView) { AbsListView list = (AbsListView) target.getParent(); int at = list.getPositionForView(target); list.performItemClick(target, at, list.getItemIdAtPosition(at)); }
            else target.performClick();
            return;
        }
        throw new AssertionError("Nothing shows \"" + text + "\" in " + texts());
    }

    static void show(int n, String step) throws Exception {
        System.out.println("== " + n + ": " + step + "\n" + String.join(" | ", texts()));
        View root = screen(); if (root.getWidth() <= 0) return; Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888); root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens"); dir.mkdirs(); try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.png", n)))) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}

package com.dradetor.mobile.hospital.ymhospital;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: typing through the app's input dialog, reading dialogs and screens. */
public class Ui {
    /** Taps a field button and types text into the input dialog it opens, then confirms. */
    public static void type(View field, String text) {
        field.performClick();
        // Runs the click's posted work so the input dialog exists before it is fetched as the
        // latest dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirm handler finish before the caller reads the screen.
        ShadowLooper.idleMainLooper();
    }

    /** Types ID and birth year, month and day into the form fields tagged 1001-1004 under base. */
    public static void typePerson(View base, String... values) {
        // Fills tags 1001 upward in order: ID, year, month, day. Fewer values leave the later
        // fields untouched.
        for (int i = 0; i < values.length; i++)
            type(base.findViewWithTag(String.valueOf(1001 + i)), values[i]);
    }

    /** Types text into the input dialog that is showing, then confirms. */
    public static void answer(String text) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Picks the item of the showing list dialog that reads text. */
    public static void pick(String text) {
        AlertDialog dialog = dialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                org.robolectric.Shadows.shadowOf(dialog).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing item fails the test instead of silently picking nothing.
        throw new AssertionError("no item " + text);
    }

    public static AlertDialog dialog() {
        // Idles first so that a dialog opened by the previous click is the latest one.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        TextView tv = dialog.findViewById(android.R.id.message);
        // Gives "" for dialogs without a message view, such as list dialogs, instead of null.
        return tv == null ? "" : tv.getText().toString();
    }

    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of all visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible view hides its whole subtree, so its children are never collected.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Lays the decor view out at a fixed 720x1280 before drawing, so the bitmap matches the
        // view size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ if it is absent. PNG ignores the quality value of 100.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

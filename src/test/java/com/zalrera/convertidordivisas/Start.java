package com.zalrera.convertidordivisas;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: launches MainActivity as the launcher does, with Robolectric as the host.
 * mvn -q test -Dtest=Start [-Damount=10 -Dfrom=USD -Dto=EUR] converts when an amount is given,
 * prints the result label and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Types the amount, picks both codes and presses Convertir, as a user does. */
    static void press(MainActivity activity, String amount, String from, String to) {
        List<String> codes = Arrays.asList(activity.getResources().getStringArray(R.array.ratesArray));
        ((EditText) activity.findViewById(R.id.cantidadText)).setText(amount);
        ((Spinner) activity.findViewById(R.id.spinnerOrigen)).setSelection(codes.indexOf(from));
        ((Spinner) activity.findViewById(R.id.spinnerFinal)).setSelection(codes.indexOf(to));
        activity.findViewById(R.id.convertbutton).performClick();
    }

    /** Runs the main looper until the conversion's progress dialog is gone. */
    static void awaitResult() throws InterruptedException {
        while (ShadowDialog.getLatestDialog().isShowing()) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (System.getProperty("amount") != null) {
            press(activity, System.getProperty("amount"), System.getProperty("from"), System.getProperty("to"));
            awaitResult();
        }
        System.out.println(((TextView) activity.findViewById(R.id.cantidadfinalLabel)).getText());
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

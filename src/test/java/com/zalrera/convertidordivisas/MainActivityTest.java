/*
 * Robolectric tests drive MainActivity as a user would, through Start.press and Start.awaitResult,
 * against one local ConverterServer shared by the whole class. Before each test a fresh activity
 * is built, and the converter.url system property is pointed at that server. Results are read back
 * from the cantidadfinalLabel text view.
 */
package com.zalrera.convertidordivisas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ConverterServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static HttpServer converter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private List<String> codes;

    @BeforeClass
    public static void startConverter() throws Exception {
        // Port 0 lets the system pick a free port, which launch reads back from the server's
        // address.
        converter = ConverterServer.start(0);
    }

    @Before
    public void launch() {
        // The property is reset before every launch, so a test that redirects it cannot affect
        // later tests.
        pointAtConverter(converter.getAddress().getPort());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        codes = Arrays.asList(activity.getResources().getStringArray(R.array.ratesArray));
    }

    private static void pointAtConverter(int port) {
        System.setProperty("converter.url", "http://127.0.0.1:" + port + "/finance/converter");
    }

    private String convert(String amount, String from, String to) throws Exception {
        Start.press(activity, amount, from, to);
        Start.awaitResult();
        return ((TextView) activity.findViewById(R.id.cantidadfinalLabel)).getText().toString();
    }

    @Test
    public void mainScreenFillsBothSpinnersWithNamedFlaggedRows() {
        for (int id : new int[] {R.id.spinnerOrigen, R.id.spinnerFinal}) {
            Spinner spinner = activity.findViewById(id);
            assertEquals(codes.size(), spinner.getAdapter().getCount());
            for (int i = 0; i < codes.size(); i++) {
                assertEquals(codes.get(i), spinner.getAdapter().getItem(i));
            }
            // Drop-down rows carry a name and a visible flag, while the closed view at position 0
            // is the prompt row with its flag hidden.
            View euro = spinner.getAdapter().getDropDownView(codes.indexOf("EUR"), null, spinner);
            assertEquals("Euro", ((TextView) euro.findViewById(R.id.rateName)).getText().toString());
            ImageView flag = euro.findViewById(R.id.rateFlag);
            assertEquals(View.VISIBLE, flag.getVisibility());
            assertEquals(R.drawable.eur, shadowOf(flag.getDrawable()).getCreatedFromResId());
            View prompt = spinner.getAdapter().getView(0, null, spinner);
            assertEquals("Seleccione un tipo de moneda.", ((TextView) prompt.findViewById(R.id.rateName)).getText().toString());
            assertEquals(View.GONE, prompt.findViewById(R.id.rateFlag).getVisibility());
        }
    }

    @Test
    public void convertsAmountTimesTheConverterRatio() throws Exception {
        // The server multiplies the amount by the rate of the target code over the rate of the
        // source code: 10 × 0.875 / 1.0 = 8.75 for EUR, and 10 × 150 / 0.75 = 2000.0 for JPY.
        assertEquals("8.75EUR", convert("10", "USD", "EUR"));
        assertEquals("2000.0JPY", convert("10", "GBP", "JPY"));
    }

    @Test
    public void errorsLeaveTheLabelOrFallBackToRatioOne() throws Exception {
        assertEquals("8.75EUR", convert("10", "USD", "EUR"));
        // An empty amount, the prompt row (position 0) as source, and "." as amount each leave the
        // previous label unchanged.
        assertEquals("8.75EUR", convert("", "GBP", "JPY"));
        assertEquals("8.75EUR", convert("10", codes.get(0), "JPY"));
        assertEquals("8.75EUR", convert(".", "USD", "JPY"));
        // The socket is closed before the conversion, so nothing listens on that port and the
        // request fails; the label then shows 10 × 1 = 10.0.
        try (ServerSocket closed = new ServerSocket(0)) {
            pointAtConverter(closed.getLocalPort());
        }
        assertEquals("10.0MXN", convert("10", "USD", "MXN"));
    }

    @Test
    public void rotatingWhileConvertingLeavesTheOldScreenAlone() throws Exception {
        assertEquals("8.75EUR", convert("10", "USD", "EUR"));
        Start.press(activity, "10", "USD", "JPY");
        MainActivity rotated = activity;
        controller.recreate();
        // The serial executor runs tasks in order, so waiting on this empty task waits out any
        // conversion queued on it before. Idling the main looper then delivers that conversion's
        // result.
        FutureTask<Void> afterTask = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(afterTask);
        afterTask.get();
        shadowOf(getMainLooper()).idle();
        assertEquals("8.75EUR", ((TextView) rotated.findViewById(R.id.cantidadfinalLabel)).getText().toString());
    }

    @Test
    public void xmlHandlerKeepsTheTextOfTheLastElementClosed() throws Exception {
        // ManejadorXML is an inner class, so it needs an enclosing activity instance.
        MainActivity.ManejadorXML handler = activity.new ManejadorXML();
        SAXParserFactory.newInstance().newSAXParser().parse(
                new ByteArrayInputStream("<r><from>1</from><rate>0.875</rate></r>".getBytes("UTF-8")), handler);
        // The expected value is the text of the rate element, not the text of the from element.
        assertEquals("0.875", handler.getRatioCurrency());
    }
}

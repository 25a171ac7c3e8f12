/*
 * Converts a typed amount between two currencies picked from spinners, using a rate fetched over
 * the network. onCreate loads the currency codes from a string array, resolves a flag drawable for
 * each code, and gives both spinners an adapter that shows each code's flag and localized name. A
 * tap on the convert button starts CalcularRatio, which shows a modal dialog, downloads the
 * converter page and pulls the rate out with a regex, then calls setRatio on the UI thread. The
 * running task is kept in calcularRatio so that onDestroy and onCancelled can tell the current
 * task from an older one. The static instance, set in the constructor, backs getContext and
 * getDrawable.
 */
package com.zalrera.convertidordivisas;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MainActivity extends AppCompatActivity {
    /**
     * Set by the constructor to the most recently created activity and read by the static
     * getContext.
     */
    private static MainActivity instance;
    private Spinner spinnerOrigin, spinnerEnd;
    private Button btnConvert;
    private EditText cantidad;
    private TextView resultado;
    private double ratio;
    private CalcularRatio calcularRatio;

    /**
     * Parallel to flagsIds: index i of both arrays describes the same currency, and the adapter
     * reads both by spinner position.
     */
    String[] ratesCodes = {};
    Integer[] flagsIds = {};

    /**
     * Stores the ratio and, when an amount is typed, shows amount times ratio followed by the
     * target code, e.g. 10 and 0.9 give "9.0EUR". An empty amount, or one that is not a number
     * such as ".", leaves the label as it was.
     */
    public void setRatio(double ratio) {
        this.ratio = ratio;
        String cantidad= this.cantidad.getText().toString();
        if(!cantidad.equals("")){
            try {
                double cantidadDouble=Double.parseDouble(cantidad);
                double result =cantidadDouble * ratio;
                resultado.setText(result + spinnerEnd.getSelectedItem().toString());
            } catch (NumberFormatException e) {
                // Not a number, e.g. ".": the label stays as it was.
            }
        }
    }


    public MainActivity() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Turns a code such as "USD" into "drawable/usd" and looks it up in this package;
     * getIdentifier returns 0 when no such drawable exists.
     */
    public static int getDrawable(String name) {
        Context context = getContext();
        return context.getResources().getIdentifier(
                "drawable/" + name.toLowerCase(),
                null,
                context.getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ratesCodes = getResources().getStringArray(R.array.ratesArray);//cargo arrayString
        flagsIds = new Integer[ratesCodes.length]; //relleno arrayinteger
        for (int x = 0; x < ratesCodes.length; x++) {
            flagsIds[x] = getDrawable(ratesCodes[x]);
        }
        // Looks up the spinners, which must happen before setAdapter, or spinnerOrigin would still
        // be null.
        addListenerOnButton();
        addListenerOnSpinnerItemSelection();
        spinnerOrigin.setAdapter(new MyAdapter(MainActivity.this, R.layout.celdaspinner, ratesCodes));
        spinnerEnd.setAdapter(new MyAdapter(MainActivity.this, R.layout.celdaspinner, ratesCodes));
    }

    /**
     * Cancels a conversion still running and dismisses its dialog, e.g. when the device rotates.
     */
    @Override
    protected void onDestroy() {
        if (calcularRatio != null) {
            calcularRatio.cancel(true);
            calcularRatio.progreso.dismiss();
            calcularRatio = null;
        }
        super.onDestroy();
    }

    public void addListenerOnSpinnerItemSelection() {
        spinnerOrigin = findViewById(R.id.spinnerOrigen);
        spinnerEnd = findViewById(R.id.spinnerFinal);
    }

    public void addListenerOnButton() {
        spinnerOrigin = findViewById(R.id.spinnerOrigen);
        spinnerEnd = findViewById(R.id.spinnerFinal);
        btnConvert = findViewById(R.id.convertbutton);
        cantidad = findViewById(R.id.cantidadText);
        resultado = findViewById(R.id.cantidadfinalLabel);

        btnConvert.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new task is built on each click because an AsyncTask runs only once. Replacing
                // the field lets an older task's onCancelled detect that it is stale.
                calcularRatio = new CalcularRatio();
                calcularRatio.execute(spinnerOrigin.getSelectedItem().toString(), spinnerEnd.getSelectedItem().toString());
            }
        });

    }

    protected String resultadosSW(String currencyOrigin, String currencyTo) throws Exception {
        // Codes are joined into the query unencoded; with the default base URL, USD to EUR gives
        // "...converter?a=1&from=USD&to=EUR". The base URL can be replaced through the
        // converter.url system property.
        URL url = new URL(System.getProperty("converter.url", "https://www.google.com/finance/converter") + "?a=1&from=" + currencyOrigin + "&to=" + currencyTo);
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        String inputLine;
        String result = "";
        try {
            // Lines are joined without separators, so the regex sees the whole page as one string.
            while ((inputLine = in.readLine()) != null)
                result = result + inputLine;
        } finally {
            in.close();
        }

        // Matches lazily up to the next '<'. For example, "<span class=bld>0.9012 EUR<" splits on
        // '>' into "0.9012 EUR<", and then on ' ' into "0.9012".
        Pattern mPattern = Pattern.compile("<span class=bld>[\\s\\S]*?<");
        Matcher matcher = mPattern.matcher(result);
        String ratioText = "";
        if (matcher.find()) {
            ratioText = matcher.group(0).split(">")[1].split(" ")[0];
        }

        // An empty string means no match; onPostExecute then leaves the ratio and the label
        // unchanged.
        return ratioText;
    }


    class CalcularRatio extends AsyncTask<String, Void, String> {
        private ProgressDialog progreso;

        @Override
        protected void onPreExecute() {
            progreso = new ProgressDialog(MainActivity.this);
            progreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progreso.setMessage("Actualizando valor de divisas...");
            // Not cancelable, so the user cannot dismiss the dialog while the fetch runs.
            progreso.setCancelable(false);
            progreso.show();
        }

        @Override
        protected String doInBackground(String... palabras) {
                //llamamos a la función resultados para obtener el ratio
                String s = null;
                try {
                    // Runs on the worker thread, so the network read stays off the main thread.
                    s = resultadosSW(palabras[0], palabras[1]);
                } catch (Exception e) {
                    // Cancelamos la tarea
                    cancel(true);
                    Log.e("HTTP", e.getMessage(), e);
                }
                return s;
        }

        @Override
        protected void onPostExecute(String res) {
            progreso.dismiss();
            // Null or empty input only closes the dialog; the previous ratio and result stay.
            if (res != null && !res.equals("")) {
                try {
                    ratio = Double.parseDouble(res);
                } catch (Exception e) {
                    // Text that is not a number falls back to a ratio of 1.
                    ratio = 1;
                }
                setRatio(ratio);
            }
        }

        /**
         * Any error while fetching resets the ratio to 1, so the shown amount equals the typed
         * amount. A task cancelled by onDestroy leaves the views of the destroyed activity alone.
         */
        @Override
        protected void onCancelled() {
            progreso.dismiss();
            // Identity check: onDestroy sets the field to null and a click replaces it, so in
            // either case the field no longer points at this task.
            if (calcularRatio != this) {
                return;
            }
            ratio = 1;
            setRatio(ratio);
        }

    }


    public class ManejadorXML extends DefaultHandler {
        private String ratioCurrency;
        /**
         * Buffer for the text of the current element. It is cleared on every start tag but not on
         * end tags, so when any element closes, ratioCurrency gets all the text read since the
         * latest start tag.
         */
        private StringBuilder cadena = new StringBuilder();

        public String getRatioCurrency()
        {
            return ratioCurrency;
        }

        public @Override void startElement(String uri, String nombreLocal, String nombreCualif, Attributes atributos) throws SAXException {
            cadena.setLength(0);
        }

        public @Override void characters(char[] ch, int comienzo, int lon) {
            cadena.append(ch, comienzo, lon);
        }
        public @Override void endElement(String uri, String nombreLocal, String nombreCualif) throws SAXException
        {
            ratioCurrency = cadena.toString();
        }
    }

    public class MyAdapter extends ArrayAdapter {
        public MyAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        public View getCustomView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View layout = getLayoutInflater().inflate(R.layout.celdaspinner, parent, false);

            TextView tvRateName = layout.findViewById(R.id.rateName);
            ImageView img = layout.findViewById(R.id.rateFlag);

            // The row label is the string resource named after the currency code, looked up by
            // name in this package.
            tvRateName.setText(getString(getResources().getIdentifier(ratesCodes[position], "string", getPackageName())));
            tvRateName.setTextColor(Color.BLACK);
            img.setImageResource(flagsIds[position]);
            // Position 0 works as a prompt entry: its flag is hidden and its text asks the user to
            // pick a currency.
            if (position == 0) {
                img.setVisibility(ImageView.GONE);
                tvRateName.setText("Seleccione un tipo de moneda.");
                tvRateName.setTextColor(Color.BLACK);
            }
            return layout;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The open list and the closed spinner both use the same row layout.
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
    }



}

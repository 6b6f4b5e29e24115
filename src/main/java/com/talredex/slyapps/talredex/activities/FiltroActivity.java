/*
 * Lets the user pick filter criteria from seven spinners: age range, build and preference for the
 * h- and m-prefixed groups, plus a region. onCreate fills each spinner from a fixed list whose
 * first entry is blank. When a Parse user is logged in, it restores earlier choices from the
 * "swPrefs" preferences. The save menu action writes each spinner's displayed text back under the
 * same keys, sets "filtroflag", opens SwingersActivity and closes this screen. Restoring matches
 * the stored text against the list entries, so the strings here and the keys in both methods must
 * stay in step.
 */
package com.talredex.slyapps.talredex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lvdoc.talredex.R;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class FiltroActivity extends AppCompatActivity {
    /**
     * onCreate and the save action both open this file by this name, so the restore only sees what
     * the save wrote while both use this constant.
     */
    public static final String MyPREFERENCES = "swPrefs";
    /**
     * Assigned only in the save branch of onOptionsItemSelected; onCreate reads the same file
     * through a local instead.
     */
    SharedPreferences sharedpreferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtro);

        // These IDs must exist in activity_filtro, otherwise findViewById returns null and the
        // listener calls below throw.
        final Spinner Shedad = (Spinner) findViewById(R.id.fpsphedad);
        final Spinner Shcomplex = (Spinner) findViewById(R.id.fpsphcomplex);
        final Spinner Shpref = (Spinner) findViewById(R.id.fpsphpref);
        final Spinner Smedad = (Spinner) findViewById(R.id.fpspmedad);
        final Spinner Smcomplex = (Spinner) findViewById(R.id.fpspmcomplex);
        final Spinner Smpref = (Spinner) findViewById(R.id.fpspmpref);
        final Spinner Sestado = (Spinner) findViewById(R.id.fpspregion);

        // Used only as a gate: saved selections are restored only when a Parse user is logged in.
        final ParseUser currentUser = ParseUser.getCurrentUser();


        //espacio para hombres edad
        Shedad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        List<String> catedad = new ArrayList<String>();
        // The blank entry sits at position 0, which is also getIndex's fallback, so a missing or
        // unmatched stored value shows as blank rather than as a real choice.
        catedad.add("");
        catedad.add("18-25");
        catedad.add("26-30");
        catedad.add("31-40");
        catedad.add("41-50");
        catedad.add("51-60");
        catedad.add("61-70");
        catedad.add("+71");

        // simple_spinner_item draws the closed spinner, and the dropdown resource set next draws
        // the open list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, catedad);


        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        Shedad.setAdapter(dataAdapter);

        //espacio para hombres complexion
        Shcomplex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Masculine forms here ("Atlético", "Delgado"), while the m list uses "Atlética" and
        // "Delgada", so the two spinners store different text for the same option.
        List<String> cathcomp = new ArrayList<String>();
        cathcomp.add("");
        cathcomp.add("Normal");
        cathcomp.add("Atlético");
        cathcomp.add("Delgado");

        ArrayAdapter<String> dataAdapterch = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cathcomp);

        dataAdapterch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        Shcomplex.setAdapter(dataAdapterch);


        //espacio para hombres pref
        Shpref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        List<String> cathpref = new ArrayList<String>();
        cathpref.add("");
        cathpref.add("Hetero");
        cathpref.add("Bicurioso");
        cathpref.add("Bisexual");


        ArrayAdapter<String> dataAdapterph = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cathpref);


        dataAdapterph.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        Shpref.setAdapter(dataAdapterph);


        //espacio para mujeres edad
        Smedad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        List<String> catmedad = new ArrayList<String>();
        catmedad.add("");
        catmedad.add("18-25");
        catmedad.add("26-30");
        catmedad.add("31-40");
        catmedad.add("41-50");
        catmedad.add("51-60");
        catmedad.add("61-70");
        catmedad.add("+71");

        ArrayAdapter<String> dataAdapterm = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, catmedad);


        dataAdapterm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        Smedad.setAdapter(dataAdapterm);

        //espacio para mujeres complexion
        Smcomplex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        List<String> catmcomp = new ArrayList<String>();
        catmcomp.add("");
        catmcomp.add("Normal");
        catmcomp.add("Atlética");
        catmcomp.add("Delgada");

        ArrayAdapter<String> dataAdaptercm = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, catmcomp);

        dataAdaptercm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        Smcomplex.setAdapter(dataAdaptercm);


        //espacio para mujeres pref
        Smpref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        List<String> catmpref = new ArrayList<String>();
        catmpref.add("");
        catmpref.add("Hetero");
        catmpref.add("Bicuriosa");
        catmpref.add("Bisexual");

        ArrayAdapter<String> dataAdapterpm = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, catmpref);


        dataAdapterpm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        Smpref.setAdapter(dataAdapterpm);

        //espacio para region
        Sestado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // The stored value is the displayed text with accents, for example "Región de Murcia".
        // Respelling an entry here makes earlier saved selections fall back to the blank position
        // 0.
        List<String> catregion = new ArrayList<String>();
        catregion.add("");
        catregion.add("Andalucía");
        catregion.add("Canarias");
        catregion.add("Cantabria");
        catregion.add("Castilla-La Mancha");
        catregion.add("Castilla y León");
        catregion.add("Cataluña");
        catregion.add("Comunidad de Madrid");
        catregion.add("Extremadura");
        catregion.add("Galicia");
        catregion.add("Islas Baleares");
        catregion.add("La Rioja");
        catregion.add("Navarra");
        catregion.add("Pais Vasco");
        catregion.add("Principado de Asturias");
        catregion.add("Región de Murcia");
        catregion.add("Aragón");
        catregion.add("Comunidad Valenciana");
        catregion.add("Ceuta");
        catregion.add("Melilla");

        ArrayAdapter<String> dataAdapterregion = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, catregion);


        dataAdapterregion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        Sestado.setAdapter(dataAdapterregion);

        // With no logged-in user the spinners stay on their first, blank entry.
        if (currentUser != null) {
            SharedPreferences settings = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            // getString returns null when the key was never saved, and getIndex then yields 0.
            // Example: a stored "31-40" matches position 3 of catedad.
            Shedad.setSelection(getIndex(Shedad,settings.getString("hedad",null)));
            Shcomplex.setSelection(getIndex(Shcomplex,settings.getString("hcomp",null)));
            Shpref.setSelection(getIndex(Shpref,settings.getString("hpref",null)));
            Smedad.setSelection(getIndex(Smedad,settings.getString("medad",null)));
            Smcomplex.setSelection(getIndex(Smcomplex,settings.getString("mcomp",null)));
            Smpref.setSelection(getIndex(Smpref,settings.getString("mpref",null)));
            Sestado.setSelection(getIndex(Sestado,settings.getString("region",null)));




            }
        }

    // posicion del elemento igual a myString, o 0 si no esta
    private int getIndex(Spinner spinner, String myString) {
        // Stays 0 when nothing matches, which selects the blank first entry.
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            // equals is called on the list item, so a null myString never matches and gives no
            // exception. The scan is linear and the first match wins.
            if (spinner.getItemAtPosition(i).equals(myString)) {
                index = i;
                break; // terminate loop
            }
        }
        return index;
    }

    /**
     * Only request code 1 is acted on: its "imagefile" extra is written to the verbose log. Other
     * request codes are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            String path = data.getStringExtra("imagefile");
            Log.v("llega aqui3", path);
        }
    }

    /**
     * perfil_menu supplies the action_guardar item handled in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.perfil_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_guardar has a case; any other item falls through and still returns true,
        // marking the event as consumed.
        switch (item.getItemId()) {




            case R.id.action_guardar:
                //espacio para guardar datos
                final Spinner Shedad = (Spinner) findViewById(R.id.fpsphedad);
                final Spinner Shcomplex = (Spinner) findViewById(R.id.fpsphcomplex);
                final Spinner Shpref = (Spinner) findViewById(R.id.fpsphpref);
                final Spinner Smedad = (Spinner) findViewById(R.id.fpspmedad);
                final Spinner Smcomplex = (Spinner) findViewById(R.id.fpspmcomplex);
                final Spinner Smpref = (Spinner) findViewById(R.id.fpspmpref);
                final Spinner Sestado = (Spinner) findViewById(R.id.fpspregion);


                sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // toString stores the display text, for example "26-30", which is exactly what
                // getIndex compares on restore; a blank choice stores "".
                editor.putString("hedad", Shedad.getSelectedItem().toString());
                editor.putString("hpref", Shpref.getSelectedItem().toString());
                editor.putString("hcomp", Shcomplex.getSelectedItem().toString());
                editor.putString("medad", Smedad.getSelectedItem().toString());
                editor.putString("mpref", Smpref.getSelectedItem().toString());
                editor.putString("mcomp", Smcomplex.getSelectedItem().toString());
                editor.putString("region", Sestado.getSelectedItem().toString());
                // Set to "1" on every save, even when all seven spinners are blank.
                editor.putString("filtroflag", "1");
                // commit writes synchronously, before SwingersActivity is started; its boolean
                // result is not read.
                editor.commit();
                Intent intent = new Intent(this, SwingersActivity.class);
                startActivity(intent);
                // finish removes the filter screen, so Back from SwingersActivity does not return
                // here.
                finish();

        }
        return true;
    }


}

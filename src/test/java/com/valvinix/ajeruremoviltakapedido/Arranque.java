/*
 * Writes the H2 URL into the "servidor" preference and starts MainActivity under Robolectric. It
 * then prints the title and every text view, opens one connection and reports whether CONEX came
 * back 1.
 */
package com.valvinix.ajeruremoviltakapedido;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app's launcher under Robolectric, with the "servidor" setting pointed at
 * the H2 stand-in of stubs/, and prints what its screen shows. Run: mvn -q test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // Registers the H2 driver so DriverManager can resolve the jdbc:h2 URL.
        Class.forName("org.h2.Driver");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("servidor", Datos.H2).commit();
        // setup() runs onCreate, which copies the preference just written into SERVIDOR, so the
        // write has to come first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + main.getSupportActionBar().getTitle() + " ==");
        mostrar(main.findViewById(android.R.id.content));
        main.ConexionBD();
        System.out.println("Servidor: " + MainActivity.SERVIDOR + (main.CONEX == 1 ? " (conectado)" : " (sin conexión)"));
    }

    /**
     * Walks the view tree depth first. A TextView, including EditText, Button and CheckBox, prints
     * its text, or its hint in brackets when the text is empty.
     */
    static void mostrar(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(v.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                mostrar(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}

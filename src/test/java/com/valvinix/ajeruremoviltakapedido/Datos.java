/*
 * Shared fixture for the Robolectric tests. inicio provisions the phone's SQLite with master data,
 * marks storage as mounted, grants permissions, writes the server setting and starts MainActivity.
 * The other helpers drive screens, dialogs and the main looper. Tests call inicio, directly or
 * through nuevoPedido, before opening screens that read those tables. servidor resets the H2
 * database to a known state, and consulta reads back what the phone stored.
 */
package com.valvinix.ajeruremoviltakapedido;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Map;

/**
 * The phone as it is provisioned (master data, storage, permissions, server setting) and the steps
 * a salesperson takes on the screens, shared by the tests.
 */
class Datos {
    /**
     * In-memory H2 in SQL Server mode: DB_CLOSE_DELAY=-1 keeps the data between connections, and
     * INIT runs the script each time a connection opens.
     */
    static final String H2 = "jdbc:h2:mem:servidor;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/servidor.sql'";
    /**
     * No registered driver accepts this URL, so DriverManager throws and ConexionBD sets CONEX to
     * 0.
     */
    static final String NINGUNO = "jdbc:ninguno";
    /** The server refuses every quote line, as when a line breaks one of its rules. */
    static final String SIN_LINEAS = "ALTER TABLE PRESUPUESTOVENTASDETALLE ADD CONSTRAINT SIN_LINEAS CHECK (CANTIDAD < 0)";

    /** Starts the launcher with the "servidor" setting and the phone's master data. */
    static MainActivity inicio(String servidor) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new Robolectric sandbox does not see the driver registered by an earlier one.
        Class.forName("org.h2.Driver");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("servidor", servidor).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the storage roots it read in a static cache, and every test has its
        // own storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Rows go in by column position, so the value order must follow each table's columns.
        // Products 10 and 11 are priced in list 1 and product 12 only in list 2.
        SQLiteDatabase db = new AjerureSQLite(app).getWritableDatabase();
        insertar(db, "CLIENTES", 1, "JUAN", "PEREZ", "80012345-6", 1000, "juan@correo.com");
        insertar(db, "VENDEDOR", 1, "ANA GOMEZ");
        insertar(db, "IVA", 1, 10, 1.1);
        insertar(db, "IVA", 2, 5, 1.05);
        insertar(db, "PRODUCTOS", 10, "7790001", "GALLETITA", 800, 1);
        insertar(db, "PRODUCTOS", 11, "7790002", "AZUCAR", 1500, 2);
        insertar(db, "PRODUCTOS", 12, "7790003", "YERBA", 900, 1);
        insertar(db, "PRECIO", 10, 1, 1000);
        insertar(db, "PRECIO", 11, 1, 2000);
        insertar(db, "PRECIO", 12, 2, 1200);
        insertar(db, "EMPRESA", 1, "AJERURE S.A.", "AVDA. ESPAÑA 123", "021 555 000");
        insertar(db, "TIPOCOMPROBANTE", 18, "PEDIDOS AJERURE");
        db.close();
        // Built after the preference write, so onCreate reads the new server into SERVIDOR.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void insertar(SQLiteDatabase db, String tabla, Object... valores) {
        // Adds one placeholder per value, so three values give "VALUES (?,?,?)". At least one
        // value is needed, since repeat(-1) throws.
        db.execSQL("INSERT INTO " + tabla + " VALUES (?" + ",?".repeat(valores.length - 1) + ")", valores);
    }

    /** Client 1, seller 1, price list 1: MainActivity's Pedido opens the order screen. */
    static PedidoDetalle nuevoPedido(String servidor, boolean credito) throws Exception {
        MainActivity main = inicio(servidor);
        escribir(main, R.id.codcli, "1");
        escribir(main, R.id.codven, "1");
        escribir(main, R.id.lista, "1");
        // performClick toggles the checkbox from its layout state.
        if (credito) main.findViewById(R.id.credito).performClick();
        boton(main, "Pedido").performClick();
        // Pedido starts an activity only when both client and seller are found. Building
        // PedidoDetalle from that intent gives it exactly the extras Pedido put.
        return Robolectric.buildActivity(PedidoDetalle.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The GPS reports a fix, as the phone's location service would. */
    static void ubicar() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(-25.3);
        loc.setLongitude(-57.6);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
        // Idles the main looper so location callbacks posted by the simulated location run before
        // returning.
        esperar();
    }

    /** Types a barcode and a quantity, each closed with Enter, then taps Agregar. */
    static void linea(PedidoDetalle p, String codigo, String cantidad) {
        escribir(p, R.id.codprod, codigo);
        // Each field is closed with Enter because the order screen acts on that key; the
        // saved-quote test checks that Agregar is enabled after it.
        enter(p.findViewById(R.id.codprod));
        escribir(p, R.id.canprod, cantidad);
        enter(p.findViewById(R.id.canprod));
        p.findViewById(R.id.btadd).performClick();
    }

    static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void enter(View v) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static View boton(Activity a, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
        // Matches views whose text contains texto, ignoring case. The first match is returned, and
        // no match throws IndexOutOfBoundsException.
        return vistas.get(0);
    }

    static AlertDialog dialogo() {
        // The last dialog shown, whichever screen opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String mensaje() {
        return ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString();
    }

    static void pulsar(int boton) {
        dialogo().getButton(boton).performClick();
        // Idles after the click so work the button posts has finished before the test checks.
        esperar();
    }

    static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent siguiente(Activity a) {
        // Each call takes the next queued started intent, so two calls return different intents
        // and an empty queue gives null.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The server holds one earlier quote: code 120, number 7. */
    static Connection servidor() throws Exception {
        Connection c = DriverManager.getConnection(H2);
        // Drops the constraint a previous test may have left, then empties lines before headers.
        c.createStatement().execute("ALTER TABLE PRESUPUESTOVENTASDETALLE DROP CONSTRAINT IF EXISTS SIN_LINEAS");
        c.createStatement().execute("DELETE FROM PRESUPUESTOVENTASDETALLE");
        c.createStatement().execute("DELETE FROM PRESUPUESTOVENTAS");
        // Leaves one earlier quote, code 120 with number 7, so tests expect the next quotes sent
        // to become 121 and 122, numbered 8 and 9.
        c.createStatement().execute("INSERT INTO PRESUPUESTOVENTAS (CODPRESUPUESTO, NUMPRESUPUESTO, CODCOMPROBANTE) VALUES (120, 7, 18)");
        return c;
    }

    static Cursor consulta(String sql, String... args) {
        // Opens a fresh helper on the phone's SQLite on each call; the caller owns the returned
        // cursor.
        return new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
    }
}

/*
 * Shows locally stored sales-budget headers from the device's SQLite database, filtered by a
 * spinner option and by a typed date, and uploads the unsent ones to a server database over JDBC.
 * A text watcher keeps the date field in DD-MM-YYYY form, and each edit resets the spinner to its
 * placeholder and hides the send button, so a list is rebuilt only when a filter is chosen again.
 * Each filter method opens the database, turns every row into one "a | b | c | d" string in
 * ListaSQlite, binds that list to the ListView and closes the database. Enviar reads every unsent
 * header, whatever its date, inserts it and its lines on the server under a new server code and
 * number in one transaction, then rewrites the local rows with that code and marks them sent. The
 * many public String fields carry one row's values from the cursor to the statement parameters, so
 * each row overwrites the previous one's.
 */
package com.valvinix.ajeruremoviltakapedido;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HistorialPedido_Pedido extends AppCompatActivity {

    /**
     * Instance whose ConexionBD() supplies the server connection and whose CONEX field is checked
     * after that call to decide whether a row can be sent.
     */
    MainActivity Main = new MainActivity();
    /**
     * Scratch values for the row being sent: header columns are read into these, then line columns
     * overwrite some of them, such as CODMONEDA, before binding; the FINAL fields hold the
     * server-side code and number.
     */
    public String CODPRESUPUESTO, CODVENDEDOR,CODSUCURSAL,CODEMPRESA,GPS_LATITUD,GPS_LONGITUD, LINEANUMERO,NUMPRESUPUESTO,ESTADO,FECHAAUTORI,USUAUTORI,CANTIDADDETALLE,DIRENVIO,IVA,DESCUENTO,CODLISTA,
            FECHAENVIO, TOTALDESCUENTO,COSTOULTIMO,COTIZACION1, CODPRODUCTO, CANTIDAD,CODCLIENTE, PORCENCOMI, COTIZACION2, CODUSUARIO,PRECIOVENTALISTA,
            FECHAPRESUPUESTO,PRECIOVENTANETO,PRECIOVENTABRUTO, CODMONEDA, TIPOVENTA,TIPOPRECIO,MODALIDADPAGO,PORCENTAJEDESCUENTO,FECGRA, CODPRESUPUESTOFINAL, CODCOMPROBANTE, NUMPRESUPUESTOFINAL;
    /**
     * Header totals kept as doubles because they are read with getDouble and bound with setDouble,
     * unlike the other values, which travel as strings.
     */
    public  double TOTALIVA,TOTALEXENTA,TOTALGRAVADA;
    ListView ListViewNoEnviadas;
    /**
     * Display strings of the current list; rebuilt by every filter method and checked by Enviar
     * for emptiness.
     */
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    String Opcion;
    Button enviar;
    public String user;
    private EditText fecha;
    private Spinner filtro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_pedido_pedido);

        // Reformats the date field on every change: digits are kept, padded with the mask while
        // incomplete, corrected into a real date once eight digits exist, and shown with dashes
        // and a recomputed cursor position.
        TextWatcher tw = new TextWatcher() {
            // Last text written by this watcher, compared against the new text to tell user edits
            // from its own setText.
            private String current = "";
            private String ddmmyyyy = "DDMMYYYY";
            // Reused only to ask for the number of days in the typed month and year.
            private Calendar cal = Calendar.getInstance();

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Position 0 is the placeholder item, which matches no case in the spinner switch,
                // so the shown list stays until a filter is picked again for the new date.
                filtro.setSelection(0);
                enviar.setVisibility(View.INVISIBLE);
                // Writing the reformatted text back below fires this listener again, so returning
                // when the text equals current stops that call from reformatting its own output.
                if (!s.toString().equals(current)) {
                    // The pattern removes any character that is not a digit and also removes dots,
                    // so only digits remain, e.g. "12-03-" becomes "1203".
                    String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");

                    int cl = clean.length();
                    // The cursor goes after the typed digits plus one place for each dash already
                    // passed: with two or three digits one is added, with four or more two are
                    // added, so "1203" gives 6, right after "12-03-".
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix for pressing delete next to a separator
                    if (clean.equals(cleanC)) sel--;

                    // Short input is padded from the mask so clean always has at least 8
                    // characters and the substrings below cannot go out of range, e.g. "1203"
                    // becomes "1203YYYY".
                    if (clean.length() < 8){
                        clean = clean + ddmmyyyy.substring(clean.length());
                    }else{
                        //This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int day  = Integer.parseInt(clean.substring(0,2));
                        // Day, month and year are read from fixed positions of the eight-digit
                        // string in that order.
                        int mon  = Integer.parseInt(clean.substring(2,4));
                        int year = Integer.parseInt(clean.substring(4,8));

                        // Month is clamped into 1..12, so a typed 00 becomes 01 and 13 becomes 12.
                        if(mon < 1) mon = 1;
                        else if(mon > 12) mon = 12;
                        // Day 1 first, so that today's day cannot roll a short month into the next.
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, mon-1);
                        // Year is clamped into 1900..2100 before it is used for the month length.
                        year = (year<1900)?1900:(year>2100)?2100:year;
                        cal.set(Calendar.YEAR, year);
                        // ^ first set year for the line below to work correctly
                        //with leap years - otherwise, date e.g. 29/02/2012
                        //would be automatically corrected to 28/02/2012

                        day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;
                        // The day has just been capped at the month's real length, e.g. 31 with
                        // month 04 becomes 30; %02d then pads day and month to two digits each,
                        // giving eight digits again.
                        clean = String.format("%02d%02d%02d",day, mon, year);
                    }

                    // The eight characters are split into 2-2-4 and joined with dashes, so padded
                    // input such as "1203YYYY" shows as "12-03-YYYY".
                    clean = String.format("%s-%s-%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                    // The delete adjustment can lower sel, so it is kept at 0 or more.
                    sel = sel < 0 ? 0 : sel;
                    // current is updated before setText because setText fires this listener again
                    // at once, and that nested call must find the text equal to current.
                    current = clean;
                    fecha.setText(current);
                    // The cursor is capped at the text length so setSelection never gets a
                    // position past the end.
                    fecha.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        };
        fecha = findViewById(R.id.fecha);
        fecha.addTextChangedListener(tw);

        enviar = findViewById(R.id.enviar);
        ListViewNoEnviadas = findViewById(R.id.lista);

        filtro = findViewById(R.id.filtro);
        // The first entry is a placeholder that no switch case handles; the others name the filter
        // methods below.
        String []Items = {"   OPCIONES", "TODAS","ENVIADAS", "NO ENVIADAS", "INICIO - FIN", "NO GUARDADAS"};
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(HistorialPedido_Pedido.this,
                android.R.layout.simple_spinner_item, Items);
        filtro.setAdapter(adapterSpinner);
        filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The switch compares the item text itself, so these case labels must match the
                // Items strings exactly.
                Opcion = filtro.getSelectedItem().toString();
                switch (Opcion) {
                    case "ENVIADAS":
                        Enviadas();
                        break;
                    case "TODAS":
                        Todas();
                        break;
                    case "NO ENVIADAS":
                        NoEnviadas();
                        break;
                    case "INICIO - FIN":
                        InicioFin();
                        break;
                    case "NO GUARDADAS":
                        NoGuardadas();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Lists every header whose FECHAPRESUPUESTO equals the date field text, dashes included,
     * showing number, sent flag, total and that date.
     */
    private void Todas(){

        enviar.setVisibility(View.INVISIBLE);
        ListaSQlite = new ArrayList<>();
        String NUMERO, Enviad;
        AjerureSQLite SQLiteConexion = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase db = SQLiteConexion.getWritableDatabase(); // Abre la BD en modo escritura.
        Cursor RegistrosPresupuestoVentas;
        String FECHA = fecha.getText().toString();

        // TOTAL is computed in SQL as TOTALGRAVADA + TOTALIVA - TOTALDESCUENTO, so 100 + 10 - 5
        // shows 105; TOTALEXENTA is not part of it.
        RegistrosPresupuestoVentas = db.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO, (TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECHAPRESUPUESTO FROM PRESUPUESTOVENTAS WHERE FECHAPRESUPUESTO = ?", new String[]{FECHA});

        // moveToFirst returns false on an empty result, leaving the list empty but still bound
        // below so the old rows disappear.
        if (RegistrosPresupuestoVentas.moveToFirst()) {
            do {
                NUMERO = RegistrosPresupuestoVentas.getString(0);
                Enviad = RegistrosPresupuestoVentas.getString(1);
                String VENTA = RegistrosPresupuestoVentas.getString(2);
                String FECHA1 = RegistrosPresupuestoVentas.getString(3);
                ListaSQlite.add(NUMERO + "  |  " + Enviad + "  |  " + VENTA + "  |  " + FECHA1);
            } while (RegistrosPresupuestoVentas.moveToNext());
        }

        // A new adapter over the new list replaces whatever the ListView showed before.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);

        RegistrosPresupuestoVentas.close();

        db.close();
    }
    /**
     * Same as Todas but only for rows with ENVIADO = 1, and the fourth column shown is FECGRA
     * instead of FECHAPRESUPUESTO.
     */
    private void Enviadas(){

        enviar.setVisibility(View.INVISIBLE);
        ListaSQlite = new ArrayList<>();
        String NUMERO, Enviad;
        AjerureSQLite SQLiteConexion = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase db = SQLiteConexion.getWritableDatabase(); // Abre la BD en modo escritura.
        Cursor RegistrosPresupuestoVentas;
        String FECHA = fecha.getText().toString();

        RegistrosPresupuestoVentas = db.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO,(TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS WHERE ENVIADO = 1 AND FECHAPRESUPUESTO = ?", new String[]{FECHA});

        if (RegistrosPresupuestoVentas.moveToFirst()) {
            do {
                NUMERO = RegistrosPresupuestoVentas.getString(0);
                Enviad = RegistrosPresupuestoVentas.getString(1);
                String VENTA = RegistrosPresupuestoVentas.getString(2);
                String FECHA1 = RegistrosPresupuestoVentas.getString(3);
                ListaSQlite.add(NUMERO + "  |  " + Enviad + "  |  " + VENTA + "  |  " + FECHA1);
            } while (RegistrosPresupuestoVentas.moveToNext());
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);

        RegistrosPresupuestoVentas.close();

        db.close();
    }
    /**
     * Lists unsent rows for the typed date and is the only filter that shows the send button.
     */
    private void NoEnviadas(){

        ListaSQlite = new ArrayList<>();
        String NUMERO, Enviad;
        AjerureSQLite SQLiteConexion = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase db = SQLiteConexion.getWritableDatabase(); // Abre la BD en modo escritura.
        Cursor RegistrosPresupuestoVentas;
        String FECHA = fecha.getText().toString();

        RegistrosPresupuestoVentas = db.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO,(TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS WHERE ENVIADO = 0 AND FECHAPRESUPUESTO = ?", new String[]{FECHA});

        if(RegistrosPresupuestoVentas.moveToFirst()) {
            // The button becomes visible only when at least one unsent row exists for the date; it
            // is not hidden again here when none is found.
            enviar.setVisibility(View.VISIBLE);

            do {
                NUMERO = RegistrosPresupuestoVentas.getString(0);
                Enviad = RegistrosPresupuestoVentas.getString(1);
                String VENTA = RegistrosPresupuestoVentas.getString(2);
                String FECHA1 = RegistrosPresupuestoVentas.getString(3);
                ListaSQlite.add(NUMERO + "  |  " + Enviad + "  |  " + VENTA + "  |  " + FECHA1);

            } while (RegistrosPresupuestoVentas.moveToNext());
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);

        RegistrosPresupuestoVentas.close();

        db.close();
    }
    /**
     * Ignores the date field and lists every header in the table, sent or not, with FECGRA as the
     * date column.
     */
    private void InicioFin(){

        enviar.setVisibility(View.INVISIBLE);
        ListaSQlite = new ArrayList<>();
        String NUMERO, Enviad;
        AjerureSQLite SQLiteConexion = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase db = SQLiteConexion.getWritableDatabase(); // Abre la BD en modo escritura.
        Cursor RegistrosPresupuestoVentas;

        RegistrosPresupuestoVentas = db.rawQuery("SELECT NUMPRESUPUESTO, ENVIADO,(TOTALGRAVADA+TOTALIVA-TOTALDESCUENTO) AS TOTAL, FECGRA FROM PRESUPUESTOVENTAS", null);

        if (RegistrosPresupuestoVentas.moveToFirst()) {
            do {
                NUMERO = RegistrosPresupuestoVentas.getString(0);
                Enviad = RegistrosPresupuestoVentas.getString(1);
                String VENTA = RegistrosPresupuestoVentas.getString(2);
                String FECHA = RegistrosPresupuestoVentas.getString(3);
                ListaSQlite.add(NUMERO + "  |  " + Enviad + "  |  " + VENTA + "  |  " + FECHA);
            } while (RegistrosPresupuestoVentas.moveToNext());
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);

        RegistrosPresupuestoVentas.close();

        db.close();
    }
    /**
     * Fills the same list from the notification table, so its strings hold code, client, seller
     * and date instead of budget columns.
     */
    private void NoGuardadas(){

        ListaSQlite = new ArrayList<>();
        String CODIGO, CLIENTE;
        AjerureSQLite SQLiteConexion = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase db = SQLiteConexion.getWritableDatabase(); // Abre la BD en modo escritura.
        Cursor RegistrosPresupuestoVentas;

        // This view reads notifications, not headers: code, client, seller and date.
        RegistrosPresupuestoVentas = db.rawQuery("SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM NOTIFICACIONPRESUPUESTOVENTA", null);

        if (RegistrosPresupuestoVentas.moveToFirst()) {
            do {
                CODIGO = RegistrosPresupuestoVentas.getString(0);
                CLIENTE = RegistrosPresupuestoVentas.getString(1);
                String VENDEDOR = RegistrosPresupuestoVentas.getString(2);
                String FECHA = RegistrosPresupuestoVentas.getString(3);
                // Only the first ten characters of FECHANOTIFICACION are shown, which drops
                // anything stored after the date part.
                ListaSQlite.add(CODIGO + "  |  " + CLIENTE + "  |  " + VENDEDOR + "  |  " + FECHA.substring(0, 10));
            } while (RegistrosPresupuestoVentas.moveToNext());
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);

        RegistrosPresupuestoVentas.close();

        db.close();
    }
    /**
     * Sends every local header with ENVIADO = 0, regardless of the date or filter shown; it
     * refuses only when the current list is empty.
     */
    public void Enviar(View v){

        if(ListaSQlite.isEmpty()){
            Toast.makeText(HistorialPedido_Pedido.this, "No hay pedidos pendientes", Toast.LENGTH_SHORT).show();
        }else{
            AjerureSQLite SQLiteConexion = new AjerureSQLite(this.getApplicationContext());
            SQLiteDatabase db = SQLiteConexion.getWritableDatabase(); // Abre la BD en modo escritura.
            // Column positions in this select are what the getString and getDouble indexes below
            // rely on, so adding or reordering columns means shifting those indexes.
            String sSQL = "select CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL, CODUSUARIO, CODEMPRESA, " +
                    "NUMPRESUPUESTO, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, TOTALEXENTA, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, " +
                    "COTIZACION1, COTIZACION2, MODALIDADPAGO, TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA, FECHAAUTORI, USUAUTORI, " +
                    "DIRENVIO, CODLISTA, GPS_LATITUD, GPS_LONGITUD, FECHAENVIO, CANTIDADDETALLE " +
                    "from PRESUPUESTOVENTAS where ENVIADO = 0";
            Cursor RegistrosPresupuestoVentas = db.rawQuery(sSQL, null);
            // Each unsent header is processed independently: a failure on one shows a message and
            // the loop goes on to the next.
            while(RegistrosPresupuestoVentas.moveToNext()) {
                    // A connection is requested for every row, and Main.CONEX is read after the
                    // call to decide whether this row is sent.
                    Connection cn = Main.ConexionBD();

                if(Main.CONEX == 1) {
                    CODPRESUPUESTO         = RegistrosPresupuestoVentas.getString(0);
                    CODMONEDA              = RegistrosPresupuestoVentas.getString(1);
                    CODCOMPROBANTE         = RegistrosPresupuestoVentas.getString(2);
                    CODCLIENTE             = RegistrosPresupuestoVentas.getString(3);
                    CODVENDEDOR            = RegistrosPresupuestoVentas.getString(4);
                    CODSUCURSAL            = RegistrosPresupuestoVentas.getString(5);
                    CODUSUARIO             = RegistrosPresupuestoVentas.getString(6);
                    CODEMPRESA             = RegistrosPresupuestoVentas.getString(7);
                    NUMPRESUPUESTO         = RegistrosPresupuestoVentas.getString(8);
                    FECHAPRESUPUESTO       = RegistrosPresupuestoVentas.getString(9);
                    PORCENTAJEDESCUENTO    = RegistrosPresupuestoVentas.getString(10);
                    TOTALEXENTA            = RegistrosPresupuestoVentas.getDouble(11);
                    TOTALGRAVADA           = RegistrosPresupuestoVentas.getDouble(12);
                    TOTALIVA               = RegistrosPresupuestoVentas.getDouble(13);
                    TOTALDESCUENTO         = RegistrosPresupuestoVentas.getString(14);
                    COTIZACION1            = RegistrosPresupuestoVentas.getString(15);
                    COTIZACION2            = RegistrosPresupuestoVentas.getString(16);
                    MODALIDADPAGO          = RegistrosPresupuestoVentas.getString(17);
                    TIPOVENTA              = RegistrosPresupuestoVentas.getString(18);
                    TIPOPRECIO             = RegistrosPresupuestoVentas.getString(19);
                    ESTADO                 = RegistrosPresupuestoVentas.getString(20);
                    FECGRA                 = RegistrosPresupuestoVentas.getString(21);
                    DIRENVIO               = RegistrosPresupuestoVentas.getString(24);
                    CODLISTA               = RegistrosPresupuestoVentas.getString(25);
                    GPS_LATITUD            = RegistrosPresupuestoVentas.getString(26);
                    GPS_LONGITUD           = RegistrosPresupuestoVentas.getString(27);
                    // The send time is the device's current time in dd-MM-yyyy HH:mm:ss; it
                    // replaces the stored FECHAENVIO column and is also written back locally.
                    FECHAENVIO             = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                    CANTIDADDETALLE        = RegistrosPresupuestoVentas.getString(29);

                    // The row's connection and one transaction: the header leaves the server
                    // again when one of its lines fails.
                    Cursor RegistrosDetalle = null;
                    try {
                        // With auto-commit off, the header insert and all line inserts stay
                        // invisible to others until commit.
                        cn.setAutoCommit(false);
                        Statement st = cn.createStatement();
                        // The server code is the highest CODPRESUPUESTO plus one, and the number
                        // is the highest NUMPRESUPUESTO among CODCOMPROBANTE 18 rows plus one.
                        // isnull, and getInt for the code, make the first one 1 when no such row
                        // exists; for example, MAXCOD 120 gives code 121.
                        ResultSet rs = st.executeQuery("select MAX(codpresupuesto) as MAXCOD, (select isnull(MAX(numpresupuesto),0) from PRESUPUESTOVENTAS where CODCOMPROBANTE = 18) as MAXNUM from PRESUPUESTOVENTAS");
                        if (rs.next()) {
                            CODPRESUPUESTOFINAL = String.valueOf(rs.getInt("MAXCOD") + 1);
                            // MAXNUM is read as a string and parsed, so the next number is the
                            // server's highest number for that comprobante plus one, e.g. 57 gives
                            // 58.
                            NUMPRESUPUESTOFINAL = String.valueOf(Integer.parseInt(rs.getString("MAXNUM")) + 1);

                            // The thirty placeholders follow the column list in order; parameter 1
                            // and 9 receive the server code and number rather than the local ones.
                            PreparedStatement stm = cn.prepareStatement("INSERT into PRESUPUESTOVENTAS (CODPRESUPUESTO,CODMONEDA,CODCOMPROBANTE,CODCLIENTE,CODVENDEDOR,CODSUCURSAL,CODUSUARIO,CODEMPRESA," +
                                    "NUMPRESUPUESTO,FECHAPRESUPUESTO,PORCENTAJEDESCUENTO,TOTALEXENTA,TOTALGRAVADA,TOTALIVA,TOTALDESCUENTO,COTIZACION1,COTIZACION2," +
                                    "MODALIDADPAGO,TIPOVENTA,TIPOPRECIO,ESTADO,FECGRA,FECHAAUTORI,USUAUTORI,DIRENVIO,CODLISTA,GPS_LATITUD,GPS_LONGITUD,FECHAENVIO,CANTIDADDETALLE)" +
                                    " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                            stm.setString(1, CODPRESUPUESTOFINAL);
                            stm.setString(2, CODMONEDA);
                            stm.setString(3, CODCOMPROBANTE);
                            stm.setString(4, CODCLIENTE);
                            stm.setString(5, CODVENDEDOR);
                            stm.setString(6, CODSUCURSAL);
                            stm.setString(7, CODUSUARIO);
                            stm.setString(8, CODEMPRESA);
                            stm.setString(9, NUMPRESUPUESTOFINAL);
                            stm.setString(10, FECHAPRESUPUESTO);
                            stm.setString(11, PORCENTAJEDESCUENTO);
                            stm.setDouble(12, TOTALEXENTA);
                            stm.setDouble(13, TOTALGRAVADA);
                            stm.setDouble(14, TOTALIVA);
                            stm.setString(15, TOTALDESCUENTO);
                            stm.setString(16, COTIZACION1);
                            stm.setString(17, COTIZACION2);
                            stm.setString(18, MODALIDADPAGO);
                            stm.setString(19, TIPOVENTA);
                            stm.setString(20, TIPOPRECIO);
                            stm.setString(21, ESTADO);
                            stm.setString(22, FECGRA);
                            stm.setString(23, FECHAAUTORI);
                            stm.setString(24, USUAUTORI);
                            stm.setString(25, DIRENVIO);
                            stm.setString(26, CODLISTA);
                            stm.setString(27, GPS_LATITUD);
                            stm.setString(28, GPS_LONGITUD);
                            stm.setString(29, FECHAENVIO);
                            stm.setString(30, CANTIDADDETALLE);
                            stm.execute();

                            // Lines are still stored locally under the local code at this point,
                            // so the query uses CODPRESUPUESTO, not the server one.
                            sSQL = "select CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO,CODMONEDA," +
                                    "CANTIDAD,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA," +
                                    "COSTOULTIMO,IVA,DESCUENTO,PORCENCOMI from PRESUPUESTOVENTASDETALLE where CODPRESUPUESTO = " +
                                     CODPRESUPUESTO;

                            RegistrosDetalle = db.rawQuery(sSQL, null);

                            // Each local line is inserted on the server under the new server code,
                            // keeping its own line number.
                            while (RegistrosDetalle.moveToNext()) {

                                CODPRODUCTO       = RegistrosDetalle.getString(0);
                                LINEANUMERO       = RegistrosDetalle.getString(2);
                                // This overwrites the header's currency field with the line's own
                                // value for the rest of this row.
                                CODMONEDA         = RegistrosDetalle.getString(3);
                                CANTIDAD          = RegistrosDetalle.getString(4);
                                PRECIOVENTABRUTO  = RegistrosDetalle.getString(5);
                                PRECIOVENTANETO   = RegistrosDetalle.getString(6);
                                PRECIOVENTALISTA  = RegistrosDetalle.getString(7);
                                COSTOULTIMO       = RegistrosDetalle.getString(8);
                                IVA               = RegistrosDetalle.getString(9);
                                DESCUENTO         = RegistrosDetalle.getString(10);
                                PORCENCOMI        = RegistrosDetalle.getString(11);

                                PreparedStatement stmh = cn.prepareStatement("INSERT INTO PRESUPUESTOVENTASDETALLE (CODPRODUCTO,CODPRESUPUESTO," +
                                        "LINEANUMERO,CODMONEDA,CANTIDAD,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO,IVA,DESCUENTO,PORCENCOMI)" +
                                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
                                stmh.setString(1, this.CODPRODUCTO);
                                stmh.setString(2, this.CODPRESUPUESTOFINAL);
                                stmh.setString(3, this.LINEANUMERO);
                                stmh.setString(4, this.CODMONEDA);
                                stmh.setString(5, this.CANTIDAD);
                                stmh.setString(6, this.PRECIOVENTABRUTO);
                                stmh.setString(7, this.PRECIOVENTANETO);
                                stmh.setString(8, this.PRECIOVENTALISTA);
                                stmh.setString(9, this.COSTOULTIMO);
                                stmh.setString(10, this.IVA);
                                stmh.setString(11, this.DESCUENTO);
                                stmh.setString(12, this.PORCENCOMI);

                                stmh.execute();

                            }
                            RegistrosDetalle.close();
                            // Commit publishes the header and all its lines together; only after
                            // it succeeds are the local rows changed.
                            cn.commit();
                            // After these updates the local header and its lines carry the server
                            // code, and the header its number, replacing the local ones.
                            ContentValues NuevoRegistro = new ContentValues();
                            NuevoRegistro.put("CODPRESUPUESTO", CODPRESUPUESTOFINAL);
                            NuevoRegistro.put("NUMPRESUPUESTO", NUMPRESUPUESTOFINAL);
                            NuevoRegistro.put("ENVIADO", "1");
                            NuevoRegistro.put("FECHAENVIO", FECHAENVIO);

                            // Both updates select by the old local code, so the header is
                            // rewritten first and the lines follow with the same old code in their
                            // filter.
                            db.update("PRESUPUESTOVENTAS", NuevoRegistro, "CODPRESUPUESTO=" + CODPRESUPUESTO, null);
                            ContentValues NuevoDetalle = new ContentValues();
                            NuevoDetalle.put("CODPRESUPUESTO", CODPRESUPUESTOFINAL);
                            db.update("PRESUPUESTOVENTASDETALLE", NuevoDetalle, "CODPRESUPUESTO=?", new String[]{CODPRESUPUESTO});

                        }
                        // The message is shown once per header that reaches this point.
                        Toast.makeText(getApplicationContext(),
                                "PEDIDO ENVIADO !", Toast.LENGTH_SHORT).show();
                        ContentValues NuevoRegistro = new ContentValues();
                        NuevoRegistro.put("ENVIADO", "1");
                        NuevoRegistro.put("FECHAENVIO", FECHAENVIO);

                        db.update("PRESUPUESTOVENTAS", NuevoRegistro, "CODPRESUPUESTO=" + CODPRESUPUESTO, null);
                        // Hides the button and empties the displayed list after each sent row, so
                        // the screen shows nothing until a filter is chosen again.
                        enviar.setVisibility(View.INVISIBLE);
                        ListaSQlite.clear();
                        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
                        ListViewNoEnviadas.setAdapter(adapter);

                    } catch (SQLException ex) {
                        // A lost connection is rolled back by the server itself.
                        try { cn.rollback(); } catch (SQLException e) { }
                        // The line cursor is closed here too, because an exception thrown while it
                        // was open skips the close above.
                        if (RegistrosDetalle != null) RegistrosDetalle.close();
                        // The driver's message is shown and the loop continues with the next
                        // unsent header.
                        Toast.makeText(getApplicationContext(),
                                ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }else
                {
                    // Shown once for every unsent row when Main.CONEX is not 1 after the
                    // connection attempt.
                    Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR PEDIDO, NO SE ENCUENTRA CONEXIÓN!", Toast.LENGTH_SHORT).show();
                }
            }
            // The header cursor and the database are closed only after every row has been tried.
            RegistrosPresupuestoVentas.close();
            db.close();
            }
        }
    }

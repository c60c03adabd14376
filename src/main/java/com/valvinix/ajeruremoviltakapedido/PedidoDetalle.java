/*
 * Lets a seller build a sales order of up to 16 lines for one client, either a new one or one
 * loaded from local SQLite for editing, and then store it and share it. A product is looked up by
 * barcode against the chosen price list, through ConsultaProducto or the picker screen via
 * onActivityResult. Its amount is computed when Enter is pressed in the quantity field, and
 * AddCarrito appends it to two parallel string lists that Borrar and Modificar later edit by
 * index. Confirmar leads through ValidarVenta to Grabar, which writes header and lines to SQLite
 * and, when Main.CONEX is not 0, also to the remote server in one JDBC transaction checked against
 * line count and total. imprimir then has a PDF generated and offers it by e-mail, while the
 * Localizacion listener keeps the GPS strings that Grabar requires up to date.
 */
package com.valvinix.ajeruremoviltakapedido;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PedidoDetalle extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Shows ListaDetalleMostrar; its adapter is rebuilt after every add or delete rather than
     * notified, so positions always match the list indexes used by Borrar and Modificar.
     */
    ListView carrito;
    Button add;
    /**
     * Code of the order being worked on: set from the "codpresu" extra in edit mode and
     * overwritten with the new server code after a remote send, so imprimir and the delete queries
     * see the latest code.
     */
    public String codpresu;
    private EditText codprod;
    private EditText canprod;
    public double desc;
    public TextView improd;
    public TextView nomprod;
    public TextView precprod;
    public TextView fecped,modpag,nomcli,nomven, totalgral;
    /**
     * Running sum of the line amounts shown in totalgral: AddCarrito adds the amount of each new
     * line, Borrar subtracts the amount of a removed line, and ValidarVenta compares it with
     * limcredito.
     */
    public double totalpedido;
    public String nomvenE, nomcliE;
    /**
     * Parallel lists that must stay the same length and order, because Borrar removes the same
     * index from both. The display entry holds "line | barcode | description | quantity | price |
     * amount", and ListaDetalle holds "line | product code | barcode | description | quantity |
     * price | IVA | cost | price | amount", which Grabar parses field by field.
     */
    ArrayList<String> ListaDetalle, ListaDetalleMostrar;
    ArrayAdapter adapter;
    /**
     * conteo is the line counter shown in cantidaddet and used as the next line number; codelim is
     * the list index picked by a long press; pos is the parse cursor shared by every
     * field-scanning loop; mod is 1 only while a line taken out by Modificar is waiting to be
     * added back.
     */
    public int conteo,codelim,pos,mod;
    /**
     * "1" for editing a stored order, anything else parses as a new order; it is parsed with
     * Integer.parseInt in many places, so the "modificar" extra must hold a number.
     */
    public String modificar;
    public double importe,impordesc;
    /**
     * Created with new, not started as an activity; the file uses it only for ConexionBD and the
     * CONEX flag read after that call.
     */
    MainActivity Main=new MainActivity();
    TextView cantidaddet, cred;
    /**
     * TOTALDETALLE accumulates the raw line amounts alongside totalpedido; TOTALGRAL is rebuilt
     * from the computed tax totals in Grabar, and the two are compared before the remote commit.
     */
    public double limcredito,desctotal, TOTALDETALLE, TOTALGRAL;
    /**
     * Counts detail rows inserted on the server during this activity instance; it starts at 0 and
     * must equal CANTIDADDETALLE for the send to be committed.
     */
    public int contadordetalle;
    /**
     * "0" or "1" as a string; onCreate sets "0" and, in edit mode, replaces it with the "enviado"
     * extra, which decides whether long-press editing is offered.
     */
    public String enviado, email;

    /**
     * Shared scratch state kept as strings: the product lookup fills CODPRODUCTO, PREBRUTO, NUMIVA
     * and COSTOULTIMO for AddCarrito to read, and Grabar reuses the same fields as loop variables
     * while it writes each line, so their values after a save belong to the last line written.
     */
    public String NUMPRESUPUESTO, CODCOMPROBANTE, CODMONEDA,
            CODPRESUPUESTO, CANTIDAD, CODPRODUCTO, PRECIOVENTABRUTO, COSTOULTIMO, DESCUENTODET,
            NUMIVA, IVA, PORCENCOMI, PRENETO, PRECIOVENTANETO, PRECIOVENTALISTA,
            CANTIDADDETALLE, CODEMPRESA, LINEANUMERO, PREBRUTO, COHEFICIENTE, TIPOVENTA,
            TIPOPRECIO, CODUSUARIO, CODCLIENTE, CODVENDEDOR,
            CODSUCURSAL, PORCENTAJEDESCUENTO, DESPRODUCTO, TOTALDESCUENTO, COTIZACION1, COTIZACION2,
            FECHAPRESUPUESTO, ESTADO, MODALIDADPAGO, USUAUTORI, DESCUENTO, DIRENVIO, CODLISTA, GPS_LATITUD, GPS_LONGITUD, FECHAAUTORI, FECHAENVIO, FECGRA;


    /**
     * Tax totals rebuilt from zero at the start of each Grabar run and summed line by line.
     */
    public double TOTALEXENTA, TOTALGRAVADA, TOTALIVA;
    public CheckBox descuento1,descuento2;

    /**
     * Rounds to the given number of decimals by scaling, rounding with Math.round and scaling
     * back, for example 12.34567 with 3 becomes 12345.67, then 12346, then 12.346. Halves round
     * up, and a null argument fails on unboxing.
     */
    public static Double FormatearDecimales(final Double valor, final Integer decimales) {
        return Math.round(valor * Math.pow(10, decimales)) / Math.pow(10, decimales);
    }


    /**
     * Reads the order context from the launching intent, loads the client's credit limit, and in
     * edit mode rebuilds both lists from the stored detail lines before wiring the key, text and
     * long-press listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pedido_detalle);

        add = findViewById(R.id.btadd);
        guardar = findViewById(R.id.imageButton5);
        carrito  = findViewById(R.id.carrito);
        cantidaddet = findViewById(R.id.cantidaddet);
        cred = findViewById(R.id.cred);
        codprod = findViewById(R.id.codprod);
        canprod = findViewById(R.id.canprod);
        nomprod = findViewById(R.id.nomprod);
        precprod = findViewById(R.id.precprod);
        improd = findViewById(R.id.improd);
        modpag = findViewById(R.id.modpag);
        fecped = findViewById(R.id.fecped);
        nomven = findViewById(R.id.nomven);
        nomcli = findViewById(R.id.nomcli);
        totalgral = findViewById(R.id.totalgral);
        ListaDetalle = new ArrayList<>();
        ListaDetalleMostrar = new ArrayList<>();
        // Every key read below must be present: MODALIDADPAGO, GPS_LATITUD, GPS_LONGITUD and
        // modificar are later used with equals or parseInt, so a missing extra stops the screen
        // with an exception.
        Bundle extras = getIntent().getExtras();
        MODALIDADPAGO = extras.getString("codpag");
        FECHAPRESUPUESTO = extras.getString("fecped");
        CODCLIENTE = extras.getString("codcliE");
        CODVENDEDOR = extras.getString("codvenE");
        CODLISTA = extras.getString("LISTA");
        GPS_LATITUD = extras.getString("LAT");
        GPS_LONGITUD = extras.getString("LON");
        nomvenE = extras.getString("nomven");
        nomcliE = extras.getString("nomcli");
        email = extras.getString("email");
        modpag.setText(extras.getString("modpag"));
        modificar = extras.getString("modificar");

        fecped.setText(FECHAPRESUPUESTO);
        nomven.setText(nomvenE);
        nomcli.setText(nomcliE);

        // Requests external storage write access with request code 1000, the same code
        // onRequestPermissionsResult checks; the PDF attachment path built in imprimir lies in the
        // public Downloads folder.
        int permisoSD = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permisoCam = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permisoSD != PackageManager.PERMISSION_GRANTED && permisoCam != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);

        // Payment mode "1" is the only mode that shows the credit limit and the only one
        // ValidarVenta checks against it.
        if(MODALIDADPAGO.equals("1"))
        {
            cred.setVisibility(View.VISIBLE);
        }

        // When the client has no row, limcredito stays 0.0, so in payment mode "1" any positive
        // total triggers the over-limit dialog.
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();
        Cursor filacli = db.rawQuery("SELECT LIMCREDITO FROM CLIENTES WHERE CODCLIENTE = ?", new String[]{CODCLIENTE});
        if (filacli.moveToFirst())
        {

            limcredito = filacli.getDouble(0);
            cred.setText(Double.toString(limcredito));
        }
        enviado="0";
        //Modificacion de pedido

        if(Integer.parseInt(modificar) == 1)
        {
            // Edit mode: both totals start from the stored order total, so later adds and deletes
            // adjust that figure instead of recomputing it from the lines.
            TOTALDETALLE = FormatearDecimales(extras.getDouble("TOTAL"),3);
            codpresu = extras.getString("codpresu");
            NUMPRESUPUESTO = extras.getString("presupuestonro");
            enviado=extras.getString("enviado");
            cantidaddet.setText(extras.getString("cantdet"));
            CANTIDADDETALLE= extras.getString("cantdet");
            // Seeds the line counter from the stored line count, so a line added next gets number
            // count + 1; the "cantdet" extra must be a whole number.
            conteo = Integer.parseInt( extras.getString("cantdet"));
            totalpedido = FormatearDecimales(extras.getDouble("TOTAL"),3);
            totalgral.setText(Double.toString(totalpedido));

            // With the value 0 or 1 the entry fields start disabled, so an edited order can only
            // be changed by picking a line and choosing Modificar, which enables them again.
            if (Integer.parseInt(enviado) == 1 || Integer.parseInt(enviado) == 0  ){
                add.setEnabled(false);
                canprod.setEnabled(false);
                codprod.setEnabled(false);
            }

            AjerureSQLite admin1= new AjerureSQLite(getApplicationContext());
            SQLiteDatabase base = admin1.getWritableDatabase();
            // Joins each stored line with its product and IVA row to get the description,
            // coefficient and barcode that the display entry needs; lines whose product or IVA row
            // is missing are not returned by the inner joins.
            Cursor fila = base.rawQuery("SELECT RTRIM(PVD.CODPRODUCTO), LINEANUMERO, RTRIM(P.DESPRODUCTO), PVD.CANTIDAD, PVD.PRECIOVENTABRUTO, PVD.PRECIOVENTANETO, PVD.PRECIOVENTALISTA, PVD.IVA, PVD.COSTOULTIMO, IVA.COHEFICIENTE, RTRIM(P.CODIGOBARRA) FROM PRESUPUESTOVENTASDETALLE " +
                    "PVD INNER JOIN PRODUCTOS P ON PVD.CODPRODUCTO = P.CODPRODUCTO INNER JOIN IVA IVA ON P.CODIVA = IVA.CODIVA WHERE " +
                    "CODPRESUPUESTO = ?", new String[]{codpresu});
            while (fila.moveToNext())
            {
                CODPRODUCTO = fila.getString(0);
                LINEANUMERO = fila.getString(1);
                DESPRODUCTO = fila.getString(2);
                CANTIDAD = fila.getString(3);
                COHEFICIENTE = fila.getString(9);
                PREBRUTO = Double.toString(fila.getDouble(4));
                // The gross price is rounded to a whole number the same way ConsultaProducto
                // rounds it, for example 1234.6 becomes "1235".
                PREBRUTO = Integer.toString((int)Math.round(Double.parseDouble(PREBRUTO)));
                PRENETO = fila.getString(5);
                PRECIOVENTALISTA = fila.getString(6);

                NUMIVA = fila.getString(7);
                COSTOULTIMO = fila.getString(8);


                // The amount is quantity times price, for example quantity 2 at 1235 gives
                // "2470.0"; Borrar later reads this last field back to subtract it.
                ListaDetalleMostrar.add(LINEANUMERO+" | "+fila.getString(10)+" | "+DESPRODUCTO+" | "+CANTIDAD+" | "+Double.parseDouble(PREBRUTO)+" | "+String.valueOf(Double.parseDouble(CANTIDAD)* Double.parseDouble(PREBRUTO)));
                // Same line in the ten-field form Grabar parses; the price appears twice and the
                // product code sits in the second field.
                ListaDetalle.add(LINEANUMERO+" | "+CODPRODUCTO+" | "+fila.getString(10)+ " | "+DESPRODUCTO+" | "+CANTIDAD+" | "
                        +PREBRUTO+" | "+NUMIVA+" | "+COSTOULTIMO + " | " +Double.parseDouble(PREBRUTO)+" | "+String.valueOf(Double.parseDouble(CANTIDAD)* Double.parseDouble(PREBRUTO)));

            }
            fila.close();
            base.close();
            adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
            carrito.setAdapter(adapter);
        }
        else
        {
            // New orders start listening for location fixes, which overwrite the GPS strings that
            // Grabar checks before saving.
            locationStart();
            if(!GPS_LATITUD.equals("..."))
                if(!GPS_LONGITUD.equals("..."));
        }

        // On Enter in the quantity field, computes the line amount as quantity times the current
        // PREBRUTO, rounded to 3 decimals, for example 3 at 1235 gives 3705.0; the quantity must
        // be a whole number because it goes through Integer.parseInt.
        canprod.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Returning true consumes the Enter so no newline is inserted; focus then goes
                // back to the code field for the next product.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    if(!canprod.getText().toString().equals("") && !precprod.getText().toString().equals("...")) {

                        improd .setText(String.valueOf(FormatearDecimales(Integer.parseInt(canprod.getText().toString()) * Double.parseDouble(PREBRUTO),3)));
                    }
                    codprod.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Any change to the quantity resets the amount to "...", so the amount must be recomputed
        // with Enter after the last edit or AddCarrito refuses the line.
        TextWatcher MyTextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                improd.setText("...");
            }
            public void afterTextChanged(Editable s) { }
        };
        canprod.addTextChangedListener(MyTextWatcher);

        // Any change to the code invalidates the previous lookup by resetting name, price and
        // amount to "...", which keeps a stale price from being added with a new code.
        TextWatcher MyTextWatcher1 = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                improd.setText("...");
                nomprod.setText("...");
                precprod.setText("...");
            }
            public void afterTextChanged(Editable s) { }
        };
        codprod.addTextChangedListener(MyTextWatcher1);

        // Enter in the code field runs the same lookup as the search button.
        codprod.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    ConsultaProducto();
                    return true;
                }
                return false;
            }
        });

        // Long-press editing is set up only when enviado is 0; for any other value rows cannot be
        // deleted or modified.
        if(Integer.parseInt(enviado) == 0 )
        {
            carrito.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(PedidoDetalle.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage("Seleccione: ");
                    builder.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Borrar reads the row to remove from codelim, so the clicked position
                            // is stored before calling it.
                            codelim = i;
                            // Evaluated as (edit mode and no product loaded) or new order: in edit
                            // mode a row cannot be deleted while a product is pending in the entry
                            // fields.
                            if (Integer.parseInt(modificar) == 1 && nomprod.getText().toString().equals("...") || Integer.parseInt(modificar) == 0)
                            {
                                Borrar();
                            }
                            else
                            {
                                Toast.makeText(PedidoDetalle.this, "Modificacion en proceso...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Edit mode offers Modificar as the second button; new orders get a Cancelar
                    // button instead.
                    if (Integer.parseInt(modificar) == 1)
                    {
                        builder.setNegativeButton("Modificar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                    if (precprod.getText().equals("..."))
                                    {
                                        // Modificar reads the row at codelim, so the index is
                                        // stored before the call.
                                        codelim = i;
                                        Modificar();
                                    }
                                    else
                                    {
                                        Toast.makeText(PedidoDetalle.this, "Agregar al carrito primero", Toast.LENGTH_SHORT).show();
                                        dialog.cancel();
                                    }
                            }
                        });

                    }
                    else
                    {
                        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (precprod.getText().equals("..."))
                                {
                                            codelim = i;
                                            dialog.cancel();
                                }
                            }
                        });
                    }
                    builder.show();
                    return true;
                }
            });
        }

        // Puts focus on the code field when it is empty, otherwise on the quantity.
        if(codprod.getText().toString().equals("")) {
            codprod.requestFocus();
        } else {
            canprod.requestFocus();
        }
        // The client cursor and database opened for the credit limit stay open through the whole
        // setup and are closed only here.
        filacli.close();
        db.close();
    }

    /**
     * Receives the barcode chosen in the picker started by ConsultaProducto with request code 1;
     * setting it fires the code text watcher, and the second lookup now has a non-empty code and
     * queries the database.
     */
    protected  void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            String dato = data.getStringExtra("datos");
             codprod.setText(dato);
            ConsultaProducto();
        }
    }

    /**
     * With an empty code, opens ProductosActivity with coduso 2 and waits for its result instead
     * of querying; otherwise looks the barcode up in the client's price list.
     */
    public void ConsultaProducto() {
        if (codprod.getText().toString().equals("")) {
            Intent i = new Intent(PedidoDetalle.this, ProductosActivity.class);
            i.putExtra("coduso", 2);
            startActivityForResult(i, 1);
        }
        else
        {
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = admin.getWritableDatabase();
            String cod1 = codprod.getText().toString();
            // Matches the trimmed barcode within the price list CODLISTA through comma joins with
            // PRECIO and IVA; a product without a price in that list is reported as not found.
            Cursor fila = db.rawQuery("select RTRIM(PRO.DESPRODUCTO), PRO.ULTIMOCOSTO, RTRIM(IVA.NUMIVA), PRE.PRECIOVENTA, IVA.COHEFICIENTE, PRO.CODPRODUCTO\n"+
                    "from PRODUCTOS PRO, PRECIO PRE, IVA IVA \n"+

                    "where PRE.CODPRODUCTO=PRO.CODPRODUCTO \n"+
                    "AND PRO.CODIVA=IVA.CODIVA AND PRE.CODLISTA = ? AND RTRIM(PRO.CODIGOBARRA)=?", new String[]{CODLISTA, cod1});

            // Only the first matching row is used.
            if (fila.moveToFirst())
            {
                nomprod.setText(fila.getString(0));
                COSTOULTIMO = fila.getString(1);
                NUMIVA = fila.getString(2);
                COHEFICIENTE = fila.getString(4);
                // The list price is multiplied by the IVA coefficient and rounded to a whole
                // number, for example 999 with coefficient 1.5 gives 1498.5 and then "1499"; this
                // rounded value is what AddCarrito and the Enter handler use.
                double vaux = fila.getDouble(3);
                vaux=vaux*Double.parseDouble(COHEFICIENTE);
                PREBRUTO = Double.toString(vaux);
                 PREBRUTO = Integer.toString((int)Math.round( Double.parseDouble(PREBRUTO)));
                precprod.setText(PREBRUTO);
                // The internal product code, kept apart from the barcode typed in codprod; Grabar
                // writes this one into the detail rows.
                CODPRODUCTO = fila.getString(5);
            }
            else
            {
                // Clearing the code fires its text watcher, which resets price and amount too, so
                // AddCarrito refuses until a valid product is found.
                codprod.setText("");
                nomprod.setText("...");
                Toast.makeText(PedidoDetalle.this, "No se encuentra producto, verificar precio por tipo", Toast.LENGTH_SHORT).show();
            }
            fila.close();
            db.close();
            canprod.requestFocus();
        }
    }

    /**
     * Adds the pending product only when name, quantity, price and amount are all filled, which
     * means a successful lookup followed by Enter in the quantity field; an order holds at most 16
     * lines.
     */
    public void AddCarrito(View view){
        if(!nomprod.getText().toString().equals("...") && !canprod.getText().toString().equals("") && !precprod.getText().toString().equals("...") && !improd.getText().toString().equals("...") ){
            if(ListaDetalle.size()<16) {
                // Enables the code field again, since Modificar disables it while a line is being
                // changed.
                codprod.setEnabled(true);
                // The counter goes up and is shown as the line count before the line is built, so
                // the new line number is the new count.
                conteo += 1;
                double vi = Double.parseDouble(improd.getText().toString());
                totalpedido = totalpedido + vi;
                totalgral.setText(String.valueOf(FormatearDecimales(totalpedido,3)));
                cantidaddet.setText(Integer.toString(conteo));
                if (Integer.parseInt(modificar) == 1 && mod == 1) {
                    conteo = Integer.parseInt(LINEANUMERO);
                }


                // Both entries must be appended together so the same index addresses the same line
                // in each list.
                ListaDetalleMostrar.add(conteo + " | " + codprod.getText().toString() + " | " + nomprod.getText().toString() + " | " + canprod.getText().toString() + " | "
                        + Double.parseDouble(PREBRUTO) + " | " + improd.getText().toString());
                ListaDetalle.add(conteo + " | " + CODPRODUCTO + " | " + codprod.getText().toString() + " | " + nomprod.getText().toString() + " | " + canprod.getText().toString() + " | "
                        + Double.parseDouble(PREBRUTO) + " | " + NUMIVA + " | " + COSTOULTIMO+" | "+Double.parseDouble(PREBRUTO)+" | "+improd.getText().toString());

                adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
                carrito.setAdapter(adapter);


                // Keeps the raw line amounts in step with totalpedido; Grabar compares this sum
                // with the total it derives from the tax split.
                TOTALDETALLE += Double.parseDouble(improd.getText().toString().trim());
                desctotal += desc;

                // Resetting the code first fires its watcher, then the explicit "..." values leave
                // all lookup fields empty for the next product.
                codprod.setText("");
                canprod.setText("");
                nomprod.setText("...");
                precprod.setText("...");
                improd.setText("...");

                // Restores the counter from the displayed count, undoing the line-number
                // substitution made for a modified line.
                conteo = Integer.parseInt(cantidaddet.getText().toString());
                mod = 0;
                codprod.requestFocus();
                Toast.makeText(PedidoDetalle.this, "Producto agregado al carrito", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // With 16 lines already present, the pending product is discarded and the count is
                // left unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Aviso!!");
                builder.setMessage("Ya tiene 16 detalles agregados");
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();

                codprod.setText("");
                canprod.setText("");
                nomprod.setText("...");
                precprod.setText("...");
                improd.setText("...");

                cantidaddet.setText(Integer.toString(conteo));
            }

        }
        else {
            Toast.makeText(PedidoDetalle.this, "Hay parametros vacios", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the line at codelim and subtracts its amount, found by scanning the display entry
     * backwards to its last '|'; for example "3 | 789 | Item | 2 | 1235.0 | 2470.0" yields "
     * 2470.0", which parseDouble accepts with its surrounding spaces.
     */
    public void Borrar()
    {
        String detalle = ListaDetalleMostrar.get(codelim);
        for (int j = detalle.length() - 1; j > 0; j--)
        {
            if (detalle.charAt(j) == '|') {
                totalpedido = totalpedido - Double.parseDouble(detalle.substring(j + 1, detalle.length()));
                totalgral.setText(String.valueOf(FormatearDecimales(totalpedido,3)));
                conteo -= 1;
                cantidaddet.setText(Integer.toString(conteo));
                TOTALDETALLE -= Double.parseDouble(detalle.substring(j + 1, detalle.length()));
                break;
            }
        }
        // The same index comes out of both lists, keeping them aligned for Grabar and later
        // deletions.
        ListaDetalleMostrar.remove(codelim);
        ListaDetalle.remove(codelim);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
        carrito.setAdapter(adapter);
        // No toast in edit mode, so the Borrar that Modificar runs internally stays silent.
        if (Integer.parseInt(modificar)==0) {
            Toast.makeText(PedidoDetalle.this, "Borrado", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Save button; Grabar disables it at its start and after saving, and only the Reintentar path
     * of the missing-location dialog enables it again.
     */
    ImageButton guardar;
    /**
     * In edit mode the confirmation goes straight to imprimir for the current codpresu without
     * calling Grabar; a new order goes through ValidarVenta, which saves it.
     */
    public void Confirmar(View view) {
        if (Integer.parseInt(modificar) == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirmar");
            builder.setMessage("¿Enviar Presupuesto?");
            builder.setCancelable(false);

            builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    imprimir(codpresu);

                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();
                }
            });
            builder.show();
        }
        else
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirmar");
            builder.setMessage("¿Está seguro?");
            builder.setCancelable(false);

            builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ValidarVenta();
                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Accepts 1 to 16 lines, refuses while an edited order has a product pending in the entry
     * fields, and asks for confirmation when a payment-mode "1" order exceeds the credit limit.
     */
    public void ValidarVenta()
    {
        if ((!ListaDetalleMostrar.isEmpty() && ListaDetalleMostrar.size() <= 16))
        {
            // Parsed as (edit mode and nothing pending) or new order, the same rule used for
            // deleting a row.
            if (Integer.parseInt(modificar) == 1 && (nomprod.getText().toString().equals("...")) || Integer.parseInt(modificar) == 0)
            {
                // For example, a limit of 5000 and a total of 6000 in payment mode "1" shows the
                // dialog, and Grabar runs only on Confirmar; other modes save without a limit
                // check.
                if (totalpedido > limcredito && MODALIDADPAGO.equals("1"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PedidoDetalle.this);
                    builder.setTitle("Alerta");
                    builder.setMessage("Este pedido supera el Limite de Crédito, ¿Desea continuar?");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Grabar();
                            guardar.setEnabled(false);
                        }
                    });
                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }else
                        {
                            Grabar();
                            guardar.setEnabled(false);
                        }


            }
            else {
                Toast.makeText(this, "Modificacion en proceso...", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(),"Verifique los detalles", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the order: checks that a location was obtained, finds the voucher type, fills the
     * fixed header values, then either stores everything locally or, when Main.CONEX is not 0,
     * also sends it to the server and verifies the send before committing.
     */
    public void Grabar() {

        guardar.setEnabled(false);
        // A location counts as missing when either coordinate is empty or the text "0.0"; the
        // Localizacion listener fills these strings with "" + a double, so a zero reading arrives
        // as "0.0".
        if(!GPS_LONGITUD.equals("") && !GPS_LATITUD.equals("") && !GPS_LONGITUD.equals("0.0") && !GPS_LATITUD.equals("0.0"))
        {
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = admin.getWritableDatabase();

            // The first voucher type whose description matches the LIKE pattern is used; without a
            // match nothing is saved and the "no voucher type" toast is shown.
            Cursor filacomp = db.rawQuery("select CODCOMPROBANTE from TIPOCOMPROBANTE where DESCOMPROBANTE LIKE '%PEDIDOS%AJERURE%'", null);
            if (filacomp.moveToFirst()) {
                CODCOMPROBANTE = filacomp.getString(0);
                CODMONEDA = "1";
                // Save timestamp in dd-MM-yyyy HH:mm:ss format; it is also used as the send date
                // on the local path.
                FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                FECHAENVIO = FECGRA;
                CODSUCURSAL = "17";
                CODUSUARIO = "1";
                CODEMPRESA = "1";
                PORCENTAJEDESCUENTO = "0"; //sERIA EL PORCENTAJE.
                // desctotal is the sum kept by AddCarrito, stored as text for the header.
                TOTALDESCUENTO = String.valueOf(desctotal); // EL TOTAL DEL IMPORTE POR EL PORCENTAJE DE LOS PRODUCTOS C/DESC.
                COTIZACION1 = "1";
                COTIZACION2 = "4500";
                TIPOVENTA = MODALIDADPAGO;
                TIPOPRECIO = "0";
                ESTADO = "0";
                DIRENVIO = "1";
                TOTALEXENTA = 0;
                TOTALGRAVADA = 0;
                TOTALIVA = 0;
                // The connection is requested before the branch and CONEX is read afterwards, so
                // the choice between local-only and remote saving depends on what ConexionBD
                // leaves in that flag.
                Connection cn = Main.ConexionBD();
                if (Main.CONEX == 0) {
                    // Local save of an edited order: its stored lines are deleted and rewritten
                    // below under the same code, and the existing header only gets its totals
                    // updated.
                    if (Integer.parseInt(modificar) == 1) {
                        db.execSQL("DELETE FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = ?", new Object[]{codpresu});
                        CODPRESUPUESTO = codpresu;
                    } else {
                        // A new local order takes the highest stored code and number plus one; on
                        // an empty table both maxima are null and become "0", so the first order
                        // gets code 1 and number 1, and a maximum of 41 gives 42.
                        Cursor filamax = db.rawQuery("select max(CODPRESUPUESTO), max(NUMPRESUPUESTO) from PRESUPUESTOVENTAS", null);
                        String CODPRESUPUESTO1;
                        String NUMPRESUPUESTO1;
                        if (filamax.moveToFirst()) {
                            CODPRESUPUESTO1 = filamax.getString(0);
                            NUMPRESUPUESTO1 = filamax.getString(1);

                            if (CODPRESUPUESTO1 != null) {
                                CODPRESUPUESTO = filamax.getString(0);
                            } else {
                                CODPRESUPUESTO = "0";
                            }
                            if (NUMPRESUPUESTO1 != null) {
                                NUMPRESUPUESTO = filamax.getString(1);
                            } else {
                                NUMPRESUPUESTO = "0";
                            }
                            CODPRESUPUESTO = Integer.toString(Integer.parseInt(CODPRESUPUESTO) + 1);
                            NUMPRESUPUESTO = Integer.toString(Integer.parseInt(NUMPRESUPUESTO) + 1);

                        }
                        filamax.close();

                        AjerureSQLite admin1 = new AjerureSQLite(getApplicationContext());
                        CANTIDADDETALLE= cantidaddet.getText().toString();

                        // The header is inserted with zero tax totals, which the UPDATE after the
                        // detail loop replaces with the computed values.
                        admin1.InsertPedidoCab(CODPRESUPUESTO, CODMONEDA , CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL,
                                CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, String.valueOf(TOTALEXENTA), String.valueOf(TOTALGRAVADA),
                                String.valueOf(TOTALIVA), TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO, TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA, FECHAAUTORI, USUAUTORI, DIRENVIO, CODLISTA, GPS_LATITUD, GPS_LONGITUD, "0", null, CANTIDADDETALLE);
                    }
                    // Walks ListaDetalle by '|' positions: skips the line number, reads the
                    // product code, skips barcode and description, then reads quantity, price, IVA
                    // and cost, ignoring the last two fields. Each value keeps its surrounding
                    // spaces, so a product code reads as " 789 ".
                    int h = 0;

                    while (h < ListaDetalle.size()) {
                        String cadena = ListaDetalle.get(h);
                        for (int j = 0; j < cadena.length(); j++) {
                            if (cadena.charAt(j) == '|') {
                                pos = j + 1;
                                break;
                            }
                        }
                        for (int i = pos; i < cadena.length(); i++) {
                            if (cadena.charAt(i) == '|') {
                                CODPRODUCTO = cadena.substring(pos, i);
                                pos = i + 1;
                                break;
                            }
                        }
                        for (int i = pos; i < cadena.length(); i++) {
                            if (cadena.charAt(i) == '|') {
                                pos = i + 1;
                                break;
                            }
                        }
                        for (int i = pos; i < cadena.length(); i++) {
                            if (cadena.charAt(i) == '|') {
                                pos = i + 1;
                                break;
                            }
                        }
                        for (int i = pos; i < cadena.length(); i++) {
                            if (cadena.charAt(i) == '|') {
                                CANTIDAD = cadena.substring(pos, i);
                                pos = i + 1;
                                break;
                            }
                        }
                        for (int i = pos; i < cadena.length(); i++) {
                            if (cadena.charAt(i) == '|') {
                                PREBRUTO = cadena.substring(pos, i);
                                pos = i + 1;
                                break;
                            }
                        }
                        for (int i = pos; i < cadena.length(); i++) {
                            if (cadena.charAt(i) == '|') {
                                NUMIVA = cadena.substring(pos, i);
                                pos = i + 1;
                                break;
                            }
                        }
                        for (int i = pos; i < cadena.length(); i++) {
                            if (cadena.charAt(i) == '|') {
                                COSTOULTIMO = cadena.substring(pos, i);
                                pos = i + 1;
                                break;
                            }
                        }
                        // The net price is the gross price divided by 1.10 and the difference
                        // counts as IVA; a gross of 1100 gives a net near 1000 and an IVA near 100
                        // per unit.
                        PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.10);
                        // The IVA field is compared with its spaces as parsed, so only " 0 " marks
                        // a line as exempt; every other value is added to the taxed total.
                        if (NUMIVA.equals(" 0 ")) {
                            // Each running total is rounded to 3 decimals and then to a whole
                            // number after every line, for example two units at 1100 add about
                            // 2000 to the taxed total.
                            TOTALEXENTA = FormatearDecimales( TOTALEXENTA+(Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD)),3);
                            TOTALEXENTA=(int)Math.round(TOTALEXENTA);
                        } else {
                            TOTALGRAVADA = FormatearDecimales( (TOTALGRAVADA+(Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD))),3);
                            TOTALGRAVADA=(int)Math.round(TOTALGRAVADA);

                        }
                        // IVA is accumulated for every line, exempt ones included, as (gross -
                        // net) times quantity.
                        TOTALIVA = FormatearDecimales( (TOTALIVA+((Double.parseDouble(PREBRUTO)-Double.parseDouble(PRENETO)) * Double.parseDouble(CANTIDAD))),3);
                        TOTALIVA=(int)Math.round(TOTALIVA);
                        //Detalle
                        h++;
                        // Lines are renumbered 1 to n in list order, so numbers left by deleted
                        // lines are not carried into storage.
                        LINEANUMERO = String.valueOf(h);
                        PRECIOVENTANETO = PRENETO;
                        PRECIOVENTABRUTO = PREBRUTO;
                        PRECIOVENTALISTA = PREBRUTO;
                        IVA = NUMIVA;
                        DESCUENTO = "0";
                        PORCENCOMI = "1";
                        AjerureSQLite admin2 = new AjerureSQLite(getApplicationContext());
                        admin2.InsertPedidoDet( CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO, CODMONEDA, CANTIDAD, PRECIOVENTABRUTO, PRECIOVENTANETO, PRECIOVENTALISTA,
                                COSTOULTIMO, IVA, DESCUENTO, PORCENCOMI );
                    }

                    // The saved count is whatever cantidaddet shows, which AddCarrito and Borrar
                    // keep equal to the number of lines.
                    CANTIDADDETALLE = cantidaddet.getText().toString();


                    db.execSQL("UPDATE PRESUPUESTOVENTAS SET TOTALEXENTA=?, TOTALGRAVADA=?, CANTIDADDETALLE=?, TOTALIVA=? WHERE CODPRESUPUESTO=?",
                            new Object[]{TOTALEXENTA, TOTALGRAVADA, CANTIDADDETALLE, TOTALIVA, CODPRESUPUESTO});
                    Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_SHORT).show();
                    // After a local-only save the screen closes without generating a PDF.
                    finish();
                } else {
                    //Conexion BD
                    // The connection opened above and one transaction: a failure leaves nothing
                    // of this order on the server.
                    try {
                        // Statements on this connection stay uncommitted until one of the commit
                        // calls below, so the header and detail inserts are applied together.
                        cn.setAutoCommit(false);
                        Statement stmt = cn.createStatement();
                        // New code and number come from the remote table. The code is
                        // MAX(codpresupuesto) + 1 over all rows (getInt reads an empty table's
                        // NULL as 0). The number is the maximum numpresupuesto among rows with
                        // CODCOMPROBANTE 18, plus 1, where isnull turns "no rows" into 0.
                        ResultSet RS = stmt.executeQuery("select MAX(codpresupuesto) as MAXCOD, (select isnull(MAX(numpresupuesto),0) from PRESUPUESTOVENTAS where CODCOMPROBANTE = 18) as MAXNUM from PRESUPUESTOVENTAS");
                        // Local work happens before any remote write: lines are cleared, the
                        // header is inserted or renamed, and lines are rewritten under the new
                        // server code.
                        if (RS.next()) {

                            // Removes the local lines of the order being edited, because they are
                            // written again below under the new code.
                            db.execSQL("DELETE FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = ?", new Object[]{codpresu});

                            // Example: a server maximum code of 120 and voucher maximum number of
                            // 57 give code 121 and number 58, used both locally and remotely.
                            CODPRESUPUESTO = String.valueOf(RS.getInt("MAXCOD") + 1);
                            NUMPRESUPUESTO = String.valueOf(Integer.parseInt(RS.getString("MAXNUM")) + 1);
                            FECHAENVIO = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());


                            AjerureSQLite admin1 = new AjerureSQLite(getApplicationContext());
                            CANTIDADDETALLE= cantidaddet.getText().toString();
                            // An edited order's local header is renamed to the new code and number
                            // and marked ENVIADO 1 here, before the remote commit; a new order
                            // gets a fresh local header instead.
                            if (Integer.parseInt(modificar) == 1)
                            {
                                ContentValues consulta = new ContentValues();
                                consulta.put("CODPRESUPUESTO", CODPRESUPUESTO);
                                consulta.put("NUMPRESUPUESTO", NUMPRESUPUESTO);
                                consulta.put("ENVIADO", "1");
                                consulta.put("FECHAENVIO", FECHAENVIO);
                                consulta.put("CANTIDADDETALLE", CANTIDADDETALLE);
                                db.update("PRESUPUESTOVENTAS", consulta, "CODPRESUPUESTO=?", new String[]{codpresu});


                            } else {
                                admin1.InsertPedidoCab(CODPRESUPUESTO, CODMONEDA, CODCOMPROBANTE, CODCLIENTE, CODVENDEDOR, CODSUCURSAL,
                                        CODUSUARIO, CODEMPRESA, NUMPRESUPUESTO, FECHAPRESUPUESTO, PORCENTAJEDESCUENTO, String.valueOf(TOTALEXENTA), String.valueOf(TOTALGRAVADA),
                                        String.valueOf(TOTALIVA), TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO, TIPOVENTA, TIPOPRECIO, ESTADO, FECGRA, FECHAAUTORI, USUAUTORI, DIRENVIO, CODLISTA, GPS_LATITUD, GPS_LONGITUD, "0", null, CANTIDADDETALLE);
                            }
                            // Same field parsing and tax accumulation as the local-only path,
                            // writing local lines under the new code.
                            int h = 0;
                            while (h < ListaDetalle.size()) {
                                String cadena = ListaDetalle.get(h);
                                for (int j = 0; j < cadena.length(); j++) {
                                    if (cadena.charAt(j) == '|') {
                                        pos = j + 1;
                                        break;
                                    }
                                }

                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        CODPRODUCTO = cadena.substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        CANTIDAD = cadena.substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        PREBRUTO = cadena.substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        NUMIVA = cadena.substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        COSTOULTIMO = cadena.substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.10);
                                if (NUMIVA.equals(" 0 ")) {
                                    TOTALEXENTA = FormatearDecimales( TOTALEXENTA+(Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD)),3);
                                    TOTALEXENTA=(int)Math.round(TOTALEXENTA);
                                } else {
                                    TOTALGRAVADA = FormatearDecimales( (TOTALGRAVADA+(Double.parseDouble(PRENETO) * Double.parseDouble(CANTIDAD))),3);
                                    TOTALGRAVADA=(int)Math.round(TOTALGRAVADA);

                                }
                                TOTALIVA = FormatearDecimales( (TOTALIVA+((Double.parseDouble(PREBRUTO)-Double.parseDouble(PRENETO)) * Double.parseDouble(CANTIDAD))),3);
                                TOTALIVA=(int)Math.round(TOTALIVA);
                                //Detalle
                                h++;
                                LINEANUMERO = String.valueOf(h);
                                PRECIOVENTANETO = PRENETO;
                                PRECIOVENTABRUTO = PREBRUTO;
                                PRECIOVENTALISTA = PREBRUTO;
                                IVA = NUMIVA;
                                DESCUENTO = "0";
                                PORCENCOMI = "1";
                                admin1.InsertPedidoDet(CODPRODUCTO, CODPRESUPUESTO, LINEANUMERO, CODMONEDA, CANTIDAD, PRECIOVENTABRUTO, PRECIOVENTANETO, PRECIOVENTALISTA, COSTOULTIMO, IVA, DESCUENTO, PORCENCOMI);

                            }

                            // Stores the computed totals on the local header under its new code.
                            db.execSQL("UPDATE PRESUPUESTOVENTAS SET TOTALEXENTA=?, TOTALGRAVADA=?, TOTALIVA=? WHERE CODPRESUPUESTO=?",
                                    new Object[]{TOTALEXENTA, TOTALGRAVADA, TOTALIVA, CODPRESUPUESTO});

                            CANTIDADDETALLE = cantidaddet.getText().toString();

                            // DESCUENTO holds the "0" set by the last loop pass, so TOTALGRAL is
                            // exempt plus taxed plus IVA; for two units at 1100 taxed that is
                            // about 2000 + 200 = 2200.
                            TOTALGRAL = FormatearDecimales(((TOTALEXENTA + TOTALGRAVADA + TOTALIVA) - Double.parseDouble(DESCUENTO)),3);

                            // The remote header is inserted with the totals already computed, so a
                            // single insert carries the complete header.
                            PreparedStatement PS = cn.prepareStatement("INSERT into PRESUPUESTOVENTAS (CODPRESUPUESTO,CODMONEDA,CODCOMPROBANTE,CODCLIENTE,CODVENDEDOR,CODSUCURSAL,CODUSUARIO,CODEMPRESA,NUMPRESUPUESTO,FECHAPRESUPUESTO,PORCENTAJEDESCUENTO,TOTALEXENTA,TOTALGRAVADA,TOTALIVA,TOTALDESCUENTO,COTIZACION1,COTIZACION2,MODALIDADPAGO,TIPOVENTA,TIPOPRECIO,ESTADO,FECGRA,FECHAAUTORI,USUAUTORI,DIRENVIO,CODLISTA,GPS_LATITUD,GPS_LONGITUD,FECHAENVIO,CANTIDADDETALLE) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                            PS.setString(1, CODPRESUPUESTO);
                            PS.setString(2, CODMONEDA);
                            PS.setString(3, CODCOMPROBANTE);
                            PS.setString(4, CODCLIENTE);
                            PS.setString(5, CODVENDEDOR);
                            PS.setString(6, CODSUCURSAL);
                            PS.setString(7, CODUSUARIO);
                            PS.setString(8, CODEMPRESA);
                            PS.setString(9, NUMPRESUPUESTO);
                            PS.setString(10, FECHAPRESUPUESTO);
                            PS.setString(11, PORCENTAJEDESCUENTO);
                            PS.setDouble(12, TOTALEXENTA);
                            PS.setDouble(13, TOTALGRAVADA);
                            PS.setDouble(14, TOTALIVA);
                            PS.setString(15, TOTALDESCUENTO);
                            PS.setString(16, COTIZACION1);
                            PS.setString(17, COTIZACION2);
                            PS.setString(18, MODALIDADPAGO);
                            PS.setString(19, TIPOVENTA);
                            PS.setString(20, TIPOPRECIO);
                            PS.setString(21, ESTADO);
                            PS.setString(22, FECGRA);
                            PS.setString(23, FECHAAUTORI);
                            PS.setString(24, USUAUTORI);
                            PS.setString(25, DIRENVIO);
                            PS.setString(26, CODLISTA);
                            PS.setString(27, GPS_LATITUD);
                            PS.setString(28, GPS_LONGITUD);
                            PS.setString(29, FECHAENVIO);
                            PS.setString(30,CANTIDADDETALLE);

                            PS.execute();
                            // Parses the lines again for the remote detail rows; totals are not
                            // accumulated in this loop, only the inserted rows are counted.
                            int h1 = 0;
                            while (h1 < ListaDetalle.size()) {
                                String cadena = ListaDetalle.get(h1);
                                for (int j = 0; j < cadena.length(); j++) {
                                    if (cadena.charAt(j) == '|') {
                                        pos = j + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        CODPRODUCTO = cadena.substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        CANTIDAD = cadena.substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        PREBRUTO = cadena.substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        NUMIVA = cadena.substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }
                                for (int i = pos; i < cadena.length(); i++) {
                                    if (cadena.charAt(i) == '|') {
                                        COSTOULTIMO = cadena.substring(pos, i);
                                        pos = i + 1;
                                        break;
                                    }
                                }

                                PRENETO = Double.toString(Double.parseDouble(PREBRUTO) / 1.10);
                                h1++;
                                LINEANUMERO = String.valueOf(h1);
                                PRECIOVENTANETO = PRENETO;
                                PRECIOVENTABRUTO = PREBRUTO;
                                PRECIOVENTALISTA = PREBRUTO;
                                IVA = NUMIVA;
                                DESCUENTO = "0";
                                PORCENCOMI = "1";
                                DESCUENTODET = "0";

                                // One prepared insert per line, all on the same uncommitted
                                // connection.
                                PreparedStatement PS1 = cn.prepareStatement("INSERT INTO PRESUPUESTOVENTASDETALLE (CODPRODUCTO,CODPRESUPUESTO,LINEANUMERO,CODMONEDA,CANTIDAD,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO,IVA,DESCUENTO,PORCENCOMI)VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
                                //Detalle
                                PS1.setString(1, CODPRODUCTO);
                                PS1.setString(2, CODPRESUPUESTO);
                                PS1.setString(3, LINEANUMERO);
                                PS1.setString(4, CODMONEDA);
                                PS1.setString(5, CANTIDAD);
                                PS1.setString(6, PRECIOVENTABRUTO);
                                PS1.setString(7, PRECIOVENTANETO);
                                PS1.setString(8, PRECIOVENTALISTA);
                                PS1.setString(9, COSTOULTIMO);
                                PS1.setString(10, IVA);
                                PS1.setString(11, DESCUENTO);
                                PS1.setString(12, PORCENCOMI);

                                PS1.execute();
                                contadordetalle++;
                            }

                            // Writes the same totals to the remote header a second time.
                            PreparedStatement PS3 = cn.prepareStatement("UPDATE PRESUPUESTOVENTAS SET TOTALEXENTA=?, TOTALGRAVADA=?, TOTALIVA=?" + " WHERE CODPRESUPUESTO=?");
                            PS3.setDouble(1, TOTALEXENTA);
                            PS3.setDouble(2, TOTALGRAVADA);
                            PS3.setDouble(3, TOTALIVA);
                            PS3.setString(4, CODPRESUPUESTO);
                            PS3.execute();

                            // Both totals become strings after rounding to 3 decimals, so the
                            // check is an exact text match, for example "2200.0" against "2200.0".
                            String totalgral = Double.toString(FormatearDecimales(TOTALGRAL,3));
                            String totdetalle = Double.toString(FormatearDecimales(TOTALDETALLE,3));

                            // The send is accepted only when every line reached the server and the
                            // derived total equals the sum of line amounts; either mismatch takes
                            // the delete path.
                            if (contadordetalle == Integer.parseInt(CANTIDADDETALLE) && totalgral.equals(totdetalle))
                            {
                                // After the commit the local header under the new code is marked
                                // ENVIADO 1 with the send date.
                                cn.commit();
                                ContentValues consulta = new ContentValues();
                                consulta.put("ENVIADO", "1");
                                consulta.put("FECHAENVIO", FECHAENVIO);
                                db.update("PRESUPUESTOVENTAS", consulta, "CODPRESUPUESTO=?", new String[]{CODPRESUPUESTO});
                                Toast.makeText(getApplicationContext(), "PEDIDO GUARDADO Y ENVIADO !", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                // On a failed check the just-inserted server rows for this code
                                // are deleted and that deletion is committed, so the server keeps
                                // none of the order while the local rows stay under the new code.
                                Toast.makeText(getApplicationContext(), "EL ENVÍO DEL PEDIDO NO FUÉ CORRECTO", Toast.LENGTH_SHORT).show();
                                PreparedStatement PS5 = cn.prepareStatement("DELETE FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = ?");
                                PS5.setString(1, CODPRESUPUESTO);
                                PS5.execute();
                                PreparedStatement PS6 = cn.prepareStatement("DELETE FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO = ?");
                                PS6.setString(1, CODPRESUPUESTO);
                                PS6.execute();
                                cn.commit();
                            }

                            // The list view is emptied after either outcome, and codpresu takes
                            // the new code for imprimir.
                            carrito.setAdapter(null);
                            codpresu = CODPRESUPUESTO;

                            // Shown after both a verified and a rejected send: SI generates and
                            // shares the PDF, NO leaves through cancelar.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Importante");
                            builder.setMessage("¿ Desea enviar Presupuesto?");
                            builder.setCancelable(false);
                            builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    imprimir(codpresu);

                                }
                            });
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    cancelar();
                                }
                            });
                            builder.show();
                        }
                    }
                    catch (SQLException ex)
                    {
                        // A lost connection is rolled back by the server itself.
                        try { cn.rollback(); } catch (SQLException e) { }
                        // Shows the driver's error message; local SQLite rows written before the
                        // failure are not undone.
                        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Toast.makeText(PedidoDetalle.this, "No tiene un tipo de comprobante asignado !", Toast.LENGTH_SHORT).show();
            }
            filacomp.close();
            db.close();
        }
        else
        {
            // Without a location nothing is written; Reintentar only enables the save button
            // again, so the user saves again once a fix has arrived.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Atención");
            builder.setMessage("No se encuentra localizacion");
            builder.setCancelable(false);

            builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    guardar.setEnabled(true);
                }
            });

            builder.show();
        }
    }

    /**
     * Loads the picked line back into the entry fields for a new quantity and then removes it from
     * both lists and the totals, so the user re-adds it with Agregar under its old number.
     */
    public void Modificar(){
        AjerureSQLite admin1=new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin1.getWritableDatabase();

        // The line number is the text before the first '|' minus the space before it; for "12 |
        // ..." the first '|' is at index 3, giving substring(0, 2) = "12".
        String cadena = ListaDetalleMostrar.get(codelim);
        for (int j=0; j < cadena.length(); j++){
            if (cadena.charAt(j) == '|'){
                LINEANUMERO = cadena.substring(0,j+1-2);
                pos = j + 1;
                break;
            }
        }
        // Looks the line up in the stored detail of codpresu, so it reads the values saved on the
        // device, not the amounts held in the list.
        Cursor filamod = db.rawQuery("SELECT PVD.CODPRODUCTO, LINEANUMERO, RTRIM(P.DESPRODUCTO), PVD.CANTIDAD, PVD.PRECIOVENTABRUTO, PVD.PRECIOVENTANETO," +
                " PVD.PRECIOVENTALISTA, PVD.IVA, PVD.COSTOULTIMO, IVA.COHEFICIENTE, P.CODIGOBARRA FROM PRESUPUESTOVENTASDETALLE " +
                "PVD INNER JOIN PRODUCTOS P ON PVD.CODPRODUCTO = P.CODPRODUCTO INNER JOIN IVA IVA ON P.CODIVA = IVA.CODIVA WHERE " +
                "CODPRESUPUESTO = ? AND LINEANUMERO = ?", new String[]{codpresu, LINEANUMERO});
        if (filamod.moveToNext())
        {
            CODPRODUCTO = filamod.getString(0);
            LINEANUMERO = filamod.getString(1);
            DESPRODUCTO = filamod.getString(2);
            CANTIDAD = filamod.getString(3);
            COHEFICIENTE = filamod.getString(9);
            // The stored gross price already holds IVA (ConsultaProducto applied the coefficient),
            // so it is only rounded to a whole number, as when the order is loaded.
            PREBRUTO = Double.toString(filamod.getDouble(4));
            PREBRUTO = Integer.toString((int)Math.round(Double.parseDouble(PREBRUTO)));
            PRENETO = filamod.getString(5);
            PRECIOVENTALISTA = filamod.getString(6);
            NUMIVA = filamod.getString(7);
            COSTOULTIMO = filamod.getString(8);
        }

        // The code goes first: its text watcher clears the name and price set after it.
        codprod.setText(filamod.getString(10));
        nomprod.setText(DESPRODUCTO);
        canprod.setText(CANTIDAD);
        precprod.setText(PREBRUTO);
        filamod.close();
        admin1.close();
        // The product code is locked so that a re-added line keeps the same product; only the
        // quantity can change, and the line is added back with Agregar.
        codprod.setEnabled(false);
        canprod.setEnabled(true);
        add.setEnabled(true);

        // Set after the fields are filled and before Borrar, so AddCarrito knows to restore the
        // original line number on the next add.
        mod = 1;
        // Borrar uses the same codelim, subtracting the old amount and removing the row before the
        // line is added back.
        Borrar();

    }

    /**
     * Asks CreatePDF to build the PDF for code cod from the local database with the logo bitmap;
     * on failure it reports and returns with the screen still open, otherwise it offers the file
     * by e-mail and closes the screen.
     */
    public void imprimir(String cod)
    {
        AjerureSQLite admin2 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin2.getReadableDatabase();
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo_taka);

        CreatePDF pdf = new CreatePDF();
        if (!pdf.generarPdf(cod, db, bmp)) {
            Toast.makeText(this, "No se pudo generar el PDF", Toast.LENGTH_LONG).show();
            admin2.close();
            return;
        }
        Toast.makeText(this, "PDF generado", Toast.LENGTH_LONG).show();
        admin2.close();

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The attachment path is built from the NUMPRESUPUESTO field, not from cod: in edit mode
        // that is the "presupuestonro" extra, and after a remote send it is the new server number.
        File file = new File(path + File.separator + "MiPdf" + File.separator , "Presupuesto " + NUMPRESUPUESTO + ".pdf");
        // A content URI from the app's FileProvider authority is used so the receiving mail app
        // can read the file.
        Uri pdfUri = FileProvider.getUriForFile(this, "com.valvinix.ajeruremoviltakapedido.provider",file);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("application/pdf");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Presupuesto Bremont");
        // Addressed to the e-mail passed in the "email" extra.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Adjunto Presupuesto.");
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, pdfUri);
        // A failure to start the chooser is only logged; the screen closes either way.
        try {
            startActivity(Intent.createChooser(emailIntent, "Compartir"));
        } catch (Exception e) {
            Log.e("prueba", e.toString());
        }

        finish();
    }
    /**
     * Edit mode returns to the order history screen; a new order just closes this one.
     */
    public void cancelar(){
        if (Integer.parseInt(modificar)==1){
            Intent i = new Intent(this, HistorialPedido_Detalle.class);
            startActivity(i);
            finish();
        }else {
            finish();
        }

    }

    /**
     * Opens the system location settings when GPS is off, without waiting for the user, then
     * requests fine location permission or, if it is already granted, registers for both network
     * and GPS fixes with no minimum time or distance, so every fix updates the GPS strings.
     */
    public void locationStart()
    {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Localizacion Local = new Localizacion();
        Local.setPedidoDetalle(this);
        final boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        int permisoGPS1 = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permisoGPS2 = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if(permisoGPS1 != PackageManager.PERMISSION_GRANTED && permisoGPS2 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            // Without permission nothing is registered, and onRequestPermissionsResult does not
            // call this method again, so updates start only when locationStart is run again.
            return;
        }
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only reads the first grant result into a local variable; no other action follows a
        // grant.
        if(requestCode == 1000)
        {
            int NuevosPermisos = grantResults[0];
        }
    }

    /**
     * Reverse-geocodes a fix into at most one address; fixes with a zero latitude or longitude are
     * skipped, and a geocoder I/O error is only printed.
     */
    public void setLocation(Location loc) {

       if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0)
        {
            try
            {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> list = geocoder.getFromLocation(
                        loc.getLatitude(), loc.getLongitude(), 1);
                if (!list.isEmpty())
                {
                    Address addre = list.get(0);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back opens the history screen and closes this one instead of the default
        // return.
        if (Integer.parseInt(modificar)==1){
            Intent i = new Intent(this, HistorialPedido_Detalle.class);
            startActivity(i);
            finish();
        }else
            {
            super.onBackPressed();
        }
    }

    /**
     * Location listener; as an inner class it writes the GPS fields of the enclosing PedidoDetalle
     * directly and then forwards the fix to the instance given by setPedidoDetalle.
     */
    public class Localizacion implements LocationListener {
        PedidoDetalle pedidoDetalle;

        public PedidoDetalle getPedidoDetalle() {
            return pedidoDetalle;
        }

        public void setPedidoDetalle(PedidoDetalle pedidoDetalle) {
            this.pedidoDetalle = pedidoDetalle;
        }

        @Override
        public void onLocationChanged(Location loc) {
            // "" + a double produces text such as "-25.3"; a zero coordinate becomes "0.0", which
            // Grabar treats as no location.
            GPS_LATITUD = "" + loc.getLatitude();
            GPS_LONGITUD = "" + loc.getLongitude();
            // setPedidoDetalle must be called before fixes arrive, as locationStart does, or this
            // call has no target.
            this.pedidoDetalle.setLocation(loc);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes are only logged.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.d("debug", "LocationProvider.AVAILABLE");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;
            }
        }
    }

    /**
     * Search button handler; with an empty code it opens the product picker, otherwise it looks
     * the barcode up.
     */
    public void Busqueda(View view) {
        ConsultaProducto();
    }
}

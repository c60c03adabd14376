/*
 * Reads every stored quote from the local SQLite database, joined with its client and seller, and
 * builds two parallel lists in one loop: a display line and a PedidoDetalle intent that carries
 * the row's fields as extras. The list view shows the display lines, and a tap starts the intent
 * at the same position. Both lists gain one entry in the same iteration, which keeps list
 * positions and intents aligned.
 */
package com.valvinix.ajeruremoviltakapedido;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the stored quotes; a tap opens the quote in PedidoDetalle in modification mode.
 */
public class HistorialPedido_Detalle extends AppCompatActivity {
    ListView lista;
    ArrayList<String> ListaSQlite;
    /**
     * One PedidoDetalle intent for each row of the list, in the same order.
     */
    ArrayList<Intent> Pedidos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_pedido_detalle);

        lista = findViewById(R.id.lista);
        ListaSQlite = new ArrayList<>();
        Pedidos = new ArrayList<>();

        AjerureSQLite SQLiteConexion = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = SQLiteConexion.getReadableDatabase();
        // The inner joins leave out any quote whose client or seller code has no match in CLIENTES
        // or VENDEDOR. TOTAL is TOTALEXENTA + TOTALGRAVADA + TOTALIVA - TOTALDESCUENTO, so 100 +
        // 200 + 20 - 10 gives 310.
        Cursor fila = db.rawQuery("SELECT P.CODPRESUPUESTO, P.NUMPRESUPUESTO, P.ENVIADO, P.CANTIDADDETALLE, " +
                "(P.TOTALEXENTA+P.TOTALGRAVADA+P.TOTALIVA-P.TOTALDESCUENTO) AS TOTAL, P.MODALIDADPAGO, P.FECHAPRESUPUESTO, P.CODCLIENTE, " +
                "P.CODVENDEDOR, P.CODLISTA, P.GPS_LATITUD, P.GPS_LONGITUD, RTRIM(V.DESVENDEDOR), " +
                "RTRIM(C.APELLIDO) || ' ' || RTRIM(C.NOMBRE), C.EMAIL FROM PRESUPUESTOVENTAS P " +
                "JOIN CLIENTES C ON P.CODCLIENTE = C.CODCLIENTE JOIN VENDEDOR V ON P.CODVENDEDOR = V.CODVENDEDOR", null);
        while (fila.moveToNext()) {
            Intent i = new Intent(this, PedidoDetalle.class);
            i.putExtra("codpresu", fila.getString(0));
            i.putExtra("presupuestonro", fila.getString(1));
            i.putExtra("enviado", fila.getString(2));
            i.putExtra("cantdet", fila.getString(3));
            i.putExtra("TOTAL", fila.getDouble(4));
            i.putExtra("codpag", fila.getString(5));
            // The raw payment code goes in "codpag" and its label goes here: "1" gives CRÉDITO,
            // and any other code, "0" included, gives CONTADO.
            i.putExtra("modpag", fila.getString(5).equals("1") ? "CRÉDITO" : "CONTADO");
            i.putExtra("fecped", fila.getString(6));
            i.putExtra("codcliE", fila.getString(7));
            i.putExtra("codvenE", fila.getString(8));
            i.putExtra("LISTA", fila.getString(9));
            i.putExtra("LAT", fila.getString(10));
            i.putExtra("LON", fila.getString(11));
            i.putExtra("nomven", fila.getString(12));
            i.putExtra("nomcli", fila.getString(13));
            i.putExtra("email", fila.getString(14));
            // "1" marks this as an existing quote. A new order from MainActivity carries "0".
            i.putExtra("modificar", "1");
            Pedidos.add(i);
            // Each line reads number | client | total | date. The total is read here as text,
            // while the intent holds it as a double.
            ListaSQlite.add(fila.getString(1) + "  |  " + fila.getString(13) + "  |  " + fila.getString(4) + "  |  " + fila.getString(6));
        }
        // Both lists are complete here, so the cursor and database can close before the adapter is
        // attached.
        fila.close();
        db.close();

        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // PedidoDetalle opens a new list when it is left, so this one closes.
                startActivity(Pedidos.get(position));
                finish();
            }
        });
    }
}

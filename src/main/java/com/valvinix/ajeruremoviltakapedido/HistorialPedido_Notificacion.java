/*
 * Reads each row of NOTIFICACIONPRESUPUESTOVENTA from the local SQLite database once, in onCreate,
 * and shows it as notification code, client code, seller code and date joined by " | ". There is
 * no join, so codes appear instead of names.
 */
package com.valvinix.ajeruremoviltakapedido;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the quote notifications: code, client, seller and date.
 */
public class HistorialPedido_Notificacion extends AppCompatActivity {
    ListView lista;
    ArrayList<String> ListaSQlite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_pedido_notificacion);

        lista = findViewById(R.id.lista);
        ListaSQlite = new ArrayList<>();
        AjerureSQLite SQLiteConexion = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = SQLiteConexion.getReadableDatabase();
        Cursor fila = db.rawQuery("SELECT CODNOTIFICACION, CODCLIENTE, CODVENDEDOR, FECHANOTIFICACION FROM NOTIFICACIONPRESUPUESTOVENTA", null);
        while (fila.moveToNext()) {
            ListaSQlite.add(fila.getString(0) + "  |  " + fila.getString(1) + "  |  " + fila.getString(2) + "  |  " + fila.getString(3));
        }
        fila.close();
        db.close();
        // The list is fixed once built. Later changes to the table show only when the screen is
        // created again.
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite));
    }
}

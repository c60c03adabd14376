/*
 * Loads every product from the local SQLite database as a "barcode | description" string and hands
 * the list to CustomAdapter. Each change in the search box runs the adapter's filter. A tap puts
 * the chosen item's barcode in the "datos" extra, sets RESULT_OK and closes the screen. A caller
 * receives that barcode only if it started this screen for a result.
 */
package com.valvinix.ajeruremoviltakapedido;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Product picker: lists the products as "barcode | description", filters them by what is typed
 * in the search box and answers the tapped product's barcode in the extra "datos".
 */
public class ProductosActivity extends AppCompatActivity {
    ListView lista;
    EditText buscar;
    CustomAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);

        lista = findViewById(R.id.lista);
        buscar = findViewById(R.id.buscar);

        ArrayList<String> productos = new ArrayList<>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getReadableDatabase();
        // RTRIM strips trailing padding, so each barcode ends right before the " | " separator
        // that the click handler cuts on.
        Cursor fila = db.rawQuery("SELECT RTRIM(CODIGOBARRA), RTRIM(DESPRODUCTO) FROM PRODUCTOS", null);
        while (fila.moveToNext()) {
            productos.add(fila.getString(0) + " | " + fila.getString(1));
        }
        fila.close();
        db.close();

        adapter = new CustomAdapter(this, productos);
        lista.setAdapter(adapter);

        buscar.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text is passed on every change, not just the typed characters.
                adapter.getFilter().filter(s);
            }
            public void afterTextChanged(Editable s) { }
        });

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter answers from the filtered list, so the position is the one shown.
                String producto = adapter.getItem(position);
                Intent datos = new Intent();
                // Keeps the text before the first " | ", so "7801234 | ACEITE" returns "7801234".
                datos.putExtra("datos", producto.substring(0, producto.indexOf(" | ")));
                setResult(RESULT_OK, datos);
                finish();
            }
        });
    }
}

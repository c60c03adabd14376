package com.valvinix.ajeruremoviltakapedido;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Launcher: takes the client, seller and price list of a new order, and holds the connection to
 * the company's SQL Server that the other screens use through new MainActivity().
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Server URL from the "servidor" setting. It is static because the other screens create their
     * own MainActivity, which never runs onCreate.
     */
    static String SERVIDOR;
    public int CONEX;
    private EditText codcli, codven, lista;
    private CheckBox credito;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The server is queried on the UI thread, as the other screens do.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        SERVIDOR = PreferenceManager.getDefaultSharedPreferences(this).getString("servidor", getString(R.string.servidor));

        codcli = findViewById(R.id.codcli);
        codven = findViewById(R.id.codven);
        lista = findViewById(R.id.lista);
        credito = findViewById(R.id.credito);
    }

    /**
     * Opens a new connection on every call. CONEX is 1 when it opened and 0, with null returned,
     * when it did not.
     */
    public Connection ConexionBD() {
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection conexion = DriverManager.getConnection(SERVIDOR);
            CONEX = 1;
            return conexion;
        } catch (Exception e) {
            CONEX = 0;
            return null;
        }
    }

    public void Pedido(View v) {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getReadableDatabase();
        String CODCLIENTE = codcli.getText().toString();
        String CODVENDEDOR = codven.getText().toString();
        Cursor filacli = db.rawQuery("SELECT RTRIM(APELLIDO), RTRIM(NOMBRE), EMAIL FROM CLIENTES WHERE CODCLIENTE = ?", new String[]{CODCLIENTE});
        Cursor filaven = db.rawQuery("SELECT RTRIM(DESVENDEDOR) FROM VENDEDOR WHERE CODVENDEDOR = ?", new String[]{CODVENDEDOR});
        if (filacli.moveToFirst() && filaven.moveToFirst()) {
            Intent i = new Intent(this, PedidoDetalle.class);
            i.putExtra("codpag", credito.isChecked() ? "1" : "0");
            i.putExtra("modpag", credito.isChecked() ? "CRÉDITO" : "CONTADO");
            i.putExtra("fecped", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
            i.putExtra("codcliE", CODCLIENTE);
            i.putExtra("codvenE", CODVENDEDOR);
            i.putExtra("LISTA", lista.getText().toString());
            // PedidoDetalle's Localizacion replaces these once a fix arrives.
            i.putExtra("LAT", "0.0");
            i.putExtra("LON", "0.0");
            i.putExtra("nomven", filaven.getString(0));
            i.putExtra("nomcli", filacli.getString(0) + " " + filacli.getString(1));
            i.putExtra("email", filacli.getString(2));
            i.putExtra("modificar", "0");
            startActivity(i);
        } else {
            Toast.makeText(this, "No se encuentra cliente o vendedor", Toast.LENGTH_SHORT).show();
        }
        filacli.close();
        filaven.close();
        db.close();
    }

    public void Historial(View v) {
        startActivity(new Intent(this, HistorialPedido.class));
    }
}

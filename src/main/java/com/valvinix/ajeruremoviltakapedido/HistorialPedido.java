package com.valvinix.ajeruremoviltakapedido;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class HistorialPedido extends AppCompatActivity {
    Context context;
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_pedido);

        textView = findViewById(R.id.textView41);

    }
    /**
     * The View parameter lets these methods be bound from an onClick attribute in the layout.
     */
    public void Pedidos(View v){
        Intent i = new Intent(this, HistorialPedido_Pedido.class);
        startActivity(i);
    }
    public void Detalles(View v){
        Intent i = new Intent(this, HistorialPedido_Detalle.class);
        startActivity(i);
    }
    public void Notificacion(View v){
        Intent i = new Intent(this, HistorialPedido_Notificacion.class);
        startActivity(i);
    }
    /**
     * The path is built the same way CreatePDF writes it: Downloads/MiPdf/"Presupuesto
     * <number>.pdf".
     */
    public void verPdf(Activity activity, String nropresupuesto){
        // Obtenemos la dirección en la que se encuentra
        // el fichero del presupuesto
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator + "MiPdf" + File.separator
                +"Presupuesto " + nropresupuesto + ".pdf");

        // Comprobamos si el fichero realmente existe
        if(file.exists()) {

            // Authority must match the FileProvider declared in the manifest. A content URI is
            // needed because file URIs passed to other apps are rejected from Android 7 onward.
            Uri uri = FileProvider.getUriForFile(activity, "com.valvinix.ajeruremoviltakapedido.provider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Lets the chosen viewer read this one URI without any storage permission of its own.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // Intentamos levantar algún visor de PDF's
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                // Si no se encuentra ningún visor de PDF's
                // nos dirigimos a la página de descarga del visor
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.adobe.reader")));
                // Y mostramos un mensaje de que deb instalar
                // un visor de PDF's
                Toast.makeText(activity.getApplicationContext(),
                        "No cuentas con una aplicacion para ver el PDF",
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Si el fichero no existe mostramos un mensaje de error
            Toast.makeText(activity.getApplicationContext(),
                    "No se encontro el archivo",
                    Toast.LENGTH_LONG).show();
        }
    }
}

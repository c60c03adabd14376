/*
 * Drives the history screens end to end under Robolectric. Quotes are written straight into the
 * phone's SQLite as Grabar stores them. They are then listed, filtered, sent to the H2 server,
 * reopened in PedidoDetalle, edited, turned into a PDF and shown. guardado, pedidos and filtrar
 * are the shared steps, and abrirGuardado carries a saved quote from HistorialPedido_Detalle into
 * PedidoDetalle for two tests. Sending tests start from Datos.servidor, so codes and numbers
 * continue from the quote 120 number 7 it leaves.
 */
package com.valvinix.ajeruremoviltakapedido;

import static com.valvinix.ajeruremoviltakapedido.Datos.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class HistorialPedidoTest {

    /** A quote as PedidoDetalle.Grabar stores it: one line of 2 x 1100. */
    static void guardado(String cod, String num, String fecha, String enviado) {
        AjerureSQLite a = new AjerureSQLite(RuntimeEnvironment.getApplication());
        // The header holds 2000 taxed and 200 IVA with nothing exempt, which the lists show as a
        // total of 2200. enviado "1" or "0" sets the sent state.
        a.InsertPedidoCab(cod, "1", "18", "1", "1", "17", "1", "1", num, fecha, "0", "0.0", "2000.0", "200.0", "0.0", "1", "4500",
                "0", "0", "0", "0", fecha + " 10:00:00", null, null, "1", "1", "-25.3", "-57.6", enviado, null, "1");
        // Product 10, GALLETITA, quantity 2 at 1100 with IVA; the later sum of quantities counts
        // this 2 for each quote sent.
        a.InsertPedidoDet(" 10 ", cod, "1", "1", " 2 ", " 1100.0 ", "1000.0", " 1100.0 ", " 800 ", " 10 ", "0", "1");
    }

    static HistorialPedido_Pedido pedidos() {
        HistorialPedido_Pedido h = Robolectric.buildActivity(HistorialPedido_Pedido.class).setup().get();
        EditText fecha = h.findViewById(R.id.fecha);
        // Types one character at a time at the cursor, so whatever watches the field sees each
        // keystroke; "16122026" ends up as "16-12-2026".
        for (char c : "16122026".toCharArray()) {
            fecha.getText().insert(fecha.getSelectionStart(), String.valueOf(c));
        }
        return h;
    }

    static ListAdapter filtrar(HistorialPedido_Pedido h, int opcion) {
        ((Spinner) h.findViewById(R.id.filtro)).setSelection(opcion);
        // The looper is idled so the spinner's selection callback swaps in the new adapter before
        // it is read.
        esperar();
        return ((ListView) h.findViewById(R.id.lista)).getAdapter();
    }

    @Test
    public void elMenuAbreCadaPantalla() throws Exception {
        // The menu screen needs no data, so inicio is not called.
        HistorialPedido h = Robolectric.buildActivity(HistorialPedido.class).setup().get();
        boton(h, "Pedidos").performClick();
        assertEquals(HistorialPedido_Pedido.class.getName(), siguiente(h).getComponent().getClassName());
        boton(h, "Detalles").performClick();
        assertEquals(HistorialPedido_Detalle.class.getName(), siguiente(h).getComponent().getClassName());
        boton(h, "Notificacion").performClick();
        assertEquals(HistorialPedido_Notificacion.class.getName(), siguiente(h).getComponent().getClassName());
    }

    @Test
    public void lasFilasGuardadasSeListanPorFechaYEstado() throws Exception {
        // NINGUNO keeps any send offline; inicio is called here for its master data.
        inicio(NINGUNO);
        guardado("1", "1", "16-12-2026", "1");
        guardado("2", "2", "16-12-2026", "0");
        guardado("3", "3", "15-12-2026", "0");
        // A notification is inserted too, for option 5.
        insertar(new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase(),
                "NOTIFICACIONPRESUPUESTOVENTA", 5, 1, 1, "16-12-2026 09:30:00");
        HistorialPedido_Pedido h = pedidos();
        assertEquals("16-12-2026", texto(h, R.id.fecha));
        View enviar = h.findViewById(R.id.enviar);
        // Option 1 lists the day typed in the date field: quotes 1 and 2 of 16-12-2026, not quote
        // 3.
        ListAdapter todas = filtrar(h, 1);
        assertEquals(2, todas.getCount());
        assertEquals("1  |  1  |  2200  |  16-12-2026", todas.getItem(0));
        ListAdapter enviadas = filtrar(h, 2);
        assertEquals(1, enviadas.getCount());
        // Options 2 and 3 show the stored date with its time, where option 1 showed only the date.
        assertEquals("1  |  1  |  2200  |  16-12-2026 10:00:00", enviadas.getItem(0));
        // The send button is shown only while the pending list, option 3, is selected.
        assertEquals(View.INVISIBLE, enviar.getVisibility());
        ListAdapter noEnviadas = filtrar(h, 3);
        assertEquals("2  |  0  |  2200  |  16-12-2026 10:00:00", noEnviadas.getItem(0));
        assertEquals(1, noEnviadas.getCount());
        assertEquals(View.VISIBLE, enviar.getVisibility());
        // Option 4 lists all three quotes whatever their date.
        assertEquals(3, filtrar(h, 4).getCount());
        assertEquals(View.INVISIBLE, enviar.getVisibility());
        assertEquals("5  |  1  |  1  |  16-12-2026", filtrar(h, 5).getItem(0));
    }

    @Test
    public void enviarMandaCadaPendienteAlServidor() throws Exception {
        Connection s = servidor();
        inicio(H2);
        guardado("2", "2", "16-12-2026", "0");
        guardado("3", "3", "15-12-2026", "0");
        HistorialPedido_Pedido h = pedidos();
        filtrar(h, 3);
        // A refused line takes its header back off the server, and the quote stays pending.
        s.createStatement().execute(SIN_LINEAS);
        h.findViewById(R.id.enviar).performClick();
        // Nothing above code 120 remains on the server, and both quotes are still ENVIADO 0 on the
        // phone.
        assertFalse(s.createStatement().executeQuery("SELECT * FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO > 120").next());
        assertEquals(2, consulta("SELECT * FROM PRESUPUESTOVENTAS WHERE ENVIADO = 0").getCount());
        s.createStatement().execute("ALTER TABLE PRESUPUESTOVENTASDETALLE DROP CONSTRAINT SIN_LINEAS");
        h.findViewById(R.id.enviar).performClick();
        assertEquals("PEDIDO ENVIADO !", ShadowToast.getTextOfLatestToast());
        ResultSet rs = s.createStatement().executeQuery("SELECT CODPRESUPUESTO, NUMPRESUPUESTO, TOTALGRAVADA FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO > 120 ORDER BY 1");
        assertTrue(rs.next());
        // Codes and numbers continue from the server's 120 and 7: 121 with 8, then 122 with 9.
        assertEquals(121, rs.getInt(1));
        assertEquals(8, rs.getInt(2));
        assertEquals(2000, rs.getDouble(3), 0);
        assertTrue(rs.next());
        assertEquals(122, rs.getInt(1));
        assertEquals(9, rs.getInt(2));
        rs = s.createStatement().executeQuery("SELECT COUNT(*), SUM(CANTIDAD) FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO IN (121, 122)");
        rs.next();
        assertEquals(2, rs.getInt(1));
        // Two lines of quantity 2 each give 4.
        assertEquals(4, rs.getInt(2));
        // The phone's rows now carry the server's codes and numbers, and their lines follow them
        // under 121 and 122.
        Cursor c = consulta("SELECT CODPRESUPUESTO, NUMPRESUPUESTO FROM PRESUPUESTOVENTAS WHERE ENVIADO = 1 ORDER BY 1");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(121, c.getInt(0));
        assertEquals(8, c.getInt(1));
        assertEquals(2, consulta("SELECT * FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO IN (121, 122)").getCount());
        // With nothing pending, the button hides.
        assertEquals(View.INVISIBLE, h.findViewById(R.id.enviar).getVisibility());
    }

    @Test
    public void enviarSinConexionOSinPendientes() throws Exception {
        inicio(NINGUNO);
        guardado("2", "2", "16-12-2026", "0");
        HistorialPedido_Pedido h = pedidos();
        filtrar(h, 3);
        h.findViewById(R.id.enviar).performClick();
        // Without a connection the toast says so, and the quote stays pending.
        assertEquals("NO SE PUDO ENVIAR PEDIDO, NO SE ENCUENTRA CONEXIÓN!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, consulta("SELECT * FROM PRESUPUESTOVENTAS WHERE ENVIADO = 0").getCount());
        // NO GUARDADAS lists no notifications here and leaves the button shown.
        assertEquals(0, filtrar(h, 5).getCount());
        h.findViewById(R.id.enviar).performClick();
        // With option 5 selected, the click reports that nothing is pending.
        assertEquals("No hay pedidos pendientes", ShadowToast.getTextOfLatestToast());
    }

    static PedidoDetalle abrirGuardado() throws Exception {
        inicio(NINGUNO);
        guardado("4", "12", "16-12-2026", "0");
        // An exempt line of 2 x 400 beside the taxed one, with the totals Grabar stores for it.
        AjerureSQLite a = new AjerureSQLite(RuntimeEnvironment.getApplication());
        // Product 13 is SAL with IVA code 3 at rate 0, so this line is exempt.
        a.InsertPedidoDet("13", "4", "2", "1", "2", "400.0", "363.636", "400.0", "300", "0", "0", "1");
        SQLiteDatabase db = a.getWritableDatabase();
        insertar(db, "IVA", 3, 0, 1);
        insertar(db, "PRODUCTOS", 13, "7790004", "SAL", 300, 3);
        // Header totals become 727 exempt, 2000 taxed and 273 IVA, 3000 in all, over two lines.
        db.execSQL("UPDATE PRESUPUESTOVENTAS SET TOTALEXENTA = ?, TOTALIVA = ?, CANTIDADDETALLE = ?",
                new Object[]{727, 273, 2});
        HistorialPedido_Detalle d = Robolectric.buildActivity(HistorialPedido_Detalle.class).setup().get();
        ListView lista = d.findViewById(R.id.lista);
        // The row total is exenta + gravada + IVA - discount: 727 + 2000 + 273 = 3000.
        assertEquals("12  |  PEREZ JUAN  |  3000  |  16-12-2026", lista.getAdapter().getItem(0));
        // Position 0 fires the click listener, which starts that quote's intent.
        lista.performItemClick(null, 0, 0);
        Intent i = siguiente(d);
        assertEquals("1", i.getStringExtra("modificar"));
        return Robolectric.buildActivity(PedidoDetalle.class, i).setup().get();
    }

    @Test
    public void unPresupuestoGuardadoSeAbreConSusLineas() throws Exception {
        PedidoDetalle p = abrirGuardado();
        ListView carrito = p.findViewById(R.id.carrito);
        // Cart rows hold line, barcode, description, quantity, unit price and subtotal, so 2 ×
        // 1100.0 = 2200.0.
        assertEquals("1 | 7790001 | GALLETITA | 2 | 1100.0 | 2200.0", carrito.getAdapter().getItem(0));
        assertEquals("2 | 7790004 | SAL | 2 | 400.0 | 800.0", carrito.getAdapter().getItem(1));
        // 3000.0 is the two subtotals, 2200.0 + 800.0.
        assertEquals("3000.0", texto(p, R.id.totalgral));
        assertEquals("2", texto(p, R.id.cantidaddet));
        // Long click on the SAL line; the positive button then deletes it, leaving a total of
        // 2200.0 and one line.
        carrito.getOnItemLongClickListener().onItemLongClick(carrito, null, 1, 0);
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2200.0", texto(p, R.id.totalgral));
        assertEquals("1", texto(p, R.id.cantidaddet));
        // Modificar puts the line back in the inputs, its stored price already with IVA.
        carrito.getOnItemLongClickListener().onItemLongClick(carrito, null, 0, 0);
        // The line leaves the cart while it is edited, so the count shows 0.
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("GALLETITA", texto(p, R.id.nomprod));
        assertEquals("1100", texto(p, R.id.precprod));
        assertEquals("0", texto(p, R.id.cantidaddet));
        escribir(p, R.id.canprod, "3");
        enter(p.findViewById(R.id.canprod));
        assertTrue(p.findViewById(R.id.btadd).isEnabled());
        p.findViewById(R.id.btadd).performClick();
        assertEquals("1 | 7790001 | GALLETITA | 3 | 1100.0 | 3300.0", carrito.getAdapter().getItem(0));
        assertEquals("3300.0", texto(p, R.id.totalgral));
        assertEquals("1", texto(p, R.id.cantidaddet));
        p.onBackPressed();
        // Going back from a stored quote reopens the Detalle list, which closed itself on the tap.
        assertEquals(HistorialPedido_Detalle.class.getName(), siguiente(p).getComponent().getClassName());
    }

    @Test
    public void confirmarUnPresupuestoGuardadoGeneraSuPdf() throws Exception {
        PedidoDetalle p = abrirGuardado();
        // The PDF is named after the quote number, 12, in MiPdf under Downloads.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiPdf/Presupuesto 12.pdf");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        p.findViewById(R.id.imageButton5).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // With storage unmounted, confirming writes no file.
        assertFalse(pdf.exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        p.findViewById(R.id.imageButton5).performClick();
        assertEquals("¿Enviar Presupuesto?", mensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pdf.exists());
        // Once written, the PDF goes out through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, siguiente(p).getAction());
    }

    @Test
    public void lasNotificacionesSeListan() throws Exception {
        // The list reads only this table, so inicio is not needed.
        insertar(new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase(),
                "NOTIFICACIONPRESUPUESTOVENTA", 5, 1, 1, "16-12-2026 09:30:00");
        HistorialPedido_Notificacion n = Robolectric.buildActivity(HistorialPedido_Notificacion.class).setup().get();
        ListView lista = n.findViewById(R.id.lista);
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("5  |  1  |  1  |  16-12-2026 09:30:00", lista.getAdapter().getItem(0));
    }

    @Test
    public void verPdfAbreElArchivoOAvisaQueNoEsta() throws Exception {
        inicio(NINGUNO);
        HistorialPedido h = Robolectric.buildActivity(HistorialPedido.class).setup().get();
        // No file exists yet, so verPdf only shows a toast.
        h.verPdf(h, "12");
        assertEquals("No se encontro el archivo", ShadowToast.getTextOfLatestToast());
        // verPdf looks under CreatePDF.getRuta() for "Presupuesto <number>.pdf".
        File pdf = new File(CreatePDF.getRuta(), "Presupuesto 12.pdf");
        assertTrue(pdf.createNewFile());
        h.verPdf(h, "12");
        Intent i = siguiente(h);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        // The viewer gets a content URI rather than a file path.
        assertEquals("content", i.getData().getScheme());
        assertTrue(i.getData().getPath().endsWith("Presupuesto 12.pdf"));
    }
}

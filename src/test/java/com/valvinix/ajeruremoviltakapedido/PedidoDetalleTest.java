/*
 * Exercises the order-detail screen: barcode lookup, the product picker, adding and removing
 * lines, location, saving locally or to a server, and the PDF quote that follows a send. Most
 * tests open it through nuevoPedido, whose first argument picks the server mode: NINGUNO for none,
 * or H2 for the server whose JDBC connection servidor() returns. Its second argument turns credit
 * payment on. Lines are added with linea and dialogs are answered with pulsar. Results are checked
 * on screen, in the local database through consulta, or on the server connection.
 */
package com.valvinix.ajeruremoviltakapedido;

import static com.valvinix.ajeruremoviltakapedido.Datos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class PedidoDetalleTest {

    @Test
    public void elCodigoDeBarrasMuestraNombreYPrecioConIva() throws Exception {
        PedidoDetalle p = nuevoPedido(NINGUNO, false);
        assertEquals("PEREZ JUAN", texto(p, R.id.nomcli));
        assertEquals("CONTADO", texto(p, R.id.modpag));
        escribir(p, R.id.codprod, "7790002");
        // The lookup runs on the Enter key, not while typing, and the shown price already includes
        // IVA.
        enter(p.findViewById(R.id.codprod));
        assertEquals("AZUCAR", texto(p, R.id.nomprod));
        assertEquals("2100", texto(p, R.id.precprod));
        // YERBA has no price in list 1.
        escribir(p, R.id.codprod, "7790003");
        enter(p.findViewById(R.id.codprod));
        assertEquals("No se encuentra producto, verificar precio por tipo", ShadowToast.getTextOfLatestToast());
        // A failed lookup clears the code field so the next scan starts empty.
        assertEquals("", texto(p, R.id.codprod));
    }

    @Test
    public void laListaDeProductosFiltraYDevuelveElElegido() throws Exception {
        PedidoDetalle p = nuevoPedido(NINGUNO, false);
        // On a fresh order the code field is empty, and Enter there opens the product picker
        // instead of a lookup.
        p.findViewById(R.id.codprod).requestFocus();
        enter(p.findViewById(R.id.codprod));
        Intent pedida = siguiente(p);
        assertEquals(ProductosActivity.class.getName(), pedida.getComponent().getClassName());
        assertEquals(2, pedida.getIntExtra("coduso", 0));
        // The Intent captured from the detail screen is replayed to build the picker, so both
        // activities run in this one test.
        ProductosActivity lista = Robolectric.buildActivity(ProductosActivity.class, pedida).setup().get();
        ListView vista = lista.findViewById(R.id.lista);
        assertEquals(3, vista.getAdapter().getCount());
        escribir(lista, R.id.buscar, "azu");
        // Filtering finishes later than the keystroke, so the loop sleeps 10 ms and calls esperar,
        // up to 100 rounds (about a second), until one row remains.
        for (int i = 0; i < 100 && vista.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            esperar();
        }
        // Rows read "code | name", and that code is what the picker hands back.
        assertEquals("7790002 | AZUCAR", vista.getAdapter().getItem(0));
        vista.performItemClick(null, 0, 0);
        assertTrue(lista.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lista).getResultCode());
        // The picker's result Intent is fed back by hand to the detail screen, which then fills
        // both code and name.
        shadowOf(p).receiveResult(pedida, Activity.RESULT_OK, shadowOf(lista).getResultIntent());
        assertEquals("7790002", texto(p, R.id.codprod));
        assertEquals("AZUCAR", texto(p, R.id.nomprod));
    }

    @Test
    public void agregarLineaSumaImporteTotalYCantidad() throws Exception {
        PedidoDetalle p = nuevoPedido(NINGUNO, false);
        p.findViewById(R.id.btadd).performClick();
        // With no product or quantity entered, Add refuses with a toast and adds nothing.
        assertEquals("Hay parametros vacios", ShadowToast.getTextOfLatestToast());
        linea(p, "7790001", "2");
        linea(p, "7790002", "1");
        // 2 × 1100 for GALLETITA plus 1 × 2100 for AZUCAR gives 4300.0. cantidaddet counts lines,
        // not units, so it reads 2.
        assertEquals("4300.0", texto(p, R.id.totalgral));
        assertEquals("2", texto(p, R.id.cantidaddet));
        // Each displayed row holds line number, code, name, quantity, unit price and subtotal, so
        // 2 × 1100.0 = 2200.0.
        assertEquals("1 | 7790001 | GALLETITA | 2 | 1100.0 | 2200.0", p.ListaDetalleMostrar.get(0));
        // Fourteen more lines bring the count to 16, the cap. The seventeenth is refused with a
        // dialog message rather than a toast, and the count stays at 16.
        for (int i = 0; i < 14; i++) linea(p, "7790001", "1");
        assertEquals("16", texto(p, R.id.cantidaddet));
        linea(p, "7790001", "1");
        assertEquals("Ya tiene 16 detalles agregados", mensaje());
        assertEquals("16", texto(p, R.id.cantidaddet));
    }

    @Test
    public void eliminarUnaLineaBajaTotalYCantidad() throws Exception {
        PedidoDetalle p = nuevoPedido(NINGUNO, false);
        linea(p, "7790001", "2");
        linea(p, "7790002", "1");
        ListView carrito = p.findViewById(R.id.carrito);
        // Calling the listener on row 0 targets the GALLETITA line worth 2200, leaving AZUCAR's
        // 2100.
        carrito.getOnItemLongClickListener().onItemLongClick(carrito, null, 0, 0);
        // The line is only removed once the confirmation dialog's positive button is pressed.
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2100.0", texto(p, R.id.totalgral));
        assertEquals("1", texto(p, R.id.cantidaddet));
        assertEquals(1, carrito.getAdapter().getCount());
    }

    @Test
    public void laUbicacionLlenaLasCoordenadas() throws Exception {
        PedidoDetalle p = nuevoPedido(NINGUNO, false);
        // Until a location arrives the coordinate fields hold the string "0.0".
        assertEquals("0.0", p.GPS_LATITUD);
        // After ubicar the coordinates become -25.3 and -57.6, kept as strings.
        ubicar();
        assertEquals("-25.3", p.GPS_LATITUD);
        assertEquals("-57.6", p.GPS_LONGITUD);
    }

    @Test
    public void sinServidorGuardaLocalParaEnviarDespues() throws Exception {
        PedidoDetalle p = nuevoPedido(NINGUNO, false);
        ubicar();
        linea(p, "7790001", "2");
        // imageButton5 saves, and its confirmation must be accepted before anything is written.
        p.findViewById(R.id.imageButton5).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // With NINGUNO there is no server, so the order is kept locally with ENVIADO 0 for a later
        // send.
        assertEquals("GUARDADO, SE ENVIARA DESPUES !", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
        Cursor c = consulta("SELECT CODPRESUPUESTO, TOTALGRAVADA, TOTALIVA, TOTALEXENTA, ENVIADO, CANTIDADDETALLE, GPS_LATITUD FROM PRESUPUESTOVENTAS");
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        // The first local order gets code 1.
        assertEquals(1, c.getInt(0));
        // The 2200 line splits into 2000 taxable plus 200 IVA at 10%, with nothing exempt.
        assertEquals(2000, c.getDouble(1), 0);
        assertEquals(200, c.getDouble(2), 0);
        assertEquals(0, c.getDouble(3), 0);
        assertEquals(0, c.getInt(4));
        assertEquals(1, c.getInt(5));
        assertEquals("-25.3", c.getString(6));
        Cursor d = consulta("SELECT CODPRODUCTO, CANTIDAD, PRECIOVENTABRUTO, IVA FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = 1");
        assertTrue(d.moveToFirst());
        // CODPRODUCTO 10 is stored for barcode 7790001, not the barcode itself, with quantity 2
        // and unit price 1100.
        assertEquals(10, d.getInt(0));
        assertEquals(2, d.getInt(1));
        assertEquals(1100, d.getDouble(2), 0);
        assertEquals(10, d.getInt(3));
    }

    @Test
    public void guardarSinLineasNiUbicacionOSobreElCredito() throws Exception {
        // Passing true makes this a credit order, so the client's limit is checked on save.
        PedidoDetalle p = nuevoPedido(NINGUNO, true);
        p.findViewById(R.id.imageButton5).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // Saving with no lines stops at the first check with a toast.
        assertEquals("Verifique los detalles", ShadowToast.getTextOfLatestToast());
        // 2200 is over client 1's limit of 1000.
        linea(p, "7790001", "2");
        p.findViewById(R.id.imageButton5).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // Over the limit, a question dialog asks whether to continue, and accepting moves on to
        // the next check.
        assertEquals("Este pedido supera el Limite de Crédito, ¿Desea continuar?", mensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // ubicar was never called here, so the save stops at the location check and nothing
        // reaches PRESUPUESTOVENTAS.
        assertEquals("No se encuentra localizacion", mensaje());
        assertEquals(0, consulta("SELECT * FROM PRESUPUESTOVENTAS").getCount());
    }

    @Test
    public void conServidorGuardaYEnviaConElCodigoSiguiente() throws Exception {
        // The connection is kept to read back what the app wrote on the server.
        Connection s = servidor();
        PedidoDetalle p = nuevoPedido(H2, false);
        ubicar();
        linea(p, "7790001", "2");
        p.findViewById(R.id.imageButton5).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("PEDIDO GUARDADO Y ENVIADO !", ShadowToast.getTextOfLatestToast());
        // After the toast, the screen goes on to ask whether to send the quote.
        assertEquals("¿ Desea enviar Presupuesto?", mensaje());
        // The order lands under CODPRESUPUESTO 121 with NUMPRESUPUESTO 8. Its totals split the
        // same way as the local save: 2000 taxable and 200 IVA.
        ResultSet rs = s.createStatement().executeQuery("SELECT NUMPRESUPUESTO, TOTALGRAVADA, TOTALIVA, CANTIDADDETALLE FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO = 121");
        assertTrue(rs.next());
        assertEquals(8, rs.getInt(1));
        assertEquals(2000, rs.getDouble(2), 0);
        assertEquals(200, rs.getDouble(3), 0);
        rs = s.createStatement().executeQuery("SELECT CODPRODUCTO, CANTIDAD, IVA FROM PRESUPUESTOVENTASDETALLE WHERE CODPRESUPUESTO = 121");
        assertTrue(rs.next());
        assertEquals(10, rs.getInt(1));
        assertEquals(2, rs.getInt(2));
        assertEquals(10, rs.getInt(3));
        // The local copy is stored under the same code 121, marked sent, and given the same quote
        // number.
        Cursor c = consulta("SELECT ENVIADO, NUMPRESUPUESTO FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO = 121");
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(8, c.getInt(1));
    }

    @Test
    public void siElServidorRechazaUnaLineaNoQuedaSuCabecera() throws Exception {
        Connection s = servidor();
        // SIN_LINEAS runs first, so the server refuses the detail rows.
        s.createStatement().execute(SIN_LINEAS);
        PedidoDetalle p = nuevoPedido(H2, false);
        ubicar();
        linea(p, "7790001", "2");
        p.findViewById(R.id.imageButton5).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // When a line fails, the header does not stay behind either, so code 121 is absent on the
        // server.
        assertFalse(s.createStatement().executeQuery("SELECT * FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO = 121").next());
        Cursor c = consulta("SELECT ENVIADO FROM PRESUPUESTOVENTAS WHERE CODPRESUPUESTO = 121");
        assertTrue(c.moveToFirst());
        // Locally the order still exists under 121 with ENVIADO 0, so it remains pending.
        assertEquals(0, c.getInt(0));
    }

    @Test
    public void elPresupuestoSeGeneraEnPdfYSeComparte() throws Exception {
        servidor();
        PedidoDetalle p = nuevoPedido(H2, false);
        ubicar();
        linea(p, "7790001", "2");
        linea(p, "7790002", "1");
        p.findViewById(R.id.imageButton5).performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // The second positive answer accepts the send-quote question, which builds the PDF.
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // The file name uses quote number 8 and sits in MiPdf under the public Downloads folder.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiPdf/Presupuesto 8.pdf");
        assertTrue(pdf.exists());
        // Only the %PDF header is checked, read as ISO-8859-1 so each byte maps to one character.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1"));
        Intent chooser = siguiente(p);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send Intent in EXTRA_INTENT.
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("juan@correo.com", envio.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF is shared through a content URI under the app's provider authority, not as a
        // file path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.valvinix.ajeruremoviltakapedido.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("Presupuesto 8.pdf"));
        // Once the quote is shared, the detail screen finishes.
        assertTrue(p.isFinishing());
    }

    @Test
    public void elTotalSeEscribeEnLetrasYConPuntos() {
        // cantidadConLetra returns words with a trailing space, and 1000000 gives the singular "Un
        // Millon".
        assertEquals("Un Millon ", CreatePDF.cantidadConLetra("1000000"));
        // 21 is written as the single word "VeintiUn".
        assertEquals("VeintiUn ", CreatePDF.cantidadConLetra("21"));
        assertEquals("Ciento Quince ", CreatePDF.cantidadConLetra("115"));
        assertEquals("Un Millon Doscientos Treinta y Cuatro Mil Quinientos Sesenta y Siete ", CreatePDF.cantidadConLetra("1234567"));
        // 0.5 gives "Cero ", so the fraction is not spelled out.
        assertEquals("Cero ", CreatePDF.cantidadConLetra("0.5"));
        // ponerPuntos groups thousands with dots: 1234567 becomes 1.234.567.
        assertEquals("1.234.567", new CreatePDF().ponerPuntos(1234567));
    }
}

/*
 * Drives the launcher screen under Robolectric and checks which activity each button opens and
 * what it passes along. Each test starts from inicio(NINGUNO), types codes with escribir and
 * clicks. It then reads the started Intent through siguiente, or straight from the shadow when
 * nothing should open.
 */
package com.valvinix.ajeruremoviltakapedido;

import static com.valvinix.ajeruremoviltakapedido.Datos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void elLanzadorMuestraSuPantalla() throws Exception {
        MainActivity main = inicio(NINGUNO);
        assertNotNull(main.findViewById(R.id.codcli));
        assertNotNull(main.findViewById(R.id.credito));
        assertNotNull(boton(main, "Pedido"));
        // Historial needs no codes typed, so the click alone must open HistorialPedido.
        boton(main, "Historial").performClick();
        assertEquals(HistorialPedido.class.getName(), siguiente(main).getComponent().getClassName());
    }

    @Test
    public void unPedidoNuevoAbreElDetalleConLoQueLee() throws Exception {
        MainActivity main = inicio(NINGUNO);
        escribir(main, R.id.codcli, "1");
        escribir(main, R.id.codven, "1");
        escribir(main, R.id.lista, "1");
        // Clicking the credit control switches the payment mode, which is why modpag comes out as
        // CRÉDITO and not CONTADO.
        main.findViewById(R.id.credito).performClick();
        boton(main, "Pedido").performClick();
        Intent i = siguiente(main);
        assertEquals(PedidoDetalle.class.getName(), i.getComponent().getClassName());
        Bundle e = i.getExtras();
        assertEquals("1", e.getString("codpag"));
        assertEquals("CRÉDITO", e.getString("modpag"));
        // fecped carries today's date formatted as day-month-year with dashes, built here with the
        // same pattern.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), e.getString("fecped"));
        assertEquals("PEREZ JUAN", e.getString("nomcli"));
        assertEquals("ANA GOMEZ", e.getString("nomven"));
        assertEquals("juan@correo.com", e.getString("email"));
        assertEquals("0", e.getString("modificar"));
    }

    @Test
    public void unClienteDesconocidoNoAbreNada() throws Exception {
        MainActivity main = inicio(NINGUNO);
        // Code 99 matches no client, so the press must stop at a toast.
        escribir(main, R.id.codcli, "99");
        escribir(main, R.id.codven, "1");
        boton(main, "Pedido").performClick();
        assertEquals("No se encuentra cliente o vendedor", ShadowToast.getTextOfLatestToast());
        // Null means no activity was started at all, not merely a different one.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

/*
 * Builds a PDF titled PRESUPUESTO for one record of a local SQLite database and writes it to a
 * MiPdf folder under the public Downloads directory. generarPdf reads the header, the detail lines
 * and the company data into instance fields, then lays them out with iText tables. It formats
 * amounts with ponerPuntos and spells the total in Spanish words through cantidadConLetra and
 * triTexto. crearFichero and getRuta resolve and create the target file. When created, the
 * activity only asks for external storage write permission; generarPdf receives its database and
 * logo bitmap from the caller.
 */
package com.valvinix.ajeruremoviltakapedido;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CreatePDF extends AppCompatActivity {
    private static final String NOMBRE_DIRECTORIO = "MiPdf";
    private static final String ETIQUETA_ERROR = "ERROR";
    /**
     * Filled by generarPdf from the header query. cre and con start as a single space, and
     * generarPdf sets one of them to XXX to mark the payment condition.
     */
    public String fecha,nombre, ruc,nropresupuesto,condicion, vendedor, obs, total,cre =" ",con =" ", totaliva,modalidad,nombre_document;
    public String iva5,iva10,nomEmpresa,dirEmpresa,telEmpresa;
    /**
     * Flat list of product cells, seven strings per detail line, in the column order of the
     * product table.
     */
    ArrayList<String> ListaDetalle;
    public String pre,nom,prod;
    /**
     * Number of detail lines read, used to pad the printed list to ten lines.
     */
    int cont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] PERMISO_TODO = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Asks for write access to external storage only when it is not yet granted; crearFichero
        // writes the PDF there.
        if (ActivityCompat.checkSelfPermission(CreatePDF.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(CreatePDF.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CreatePDF.this, PERMISO_TODO,
                    1000);
        }
    }
    /**
     * Reads the record identified by pedido, writes the PDF and returns true. It logs the message
     * and returns false on a DocumentException or IOException. Other exceptions, such as a
     * NumberFormatException from parsing an amount, are not caught here. icon becomes the logo in
     * the header.
     */
    public boolean generarPdf(String pedido, SQLiteDatabase dbPresupuesto, Bitmap icon){
        // Returns one header row. Column 7 is the total, computed as IVA plus taxed amount minus
        // discount. Columns 10 and 11 are the tax contained in the 5% and 10% lines, rounded to
        // whole units, and 0 when there are none. The tax part of a gross amount is the gross
        // minus the gross divided by 1.05 or 1.1, e.g. 10500 at 5% gives 10500 − 10000 = 500.
        Cursor filaPresupuesto = dbPresupuesto.rawQuery("SELECT P.FECHAPRESUPUESTO, RTRIM(C.APELLIDO) , RTRIM(C.NOMBRE), RTRIM(C.RUC), RTRIM(V.DESVENDEDOR), " +
                "P.MODALIDADPAGO, RTRIM(P.NUMPRESUPUESTO), (P.TOTALIVA + P.TOTALGRAVADA - P.TOTALDESCUENTO), P.TOTALIVA, P.MODALIDADPAGO," +
                " IFNULL((SELECT ROUND(SUM(CANTIDAD * PRECIOVENTABRUTO) - ((SUM(CANTIDAD * PRECIOVENTABRUTO))/ 1.05),0) " +
                " FROM PRESUPUESTOVENTASDETALLE " +
                "WHERE CODPRESUPUESTO = MAX(P.CODPRESUPUESTO) " +
                "AND IVA = 5),0) , " +
                "IFNULL((SELECT ROUND(SUM(CANTIDAD * PRECIOVENTABRUTO) - ((SUM(CANTIDAD * PRECIOVENTABRUTO))/ 1.1),0) " +
                "FROM PRESUPUESTOVENTASDETALLE " +
                "WHERE CODPRESUPUESTO = MAX(P.CODPRESUPUESTO) " +
                "AND IVA = 10),0) " +
                "FROM PRESUPUESTOVENTAS P " +
                "JOIN CLIENTES C ON P.CODCLIENTE = C.CODCLIENTE " +
                "JOIN VENDEDOR V ON P.CODVENDEDOR = V.CODVENDEDOR " +
                "WHERE P.CODPRESUPUESTO = ?", new String[]{pedido});

        if(filaPresupuesto.moveToFirst()){
            fecha = filaPresupuesto.getString(0);
            // Last name and first name, joined by one space.
            nombre = filaPresupuesto.getString(1) + " "+ filaPresupuesto.getString(2);
            ruc = filaPresupuesto.getString(3);
            vendedor = filaPresupuesto.getString(4);
            condicion = filaPresupuesto.getString(5);
            nropresupuesto= filaPresupuesto.getString(6);
            total = filaPresupuesto.getString(7);
            totaliva = filaPresupuesto.getString(8);
            modalidad = filaPresupuesto.getString(9);
            // ponerPuntos prints zero as 0. A rate with no lines is therefore blanked, and its
            // cell in the liquidation row stays empty.
            iva5 = ponerPuntos(Double.parseDouble(filaPresupuesto.getString(10)));
            if(iva5.equals("0")){
                iva5 ="";
            }
            iva10 = ponerPuntos(Double.parseDouble(filaPresupuesto.getString(11)));
            if(iva10.equals("0")){
                iva10 ="";
            }
        }
        filaPresupuesto.close();

        ListaDetalle = new ArrayList<>();
        Cursor filaDetallePresupuesto = dbPresupuesto.rawQuery("SELECT RTRIM(P.CODIGOBARRA), RTRIM(P.DESPRODUCTO), PD.CANTIDAD, " +
                "PD.PRECIOVENTABRUTO, PD.IVA " +
                "FROM PRESUPUESTOVENTAS PV " +
                "JOIN PRESUPUESTOVENTASDETALLE PD ON PV.CODPRESUPUESTO = PD.CODPRESUPUESTO " +
                "JOIN PRODUCTOS P ON PD.CODPRODUCTO = P.CODPRODUCTO " +
                "WHERE PV.CODPRESUPUESTO = ?", new String[]{pedido});

        // Each pass adds exactly seven cells: code, description, quantity and unit price, then the
        // line amount placed in one of the three tax columns.
        while (filaDetallePresupuesto.moveToNext()){
            cont++;
            String iva;
            ListaDetalle.add(filaDetallePresupuesto.getString(0));
            ListaDetalle.add(filaDetallePresupuesto.getString(1));
            ListaDetalle.add(filaDetallePresupuesto.getString(2));
            ListaDetalle.add(ponerPuntos(Double.parseDouble(filaDetallePresupuesto.getString(3))));
            // The line amount is quantity times unit price, e.g. 3 × 1500 gives 4500 before
            // formatting.
            String precio = ponerPuntos(filaDetallePresupuesto.getDouble(2) * filaDetallePresupuesto.getDouble(3));
            iva = filaDetallePresupuesto.getString(4);
            // IVA 0 goes to the exempt column and 5 to the 5% column. Any other value, not only
            // 10, goes to the 10% column.
            if (iva.equals("0")){
                ListaDetalle.add(precio);
                ListaDetalle.add(" ");
                ListaDetalle.add(" ");
            }else if(iva.equals("5")){
                ListaDetalle.add(" ");
                ListaDetalle.add(precio);
                ListaDetalle.add(" ");
            }else{
                ListaDetalle.add(" ");
                ListaDetalle.add(" ");
                ListaDetalle.add(precio);
            }
        }
        Cursor filaEmpresa = dbPresupuesto.rawQuery("SELECT RTRIM(NOMCONTRIBUYENTE), RTRIM(DIRECCION), RTRIM(TELEFONO) " +
                                                            "FROM EMPRESA where codempresa = 1", null);
        if(filaEmpresa.moveToFirst()){
            nomEmpresa = filaEmpresa.getString(0);
            dirEmpresa = filaEmpresa.getString(1);
            telEmpresa = filaEmpresa.getString(2);
        }
        filaEmpresa.close();
        filaDetallePresupuesto.close();
        filaPresupuesto.close();

        Document doc = new Document();
        try {
            // The file name depends only on the number, so generating the same number again
            // rewrites the same file.
            nombre_document ="Presupuesto "+nropresupuesto+".pdf";
            File archivo = crearFichero(nombre_document);
            // The writer must be attached before open so that everything added afterwards is
            // written to the file.
            PdfWriter.getInstance(doc, new FileOutputStream(archivo.getAbsolutePath()));
            doc.open();
            doc.setPageSize(PageSize.A4);

            Font fuenteLogo = FontFactory.getFont("Times",15,Font.BOLD,Color.BLACK);
            Font fuenteNormal = FontFactory.getFont("Times",9,Font.BOLD,Color.BLACK);
            LineSeparator ls = new LineSeparator();
            doc.add(new Chunk(ls));

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // iText's Image takes encoded bytes, so the bitmap is PNG-encoded in memory. PNG is
            // lossless, so the quality argument has no effect.
            icon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

            Image logo = Image.getInstance(byteArrayOutputStream.toByteArray());
            logo.setAlignment(Image.LEFT);
            logo.scalePercent(15f);


            // Right-hand header block: a borderless one-column table whose cells stack the company
            // name above its address and phone.
            PdfPTable tBEmpresa = new PdfPTable(1);
            tBEmpresa.setHorizontalAlignment(Element.ALIGN_RIGHT);
            Paragraph parEmpresa = new Paragraph(nomEmpresa ,fuenteLogo);
            Paragraph parDirEmpresa = new Paragraph(dirEmpresa + " - TELEFONO: " + telEmpresa,fuenteNormal);
            tBEmpresa.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            tBEmpresa.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
            // Runs once; the two addCell calls make two rows.
            for(int i = 0; i<1;i++) {
                tBEmpresa.addCell(parEmpresa);
                tBEmpresa.addCell(parDirEmpresa);
            }


            // Header row with the logo in the left 30% and the company block in the right 70%.
            PdfPTable tabla = new PdfPTable(2);
            tabla.setWidthPercentage(100);
            tabla.setWidths(new float[]{30,70});
            tabla.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            // Pass 0 adds the logo cell and pass 1 adds the nested company table.
            for(int i=0; i<2;i++)
                if (i ==0) {
                    tabla.addCell(logo);
                }
                else
                    tabla.addCell(tBEmpresa);
            doc.add(tabla);

            Font numTexto = FontFactory.getFont("Times",14,Font.BOLD,Color.BLACK);
            // XXX goes after CONTADO when modalidad is 0, and after CRÉDITO for any other value.
            if(modalidad.equals("0")){
                con = "XXX";
            }else {
                cre = "XXX";
            }

            Font normal = FontFactory.getFont("Times", 9);
            Font normalcd = FontFactory.getFont("Times", 10);

            Paragraph parNum = new Paragraph("PRESUPUESTO N° " + nropresupuesto,numTexto);
            Paragraph parCondicion = new Paragraph("       CONDICIÓN: CONTADO  " + con +"  " + "CRÉDITO "+ cre,normalcd);
            // Two equal halves: the budget number on the left, the payment condition on the right.
            PdfPTable tBNum = new PdfPTable(2);
            tBNum.setWidthPercentage(100);
            tBNum.setWidths(new float[]{50,50});
            tBNum.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            for(int i = 0; i<2;i++) {
                if (i == 0) {
                    tBNum.addCell(parNum);
                } else if(i == 1){
                    tBNum.addCell(parCondicion);
                }
            }
            doc.add(tBNum);

            doc.add(new Paragraph("FECHA:                         " + fecha,normal));
            doc.add(new Paragraph("NOMBRE O RAZON:  " + nombre,normal));
            doc.add(new Paragraph("RUC:                              " + ruc,normal));
            // The observation line is printed with no value after it.
            doc.add(new Paragraph("OBSERVACION:           ",normal));
            doc.add(new Paragraph("VENDEDOR:               " + vendedor,normal));
            doc.add(new Paragraph("                      "));

            // Courier at size 7 is used for both the column title line and the product cells.
            Font negritadet = FontFactory.getFont("Courier", 7);
            doc.add(new Paragraph("CODIGO         DESCRIPCIÓN                                    " +
                                                    "CANTIDAD  PREC.UNIT.   EXENTA       GRAVADA 5%   GRAVADA 10%  ",negritadet));
            LineSeparator ls1 = new LineSeparator();
            doc.add(new Chunk(ls1));


            // Seven columns whose relative widths, summing to 144, follow the cell order in
            // ListaDetalle. The table fills cells left to right and wraps after seven, so each
            // group of seven entries becomes one row.
            PdfPTable tablaProductos = new PdfPTable(7);
            tablaProductos.setWidthPercentage(100);
            tablaProductos.setWidths(new float[]{15,55,14,15,15,15,15});
            tablaProductos.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            for(int i=0; i<ListaDetalle.size();i++){
                tablaProductos.addCell(new Phrase (ListaDetalle.get(i),negritadet));
            }
            doc.add(tablaProductos);

            // Rellena con líneas vacías hasta ocupar al menos 10 filas
            if(cont < 10){
                // For example, 4 lines give 6 blank paragraphs; 10 or more lines add none.
                int resto = 10 - cont;
                for (int i = 0; i < resto; i++){
                    doc.add(new Paragraph("                      "));
                }
            }
            LineSeparator ls2 = new LineSeparator();
            doc.add(new Chunk(ls2));

            // The subtotal row shows the same amount as the total, with a blank middle cell.
            PdfPTable tbsubtotal = new PdfPTable(3);
            tbsubtotal.setWidthPercentage(100);
            tbsubtotal.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            tbsubtotal.setWidths(new float[]{70,15,15});
            String[] columnasubt = new String[3];
            columnasubt[0] = "SUBTOTAL";
            columnasubt[1] = " ";
            // total arrives from SQL as a string, so it is parsed before formatting.
            columnasubt[2] = ponerPuntos(Double.parseDouble(total));

            for(int i=0; i < columnasubt.length;i++){
                tbsubtotal.addCell(new Phrase (columnasubt[i],normalcd));
            }
            doc.add(tbsubtotal);

            PdfPTable tbtotal = new PdfPTable(3);
            tbtotal.setWidthPercentage(100);
            tbtotal.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            tbtotal.setWidths(new float[]{15, 70, 15});
            String[] columnatotal = new String[3];
            columnatotal[0] = "TOTAL";
            // The total spelled in words, e.g. 1250300 becomes UN MILLON DOSCIENTOS CINCUENTA MIL
            // TRESCIENTOS with a trailing space.
            columnatotal[1] = cantidadConLetra(total).toUpperCase();
            columnatotal[2] = ponerPuntos(Double.parseDouble(total));

            for(int i=0; i < columnatotal.length;i++){
                tbtotal.addCell(new Phrase (columnatotal[i],normalcd));
            }
            doc.add(tbtotal);

            // Liquidation row: the 5% label and tax, the 10% label and tax, then the IVA total
            // from the header query.
            PdfPTable tbliq = new PdfPTable(6);
            tbliq.setWidthPercentage(100);
            tbliq.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            tbliq.setWidths(new float[]{25, 15,  5, 20,20,15});
            String[] columnaliq = new String[6];
            columnaliq[0] = "LIQUIDACION DEL IVA 5%";
            columnaliq[1] = iva5;
            columnaliq[2] = "10%";
            columnaliq[3] = iva10;
            columnaliq[4] = "TOTAL IVA";
            columnaliq[5] = ponerPuntos(Double.parseDouble(totaliva));

            for(int i=0; i < columnaliq.length;i++){
                tbliq.addCell(new Phrase (columnaliq[i],normalcd));
            }
            doc.add(tbliq);


            LineSeparator ls3 = new LineSeparator();
            doc.add(new Chunk(ls3));
            Font normalobs = FontFactory.getFont("Times", 12,Font.BOLD,Color.BLACK);
            doc.add(new Paragraph("OBS: 1-)PRESUPUESTO VALIDO POR 10 DÍAS.2-)PRECIO SUJETO A VARIACIÓN.",normalobs));
        } catch (DocumentException e) {
            Log.e(ETIQUETA_ERROR, e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e(ETIQUETA_ERROR, e.getMessage());
            return false;
        } finally {
            // Closing the document finishes the PDF. It runs whether the body succeeded or threw.
            doc.close();
        }
        return true;
    }
    /**
     * An existing file with the same name is kept by createNewFile, and the FileOutputStream that
     * follows truncates and rewrites it. With no folder to write in, it throws an IOException.
     */
    public static File crearFichero(String nombreFichero) throws IOException {
        File ruta = getRuta();
        File fichero = null;
        if (ruta != null)
            fichero = new File(ruta, nombreFichero);
        else
            throw new IOException("No se puede crear la carpeta " + NOMBRE_DIRECTORIO);
        fichero.createNewFile();
        return fichero;
    }
    /**
     * Returns the MiPdf folder inside public Downloads and creates it when needed. It returns null
     * when external storage is not mounted, or when the folder can be neither created nor found.
     * mkdirs returns false for a folder that already exists, which is why exists is checked before
     * giving up.
     */
    public static File getRuta() {
        File ruta = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ruta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    NOMBRE_DIRECTORIO);
            if (!ruta.mkdirs()) {
                if (!ruta.exists()) {
                    return null;
                }
            }
        }
        return ruta;
    }
    /**
     * Spells the integer part of a decimal string in Spanish words, each capitalized and followed
     * by a space. The value is split into groups of three digits: units, thousands, millions and
     * thousands of millions. triTexto spells each group. Only the lowest twelve digits are
     * spelled, because each group is taken modulo 1000.
     */
    public static String cantidadConLetra(String nro) {
        StringBuilder catidaddt = new StringBuilder();
        // setScale with ROUND_DOWN, then toBigInteger, truncates the fraction, e.g. 1999.99
        // becomes 1999.
        long valor = new BigDecimal(nro).setScale(2, BigDecimal.ROUND_DOWN).toBigInteger().longValue();
        int val = (int) (valor%1000);
        int mil = (int) ((valor/1000)%1000);
        int millon = (int) ((valor/1000000)%1000);
        int millMillon = (int) ((valor/1000000000)%1000);

        // Zero returns Cero before any group is examined.
        if(valor==0){
            return catidaddt.append("Cero ").toString();
        }
        if(millMillon>0){
            // For example, 2000000000 gives Dos Mil here and then Millones below.
            catidaddt.append(triTexto(millMillon).toString()+"Mil ");
        }
        if(millon >0){
            catidaddt.append(triTexto(millon).toString());
        }
        // Singular Millon is used only for a millions group of exactly one with no higher group.
        // Millones is used whenever either high group is nonzero.
        if(millMillon==0 && millon==1){
            catidaddt.append("Millon ");
        }else if(millMillon>0 || millon>0){
            catidaddt.append("Millones ");
        }
        if(mil >0){
            catidaddt.append(triTexto(mil).toString()+"Mil ");
        }
        if(val >0){
            catidaddt.append(triTexto(val).toString());
        }
        return catidaddt.toString();
    }
    /**
     * Emits hundreds, then tens, then units. Exactly 100, 10 to 15 and 20 are whole words and
     * return early, and 0 yields an empty builder. For example, 45 gives Cuarenta y Cinco, 21
     * gives VeintiUn, and 115 gives Ciento Quince.
     */
    private static StringBuilder triTexto (int numero){//Convierte una cifra de 3 digitos a su correspondiente texto
        StringBuilder catidadt = new StringBuilder();
        int centena=0, decena=0, unidad=0;
        //unidades, decenas y centenas del numero
        centena = numero / 100;
        decena = (numero % 100)/10;
        unidad = numero % 10;
        switch(centena){
            case 1:
                // Exactly 100 returns Cien; 101 to 199 start with Ciento.
                if(decena==0 && unidad==0){
                    return catidadt.append("Cien ");
                } else
                    catidadt.append("Ciento ");
                break;
            case 2:
                catidadt.append("Doscientos ");
                break;
            case 3:
                catidadt.append("Trescientos ");
                break;
            case 4:
                catidadt.append( "Cuatrocientos ");
                break;
            case 5:
                catidadt.append("Quinientos ");
                break;
            case 6:
                catidadt.append("Seiscientos ");
                break;
            case 7:
                catidadt.append("Setecientos ");
                break;
            case 8:
                catidadt.append("Ochocientos ");
                break;
            case 9:
                catidadt.append("Novecientos ");
                break;
        }//switch centenas
        switch(decena){
            case 1:
                if(unidad==0){
                    return catidadt.append("Diez ");
                }else if(unidad==1){
                    return catidadt.append("Once ");
                }else if(unidad==2){
                    return catidadt.append("Doce ");
                }else if(unidad==3){
                    return catidadt.append("Trece ");
                }else if(unidad==4){
                    return catidadt.append("Catorce ");
                }else if(unidad==5){
                    return catidadt.append("Quince ");
                }else{
                    // 16 to 19 join Dieci to the unit word that follows, giving DieciSeis.
                    catidadt.append("Dieci");
                }
                break;
            case 2:
                if(unidad==0){
                    return catidadt.append("Veinte ");
                }
                else{
                    catidadt.append("Veinti");
                }
                break;
            case 3:
                catidadt.append("Treinta ");
                break;
            case 4:
                catidadt.append("Cuarenta ");
                break;
            case 5:
                catidadt.append("Cincuenta ");
                break;
            case 6:
                catidadt.append("Sesenta ");
                break;
            case 7:
                catidadt.append("Setenta ");
                break;
            case 8:
                catidadt.append("Ochenta ");
                break;
            case 9:
                catidadt.append("Noventa ");
                break;
        }//switch decenas
        // y goes only between tens of 30 to 90 and a nonzero unit; 21 to 29 are joined without it.
        if(decena>2 && unidad >0)
            catidadt.append("y ");
        switch(unidad){
            case 1:
                catidadt.append("Un ");
                break;
            case 2:
                catidadt.append("Dos ");
                break;
            case 3:
                catidadt.append("Tres ");
                break;
            case 4:
                catidadt.append("Cuatro ");
                break;
            case 5:
                catidadt.append("Cinco ");
                break;
            case 6:
                catidadt.append("Seis ");
                break;
            case 7:
                catidadt.append("Siete ");
                break;
            case 8:
                catidadt.append("Ocho ");
                break;
            case 9:
                catidadt.append("Nueve ");
                break;
        }//switch unidades
        return catidadt;
    }// fin triTexto
    /**
     * Formats with thousands grouping and at most two decimals, using the default locale's
     * symbols, then turns every comma into a dot. In a locale that groups with commas and in one
     * that groups with dots, 1234567.5 ends as 1.234.567.5. Zero prints as 0.
     */
    public String ponerPuntos(double num){
        DecimalFormat formato1 = new DecimalFormat("###,###.##");
        String nro1 = formato1.format(num);
        String cant = nro1.replace(",",".");
        return cant;
    }

}

/*
 * Stand-in for the Android port of java.awt.Color that CreatePDF imports (harmony.java.awt.Color),
 * which no package registry serves. It is a java.awt.Color, so the colours it names go straight
 * to com.lowagie.text (iText 2.1.7), which takes java.awt.Color.
 */
package harmony.java.awt;

public class Color extends java.awt.Color {
    public static final Color BLACK = new Color(0, 0, 0);

    public Color(int r, int g, int b) {
        super(r, g, b);
    }
}

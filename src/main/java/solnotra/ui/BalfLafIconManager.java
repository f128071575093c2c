/*
 * Supplies the library's icons. Named icons are PNG files under solnotra/ui/icons on the
 * classpath; file icons are drawn on demand as a page with a folded corner and a band that shows
 * the file extension.
 */
package solnotra.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads and draws icons for the Balf components.
 */
public class BalfLafIconManager {

    private BalfLafIconManager() {
    }

    /**
     * Loads an icon from the classpath folder solnotra/ui/icons.
     *
     * @param name the file name of the icon, for example "folder.png"
     * @return the icon, or null if there is no such resource
     */
    public static ImageIcon getIcon(String name) {
        URL url = BalfLafIconManager.class.getResource("icons/" + name);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * Draws a file badge: a white page with a folded top-right corner and a coloured band across
     * its lower half holding the extension in capitals. The text is shrunk to fit the band, so
     * long extensions stay inside the page.
     *
     * @param extension the text to show on the band
     * @param width the width of the image in pixels
     * @param height the height of the image in pixels
     * @return a transparent image of the given size with the badge drawn on it
     */
    public static Image createFileIcon(String extension, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The page fills the image less one pixel for its outline; the fold is a quarter of the
        // width.
        int right = width - 1;
        int bottom = height - 1;
        int fold = Math.max(3, width / 4);
        Polygon page = new Polygon(new int[]{0, right - fold, right, right, 0}, new int[]{0, 0, fold, bottom, bottom}, 5);
        g.setColor(Color.WHITE);
        g.fillPolygon(page);

        String text = extension == null ? "" : extension.toUpperCase();
        int bandTop = height / 2;
        int bandHeight = Math.max(4, height / 4);
        g.setColor(new Color(40, 75, 99));
        g.fillRect(1, bandTop, right - 1, bandHeight);

        g.setColor(new Color(150, 156, 163));
        g.setStroke(new BasicStroke(1f));
        g.drawPolygon(page);
        g.drawPolyline(new int[]{right - fold, right - fold, right}, new int[]{0, fold, fold}, 3);

        // Starts at the band height and steps down until the text fits between the page edges.
        float size = bandHeight;
        Font font = BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, size);
        FontMetrics metrics = g.getFontMetrics(font);
        while (size > 4 && metrics.stringWidth(text) > width - 4) {
            size -= 0.5f;
            font = font.deriveFont(size);
            metrics = g.getFontMetrics(font);
        }
        g.setFont(font);
        g.setColor(Color.WHITE);
        int x = (width - metrics.stringWidth(text)) / 2;
        int y = bandTop + (bandHeight - metrics.getHeight()) / 2 + metrics.getAscent();
        g.drawString(text, x, y);

        g.dispose();
        return image;
    }
}

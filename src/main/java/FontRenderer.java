import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font of three glyph strips. Each strip has its characters and the x where each glyph
 * starts; a glyph ends where the next one starts, the last one at the strip's right edge.
 * Characters that no strip holds are skipped.
 */
public final class FontRenderer {

    public int lineHeight;
    /**
     * Line count of the last text given to drawWrappedText.
     */
    public int scrollMax;

    /**
     * Strips are searched in the order upper, lower, symbols. A character found in more than one
     * strip is drawn from the first.
     */
    private Image[] strips = new Image[3];
    private String[] characters = new String[3];
    private int[][] glyphX = new int[3][];
    private int spacing;

    public void loadFontImages(String upperPath, String lowerPath, String symbolPath) {
        try {
            strips[0] = Image.createImage(upperPath);
            strips[1] = Image.createImage(lowerPath);
            strips[2] = Image.createImage(symbolPath);
            // Every strip is drawn with the upper strip's height.
            lineHeight = strips[0].getHeight();
        } catch (Exception e) {
            // nothing to do about it here
        }
    }

    public void loadFontSet(String chars0, int[] x0, String chars1, int[] x1, String chars2, int[] x2, int spacing) {
        characters[0] = chars0;
        characters[1] = chars1;
        characters[2] = chars2;
        glyphX[0] = x0;
        glyphX[1] = x1;
        glyphX[2] = x2;
        this.spacing = spacing;
    }

    public int measureWidth(String s) {
        return drawGlyphs(s, 0, 0, null);
    }

    /**
     * Draws s with its left edge at x and its top at y.
     */
    public void drawText(String s, int x, int y, Graphics graphics) {
        drawGlyphs(s, x, y, graphics);
    }

    public void drawCenteredText(String s, int centerX, int y, Graphics graphics) {
        // The halving is integer, so a width of 15 starts at centerX - 7.
        drawGlyphs(s, centerX - measureWidth(s) / 2, y, graphics);
    }

    /**
     * Breaks s at spaces into lines no wider than width and draws maxLines of them from line
     * firstLine on, centred on x (anchor TOP | HCENTER) or from x (TOP | LEFT). With measureOnly
     * nothing is drawn. Either way scrollMax is left at the number of lines.
     */
    public void drawWrappedText(String s, int x, int y, int width, int maxLines, int firstLine, boolean measureOnly,
            int anchor, Graphics graphics) {
        int line = 0;
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            // adds words while the line still fits
            while (end < s.length()) {
                int next = s.indexOf(' ', end + 1);
                if (next < 0) {
                    next = s.length();
                }
                // Measured from the line start, so the spaces between words count toward width.
                if (measureWidth(s.substring(start, next)) > width) {
                    break;
                }
                end = next;
            }
            // Lines outside the window are still counted, so scrollMax is the full total.
            if (!measureOnly && line >= firstLine && line < firstLine + maxLines) {
                int lineY = y + (line - firstLine) * lineHeight;
                if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
                    drawCenteredText(s.substring(start, end), x, lineY, graphics);
                } else {
                    drawText(s.substring(start, end), x, lineY, graphics);
                }
            }
            line++;
            start = end + 1;
        }
        scrollMax = line;
    }

    // draws each glyph through a clip of its own width; returns the width; a null graphics only measures
    private int drawGlyphs(String s, int x, int y, Graphics graphics) {
        int left = x;
        for (int i = 0; i < s.length(); i++) {
            for (int strip = 0; strip < 3; strip++) {
                int glyph = characters[strip].indexOf(s.charAt(i));
                if (glyph < 0) {
                    continue;
                }
                int start = glyphX[strip][glyph];
                int end = glyph + 1 < glyphX[strip].length ? glyphX[strip][glyph + 1] : strips[strip].getWidth();
                if (graphics != null) {
                    // setClip replaces the clip and leaves it on the last glyph, so a caller
                    // drawing afterwards sets its own.
                    graphics.setClip(x, y, end - start, lineHeight);
                    // Shifted left by start so the glyph's column lands at x.
                    graphics.drawImage(strips[strip], x - start, y, Graphics.TOP | Graphics.LEFT);
                }
                // Spacing follows every glyph, the last one too, so measured widths include one
                // trailing spacing.
                x += end - start + spacing;
                break;
            }
        }
        return x - left;
    }
}

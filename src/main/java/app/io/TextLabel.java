/*
 * Describes a font for drawing text: either a grid of equal cells from a texture, or per-character
 * metrics held in a Stats object. A third constructor copies another label's layout under a new
 * name, program and scale. measureText sums widths from the metrics and leaves the number of
 * measured characters in the shared static charsMeasured.
 */
package app.io;

import game.Platform;

public class TextLabel {

    public static int charsMeasured;
    public String name;
    public String text;
    public TextLabel fallback;
    public SpawnInfo[] pages = new SpawnInfo[4];
    public float cellWidth;
    public float cellHeight;
    public int columns;
    public int rows;
    public float drawWidth;
    public float drawHeight;
    public int spaceIndex;
    public int length;
    public Stats glyphs;
    public boolean isGrid;
    public int program;
    public float scale;

    public TextLabel(final String name, final int texture, final int width, final int height, final String text, final int cols, final int rows, final float cellWPct, final float cellHPct, final int program, final float scale) {
        this.name = name;
        pages[0] = Platform.textureCache[texture];
        this.text = text;
        columns = cols;
        this.rows = rows;
        // Integer division happens before the float store, so 256 pixels over 10 columns gives 25,
        // not 25.6.
        cellWidth = width / cols;
        cellHeight = height / rows;
        drawWidth = cellWidth * cellWPct;
        drawHeight = cellHeight * cellHPct;
        // spaceIndex is -1 when text has no space and 0 when text is null. Without text, length is
        // the cell count.
        spaceIndex = text != null ? text.indexOf(' ') : 0;
        length = text == null ? columns * this.rows : text.length();
        this.program = program;
        this.scale = scale;
        isGrid = true;
    }

    public TextLabel(final String name, final int texture, final Stats glyphs, final int program, final float scale) {
        this.name = name;
        pages[0] = texture >= 0 ? Platform.textureCache[texture] : null;
        this.glyphs = glyphs;
        this.program = program;
        isGrid = false;
        this.scale = scale;
    }

    public TextLabel(final String name, final TextLabel label, final int program, final float scale) {
        // Page entries and the glyphs object are shared with the source label. fallback is not
        // carried over.
        for (int i = 0; i < pages.length; i++)
            pages[i] = label.pages[i];
        text = label.text;
        cellWidth = label.cellWidth;
        cellHeight = label.cellHeight;
        columns = label.columns;
        rows = label.rows;
        spaceIndex = label.spaceIndex;
        length = label.length;
        glyphs = label.glyphs;
        this.name = name;
        drawWidth = label.drawWidth;
        drawHeight = label.drawHeight;
        this.scale = scale;
        isGrid = label.isGrid;
        this.program = program;
    }

    /**
     * Needs glyphs set. '&' plus another character skips both, "&&" measures one '&', and other
     * control characters are skipped. So "&cA&&" measures "A&", giving 2.
     */
    public float measureText(final String letters) {
        int totalWidth = 0;
        if (letters != null) {
            final int count = letters.length();
            charsMeasured = 0;
            for (int i = 0; i < count; ++i) {
                char chr = letters.charAt(i);
                if (chr == '&') {
                    chr = letters.charAt(++i);
                    if (chr != '&') {
                        continue;
                    }
                } else if (chr < ' ')
                    continue;

                final short[] metrics;
                int index;
                // Codes up to 384 use their own eight-short row. Above that, with no wide table,
                // the row of '?' is used (63 * 8 = 504); with one, codes wrap modulo 2048.
                if (chr <= 384) {
                    metrics = glyphs.metrics;
                    index = chr * 8;
                } else if (glyphs.wideMetrics == null) {
                    metrics = glyphs.metrics;
                    index = 504;
                } else {
                    metrics = glyphs.wideMetrics;
                    index = (chr & 2047) * 8;
                }
                // A character's width is entries 2 and 4 of its row added together.
                totalWidth += metrics[index + 2] + metrics[index + 4];
                ++charsMeasured;
            }
        }
        return totalWidth;
    }
}

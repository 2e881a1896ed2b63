package app.io;

import game.Platform;

public class TextLabel {

    public static int charsMeasured;
    public String name;
    public String text;
    public TextLabel parent;
    public SpawnInfo[] frames = new SpawnInfo[4];
    public float cellWidth;
    public float cellHeight;
    public int columns;
    public int rows;
    public float drawWidth;
    public float drawHeight;
    public int spaceIndex;
    public int length;
    public Stats font;
    public boolean ownsFont;
    public int order;
    public float scale;

    public TextLabel(final String name, final int id, final int width, final int height, final String text, final int cols, final int rows, final float cellWPct, final float cellHPct, final int order, final float scale) {
        this.name = name;
        frames[0] = Platform.textureCache[id];
        this.text = text;
        columns = cols;
        this.rows = rows;
        cellWidth = width / cols;
        cellHeight = height / rows;
        drawWidth = cellWidth * cellWPct;
        drawHeight = cellHeight * cellHPct;
        spaceIndex = text != null ? text.indexOf(' ') : 0;
        length = text == null ? columns * this.rows : text.length();
        this.order = order;
        this.scale = scale;
        ownsFont = true;
    }

    public TextLabel(final String name, final int framesCount, final Stats font, final int order, final float scale) {
        this.name = name;
        frames[0] = framesCount >= 0 ? Platform.textureCache[framesCount] : null;
        this.font = font;
        this.order = order;
        ownsFont = false;
        this.scale = scale;
    }

    public TextLabel(final String name, final TextLabel label, final int order, final float scale) {
        for (int i = 0; i < frames.length; i++)
            frames[i] = label.frames[i];
        text = label.text;
        cellWidth = label.cellWidth;
        cellHeight = label.cellHeight;
        columns = label.columns;
        rows = label.rows;
        spaceIndex = label.spaceIndex;
        length = label.length;
        font = label.font;
        this.name = name;
        drawWidth = label.drawWidth;
        drawHeight = label.drawHeight;
        this.scale = scale;
        ownsFont = label.ownsFont;
        this.order = order;
    }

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
                if (chr <= 384) {
                    metrics = font.metrics;
                    index = chr * 8;
                } else if (font.wideMetrics == null) {
                    metrics = font.metrics;
                    index = 504;
                } else {
                    metrics = font.wideMetrics;
                    index = (chr & 2047) * 8;
                }
                totalWidth += metrics[index + 2] + metrics[index + 4];
                ++charsMeasured;
            }
        }
        return totalWidth;
    }
}

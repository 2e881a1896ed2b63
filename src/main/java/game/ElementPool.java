/*
 * Plain holder of index, viewport and frame arrays with head and count, plus a static 16-slot
 * table.
 */
package game;

import app.io.StringTable;

class ElementPool {
    static ElementPool[] pool;

    static {
        pool = new ElementPool[16];
    }

    int[] indices;
    int head;
    int count;
    StringTable bounds;
    Viewport[] parts;
    Rect16[] frames;
}

package game;

import app.io.StringTable;

class ElementPool {
    static ElementPool[] pool;

    static {
        pool = new ElementPool[16];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new ElementPool();
            pool[i].indices = new int[16];
        }
    }

    int[] indices;
    int head;
    int count;
    StringTable bounds;
    Viewport[] parts;
    Rect16[] frames;
}

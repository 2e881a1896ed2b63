/*
 * Holds one quad's name, position and depth, size, texture coordinates u0 to v1, rotation and an
 * RGBA color that starts as opaque white. sortAndPickFirst orders an array of sprites and picks
 * one marked pending, and copyFrom copies geometry and color from one sprite to another.
 */
package game;

class Sprite {
    String name;
    float posX, posY, z, width, height;
    float u0, v0, u1, v1;
    float rotation;
    float[] color;
    int order;
    public float[] extraData;
    int index;
    boolean pendingFlag;
    int frame;

    /**
     * Of the constructors, only this one sets frame to -1; the others leave it at 0.
     */
    Sprite() {
        color = new float[4];
        color[0] = 1.0F;
        color[1] = 1.0F;
        color[2] = 1.0F;
        color[3] = 1.0F;
        frame = -1;
    }

    Sprite(String _name, float _posX, float _posY, float _z, float _width, float _height) {
        color = new float[4];
        name = _name;
        posX = _posX;
        posY = _posY;
        z = _z;
        width = _width;
        height = _height;
        color[0] = 1.0F;
        color[1] = 1.0F;
        color[2] = 1.0F;
        color[3] = 1.0F;
    }

    Sprite(String _name, float _x, float _y, float _z, float _w, float _h,
           float _u0, float _v0, float _u1, float _v1) {
        color = new float[4];
        name = _name;
        posX = _x;
        posY = _y;
        z = _z;
        width = _w;
        height = _h;
        u0 = _u0;
        v0 = _v0;
        u1 = _u1;
        v1 = _v1;
        color[0] = 1.0F;
        color[1] = 1.0F;
        color[2] = 1.0F;
        color[3] = 1.0F;
    }

    /**
     * Bubble-sorts the first _count entries by order, highest first, swapping only on strict less
     * so equal orders keep their places. It then returns the first entry with pendingFlag set and
     * clears that flag, or returns the last index if none is set. Example: orders 1,3,2 become
     * 3,2,1. Fewer than two entries return 0 without checking the flag.
     */
    static final int sortAndPickFirst(Sprite[] _sprites, int _count) {
        if (_count < 2) {
            return 0;
        }
        boolean changed;
        do {
            changed = false;
            for (int i = 1; i < _count; i++) {
                Sprite temp = _sprites[i];
                if (_sprites[i - 1].order < temp.order) {
                    _sprites[i] = _sprites[i - 1];
                    _sprites[i - 1] = temp;
                    changed = true;
                }
            }
        } while (changed);
        for (int j = 0; j < _count; j++) {
            if (_sprites[j].pendingFlag) {
                _sprites[j].pendingFlag = false;
                return j;
            }
        }
        return _count - 1;
    }

    /**
     * Copies the color values into this sprite's own array, so the two sprites never share it.
     * Name, order, extraData and pendingFlag are not copied.
     */
    void copyFrom(Sprite _other) {
        frame = _other.frame;
        index = _other.index;
        posX = _other.posX;
        posY = _other.posY;
        z = _other.z;
        width = _other.width;
        height = _other.height;
        u0 = _other.u0;
        v0 = _other.v0;
        u1 = _other.u1;
        v1 = _other.v1;
        rotation = _other.rotation;
        color[0] = _other.color[0];
        color[1] = _other.color[1];
        color[2] = _other.color[2];
        color[3] = _other.color[3];
    }
}

/*
 * Float rectangle: top-left corner plus width and height.
 */
package game;

class Rect {
    float left;
    float top;
    float width;
    float height;
}

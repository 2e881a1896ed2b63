/*
 * Holds a rectangle as four short edges: left, top, right and bottom.
 */
package game;

class Rect16 {
    short left, top, right, bottom;
}

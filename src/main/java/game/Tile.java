package game;

/** One stage tile; no stage uses tiles yet. */
class Tile {
}

package game;

/** One stage tile (BattleState.tiles); the stages are drawn from their layers instead. */
class Tile {
}

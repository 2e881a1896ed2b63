package game;

/** Per-fighter flag holder; nothing reads it yet. */
class Flags {
}

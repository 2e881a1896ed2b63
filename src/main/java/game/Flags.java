package game;

/** Per-fighter flag holder (GameUnit.transform); the code keeps no flags in it. */
class Flags {
}

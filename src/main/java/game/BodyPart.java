package game;

/**
 * One box of an entity (left, right, top and bottom edges), saved with the entity state.
 */
class BodyPart {
    int first, second, third, fourth;
}

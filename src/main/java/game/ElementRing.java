/*
 * Fixed set of Slot objects numbered 0 to count-1, handed out round-robin by next(). With count 8,
 * the ninth call returns slot 0 again.
 */
package game;

class ElementRing {
    ElementRing(final int count) {
        this.elements = new Slot[count];
        for (int i = 0; i < count; ++i) {
            (this.elements[i] = new Slot()).index = i;
        }
        this.next = 0;
        this.size = count;
    }

    public Slot next() {
        final Slot element = this.elements[this.next++];
        if (this.next >= this.size) {
            this.next = 0;
        }
        return element;
    }

    Slot[] elements;
    int next;
    int size;
}

/*
 * Holds a list of Symbol items with a selected index, which selectByTag can move to the first item
 * whose key matches a tag.
 */
package game;

import app.io.Symbol;

class ChoiceList {
    Symbol selectedItem;
    Symbol[] items;
    int itemCount;
    int selectedIndex;
    int dataType;
    int flagsA;
    int flagsB;
    String label;
    String tag;

    ChoiceList(Symbol selectedItem, Symbol[] items, int itemCount, int selectedIndex) {
        this.selectedItem = selectedItem;
        this.items = items;
        this.itemCount = itemCount;
        this.selectedIndex = selectedIndex;
    }

    public ChoiceList(Symbol selectedItem, Symbol[] items, int itemCount, int selectedIndex, String tag) {
        this(selectedItem, items, itemCount, selectedIndex);
        this.tag = tag;
    }

    /**
     * Searches only the first itemCount items. No match leaves selectedIndex as it was, and
     * selectedItem is never updated here.
     */
    public void selectByTag(String _tag) {
        for (int i = 0; i < itemCount; i++) {
            if (items[i].key.equals(_tag)) {
                selectedIndex = i;
                break;
            }
        }
    }
}

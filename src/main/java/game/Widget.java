/*
 * Screen widgets live in a static table of 64 slots indexed by id. create builds or reuses the
 * widget for an id, setText attaches a script label, and draw renders a filled panel or a textured
 * box cut from a hit rectangle, text with an optional icon, and a pulsing highlight. state drives
 * all of this: -1 new, 0 created, 1 waiting for its script, 2 active, -2 hidden. Any value below 0
 * skips drawing and hit tests. setFont must run before create, because create copies the current
 * font texture into parentId.
 */
package game;

class Widget extends EntityData {
    /**
     * A new widget starts in state -1, so it is neither drawn nor hit-testable until create sets
     * state 0.
     */
    Widget() {
        super(0, 0, 2);
        this.state = -1;
        this.lines = new String[8];
        this.rect = new Rect();
        for (int i = 0; i < 8; ++i) {
            this.lines[i] = "";
        }
        for (int j = 0; j < 4; ++j) {
            this.colorValues[j] = 1.0f;
        }
    }

    /**
     * Fetching also promotes or hides the widget: state 1 or 2 becomes 2, while 0, -1 or -2 become
     * -2. Calling get on a widget that was created but never given setText therefore hides it.
     * Returns null for an empty slot.
     */
    static final Widget get(final int id) {
        final Widget widget = Widget.widgets[id];
        if (widget != null) {
            widget.state = ((widget.state > 0) ? 2 : -2);
        }
        return widget;
    }

    /**
     * All hit sizes are 0 here, so scaleX stays 0 and rect takes the full 320x240 size.
     */
    static Widget create(final int id, final int align, final int drawMode) {
        return create(id, 0, 0, 0, 0, 320, 240, align, drawMode);
    }

    /**
     * Reuses the widget already in slot id if there is one. Position, color, scale and state are
     * reset, but fields not set here keep their old values.
     */
    static Widget create(final int id, final int hx, final int hy, final int hw, final int hh, final int rw, final int rh, final int align, final int drawMode) {
        Widget widget = Widget.widgets[id];
        if (widget == null) {
            widget = new Widget();
        }
        widget.id = id;
        widget.parentId = Widget.currentFont;
        // Any positive hit value creates one source rectangle and sets the scales to target size
        // over source size. For example, a 64x32 source with rw 128 and rh 32 gives scaleX 2 and
        // scaleY 1. Without one, scaleX is 0, and draw then skips the box and draws only text.
        if (hx > 0 || hy > 0 || hw > 0 || hh > 0) {
            (widget.hitRects = new Rect[1])[0] = new Rect();
            widget.hitRects[0].left = hx;
            widget.hitRects[0].top = hy;
            widget.hitRects[0].width = hw;
            widget.hitRects[0].height = hh;
            widget.scaleX = rw / (float)hw;
            widget.scaleY = rh / (float)hh;
        }
        else {
            widget.scaleX = 0.0f;
            widget.scaleY = 0.0f;
            widget.rect.width = rw;
            widget.rect.height = rh;
        }
        widget.posX = 0.0f;
        widget.posY = 0.0f;
        widget.offsetX = 0.0f;
        widget.offsetY = 0.0f;
        widget.drawMode = drawMode;
        widget.align = align;
        widget.colorValues[0] = 1.0f;
        widget.colorValues[1] = 1.0f;
        widget.colorValues[2] = 1.0f;
        widget.colorValues[3] = 1.0f;
        widget.angleX = 1.0f;
        widget.angleY = 1.0f;
        widget.label = null;
        widget.scoreB = 0;
        widget.text = null;
        widget.state = 0;
        widget.visible = true;
        widget.keyChar = '\0';
        widget.radius = 0.0f;
        widget.width = 0.0f;
        widget.flagOne = false;
        widget.flagTwo = false;
        widget.tintColor = null;
        Widget.widgets[id] = widget;
        return widget;
    }

    /**
     * Builds a full-screen 320x240 widget with parentId -1 and scaleX 1, which draw fills as a
     * plain rectangle. The color comes from the first four entries of array, or all four values
     * are 1 when array is null.
     */
    static Widget create(final int id, final float[] array) {
        Widget widget = Widget.widgets[id];
        if (widget == null) {
            widget = new Widget();
        }
        widget.id = id;
        widget.parentId = -1;
        widget.rect.width = 320.0f;
        widget.rect.height = 240.0f;
        widget.rect.left = 0.0f;
        widget.rect.top = 0.0f;
        widget.drawMode = 0;
        widget.align = 0;
        if (array == null) {
            widget.colorValues[0] = 1.0f;
            widget.colorValues[1] = 1.0f;
            widget.colorValues[2] = 1.0f;
            widget.colorValues[3] = 1.0f;
        }
        else {
            widget.colorValues[0] = array[0];
            widget.colorValues[1] = array[1];
            widget.colorValues[2] = array[2];
            widget.colorValues[3] = array[3];
        }
        widget.angleX = 1.0f;
        widget.angleY = 1.0f;
        widget.scaleX = 1.0f;
        widget.scaleY = 1.0f;
        widget.label = null;
        widget.posX = 0.0f;
        widget.posY = 0.0f;
        widget.offsetX = 0.0f;
        widget.offsetY = 0.0f;
        widget.scoreB = 0;
        widget.state = 0;
        widget.text = null;
        widget.visible = true;
        widget.keyChar = '\0';
        widget.fontSize = 0;
        Widget.widgets[id] = widget;
        return widget;
    }

    /**
     * Readies the widget for its script. It resets the angle scales and the -1 markers, keeps the
     * old label when the new one is null, and sets slotO to -id - 1 (id 5 gives -6). With state 1
     * and visible false, nothing shows until draw runs with activate. The slot must already hold a
     * widget.
     */
    static final Widget setText(final int id, final String label) {
        final Widget widget = Widget.widgets[id];
        widget.angleX = 1.0f;
        widget.angleY = 1.0f;
        widget.angleZ = 0.0f;
        widget.intArray[0] = -1;
        widget.intArray[1] = -1;
        widget.intArray[2] = -1;
        widget.floatArray[0] = -1.0f;
        widget.floatArray[1] = -1.0f;
        widget.floatArray[2] = -1.0f;
        widget.flagBits = 0;
        if (label != null) {
            widget.label = label;
        }
        widget.valueB = -1;
        widget.slotO = -id - 1;
        widget.levelB = 0;
        widget.state = 1;
        widget.visible = false;
        return widget;
    }

    /**
     * Covers ids i to j - 1, unlike drawRange, which includes j. Each present widget becomes 2 if
     * its state was 1 or more, and -2 otherwise.
     */
    static void setRange(int i, final int j) {
        while (i < j) {
            if (Widget.widgets[i] != null) {
                Widget.widgets[i].state = ((Widget.widgets[i].state >= 1) ? 2 : -2);
            }
            ++i;
        }
    }

    /**
     * Draws ids i through j inclusive, skipping empty slots and states below 0.
     */
    static void drawRange(int i, final int j, final boolean activate) {
        while (i <= j) {
            if (Widget.widgets[i] != null && Widget.widgets[i].state >= 0) {
                Widget.widgets[i].draw(activate);
            }
            ++i;
        }
    }

    /**
     * fontSize comes from Platform.slotFontSizes[slot], and a nonzero value makes draw put an icon
     * square before the text. When it is 0 without touch controls, the caption gets the slot
     * number as a prefix, so number 3 and "Punch" give "3) Punch". Slots above 0 take their text
     * color from tintTable[slot - 1], and textColor is allocated only once.
     */
    public static void setLabel(final int id, String caption, final int slot) {
        final Widget widget = Widget.widgets[id];
        widget.fontSize = Platform.slotFontSizes[slot];
        if (widget.fontSize == 0 && !Platform.touchControls) {
            caption = "" + Platform.slotNumbers[slot] + ") " + caption;
        }
        if (Platform.tintTable != null && slot > 0) {
            if (widget.textColor == null) {
                widget.textColor = new float[6];
            }
            BattleState.copy4(widget.textColor, Platform.tintTable[slot - 1]);
        }
        widget.text = caption;
        widget.lines[0] = caption;
    }

    public static void setVisible(final int id, final boolean activate) {
        if (Widget.widgets[id] != null) {
            Widget.widgets[id].draw(activate);
        }
    }

    /**
     * Replaces every hit rectangle with count new ones, each built from a row of left, top, width
     * and height. array needs at least count rows of four.
     */
    static void setHitRects(final int id, final int[][] array, final int count) {
        final Widget widget = Widget.widgets[id];
        widget.hitRects = new Rect[count];
        for (int i = 0; i < count; ++i) {
            widget.hitRects[i] = new Rect();
            widget.hitRects[i].left = array[i][0];
            widget.hitRects[i].top = array[i][1];
            widget.hitRects[i].width = array[i][2];
            widget.hitRects[i].height = array[i][3];
        }
    }

    /**
     * Keeps the loaded texture handle for later create calls, which copy it into parentId. A null
     * or empty name stores -1 instead.
     */
    static void setFont(final String name, final int mode) {
        Widget.currentFont = ((name != null && name.length() >= 1) ? GameLoader.platform.loadTexture(name, true, mode) : -1);
    }

    static final void hide(final int id) {
        if (Widget.widgets[id] != null) {
            Widget.widgets[id].state = -2;
        }
    }

    /**
     * True for states 0, 1 and 2. The visible flag is not checked.
     */
    static boolean isVisible(final int id) {
        return Widget.widgets[id] != null && Widget.widgets[id].state >= 0;
    }

    static boolean isActive(final int id) {
        return Widget.widgets[id] != null && Widget.widgets[id].state == 2;
    }

    /**
     * index must lie within hitRects as set by create, setHitRects or allocateRects.
     */
    void setBounds(final int index, final int left, final int top, final int width, final int height) {
        this.hitRects[index].left = left;
        this.hitRects[index].top = top;
        this.hitRects[index].width = width;
        this.hitRects[index].height = height;
    }

    /**
     * States below 0 draw nothing. In state 1 or 2 with a label and activate true, the script runs
     * first and the widget becomes visible. Without activate, a widget left invisible by setText
     * stays hidden.
     */
    void draw(final boolean activate) {
        if (this.state >= 0) {
            if (this.state > 0 && this.label != null && activate) {
                ScriptEngine.runState(this);
                this.visible = true;
            }
            if (this.visible) {
                // parentId below 0 with a positive scale draws only a filled rectangle of the
                // stored size at posX, posY.
                if (this.parentId < 0 && this.scaleX > 0.0f) {
                    this.rect.left = this.posX;
                    this.rect.top = this.posY;
                    GameLoader.fillRect(this.rect.left, this.rect.top, this.rect.width, this.rect.height, this.colorValues);
                }
                else if (this.scaleX > 0.0f) {
                    this.rect.width = this.hitRects[this.scoreB].width * this.scaleX * this.angleX;
                    this.rect.height = this.hitRects[this.scoreB].height * this.scaleY * this.angleY;
                    this.rect.left = (((this.align & 0x1) != 0x0) ? (this.posX - this.rect.width * 0.5f) : (((this.align & 0x4) != 0x0) ? (this.posX - this.rect.width) : this.posX));
                    this.rect.top = (((this.align & 0x2) != 0x0) ? (this.posY - this.rect.height * 0.5f) : (((this.align & 0x8) != 0x0) ? (this.posY - this.rect.height) : this.posY));
                    // A negative scaleCount mirrors the box: left moves to the right edge and
                    // width becomes negative, which contains and containsKey handle.
                    if (this.scaleCount < 0) {
                        final Rect rect = this.rect;
                        rect.left += this.rect.width;
                        this.rect.width = -this.rect.width;
                    }
                    // The offsets shift the box only when there is no text; otherwise they go into
                    // the text position below.
                    if (this.text == null) {
                        this.rect.left += this.offsetX * this.scaleCount;
                        this.rect.top += this.offsetY;
                    }
                    // Bit 0x1 of flags skips the normal pass, which hands tintColor to the shader
                    // through Platform.shaderTint. flags >> 1 equal to 1 or 2 adds an outline pass
                    // in outlineColor with a different draw mode.
                    if ((this.flags & 0x1) == 0x0) {
                        Platform.shaderTint = this.tintColor;
                        GameLoader.drawBoxOffset(this.parentId, this.rect, this.hitRects[this.scoreB], this.colorValues, this.drawMode);
                    }
                    switch (this.flags >> 1) {
                        case 1: {
                            GameLoader.drawBoxOffset(this.parentId, this.rect, this.hitRects[this.scoreB], this.outlineColor, 1024);
                            break;
                        }
                        case 2: {
                            GameLoader.drawBoxOffset(this.parentId, this.rect, this.hitRects[this.scoreB], this.outlineColor, 1);
                            break;
                        }
                    }
                }
                // sharedRect is one static Rect reused by every widget, so its values hold only
                // during this call.
                if (this.text != null && this.text.length() > 0) {
                    GameLoader.logMessage(this.label2);
                    if (this.fontSize > 0) {
                        // icon square before the text, text starts after it
                        Widget.sharedRect.left = ((this.scaleCount > 0) ? (this.posX + this.offsetX * this.scaleCount - 1.0f) : (this.rect.left - GameLoader.platform.measureText(this.text) * this.angleX - this.offsetX - this.rect.height));
                        Widget.sharedRect.top = this.rect.top + 2.0f;
                        Widget.sharedRect.width = this.rect.height - 4.0f;
                        Widget.sharedRect.height = this.rect.height - 4.0f;
                        GameLoader.drawBox(this.fontSize, Widget.sharedRect, null, null);
                        final Rect sharedRect = Widget.sharedRect;
                        // With rect.height 20 the icon is 16x16 at top + 2. For scaleCount above
                        // 0, the text then starts 16 units right of posX + offsetX * scaleCount.
                        sharedRect.left = this.posX + this.offsetX * this.scaleCount + ((this.scaleCount > 0) ? (this.rect.height - 4.0f) : 0.0f);
                    }
                    else {
                        Widget.sharedRect.left = this.posX + this.offsetX * this.scaleCount;
                    }
                    Widget.sharedRect.top = this.posY + this.offsetY;
                    Widget.sharedRect.height = this.rect.height;
                    if (this.scaleCount < 0) {
                        Widget.sharedRect.width = this.rect.width;
                        final Rect sharedRect2 = Widget.sharedRect;
                        sharedRect2.left -= this.rect.width;
                    }
                    else {
                        Widget.sharedRect.width = this.rect.width;
                    }
                    if ((this.flags & 0x1) == 0x0) {
                        // A text color set by setLabel takes precedence over colorValues.
                        GameLoader.drawText(this.text, Widget.sharedRect, (this.textColor == null) ? this.colorValues : this.textColor, this.align, this.angleX);
                    }
                    switch (this.flags >> 1) {
                        case 1: {
                            GameLoader.drawTextAt(this.text, Widget.sharedRect, this.outlineColor, this.align, 1024, this.angleX);
                            break;
                        }
                        case 2: {
                            GameLoader.drawTextAt(this.text, Widget.sharedRect, this.outlineColor, this.align, 1, this.angleX);
                            break;
                        }
                    }
                }
                // Highlight pass: alpha times the global pulse gives one gray level for the first
                // three color channels. For example, 0.5 times 0.8 gives 0.4. It needs a positive
                // scale, as the box does.
                if (this.alpha > 0.0f && this.scaleX > 0.0f) {
                    final float level = this.alpha * BattleState.pulseA;
                    GameLoader.drawBoxOffset(this.parentId, this.rect, this.hitRects[this.scoreB], BattleState.tint(level, level, level, 1.0f), 4865);
                }
            }
        }
    }

    /**
     * Tests rect as last placed by draw. Hidden states never hit. Vertically the range is top up
     * to but excluding top + height. A negative width tests left + width up to left, so left 100
     * with width -40 covers 60 up to but excluding 100.
     */
    boolean contains(final float x, final float y) {
        return this.state >= 0 && y >= this.rect.top && y < this.rect.top + this.rect.height && ((this.rect.width > 0.0f) ? (x >= this.rect.left && x < this.rect.left + this.rect.width) : (x < this.rect.left && x >= this.rect.left + this.rect.width));
    }

    /**
     * A matching keyChar hits before any position test. keyChar 0 never matches, so 0 means no
     * shortcut key.
     */
    boolean containsKey(final float x, final float y, final int key) {
        boolean hit = false;
        if (this.state >= 0) {
            if (this.keyChar == key && this.keyChar > '\0') {
                hit = true;
            }
            else if (y >= this.rect.top && y < this.rect.top + this.rect.height) {
                hit = ((this.rect.width > 0.0f) ? (x >= this.rect.left && x < this.rect.left + this.rect.width) : (x < this.rect.left && x >= this.rect.left + this.rect.width));
            }
        }
        return hit;
    }

    void allocateRects(final int count) {
        this.hitRects = new Rect[count];
        for (int i = 0; i < count; ++i) {
            this.hitRects[i] = new Rect();
        }
    }

    /**
     * 64 slots, so valid ids run from 0 to 63.
     */
    static Widget[] widgets;
    static int currentFont;
    static Rect sharedRect;
    String label2;
    float[] outlineColor;
    float[] textColor;
    float alpha;
    Rect[] hitRects;
    int flags;
    int id;
    int drawMode;
    int align;
    int parentId;
    float scaleX;
    float scaleY;
    String text;
    boolean visible;
    char keyChar;
    int fontSize;
    float[] tintColor;
    int state;
    String[] lines;
    Rect rect;

    static {
        Widget.widgets = new Widget[64];
        Widget.sharedRect = new Rect();
    }

	/** Action and linked widget of a button, and the shortcut anchor. */
	int actionId = -1, linkedIndex = -1, anchor;
}

package game;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import app.io.Achievement;
import app.io.SpawnInfo;
import app.io.Stats;
import app.io.TextLabel;
import app.net.MultiplayerSession;
import app.net.PlayerProfile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The platform layer under the game: the input state that touches and keys feed, the on-screen
 * controls, key bindings, colours, fonts, screen size and options, and the drawing, sound, file
 * and store services that a platform (GameRenderer on Android) implements. All coordinates are in
 * the 320x240 game space.
 */
public abstract class Platform {
    // Held game keys per player: bit k-1 for game key k (1..4 buttons, 5..8 back, forward, up,
    // down). The frame loop turns the changes against inputPrev into key presses and releases.
    public static int[] inputBits = new int[2];
    public static int[] inputPrev = new int[2];
    public static int[] inputHeld = new int[2];
    public static int[] inputRepeat = new int[2];
    public static int[] inputTimer = new int[2];
    public static int[] stunFrames = new int[2];
    public static int[] hitFrames = new int[2];
    public static int[] comboFrames = new int[2];
    /** Menu command per pad (-12 back, -13 menu, or a game key), 0 when none is waiting. */
    public static int[] pendingKeys = new int[2];
    /** Training recording: one input word per frame, written at inputWritePos, replayed at inputReadPos. */
    public static int[] inputBuffer = new int[3600];
    public static int inputWritePos;
    public static int inputReadPos;

    public static int[] touchIds = new int[16];
    public static float[] touchXs = new float[16];
    public static float[] touchYs = new float[16];
    public static int[] keyCodes;
    public static boolean[][] keyStates = new boolean[2][256];
    public static float[][] axisValues = new float[2][2];

    /** True while touch controls are used, that is while no gamepad is connected. */
    public static boolean touchControls = true;
    /** True while a gamepad is connected. */
    public static boolean gamepadConnected;
    /** True when a hardware keyboard is used. */
    public static boolean keyboardConnected;
    public static boolean enableMusicFlag;
    public static boolean touchSupported = true;
    public static boolean gamepadSupported;
    public static boolean consoleMode;
    public static boolean hideRatings;
    public static int extraMode;
    /** The platform's own text box takes text input (rather than the game-drawn one). */
    public static boolean useUiThread = true;

    // Key bindings: keyLayouts[scheme] are the defaults, keyMap[scheme] the working copy; entry k
    // is the Android key code of binding k (1..4 buttons, 5..8 directions, 9..11 shoulder
    // buttons, 12 start, 13 select).
    public static int[][] keyLayouts;
    public static int[][] keyMap;
    public static int[] controlSchemes = new int[2];
    public static int activeScheme;
    public static int controllerCount = 1;
    public static int[] controlSettings = new int[2];
    public static int controlIndex;
    public static String[] controlKeys = {"CONTROL0", "CONTROL1"};
    public static int[] sideChoice = {0, 1};
    public static int sideCount = 2;
    public static int defaultSide;
    public static String inputName = "Gamepad";
    public static String[] deviceNames = {"Touch"};
    public static String[] deviceTags = {"CONTR"};
    public static String[] keyNames;
    public static String[] controllerButtonNames;
    public static float[][] menuRects;
    public static int[] altKeys;
    public static int menuMode;
    public static int defaultMode;
    public static String[] labels;
    public static String confirmLabel = "";
    public static String cancelLabel = "";
    public static int keyLeftIndex, keyRightIndex, keyUpIndex, keyDownIndex;
    public static int buttonA, buttonB, buttonX, buttonY, buttonL1, buttonL2, buttonR1, buttonR2, buttonStart, buttonSelect;

    /** On-screen controls: 0..3 the pad directions, 4..7 the buttons, 8.. the extra buttons. */
    public static TouchControl[] controlSlots = new TouchControl[16];
    public static int buttSize;
    public static int padSize;
    public static int buttShort = 1;
    public static int defaultButtonSize = 100;
    public static float padAlpha = 0.7F;
    public static float buttonAlpha = 0.7F;
    public static float buttonScale = 1.0F;
    public static float scaleX = 1.0F;
    public static float scaleY = 1.0F;
    public static int layoutMode;
    public static int uiTexture;
    public static int shortcutVisible;
    public static String shortcutText = "";
    /** A PC display setting, unused on a phone. */
    public static int screenType;
    /** A phone or tablet (touch first) rather than a console or PC. */
    public static boolean isMobile = true;
    public static boolean likeButtonVisible;
    public static boolean speedButtonVisible;
    public static boolean demoButtonVisible;
    public static float scale = 0.05F;
    public static float chatY = 200.0F;
    /** Buttons per input device; the keyboard (device 0) has 13. */
    public static int[] deviceCaps = {2};
    public static int deviceIndex;
    /** A key waiting to be bound, -1 for none. */
    public static int pendingKey = -1;

    public static float[] colorHighlight = {1.0F, 0.85F, 0.2F, 1.0F};
    public static float[] colorDefault = {1.0F, 1.0F, 1.0F, 1.0F};
    public static float[] colorDim = {0.55F, 0.55F, 0.55F, 1.0F};
    public static float[] colorGold = {1.0F, 0.75F, 0.1F, 1.0F};
    public static float[] colorRed = {1.0F, 0.25F, 0.2F, 1.0F};
    public static float[] colorAccent = {0.3F, 0.85F, 1.0F, 1.0F};
    public static float[] colorBlue = {0.3F, 0.5F, 1.0F, 1.0F};
    public static float[] colorStrong = {1.0F, 0.5F, 0.1F, 1.0F};
    public static float[] defaultColor = {1.0F, 1.0F, 1.0F, 1.0F};
    public static float[] fadeColor = {0.0F, 0.0F, 0.0F, 0.6F};
    public static float[] readyColor = {0.3F, 1.0F, 0.3F, 1.0F};
    public static float[] challengeColor = {1.0F, 0.5F, 0.1F, 1.0F};
    public static float[] iconWide = {0.2F, 0.45F, 0.9F, 1.0F};
    public static float[] iconNarrow = {0.9F, 0.3F, 0.2F, 1.0F};
    public static float[] iconPlain = {0.35F, 0.35F, 0.4F, 1.0F};
    public static float[] iconBlue = {0.2F, 0.6F, 1.0F, 1.0F};
    public static float[] iconAccent = {0.95F, 0.7F, 0.1F, 1.0F};
    public static float[] favouriteSprite = {1.0F, 0.85F, 0.2F, 1.0F};
    public static float[] unfavouriteSprite = {0.55F, 0.55F, 0.55F, 1.0F};
    public static float[] ignoreSprite = {1.0F, 0.25F, 0.2F, 1.0F};
    public static float[] winSprite = {0.3F, 1.0F, 0.3F, 1.0F};
    public static float[] winTitleSprite = {1.0F, 0.5F, 0.1F, 1.0F};
    public static int[] primaryColor = {100, 100, 100, 100, 100, 100};
    public static int[] secondaryColor = {60, 60, 60, 100, 100, 100};
    public static float[][] colorValues = new float[16][4];
    /** Colours of the "&0".."&9" text codes. */
    public static float[][] tintTable = {
            {1.0F, 1.0F, 1.0F, 1.0F}, {1.0F, 0.25F, 0.2F, 1.0F}, {0.3F, 1.0F, 0.3F, 1.0F},
            {0.3F, 0.5F, 1.0F, 1.0F}, {1.0F, 0.85F, 0.2F, 1.0F}, {1.0F, 0.5F, 0.1F, 1.0F},
            {0.3F, 0.85F, 1.0F, 1.0F}, {1.0F, 1.0F, 1.0F, 1.0F}, {0.55F, 0.55F, 0.55F, 1.0F},
            {0.0F, 0.0F, 0.0F, 1.0F}, {1.0F, 1.0F, 1.0F, 1.0F}, {1.0F, 1.0F, 1.0F, 1.0F},
            {1.0F, 1.0F, 1.0F, 1.0F}, {1.0F, 1.0F, 1.0F, 1.0F}, {1.0F, 1.0F, 1.0F, 1.0F},
            {1.0F, 1.0F, 1.0F, 1.0F}};
    /** Shader tint of the next draws (two vec4), or null for none. */
    public static float[] shaderTint;
    public static Object textStyle;
    public static int[] slotFontSizes = new int[10];
    public static int[] slotNumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static float dpiX = 160.0F;
    public static float dpiY = 160.0F;
    public static int[] resolutionWidths = {320, 480, 640, 800, 960, 1280, 1920};
    public static String[] resolutionNames = {"", "", "", "", "", "", "", "", "", ""};
    public static String resolutionName = "";
    public static String defaultResolution = "";
    public static int uiScale = 128;
    public static int pendingFrames;
    public static float[][] cameraOffset = {{160.0F, 120.0F, 0.0F}};

    public static String languageCode = "en";
    public static String region = "";
    public static String optionFlags = "";
    public static String productName = "Gamepad";
    public static String[] controlNames = {"Touch"};
    public static int controlCount = 1;
    public static String[] controlImages = {"contr"};

    public static SpawnInfo[] textureCache = new SpawnInfo[1024];
    public static String[] texturePaths;
    public static int[] textures;
    public static int selectedSlot;
    /** Shader programs, one per fragment shader: a sprite's flags >> 8 pick one. */
    public static String[] fragmentNames = {"main", "add", "tint", "gray", "light", "dark", "flash", "white",
            "black", "red", "blue", "green", "gold", "shadow", "glow", "fade", "invert", "sepia", "blur", "stage",
            "water", "fire", "bg"};

    /** The current font and the loaded fonts, by handle. */
    public static TextLabel font;
    public static TextLabel[] fonts = new TextLabel[16];
    static int fontCount;

    /** One on-screen control: where it is drawn and hit, and whether it is shown. */
    public static class TouchControl {
        public boolean shown = true;
        public final float[] bounds = new float[4];
        public int key;
        int pointer = -1;
    }

    static {
        for (int i = 0; i < controlSlots.length; i++) {
            controlSlots[i] = new TouchControl();
            controlSlots[i].key = i + 1;
        }
    }

    public static void setLanguage(String code) {
        languageCode = code;
        region = code;
    }

    public static void applyOptions(String flags) {
        optionFlags = flags;
    }

    public static boolean hasOption(String flag) {
        return optionFlags.contains(flag);
    }

    /** Whether a "[tag]" section of a text file applies to this platform. */
    public static boolean isAvailable(String tag) {
        return tag.equalsIgnoreCase("android") || hasOption(tag);
    }

    /** Reads the platform settings file; without one the defaults stand. */
    public static void loadConfig(String name) {
        defaultResolution = resolutionName;
        defaultButtonSize = uiScale;
        buttSize = padSize = defaultButtonSize;
    }

    /** Places the on-screen pad and buttons from their sizes, scale and layout mode. */
    public static void layoutKeyboard() {
        float pad = padSize * 0.4F * scaleX;
        float button = buttSize * 0.3F * scaleY * buttonScale;
        float padX = layoutMode == 1 ? 320 - 3 * pad - 8 : 8;
        float buttonX = layoutMode == 1 ? 8 : 320 - 2 * button - 8;
        // directions: back, forward, up, down around the pad's centre
        setControl(4, padX, 236 - 2 * pad, pad, pad);
        setControl(5, padX + 2 * pad, 236 - 2 * pad, pad, pad);
        setControl(6, padX + pad, 236 - 3 * pad, pad, pad);
        setControl(7, padX + pad, 236 - pad, pad, pad);
        // buttons 1..4 in a 2x2 block
        setControl(0, buttonX, 236 - 2 * button, button, button);
        setControl(1, buttonX + button, 236 - 2 * button, button, button);
        setControl(2, buttonX, 236 - button, button, button);
        setControl(3, buttonX + button, 236 - button, button, button);
        for (int i = 8; i < controlSlots.length; i++) {
            setControl(i, buttonX + (i - 8) % 2 * button, 236 - (3 + (i - 8) / 2) * button, button, button);
        }
    }

    private static void setControl(int slot, float x, float y, float w, float h) {
        float[] b = controlSlots[slot].bounds;
        b[0] = x;
        b[1] = y;
        b[2] = w;
        b[3] = h;
    }

    public static void clearKeys() {
        for (int i = 0; i < 2; i++) {
            inputBits[i] = inputPrev[i] = 0;
            pendingKeys[i] = 0;
        }
        for (TouchControl control : controlSlots) {
            control.pointer = -1;
        }
    }

    /** Queues a menu command for a pad. */
    public static void postKey(int pad, int key) {
        pendingKeys[pad] = key;
    }

    /** Presses and releases a game key for the local side at once (used during text input). */
    public static void sendKey(int key) {
        InputHandler.handleKeyPress(key, 0);
        InputHandler.handleKeyRelease(key, 0);
    }

    /** The menu key of a binding: A picks (1), B backs out (2), X and Y are 3 and 4, the directions stay 5..8. */
    static final int[] menuKeys = {0, 3, 1, 4, 2, 5, 6, 7, 8, 0, 0, 0};

    /** The side a pad plays: its own in a local versus (no CPU side), else the local player's. */
    static int sideOf(int pad) {
        return FightMenu.activeSide < 0 && MultiplayerSession.sessionState <= 0 ? sideChoice[pad] & 1 : FightMenu.activePlayer;
    }

    /**
     * An Android key on a pad (0 this device's keys, 1 a gamepad). In an open text box a released
     * key types (DEL 8, ENTER 10); a key being rebound goes to the menu; start and select are menu
     * commands; other bound keys set their game key bit in a fight, else queue a menu key.
     */
    public static boolean handleKey(int keyCode, int pad, boolean down) {
        if (keyCode >= 0 && keyCode < 256) {
            keyStates[pad][keyCode] = down;
        }
        if (BattleState.current.inputText != null) {
            if (!down) {
                boolean shift = keyStates[pad][KeyEvent.KEYCODE_SHIFT_LEFT] || keyStates[pad][KeyEvent.KEYCODE_SHIFT_RIGHT];
                int c = keyCode == KeyEvent.KEYCODE_DEL ? 8 : keyCode == KeyEvent.KEYCODE_ENTER ? 10
                        : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).get(keyCode, shift ? KeyEvent.META_SHIFT_ON : 0);
                if (c > 0) {
                    InputHandler.runCommand(c);
                }
            }
            return !down;
        }
        if (down && FightMenu.rebindRow >= 0) {
            FightMenu.bindKey(keyCode);
            return true;
        }
        int[] map = keyMap == null ? null : keyMap[Math.min(pad, keyMap.length - 1)];
        int key = 0;
        for (int i = 1; map != null && i < map.length; i++) {
            if (map[i] == keyCode && keyCode != 0) {
                key = i;
                break;
            }
        }
        if (key == 0) {
            return false;
        }
        int side = sideOf(pad);
        if (key >= 12) {
            if (down) {
                postKey(side, key == 12 ? -13 : -12);
            }
            return true;
        }
        // layout order X, A, Y, B is game keys 1..4; the rest keep their number
        int bit = 1 << (key - 1);
        if (!down) {
            inputBits[side] &= ~bit;
        } else if (FightMenu.screenState != 0 || FightMenu.arena != null || BattleState.message != null) {
            postKey(side, menuKeys[key]);
        } else {
            inputBits[side] |= bit;
        }
        return true;
    }

    /** A polled gamepad (keyStates[0], axisValues[0] from checkGamepad): its changes reach handleKey as pad 1. */
    static void readPad() {
        if (keyCodes == null || !gamepadConnected) {
            return;
        }
        boolean[] now = keyStates[0];
        now[keyLeftIndex] |= axisValues[0][0] < -0.5F;
        now[keyRightIndex] |= axisValues[0][0] > 0.5F;
        now[keyUpIndex] |= axisValues[0][1] < -0.5F;
        now[keyDownIndex] |= axisValues[0][1] > 0.5F;
        for (int code : keyCodes) {
            if (code > 0 && now[code] != keyStates[1][code]) {
                handleKey(code, 1, now[code]);
            }
        }
    }

    /**
     * A touch event (a MotionEvent action) for the pointer at index; positions are in touchXs and
     * touchYs. In a fight the on-screen controls set the local side's key bits; elsewhere a tap
     * goes to the menus when the finger is lifted (unless it was a drag), and a drag scrolls the
     * active panel.
     */
    public static boolean handleTouch(int action, int index, int count) {
        int id = index >= 0 ? touchIds[index] : touchIds[0];
        float x = touchXs[id];
        float y = touchYs[id];
        boolean up = action == 1 || action == 6;
        if (BattleState.message != null) {
            // a message or a question takes the taps while it is up
            if (up) {
                BattleState.onButton(0, x, y);
            }
            return true;
        }
        if (touchControls && FightMenu.screenState == 0) {
            int side = FightEngine.playerIndex;
            for (TouchControl control : controlSlots) {
                float[] b = control.bounds;
                boolean inside = control.shown && x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3];
                int bit = control.key <= 8 ? 1 << (control.key - 1) : 0;
                if (!up && inside && action != 2) {
                    control.pointer = id;
                    inputBits[side] |= bit;
                } else if (control.pointer == id && (up || !inside)) {
                    control.pointer = -1;
                    inputBits[side] &= ~bit;
                }
            }
            return true;
        }
        FightPanel panel = FightMenu.arena;
        if ((action == 0 || action == 5) && panel != null) {
            panel.lastScrollY = panel.lastInputY = y;
            panel.lastInputX = x;
            panel.dragDistance = 0;
        } else if (action == 2 && panel != null) {
            panel.scroll(x, y);
        } else if (up) {
            FightMenu.handleTouch(x, y);
        }
        return true;
    }

    /** The game draws no keyboard of its own (the Android one keeps its selection): nothing to move. */
    public static void moveKeyboardSelection(int step) {
    }

    public static void closeKeyboard() {
        BattleState.chatMode = 0;
    }

    public static void showTextInput(String text) {
        BattleState.startInput("", text, 0, 50);
    }

    /**
     * Per frame, before the game steps: the network step (outside a match), the polled pad, and a
     * waiting menu key to a shown message, else BACK and MENU as Escape and Space, else the menu.
     */
    public void beginFrame() {
        // taps go to the menus while a screen or a menu panel is up
        FightMenu.menuOpen = FightMenu.screenState != 0 || FightMenu.arena != null;
        // the network step (login, lists, lobby, replay channel); a match's own frames step in the fight
        if (MultiplayerSession.sessionState <= 1) {
            MultiplayerSession.update(0);
        }
        readPad();
        for (int side = 0; side < 2; side++) {
            int key = pendingKeys[side];
            if (key != 0) {
                pendingKeys[side] = 0;
                if (BattleState.message != null) {
                    BattleState.onButton(key, -1.0F, -1.0F);
                } else if (key < 0 && FightMenu.screenState == 6) {
                    // the ending takes Escape and Space itself: its skip
                    FightMenu.handleMenuInput(-1.0F, -1.0F, key == -12 ? 27 : 32);
                } else if (key < 0) {
                    InputHandler.handleKeyPress(key == -12 ? 27 : 32, 0);
                } else if (FightMenu.arena != null) {
                    FightEngine.menuFocus = side;
                    FightMenu.handleMenuInput(-1.0F, -1.0F, key);
                }
            }
        }
    }

    /** Per frame, after the game is drawn: the on-screen controls over it. */
    public void endFrame() {
        if (touchControls && FightMenu.screenState == 0) {
            for (TouchControl control : controlSlots) {
                if (control.shown && control.bounds[2] > 0) {
                    drawPlainQuad(control.bounds[0], control.bounds[1], control.bounds[2], control.bounds[3],
                            control.pointer >= 0 ? colorHighlight : fadeColor);
                }
            }
        }
    }

    public void setFont(int handle) {
        if (handle >= 0 && handle < fontCount) {
            font = fonts[handle];
        }
    }

    public float measureText(String text) {
        // a grid font (no metrics) has one cell width for every character
        return font == null ? 0 : font.glyphs == null ? text.length() * font.drawWidth * font.scale : font.measureText(text) * font.scale;
    }

    /**
     * Loads a font and returns its handle: a grid of charset characters on the texture, glyphs
     * taken from the sprite parts of pool (from part cols on), or the metrics of
     * "texturedef.txt".
     */
    public int loadFont(String name, String texture, String charset, int cols, int rows, float cellWidth, float cellHeight,
            int order, float scale, int textureWidth, int textureHeight, ElementPool pool) {
        int texture0 = texture == null ? 0 : loadTexture(texture, true, 0);
        TextLabel label;
        if (pool != null) {
            Stats metrics = new Stats();
            for (int i = 0; i < charset.length() && pool.parts != null && cols + i < pool.parts.length; i++) {
                Viewport part = pool.parts[cols + i];
                int at = charset.charAt(i) * 8;
                metrics.metrics[at] = (short) part.x;
                metrics.metrics[at + 1] = (short) part.y;
                metrics.metrics[at + 2] = (short) part.boundRight;
                metrics.metrics[at + 3] = (short) part.boundBottom;
            }
            metrics.spaceWidth = metrics.metrics[' ' * 8 + 2];
            metrics.lineHeight = metrics.metrics['0' * 8 + 3];
            label = new TextLabel(name, pool.indices == null ? 0 : pool.indices[0], metrics, order, scale);
        } else if (charset != null) {
            label = new TextLabel(name, texture0, textureWidth, textureHeight, charset, cols, rows, cellWidth, cellHeight, order, scale);
        } else {
            label = new TextLabel(name, texture0, GameLoader.loadDefinitions(texture), order, scale);
        }
        return addFont(label);
    }

    public int loadFontAlias(String name, int handle, int order, float scale) {
        return addFont(new TextLabel(name, fonts[handle], order, scale));
    }

    /** Characters missing from a font are drawn with another font at the given scale. */
    public void setFontFallback(int handle, int fallback, int order, float scale) {
        if (handle >= 0 && fallback >= 0) {
            fonts[handle].fallback = new TextLabel(fonts[fallback].name, fonts[fallback], order, scale);
        }
    }

    private static int addFont(TextLabel label) {
        fonts[fontCount] = label;
        return fontCount++;
    }

    /** The name shown for an Android key code. */
    public String getKeyLabel(int keyCode) {
        for (int i = 0; keyLayouts != null && i < keyLayouts[0].length; i++) {
            if (keyLayouts[0][i] == keyCode && controllerButtonNames != null && controllerButtonNames[i].length() > 0) {
                return controllerButtonNames[i];
            }
        }
        String name = android.view.KeyEvent.keyCodeToString(keyCode);
        return name.startsWith("KEYCODE_") ? name.substring(8) : name;
    }

    /** The icon (texture) for a key code's label, 0 for plain text. */
    public int getKeyIcon(int keyCode) {
        return 0;
    }

    /** Screen pixels per game unit. */
    public float getCurrentScale() {
        return screenHeight / 240.0F;
    }

    /** Frame waits are a PC setting; a phone has none. */
    public void waitFrames(int millis) {
    }

    /** Counts the connected controllers: the touch controls, and a pad when one is connected. */
    public void detectControllers() {
        controllerCount = gamepadConnected ? 2 : 1;
    }

    public abstract float drawText(String text, float[] clip, float[] color, int align, int program, float scale);

    public abstract int showTextInput(int x, int y, int width, int height);

    public abstract int loadTexture(String name, boolean urgent, int group);

    public abstract int readBinaryFile(String name, byte[] buffer);

    public abstract int loadNextAsset(boolean discard);

    public abstract OutputStream openSaveStream(String name, boolean append);

    public abstract void drawPlainQuad(float x, float y, float w, float h, float[] color);

    public abstract void drawRotatedSprite(int texture, float x, float y, float z, float w, float h, float[] source, float angle, float[] color, int flags);

    public abstract void playSound(int id, int loopCount);

    public abstract void loadSoundGroup(int group, boolean load);

    public abstract void drawSpriteAt(int texture, float[] rect, float[] source, float[] color, int flags);

    public abstract void loadProfile(PlayerProfile profile);

    public abstract boolean submitAchievement(Achievement achievement);

    public abstract boolean checkOption(boolean flag, int value);

    public abstract void quit();

    public abstract void stopSound(int id);

    public abstract void playMusic(int track, int mode);

    public abstract boolean saveProfile(PlayerProfile profile);

    public abstract void startGame();

    public abstract void unloadTextures(int group);

    public abstract boolean checkItem(int id, int value);

    public abstract int getTextureWidth(int texture);

    public abstract InputStream openAsset(String name);

    public abstract String getLocalIpAddress();

    public abstract boolean checkState(int id, int value);

    public abstract String getDeviceModel();

    public abstract void setFrameRate(int rate);

    public abstract void playVideo(String name);

    public abstract void log(String text);

    public abstract boolean isAvailable();

    public abstract boolean isEnabled(int id);

    public abstract int findTexture(String name);

    public abstract boolean isRestricted();

    public abstract boolean isLocked(int id);

    public abstract InputStream openFile(String name);

    public abstract boolean hasKeyboard();

    public abstract boolean openUrl(String url);
}

/*
 * Implements the game's Android platform layer: it is the OpenGL ES 2.0 renderer that draws
 * sprites and text, loads textures and sounds, plays music and video, reads gamepad and key input,
 * and saves data to SharedPreferences. init builds the GL view and the input mapping,
 * onSurfaceCreated sets up vertex buffers, shader programs and projection matrices (plus menus and
 * sounds on first start), and onDrawFrame runs drawFrame, which updates and draws the game through
 * renderFrame and then paces the frame. Drawing relies on shared static state: the current
 * program, the blend mode and the scratch modelMatrix and mvpMatrix that each draw call rebuilds,
 * so draws happen on the GL thread. Textures and sounds either load at once or wait in
 * textureQueue, and loadNextAsset takes one queued item per call and reports progress.
 */
package norvovia.androie;

import game.AiController;
import game.BattleState;
import game.FightEngine;
import game.FightMenu;
import game.GameLoader;
import game.InputHandler;
import game.Platform;

import app.io.Achievement;
import app.io.Codec;
import app.io.TextLabel;
import game.io.ImageDecoder;
import app.io.Matrix;
import game.io.PixelFormat;
import app.io.RecordRegion;
import app.io.SpawnInfo;
import app.io.Transport;

import app.net.MultiplayerSession;
import app.net.PlayerProfile;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.text.InputType;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bda.controller.Controller;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer extends Platform implements GLSurfaceView.Renderer, View.OnClickListener {
    /**
     * The single renderer instance, set in init; static helpers such as loadShader and
     * uploadTexture go through it to open files and assets.
     */
    public static GameRenderer renderer;
    /**
     * Product of a projection and a model matrix, rebuilt before every draw and uploaded as the
     * shader's uMVPMatrix.
     */
    private static float[] mvpMatrix;
    private static float[] rotateMatrix;
    private static float[] rotatedModelMatrix;
    /**
     * Perspective projection used by drawRotatedSprite for world sprites; orthoMatrix below maps
     * the 320x240 screen space used by 2D quads and text.
     */
    private static float[] frustumMatrix;
    private static float[] orthoMatrix;
    /**
     * One linked program per fragment shader, picked by a program number shifted right by 8, as
     * drawSprite and drawText do.
     */
    private static RecordRegion[] programs;
    /**
     * Last program given to glUseProgram, kept so the call is skipped when the program does not
     * change.
     */
    private static RecordRegion currentProgram;
    /**
     * 0 while blending is source-alpha over, 1 while it is additive (ONE, ONE); tracked so
     * glBlendFunc runs only when the mode changes.
     */
    private static int blendMode;
    /**
     * Holds two quads of four vertices: a unit square centred on the origin at vertex offset 0 and
     * a unit square from (0,0) to (1,1) at offset 4.
     */
    private static FloatBuffer vertexBuffer;
    private static FloatBuffer texCoordBuffer;
    /**
     * Scratch model matrix that starts as identity; callers overwrite only the scale slots [0] and
     * [5] and the translation slots [12] to [14].
     */
    private static float[] modelMatrix;
    private static int positionAttrib;
    private static int texCoordAttrib;
    /**
     * FIFO of textures and sounds waiting to load, live between queueHead and queueTail and
     * drained by loadNextAsset.
     */
    public static SpawnInfo[] textureQueue;
    private static SoundPool soundPool;
    private static MediaPlayer musicPlayer;
    public static MediaPlayer videoPlayer;
    /**
     * Name of the video that playVideo hands to the UI thread.
     */
    static String pendingVideo;
    private static boolean musicPaused;
    private static RelativeLayout overlayLayout;
    private static SurfaceView videoSurface;
    /**
     * 0 before the first surface, 1 when the game must start, 2 while running and -1 after quit;
     * onDrawFrame draws only while it is above 0.
     */
    public static int gameState;
    /**
     * Nonzero selects 30 FPS mode, where drawFrame updates twice per drawn frame and paces to 31
     * ms instead of 15 ms.
     */
    public static int frameRate;
    /**
     * The GL thread, recorded on surface creation and every frame; loadTexture and unloadTextures
     * make GL calls only when running on it.
     */
    public static Thread renderThread;
    public static int queueHead;
    public static int queueTail;
    /**
     * Number of entries used in textureCache; new textures are appended at this index.
     */
    public static int textureCount;
    /**
     * Running total of bytes held by uploaded textures, compared with textureMemoryLimit in
     * unloadTextures.
     */
    public static int textureBytes;
    static int counter;
    /**
     * Per-line widths filled by the text layout code, room for 256 lines.
     */
    private static float[] lineWidths;
    /**
     * Scratch for words or lines split out of a string, up to 256 pieces.
     */
    private static String[] textLines;
    private static StringBuffer textBuffer;
    /**
     * SoundPool ids of the 54 base sounds queued by initSounds, indexed by sound number.
     */
    private static int[] soundIds;
    /**
     * SoundPool ids per sound group and slot, -1 while a slot is not loaded.
     */
    private static int[][] soundIdGroups;
    /** The stream each loaded sound last played in, which stop takes. */
    private static final SparseIntArray soundStreams = new SparseIntArray();
    public static Activity activity;
    public static Resources resources;
    public static Context appContext;
    public static SharedPreferences prefs;
    public static String packageName;
    private static EditText inputField;
    private static Button sendButton;
    public static TouchSurfaceView glView;
    /**
     * Nonzero while text input is active; onKeyDown, onKeyUp and onClick read it to route keys and
     * accept text.
     */
    public static int textInputFlags;
    public static DisplayMetrics displayMetrics;
    public static final String[] buttonLabels;
    public static final String[] menuLabels;
    /**
     * Texture byte budget checked by unloadTextures.
     */
    private static final int textureMemoryLimit;
    protected static Controller mogaController;
    /**
     * End of the previous frame's pacing, used to measure how long the next frame took.
     */
    private long lastFrameTime;
    /**
     * Sum and count of clamped frame times since the last reset, giving the average that triggers
     * the slow-game prompts.
     */
    private long slowFrameTotal;
    private long slowFrameCount;
    /**
     * Keeps promptBluetooth from posting its prompt more than once.
     */
    private boolean bluetoothPromptShown;

    static {
        // 100 << 20 is 104857600 bytes on Jelly Bean and later; below that the limit is 0, so
        // unloadTextures frees a group on every call made on the GL thread.
        textureMemoryLimit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 100 << 20 : 0;
        mvpMatrix = new float[16];
        rotateMatrix = new float[16];
        rotatedModelMatrix = new float[16];
        frustumMatrix = new float[16];
        orthoMatrix = new float[16];
        programs = new RecordRegion[32];
        blendMode = 0;
        modelMatrix = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
        // queueTail only returns to 0 when loadNextAsset finds the queue drained, so this caps how
        // many loads can be queued between drains.
        textureQueue = new SpawnInfo[1024];
        gameState = 0;
        frameRate = 0;
        renderThread = null;
        queueHead = 0;
        queueTail = 0;
        textureCount = 0;
        textureBytes = 0;
        counter = 0;
        lineWidths = new float[256];
        textLines = new String[256];
        textBuffer = new StringBuffer();
        buttonLabels = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        menuLabels = new String[]{"", "", ""};
    }

    /**
     * Loads the stored update URL and version into MultiplayerSession, then reports whether a
     * check is due: true when no timestamp was saved or at least 86400000 ms (one day) have passed
     * since saveProgress wrote it, e.g. saved at 1000 and now 86401000 gives exactly 86400000 and
     * returns true.
     */
    public static boolean needsUpdateCheck() {
        MultiplayerSession.latestUrl = prefs.getString("UPDATE_APP_URL", "");
        MultiplayerSession.latestVersion = Integer.parseInt(prefs.getString("GAME_UPDATED_VERSION", "0"));
        long now = System.currentTimeMillis();
        long then = Long.parseLong(prefs.getString("", "0"));
        if (then <= 0) {
            return true;
        }
        if (now - then >= 86400000) {
            return true;
        }
        return false;
    }

    /**
     * Sums the stored quantity of every achievement: a missing entry adds 0 and a value that does
     * not parse adds 1, so stored "3", nothing and "x" give 4.
     */
    public static int totalProgress() {
        int i = 0;
        int i2 = 0;
        while (i < Achievement.all.length) {
            String val = prefs.getString(Achievement.all[i].id, null);
            int i3;
            if (val != null) {
                try {
                    i3 = i2 + Integer.parseInt(val);
                } catch (Exception e) {
                    i3 = i2 + 1;
                }
            } else {
                i3 = i2;
            }
            i++;
            i2 = i3;
        }
        return i2;
    }

    /**
     * Writes every achievement back, storing unlocked ones with a quantity of at least 1 and
     * removing locked ones, so totalProgress counts each unlocked achievement at least once. It
     * also saves the update info and the current time that needsUpdateCheck reads, and commit
     * writes synchronously.
     */
    public static void saveProgress() {
        SharedPreferences.Editor p = prefs.edit();
        for (Achievement a : Achievement.all) {
            if (a.unlocked) {
                if (a.quantity < 1) {
                    a.quantity = 1;
                }
                p.putString(a.id, String.valueOf(a.quantity));
            } else {
                p.remove(a.id);
            }
        }
        p.putString("UPDATE_APP_URL", MultiplayerSession.latestUrl);
        p.putString("GAME_UPDATED_VERSION", String.valueOf(MultiplayerSession.latestVersion));
        p.putString("", String.valueOf(System.currentTimeMillis()));
        p.commit();
    }

    private static void initBuffers() {
        // Triangle-strip order for both quads: lower-left, lower-right, upper-left, upper-right;
        // the first four are centred, the last four start at the origin.
        float[] coords = new float[]{-0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f, 0.5f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f};
        vertexBuffer = toFloatBuffer(coords);
        // Both quads use the same texture coordinates, covering the whole texture, which the
        // shader's texmod uniform then scales and offsets.
        coords = new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
        texCoordBuffer = toFloatBuffer(coords);
    }

    /**
     * Compiles the one shared vertex shader and links it with each fragment shader in
     * fragmentNames. Attribute locations come from program 0 and the pointers are set once here,
     * not per program, so initBuffers must run first because the pointers refer to its buffers.
     */
    private static void initShaders() {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, "shaders/main.vsshader");
        for (int i = 0; i < fragmentNames.length; i++) {
            programs[i] = linkProgram(vs, loadShader(GLES20.GL_FRAGMENT_SHADER, "shaders/" + fragmentNames[i] + ".psshader"));
        }
        positionAttrib = GLES20.glGetAttribLocation(programs[0].program, "vPosition");
        texCoordAttrib = GLES20.glGetAttribLocation(programs[0].program, "");
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        // 2D sprite state: no culling or depth test, and source-alpha blending, which matches the
        // blendMode of 0 set just below.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        blendMode = 0;
        currentProgram = programs[0];
        GLES20.glUseProgram(programs[0].program);
    }

    // Textures lost with the GL context get a new id and are queued for reloading.
    private void regenerateTextures() {
        int[] tex;
        for (int i = 0; i < textureCount; i++) {
            SpawnInfo t = textureCache[i];
            if (!GLES20.glIsTexture(t.textureId)) {
                tex = new int[1];
                GLES20.glGenTextures(1, tex, 0);
                textureBytes -= t.byteSize;
                t.textureId = tex[0];
                queueTexture(t);
            }
        }
    }

    /**
     * Polls the gamepad, then either catches up pendingFrames + 1 updates and draws only the last
     * of them, or runs one normal frame. In 30 FPS mode the first update is not drawn and a second
     * one is, so two game steps share one drawn frame.
     */
    private void drawFrame() {
        checkGamepad(0);
        if (pendingFrames > 0) {
            int i = 0;
            while (i <= pendingFrames) {
                renderFrame(i == pendingFrames);
                i++;
            }
            Thread.yield();
            return;
        }
        renderFrame(frameRate == 0);
        if (frameRate != 0) {
            renderFrame(true);
        }
        Thread.yield();
        long now = System.currentTimeMillis();
        // Target frame time in ms: 15 normally and 31 in 30 FPS mode.
        int level = 15;
        if (frameRate != 0) {
            level = 31;
        }
        long dt = now - lastFrameTime;
        // Track the average frame time and offer to disable sounds or switch to 30 FPS when too slow.
        if (dt < 250 && FightMenu.screenState == 0 && queueHead >= queueTail && BattleState.messageMode == 0 && MultiplayerSession.sessionState == 0) {
            // Clamps each sample to between the target and 100 ms, so dt 5 counts as 15 and dt 400
            // would count as 100.
            slowFrameTotal += Math.max(level, Math.min(100, dt));
            slowFrameCount += 1;
            int slowness = (int) (slowFrameTotal / slowFrameCount);
            // Every 800 measured frames, an average above target + 2 (17 ms or 33 ms) offers to
            // turn sounds off once (only if sound is on), marking bit 2 either way so the next
            // slow check offers 30 FPS mode instead, which bit 4 limits to once.
            if ((BattleState.current.promptFlags & 2) == 0 && slowFrameCount % 800 == 799 && slowness > level + 2) {
                if (BattleState.current.initCount > 0) {
                    BattleState.askQuestion(localize("Game is running slow.\rDisable all sounds for speed?"), 100, 0, 50);
                    slowFrameCount = 0;
                    slowFrameTotal = 0;
                }
                BattleState.current.promptFlags |= 2;
            } else if ((BattleState.current.promptFlags & 2) != 0 && (BattleState.current.promptFlags & 4) == 0 && frameRate == 0 && slowFrameCount % 800 == 799 && slowness > level + 2) {
                BattleState.askQuestion(localize("Game is running slow.\rSwitch to \r30 FPS Mode?"), 200, 0, 50);
                slowFrameCount = 0;
                slowFrameTotal = 0;
                BattleState.current.promptFlags |= 4;
            }
        } else if (FightMenu.screenState == 1) {
            slowFrameCount = 0;
            slowFrameTotal = 0;
        }
        // Sleeps the rest of the target, e.g. dt 10 at target 15 sleeps 5 ms.
        if (dt < level) {
            try {
                Thread.sleep(level - dt);
            } catch (Exception e) {
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Releases the player and takes the video overlay off the screen; used when starting fails and
     * when the activity pauses.
     */
    static void releaseVideo() {
        videoPlayer.release();
        videoPlayer = null;
        removeOverlay();
    }

    /**
     * Stops any playing video, opens the raw resource named by pendingVideo, attaches completion
     * and prepared listeners and puts the video surface on screen. Any failure is logged and the
     * player released, so videoPlayer is null again and onDrawFrame resumes drawing.
     */
    static void startVideo() {
        stopVideo();
        videoPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = resources.openRawResourceFd(resourceId(pendingVideo));
            videoPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has returned.
            afd.close();
            videoPlayer.setOnCompletionListener(new VideoCompletionListener());
            videoPlayer.setOnPreparedListener(new VideoPreparedListener());
            showVideoSurface(videoPlayer);
            Log.v("Norvovia", "VIDEO STARTING:" + pendingVideo);
        } catch (Exception e) {
            Log.v("Norvovia", e.toString());
            e.printStackTrace();
            releaseVideo();
        }
    }

    /**
     * If isServiceRunning matches and the controller library initialises, maps every game button
     * to the standard Android gamepad key codes and picks a layout from the controller type,
     * returning true. It returns false when the service is absent or init fails, and init then
     * falls back to initDefaultKeys.
     */
    private boolean initMoga() {
        if (isServiceRunning("")) {
            mogaController = Controller.getInstance(activity);
            if (mogaController == null || !mogaController.init()) {
                mogaController = null;
                return false;
            }
            mogaController.allowNewConnections();
            int mogaType = mogaController.getState(4);
            keyLeftIndex = KeyEvent.KEYCODE_DPAD_LEFT;
            keyRightIndex = KeyEvent.KEYCODE_DPAD_RIGHT;
            keyUpIndex = KeyEvent.KEYCODE_DPAD_UP;
            keyDownIndex = KeyEvent.KEYCODE_DPAD_DOWN;
            buttonA = KeyEvent.KEYCODE_BUTTON_A;
            buttonB = KeyEvent.KEYCODE_BUTTON_B;
            buttonX = KeyEvent.KEYCODE_BUTTON_X;
            buttonY = KeyEvent.KEYCODE_BUTTON_Y;
            buttonL1 = KeyEvent.KEYCODE_BUTTON_L1;
            buttonL2 = KeyEvent.KEYCODE_BUTTON_L2;
            buttonR1 = KeyEvent.KEYCODE_BUTTON_R1;
            buttonR2 = KeyEvent.KEYCODE_BUTTON_R2;
            buttonStart = KeyEvent.KEYCODE_BUTTON_START;
            buttonSelect = KeyEvent.KEYCODE_BUTTON_SELECT;
            controllerButtonNames = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
            keyNames = new String[]{"", "", "Left", "Right", "Jump", "Crouch", "(SL) Slash", "", "(K) Kick", "(PW) Throw", "Recovery", "Taunt", "Meditate", "Pause", "Options", "", "", ""};
            // Type 1 gets its own layout, menu rectangles and alternative keys using L1 and R1;
            // every other type uses a layout built around L2 and R2.
            switch (mogaType) {
                case 1:
                    deviceNames = new String[]{""};
                    deviceTags = new String[]{"MOGAPRO"};
                    keyLayouts = new int[][]{new int[]{0, buttonX, buttonA, buttonY, buttonB, keyLeftIndex, keyRightIndex, keyUpIndex, keyDownIndex, buttonR1, buttonL1, buttonR2, buttonStart, buttonSelect}};
                    menuRects = new float[][]{new float[]{10.0f, 74.0f, 44.0f, 18.0f}, new float[]{252.0f, 76.0f, 70.0f, 10.0f}, new float[]{252.0f, 62.0f, 70.0f, 10.0f}, new float[]{252.0f, 45.0f, 70.0f, 10.0f}, new float[]{252.0f, 54.0f, 70.0f, 10.0f}, new float[]{40.0f, 22.0f, 35.0f, 10.0f}, new float[]{50.0f, 8.0f, 40.0f, 12.0f}, new float[]{238.0f, 24.0f, 40.0f, 10.0f}, new float[]{222.0f, 8.0f, 40.0f, 10.0f}, new float[]{192.0f, 150.0f, 40.0f, 10.0f}, new float[]{80.0f, 150.0f, 40.0f, 10.0f}, new float[]{258.0f, 98.0f, 40.0f, 10.0f}};
                    altKeys = new int[]{0, buttonA, buttonB, buttonX, buttonY, buttonL1, buttonL2, buttonR1, buttonR2, buttonStart, buttonSelect, -1};
                    break;
                default:
                    deviceNames = new String[]{"Moga"};
                    deviceTags = new String[]{"MOGA"};
                    keyLayouts = new int[][]{new int[]{0, buttonX, buttonA, buttonY, buttonB, keyLeftIndex, keyRightIndex, keyUpIndex, keyDownIndex, 0, buttonR2, buttonL2, buttonStart, buttonSelect}};
                    menuRects = new float[][]{new float[]{10.0f, 72.0f, 50.0f, 10.0f}, new float[]{245.0f, 87.0f, 70.0f, 10.0f}, new float[]{245.0f, 75.0f, 70.0f, 10.0f}, new float[]{245.0f, 53.0f, 70.0f, 10.0f}, new float[]{245.0f, 63.0f, 70.0f, 10.0f}, new float[]{50.0f, 8.0f, 50.0f, 10.0f}, new float[]{224.0f, 8.0f, 40.0f, 10.0f}, new float[]{148.0f, 145.0f, 50.0f, 10.0f}, new float[]{32.0f, 94.0f, 50.0f, 10.0f}, new float[]{245.0f, 105.0f, 50.0f, 10.0f}};
                    altKeys = new int[]{0, buttonA, buttonB, buttonX, buttonY, buttonL2, buttonR2, buttonStart, buttonSelect, -1};
                    break;
            }
            menuMode = 0;
            defaultMode = 1;
            labels = new String[]{"", "", "", "", "", "", "", "", ""};
            confirmLabel = "B Button";
            cancelLabel = "Select";
            // keyMap gets its own copy of the layout, so changes made to it leave keyLayouts[0] as
            // the default.
            keyMap = new int[1][];
            keyMap[0] = new int[keyLayouts[0].length];
            System.arraycopy(keyLayouts[0], 0, keyMap[0], 0, keyLayouts[0].length);
            // the pad's bound keys are polled each frame
            Platform.keyCodes = keyMap[0];
            return true;
        }
        return false;
    }

    // Align bits: 1 centre, 4 right, 2 middle, 8 bottom, 16 wrap to the clip width; 5 also splits lines at '\r'.
    protected static float drawTextBlock(String text, float[] clip, float[] color, int align, float scale) {
        short boundPage = 0;
        int line = 0;
        int lineCount = 1;
        float lineHeight = font.glyphs.lineHeight * scale;
        modelMatrix[14] = 0.0f;
        textBuffer.setLength(0);
        // Fonts with wide metrics wrap per character using the average character width plus 5%:
        // text 100 wide over 20 characters at scale 1 gives 5.25 each, so a clip width of 50 fits
        // 9 per line (47.25, and 52.5 is not below 50).
        if ((align & 16) != 0) {
            if (font.glyphs.wideMetrics != null) {
                float textWidth = font.measureText(text);
                int len = text.length();
                // Nothing was measured, so there is no average width to divide by; one line height
                // is returned without drawing.
                if (TextLabel.charsMeasured < 1) {
                    return lineHeight;
                }
                float charWidth = textWidth * 1.05f * scale / TextLabel.charsMeasured;
                lineCount = 0;
                lineWidths[0] = 0.0f;
                textBuffer.setLength(0);
                for (int i = 0; i < len; i++) {
                    char ch = text.charAt(i);
                    // In this path a '&' escape and the character after it are dropped from the
                    // wrapped text and not counted in the width, unless the pair is '&&'.
                    if (ch == '&') {
                        i++;
                        if (text.charAt(i) != '&') {
                            continue;
                        }
                    } else if (ch == '\r') {
                        textBuffer.append('\r');
                        lineCount++;
                        lineWidths[lineCount] = 0.0f;
                        continue;
                    }
                    if (lineWidths[lineCount] + charWidth < clip[2]) {
                        lineWidths[lineCount] += charWidth;
                        textBuffer.append(ch);
                    } else {
                        textBuffer.append('\r');
                        lineCount++;
                        lineWidths[lineCount] = charWidth;
                        textBuffer.append(ch);
                    }
                }
            } else {
                // Other fonts wrap per word: each word's width includes a trailing space, and a
                // word that would reach the clip width starts a new line with a '\r'.
                int wordCount = GameLoader.splitBy(textLines, text, ' ');
                float spaceWidth = font.glyphs.spaceWidth;
                lineCount = 0;
                lineWidths[0] = 0.0f;
                textBuffer.setLength(0);
                int i = 0;
                while (i < wordCount) {
                    float wordWidth = (font.measureText(textLines[i]) + spaceWidth) * scale;
                    int nextLine;
                    if (lineWidths[lineCount] + wordWidth < clip[2]) {
                        lineWidths[lineCount] = wordWidth + lineWidths[lineCount];
                        // A word ending in '\r' forces a break after itself, and the trailing
                        // space is taken back off that line's width.
                        if (textLines[i].endsWith("\r")) {
                            textBuffer.append(textLines[i].substring(0, textLines[i].length() - 1)).append("\r");
                            nextLine = lineCount + 1;
                            lineWidths[lineCount] -= spaceWidth * scale;
                            lineWidths[nextLine] = 0.0f;
                        } else {
                            textBuffer.append(textLines[i]).append(" ");
                            nextLine = lineCount;
                        }
                    } else {
                        textBuffer.append("\r").append(textLines[i]).append(" ");
                        nextLine = lineCount + 1;
                        lineWidths[nextLine] = wordWidth;
                    }
                    i++;
                    lineCount = nextLine;
                }
            }
            // The last line counts only if it has width, so text ending in a break does not add an
            // empty line to the height.
            if (lineWidths[lineCount] > 0.0f) {
                lineCount++;
            }
        } else if ((align & 5) != 0) {
            String[] segments = new String[lineWidths.length];
            lineCount = GameLoader.splitBy(segments, text, '\r');
            for (int i = 0; i < lineCount; i++) {
                lineWidths[i] = font.measureText(segments[i]) * scale;
            }
            textBuffer.append(text);
        } else {
            lineWidths[0] = font.measureText(text) * scale;
            textBuffer.append(text);
        }
        float x;
        // Horizontal start for the first line; later lines are placed again at each '\r'. Centred
        // in clip x 10, width 100, a 40 wide line starts at 10 + 50 - 20 = 40.
        if ((align & 1) != 0) {
            x = (clip[0] + (clip[2] / 2.0f)) - (lineWidths[0] / 2.0f);
        } else if ((align & 4) != 0) {
            x = (clip[0] + clip[2]) - lineWidths[0];
        } else {
            x = clip[0];
        }
        float y;
        // Vertical start for the whole block: middle-aligned in clip y 20, height 100 with 3 lines
        // of 10 gives 20 + 50 - 15 = 55.
        if ((align & 2) != 0) {
            y = (clip[1] + (clip[3] / 2.0f)) - ((lineCount * lineHeight) / 2.0f);
        } else if ((align & 8) != 0) {
            y = (clip[1] + clip[3]) - (lineCount * lineHeight);
        } else {
            y = clip[1];
        }
        int len = textBuffer.length();
        // Glyph coordinates are divided by the first page's size for every page.
        float pageWidth = font.pages[0].width;
        float pageHeight = font.pages[0].height;
        for (int i = 0; i < len; i++) {
            int code;
            short[] glyphs;
            int base;
            char ch = textBuffer.charAt(i);
            if (ch == '&') {
                i++;
                code = textBuffer.charAt(i);
                if (code != '&') {
                    // '&' followed by a digit selects a tint colour
                    code -= '0';
                    // & 15 keeps the index inside the 16 tint entries.
                    float[] c = tintTable[code & 15];
                    GLES20.glUniform4f(currentProgram.colorUniform, c[0], c[1], c[2], color == null ? c[3] : c[3] * color[3]);
                    continue;
                }
            } else {
                code = ch;
            }
            // Each glyph has 8 shorts: [0],[1] its position on the page, [2],[3] its size, [4] an
            // x offset and [6] its page. Codes above 384 use wideMetrics at code & 2047 when the
            // font has them, otherwise one fixed entry at offset 504.
            if (code > 384) {
                if (font.glyphs.wideMetrics == null) {
                    glyphs = font.glyphs.metrics;
                    base = 504;
                } else {
                    glyphs = font.glyphs.wideMetrics;
                    base = (code & 2047) * 8;
                }
            } else {
                glyphs = font.glyphs.metrics;
                base = code * 8;
            }
            // Binds a page only when it changes; boundPage starts at 0 because drawText binds page
            // 0 before calling this.
            if (glyphs[base + 6] != boundPage) {
                boundPage = glyphs[base + 6];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, font.pages[boundPage].textureId);
            }
            float glyphWidth = glyphs[base + 2];
            float glyphHeight = glyphs[base + 3];
            // A break moves down one line and recomputes x from that line's width, as for the
            // first line.
            if (code == '\r') {
                y += lineHeight;
                line++;
                if ((align & 1) != 0) {
                    x = (clip[0] + (clip[2] / 2.0f)) - (lineWidths[line] / 2.0f);
                } else if ((align & 4) != 0) {
                    x = (clip[0] + clip[2]) - lineWidths[line];
                } else {
                    x = clip[0];
                }
            } else {
                float xLeft = x + (glyphs[base + 4] * scale);
                modelMatrix[0] = glyphWidth * scale;
                modelMatrix[5] = glyphHeight * scale;
                modelMatrix[12] = xLeft;
                modelMatrix[13] = y;
                Matrix.multiply(mvpMatrix, orthoMatrix, modelMatrix);
                GLES20.glUniformMatrix4fv(currentProgram.matrixUniform, 1, false, mvpMatrix, 0);
                GLES20.glUniform4f(currentProgram.texmodUniform, glyphWidth / pageWidth, glyphHeight / pageHeight, glyphs[base + 0] / pageWidth, glyphs[base + 1] / pageHeight);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
                // The next glyph starts after this one's scaled width, measured from its
                // offset-adjusted left edge.
                x = (glyphWidth * scale) + xLeft;
            }
        }
        return lineCount * lineHeight;
    }

    /**
     * Reads the whole asset, prefixes a default float precision line and compiles it; returns 0
     * when the source cannot be read.
     */
    private static int loadShader(int type, String name) {
        int shader = 0;
        InputStream is = renderer.openAsset(name);
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int len;
        try {
            while ((len = is.read(buf)) > 0) {
                source.write(buf, 0, len);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return shader;
        }
        String text = source.toString();
        shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, "precision mediump float;\n" + text);
        GLES20.glCompileShader(shader);
        if (type == GLES20.GL_FRAGMENT_SHADER) {
            String log = GLES20.glGetShaderInfoLog(shader);
            if (log != null) {
                log.length();
            }
        }
        return shader;
    }

    /**
     * GL reads client vertex arrays from direct buffers in native byte order; the position goes
     * back to 0 so reading starts at the first float.
     */
    private static FloatBuffer toFloatBuffer(float[] a) {
        ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(a);
        fb.position(0);
        return fb;
    }

    /**
     * The program number does two jobs: bits from 8 up pick the shader program and bit 0 selects
     * additive blending, e.g. 5376 >> 8 = 21 with bit 0 clear means program 21 with alpha
     * blending. Callers must fill mvpMatrix first; vertexOffset 0 draws the centred quad and 4 the
     * corner quad.
     */
    private static void drawSprite(int program, float[] color, float[] source, SpawnInfo tex, int vertexOffset) {
        RecordRegion r = programs[program >> 8];
        if (currentProgram != r) {
            GLES20.glUseProgram(r.program);
            currentProgram = r;
        }
        GLES20.glUniformMatrix4fv(currentProgram.matrixUniform, 1, false, mvpMatrix, 0);
        if (currentProgram.tintUniformA >= 0) {
            // A null shaderTint sends zeros to both tint uniforms.
            if (shaderTint == null) {
                GLES20.glUniform4f(currentProgram.tintUniformA, 0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glUniform4f(currentProgram.tintUniformB, 0.0f, 0.0f, 0.0f, 0.0f);
            } else {
                GLES20.glUniform4f(currentProgram.tintUniformA, shaderTint[0], shaderTint[1], shaderTint[2], shaderTint[3]);
                GLES20.glUniform4f(currentProgram.tintUniformB, shaderTint[4], shaderTint[5], shaderTint[6], shaderTint[7]);
            }
        }
        if (color == null) {
            GLES20.glUniform4f(currentProgram.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
        } else {
            GLES20.glUniform4f(currentProgram.colorUniform, color[0], color[1], color[2], color[3]);
        }
        if (currentProgram.texmodUniform >= 0) {
            // texmod is (scale u, scale v, offset u, offset v) from a pixel source rectangle {x,
            // y, w, h}; with no source or zero width the whole texture is used. On a 256x256
            // texture, {32, 0, 64, 64} gives offsets 0.125 and 0 and scales just under 0.25.
            if (source == null || source[2] == 0.0f) {
                GLES20.glUniform4f(currentProgram.texmodUniform, 1.0f, 1.0f, 0.0f, 0.0f);
            } else {
                GLES20.glUniform4f(currentProgram.texmodUniform, (source[2] / tex.width) + -4.8828125E-4f, (source[3] / tex.height) + -4.8828125E-4f, source[0] / tex.width, source[1] / tex.height);
            }
        }
        if ((program & 1) == 0 && blendMode == 1) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            blendMode = 0;
        } else if ((program & 1) != 0 && blendMode == 0) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            blendMode = 1;
        }
        // With no texture, the texture bound last stays bound.
        if (tex != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.textureId);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, vertexOffset, 4);
    }

    /**
     * Stacks a SurfaceView, in a RelativeLayout the size of the GL view, on top of the content. It
     * shares overlayLayout with the text input field, so showInputField does nothing while a video
     * is showing, and removeOverlay or hideTextInput take it down.
     */
    public static void showVideoSurface(MediaPlayer player) {
        videoPlayer = player;
        videoSurface = new SurfaceView(activity);
        videoSurface.setZOrderOnTop(true);
        videoSurface.getHolder().addCallback(new VideoSurfaceCallback());
        int width = glView.getWidth();
        int height = glView.getHeight();
        overlayLayout = new RelativeLayout(activity);
        overlayLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = 0;
        params.topMargin = 0;
        overlayLayout.addView(videoSurface, params);
        activity.addContentView(overlayLayout, new ViewGroup.LayoutParams(width, height));
    }

    /**
     * Copies only String values into the preferences; other value types are skipped, and errors
     * are printed rather than thrown.
     */
    public static void writePrefs(Hashtable table) {
        try {
            SharedPreferences.Editor p = prefs.edit();
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Object val = table.get(key);
                if (val != null && (val instanceof String)) {
                    p.putString(key, (String) val);
                }
            }
            p.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the already generated id in spi.textureId with linear filtering and repeat wrapping.
     * Names of 150 or more characters are decoded by Codec as the image data itself; shorter ones
     * load name.png from app files first, then from assets. BitmapFactory is tried before
     * ImageDecoder, and on success byteSize becomes the texture's size in bytes and is added to
     * textureBytes.
     */
    private static boolean uploadTexture(SpawnInfo spi) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, spi.textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        InputStream is;
        try {
            // Long names carry the encoded image data itself.
            if (spi.name.length() >= 150) {
                is = new ByteArrayInputStream(Codec.decodeString(spi.name));
            } else {
                String fn = spi.name + ".png";
                is = renderer.openFile(fn);
                // openFile returns null for a missing file, which sends the lookup on to the
                // packaged assets.
                if (is == null) {
                    is = renderer.openAsset(fn);
                }
            }
        } catch (Exception e) {
            return false;
        }
        // marked, so that the fallback decoder reads the image from its start again
        is = new BufferedInputStream(is);
        is.mark(Integer.MAX_VALUE);
        boolean done = false;
        try {
            // decodeStream gives null for data it cannot decode, which then fails in the calls
            // below and lands in the ImageDecoder fallback.
            Bitmap b = BitmapFactory.decodeStream(is);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
            spi.width = b.getWidth();
            spi.height = b.getHeight();
            // 2 bytes per pixel for RGB_565 bitmaps, 4 for everything else.
            spi.byteSize = b.getConfig() == Bitmap.Config.RGB_565 ? 2 : 4;
            b.recycle();
            done = true;
        } catch (Exception ex) {
        }
        if (!done) {
            try {
                is.reset();
                ImageDecoder decoder = new ImageDecoder(is);
                int w = decoder.width();
                int h = decoder.height();
                byte[] data = new byte[(w * h * 4)];
                decoder.read(data, w * 4, PixelFormat.RGBA);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
                spi.width = w;
                spi.height = h;
                spi.byteSize = 4;
            } catch (Exception e2) {
                return false;
            }
        }
        // byteSize holds bytes per pixel until here, then the texture's size in bytes
        spi.byteSize = (int) (spi.byteSize * (spi.width * spi.height));
        textureBytes += spi.byteSize;
        return true;
    }

    /**
     * Resets the size and appends the entry at queueTail; once more than 10 entries have been
     * queued, the loading background is shown unless the screen state is 17.
     */
    private void queueTexture(SpawnInfo info) {
        info.byteSize = 0;
        textureQueue[queueTail++] = info;
        if (queueTail > 10 && FightMenu.screenState != 17) {
            BattleState.showLoadingBackground = true;
        }
    }

    /**
     * Copies only the String preferences into the table, skipping values of any other type.
     */
    public static void readPrefs(Hashtable table) {
        try {
            Map<String, ?> m = prefs.getAll();
            Object[] keys = m.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                String key = (String) keys[i];
                Object val = m.get(key);
                if (val != null && (val instanceof String)) {
                    table.put(key, (String) val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Links a vertex and fragment shader into a program and records its uniform locations; a
     * uniform the program lacks gets -1, which drawSprite checks for texmod and the tints before
     * setting them.
     */
    private static RecordRegion linkProgram(int vs, int fs) {
        RecordRegion p = new RecordRegion();
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, new int[1], 0);
        String info = GLES20.glGetProgramInfoLog(program);
        if (info != null && info.length() > 0) {
            Log.v("Link Shader " + fs, info);
        }
        p.program = program;
        p.matrixUniform = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        p.colorUniform = GLES20.glGetUniformLocation(program, "color");
        p.texmodUniform = GLES20.glGetUniformLocation(program, "texmod");
        p.tintUniformA = GLES20.glGetUniformLocation(program, "");
        p.tintUniformB = GLES20.glGetUniformLocation(program, "");
        return p;
    }

    /**
     * Follows the controller's connection state. Losing the pad switches to touch controls and
     * shows a message; a new connection switches back, stops accepting further connections and
     * keeps the screen on. In both cases held keys are cleared and an open menu screen is rebuilt.
     * State 2 sets touch mode and returns without polling.
     */
    private void checkGamepad(int j) {
        if (mogaController != null) {
            int state = mogaController.getState(1);
            if (!touchControls && state == 0) {
                touchControls = true;
                gamepadConnected = false;
                gamepadSupported = false;
                Platform.clearKeys();
                inputName = "Gamepad";
                BattleState.showMessage("Lost MOGA Connection", 500, 0);
                TouchSurfaceView.instance.setKeepScreenOn(false);
                if (!FightMenu.isMenuState(0)) {
                    FightMenu.changeScreen(FightMenu.screenState);
                }
            } else if (touchControls && state == 1) {
                touchControls = false;
                gamepadConnected = true;
                gamepadSupported = true;
                Platform.clearKeys();
                inputName = deviceNames[0];
                mogaController.disallowNewConnections();
                TouchSurfaceView.instance.setKeepScreenOn(true);
                if (!FightMenu.isMenuState(0)) {
                    if (!FightMenu.isMenuState(17) && BattleState.message == null) {
                        BattleState.showMessage(inputName + " Connected", 500, 0);
                    }
                    FightMenu.changeScreen(FightMenu.screenState);
                }
            } else if (touchControls && state == 0) {
                mogaController.allowNewConnections();
            } else if (state == 2) {
                touchControls = true;
                gamepadConnected = false;
                return;
            }
            // A key reads as pressed when the controller returns 0 for it; axes 0 and 1 are copied
            // for player 0.
            if (Platform.keyCodes != null) {
                for (int i = 0; i < Platform.keyCodes.length; i++) {
                    keyStates[0][Platform.keyCodes[i]] = mogaController.getKeyCode(Platform.keyCodes[i]) == 0;
                }
                axisValues[0][0] = mogaController.getAxisValue(0);
                axisValues[0][1] = mogaController.getAxisValue(1);
            }
        }
    }

    // Ids from 1000 up address per-slot sound groups: id / 1000 - 1 is the group, id % 1000 the slot.
    private int mapSoundId(int id) {
        if (soundIds == null || id < 0 || (id >= soundIds.length && id < 1000)) {
            return -1;
        }
        if (id < soundIds.length) {
            return soundIds[id];
        }
        int group = (id / 1000) - 1;
        if (group < 0 || group >= BattleState.locked.length) {
            return -1;
        }
        int[] slots = BattleState.locked[group];
        id %= 1000;
        for (int i = 0; i < slots.length; i++) {
            if (id == slots[i]) {
                return soundIdGroups[group][i];
            }
        }
        return -1;
    }

    /**
     * Drops everything from the first dot, so "intro.mp4" looks up raw resource "intro"; a dot at
     * position 0 is kept. getIdentifier returns 0 when no such resource exists.
     */
    private static int resourceId(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return resources.getIdentifier(name, "raw", packageName);
    }

    /**
     * Acts only while the video is playing; a player that is not playing is left as it is.
     */
    public static void stopVideo() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer = null;
            removeOverlay();
        }
    }

    private static String localize(String t) {
        return BattleState.localize(t);
    }

    /**
     * Resets the battle state and saves the local player's properties.
     */
    public static void restartGame() {
        BattleState.reset();
        writePrefs(MultiplayerSession.localPlayer.properties);
    }

    /**
     * Marks the music as paused so resumeMusic restarts only what was paused here; a video is
     * released outright rather than paused.
     */
    public static void pauseMusic() {
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
            musicPaused = true;
        }
        if (videoPlayer != null) {
            releaseVideo();
        }
    }

    public static void resumeMusic() {
        if (musicPlayer != null && musicPaused) {
            musicPlayer.start();
            musicPaused = false;
        }
    }

    static void onActivityPause() {
        if (mogaController != null) {
            mogaController.onPause();
        }
        pauseMusic();
    }

    static void onActivityResume() {
        if (mogaController != null) {
            mogaController.onResume();
        }
        resumeMusic();
    }

    static void onActivityExit() {
        if (mogaController != null) {
            mogaController.exit();
        }
        restartGame();
    }

    // Builds an id from the device's build strings and serial number.
    public static String deviceId() {
        String devIdShort = "" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
        String serial = "";
        try {
            String buildSerial = Build.class.getField("SERIAL").get(null).toString();
            serial = new UUID(devIdShort.hashCode(), buildSerial.hashCode()).toString().toUpperCase();
        } catch (Exception e) {
        }
        return serial;
    }

    /**
     * Detaches the overlay from the GL view's parent and forgets the video references with it.
     */
    public static void removeOverlay() {
        if (overlayLayout != null) {
            ((ViewGroup) glView.getParent()).removeView(overlayLayout);
            videoSurface = null;
            videoPlayer = null;
            overlayLayout = null;
        }
    }

    public String getVersionName() throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
    }

    @Override
    public float drawText(String s, float[] clip, float[] c, int align, int program, float scale) {
        TextLabel fontData = font;
        if (font.fallback != null) {
            int len = s.length();
            for (int i = 0; i < len; i++) {
                if (s.charAt(i) >= '\u007f') {
                    font = font.fallback;
                    break;
                }
            }
        }
        if (currentProgram != programs[0]) {
            GLES20.glUseProgram(programs[0].program);
            currentProgram = programs[0];
        }
        if (program == 0) {
            program = font.program;
        }
        RecordRegion r = programs[program >> 8];
        if (currentProgram != r) {
            GLES20.glUseProgram(r.program);
            currentProgram = r;
        }
        if (c == null) {
            GLES20.glUniform4f(currentProgram.colorUniform, 1.0f, 1.0f, 1.0f, 1.0f);
        } else {
            GLES20.glUniform4f(currentProgram.colorUniform, c[0], c[1], c[2], c[3]);
        }
        // Page 0 is bound here because drawTextBlock starts with page 0 assumed bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, font.pages[0].textureId);
        if ((program & 1) == 0) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            blendMode = 0;
        } else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            blendMode = 1;
        }
        scale *= font.scale;
        // Without a character string a character maps to code - 32, otherwise to its index in
        // font.text; anything out of range or below space draws the space cell. With 16 columns,
        // 'A' (65) becomes 33, the cell at column 1, row 2.
        if (font.isGrid) {
            // Fixed-size cells laid out in a grid on the first font page
            int len = s.length();
            int line = 1;
            float padding = font.drawWidth * scale;
            float rowHeight = font.drawHeight * scale;
            float cellU = font.cellWidth / font.pages[0].width;
            float cellV = font.cellHeight / font.pages[0].height;
            modelMatrix[0] = font.cellWidth * scale;
            modelMatrix[5] = scale * font.cellHeight;
            modelMatrix[14] = 0.0f;
            // Centre and right alignment need each line's width, which for fixed cells is
            // characters times the advance.
            if ((align & 5) != 0) {
                line = GameLoader.splitBy(textLines, s, '\r');
                for (int i = 0; i < line; i++) {
                    lineWidths[i] = textLines[i].length() * padding;
                }
            } else {
                lineWidths[0] = len * padding;
            }
            float x;
            if ((align & 1) != 0) {
                x = (clip[0] + (clip[2] / 2.0f)) - (lineWidths[0] / 2.0f);
            } else if ((align & 4) != 0) {
                x = (clip[0] + clip[2]) - lineWidths[0];
            } else {
                x = clip[0];
            }
            float y;
            if ((align & 2) != 0) {
                y = (clip[1] + (clip[3] / 2.0f)) - ((line * rowHeight) / 2.0f);
            } else if ((align & 8) != 0) {
                y = (clip[1] + clip[3]) - (line * rowHeight);
            } else {
                y = clip[1];
            }
            int row = 0;
            for (int i = 0; i < len; i++) {
                int ch = s.charAt(i);
                if (ch == '\r') {
                    y += rowHeight;
                    row++;
                    if ((align & 1) != 0) {
                        x = (clip[0] + (clip[2] / 2.0f)) - (lineWidths[row] / 2.0f);
                    } else if ((align & 4) != 0) {
                        x = (clip[0] + clip[2]) - lineWidths[row];
                    } else {
                        x = clip[0];
                    }
                } else {
                    if (ch >= ' ') {
                        if (font.text == null) {
                            ch -= ' ';
                        } else {
                            ch = font.text.indexOf(ch);
                        }
                        if (ch >= font.length) {
                            ch = font.spaceIndex;
                        }
                    } else {
                        ch = font.spaceIndex;
                    }
                    modelMatrix[12] = x;
                    modelMatrix[13] = y;
                    Matrix.multiply(mvpMatrix, orthoMatrix, modelMatrix);
                    GLES20.glUniformMatrix4fv(currentProgram.matrixUniform, 1, false, mvpMatrix, 0);
                    GLES20.glUniform4f(currentProgram.texmodUniform, cellU, cellV, ch % font.columns * cellU, ch / font.columns * cellV);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
                    x += padding;
                }
            }
            font = fontData;
            // Height is rows times row height, counting the first row.
            return (row + 1) * rowHeight;
        }
        float height = drawTextBlock(s, clip, c, align, scale);
        font = fontData;
        return height;
    }

    @Override
    public int showTextInput(int x, int y, int width, int height) {
        if (useUiThread) {
            activity.runOnUiThread(new ViewportRunnable(this, x, y, width, height));
            return 1;
        }
        textInputFlags = BattleState.inputFlags;
        return 0;
    }

    @Override
    public int loadTexture(String name, boolean urgent, int group) {
        boolean found = false;
        int result = 0;
        boolean onRenderThread = Thread.currentThread() == renderThread;
        for (int i = 0; i < textureCount; i++) {
            SpawnInfo spi = textureCache[i];
            if (spi.name.equals(name)) {
                if (!onRenderThread || (spi.byteSize >= 0 && GLES20.glIsTexture(spi.textureId))) {
                    spi.group = group;
                    return i;
                }
                found = true;
                result = i;
                break;
            }
        }
        if (!onRenderThread) {
            return 0;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        SpawnInfo tex;
        if (found) {
            // If no id could be made, the existing index is returned unchanged.
            if (textures[0] == 0) {
                return result;
            }
            tex = textureCache[result];
        } else {
            result = textureCount;
            tex = new SpawnInfo();
        }
        tex.name = name;
        tex.textureId = textures[0];
        tex.group = group;
        if (found) {
            // Another entry may still hold the reused id from a lost context.
            for (int i = 0; i < textureCount; i++) {
                if (i != result && textureCache[i].textureId == textures[0]) {
                    textureCache[i].textureId = -1;
                    textureCache[i].byteSize = -1;
                }
            }
        }
        if (!urgent) {
            // Keeps an entry from being queued twice while it is still waiting.
            boolean queued = false;
            for (int i = queueHead; i < queueTail; i++) {
                if (textureQueue[i] == tex) {
                    queued = true;
                    break;
                }
            }
            if (!queued) {
                queueTexture(tex);
            }
            textureCache[result] = tex;
            if (!found) {
                textureCount++;
            }
            return result;
        }
        if (uploadTexture(tex)) {
            textureCache[result] = tex;
            if (!found) {
                textureCount++;
            }
        } else {
            GLES20.glDeleteTextures(1, textures, 0);
            result = 0;
        }
        return result;
    }

    @Override
    public int readBinaryFile(String name, byte[] buf) {
        try {
            FileInputStream fin = appContext.openFileInput(name + ".bin");
            if (buf == null) {
                int size = fin.available();
                fin.close();
                return size;
            }
            int len = fin.read(buf);
            fin.close();
            return len;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int loadNextAsset(boolean discard) {
        if (queueHead >= queueTail) {
            queueTail = 0;
            queueHead = 0;
            return 0;
        }
        if (discard) {
            SpawnInfo tex = textureQueue[queueHead];
            if (tex.soundSlot != 0) {
                int soundId = -1;
                try {
                    AssetFileDescriptor afd = resources.openRawResourceFd(resourceId(tex.name));
                    soundId = soundPool.load(afd, 1);
                    afd.close();
                } catch (Exception e) {
                }
                if ((tex.soundSlot & 131072) != 0) {
                    soundIds[tex.soundSlot & 255] = soundId;
                } else {
                    soundIdGroups[(tex.soundSlot >> 8) & 255][tex.soundSlot & 255] = soundId;
                }
            } else {
                uploadTexture(tex);
            }
            textureQueue[queueHead] = null;
            queueHead++;
        }
        return (queueHead * 99) / queueTail + 1;
    }

    @Override
    public OutputStream openSaveStream(String name, boolean append) {
        try {
            return appContext.openFileOutput(name, append ? Context.MODE_APPEND : 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void drawPlainQuad(float x, float y, float w, float h, float[] c) {
        modelMatrix[0] = w;
        modelMatrix[5] = h;
        modelMatrix[12] = x;
        modelMatrix[13] = y;
        modelMatrix[14] = 0.0f;
        Matrix.multiply(mvpMatrix, orthoMatrix, modelMatrix);
        drawSprite(5376, c, null, null, 4);
    }

    @Override
    public void drawRotatedSprite(int texture, float x, float y, float z, float sw, float sh, float[] texRect, float angle, float[] color, int flags) {
        SpawnInfo tex = textureCache[texture];
        float x2 = x - cameraOffset[0][0];
        float y2 = -y + cameraOffset[0][1];
        float z2 = -z + cameraOffset[0][2];
        if (angle != 0.0f) {
            Matrix.setIdentity(rotateMatrix);
            modelMatrix[0] = sw;
            modelMatrix[5] = sh;
            modelMatrix[12] = 0.0f;
            modelMatrix[13] = 0.0f;
            modelMatrix[14] = 0.0f;
            // Degrees to radians, e.g. 90 gives sin 1 and cos 0.
            float radians = (float) (angle * Math.PI / 180.0);
            float sin = (float) Math.sin(radians);
            float cos = (float) Math.cos(radians);
            rotateMatrix[0] = cos;
            rotateMatrix[1] = -sin;
            rotateMatrix[4] = sin;
            rotateMatrix[5] = cos;
            Matrix.multiply(rotatedModelMatrix, rotateMatrix, modelMatrix);
            rotatedModelMatrix[12] = x2;
            rotatedModelMatrix[13] = y2;
            rotatedModelMatrix[14] = z2;
            Matrix.multiply(mvpMatrix, frustumMatrix, rotatedModelMatrix);
        } else {
            modelMatrix[0] = sw;
            modelMatrix[5] = sh;
            modelMatrix[12] = x2;
            modelMatrix[13] = y2;
            modelMatrix[14] = z2;
            Matrix.multiply(mvpMatrix, frustumMatrix, modelMatrix);
        }
        drawSprite(flags, color, texRect, tex, 0);
    }

    @Override
    public void playSound(int id, int loopCount) {
        int sound = mapSoundId(id);
        if (sound >= 0) {
            float volume = 0.25f * BattleState.current.initCount;
            soundPool.stop(soundStreams.get(sound));
            soundStreams.put(sound, soundPool.play(sound, volume, volume, 1, loopCount, 1.0f));
        }
    }

    @Override
    public void loadSoundGroup(int group, boolean load) {
        int[][] bossSlots = BattleState.locked;
        if (soundIdGroups == null) {
            soundIdGroups = new int[bossSlots.length][];
        }
        if (bossSlots[group].length != 0) {
            int i;
            if (soundIdGroups[group] == null) {
                soundIdGroups[group] = new int[bossSlots[group].length];
                for (i = 0; i < soundIdGroups[group].length; i++) {
                    soundIdGroups[group][i] = -1;
                }
            }
            for (i = 0; i < bossSlots[group].length; i++) {
                if (load) {
                    if (soundIdGroups[group][i] < 0) {
                        // Pads the number to three digits: 7 gives "007", 42 gives "042".
                        String sn = bossSlots[group][i] < 10 ? "00" + bossSlots[group][i] : bossSlots[group][i] < 100 ? "0" + bossSlots[group][i] : "" + bossSlots[group][i];
                        SpawnInfo si = new SpawnInfo();
                        si.name = BattleState.lockNames[group].toLowerCase() + sn + "";
                        // 65536 | group << 8 | slot, e.g. group 2 slot 3 gives 65536 + 512 + 3;
                        // loadNextAsset unpacks the group and slot.
                        si.soundSlot = 65536 | (group << 8) | i;
                        queueTexture(si);
                    }
                } else {
                    soundPool.unload(soundIdGroups[group][i]);
                    soundIdGroups[group][i] = -1;
                }
            }
        }
    }

    @Override
    public void drawSpriteAt(int i, float[] rect, float[] texRect, float[] color, int flags) {
        SpawnInfo tex = textureCache[i];
        if (tex.byteSize >= 0) {
            modelMatrix[0] = rect[2];
            modelMatrix[5] = rect[3];
            modelMatrix[12] = rect[0];
            modelMatrix[13] = rect[1];
            modelMatrix[14] = 0.0f;
            Matrix.multiply(mvpMatrix, orthoMatrix, modelMatrix);
            drawSprite(flags, color, texRect, tex, 4);
        }
    }

    @Override
    public void loadProfile(PlayerProfile profile) {
        readPrefs(profile.properties);
    }

    /**
     * Needs GL ES 2.0 or later and throws otherwise. Sets up a fullscreen window and the
     * preferences, lists the resolutions, applies a saved resolution, builds the GL view with this
     * renderer, and sets up input. Flag bit 4 means a fixed render size, bit 2 skips gamepad
     * setup, and bit 1 asks for Bluetooth when a pad is found.
     */
    public void init(Activity activity, GameRenderer renderer, int flags) {
        boolean legacy = true;
        if (((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion < 131072) {
            throw new RuntimeException("OpenGL ES 2.0 not supported.\r\nGame can not run on this device.");
        }
        GameRenderer.activity = activity;
        displayMetrics = new DisplayMetrics();
        GameRenderer.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        GameRenderer.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        GameRenderer.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        resources = GameRenderer.activity.getResources();
        appContext = GameRenderer.activity.getApplicationContext();
        prefs = GameRenderer.activity.getSharedPreferences("Norvovia", Context.MODE_PRIVATE);
        packageName = appContext.getPackageName();
        GameRenderer.renderer = renderer;
        String version = MultiplayerSession.VERSION;
        try {
            version = getVersionName();
        } catch (Exception e) {
        }
        // List the supported resolutions that fit the screen, plus the native one.
        boolean nativeListed = false;
        int count = 0;
        // Each candidate width keeps the screen's aspect, e.g. 1280 on a 1920x1080 screen gives
        // 1280x720; only sizes that fit are listed.
        for (int i = 0; i < resolutionWidths.length; i++) {
            int w = resolutionWidths[i];
            int h = displayMetrics.heightPixels * w / displayMetrics.widthPixels;
            if (w <= displayMetrics.widthPixels && h <= displayMetrics.heightPixels) {
                resolutionNames[count] = w + "" + h;
                count++;
            }
            if (w == displayMetrics.widthPixels && h == displayMetrics.heightPixels) {
                nativeListed = true;
            }
        }
        if (!nativeListed) {
            resolutionNames[count] = displayMetrics.widthPixels + "" + displayMetrics.heightPixels;
            count++;
        }
        // An empty name ends the list.
        resolutionNames[count] = "";
        String saved = prefs.getString("RESOL", "");
        int separator = saved.indexOf('x');
        // A saved value such as "1280x720" becomes the render size, unless the caller already set
        // flag 4.
        if (separator > 0 && (flags & 4) == 0) {
            flags |= 4;
            screenWidth = Integer.parseInt(saved.substring(0, separator));
            separator++;
            screenHeight = Integer.parseInt(saved.substring(separator));
        }
        if ((flags & 4) == 0) {
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            dpiX = displayMetrics.xdpi;
            dpiY = displayMetrics.ydpi;
        } else {
            // DPI is scaled to the render size, e.g. xdpi 400 rendering 1280 wide on a 1920 screen
            // gives about 266.7.
            dpiX = displayMetrics.xdpi * Platform.screenWidth / displayMetrics.widthPixels;
            dpiY = displayMetrics.ydpi * Platform.screenHeight / displayMetrics.heightPixels;
        }
        MultiplayerSession.VERSION = version;
        resolutionName = screenWidth + "" + screenHeight;
        uiScale = screenHeight <= 480 ? 128 : 108;
        loadConfig("");
        // a hardware keyboard is typed on and asked for keys
        keyboardConnected = resources.getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
        inputName = "Gamepad";
        glView = new TouchSurfaceView(GameRenderer.activity);
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(false);
        if ((flags & 4) != 0) {
            // A fixed surface size renders at the chosen resolution, and the system scales it to
            // the screen.
            glView.getHolder().setFixedSize(Platform.screenWidth, screenHeight);
        }
        glView.setRenderer(this);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        GameRenderer.activity.setContentView(glView);
        glView.setFocusable(true);
        glView.setFocusableInTouchMode(true);
        glView.requestFocus();
        if ((flags & 2) == 0) {
            if (!initMoga()) {
                initDefaultKeys();
            } else if ((flags & 1) != 0) {
                promptBluetooth(500);
            }
        }
        // Legacy transport is used only up to SDK 9, and it turns online play off.
        Transport.legacyMode = Build.VERSION.SDK_INT > 9 ? false : legacy;
        if (MultiplayerSession.onlineEnabled && Transport.legacyMode) {
            MultiplayerSession.onlineEnabled = false;
        }
        MultiplayerSession.uuid = deviceId();
    }

    // Positions are given in the 320x240 game space and scaled to the view.
    public void showInputField(String text, int x, int y, int width, int height, int flags) {
        if (text == null) {
            hideTextInput();
        } else if (overlayLayout == null) {
            int viewWidth = glView.getWidth();
            int viewHeight = glView.getHeight();
            int left = x * viewWidth / 320;
            int top = y * viewHeight / 240;
            int fieldWidth = width * viewWidth / 320;
            int fieldHeight = height * viewHeight / 240;
            int buttonWidth = Math.min(200, fieldWidth * 3 / 10);
            overlayLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
            overlayLayout.setLayoutParams(params);
            textInputFlags = flags;
            inputField = new EditText(activity);
            inputField.setText(text);
            inputField.setSingleLine(true);
            if ((flags & 0x18) != 0) {
                inputField.setHint("Password");
                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if ((flags & 2) != 0) {
                inputField.setHint("FighterTag");
            } else if ((flags & 1) != 0) {
                inputField.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            inputField.requestFocus();
            RelativeLayout.LayoutParams fieldParams = new RelativeLayout.LayoutParams(fieldWidth - buttonWidth, fieldHeight);
            fieldParams.leftMargin = left;
            fieldParams.topMargin = top;
            overlayLayout.addView(inputField, fieldParams);
            sendButton = new Button(activity);
            sendButton.setText((flags & 1) != 0 ? "Send" : "");
            sendButton.setOnClickListener(this);
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidth, fieldHeight);
            buttonParams.leftMargin = left + fieldWidth - buttonWidth;
            buttonParams.topMargin = top;
            overlayLayout.addView(sendButton, buttonParams);
            activity.addContentView(overlayLayout, new ViewGroup.LayoutParams(viewWidth, viewHeight));
        }
    }

    /**
     * Keys are ignored, but reported as handled, while the AI is busy. During text input, Back
     * posts a ResetRunnable and L1/L2 send keys 5 and 6. Otherwise, unless a key is being rebound,
     * Menu and Back become game codes -13 and -12.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (!AiController.busy) {
            if (textInputFlags != 0) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    activity.runOnUiThread(new ResetRunnable(this));
                } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
                    Platform.sendKey(5);
                } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                    Platform.sendKey(6);
                } else {
                    handled = Platform.handleKey(keyCode, 0, true);
                }
            } else {
                if (FightMenu.rebindRow < 0) {
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        Platform.postKey(0, -13);
                        return handled;
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Platform.postKey(0, -12);
                        return handled;
                    }
                }
                handled = handleKey(keyCode, 0, true);
            }
        }
        return handled;
    }

    @Override
    public boolean submitAchievement(Achievement achievement) {
        return false;
    }

    @Override
    public boolean checkOption(boolean flag, int value) {
        return true;
    }

    @Override
    public void quit() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer = null;
        }
        activity.finish();
        gameState = -1;
    }

    @Override
    public void stopSound(int id) {
        int sound = mapSoundId(id);
        if (sound >= 0) {
            soundPool.stop(soundStreams.get(sound));
        }
    }

    // mode 1 stops the music, mode 2 restarts the track if it is already playing.
    @Override
    public void playMusic(int track, int mode) {
        if (musicPlayer == null) {
            musicPlayer = new MediaPlayer();
        }
        if (mode != 1 && BattleState.current.initCount != 0) {
            if (mode == 2 && musicPlayer.isPlaying()) {
                musicPlayer.seekTo(0);
            } else {
                float volume = BattleState.current.initCount * 0.2f;
                try {
                    musicPlayer.reset();
                    int resId = resourceId("" + track);
                    AssetFileDescriptor afd = resources.openRawResourceFd(resId);
                    musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    musicPlayer.setLooping(true);
                    musicPlayer.setOnCompletionListener(null);
                    musicPlayer.setVolume(volume, volume);
                    musicPlayer.prepare();
                    musicPlayer.start();
                } catch (Exception e) {
                }
            }
        } else if (musicPlayer.isPlaying()) {
            musicPlayer.stop();
        }
    }

    /**
     * Always advances the game or menu, but clears and draws only when draw is set. gameState 1
     * starts the fight engine once and moves to 2.
     */
    public void renderFrame(boolean draw) {
        beginFrame();
        if (draw) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        if (FightMenu.isMenuOpen()) {
            FightMenu.drawMenu();
        } else {
            if (gameState == 1) {
                FightEngine.start(true);
                gameState = 2;
            }
            FightEngine.update();
            if (draw) {
                FightEngine.draw();
            }
        }
        if (draw) {
            endFrame();
        }
        BattleState.drawOverlay(draw);
    }

    /**
     * During text input every key release goes to the game, and the overlay closes once the game's
     * input text is gone.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (textInputFlags != 0) {
            Platform.handleKey(keyCode, 0, false);
            if (BattleState.current.inputText == null) {
                // the key closed the game's own text box
                hideTextInput();
            }
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
                handled = true;
            }
        } else {
            handled = handleKey(keyCode, 0, false);
        }
        return handled;
    }

    @Override
    public boolean saveProfile(PlayerProfile profile) {
        writePrefs(profile.properties);
        return true;
    }

    @Override
    public void startGame() {
        gameState = 1;
    }

    // Frees the textures of a team once texture memory reaches the limit.
    @Override
    public void unloadTextures(int group) {
        if (Thread.currentThread() == renderThread && textureBytes >= textureMemoryLimit) {
            int[] textures = new int[1];
            for (int i = 0; i < textureCount; i++) {
                SpawnInfo tex = textureCache[i];
                if (tex.group == group && tex.byteSize >= 0) {
                    textures[0] = tex.textureId;
                    GLES20.glDeleteTextures(1, textures, 0);
                    textureBytes -= tex.byteSize;
                    tex.textureId = -1;
                    tex.byteSize = -1;
                }
            }
        }
    }

    @Override
    public boolean checkItem(int id, int value) {
        return false;
    }

    @Override
    public int getTextureWidth(int i) {
        return (int) textureCache[i].width;
    }

    // "archive/entry" opens an entry inside a zipped raw resource.
    @Override
    public InputStream openAsset(String name) {
        try {
            int slash = name.indexOf('/');
            if (slash < 0) {
                return resources.openRawResource(resourceId(name));
            }
            InputStream raw = resources.openRawResource(resourceId(name.substring(0, slash)));
            ZipInputStream zip = new ZipInputStream(raw);
            ZipEntry entry = zip.getNextEntry();
            slash++;
            String entryName = name.substring(slash);
            for (; entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equalsIgnoreCase(entryName)) {
                    return zip;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback() && !ni.isVirtual()) {
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public boolean checkState(int id, int value) {
        return false;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public void setFrameRate(int rate) {
        frameRate = rate;
    }

    @Override
    public void playVideo(String name) {
        // Stores the name and runs a GameTask on the UI thread, since views can only be added
        // there.
        pendingVideo = name + "";
        activity.runOnUiThread(new GameTask(this));
    }

    @Override
    public void log(String text) {
        Log.v("Norvovia", text);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled(int id) {
        return false;
    }

    @Override
    public int findTexture(String name) {
        for (int i = 0; i < textureCount; i++) {
            if (textureCache[i].name.equals(name)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public boolean isLocked(int id) {
        return false;
    }

    @Override
    public InputStream openFile(String name) {
        FileInputStream stream = null;
        try {
            stream = appContext.openFileInput(name);
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
        }
        return stream;
    }

    @Override
    public boolean hasKeyboard() {
        return false;
    }

    @Override
    public boolean openUrl(String url) {
        Intent intent;
        if (url.contains("samsungapps")) {
            intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        activity.startActivity(intent);
        return true;
    }

    public void promptBluetooth(int delay) {
        // Posts a DiscoverableRunnable after delay ms, at most once and only while the adapter is
        // off.
        if (!bluetoothPromptShown && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            new Handler().postDelayed(new DiscoverableRunnable(this), delay);
            bluetoothPromptShown = true;
        }
    }

    /**
     * Runs once: creates a 4-stream SoundPool, queues the 54 base sounds named by their number and
     * queues sound group 0.
     */
    public void initSounds() {
        if (soundPool == null) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
            soundIds = new int[54];
            musicPlayer = null;
            for (int i = 0; i < 54; i++) {
                SpawnInfo info = new SpawnInfo();
                info.name = "" + i + "";
                // Bit 131072 tells loadNextAsset to store the id in the base table at index i.
                info.soundSlot = 131072 | i;
                queueTexture(info);
            }
            loadSoundGroup(0, true);
        }
    }

    /**
     * Matches on a substring of each running service's class name.
     */
    public boolean isServiceRunning(String name) {
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().contains(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        String str;
        if (inputField != null) {
            str = inputField.getText().toString();
        } else {
            str = BattleState.current.inputText;
        }
        if ((textInputFlags & 1) != 0 || str.length() > 3) {
            BattleState.current.inputText = GameLoader.toAsciiString(str);
            hideTextInput();
            InputHandler.runCommand(10);
            return;
        }
        BattleState.current.inputText = "";
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        renderThread = Thread.currentThread();
        if (gameState > 0 && videoPlayer == null) {
            try {
                drawFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        screenWidth = w;
        screenHeight = h;
        GLES20.glViewport(0, 0, w, h);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        renderThread = Thread.currentThread();
        regenerateTextures();
        initBuffers();
        initShaders();
        // Half width is tan(FOV/2), e.g. FOV 90 gives 1.0, and the half height is 0.75 of it.
        float halfWidth = (float) Math.tan(BattleState.FOV_DEGREES / 360.0 * Math.PI);
        float halfHeight = halfWidth * 0.75f;
        Matrix.setFrustum(frustumMatrix, -halfWidth, halfWidth, halfHeight, -halfHeight, 1.0f, 5000.0f);
        Matrix.setOrtho(orthoMatrix, 0.0f, 320.0f, 240.0f, 0.0f, 0.0f, 1.0f);
        if (gameState <= 0) {
            FightMenu.initSettings();
        }
        if (gameState == 0) {
            try {
                FightMenu.setupWidgets();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                FightMenu.createMenus();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            initSounds();
        }
        if (gameState <= 0) {
            FightMenu.openTitle();
            gameState = 1;
        }
        FightEngine.loadHud();
    }

    /**
     * Maps the game buttons to the standard Android gamepad codes, with Start on the Menu key and
     * Select on Back, and copies the layout into keyMap as initMoga does.
     */
    public void initDefaultKeys() {
        menuMode = 0;
        defaultMode = 1;
        labels = new String[]{"", "", "", "", "", "", "", "", ""};
        confirmLabel = "B Button";
        cancelLabel = "Select";
        keyLeftIndex = KeyEvent.KEYCODE_DPAD_LEFT;
        keyRightIndex = KeyEvent.KEYCODE_DPAD_RIGHT;
        keyUpIndex = KeyEvent.KEYCODE_DPAD_UP;
        keyDownIndex = KeyEvent.KEYCODE_DPAD_DOWN;
        buttonA = KeyEvent.KEYCODE_BUTTON_A;
        buttonB = KeyEvent.KEYCODE_BUTTON_B;
        buttonX = KeyEvent.KEYCODE_BUTTON_X;
        buttonY = KeyEvent.KEYCODE_BUTTON_Y;
        buttonL1 = KeyEvent.KEYCODE_BUTTON_L1;
        buttonL2 = KeyEvent.KEYCODE_BUTTON_L2;
        buttonR1 = KeyEvent.KEYCODE_BUTTON_R1;
        buttonR2 = KeyEvent.KEYCODE_BUTTON_R2;
        buttonStart = KeyEvent.KEYCODE_MENU;
        buttonSelect = KeyEvent.KEYCODE_BACK;
        deviceNames = new String[]{"1"};
        deviceTags = new String[]{"CONTR"};
        keyLayouts = new int[][]{new int[]{0, buttonX, buttonA, buttonY, buttonB, keyLeftIndex, keyRightIndex, keyUpIndex, keyDownIndex, 0, 0, 0, buttonStart, buttonSelect}};
        controllerButtonNames = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        keyMap = new int[1][];
        keyMap[0] = new int[keyLayouts[0].length];
        System.arraycopy(keyLayouts[0], 0, keyMap[0], 0, keyLayouts[0].length);
    }

    /**
     * Clears the input flags, removes the shared overlay with its views and hides the soft
     * keyboard.
     */
    public void hideTextInput() {
        textInputFlags = 0;
        if (overlayLayout != null) {
            ViewGroup mainLayout = (ViewGroup) glView.getParent();
            overlayLayout.removeAllViews();
            mainLayout.removeView(overlayLayout);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            inputField = null;
            sendButton = null;
            overlayLayout = null;
        }
    }
}

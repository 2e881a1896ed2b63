package game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivityManager;

import com.bda.controller.Controller;

import app.net.ServerConfig;
import norvovia.androie.GameRenderer;
import norvovia.androie.NorvoviaActivity;
import norvovia.androie.NorvoviaCNActivity;
import norvovia.androie.ShadowGameRenderer;

/**
 * Starts the game as Android would, with Robolectric as the host: the activity is created, its GL
 * renderer is driven frame by frame (GL calls do nothing here), input comes from a script and a
 * plain-text trace tells what the game shows (ShadowGameRenderer notes the texts the activity's own
 * renderer draws). Not a test: it asserts nothing.
 *
 * <p>Run: {@code mvn -q test -Dtest=GameStart -Dplay.script=play/menu.txt,play/arcade.txt [-Dplay.activity=cn]}
 *
 * <p>Script lines: {@code tap X Y}, {@code drag X1 Y1 X2 Y2} (game space, 320x240),
 * {@code press KEY}, {@code down KEY}, {@code up KEY} (Android key names without KEYCODE_, or
 * numbers), {@code type TEXT}, {@code pad connect}, {@code pad disconnect}, {@code pad press|down|up KEY}
 * (a gamepad's keys), {@code wait FRAMES}, {@code look} (lists the texts shown and where); {@code #} starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    Activity activity;
    Set<String> shown = new LinkedHashSet<>();
    private int screen = -1;
    private String message;
    private String selected;
    private String status;
    private final float[] health = {-1, -1};
    private int frames;

    @Test
    public void play() throws IOException {
        start("cn".equals(System.getProperty("play.activity")));
        String names = System.getProperty("play.script");
        if (names == null) {
            run(new BufferedReader(new StringReader("wait 120")));
            return;
        }
        // one script or several, comma-separated, played one after another
        for (String name : names.split(",")) {
            run(new BufferedReader(new FileReader(name)));
        }
    }

    /** Creates the activity and its renderer's surface. */
    void start(boolean cn) {
        // online play goes to the stand-in server on this machine (stubs/server/GameServer)
        ServerConfig.token = "localhost";
        // the host device: OpenGL ES 2.0
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        ShadowActivityManager manager = Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
        manager.setDeviceConfigurationInfo(gl);
        // the gamepad's service runs (its pad connects when a script says so: stubs/com/bda/controller)
        ActivityManager.RunningServiceInfo pad = new ActivityManager.RunningServiceInfo();
        pad.service = new ComponentName("com.bda.pivot", "com.bda.controller.IControllerService");
        manager.setServices(Collections.singletonList(pad));
        Controller.connected = false;
        activity = cn ? Robolectric.buildActivity(NorvoviaCNActivity.class).setup().visible().get()
                : Robolectric.buildActivity(NorvoviaActivity.class).setup().visible().get();
        // the activity's own renderer is the platform; ShadowGameRenderer notes what it draws
        GameRenderer renderer = GameRenderer.renderer;
        // the same choices of the CPU every run (the game seeds from the clock)
        GameLoader.seedRandom(1);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        trace("started " + activity.getClass().getSimpleName());
    }

    /** A started game on its main menu (play/menu.txt played), for tests. */
    static GameStart atMainMenu() throws IOException {
        GameStart game = new GameStart();
        game.start(false);
        game.run(new BufferedReader(new FileReader("play/menu.txt")));
        return game;
    }

    /** Steps in and punches (ArcadeLadderTest.PUNCH) until the fight screen is left, at most some times. */
    void punchUntilTheFightEnds(int most) throws IOException {
        for (int i = 0; i < most && FightMenu.screenState == 0; i++) {
            play(ArcadeLadderTest.PUNCH);
        }
    }

    /** Plays script lines given as text. */
    void play(String script) throws IOException {
        run(new BufferedReader(new StringReader(script)));
    }

    /** Plays a script's lines. */
    void run(BufferedReader script) throws IOException {
        for (String line = script.readLine(); line != null; line = script.readLine()) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            trace("> " + line);
            String[] w = line.split("\\s+", 2);
            String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
            switch (w[0]) {
                case "wait":
                    frames(Integer.parseInt(a[0]));
                    break;
                case "tap":
                    touch(MotionEvent.ACTION_DOWN, f(a[0]), f(a[1]));
                    frames(2);
                    touch(MotionEvent.ACTION_UP, f(a[0]), f(a[1]));
                    frames(2);
                    break;
                case "drag":
                    touch(MotionEvent.ACTION_DOWN, f(a[0]), f(a[1]));
                    for (int i = 1; i <= 8; i++) {
                        touch(MotionEvent.ACTION_MOVE, f(a[0]) + (f(a[2]) - f(a[0])) * i / 8, f(a[1]) + (f(a[3]) - f(a[1])) * i / 8);
                        frames(1);
                    }
                    touch(MotionEvent.ACTION_UP, f(a[2]), f(a[3]));
                    frames(2);
                    break;
                case "press":
                    key(true, a[0]);
                    frames(2);
                    key(false, a[0]);
                    frames(2);
                    break;
                case "down":
                    key(true, a[0]);
                    frames(1);
                    break;
                case "up":
                    key(false, a[0]);
                    frames(1);
                    break;
                case "type":
                    type(w.length > 1 ? w[1] : "");
                    frames(2);
                    break;
                case "pad":
                    // the gamepad stand-in: connect, disconnect, or a key held (down), let go (up) or both (press)
                    if (a[0].equals("connect") || a[0].equals("disconnect")) {
                        Controller.connected = a[0].equals("connect");
                        frames(2);
                    } else {
                        int code = KeyEvent.keyCodeFromString("KEYCODE_" + a[1]);
                        Controller.held[code] = !a[0].equals("up");
                        frames(a[0].equals("press") ? 2 : 1);
                        if (a[0].equals("press")) {
                            Controller.held[code] = false;
                            frames(2);
                        }
                    }
                    break;
                case "look":
                    ShadowGameRenderer.texts.forEach((text, at) -> trace("shows: " + text + at));
                    break;
                default:
                    trace("unknown command: " + line);
            }
        }
        trace("end after " + frames + " frames");
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowGameRenderer.texts.clear();
            noPacing();
            GameRenderer.renderer.onDrawFrame(null);
            frames++;
            observe();
        }
    }

    /**
     * The renderer waits out the rest of a 60 fps frame on the clock; the harness runs frames as
     * fast as they go, as if the last frame had been long ago (the renderer's clock is Robolectric's,
     * which stands still, so 0 would look like a slow frame).
     */
    private static void noPacing() {
        try {
            Field last = GameRenderer.class.getDeclaredField("lastFrameTime");
            last.setAccessible(true);
            last.setLong(GameRenderer.renderer, Long.MIN_VALUE / 2);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void touch(int action, float x, float y) {
        View view = GameRenderer.glView;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth() / 320, y * view.getHeight() / 240, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void key(boolean down, String name) {
        int code = name.matches("\\d+") ? Integer.parseInt(name) : KeyEvent.keyCodeFromString("KEYCODE_" + name);
        KeyEvent event = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code);
        if (down) {
            activity.onKeyDown(code, event);
        } else {
            activity.onKeyUp(code, event);
        }
    }

    /**
     * Types into the text box the game shows, then sends it: into its EditText where the game
     * opens one, else as key events (a keyboard's), ending with ENTER.
     */
    private void type(String text) {
        EditText field = find((ViewGroup) activity.getWindow().getDecorView(), EditText.class);
        Button send = find((ViewGroup) activity.getWindow().getDecorView(), Button.class);
        if (field != null && send != null) {
            field.setText(text);
            send.performClick();
            return;
        }
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        boolean shift = false;
        for (KeyEvent event : events == null ? new KeyEvent[0] : events) {
            // a keyboard sends its shift key around the keys typed with it
            if (event.isShiftPressed() != shift) {
                shift = !shift;
                key(shift, "SHIFT_LEFT");
            }
            key(event.getAction() == KeyEvent.ACTION_DOWN, String.valueOf(event.getKeyCode()));
        }
        if (shift) {
            key(false, "SHIFT_LEFT");
        }
        key(true, "ENTER");
        key(false, "ENTER");
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints what changed on the screen in the last frame. */
    private void observe() {
        if (FightMenu.screenState != screen) {
            screen = FightMenu.screenState;
            trace("screen " + screen);
        }
        if (BattleState.message != null && !BattleState.message.equals(message)) {
            trace((BattleState.messageMode != 0 ? "question: " : "message: ") + BattleState.message.replace('\r', '/'));
        } else if (BattleState.message == null && message != null) {
            trace("message gone");
        }
        message = BattleState.message;
        String network = app.net.MultiplayerSession.statusText;
        if (network != null && !network.equals(status)) {
            trace("status: " + network.replace('\r', '/'));
        }
        status = network;
        FightPanel panel = FightMenu.arena;
        String row = panel == null || panel.selected < 0 || panel.selected >= panel.count ? null
                : panel.getValue(panel.selected).selectedItem.text;
        if (row != null && !row.equals(selected)) {
            trace("selected: " + row);
        }
        selected = row;
        for (Map.Entry<String, String> text : ShadowGameRenderer.texts.entrySet()) {
            if (!shown.contains(text.getKey())) {
                trace("text: " + text.getKey() + text.getValue());
            }
        }
        shown = new LinkedHashSet<>(ShadowGameRenderer.texts.keySet());
        if (screen == 0) {
            for (int side = 0; side < 2; side++) {
                float hp = BattleState.fighters[side].hp;
                if (hp != health[side]) {
                    health[side] = hp;
                    trace("fighter " + (side + 1) + " health " + (int) hp + " wins " + BattleState.fighters[side].roundWins);
                }
            }
        }
    }

    private void trace(String line) {
        System.out.println("[" + frames + "] " + readable(line));
    }

    /** The game keeps a font's extra characters as 0x800 | their index in the font's list. */
    static String readable(String text) {
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i < out.length(); i++) {
            int index = out.charAt(i) - 0x800;
            if (index >= 0 && index < GameLoader.extraChars.length()) {
                out.setCharAt(i, GameLoader.extraChars.charAt(index));
            }
        }
        return out.toString();
    }
}

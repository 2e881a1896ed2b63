package norvovia.androie;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Watches the texts the game's own renderer draws (GameRenderer, or CnGame for the CN activity),
 * for GameStart's trace; the drawing itself goes on as written.
 */
@Implements(GameRenderer.class)
public class ShadowGameRenderer {
    /** The texts drawn since the last clear, with where. */
    public static final Map<String, String> texts = new LinkedHashMap<>();

    @RealObject
    private GameRenderer real;

    @Implementation
    protected float drawText(String text, float[] clip, float[] color, int align, int program, float scale) {
        if (text != null && text.trim().length() > 0) {
            texts.put(text.replace('\r', '/'), clip == null ? "" : " @" + (int) clip[0] + "," + (int) clip[1] + " " + (int) clip[2] + "x" + (int) clip[3]);
        }
        return reflector(Drawing.class, real).drawText(text, clip, color, align, program, scale);
    }

    @ForType(GameRenderer.class)
    interface Drawing {
        @Direct
        float drawText(String text, float[] clip, float[] color, int align, int program, float scale);
    }
}

package norvovia.androie;

import java.util.HashSet;
import java.util.Set;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The harness's GL keeps track of the textures it hands out, as a device does: a texture made
 * stays one (glIsTexture) until deleted, so the renderer does not load it again every frame.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
    private static final Set<Integer> textures = new HashSet<>();
    private static int lastId;

    @Implementation
    protected static void glGenTextures(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            ids[offset + i] = ++lastId;
            textures.add(lastId);
        }
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            textures.remove(ids[offset + i]);
        }
    }

    @Implementation
    protected static boolean glIsTexture(int id) {
        return textures.contains(id);
    }
}

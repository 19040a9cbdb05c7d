/*
 * Registers two recording listeners with a MultiSurfaceTextureListener, fires each TextureView
 * callback at it and checks from the shared call log that every callback reaches the listeners in
 * the order they were added, and that a removed listener gets no later calls.
 */
package net.lanvarel.nanoStream.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Each TextureView callback reaches every listener, in the order they were added. */
public class MultiSurfaceTextureListenerTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * Each recorder logs its name and the callback, and reports false from
     * onSurfaceTextureDestroyed.
     */
    private TextureView.SurfaceTextureListener recorder(final String name) {
        return new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { calls.add(name + " available " + w + "x" + h); }
            public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { calls.add(name + " size " + w + "x" + h); }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { calls.add(name + " destroyed"); return false; }
            public void onSurfaceTextureUpdated(SurfaceTexture s) { calls.add(name + " updated"); }
        };
    }

    @Test
    public void fansEachCallbackOutToItsListeners() {
        MultiSurfaceTextureListener multi = new MultiSurfaceTextureListener();
        TextureView.SurfaceTextureListener b = recorder("b");
        multi.addListener(recorder("a"));
        multi.addListener(b);
        // Null surfaces are fine because the recorders never touch them.
        multi.onSurfaceTextureAvailable(null, 640, 480);
        multi.onSurfaceTextureSizeChanged(null, 320, 240);
        multi.onSurfaceTextureUpdated(null);
        multi.removeListener(b);
        // Only a remains and it returns false, yet the combined result is expected to be true.
        assertTrue(multi.onSurfaceTextureDestroyed(null));
        assertEquals(Arrays.asList("a available 640x480", "b available 640x480", "a size 320x240", "b size 320x240",
                "a updated", "b updated", "a destroyed"), calls);
    }
}

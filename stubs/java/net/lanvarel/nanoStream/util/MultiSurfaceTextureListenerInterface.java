// Stands in for the closed nanoStream SDK (interface MultiSurfaceTextureListenerInterface).
package net.lanvarel.nanoStream.util;

import android.view.TextureView;

public interface MultiSurfaceTextureListenerInterface {
    void addListener(TextureView.SurfaceTextureListener listener);

    void removeListener(TextureView.SurfaceTextureListener listener);
}

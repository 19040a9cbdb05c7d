/*
 * Fans out every TextureView surface callback to each registered listener in the order they were
 * added, letting several listeners share one TextureView. The list is a plain ArrayList: a
 * listener added twice is called twice, removeListener drops only its first occurrence, and adding
 * or removing from inside a callback while dispatch runs makes the iterator throw
 * ConcurrentModificationException.
 */
package net.lanvarel.nanoStream.util;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

public class MultiSurfaceTextureListener implements TextureView.SurfaceTextureListener, MultiSurfaceTextureListenerInterface {

  private List<TextureView.SurfaceTextureListener> listeners;

  public MultiSurfaceTextureListener() {
    listeners = new ArrayList<TextureView.SurfaceTextureListener>();
  }

  public void addListener(TextureView.SurfaceTextureListener listener) {
    if (listeners != null) {
      listeners.add(listener);
    }
  }

  public void removeListener(TextureView.SurfaceTextureListener listener) {
    if (listeners != null) {
      listeners.remove(listener);
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    for (TextureView.SurfaceTextureListener listener : listeners)
      listener.onSurfaceTextureAvailable(surface, width, height);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    for (TextureView.SurfaceTextureListener listener : listeners)
      listener.onSurfaceTextureDestroyed(surface);
    // Listener return values are ignored; returning true tells TextureView to release the
    // SurfaceTexture itself after this call.
    return true;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    for (TextureView.SurfaceTextureListener listener : listeners)
      listener.onSurfaceTextureSizeChanged(surface, width, height);
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    for (TextureView.SurfaceTextureListener listener : listeners)
      listener.onSurfaceTextureUpdated(surface);
  }
}

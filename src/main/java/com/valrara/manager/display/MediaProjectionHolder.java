package com.valrara.manager.display;

import android.content.Context;
import android.media.projection.MediaProjection;

/**
 * Holds the MediaProjection used to create virtual displays
 */
public final class MediaProjectionHolder {
  Context context;
  /**
   * Null until PendingState creates it after a grant. A later grant reuses an existing projection.
   */
  MediaProjection projection;

  /**
   * Create a holder whose MediaProjection is set later
   *
   * @param context context used to obtain the MediaProjectionManager
   */
  public MediaProjectionHolder(Context context) {
    this.context = context;
  }

}

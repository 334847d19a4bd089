package com.valrara.manager.display;

import android.media.Image;
import android.media.ImageReader;

import com.valrara.manager.NativeDriver;
import com.valrara.manager.logging.LogFacade;

/* Get image frames */
public final class FrameListener implements ImageReader.OnImageAvailableListener {
  private DisplayMode mode;

  private NativeDriver driver;
  // Not "final" - set to 0 when the display is released
  long encoder;

  /**
   * Set once the first frame has been checked and the mode sent, so setMode is called once per
   * listener.
   */
  private boolean modeSet = false;

  /* Last image that was sent - need to keep this image buffer valid while it is
   * rendering.
   */
  Image lastImage = null;


  public FrameListener(DisplayMode mode, NativeDriver driver, long encoder) {
    this.mode = mode;
    this.driver = driver;
    this.encoder = encoder;

  }

  /*! Send each new frame to the native driver
   */
  @Override
  public final void onImageAvailable(ImageReader imgRd) {

    // The outer try covers acquiring the image. The inner one handles failures that leave an
    // acquired image to close.
    try {
      long encoder = this.encoder;
      if (encoder == 0) {
        // The connection has been closed, but there are trailing events
        // from imageReader.setOnImageAvailableListener()
        // Just ignore them.
        return;
      }

      // lastImage plus this image make two, the reader's limit. That is why the previous image is
      // closed below before another acquire.
      Image i = imgRd.acquireNextImage();
      if (i == null) {
        LogFacade.error("DisplayLinkService-ImageListener", "onImageAvailable: acquireLatestImage() returned null Image");
        return;
      }
      try {
        Image.Plane plane = i.getPlanes()[0];
        if (!this.modeSet) { // first image, set the mode of the remi channel.
          int pixelStride = plane.getPixelStride();
          int rowStride = plane.getRowStride();
          LogFacade.info("DisplayLinkService-ImageListener", "setMode: image width = " + i.getWidth() + " height = " + i.getHeight() + " pixel stride = " + pixelStride + " row stride = " + rowStride);
          // AssertionError is an Error, not an Exception, so neither catch below handles it. It
          // leaves onImageAvailable with the image still acquired.
          if (!((imgRd.getMaxImages() == 2) && (i.getWidth() == this.mode.width) && (i.getHeight() == this.mode.height) && (pixelStride == 4))) {
            throw new AssertionError("setMode: bad image attributes");
          }
          // rowStride may be different to width - the former is in terms of
          // bytes, the latter in terms of pixels.
          this.driver.setMode(encoder, this.mode, rowStride, 1);

          this.modeSet = true;
        }

        // A negative code is logged, but the image is still kept or closed as below.
        int ret = this.driver.postFrame(encoder, plane.getBuffer());
        if (ret < 0)
          LogFacade.error("DisplayLinkService-ImageListener", "postFrame() returned error code " + ret);

        // For return codes 1 and -2 the image is closed at once; otherwise
        // it is kept open until the next frame replaces it.
        boolean closeNow = (ret == 1 || ret == -2);
        // Keeping at most one image open between frames leaves room for the next acquire.
        if (!closeNow) {
          // Ensure that last-sent Image instance is closed, keep this one.

          if (this.lastImage != null) {
            this.lastImage.close();
          }
          this.lastImage = i;
        } else {
          i.close();
        }
      } catch (Exception e) {
        LogFacade.error("DisplayLinkService-ImageListener", "onImageAvailable: Image method threw exception " + e);
        if (i != null) {
          // Image could be invalid - even calling Image.close() could
          // throw its own exception
          i.close();
        }
      }
    } catch (Exception e) {
      // Also catches an exception thrown by i.close() in the inner handler.
      LogFacade.error("DisplayLinkService-ImageListener", "onImageAvailable: acquireLatestImage() threw exception " + e);
    }
  }
}

/*
 * Stand-in for the device's PdfRenderer.Page (see ShadowPdfRenderer): page sizes in points from
 * the crop box, and render() drawing the page with desktop PDFBox into the caller's Bitmap.
 */
package velvovan.robolectric;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
  private ShadowPdfRenderer renderer;
  private int index;
  private int width;
  private int height;

  @Implementation
  protected void __constructor__(PdfRenderer pdfRenderer, int index) {
    this.renderer = Shadow.extract(pdfRenderer);
    this.index = index;
    PDPage page = renderer.document.getPage(index);
    PDRectangle box = page.getCropBox();
    boolean turned = page.getRotation() % 180 != 0;
    width = Math.round(turned ? box.getHeight() : box.getWidth());
    height = Math.round(turned ? box.getWidth() : box.getHeight());
  }

  @Implementation
  protected int getWidth() {
    return width;
  }

  @Implementation
  protected int getHeight() {
    return height;
  }

  /**
   * destClip and renderMode are ignored in this stub, so the whole bitmap is drawn; on a device
   * the drawing is clipped to destClip and an unsupported render mode throws.
   */
  @Implementation
  protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
      throws IOException {
    int bitmapWidth = destination.getWidth();
    int bitmapHeight = destination.getHeight();
    // A transparent image, so that only what the page draws is laid over the bitmap.
    BufferedImage image = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    // PDFBox clears the page area with the background colour first: keep that transparent.
    graphics.setBackground(new java.awt.Color(0, 0, 0, 0));
    if (transform != null) {
      float[] values = new float[9];
      transform.getValues(values);
      graphics.transform(new AffineTransform(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y],
          values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X],
          values[Matrix.MTRANS_Y]));
    } else {
      graphics.scale(bitmapWidth / (double) width, bitmapHeight / (double) height);
    }
    new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics);
    graphics.dispose();
    int[] pixels = new int[bitmapWidth * bitmapHeight];
    destination.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
    for (int i = 0; i < pixels.length; i++) {
      int drawn = image.getRGB(i % bitmapWidth, i / bitmapWidth);
      int alpha = drawn >>> 24;
      if (alpha == 255) {
        pixels[i] = drawn;
      } else if (alpha > 0) {
        pixels[i] = blend(drawn, pixels[i], alpha);
      }
    }
    destination.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
  }

  private static int blend(int top, int bottom, int alpha) {
    int rest = 255 - alpha;
    int bottomAlpha = Color.alpha(bottom);
    return Color.argb(Math.min(255, alpha + bottomAlpha * rest / 255),
        (Color.red(top) * alpha + Color.red(bottom) * rest) / 255,
        (Color.green(top) * alpha + Color.green(bottom) * rest) / 255,
        (Color.blue(top) * alpha + Color.blue(bottom) * rest) / 255);
  }

  /**
   * Does nothing in this stub, unlike the device, where the page is closed and a later render call
   * throws IllegalStateException.
   */
  @Implementation
  protected void close() {
  }

  @Implementation
  protected void finalize() {
  }
}

package velvovan.multiplepdfmerger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the device. Starts the manifest's launcher activity as the home
 * screen would, or, given -Dpdfs=a.pdf,b.pdf, with the VIEW intent that "open with" sends; grants
 * the storage permissions as the user answering the prompt would; saves a PNG of the window to
 * target/start.png and prints the texts on screen. The device is a phone: 360 x 640 dp at xxhdpi
 * (1080 x 1920 px). Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

  @Test public void start() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Intent intent = application.getPackageManager()
        .getLaunchIntentForPackage(application.getPackageName());
    String pdfs = System.getProperty("pdfs", "");
    if (!pdfs.isEmpty()) {
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setClass(application, SelectPdfActivity.class);
      ClipData clipData = null;
      for (String path : pdfs.split(",")) {
        Uri uri = Uri.fromFile(new File(path.trim()).getAbsoluteFile());
        if (clipData == null) {
          clipData = ClipData.newRawUri("pdfs", uri);
        } else {
          clipData.addItem(new ClipData.Item(uri));
        }
      }
      intent.setClipData(clipData);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    Activity activity = Robolectric.buildActivity(SelectPdfActivity.class, intent).setup().get();
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    View window = activity.getWindow().getDecorView();
    window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    window.layout(0, 0, 1080, 1920);
    Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    File png = new File("target/start.png");
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen saved to " + png.getAbsolutePath());
    printTexts(window);
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText()
          + (view.isEnabled() ? "" : " (disabled)"));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}

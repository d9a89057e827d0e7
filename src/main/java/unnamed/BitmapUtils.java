package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.valteno.android.common.application.WDTBaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    // Tints the layer with the given id when the drawable is a layer list; other drawables are
    // left as they are.
    public static void tintDrawable(Drawable drawable, int color, int layerId) {
        if (drawable instanceof LayerDrawable) {
            // mutate() keeps the tint from spreading to other drawables loaded from the same
            // resource.
            Drawable layer = ((LayerDrawable) drawable.mutate()).findDrawableByLayerId(layerId);
            if (layer != null) {
                layer.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    // Size of the image resource as decoded for this screen, without loading its pixels.
    public static PointF getResourceSize(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(WDTBaseApplication.getInstance().getResources(), resId, options);
        return new PointF(options.outWidth, options.outHeight);
    }

    public static PointF getDrawableSize(Drawable drawable) {
        // Drawables with no intrinsic size, such as plain colours, report -1 here.
        return new PointF(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    // A mutable copy of what the view shows, so callers can draw over it.
    public static Bitmap getViewBitmap(View view) {
        // The view must be laid out, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Draws the view where it sits on screen, relative to the screen position of the canvas.
    public static void drawViewOnCanvas(Canvas canvas, View view, int[] canvasScreenPos) {
        int[] viewPos = new int[2];
        view.getLocationOnScreen(viewPos);
        // save and restore keep the translation from affecting later drawing. A view at (100, 300)
        // on a canvas at (0, 50) is drawn at (100, 250).
        canvas.save();
        canvas.translate(viewPos[0] - canvasScreenPos[0], viewPos[1] - canvasScreenPos[1]);
        view.draw(canvas);
        canvas.restore();
    }

    // Returns null when no drawable has that name.
    public static BitmapDescriptor createDescriptorFromName(String name) {
        int resId = ResourceUtils.getDrawableId(name);
        // No resource has id 0, so 0 marks a missing name.
        return (resId != 0) ? BitmapDescriptorFactory.fromResource(resId) : null;
    }

    // Writes the bitmap as a PNG where other apps can read it and offers it to a share chooser.
    public static void shareBitmap(Activity activity, Bitmap bitmap, String subject, String body) {
        // The name is fixed, so each share overwrites the previous image.
        File file = new File(activity.getExternalCacheDir(), "share.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            BroadcastUtils.shareFile(activity, file, subject, body);
        } catch (IOException e) {
            Logger.error("Could not write the shared image: " + e.getMessage());
        }
    }
}

package imaging;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows local image files in image views. A picture is decoded at the smallest power-of-two
 * scale that still covers the view (or the screen, while the view has no size yet).
 */
public class ImageDisplayer {
    private static ImageDisplayer instance;

    public static synchronized ImageDisplayer getInstance() {
        if (instance == null) {
            instance = new ImageDisplayer();
        }
        return instance;
    }

    /** uri is "file://" followed by the file's path. */
    public void displayImage(String uri, ImageView view) {
        String path = uri.substring("file://".length());
        int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}

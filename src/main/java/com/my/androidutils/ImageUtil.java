package com.my.androidutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static bitmap helpers: crops, JPEG files and bytes, video thumbnails.
 */
public class ImageUtil {
    /** The largest centred circle of the bitmap, transparent outside. */
    public static Bitmap createCircleImage(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return target;
    }

    /**
     * The bitmap scaled to width x width with its top corners rounded by radius dp.
     */
    public static Bitmap createTopRoundRect(Context context, Bitmap source, int width, int radius) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, width, true);
        Bitmap target = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = CommonUtils.dp2px(context, radius);
        canvas.drawRoundRect(new RectF(0, 0, width, width), r, r, paint);
        // The bottom half is drawn square again, so only the top corners stay round.
        canvas.drawRect(0, width / 2f, width, width, paint);
        return target;
    }

    public static boolean saveBitmap(String path, Bitmap bitmap, int quality) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            boolean done = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            return done;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decodes the picture at path no larger than the screen and saves it as a JPEG in the cache
     * folder. Returns the copy's path.
     */
    public static String saveImgMatchScreen(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= CommonUtils.getScreenWidth(context)
                || options.outHeight / (sample * 2) >= CommonUtils.getScreenHeight(context)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        String target = new File(context.getCacheDir(), new File(path).getName() + ".jpg").getAbsolutePath();
        if (bitmap != null) {
            saveBitmap(target, bitmap, 80);
        }
        return target;
    }

    /** A frame of the video, or null where the platform gives none. */
    public static Bitmap getVideoThumbnail(String videoPath) {
        return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    public static void saveVideoThumbnail(String picPath, String videoPath) {
        Bitmap bitmap = getVideoThumbnail(videoPath);
        if (bitmap != null) {
            saveBitmap(picPath, bitmap, 80);
        }
    }

    public static byte[] bitmap2BytesJPG(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}

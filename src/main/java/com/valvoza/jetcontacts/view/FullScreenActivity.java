/*
 * Displays a local image file, given as the "path" extra, full screen in a zoomable
 * SubsamplingScaleImageView. The file is decoded on an RxJava io thread: its EXIF orientation is
 * read, the bitmap is downsampled against the screen size and rotated upright. The result is
 * delivered on the main thread to the view. A missing path closes the activity through the error
 * callback, and onDestroy disposes the subscription so no result arrives after the activity is
 * gone.
 */
package com.valvoza.jetcontacts.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.exifinterface.media.ExifInterface;

import com.valvoza.jetcontacts.R;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

public class FullScreenActivity extends Activity {

    private static final String PATH = "path";
    /**
     * Subscription created in onCreate and disposed in onDestroy.
     */
    private Disposable disposable;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen);

        // Reading and decoding happen inside create, so the whole body runs on Schedulers.io
        // rather than the main thread.
        disposable = Observable.create((ObservableEmitter<ImageSource> emitter) -> {
            Intent intent = getIntent();
            String imagePath = intent.getStringExtra(PATH);
            if (imagePath != null && !imagePath.isEmpty()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Rotation in degrees; it stays 0 when the tag is absent, normal or a
                // flip/transpose value, or when reading the EXIF data throws IOException.
                int orientation = 0;
                try {
                    ExifInterface exif = new ExifInterface(imagePath);
                    String ori = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    int orientationInt = ori != null ? Integer.parseInt(ori) : ExifInterface.ORIENTATION_NORMAL;
                    if(orientationInt == ExifInterface.ORIENTATION_ROTATE_90) {
                        orientation = 90;
                    } else if (orientationInt == ExifInterface.ORIENTATION_ROTATE_180) {
                        orientation = 180;
                    } else if (orientationInt == ExifInterface.ORIENTATION_ROTATE_270) {
                        orientation = 270;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Matrix bitmapMatrix = new Matrix();

                // A first, bounds-only pass fills outWidth and outHeight without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                int photoWidth = options.outWidth;
                int photoHeight = options.outHeight;
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                int screenW = metrics.widthPixels;
                int screenH = metrics.heightPixels;

                // Integer division gives whole downsampling factors, and taking the smaller one
                // keeps the decoded image at least as large as the screen on one side. For
                // example, 4000x3000 on 1080x1920 gives 3 and 1, so scale 1. A photo smaller than
                // the screen gives 0, which BitmapFactory treats as 1.
                int widthScale = photoWidth / screenW;
                int heightScale = photoHeight / screenH;
                int scale = Math.min(widthScale, heightScale);

                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                options.inPurgeable = true;

                Bitmap img = BitmapFactory.decodeFile(imagePath, options);
                if (img != null) {
                    // Rotates about the centre with filtering. After the real decode, outWidth and
                    // outHeight hold the sampled size, so the whole bitmap is copied through the
                    // matrix.
                    bitmapMatrix.setRotate(orientation, img.getWidth() / 2.0f, img.getHeight() / 2.0f);
                    img = Bitmap.createBitmap(img, 0, 0, options.outWidth, options.outHeight,
                            bitmapMatrix, true);
                    emitter.onNext(ImageSource.bitmap(img));
                    emitter.onComplete();
                }
            } else {
                // No path means nothing to show; the error handler finishes the activity.
                emitter.onError(new Throwable());
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(source -> {
                    SubsamplingScaleImageView imageView = findViewById(R.id.fullscreen_photo);
                    imageView.setImage(source);
                }, e -> finish());

    }

    @Override
    protected void onDestroy() {
        // Disposing before super stops the main-thread callback from reaching the views of a
        // destroyed activity.
        disposable.dispose();
        super.onDestroy();
    }
}

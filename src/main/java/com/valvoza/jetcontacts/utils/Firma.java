/*
 * A dialog that collects a finger-drawn signature and returns it as a bitmap. newInstance keeps
 * the target activity and request code. onCreateView builds a white vertical layout with the 300dp
 * drawing view above a row with cancel and ok buttons, and onStart then widens the window to the
 * full width. The inner view paints each finished stroke into its own bitmap, and ok passes that
 * bitmap and the request code to the activity before dismissing.
 */
package com.valvoza.jetcontacts.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.valvoza.jetcontacts.view.FormActivity;

/**
 * Signature pad. The signature is drawn with a finger on a white bitmap; confirming hands that
 * bitmap to FormActivity.aggFirma with the field's request code, cancelling just closes.
 */
public class Firma extends DialogFragment {

    private FormActivity activity;
    private Integer requestCode;
    private SignatureView signatureView;

    public static Firma newInstance(FormActivity activity, Integer requestCode) {
        Firma firma = new Firma();
        firma.activity = activity;
        firma.requestCode = requestCode;
        return firma;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, so the layout fills the whole dialog; theme 0 keeps the default dialog
        // theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        signatureView = new SignatureView(context);
        // Full width and a fixed 300dp height; the view's bitmap is later sized from this in
        // onSizeChanged.
        layout.addView(signatureView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 300)));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> dismiss());

        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> {
            // The bitmap handed over is the view's own instance with every stroke finished so far;
            // a stroke whose finger has not lifted is not in it yet.
            activity.aggFirma(signatureView.getBitmap(), requestCode);
            dismiss();
        });

        // Width 0 with weight 1 on both buttons splits the row evenly between them.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, once the dialog window exists, so the dialog spans the screen width
        // instead of wrapping its content.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Converts dp to pixels for the display's density, e.g. 300 at density 2.0 gives 600; the int
     * cast drops any fraction.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Each stroke is drawn as a Path while the finger moves, then painted onto the bitmap when the
     * finger lifts.
     */
    private static class SignatureView extends View {

        private final Paint paint;
        private final Path path = new Path();
        /**
         * Holds every finished stroke; null until the view first gets a non-zero size.
         */
        private Bitmap bitmap;
        private Canvas canvas;

        SignatureView(Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dp(context, 3));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Zero sizes are skipped because createBitmap rejects them; a new size replaces the
            // bitmap with a fresh white one, so earlier strokes are not carried over.
            if (w > 0 && h > 0) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (bitmap != null) {
                // Finished strokes first, then the current stroke on top, so the line follows the
                // finger before it is committed.
                c.drawBitmap(bitmap, 0, 0, null);
            }
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Starts a new contour at the touch point, so no line joins it to the previous
                    // stroke.
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    if (canvas != null) {
                        // Commits the stroke into the bitmap; without a bitmap the stroke is
                        // simply dropped by the reset below.
                        canvas.drawPath(path, paint);
                    }
                    path.reset();
                    break;
                default:
                    // Other actions are not consumed and cause no redraw.
                    return false;
            }
            invalidate();
            // Returning true, above all for ACTION_DOWN, keeps the gesture's later move and up
            // events coming to this view.
            return true;
        }

        Bitmap getBitmap() {
            return bitmap;
        }
    }
}

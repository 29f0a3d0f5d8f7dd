/*
 * Turns the frames of a GIF, read by GifDecoder or passed in already decoded, into an endlessly
 * looping AnimationDrawable. Each non-null frame becomes a BitmapDrawable scaled to the given
 * density and added with its own delay, and the first draw starts the animation.
 */
package miky.android.common.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import java.io.InputStream;

/**
 * 加载Gif图片显示
 * 
 *
 */
public class GifDrawable extends AnimationDrawable {

    GifDecoder mGifDecoder;
    int density = DisplayMetrics.DENSITY_DEFAULT;

    public GifDrawable(InputStream is, int density) {
        this.density = density;
        mGifDecoder = new GifDecoder();
        // The whole stream is read here, before any frames are taken.
        mGifDecoder.read(is);
        initGif();
    }

    public GifDrawable(GifDecoder gifDecoder, int density) {
        this.density = density;
        this.mGifDecoder = gifDecoder;
        initGif();
    }

    private void initGif() {
        addFrames();
        // The drawable is set to loop and left stopped, so playback begins from draw.
        setOneShot(false);
        setVisible(true, true);
        stop();
    }

    private void addFrames() {
        if (mGifDecoder == null) {
            return;
        }
        int len = mGifDecoder.getFrameCount();
        Bitmap bmp = null;
        int delay = 0;
        for (int i = 0; i < len; i++) {
            bmp = mGifDecoder.getFrame(i);
            delay = mGifDecoder.getDelay(i);
            if (bmp != null) {
                addFrame(bmp, delay);
            }
        }
    }

    public void addFrame(Bitmap frame, int duration) {
        // A null bitmap or a negative delay is skipped without error.
        if (frame == null || duration < 0) {
            return;
        }

        BitmapDrawable drawable = new BitmapDrawable(frame);
        drawable.setTargetDensity(density);
        // Bounds are reset for each frame added, so the last added frame's size sets the
        // drawable's bounds.
        setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        addFrame(drawable, duration);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // start is called on every draw, so the animation runs as soon as the drawable is first
        // shown.
        start();
    }

}

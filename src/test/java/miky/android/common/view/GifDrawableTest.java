/*
 * Builds a tiny animated GIF byte by byte, with its own LZW encoder, and checks what GifDrawable
 * and GifDecoder make of it. The checks cover frame count, looping, per-frame durations, disposal,
 * transparency, interlacing and local colour tables, plus how truncated or foreign streams are
 * handled. `bytes`, `shorts` and `frame` all append to the shared `mGif` buffer. JUnit builds a
 * new instance per test, so each test calls `animation()` once on an empty buffer.
 */
package miky.android.common.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifDrawableTest {

	/**
	 * Opaque ARGB colours that decoded pixels are compared against.
	 */
	static final int R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff, M = 0xffff00ff;

	private final ByteArrayOutputStream mGif = new ByteArrayOutputStream();

	private void bytes(int... values) {
		for (int v : values) {
			mGif.write(v);
		}
	}

	private void shorts(int... values) {
		for (int v : values) {
			// GIF stores 16-bit fields low byte first. For example, 300 is written as 44, 1.
			bytes(v & 0xff, v >> 8);
		}
	}

	/** Writes one image: control extension, descriptor, optional local table, LZW data. */
	private void frame(int disposal, int transIndex, int delay, int left, int top, int w, int h, boolean interlace,
			int[] localTable, int... pixels) {
		// Graphic control extension. The packed byte holds the disposal in bits 2–4 and the
		// transparency flag in bit 0, so disposal 2 with a transparent index gives 2<<2|1 = 9.
		bytes(0x21, 0xF9, 4, disposal << 2 | (transIndex >= 0 ? 1 : 0));
		// The delay is in hundredths of a second, which is why the test expects 10 → 100 ms.
		shorts(delay);
		// A negative transparent index is written as 0; the flag bit above already says none is
		// used. The block terminator and image separator follow.
		bytes(Math.max(transIndex, 0), 0, 0x2C);
		shorts(left, top, w, h);
		// 0x80 marks a local colour table and 0x40 interlacing. Size bits of 0 mean a table of 2
		// entries, which is what the one local table here holds.
		bytes((localTable != null ? 0x80 : 0) | (interlace ? 0x40 : 0));
		if (localTable != null) {
			for (int c : localTable) {
				bytes(c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff);
			}
		}
		// LZW minimum code size 2: clear code 4, end code 5, codes start 3 bits wide.
		bytes(2);
		byte[] data = lzw(2, pixels);
		// Image data goes out as sub-blocks of at most 255 bytes, each preceded by its length. The
		// zero byte below ends the sequence.
		for (int i = 0; i < data.length; i += 255) {
			int n = Math.min(255, data.length - i);
			mGif.write(n);
			mGif.write(data, i, n);
		}
		bytes(0);
	}

	/** Plain LZW with the GIF code-size rules, the decoder's table one code behind. */
	static byte[] lzw(int minCodeSize, int[] pixels) {
		// Pixel strings are kept as strings of chars, one char per colour index. `emit` packs
		// codes least-significant bit first into `bits`. The code width grows when `seen[0]`, the
		// decoder's next free code, reaches 1 << width. The first data code after a clear adds no
		// decoder entry, so `seen[1]` skips it. For example, with width 3, after the decoder's
		// table reaches 8 entries the next code is written in 4 bits. Width stops at 12.
		Map<String, Integer> table = new HashMap<String, Integer>();
		int clear = 1 << minCodeSize, next = clear + 2;
		int[] size = { minCodeSize + 1 }, seen = { next, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] bits = { 0, 0 };
		java.util.function.IntConsumer emit = code -> {
			bits[0] |= (long) code << bits[1];
			bits[1] += size[0];
			while (bits[1] >= 8) {
				out.write((int) bits[0] & 0xff);
				bits[0] >>= 8;
				bits[1] -= 8;
			}
			if (code != clear && seen[1]++ > 0 && ++seen[0] == 1 << size[0] && size[0] < 12) {
				size[0]++;
			}
		};
		emit.accept(clear);
		String w = "" + (char) pixels[0];
		for (int i = 1; i < pixels.length; i++) {
			String wc = w + (char) pixels[i];
			if (wc.length() == 1 || table.containsKey(wc)) {
				w = wc;
				continue;
			}
			// A single pixel's code is its own index; longer strings use the code assigned when
			// they entered the table.
			emit.accept(w.length() == 1 ? w.charAt(0) : table.get(w));
			table.put(wc, next++);
			w = "" + (char) pixels[i];
		}
		emit.accept(w.length() == 1 ? w.charAt(0) : table.get(w));
		// Writes the end code (clear + 1), then any leftover bits fill a final partial byte.
		emit.accept(clear + 1);
		if (bits[1] > 0) {
			out.write((int) bits[0]);
		}
		return out.toByteArray();
	}

	/** 4 x 4: red; a 2 x 2 with a transparent index; interlaced rows; a pixel from a local table. */
	private byte[] animation() {
		bytes('G', 'I', 'F', '8', '9', 'a');
		shorts(4, 4);
		bytes(0x81, 0, 0, 0xff, 0, 0, 0, 0xff, 0, 0, 0, 0xff, 0xff, 0xff, 0xff);
		// NETSCAPE2.0 application extension; the test expects the result not to be one-shot.
		bytes(0x21, 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0);
		// Frame 0: disposal 1 and all 16 pixels index 0, giving a red 4 x 4.
		frame(1, -1, 10, 0, 0, 4, 4, false, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		// Frame 1: disposal 2, transparent index 3, a 2 x 2 at (1,1). Pixel 1 lands at bitmap
		// index 5 and pixel 2 at index 10; the two index-3 pixels at 6 and 9 show through.
		frame(2, 3, 20, 1, 1, 2, 2, false, null, 1, 3, 3, 2);
		// rows 0, 2, 1, 3 in the stream: 0 red, 1 green, 2 blue, 3 red
		frame(3, -1, 30, 0, 0, 4, 4, true, null, 0, 0, 0, 0, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0);
		// Frame 3: 1 x 1 at the origin, its local table mapping index 1 to magenta, so bitmap
		// index 0 becomes M.
		frame(0, -1, 5, 0, 0, 1, 1, false, new int[] { 0, M }, 1);
		bytes(0x3B);
		return mGif.toByteArray();
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[16];
		// Reads the 4 x 4 row by row with stride 4, so pixel (x, y) is at index y * 4 + x.
		bitmap.getPixels(pixels, 0, 4, 0, 0, 4, 4);
		return pixels;
	}

	/**
	 * `overrides` is read as (index, colour) pairs laid over a uniform fill.
	 */
	private static int[] fill(int color, int... overrides) {
		int[] pixels = new int[16];
		Arrays.fill(pixels, color);
		for (int i = 0; i < overrides.length; i += 2) {
			pixels[overrides[i]] = overrides[i + 1];
		}
		return pixels;
	}

	private static Bitmap frameOf(GifDrawable gif, int i) {
		return ((BitmapDrawable) gif.getFrame(i)).getBitmap();
	}

	@Test
	public void everyGifFrameBecomesAFrameWithItsDelay() {
		byte[] data = animation();
		GifDrawable gif = new GifDrawable(new ByteArrayInputStream(data), 160);
		assertEquals(4, gif.getNumberOfFrames());
		assertFalse(gif.isOneShot());
		assertEquals(Arrays.asList(100, 200, 300, 50),
				Arrays.asList(gif.getDuration(0), gif.getDuration(1), gif.getDuration(2), gif.getDuration(3)));
		assertEquals(4, frameOf(gif, 0).getWidth());
		assertEquals(4, frameOf(gif, 0).getHeight());
		assertArrayEquals(fill(R), pixels(frameOf(gif, 0)));
		// (2,1) and (1,2) are transparent, so the red beneath shows
		assertArrayEquals(fill(R, 5, G, 10, B), pixels(frameOf(gif, 1)));
		// drawn over the cleared 2 x 2 of frame 1
		assertArrayEquals(fill(R, 4, G, 5, G, 6, G, 7, G, 8, B, 9, B, 10, B, 11, B), pixels(frameOf(gif, 2)));
		// frame 2 is undone: frame 1's cleared area shows through
		assertArrayEquals(fill(R, 0, M, 5, 0, 6, 0, 9, 0, 10, 0), pixels(frameOf(gif, 3)));

		// A drawable built from a decoder is expected to reuse the decoder's own frame bitmaps,
		// not copies.
		GifDecoder decoder = new GifDecoder();
		decoder.read(new ByteArrayInputStream(data));
		GifDrawable again = new GifDrawable(decoder, 160);
		assertEquals(4, again.getNumberOfFrames());
		assertSame(decoder.getFrame(3), frameOf(again, 3));
		assertEquals(50, again.getDuration(3));
	}

	@Test
	public void brokenStreamsKeepWhatWasDecoded() {
		GifDecoder decoder = new GifDecoder();
		// Bytes that are not a GIF are expected to give zero frames, not an exception.
		decoder.read(new ByteArrayInputStream("not a gif at all".getBytes()));
		assertEquals(0, decoder.getFrameCount());
		byte[] data = animation();
		decoder.read(new ByteArrayInputStream(Arrays.copyOf(data, data.length - 20)));
		// cut inside the last frame
		assertEquals(3, decoder.getFrameCount());
		// Asking for the delay of a frame that was never decoded gives -1.
		assertEquals(-1, decoder.getDelay(3));
	}
}

package miky.android.common.view;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF87a or GIF89a stream into full-size ARGB_8888 frames, each composed over the
 * previous one as its disposal method says, with its delay in ms. A stream that is not a GIF, or
 * breaks off, keeps the frames decoded before the fault.
 */
public class GifDecoder {

	private static final int MAX_CODES = 4096;
	private static final int[] INTERLACE_START = { 0, 4, 2, 1 };
	private static final int[] INTERLACE_STEP = { 8, 8, 4, 2 };

	private byte[] mData;
	private int mPos;

	private int mWidth;
	private int mHeight;
	private int[] mGlobalTable;

	// graphic control extension of the next image
	private int mDelay;
	private int mDisposal;
	private boolean mTransparency;
	private int mTransIndex;

	private int[] mCanvas;
	private ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
	private ArrayList<Integer> mDelays = new ArrayList<Integer>();

	public void read(InputStream is) {
		mFrames.clear();
		mDelays.clear();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			mData = out.toByteArray();
			mPos = 0;
			readContents();
		} catch (IOException e) {
		} catch (RuntimeException e) {
			// a broken stream keeps the frames read so far
		} finally {
			mData = null;
			mCanvas = null;
		}
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	public Bitmap getFrame(int index) {
		return index >= 0 && index < mFrames.size() ? mFrames.get(index) : null;
	}

	/**
	 * The frame's delay in ms, or -1 for no such frame.
	 */
	public int getDelay(int index) {
		return index >= 0 && index < mDelays.size() ? mDelays.get(index) : -1;
	}

	private void readContents() {
		String id = new String(mData, 0, 6);
		mPos = 6;
		if (!id.equals("GIF87a") && !id.equals("GIF89a")) {
			return;
		}
		mWidth = readShort();
		mHeight = readShort();
		int packed = readByte();
		readByte(); // background colour index: disposed areas are cleared to transparent
		readByte(); // pixel aspect ratio
		mGlobalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 0x07)) : null;
		mDisposal = 0;
		mTransparency = false;
		mDelay = 0;
		mCanvas = new int[mWidth * mHeight];
		while (true) {
			int code = readByte();
			if (code == 0x2C) {
				readImage();
			} else if (code == 0x21) {
				if (readByte() == 0xF9) {
					readGraphicControl();
				} else {
					skipBlocks();
				}
			} else {
				// 0x3B trailer, or anything unknown
				return;
			}
		}
	}

	private void readGraphicControl() {
		readByte(); // block size
		int packed = readByte();
		mDisposal = (packed & 0x1C) >> 2;
		mTransparency = (packed & 0x01) != 0;
		mDelay = readShort() * 10;
		mTransIndex = readByte();
		skipBlocks();
	}

	private void readImage() {
		int left = readShort();
		int top = readShort();
		int w = readShort();
		int h = readShort();
		int packed = readByte();
		boolean interlace = (packed & 0x40) != 0;
		int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 0x07)) : mGlobalTable;
		byte[] pixels = new byte[w * h];
		int count = decodeImageData(pixels);

		int[] before = mDisposal == 3 ? mCanvas.clone() : null;
		int pass = 0, row = 0;
		for (int i = 0; i < h; i++) {
			int line = i;
			if (interlace) {
				// four passes: every 8th row from 0, every 8th from 4, every 4th from 2, every 2nd from 1
				while (row >= h) {
					row = INTERLACE_START[++pass];
				}
				line = row;
				row += INTERLACE_STEP[pass];
			}
			int y = top + line;
			if (y >= mHeight) {
				continue;
			}
			for (int x = 0; x < w && left + x < mWidth; x++) {
				int k = i * w + x;
				if (k >= count) {
					break;
				}
				int index = pixels[k] & 0xff;
				if ((mTransparency && index == mTransIndex) || table == null || index >= table.length) {
					continue;
				}
				mCanvas[y * mWidth + left + x] = table[index];
			}
		}
		mFrames.add(Bitmap.createBitmap(mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888));
		mDelays.add(mDelay);

		// dispose before the next frame is drawn
		if (mDisposal == 2) {
			for (int y = top; y < top + h && y < mHeight; y++) {
				for (int x = left; x < left + w && x < mWidth; x++) {
					mCanvas[y * mWidth + x] = 0;
				}
			}
		} else if (mDisposal == 3) {
			mCanvas = before;
		}
		mDisposal = 0;
		mTransparency = false;
		mDelay = 0;
	}

	/**
	 * LZW-decodes the image's sub-blocks into colour indices; returns how many were decoded.
	 */
	private int decodeImageData(byte[] pixels) {
		int minCodeSize = readByte();
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int count = 0, bits = 0, datum = 0, prev = -1, first = 0;
		int blockLeft = 0;
		boolean done = false;
		while (true) {
			if (blockLeft == 0) {
				blockLeft = readByte();
				if (blockLeft == 0) {
					return count;
				}
			}
			datum |= readByte() << bits;
			bits += 8;
			blockLeft--;
			while (!done && bits >= codeSize) {
				int code = datum & ((1 << codeSize) - 1);
				datum >>= codeSize;
				bits -= codeSize;
				if (code == clear) {
					codeSize = minCodeSize + 1;
					next = clear + 2;
					prev = -1;
					continue;
				}
				if (code == end || code > next) {
					done = true;
					break;
				}
				int top = 0;
				int in = code;
				if (prev == -1) {
					first = suffix[code] & 0xff;
				} else {
					if (code == next) {
						stack[top++] = (byte) first;
						code = prev;
					}
					while (code >= clear) {
						stack[top++] = suffix[code];
						code = prefix[code];
					}
					first = suffix[code] & 0xff;
					if (next < MAX_CODES) {
						prefix[next] = (short) prev;
						suffix[next] = (byte) first;
						next++;
						if (next == (1 << codeSize) && codeSize < 12) {
							codeSize++;
						}
					}
				}
				stack[top++] = (byte) first;
				while (top > 0 && count < pixels.length) {
					pixels[count++] = stack[--top];
				}
				prev = in;
			}
			if (done) {
				// skip the rest of this sub-block and the ones after it
				mPos += blockLeft;
				skipBlocks();
				return count;
			}
		}
	}

	private int[] readColorTable(int size) {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			table[i] = 0xff000000 | readByte() << 16 | readByte() << 8 | readByte();
		}
		return table;
	}

	private void skipBlocks() {
		int size;
		while ((size = readByte()) > 0) {
			mPos += size;
		}
	}

	private int readByte() {
		return mData[mPos++] & 0xff;
	}

	private int readShort() {
		return readByte() | readByte() << 8;
	}
}

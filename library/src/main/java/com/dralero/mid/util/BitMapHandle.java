/*
 * Turns an Android Bitmap into printer raster data. createPrintBmp pads an RGB_565 copy to
 * multiples of 8. cutImage then scales wider images down to MAX_WIDTH, thresholds every pixel to
 * pure black or white and cuts the result into horizontal strips. Each strip is padded again and
 * encoded as 0x1d 0x2a, its width and height in 8-pixel units, then column-ordered dot bytes. One
 * array per strip is returned, top to bottom, and each strip is built in the static bout field,
 * which is replaced for every strip.
 */
package com.dralero.mid.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BitMapHandle {

	private static ByteArrayOutputStream bout;

	/**
	 * An image of at most UNIT pixels is kept whole; otherwise the strip height is chosen so each
	 * strip's dot data stays within UNIT bytes.
	 */
	private static int UNIT = 2000;

	/**
	 * Opaque white and black in ARGB. Only pixels equal to RGB_BLACK set a dot bit.
	 */
	private static int RGB_WHITE = 0xffffffff;
	private static int RGB_BLACK = 0xff000000;

	private static int MAX_WIDTH = 400;// 图像压缩的最大宽度

	public static ArrayList<byte[]> createPrintBmp(Bitmap srcImage) {
		Bitmap newsrcImage;
		newsrcImage = srcImage.copy(Bitmap.Config.RGB_565, true);
		newsrcImage = imAdd(newsrcImage);
		Bitmap[] bimages = cutImage(newsrcImage);
		ArrayList<byte[]> imageDatas = new ArrayList<byte[]>();
		for (int count = 0; count < bimages.length; count++) {
			bout = new ByteArrayOutputStream();
			int width = bimages[count].getWidth();
			int height = bimages[count].getHeight();
			// Both sizes are multiples of 8 after imAdd; the byte cast followed by & 0xff keeps
			// values up to 255 unchanged.
			byte x = (byte) (width / 8);
			byte y = (byte) (height / 8);

			bout.write(29);// 0x1d
			bout.write(42);// 0x2a
			bout.write(x & 0xff);
			bout.write(y & 0xff);
			// Dots are packed column by column: for each x, 8 vertically adjacent pixels make one
			// byte, with the top pixel in bit 7. A 16-pixel column where only rows 0 and 9 are
			// black gives 0x80, then 0x40.
			for (int i = 0; i < width; i++) {
				int w = 0;
				int c = 128; // w为0，c为128，二进制1000 0000
				for (int j = 0; j < height; j++) {
					int pxl = bimages[count].getPixel(i, j);
					if (pxl == RGB_BLACK) {
						w = w + c;
					}
					c = c >> 1; // 逻辑右移1位
					if (c == 0) {
						bout.write(w & 0xff);
						w = 0;
						c = 128;
					}
				}
			}
			imageDatas.add(bout.toByteArray());
			try {
				bout.flush();
				bout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageDatas;
	}

	private static Bitmap[] cutImage(Bitmap bimage) {
		Bitmap tmp;
		bimage = convertImage(bimage);
		int comWidth = bimage.getWidth();
		int comHeight = bimage.getHeight();

		if (comWidth * comHeight <= UNIT) {
			return new Bitmap[] { bimage };
		}
		// 计算每份的高度
		int piece = UNIT / comWidth * 8;
		System.out.println("piece" + piece + "height" + comHeight);
		// Integer division runs first: for width 400, piece is 2000 / 400 * 8 = 40 rows, or 2000
		// dot bytes per strip. A height of 100 then gives strips of 40, 40 and 20 rows, and imAdd
		// pads the last one to 24.
		int[] height = null;
		if (comHeight % piece == 0) {
			height = new int[comHeight / piece];
		} else {
			height = new int[comHeight / piece + 1];
		}

		int len = height.length;
		for (int i = 0; i < len; i++) {
			if (i != len - 1) {
				height[i] = piece;
			} else {
				height[i] = comHeight % piece == 0 ? piece : comHeight % piece;
			}
		}

		Bitmap[] images = new Bitmap[height.length];
		int cutHeight = 0;

		len = height.length;
		for (int i = 0; i < len; i++) {
			tmp = Bitmap.createBitmap(bimage, 0, cutHeight, comWidth, height[i]);
			System.out.println("height[+" + i + "]:" + height[i]);
			tmp = imAdd(tmp);
			images[i] = tmp;
			cutHeight += height[i];
		}

		return images;
	}

	private static Bitmap convertImage(Bitmap bimage) {
		bimage = zoomImage(bimage);
		int lenx = bimage.getWidth();
		int pxl;
		int b;
		for (int i = 0; i < lenx; i++) {
			int leny = bimage.getHeight();
			for (int j = 0; j < leny; j++) {
				pxl = bimage.getPixel(i, j);
				// Only the lowest byte of the ARGB value, the blue channel, decides the result.
				b = pxl & 0xff;

				if (b >= 128) {
					bimage.setPixel(i, j, RGB_WHITE);
					// 0xffffffff 11111111 11111111 11111111 11111111
				} else {
					bimage.setPixel(i, j, RGB_BLACK);
					// 0xff000000 11111111 00000000 00000000 00000000
				}
			}
		}
		return bimage;
	}

	// 宽度超过MAX_WIDTH时按比例缩放到MAX_WIDTH
	private static Bitmap zoomImage(Bitmap src) {
		// A width of exactly MAX_WIDTH still passes through createBitmap at scale 1. Wider images
		// scale both axes by one factor, so 800x300 becomes 400x150.
		int width = src.getWidth();
		int height = src.getHeight();

		float s = 1.0f;
		if (width < MAX_WIDTH) {
			return src;
		}
		if (width > MAX_WIDTH) {
			s = (float) MAX_WIDTH / width;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(s, s);
		// 缩放bitmap
		return Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
	}

	// 高宽不为8的倍数时，扩充空白
	private static Bitmap imAdd(Bitmap srcImage) {
		int width = srcImage.getWidth();
		int height = srcImage.getHeight();

		if (width % 8 == 0 && height % 8 == 0) {
			return srcImage;
		}

		int newWidth = 0;
		int newHeight = 0;
		if (width % 8 != 0) {
			// Rounds up to the next multiple of 8, so 13 becomes 16. Added pixels are RGB_WHITE,
			// which prints no dot.
			newWidth = 8 - width % 8 + width;
		} else {
			newWidth = width;
		}

		if (height % 8 != 0) {
			newHeight = 8 - height % 8 + height;
		} else {
			newHeight = height;
		}

		// Old pixels keep their (i, j) position, so padding lands only on the right and bottom
		// edges; a 10x20 image becomes 16x24.
		Bitmap newImage = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
		// 图片rgb赋值
		int lenx = newWidth;
		int leny;
		int pxl;
		for (int i = 0; i < lenx; i++) {
			leny = newHeight;
			for (int j = 0; j < leny; j++) {
				if (i < width && j < height) {
					pxl = srcImage.getPixel(i, j);
					newImage.setPixel(i, j, pxl);
				} else {
					newImage.setPixel(i, j, RGB_WHITE);
				}
			}
		}
		return newImage;
	}

	/**
	 * Writes bmp as a full-quality PNG named after count in a fixed directory, replacing an
	 * existing file and creating the directory when it is absent. Failures are printed, not
	 * rethrown.
	 */
	private static void saveImg(Bitmap bmp, int count) {

		File file = new File("/sdcard/testbmp");
		File imgFile = new File("/sdcard/testbmp/" + count + ".png");
		if (imgFile.exists()) {
			imgFile.delete();
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		try {
			FileOutputStream fos = new FileOutputStream(file.getPath() + "/" + count + ".png");

			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

			fos.close();
			System.out.println("saveBmp is here");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

/*
 * Builds small JPEG thumbnails and down-sampled bitmaps for images, videos and documents.
 * getThumbnail asks MimeTypes for a document type code: document files get a fixed type icon from
 * getDocumentIcon, while other files go through createThumbnail, which decodes images at a reduced
 * sample size and rotates them by their EXIF orientation, or grabs a frame from videos. The result
 * is cropped to the requested size and compressed as JPEG at quality 40. decodeSampledBitmap and
 * decodeScreenSizedBitmap are separate decoders that pick a power-of-two sample size from the
 * image's bounds.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.resources.Resources2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaThumbnails {

    /**
     * Lazily filled cache of the raw pixel bytes of the broken-thumbnail drawable, shared by all
     * callers once built.
     */
    private static byte[] brokenThumbnailBytes = null;

	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: a 4000x3000 image with a 200x200 request gives halves of 2000 and 1500; the
		// loop raises inSampleSize to 2, 4, then 8, and stops because 1500/8 = 187 is not above
		// 200, so the decode comes out at 500x375, still at least the requested size in both
		// dimensions.
		if (height / 2 > reqHeight || width / 2 > reqWidth) {
			// Keep doubling inSampleSize while both halved dimensions stay
			// larger than the requested height and width.
			while ((height / 2) / inSampleSize > reqHeight
					&& (width / 2) / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static int getExifRotation(File file) {
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			// The orientation is compared as text against the three rotation constants; flipped or
			// transposed orientations and a missing tag all give 0 degrees.
			String rotation = String.valueOf(exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

			int rotationInDegrees = 0;
			if (rotation.equalsIgnoreCase(""
					+ ExifInterface.ORIENTATION_ROTATE_90)) {
				rotationInDegrees = 90;
			} else if (rotation.equalsIgnoreCase(""
					+ ExifInterface.ORIENTATION_ROTATE_180)) {
				rotationInDegrees = 180;
			} else if (rotation.equalsIgnoreCase(""
					+ ExifInterface.ORIENTATION_ROTATE_270)) {
				rotationInDegrees = 270;
			}
			return rotationInDegrees;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when the file or its metadata cannot be read, so such files are treated as
		// unrotated.
		return 0;
	}

	public static Bitmap getDocumentIcon(Context context, int docTypeCode) {
		Bitmap typeIcon = null;
		// Codes come from MimeTypes.mimeToDocumentTypeCode; rtf (8) shares the word icon, and any
		// code outside 1 to 11 returns null.
		switch (docTypeCode) {
		case 1:
		case 2:
			typeIcon = BitmapFactory.decodeResource(context.getResources(),
					Resources2.Drawables.htmlicon);
			break;
		case 3:
			typeIcon = BitmapFactory.decodeResource(context.getResources(),
					Resources2.Drawables.txticon);
			break;
		case 4:
		case 5:
			typeIcon = BitmapFactory.decodeResource(context.getResources(),
					Resources2.Drawables.xlicon);
			break;
		case 6:
		case 7:
		case 8:
			typeIcon = BitmapFactory.decodeResource(context.getResources(),
					Resources2.Drawables.wordicon);
			break;
		case 9:
			typeIcon = BitmapFactory.decodeResource(context.getResources(),
					Resources2.Drawables.pdficon);
			break;
		case 10:
		case 11:
			typeIcon = BitmapFactory.decodeResource(context.getResources(),
					Resources2.Drawables.ppticon);
			break;
		}
		return typeIcon;
	}

	public static Bitmap decodeSampledBitmap(String fileName, int reqWidth,
			int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions of the
		// bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and normally no
		// bitmap is returned.
		Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		Boolean scaleByHeight = Math.abs(options.outHeight - reqHeight) >= Math.abs(options.outWidth - reqWidth);
		// Only images of at least 2 MiB at 4 bytes per pixel, that is 524,288 pixels, are
		// sub-sampled; smaller ones decode at full size.
		if (options.outHeight * options.outWidth * 4 >= 2 * 1024 * 1024) {
			double sampleSize = scaleByHeight
					? options.outHeight / reqHeight
					: options.outWidth / reqWidth;
			// Rounds the ratio down to a power of two: a 4000x3000 image for 1000x1000 scales by
			// height (difference 3000 against 2000), ratio 4, giving inSampleSize 4; a ratio of 5
			// would also give 4.
			options.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d)));
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(fileName, options);
	}

	private static Bitmap createThumbnail(String filePath, int width,
			int height, boolean createFullsizeThumb) {
		Bitmap bitmap = null;
		MimeTypes mimeTypes = new MimeTypes();
		// Setting createFullsizeThumb treats any file as an image, even one whose extension is
		// unknown.
		if (createFullsizeThumb || mimeTypes.isImageExtension(filePath)) // create a lower quality
											// image using inSampleSize
			{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			// The bounds-only pass above supplies the dimensions calculateInSampleSize needs.
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = false;

			bitmap = BitmapFactory.decodeFile(filePath, options);

			// now for the exif data extractor
			int rotation = getExifRotation(new File(filePath));

			if (rotation > 0 && bitmap != null) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				// Drawing through the rotation matrix swaps width and height for 90 and 270
				// degrees.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}
		} else if (mimeTypes.isVideoExtension(filePath)) {
			// Files that are not forced and have neither an image nor a video extension yield
			// null.
			bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
					MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		}
		return bitmap;
	}

	/**
	 * Decodes an image scaled down towards the screen size.
	 * 
	 * @param filePath
	 * @param context
	 * @return - Bitmap object
	 */
	public static Bitmap decodeScreenSizedBitmap(String filePath,
			Context context) {
		// First decode with inJustDecodeBounds=true to check dimensions of the
		// bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		Boolean scaleByHeight = Math.abs(options.outHeight - screenHeight) >= Math.abs(options.outWidth - screenWidth);

		// The threshold here is 16 KiB at 2 bytes per pixel, that is 8192 pixels, so nearly every
		// photo is sampled toward the screen size.
		if (options.outHeight * options.outWidth * 2 >= 16 * 1024) {
			double sampleSize = scaleByHeight
					? options.outHeight / screenHeight
					: options.outWidth / screenWidth;
			options.inSampleSize = (int) Math.pow(
					2d,
					Math.floor(Math.log(sampleSize) / Math.log(2d)));
		}
		options.inJustDecodeBounds = false;
		// Gives the decoder a 512-byte scratch buffer.
		options.inTempStorage = new byte[512];
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	public static byte[] getBrokenThumbnailBytes(Context context) {
		if (brokenThumbnailBytes == null) {
			Bitmap brokenThumb = BitmapFactory.decodeResource(
					context.getResources(),
					Resources2.Drawables.broken_thumbnail);
			// Stores uncompressed pixels sized by getByteCount, not an encoded image like the
			// arrays getThumbnail returns.
			ByteBuffer buffer = ByteBuffer.allocate(brokenThumb.getByteCount());
			brokenThumb.copyPixelsToBuffer(buffer);
			brokenThumbnailBytes = buffer.array();
		}
		return brokenThumbnailBytes;
	}

	public static byte[] getThumbnail(Context context, String filePath,
			int width, int height) {
		// Picks the decode path by extension alone.
		return getThumbnail(context, filePath, width, height, false);
	}

	// createFullsizeThumb forces the file to be decoded as an image
	public static byte[] getThumbnail(Context context, String filePath,
			int width, int height, boolean createFullsizeThumb) {

		MimeTypes mimeTypes = new MimeTypes();

		int thumbType = mimeTypes.getDocumentTypeCode(filePath);

		byte[] thumbnail = null;

		// Both -1 (unknown extension) and 0 (known but not a document) take the media path; with
		// an unknown extension createThumbnail decodes only when createFullsizeThumb is set.
		if (thumbType != -1 && thumbType != 0) {
			Bitmap typeIcon = MediaThumbnails.getDocumentIcon(context,
					thumbType);
			if (typeIcon != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				typeIcon.compress(Bitmap.CompressFormat.JPEG, 40, baos);
				thumbnail = baos.toByteArray();
				try {
					baos.close();
				} catch (IOException e) {
					LogRouter.error("MediaUtils", "Error while closing stream");
				}
				typeIcon.recycle();
			}
		} else {
			Bitmap source = createThumbnail(filePath, width, height,
					createFullsizeThumb);

			if (source != null) {
				// extractThumbnail scales and center-crops the decoded bitmap to exactly width by
				// height.
				Bitmap bitmap = ThumbnailUtils.extractThumbnail(source, width,
						height);

				if (bitmap != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
					thumbnail = baos.toByteArray();
					try {
						baos.close();
					} catch (IOException e) {
						LogRouter.error("MediaUtils",
								"Error while closing stream");
					}
					bitmap.recycle();
				}
			}
		}

		// Null when no icon, image or video frame could be produced.
		return thumbnail;
	}



}

/*
 * Maps file extensions to MIME types through a fixed static table and classifies file names and
 * MIME strings as image, video or document. For file names, the extension is the text after the
 * last dot, lower-cased with the US locale, or the whole lower-cased name when there is no dot.
 * Documents get numeric type codes from mimeToDocumentTypeCode, with -1 for an unknown type and 0
 * for a known non-document; MediaThumbnails uses these codes to pick icons, and
 * getDocumentExtension maps some of them back to extensions.
 */
package com.zenrivio.utils;

import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MimeTypes {
    /**
     * Keys are lower-case extensions without the dot; the lookups below lower-case the name first
     * so mixed-case names match.
     */
    private static HashMap<String, String> mimeByExtension = new HashMap<String, String>();

    static {
	    mimeByExtension.put("gif", "image/gif");
	    mimeByExtension.put("bmp", "image/bmp");
	    mimeByExtension.put("jpeg", "image/jpeg");
	    mimeByExtension.put("jpg", "image/jpeg");
	    mimeByExtension.put("tif", "image/tiff");
	    mimeByExtension.put("png", "image/png");

	    mimeByExtension.put("flv", "video/x-flv");
	    mimeByExtension.put("mp4", "video/mp4");
	    mimeByExtension.put("m3u8", "application/x-mpegURL");
	    mimeByExtension.put("ts", "video/MP2T");
	    mimeByExtension.put("3gp", "video/3gpp");
	    mimeByExtension.put("mov", "video/quicktime");
	    mimeByExtension.put("avi", "video/x-msvideo");
	    mimeByExtension.put("wmv", "video/x-ms-wmv");

	    mimeByExtension.put("pdf", "application/pdf");
	    mimeByExtension.put("rtf", "application/rtf");
	    mimeByExtension.put("doc", "application/doc");
	    mimeByExtension.put("docx", "application/docx");
	    mimeByExtension.put("ppt", "application/ppt");
	    mimeByExtension.put("pptx", "application/pptx");
	    mimeByExtension.put("xls", "application/xls");
	    mimeByExtension.put("xlsx", "application/xlsx");
	    mimeByExtension.put("txt", "text/plain");
	    mimeByExtension.put("htm", "text/html");
	    mimeByExtension.put("html", "text/html");

    }

    public static String getMimeType(String fileName) {
	    String mimeType;

	    try {
		    if (fileName == null) {
			    mimeType = "";
		    } else {
			    // Without a dot, lastIndexOf gives -1 and the whole name is used: "README" becomes
			    // "readme", which has no entry, so the result is "".
			    fileName = fileName.substring(fileName.lastIndexOf(".") + 1)
					    .toLowerCase(Locale.US);
			    mimeType = mimeByExtension.get(fileName);

			    if (mimeType == null) {
				    mimeType = "";
			    }
		    }
	    } catch (Exception ex) {
		    // Every path assigns a non-null value, so callers get "" rather than null for unknown
		    // or failing input.
		    mimeType = "";
	    }

	    return mimeType;
    }

	/**
	 * Returns a new list on each call, holding the MIME types that mimeToDocumentTypeCode maps to
	 * codes above 0, except text/htm.
	 */
	public static List<String> getDocumentMimeTypes() {
		List <String> imageMimeTypes = new ArrayList<String>();
		imageMimeTypes.add("application/pdf"); //code == 9
		imageMimeTypes.add("application/rtf"); //code == 8
		imageMimeTypes.add("application/doc"); //code == 7
		imageMimeTypes.add("application/docx"); //code == 6
		imageMimeTypes.add("application/ppt"); //code == 10
		imageMimeTypes.add("application/pptx"); //code == 11
		imageMimeTypes.add("application/xls"); //code == 5
		imageMimeTypes.add("application/xlsx"); //code == 4
		imageMimeTypes.add("text/plain"); //code == 3
		imageMimeTypes.add("text/html"); //code == 1
		imageMimeTypes.add("text/html"); //code == 1
		return imageMimeTypes;
	}


    public static boolean isImageFile(File file) {
        boolean isImage = false;
        
        if (file != null && file.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                // BitmapFactory reports -1 dimensions when the bytes cannot be decoded, so this
                // tests the content rather than the name.
                isImage = (options.outWidth != -1 && options.outHeight != -1);
            }
            catch (Exception e) {
                ExceptionLogger.logException("isImageMime", e);
            }
        }
        
        return isImage;
    }
    

    public static int getDocumentTypeCode(String fileName) {
        int code;

        // A null name yields 0, not -1.
        if (fileName == null)
            code = 0;
        else {
            fileName = fileName.substring(fileName.lastIndexOf(".") + 1)
                    .toLowerCase(Locale.US);

            String mimeType = mimeByExtension.get(fileName);
            // An extension missing from the table passes null and yields -1; "htm" maps to
            // text/html and so yields 1, not 2.
            code = MimeTypes.mimeToDocumentTypeCode(mimeType);
        }

        return code;
    }

	// -1 for an unknown extension, 0 for a type that is not a document
	public static int mimeToDocumentTypeCode(String mimeType) {
		// Comparisons ignore case, so "TEXT/HTML" also gives 1.
		if (mimeType == null) {
			return -1;
		} else {
			if (mimeType.equalsIgnoreCase("text/html")) {
				return 1;
			} else if (mimeType.equalsIgnoreCase("text/htm")) {
				return 2;
			} else if (mimeType.equalsIgnoreCase("text/plain")) {
				return 3;
			} else if (mimeType.equalsIgnoreCase("application/xlsx")) {
				return 4;
			} else if (mimeType.equalsIgnoreCase("application/xls")) {
				return 5;
			} else if (mimeType.equalsIgnoreCase("application/docx")) {
				return 6;
			} else if (mimeType.equalsIgnoreCase("application/doc")) {
				return 7;
			} else if (mimeType.equalsIgnoreCase("application/rtf")) {
				return 8;
			} else if (mimeType.equalsIgnoreCase("application/pdf")) {
				return 9;
			} else if (mimeType.equalsIgnoreCase("application/ppt")) {
				return 10;
			} else if (mimeType.equalsIgnoreCase("application/pptx")) {
				return 11;
			} else {
				return 0;
			}
		}
	}

	public static boolean isImageExtension(String fileName) {
		boolean isImageMime = false;

		if (fileName == null) {
			isImageMime = false;
		} else if (fileName != null) {
			fileName = fileName.substring(fileName.lastIndexOf(".") + 1)
					.toLowerCase(Locale.US);

			String mimeType = mimeByExtension.get(fileName);

			// gif, bmp, jpeg, jpg, tif and png qualify, since their table values contain "image/".
			isImageMime = mimeType != null && mimeType.contains("image/");
		}

		return isImageMime;
	}

	public static boolean isVideoExtension(String fileName) {
		boolean isVideoMime = false;

		if (fileName == null) {
			isVideoMime = false;
		} else if (fileName != null) {
			fileName = fileName.substring(fileName.lastIndexOf(".") + 1)
					.toLowerCase(Locale.US);

			String mimeType = mimeByExtension.get(fileName);

			// m3u8 counts as video through its application/x-mpegURL type.
			isVideoMime = (mimeType != null) && 
					(mimeType.contains("video/") || mimeType.equals("application/x-mpegURL"));
		}

		return isVideoMime;
	}
	
    public static boolean isVideoMime(String mimeType) {
        boolean isVideoMime = false;

        if (mimeType != null) {
            // Unlike isVideoExtension, this takes a MIME string, and the match is case-sensitive:
            // "VIDEO/MP4" gives false.
            isVideoMime = (mimeType.contains("video/") || mimeType.equals("application/x-mpegURL"));
        }

        return isVideoMime;
    }
    
    public static boolean isImageMime(String mimeType) {
        boolean isImageMime = false;

        if (mimeType != null) {
            isImageMime = mimeType.contains("image/");
        }

        return isImageMime;
    }

    public static int getMediaType(String fileName) {
        int mediaType = 0;
        String mimeType = null;
        
        // getMimeType returns "" for unknown names, which matches no branch and leaves 0; images
        // give 1 and videos 3.
        mimeType = getMimeType(fileName);
        
        if (mimeType != null) {
            if (mimeType.contains("image")) {
                mediaType = 1;
            }
            else if (mimeType.contains("video")) {
                mediaType = 3;
            }
            else if (mimeType.contains("audio")) {
                mediaType = 2;
            }
        }
        return mediaType;
    }

	public static String getMimeTypeFromUrl(String url) {
		String mimeType = "";
		try {
			// A null url, or one without a dot, throws inside the try and leaves ""; when the
			// platform knows no type for the extension, getMimeTypeFromExtension returns null,
			// which is passed back.
			String extension = MimeTypeMap.getFileExtensionFromUrl(url.substring(url.lastIndexOf(".")))
					.toLowerCase();
			mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);
		} catch (Exception e) {
		}
		return mimeType;
	}

    public static boolean isSupportedFile (String filepath) {
        // Document codes above 0 cover html, plain text, office formats, rtf and pdf; "clip.MOV"
        // is supported through its video extension.
        boolean isSupported = (isImageExtension(filepath) || getDocumentTypeCode(filepath) > 0 || isVideoExtension(filepath));
        return isSupported;
    }

	public static String getDocumentExtension(String mimeType) {
		String extension = null;
		if (mimeType != null) {
			// Only pdf and the office formats map back; html, plain text, rtf and unknown types
			// leave null.
			switch (MimeTypes.mimeToDocumentTypeCode(mimeType)) {
				case 9:
					extension = "pdf";
					break;

				case 7:
					extension = "doc";
					break;

				case 6:
					extension = "docx";
					break;

				case 10:
					extension = "ppt";
					break;

				case 11:
					extension = "pptx";
					break;

				case 5:
					extension = "xls";
					break;

				case 4:
					extension = "xlsx";
					break;
			}
		}
		return extension;
	}
}

/*
 * Builds paths for a PCM folder placed next to the public DCIM folder, with Gallery and Document
 * subfolders; the DCIM path is read once, when the object is created.
 */
package com.zenrivio.storage;

import android.os.Environment;

import java.io.File;

public class CameraFolderPaths {

    private String rootFolderName = "PCM";
    private String galleryFolderName = "Gallery";
    private String documentFolderName = "Document";
    private String dcimPath;



    public CameraFolderPaths(){

        dcimPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath();
    }

    public String getGalleryPath(){
        return getRootPath() + galleryFolderName;
    }

    public String getDocumentPath(){
        return getRootPath() + documentFolderName;
    }

    // Sibling folder of DCIM
    public String getRootPath(){
        // Example: /storage/emulated/0/DCIM gives /storage/emulated/0/PCM/, so getGalleryPath
        // returns /storage/emulated/0/PCM/Gallery.
        return  dcimPath.substring(0,dcimPath.lastIndexOf("/"))
                + File.separator + rootFolderName + File.separator;
    }
}

package com.zenrivio.core;

import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.utils.ExceptionLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCopier {
    private static String TAG = FileCopier.class.getSimpleName();
    /**
     * The target is the document or gallery folder. A name like "img.jpg?x=1" is cut to "img.jpg".
     * An existing destination is left as it is and nothing is copied.
     */
    public void copyToStorage(String srcPath,boolean isdocument,String fileName){

        String storePath;

        if(isdocument)
            storePath = new CameraFolderPaths().getDocumentPath();
        else
            storePath = new CameraFolderPaths().getGalleryPath();
        // Create the storage directory if it does not exist :
        File cameraGalleryPictures = new File(storePath);
        if (!cameraGalleryPictures.exists()) {
            cameraGalleryPictures.mkdirs();
        }
        if(fileName.contains("?"))
            fileName = fileName.substring(0, fileName.indexOf("?"));
        File destination = new File(storePath + File.separator + fileName);
        if(!destination.exists()){
            FileOutputStream destinationStream;
            try {
                destination.createNewFile();
                InputStream sourceStream = new FileInputStream(srcPath);
                destinationStream = new FileOutputStream(destination);
                int read;
                // read returns -1 at end of stream, so the loop ends there.
                byte[] buffer = new byte[1*1024*1024];  // 1 MB buffer
                while ((read = sourceStream.read(buffer)) > 0) {
                    destinationStream.write(buffer, 0, read);
                }
                sourceStream.close();
                destinationStream.close();
            } catch (IOException e) {
                ExceptionLogger.logException(TAG,e);
            }
        }
    }

}

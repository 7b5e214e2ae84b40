/*
 * Extracts a zip file bundled in the app's assets into a folder, entry by entry in archive order.
 * Before writing, each file entry's target path goes through ensureZipPathSafety, and a failed
 * check ends the whole extraction at that entry. With overWrite false, entries whose target
 * already exists are skipped.
 */
package com.dradetor.mobile.library.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipAssets
{
    public static void unZip(Context context, String zipFile, String location, boolean overWrite) throws IOException
    {
        //create target location folder if not exist
        File f = new File(location);
        if(!f.exists()) {
            f.mkdirs();
        }

        InputStream is;
        ZipInputStream zis;
        is = context.getAssets().open(zipFile);
        zis = new ZipInputStream(is);

        ZipEntry ze = zis.getNextEntry();
        // One 1 MiB buffer is reused for every entry.
        byte[] buffer = new byte[1024 * 1024];
        int count;

        while (ze != null)
        {
            // zapis do souboru
            File file;

            // Need to create directories if not exists, or it will generate an Exception...
            if (ze.isDirectory()) {
                file = new File(location + File.separator + ze.getName());
                if (overWrite || !file.exists()) {
                    // mkdir creates only the last folder level.
                    file.mkdir();
                }
            }
            else{
                file = new File(location + File.separator + ze.getName());

                // prevent ZiP Path Traversal Vulnerability
                try {
                    ensureZipPathSafety(file, location);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Entries written before this point stay on disk.
                    return;
                }

                if (overWrite || !file.exists()) {
                    // A failure to create or write one file is ignored and the loop moves on to
                    // the next entry.
                    try {
                        file.createNewFile();
                        // zis.read returns only the current entry's data and stops at its end, so
                        // this writes exactly one entry; a skipped entry's data is passed over by
                        // getNextEntry.
                        try (FileOutputStream fout = new FileOutputStream(file)) {

                            // cteni zipu a zapis
                            while ((count = zis.read(buffer)) > 0) {
                                fout.write(buffer, 0, count);
                            }
                        }
                    } catch (IOException ex) {
                    }
                }
            }
            ze = zis.getNextEntry();
        }

        zis.close();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. With location "/data/out",
     * an entry "../a.txt" resolves to "/data/a.txt", which does not start with "/data/out", so an
     * Exception is thrown.
     */
    public static void ensureZipPathSafety(File outputFile, String destinationDirectory) throws Exception {
        File destinationDir = new File(destinationDirectory);
        String destinationDirPath = destinationDir.getCanonicalPath();
        String outputFilePath = outputFile.getCanonicalPath();
        if (!outputFilePath.startsWith(destinationDirPath)) {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", outputFilePath));
        }
    }
}

/*
 * Extracts every entry of a zip archive into a destination directory, creating folders for
 * directory entries and each file's parent folders, then copying each file entry's bytes through
 * one 4 KB buffer reused across entries.
 */
package com.ralmezo.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
    // 解压zip文件中的所有文件和文件夹到指定目录
    public static void UnZipFolder(String zipFile, String destDir) throws Exception
    {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try
        {
            byte buf[] = new byte[4096];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null)
            {
                File outFile = new File(destDir, entry.getName());
                if (entry.isDirectory())
                {
                    outFile.mkdirs();
                    continue;
                }
                // Parent folders are created here too because an archive may list a file without,
                // or before, an entry for its folder.
                outFile.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(outFile);
                int readLength = 0;
                // read returns -1 at the end of the current entry rather than the archive, so this
                // inner loop copies exactly one file per pass of the outer loop.
                while ((readLength = in.read(buf)) != -1)
                {
                    out.write(buf, 0, readLength);
                }
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
}

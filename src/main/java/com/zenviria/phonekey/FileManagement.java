/*
 * Wraps file and bitmap I/O for the app. Text and JPEG files are saved to, and text is read from,
 * the app's private storage through the Context given to the constructor. Bitmaps can also be read
 * from a full path or downloaded from a URL. Text is encoded and decoded with the platform default
 * charset, so FileSave and FileRead round-trip only when both use the same charset.
 */
package com.zenviria.phonekey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileManagement {

    private Context context;

    public FileManagement(Context c) {
        context = c;
    }

    /**
     * 檢查檔案是否存在
     *
     * @param FilePathname 檔案路徑名稱
     * @return 檔案是否存在
     */
    public Boolean isFileExist(String FilePathname) {
        File file = new File(FilePathname);

        // The path only has to exist, so a directory path also returns true.
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * 存入檔案
     *
     * @param fileName 檔案名稱
     * @param text     寫入的內容
     * @throws IOException
     */
    public void FileSave(String fileName, String text) throws IOException {
        // 存入檔案
        FileOutputStream fos = context.openFileOutput(fileName,
                Context.MODE_PRIVATE);
        // The file was opened with MODE_PRIVATE, which overwrites any existing file of that name
        // instead of appending to it.
        fos.write(text.getBytes());
        fos.close();
    }

    /**
     * 讀取檔案
     *
     * @param fileName 檔案名稱
     * @throws IOException
     */
    public String FileRead(String fileName) throws IOException {
        // 讀取檔案
        FileInputStream fis = context.openFileInput(fileName);
        // Reads in 1024-byte chunks into a growing buffer until read returns -1, so the whole file
        // is collected before it is decoded.
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        while ((len = fis.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        buffer = out.toByteArray();
        out.close();
        fis.close();
        return new String(buffer);
    }

    /**
     * 存入圖形
     *
     * @param fileName 檔案名稱
     * @param bitmap   圖檔
     * @throws IOException
     */
    public void SaveBitmap(String fileName, Bitmap bitmap) throws IOException {
        FileOutputStream fos = context.openFileOutput(fileName,
                Context.MODE_PRIVATE);
        // Writes the bitmap as JPEG at quality 90 of 100; JPEG keeps no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.flush();
        fos.close();
    }

    /**
     * 由網址取得圖檔
     *
     * @param src url路徑
     */
    public static Bitmap getBitmapFromURL(String src) {
        // Any IOException while connecting or reading returns null; decodeStream also returns null
        // when the data is not an image.
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 讀取圖檔
     *
     * @param imgPathname 圖檔路徑
     */
    public Bitmap readBitmap(String imgPathname) {
        // Takes a full path, unlike the save and read methods, which take names inside private
        // storage; returns null when no file is there.
        if (isFileExist(imgPathname)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            return BitmapFactory.decodeFile(imgPathname, options);
        }
        return null;
    }

}

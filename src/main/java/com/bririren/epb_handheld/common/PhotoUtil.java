/*
 * Image helpers for photo screens. The class holds request codes for gallery, camera and crop
 * activities and result codes with the same values as Activity's RESULT_ constants. It decodes an
 * image file downsampled toward a target size, writes a bitmap out as a JPEG, and builds a file
 * Uri inside a MyPhoto folder on external storage.
 */
package com.bririren.epb_handheld.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUtil {
    public static final int RESULT_CANCELED    = 0;
    public static final int RESULT_OK    = -1;
    public static final int RESULT_FIRST_USER    = 1;


    /** 请求Gallery程序 */
    public static final int ALBUM_REQUEST_CODE = 1;
    /** 请求相机程序 */
    public static final int CAMERA_REQUEST_CODE = 2;
    /** 请求裁剪 */
    public static final int CROP_REQUEST_CODE = 3;

    /**
     * 获得指定尺寸的 bitmap
     */
    public static Bitmap compressBySize(String pathName, int targetWidth,
                                        int targetHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the header: decodeFile returns no pixels but fills in outWidth
        // and outHeight.
        opts.inJustDecodeBounds = true;// 不去真的解析图片，只是获取图片的头部信息，包含宽高等；
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        // 得到图片的宽，高
        float imgWidth = opts.outWidth;
        float imgHeight = opts.outHeight;
        // 分别计算图片宽度，高度与目标宽度，高度的比例；取大于该比例的最小整数；
        int widthRatio = (int) Math.ceil(imgWidth / (float) targetWidth);
        int heightRatio = (int) Math.ceil(imgHeight / (float) targetHeight);
        // An image already within the target keeps sample size 1 and loads at full size.
        opts.inSampleSize = 1;
        if (widthRatio > 1 || heightRatio > 1) {
            // 如果有一个有缩放
            if (widthRatio > heightRatio) {
                // 若宽度比例大于高度的，要按照宽度的比例进行缩放；因为小的比例乘以按大比例缩放后的高度，刚好大于目标高度；
                opts.inSampleSize = widthRatio;
            } else {
                opts.inSampleSize = heightRatio;
            }
        }
        // 设置好缩放比例后，加载图片进内容；
        opts.inJustDecodeBounds = false;
        // The second pass decodes the pixels with the chosen sample size.
        bitmap = BitmapFactory.decodeFile(pathName, opts);
        return bitmap;
    }

    /**
     * 保存到sdcard上
     */
    public static void saveFile(Bitmap bm, String newFile) throws IOException {
        File file = new File(newFile);
        // Any existing file at the path is deleted first, then the path is written fresh as a JPEG
        // at quality 90.
        if (file.exists()) {
            file.delete();
        }
        file = new File(newFile);
        BufferedOutputStream out = new BufferedOutputStream(
                new FileOutputStream(file));
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.flush();
        out.close();
    }

    public Uri patrUri(String picNamw) {
        String imageName = picNamw + ".jpg";  //自定义图片名
        String sdcardPath = Environment.getExternalStorageDirectory()
                .getPath();  //获取sd卡根目录
        String path = sdcardPath + "/MyPhoto/";   //路径为根目录下自建的文件夹
        File dir = new File(path);
        // mkdirs creates the folder and any missing parents. Only the Uri is built here; the image
        // file itself is not created.
        if (!dir.exists()) {
            dir.mkdirs(); //没有就先建一个
        }

        //图片路径
        String pathName = path + imageName;
        //构造路径
        File file = new File(dir, imageName);
        //构造URl
        Uri imageUri = Uri.fromFile(file);
        return imageUri;
    }
}

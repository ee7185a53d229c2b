/*
 * Groups static helpers for an Android app: a network check, two timestamp formatters,
 * extension-based image type tests, an image shrink-and-save pipeline, file copying and
 * soft-keyboard control. The pipeline runs through compressImageTo500KB. It reads the image bounds
 * to pick a sample size in calculateInSampleSize, picks a JPEG quality in getImageOptions for JPG
 * files, and decodes again. It then turns the bitmap by its EXIF orientation in rotateBitMap and
 * writes it with saveBitmapToFile, falling back to copyFile when that write returns false. Only
 * constants are shared between methods.
 */
package com.galronor.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.galronor.farmer.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

    /**
     * Byte limit, 409,600, against which compressImageTo500KB checks the source file length to
     * choose its branch.
     */
    private static final long SIZE_500K = 400 * 1024;

    /**
     * Returns true only when a ConnectivityManager exists and it reports an active network that is
     * available; a missing service or no active network gives false.
     */
    public static boolean isNetWorkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
            if (netWorkInfo == null || !netWorkInfo.isAvailable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes seconds since the epoch and multiplies by 1000 to get milliseconds. If the day matches
     * today (both compared as yyyy-MM-dd strings in the default time zone), the result is hour and
     * minute; otherwise it is month and day with no year.
     */
    public static String getDate(long time) {

        long diff = time * 1000;
        Date commentTime = new Date(diff);
        Date today = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (dateFormat.format(commentTime).equals(dateFormat.format(today))) {
            dateFormat = new SimpleDateFormat("HH:mm");
        } else {
            dateFormat = new SimpleDateFormat("MM-dd");
        }
        return dateFormat.format(commentTime);
    }

    /**
     * Takes milliseconds, unlike getDate, and reports the age in the largest whole unit, using the
     * singular string resource when the count is 1. Example: a difference of 90,000,000 ms is at
     * least ONE_DAY (86,400,000), and its floor is 1, giving x_day_ago. Exactly 3,600,000 ms is
     * not greater than ONE_HOUR, so it falls to minutes and shows 60.
     */
    public static String getPublishedTime(Context context, long publishedTime) {

        long today = System.currentTimeMillis();
        long difference = today - publishedTime;
        // ms
        long ONE_DAY = 1000 * 60 * 60 * 24;
        long ONE_HOUR = 1000 * 60 * 60;
        long ONE_MIN = 1000 * 60;
        String result = null;
        if (difference >= ONE_DAY) {
            int days = (int) Math.floor((double) difference / ONE_DAY);
            result = (days == 1) ? String.format(context.getString(R.string.x_day_ago), days) : String.format(context.getString(R.string.x_days_ago), days);
        } else if (difference > ONE_HOUR) {
            int hours = (int) Math.floor((double) difference / ONE_HOUR);
            result = (hours == 1) ? String.format(context.getString(R.string.x_hour_ago), hours) : String.format(context.getString(R.string.x_hours_ago), hours);
        } else {
            int mins = (int) Math.floor((double) difference / ONE_MIN);
            // Differences under one minute, or negative ones from a future timestamp, are clamped
            // so they display as one minute.
            mins = mins <= 0 ? 1 : mins;
            result = (mins == 1) ? String.format(context.getString(R.string.x_min_ago), mins) : String.format(context.getString(R.string.x_mins_ago), mins);
        }
        return result;
    }

    /**
     * Decides by extension alone via FileUtils.getFileExtension, ignoring case, and does not read
     * the file. A null or empty path gives false.
     */
    public static boolean isJPG(String path) {

        boolean result = false;
        if (!TextUtils.isEmpty(path)) {
            String ft = FileUtils.getFileExtension(path);
            if ("jpg".equalsIgnoreCase(ft) || "jpeg".equalsIgnoreCase(ft) || "jpe".equalsIgnoreCase(ft)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Uses the same extension-only, case-insensitive rule as isJPG, here for png.
     */
    public static boolean isPNG(String path) {

        boolean result = false;
        if (!TextUtils.isEmpty(path)) {
            String ft = FileUtils.getFileExtension(path);
            result = "png".equalsIgnoreCase(ft);
        }
        return result;
    }

    /**
     * 按最大480x800等比例采样解码图片，修正旋转角度后保存到新文件；jpg图片保存为jpeg格式并压缩到500KB以内，其他保存为png，保存失败则直接复制原文件
     *
     * @param srcFile  原文件
     * @param destFile 新文件
     * @return boolean true:成功保存，false：失败
     */
    public static boolean compressImageTo500KB(File srcFile, File destFile) {

        boolean result = false;
        if (srcFile == null || !srcFile.exists() || destFile == null) {
            return result;
        }
        FileInputStream fis = null;
        final String tag = "compressImageTo500KB";
        Bitmap.CompressFormat format;
        BitmapFactory.Options options;
        try {
            // Small JPG or PNG files (at most SIZE_500K bytes) take this branch, and all other
            // files take the else branch. Both branches run the same steps: a bounds pass, a
            // sample size, an optional JPEG quality, a full decode, rotation and save.
            if (SIZE_500K >= srcFile.length() && (isJPG(srcFile.getAbsolutePath()) || isPNG(srcFile.getAbsolutePath()))) {
                format = Bitmap.CompressFormat.PNG;
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; // 只解析图片边沿，获取宽高
                fis = new FileInputStream(srcFile.getAbsolutePath());
                FileDescriptor fd = fis.getFD();
                // With inJustDecodeBounds set, this call fills only outWidth and outHeight and
                // allocates no pixels, so the sample size can be chosen first.
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                // 设置压缩的存储大小
                options.inJustDecodeBounds = false;
                int maxWidth = 480;
                int maxHeight = 800;
                final int be = calculateInSampleSize(options, maxWidth, maxHeight);
                options.inSampleSize = be;

                // Stays 0 for non-JPG files, which are saved as PNG. PNG is lossless, and its
                // quality argument is ignored by Bitmap.compress.
                int quality = 0;
                if (isJPG(srcFile.getAbsolutePath())) {
                    //保存图片为jpeg格式
                    format = Bitmap.CompressFormat.JPEG;
                    //压缩图片到500KB
                    quality = getImageOptions(BitmapFactory.decodeFileDescriptor(fd, null, options));
                }
                // Every decode reads from the same file descriptor. A null bitmap passes through
                // rotateBitMap as null, which makes saveBitmapToFile return false and leads to the
                // copy below.
                result = saveBitmapToFile(rotateBitMap(srcFile.getAbsolutePath(), BitmapFactory.decodeFileDescriptor(fd, null, options)), format, quality, destFile);
                if (!result) {
                    // The fallback keeps the original bytes unchanged, so the destination may
                    // exceed the size target.
                    result = copyFile(srcFile, destFile);
                }
            } else {
                format = Bitmap.CompressFormat.PNG;
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; // 只解析图片边沿，获取宽高
                fis = new FileInputStream(srcFile.getAbsolutePath());
                FileDescriptor fd = fis.getFD();
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                // 设置压缩的存储大小
                options.inJustDecodeBounds = false;
                int maxWidth = 480;
                int maxHeight = 800;
                final int be = calculateInSampleSize(options, maxWidth, maxHeight);
                options.inSampleSize = be;

                int quality = 0;
                if (isJPG(srcFile.getAbsolutePath())) {
                    //保存图片为jpeg格式
                    format = Bitmap.CompressFormat.JPEG;
                    //压缩图片到500KB
                    quality = getImageOptions(BitmapFactory.decodeFileDescriptor(fd, null, options));
                }
                result = saveBitmapToFile(rotateBitMap(srcFile.getAbsolutePath(), BitmapFactory.decodeFileDescriptor(fd, null, options)), format, quality, destFile);
                if (!result) {
                    result = copyFile(srcFile, destFile);
                }
            }
        } catch (IOException e) {
            Log.e(tag, e.toString());
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError from decoding or rotating is caught, so the caller gets false
            // rather than a crash. In this case no fallback copy is made.
            System.gc();
            Log.e(tag, e.toString());
        } finally {
            // Closing the stream releases the descriptor that every decode above used.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(tag, e.toString());
                }
            }
        }
        return result;
    }


    /**
     * Scales by the longer side only, using integer division. Example: a 3000x4000 portrait image
     * gives 4000/800 = 5, and a 1920x1080 landscape image gives 1920/480 = 4. A square image
     * matches neither strict comparison, so it keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (width > height && width > reqWidth) {
            inSampleSize = width / reqWidth;
        } else if (width < height && height > reqHeight) {
            inSampleSize = height / reqHeight;
        }
        // Ensures the sample size is never below 1, the smallest value that means no downscaling.
        if (inSampleSize < 1) {
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    /**
     * Encodes the bitmap as JPEG in memory at quality 100. While the result is over 499 whole KB,
     * it re-encodes at the current quality and then lowers the quality by 5. Trace: if the first
     * encode is too large, the loop encodes at 100 and sets 95; if that fits, 95 is returned. If
     * the first encode already fits, 100 is returned.
     */
    private static int getImageOptions(Bitmap image) {
        // 解码失败（null）时不压缩，由调用者改为复制原文件
        if (image == null) {
            return 100;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;

        // 循环判断如果压缩后图片是否大于500kb,大于继续压缩
        while (baos.toByteArray().length / 1024 > 499) {
            // 重置baos即清空baos
            baos.reset();
            // 这里压缩options%，把压缩后的数据存放到baos中   
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 5;
        }
        return options;

    }

    /**
     * 修正图片的偏移角度
     *
     * @param fileName 文件路径
     * @param bitmap   源图片
     * @return bitmap  修改后的图片
     * @throws IOException
     * @throws OutOfMemoryError
     */
    public static Bitmap rotateBitMap(String fileName, Bitmap bitmap) throws IOException, OutOfMemoryError {
        // 解码失败时返回null，保存随之失败，由调用者改为复制原文件
        if (bitmap == null) {
            return null;
        }

        // 修正图片的偏移
        ExifInterface exif = new ExifInterface(fileName);
        float rotateDegree = 0;
        if (exif != null) {
            int rotateAttr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            switch (rotateAttr) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateDegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateDegree = 270;
                    break;
                default:
                    break;
            }
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(rotateDegree, bitmap.getWidth(), bitmap.getHeight());
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Recycles only when a distinct bitmap came back. With no transform, createBitmap can
        // return the same instance, and recycling it would break the return value.
        if (bitmap != rotated) {
            bitmap.recycle();
            bitmap = rotated;
        }

        return bitmap;
    }

    /**
     * 复制文件
     *
     * @param src  原文件
     * @param dest 目标文件
     * @return boolean
     */
    public static boolean copyFile(final File src, final File dest) {

        boolean result = false;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        final String tag = "copyFile";
        String CurPath = "";
        try {
            CurPath = dest.getCanonicalPath();
        } catch (IOException e) {
            Log.e(tag, e.toString());
        }
        if (!dest.exists()) {
            if (CurPath.lastIndexOf(File.separator) >= 0) {
                CurPath = CurPath.substring(0, CurPath.lastIndexOf(File.separator));
                // 如果保存目录没有创建，就创建
                File tempCreateFolder = new File(CurPath);
                if (!tempCreateFolder.exists()) {
                    tempCreateFolder.mkdirs();
                }
            }
        }
        try {
            bis = new BufferedInputStream(new FileInputStream(src), DEFAULT_BUFFER_SIZE);
            bos = new BufferedOutputStream(new FileOutputStream(dest), DEFAULT_BUFFER_SIZE);
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int len;
            while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            // Success requires equal lengths, checked after the flush so that buffered bytes have
            // reached the file.
            if (src != null && src.length() == dest.length()) {
                result = true;
            }
        } catch (IOException e) {
            Log.e(tag, e.toString());
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                Log.e(tag, e.toString());
            }
        }
        return result;
    }


    /**
     * 保存bitmap到文件
     *
     * @param bitmap
     * @param format
     * @param quality
     * @param file
     * @return boolean   true:成功，false失败
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        boolean result = false;
        FileOutputStream fos = null;
        final String tag = "saveBitmapToFile";
        try {
            if (file != null && bitmap != null && !bitmap.isRecycled()) {
                if (!file.exists()) {
                    String CurPath = file.getCanonicalPath();
                    if (CurPath.lastIndexOf(File.separator) >= 0) {
                        CurPath = CurPath.substring(0, CurPath.lastIndexOf(File.separator));
                        // 如果保存目录没有创建，就创建
                        File tempCreateFolder = new File(CurPath);
                        if (!tempCreateFolder.exists()) {
                            tempCreateFolder.mkdirs();
                        }
                    }
                    file.createNewFile();
                }
                // The result of createNewFile is not checked, so existence is tested again before
                // the output stream is opened.
                if (file.exists()) {
                    fos = new FileOutputStream(file);
                    result = bitmap.compress(format, quality, fos);
                    fos.flush();
                }
            }
        } catch (IOException e) {
            Log.e(tag, e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(tag, e.toString());
                }
            }
        }
        return result;
    }


    /**
     * Hides the keyboard for the window of the focused view. Any exception, including the one
     * raised when getCurrentFocus returns null, is swallowed, making the call a no-op.
     */
    public static void hideKeyBoard(Activity context) {

        try {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {

        }
    }

    /**
     * Asks the input method to show the keyboard for et, with no flags.
     */
    public static void showKeyBoard(Activity context, EditText et) {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, 0);
    }

    /**
     * Shows the keyboard if it is hidden and hides it if it is shown, passing HIDE_NOT_ALWAYS as
     * the hide flag.
     */
    public static void toggleSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Stream buffer and chunk size for copyFile, 8192 bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
}

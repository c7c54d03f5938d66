/*
 * Saves images and videos into shared storage through MediaStore, builds paths under external
 * storage and its Pictures directory, and reads, writes and deletes files and content URIs.
 * saveImageFromFile opens the file and passes the stream to saveImageFromStream, which inserts a
 * pending MediaStore row, copies the bytes into it, then clears the pending flag. getPicturesPath
 * and openFolder both build on getPicturesDir. The saving, reading and writing methods catch their
 * exceptions and report failure as false or null rather than throwing, and they close streams
 * through ImageUrlUtils.closeQuietly.
 */
package app.media

import android.annotation.TargetApi
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import launch.ActivityLauncher
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream

object MediaStorage{
    /**
     * Log tag used by the error messages below; it is the object's simple class name.
     */
    @JvmField
    val TAG: String = MediaStorage::class.java.simpleName

    /**
     * Returns true only when the row was inserted, every byte was copied and the pending flag was
     * cleared. The caller keeps ownership of inputStream, which is read to its end but not closed
     * here.
     */
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.R)
    fun saveImageFromStream(context : Context, filename: String, mediaType: String, directory: String, inputStream: InputStream): Boolean{
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mediaType)
            // The relative path is the Pictures directory name joined directly to directory, so a
            // directory of "/Trips" gives Pictures/Trips.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + directory)
            // IS_PENDING 1 keeps the new item hidden from other apps until the copy below
            // finishes.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val buffer = ByteArray(16*1024)
        // Only the exact type video/mp4 goes to the video collection; every other MIME type,
        // including other video types, is inserted as an image.
        val collection = if (mediaType == "video/mp4"){
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }else{
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        try {
            val imageUri =
                context.contentResolver.insert(collection, values) ?: run {
                    Log.e(TAG, "saveImageInQ error, imageUri null")
                    return false
                }
            val output = context.contentResolver.openOutputStream(imageUri)
            try {
                // Throwing here sends a missing stream through the catch below, so the already
                // inserted row is deleted.
                if (output == null) throw IOException("saveImageInQ error, output null")
                while (true) {
                    val size = inputStream.read(buffer)
                    // read returns -1 at end of stream; a zero-length read also ends the copy.
                    if (size <= 0) break
                    output.write(buffer, 0, size)
                }
                // Clearing first makes the update change only IS_PENDING, publishing the item
                // without rewriting its name, type or path.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                context.contentResolver.update(imageUri, values, null, null)
                return true
            } catch (e: Exception) {
                // The inserted row would otherwise stay behind, pending and incomplete.
                context.contentResolver.delete(imageUri, null, null)
                // Rethrown so the outer catch logs it and returns false.
                throw e
            } finally {
                ImageUrlUtils.closeQuietly(output)
            }
        }catch (e : Exception){
            Log.e(TAG, "saveImageInQ error")
            return false;
        }
    }

    @JvmStatic
    @TargetApi(Build.VERSION_CODES.R)
    fun saveImageFromFile(context : Context, filename: String, mediaType: String, directory: String, inputFile: File): Boolean{
        var inputStream: FileInputStream? = null
        try{
            // saveImageFromStream leaves the stream open, so it is closed in finally once that
            // call returns; a missing or unreadable file is caught and yields false.
            inputStream = FileInputStream(inputFile)
            return saveImageFromStream(context, filename, mediaType, directory, inputStream)
        }catch (ex : Exception){

        }finally {
            ImageUrlUtils.closeQuietly(inputStream)
        }
        return false
    }

    /**
     * Appends folderName and then subPath to the external storage root, skipping either when null
     * or empty; for example ("App", "thumbs") gives root/App/thumbs and (null, "thumbs") gives
     * root/thumbs.
     */
    @JvmStatic
    fun getStorageDirPath(folderName : String?, subPath : String?) : String?{
        @Suppress("DEPRECATION")
        var dir: File = Environment.getExternalStorageDirectory() ?: return null
        if (!folderName.isNullOrEmpty()){
            dir = File(dir, folderName)
        }
        if (!subPath.isNullOrEmpty()){
            dir = File(dir, subPath)
        }
        return dir.absolutePath
    }

    /**
     * Same joining rule as getStorageDirPath, but rooted at the shared Pictures directory and
     * returning the File itself.
     */
    @JvmStatic
    fun getPicturesDir(folderName : String?, subPath : String?) : File?{
        @Suppress("DEPRECATION")
        var dir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) ?: return null
        if (!folderName.isNullOrEmpty()){
            dir = File(dir, folderName)
        }
        if (!subPath.isNullOrEmpty()){
            dir = File(dir, subPath)
        }
        return dir
    }

    @JvmStatic
    fun getPicturesPath(folderName : String?, subPath : String?) : String?{
        return getPicturesDir(folderName, subPath)?.absolutePath
    }

    fun getImageBounds(filename:String?):Rect{
        return try{
            BitmapFactory.Options().let {
                // inJustDecodeBounds reads only the image header, so outWidth and outHeight are
                // filled without allocating pixels; any exception yields an empty 0 by 0 Rect.
                it.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filename, it)
                // This return leaves getImageBounds itself, not just the let block.
                return Rect(0, 0, it.outWidth, it.outHeight)
            }
        }catch(e:Exception){
            Rect(0, 0, 0, 0);
        }
    }

    /**
     * Deletes the directory together with everything inside it.
     */
    @JvmStatic
    fun deleteDirectory(path: File): Boolean {
        if (!path.exists()) return false
        // listFiles gives null for a plain file or an unreadable directory, which is then deleted
        // directly, so a file path works too.
        val files = path.listFiles() ?: return path.delete()
        for (file in files) {
            if (file.isDirectory) {
                // The recursive result is ignored; a subdirectory left behind makes the final
                // delete of path fail, so it still shows in the return value.
                deleteDirectory(file)
                continue
            }
            // one retry before reporting the failure
            if (!file.delete() && !file.delete()) {
                Log.e(TAG, "delete failed: " + file.name)
            }
        }
        // A directory can only be deleted once empty, so true means everything beneath it was
        // removed.
        return path.delete()
    }

    /**
     * @param file 删除原文件
     */
    fun deleteFile(file: File?): Boolean {
        // A null file returns false; an exception from delete, such as a security exception, is
        // printed and also gives false.
        if (file != null) {
            try {
                return file.delete()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return false
    }

    fun isExternalStorageMounted(): Boolean {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    fun openFolder(activity : Activity, folderName : String?, requestCode : Int ) : Boolean{
        // Returns false early when no Pictures directory is available; otherwise the result is
        // whatever ActivityLauncher reports.
        val dir = getPicturesDir(folderName, null) ?: return false
        // The URI is parsed from the bare absolute path, so it has no scheme.
        val uri: Uri = Uri.parse(dir.toString())
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "resource/folder")
        return ActivityLauncher.startActivityForResult(activity, intent, requestCode)
    }

    fun readTextFromUri(context: Context,  fileUri : Uri) : String? {
        var inputStream: InputStream? = null
        var bufferReader: BufferedReader? = null
        try{
            // A null stream from the resolver or any read error leads to the final null; the whole
            // content is decoded as UTF-8 into one string.
            inputStream = context.contentResolver.openInputStream(fileUri)
            if (inputStream != null){
                bufferReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                return bufferReader.readText()
            }
        }catch (ex : Exception){
        }finally {
            ImageUrlUtils.closeQuietly(inputStream)
            ImageUrlUtils.closeQuietly(bufferReader)
        }
        return null
    }

    fun readTextFromFile(filePath: String?): String? {
        // A null or empty path, a missing file or a read error returns null.
        if (filePath.isNullOrEmpty()) return null
        val file = File(filePath)
        val content = StringBuilder()
        var fileReader: FileReader? = null
        var bufferedReader: BufferedReader? = null
        // FileReader decodes with the platform default charset, unlike the explicit UTF-8 in
        // readTextFromUri.
        try {
            // Create a FileReader object to read the file
            fileReader = FileReader(file)
            // Create a BufferedReader object to read the file line by line
            bufferedReader = BufferedReader(fileReader)
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                content.append(line)
                content.append("\n")
            }
        }  catch (ex : Exception){
            return null
        }finally {
            ImageUrlUtils.closeQuietly(fileReader)
            ImageUrlUtils.closeQuietly(bufferedReader)
        }
        return content.toString()
    }


    fun writeTextToUri(context: Context, fileUri : Uri, data: String): Boolean{
        var outputStream: OutputStream? = null
        try {
            outputStream = context.contentResolver.openOutputStream(fileUri)
            if (outputStream != null){
                // Encoded as UTF-8 to match readTextFromUri; a null stream falls through to false.
                val bytes = data.toByteArray(Charsets.UTF_8)
                outputStream.write(bytes)
                return true
            }
        }catch (ex : Exception){
            return false
        }finally {
            ImageUrlUtils.closeQuietly(outputStream)
        }
        return false
    }

    fun writeTextToFile(path: String, data: String): Boolean{
        var fileWriter: FileWriter? = null
        try {
            val file = File(path)
            // A bare name such as "notes.txt" has no parent, so it returns false without writing.
            val parentFile = file.parentFile ?: return false
            if (!parentFile.exists()){
                // The mkdirs result is not checked; if it fails, opening the writer throws and the
                // method returns false.
                parentFile.mkdirs()
            }
            // Create a FileWriter object to write to the file
            fileWriter = FileWriter(path)
            // Write the string to the file
            fileWriter.write(data)
            // FileWriter(path) replaces any existing content rather than appending.
            return true
        } catch (ex : Exception){
        } finally {
            ImageUrlUtils.closeQuietly(fileWriter)
        }
        return false
    }


}

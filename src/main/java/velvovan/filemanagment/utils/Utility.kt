/*
 * Supports a file browser by classifying files by extension suffix, checking storage read
 * permission, turning a directory listing into sorted FileListItem entries, finding storage roots
 * and renaming a file through dialogs. In the dialog path, renameSelectedFiles collects a new name
 * and overwriteWarning then asks alreadyExistFiles whether the target exists. That check and the
 * renames all build the target path from titleWithExtension and getFileName, so they agree on the
 * final name. If the target exists a second dialog chooses whether renameFiles really renames;
 * otherwise renameFiles runs at once. renameFilesReturnPairOfData renames without dialogs and also
 * hands back the target File.
 */
package velvovan.filemanagment.utils

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair

import velvovan.filemanagment.R
import velvovan.filemanagment.model.FileListItem

import java.io.File
import java.io.IOException

import kotlin.jvm.JvmStatic

import org.apache.commons.io.FilenameUtils

object Utility {


    /**
     * The Unix separator character.
     */
    private const val UNIX_SEPARATOR = '/'
    /**
     * The Windows separator character.
     */
    private const val WINDOWS_SEPARATOR = '\\'

    @JvmStatic
    fun isImageFile(fileExtension: String): Boolean {
        // Matching is a case-sensitive suffix test, so "png" and "photo.JPG" match but mixed case
        // such as "Jpg" does not.
        return fileExtension.endsWith("png") ||
                fileExtension.endsWith("jpeg") ||
                fileExtension.endsWith("webp") ||
                fileExtension.endsWith("jpg") ||
                fileExtension.endsWith("PNG") ||
                fileExtension.endsWith("JPEG") ||
                fileExtension.endsWith("WEBP") ||
                fileExtension.endsWith("JPG")
    }

    @JvmStatic
    fun isPdfFile(fileExtension: String): Boolean {
        // Only all-lower or all-upper suffixes match, so "Pdf" returns false.
        return fileExtension.endsWith("pdf") ||
                fileExtension.endsWith("PDF")
    }

    @JvmStatic
    fun checkStorageAccessPermissions(context: Context): Boolean {
        // Runtime permission checks exist only from API 23; below that permissions are granted at
        // install, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    @JvmStatic
    fun prepareFileListEntries(directory: File, filter: ExtensionFilter?): ArrayList<FileListItem>? {
        val entries = ArrayList<FileListItem>()
        try {
            // A null listing (unreadable directory) ends up in the NullPointerException handler below
            for (currentFile in directory.listFiles(filter)) {
                // Entries the app cannot read are skipped without notice, so the list can be
                // shorter than the directory.
                if (currentFile.canRead()) {
                    val fileListItem: FileListItem = FileListItem()
                    fileListItem.setFilename(currentFile.name)
                    fileListItem.setDirectory(currentFile.isDirectory)
                    fileListItem.setLocation(currentFile.absolutePath)
                    fileListItem.setTime(currentFile.lastModified())
                    entries.add(fileListItem)
                }
            }
            // Sorting uses FileListItem's natural ordering.
            entries.sort()
        } catch (e: NullPointerException) {
            // Returning null instead of an empty list lets callers tell an unreadable directory
            // from an empty one.
            return null
        }
        return entries
    }

    @JvmStatic
    fun indexOfLastSeparator(filename: String?): Int {
        if (filename == null) {
            return -1
        }
        val lastUnixPos: Int = filename.lastIndexOf(UNIX_SEPARATOR)
        val lastWindowsPos: Int = filename.lastIndexOf(WINDOWS_SEPARATOR)
        // The later separator of either kind wins: "a/b\c" gives max(1, 3) = 3, and a name with no
        // separator gives -1.
        return Math.max(lastUnixPos, lastWindowsPos)
    }

    @JvmStatic
    fun getFileSize(context: Context?, file: File): String {
        // The byte count from File.length() is turned into a localized, human-readable size
        // string.
        return Formatter.formatFileSize(context, file.length())
    }

    @JvmStatic
    fun getPrimaryMemoryRootPath(context: Context): File? {
        // Without shared storage there is no app directory, and so no root.
        var mountedPathFile: File = context.getExternalFilesDir(null) ?: return null
        // For "/storage/emulated/0/Android/data/pkg/files" the index of "/Android/data" cuts the
        // path to "/storage/emulated/0"; without that segment the app directory itself is
        // returned.
        val indexOf = mountedPathFile.absolutePath.lastIndexOf("/Android/data")
        if (indexOf >= 0) {
            val rootPath = mountedPathFile.absolutePath.substring(0, indexOf)
            try {
                mountedPathFile = File(rootPath)
            } catch (e: IOException) {
            }
        }
        return mountedPathFile
    }

    @JvmStatic
    fun getExternalStorageList(context: Context): List<File?> {
        val sdCardPath: File? = SDCard.findSdCardPath(context)
        val primaryMemoryPath: File? = Utility.getPrimaryMemoryRootPath(context)
        val pathList = ArrayList<File?>()
        // The primary root comes first and the SD card second; a missing one is left out, so the
        // list holds zero, one or two entries.
        if (primaryMemoryPath != null) {
            pathList.add(primaryMemoryPath)
        }
        if (sdCardPath != null) {
            pathList.add(sdCardPath)
        }
        return pathList
    }

    @JvmStatic
    fun renameSelectedFiles(inflater: LayoutInflater, context: Context, file: File) {
        val dialogBuilder = AlertDialog.Builder(context)
        val textEntryView: View = inflater.inflate(R.layout.file_rename, null)
        val fileTitle: EditText = textEntryView.findViewById(R.id.file_name)
        val fileName: String? = FilenameUtils.getName(file.absolutePath)
        fileTitle.setText(fileName)
        // Puts the cursor after the current name so typing appends to it.
        fileTitle.setSelection(fileTitle.getText().length)
        fileTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // The error is set or cleared on each edit, and the positive button reads it; since
            // the field starts with the existing name, the error starts out null.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    fileTitle.setError(context.getString(R.string.file_title_error))
                } else {
                    fileTitle.setError(null)
                }
            }
        })
        dialogBuilder
                .setView(textEntryView)
                .setPositiveButton(context.getString(R.string.rename_file_action),
                        DialogInterface.OnClickListener { dialog, whichButton ->
                            if (fileTitle.getError() == null) {
                                // The typed title goes on without its extension;
                                // titleWithExtension adds one later if it has none.
                                overwriteWarning(context, inflater, file, fileTitle.getText().toString())
                                dialog.dismiss()
                            } else {
                                Toast.makeText(context, R.string.file_title_error, Toast.LENGTH_LONG).show()
                            }
                        })
                .setNegativeButton(context.getString(R.string.cancel),
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        dialogBuilder.show()
    }

    fun overwriteWarning(context: Context, inflater: LayoutInflater, file: File, fileTitle: String) {
        val alreadyExistFiles: Pair<Boolean, String> = alreadyExistFiles(file, fileTitle)
        // The flag comes from Pair.create with a plain Boolean, so it is non-null here.
        if (alreadyExistFiles.first!!) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            val rename = inflater.inflate(R.layout.rename_file_warning, null)
            val introTextView: TextView = rename.findViewById(R.id.file_rename_label)
            val label = context.getString(R.string.the_name_already_exist, alreadyExistFiles.second)
            introTextView.text = label
            val renameOptions: RadioGroup = rename.findViewById(R.id.file_rename_options)
            builder.setView(rename)
                    .setPositiveButton(context.getString(R.string.ok_dialog),
                            DialogInterface.OnClickListener { dialog, which ->
                                val selectedItemId: Int = renameOptions.getCheckedRadioButtonId()
                                // Only the "rename" radio option passes true; any other choice, or
                                // none (id -1), passes false, and renameFileTo then reports
                                // success without moving the file.
                                renameFiles(context, file, fileTitle, selectedItemId == R.id.radio_rename_file)
                            })
                    .setNegativeButton(context.getString(R.string.cancel),
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            builder.show()
        } else {
            // No name clash, so the rename goes ahead with no second dialog.
            renameFiles(context, file, fileTitle, true)
        }
    }

    @JvmStatic
    fun alreadyExistFiles(file: File, fileTitle: String): Pair<Boolean, String> {
        // The name is checked as renameFileTo and renameFile write it, extension included.
        val renameTo: String = titleWithExtension(file, fileTitle)
        val filePath: String = getFileName(file, renameTo)
        val f = File(filePath)
        val exists: Boolean = f.exists()
        return Pair.create(exists, renameTo)
    }

    private fun titleWithExtension(file: File, renameTitle: String?): String {
        // With file "a.txt", title "b" becomes "b.txt" and "b.pdf" stays as typed; if the original
        // has no extension, "b" becomes "b.".
        if (TextUtils.isEmpty(FilenameUtils.getExtension(renameTitle))) {
            return renameTitle + "." + FilenameUtils.getExtension(file.absolutePath)
        }
        return renameTitle!!
    }

    private fun getFileName(file: File?, renameTitle: String?): String {
        val abs: String? = file!!.absolutePath
        // Keeps everything before the last separator as the parent directory: "/sdcard/a.txt" with
        // "b.txt" gives "/sdcard/b.txt".
        val substring: String = abs!!.substring(0, abs.lastIndexOf(File.separator))
        return StringBuilder()
                .append(substring)
                .append(File.separator)
                .append(renameTitle).toString()
    }

    internal fun renameFiles(context: Context, file: File, fileTitle: String, overwriteFile: Boolean) {
        // The toast reflects only the boolean from renameFileTo.
        val renameResult: Boolean = renameFileTo(file, fileTitle, overwriteFile)
        if (renameResult) {
            Toast.makeText(context, R.string.done_label, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, R.string.error_rename, Toast.LENGTH_LONG).show()
        }
    }

    private fun renameFileTo(file: File, renameTitle: String, overwriteFile: Boolean): Boolean {
        val renameTo: String = titleWithExtension(file, renameTitle)
        val filePath: String = getFileName(file, renameTo)
        // File.renameTo signals failure by returning false rather than throwing; when
        // overwriteFile is false nothing is moved and true is returned.
        return if (overwriteFile) {
            val toFile = File(filePath)
            file.renameTo(toFile)
        } else {
            true
        }
    }

    @JvmStatic
    fun renameFilesReturnPairOfData(context: Context, file: File, fileTitle: String, overwriteFile: Boolean): Pair<Boolean?, File?> {
        // Unlike renameFiles, this also returns the target File, which is given even when the
        // rename failed or was skipped.
        val pair: Pair<Boolean?, File?> = renameFile(file, fileTitle, overwriteFile)
        val done: Boolean? = pair.first
        if (done!!) {
            Toast.makeText(context, R.string.done_label, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, R.string.error_rename, Toast.LENGTH_LONG).show()
        }
        return Pair.create(done, pair.second)
    }

    private fun renameFile(file: File, renameTitle: String?, overwriteFile: Boolean): Pair<Boolean?, File?> {
        val titleToUse: String = titleWithExtension(file, renameTitle)
        val targetFile: File = File(getFileName(file, titleToUse))
        val done: Boolean
        done = if (overwriteFile) {
            file.renameTo(targetFile)
        } else {
            true
        }
        // The same target path is built here as in alreadyExistFiles, so a file found there is the
        // one renamed over here.
        return Pair.create(done, targetFile)
    }
}

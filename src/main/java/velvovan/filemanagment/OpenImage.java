/*
 * Image viewer for the Uri carried in the launching Intent's data. Glide loads that Uri twice:
 * once into the ImageView for display, and once as a bitmap at original size only to read its
 * width and height for the info label. The menu can share the file through a FileProvider content
 * Uri, show a file-information dialog, or close the screen. showSavedFileStatus builds that
 * dialog. When its flag is true, the dialog also shows the path and offers show and rename
 * actions. The show action swaps the displayed image by rewriting the Intent's data, so later
 * share and info actions follow the new file.
 */
package velvovan.filemanagment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import velvovan.filemanagment.helpers.FileUtil;
import velvovan.filemanagment.utils.GenericFileProvider;
import velvovan.filemanagment.utils.RxFile;
import velvovan.filemanagment.utils.Utility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class OpenImage extends AppCompatActivity {

    private TextView fileInformation;
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_picture);
        invalidateOptionsMenu();
        fileInformation = findViewById(R.id.file_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.image_title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_small);
        }
        // The dimensions start as "-" and stay that way if the image has no Uri or fails to load,
        // because onLoadFailed does not update the label.
        fileInformation.setText(getString(R.string.width_height_info, "-", "-"));
        imageView = findViewById(R.id.photo_view);
        // With no data Uri, showImage does nothing and the placeholder remains.
        showImage(getIntent().getData());
    }

    private void showImage(Uri imageURL) {
        if (imageURL != null) {
            // A failed load shows the broken-image drawable in place of the picture.
            Glide.with(this).load(imageURL.toString()).apply(new RequestOptions()
                    .error(R.drawable.image_crop_broke)).into(imageView);

            // A separate bitmap request at SIZE_ORIGINAL gives the decoded pixel size rather than
            // the size scaled to the view, which is what the label needs.
            Glide.with(this)
                    .asBitmap()
                    .load(imageURL.toString())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide continue its normal failure handling for
                            // this request.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The label is set through runOnUiThread so the TextView is touched on
                            // the main thread; a 4000 by 3000 bitmap formats width_height_info
                            // with "4000" and "3000".
                            runOnUiThread(() -> fileInformation.setText(getString(R.string.width_height_info, String.valueOf(resource.getWidth()), String.valueOf(resource.getHeight()))));
                            return false;
                        }
                    }).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_file_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.share_functionality) {
            Uri fileToShare = getIntent().getData();
            // With no data or no path there is nothing to share, and the item is still reported as
            // handled.
            if(fileToShare == null || fileToShare.getPath() == null){
                return true;
            }

            // The file Uri is turned into a content Uri under this authority, which must match the
            // provider declared for the app, so other apps can read the file.
            Uri contentUri = GenericFileProvider.getUriForFile(this, "velvovan.filemanagment.provider",
                    new File(fileToShare.getPath()));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Grants the receiving app read access to the content Uri for this share.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // A generic image MIME type lets the chooser offer every app that accepts images.
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_functionality_to)));
        } else if (item.getItemId() == R.id.file_info) {
            Uri fileToShare = getIntent().getData();
            try {
                // Passing false hides the path and leaves only a Cancel button; if resolving the
                // file throws, no dialog is shown.
                showSavedFileStatus(R.string.file_info, RxFile.fileFromUri(this, fileToShare), false);
            } catch (Exception ignore) {
            }
        } else if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    /**
     * Fills the info dialog with name, path and size, or "-" for each when file is null;
     * updateCurrentFolder controls whether the path row and the show and rename buttons appear.
     */
    public void showSavedFileStatus(int title, final File file, boolean updateCurrentFolder) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.file_info, null);

        TextView titleTV = dialogView.findViewById(R.id.popup_title);
        TextView filePath = dialogView.findViewById(R.id.file_path);
        TextView fileName = dialogView.findViewById(R.id.file_name);
        TextView fileSize = dialogView.findViewById(R.id.file_Size);


        titleTV.setText(title);

        if (file != null) {
            fileName.setText(getString(R.string.name_info_label, FilenameUtils.getName(file.getAbsolutePath())));
            filePath.setText(getString(R.string.path_info_label, FilenameUtils.getPath(file.getAbsolutePath())));
            fileSize.setText(getString(R.string.size_info_label, FileUtil.getFileSize(this, file)));
        } else {
            fileName.setText(getString(R.string.name_info_label, "-"));
            filePath.setText(getString(R.string.path_info_label, "-"));
            fileSize.setText(getString(R.string.size_info_label, "-"));
        }

        // The path row is visible only in the extended form of the dialog.
        filePath.setVisibility(updateCurrentFolder ? View.VISIBLE : View.GONE);

        if (updateCurrentFolder) {
            dialogBuilder
                    .setView(dialogView)
                    .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.show_file_action), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (file != null) {
                                // Only files with an image extension are opened here; other files
                                // just close the dialog.
                                if (Utility.isImageFile(FilenameUtils.getExtension(file.getAbsolutePath()))) {
                                    openAnotherImage(file);
                                }
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.rename_file_action), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Renaming is handed to Utility with this activity and the dialog's
                            // inflater, and this dialog is dismissed afterwards.
                            Utility.renameSelectedFiles(inflater, OpenImage.this, file);
                            dialog.dismiss();
                        }
                    });
        } else {
            dialogBuilder
                    .setView(dialogView)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Rewriting the Intent's data keeps share and info pointed at the new image; the dimension
     * label keeps the old values until the new bitmap is ready.
     */
    private void openAnotherImage(File imageFile) {
        Intent intent = getIntent();
        intent.setData(Uri.fromFile(imageFile));
        showImage(Uri.fromFile(imageFile));
    }

}

/*
 * Drives a screen where the user builds a three-layer parallax theme, stored as back.jpg,
 * middle.png and top.png under parallax/<themeId>/ in the app's external files directory. A layer
 * comes either from a library download, whose progress and result arrive as local broadcasts
 * handled by downloadReceiver, or from a device image that Picasso resizes and bitmapTarget
 * EXIF-corrects and writes. Both paths end in showLayerImage, which keeps the per-layer filled
 * flags and filledLayerCount in step and refreshes the preview surface. Saving and sharing both
 * call previewSurfaceView.requestScreenshot(), and onSaveTextureFinished reads uploadPending to
 * choose between zipping and uploading the folder or finishing the save. layerIndex must be set by
 * an add-layer click before any picker or download result is handled, because every result path
 * reads it.
 */
package com.prisanex.fourd.hd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jackandphantom.circularprogressbar.CircleProgressbar;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.feed.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as both listeners of previewSurfaceView in onCreateView, so the surface view calls
 * back here when a theme loads and when a requested screenshot has been written.
 */
public class CreateThemeFragment extends Fragment implements OnThemeLoadedListener, OnSaveTextureFinishedListener {
    public static final String TAG = CreateThemeFragment.class.getName();
    /**
     * Compared with the result code of a browseLibraryRequestCode result. Any other non-OK result
     * code for that request falls through onActivityResult with no effect.
     */
    public static int pickFromDeviceResultCode = 55;
    private static int refreshRequestCode = 4;
    /**
     * The three add buttons also act as thumbnails: once a layer is filled, its image is loaded
     * into the button, and a placeholder drawable is loaded back when the layer is deleted.
     */
    @BindView(R.id.addLayerButton1)
    ImageView addLayerButton1;
    @BindView(R.id.addLayerButton2)
    ImageView addLayerButton2;
    @BindView(R.id.addLayerButton3)
    ImageView addLayerButton3;

    /**
     * Masks exist only for layers 2 and 3. They are shown while those layers hold an image and
     * hidden again on a failed download, a new library download or a delete.
     */
    @BindView(R.id.addLayerButton2mask)
    ImageView addLayerButton2Mask;
    @BindView(R.id.addLayerButton3mask)
    ImageView addLayerButton3Mask;

    /**
     * Visible only while the matching layer is filled. It is hidden during a library download and
     * after a delete.
     */
    @BindView(R.id.deleteLayerButton1)
    ImageView deleteLayerButton1;

    @BindView(R.id.deleteLayerButton2)
    ImageView deleteLayerButton2;

    @BindView(R.id.deleteLayerButton3)
    ImageView deleteLayerButton3;

    /**
     * Shown in place of an add button while a layer is being downloaded or imported. Download
     * progress broadcasts update it, and showLayerImage or a failure hides it again.
     */
    @BindView(R.id.progressLayer1)
    CircleProgressbar progressLayer1;

    @BindView(R.id.progressLayer2)
    CircleProgressbar progressLayer2;

    @BindView(R.id.progressLayer3)
    CircleProgressbar progressLayer3;

    @BindView(R.id.s9_template)
    ImageView s9TemplateImage;

    @BindView(R.id.creativityQuote)
    ImageView creativityQuote;

    /**
     * Receives the layer files in loadExistingLayers and is cleared per layer by the delete
     * handlers. The spinner listener also sets its effect mode.
     */
    @BindView(R.id.preview_image)
    CustomPreviewView previewImage;

    /**
     * Renders the live preview, produces the screenshot that ends every save or upload, and must
     * be told the three filled flags whenever they change.
     */
    @BindView(R.id.visualizer)
    FullPreviewSurfaceView previewSurfaceView;

    @BindView(R.id.coordinatorLayout)
    public CoordinatorLayout parentLayout;

    @BindView(R.id.previewButton)
    FloatingActionButton previewButton;

    @BindView(R.id.set_wallpaper_button_vip)
    AppCompatButton saveButton;

    @BindView(R.id.spefcialFx)
    AppCompatSpinner specialFxSpinner;

    @BindView(R.id.spinnerLayout)
    RelativeLayout spinnerLayout;

    @BindView(R.id.submitThemeButton)
    FloatingActionButton submitButton;

    @BindView(R.id.submitProgressbar)
    ProgressBar submitProgressbar;

    /**
     * Last file written by bitmapTarget. The refresh branch of onActivityResult shows it again, so
     * it holds whatever layer was imported most recently.
     */
    private File outputFile;

    /**
     * Index of the chosen effect. It names the fx/<mode> marker directory, is stored in the
     * theme's data file, and is sent with the upload.
     */
    private int specialFxMode;

    private boolean isEditMode;

    /**
     * Taken from the "isSub" argument. It decides whether a finished save sets the live wallpaper
     * or hands control back to OpenActivity, and it changes the save button's label.
     */
    private boolean isSubTheme;

    /**
     * Set in onActivityResult just before the Picasso load and read later in bitmapTarget, so it
     * has to be assigned before the load starts.
     */
    private String layerFileName;

    private FirebaseAnalytics analytics;

    private SharedPreferences prefs;

    /**
     * 0, 1 or 2 for back, middle and top. It is written only by the add-layer clicks and read by
     * every later result path for that pick.
     */
    private int layerIndex;

    /**
     * Effect mode last applied. The spinner listener compares against it so that a selection of
     * the same mode, such as the one the spinner reports when first laid out, does no work.
     */
    private int lastSpecialFxMode;

    /**
     * Negative for a theme created here and parsed from the arguments when editing. It is the
     * folder name under parallax/.
     */
    private int themeId;

    private int browseLibraryRequestCode = 5;

    /**
     * Number of filled layers, from 0 to 3. Increments are guarded by the filled flags and
     * decrements by a zero check. Save and preview act only when it is above zero.
     */
    private int filledLayerCount = 0;

    /**
     * Kept so that bitmapTarget can read the EXIF orientation from the source after Picasso
     * delivers the decoded bitmap.
     */
    private Uri selectedImageUri;

    private boolean isLayer1Filled;

    private boolean isLayer2Filled;

    private boolean isLayer3Filled;

    /**
     * Reset to true in onCreateView and cleared once a device image is imported.
     * onUploadButtonClick sends a real upload only when it is false.
     */
    private boolean isFreshTheme = true;

    /**
     * Set just before a screenshot requested by the share flow and cleared by
     * onSaveTextureFinished, so that only that one callback starts an upload.
     */
    private boolean uploadPending;
    /**
     * Handles the broadcasts registered in registerDownloadReceiver. Each carries
     * downloadLayerIndex, which selects the layer views to update; an index outside 0 to 2 changes
     * no view.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This local hides the field. The paths built below use the broadcast's own themeId
            // value, which defaults to -1 when absent.
            int themeId = intent.getIntExtra("themeId", -1);
            int downloadLayerIndex = intent.getIntExtra("downloadLayerIndex", 0);

            // The filter admits only the three actions tested here, so exactly one branch matches
            // a given broadcast.
            if (intent.getAction().equals("message_template_success")) {
                String saveFilePath = "";
                if (downloadLayerIndex == 0) {
                    progressLayer1.setVisibility(View.GONE);
                    addLayerButton1.setVisibility(View.VISIBLE);
                    saveFilePath = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/back.jpg";
                }

                if (downloadLayerIndex == 1) {
                    progressLayer2.setVisibility(View.GONE);
                    addLayerButton2.setVisibility(View.VISIBLE);
                    addLayerButton2Mask.setVisibility(View.VISIBLE);
                    saveFilePath = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/middle.png";
                }

                if (downloadLayerIndex == 2) {
                    progressLayer3.setVisibility(View.GONE);
                    addLayerButton3.setVisibility(View.VISIBLE);
                    addLayerButton3Mask.setVisibility(View.VISIBLE);
                    saveFilePath = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/top.png";
                }

                // showLayerImage counts the layer, shows its delete button and refreshes the
                // preview. The success branch above only restores the add button and mask.
                File result = new File(saveFilePath);
                showLayerImage(downloadLayerIndex, result);
            }

            if (intent.getAction().equals("message_progress")) {
                // Progress goes straight to the bar of the layer named by downloadLayerIndex. A
                // progress broadcast for another index is ignored.
                DownloadProgress download = intent.getParcelableExtra("download");
                if (downloadLayerIndex == 0) {
                    progressLayer1.setProgress(download.getProgress());
                }

                if (downloadLayerIndex == 1) {
                    progressLayer2.setProgress(download.getProgress());
                }

                if (downloadLayerIndex == 2) {
                    progressLayer3.setProgress(download.getProgress());
                }
            }

            // A failed download restores the add button and hides the mask. The filled flag and
            // the count are left as they were before the download started.
            if (intent.getAction().equals("message_fail")) {
                if (downloadLayerIndex == 0) {
                    progressLayer1.setVisibility(View.GONE);
                    addLayerButton1.setVisibility(View.VISIBLE);
                }

                if (downloadLayerIndex == 1) {
                    progressLayer2.setVisibility(View.GONE);
                    addLayerButton2.setVisibility(View.VISIBLE);
                    addLayerButton2Mask.setVisibility(View.INVISIBLE);
                }

                if (downloadLayerIndex == 2) {
                    progressLayer3.setVisibility(View.GONE);
                    addLayerButton3.setVisibility(View.VISIBLE);
                    addLayerButton3Mask.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so that the framework can re-create them.
     * State comes from getArguments() in onCreateView.
     */
    public CreateThemeFragment() {
    }

    /**
     * Picasso keeps only a weak reference to a Target, so this one is held in a field to stay
     * alive until the device image loads. An empty failure callback means a failed load shows
     * nothing new.
     */
    private Target bitmapTarget = new Target() {
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            try {
                // onActivityResult creates this folder before the load starts, so only the file
                // itself may be missing.
                String saveFolder = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/";

                outputFile = new File(saveFolder + layerFileName);
                // Any earlier file of this name was renamed to a bup_ backup in onActivityResult.
                // The stream below truncates the file if it still exists.
                outputFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(outputFile);

                // Orientation is read from the selected URI rather than from the bitmap, because a
                // decoded Bitmap carries no EXIF tags.
                Bitmap oriented = fixExifOrientation(bitmap, selectedImageUri);
                // PNG is lossless, so the quality argument of 80 has no effect on the output.
                oriented.compress(Bitmap.CompressFormat.PNG, 80, fos);
                fos.close();


                // execute on ui thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // layerIndex is read when this runs, not when the load began, so it names
                        // the layer whose add button was last clicked.
                        showLayerImage(layerIndex, outputFile);
                        saveButton.setAlpha(1.0f);
                    }
                });


            } catch (Exception re) {
                // Any failure, including a failed EXIF read, ends here after logging, so
                // showLayerImage is not called for this pick.
                Log.d("XXX", "XXX re ex:" + re.getLocalizedMessage());
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Checked only before pickImage when the library asks to pick from the device.
     */
    private boolean hasReadStoragePermission() {
        int permissionState = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates fx/<mode> and name/<themeName>00 inside the theme folder as marker entries. For
     * example, themeId -3 with mode 2 and themeName "myTheme-3" gives parallax/-3/fx/2 and
     * parallax/-3/name/myTheme-300. Failures to create the name file are printed and otherwise
     * ignored.
     */
    private void prepareThemeFolders(String themeName) {
        String saveFolder = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/";
        File nameDir = new File(saveFolder + "name");
        File nameFile = new File(saveFolder + "name/" + themeName + "00");

        // In edit mode the old fx/<mode> marker is deleted first, and at once, so that only the
        // current mode's directory made below remains for the read in onCreateView.
        if (isEditMode) {
            File fx = new File(saveFolder + "fx/");
            deleteNow(fx);
        }

        File fxDir = new File(saveFolder + "fx/" + specialFxMode);
        if (!fxDir.exists()) {
            fxDir.mkdirs();
        }

        if (!nameDir.exists()) {
            nameDir.mkdirs();
        }

        // The name marker is an empty file. Only its path carries information.
        if (!nameFile.exists()) {
            try {
                nameFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletion runs on a new thread and the call returns at once, so an exists() check right after
     * it can still see the file. Each nested call starts its own thread.
     */
    private void deleteRecursively(File target) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (target.isDirectory())
                        for (File child : target.listFiles())
                            deleteRecursively(child);
                    target.delete();
                }
            }).start();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first on the calling thread, because File.delete() fails on a directory that
     * still has entries.
     */
    private static void deleteNow(File target) {
        if (target.isDirectory())
            for (File child : target.listFiles())
                deleteNow(child);
        target.delete();
    }

    /**
     * Request code 3 matches the device-image branch of onActivityResult. The chooser title is
     * empty.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, ""), 3);
    }

    /**
     * Starts DownloadService for one library layer. downloadLayerIndex and the theme's own id
     * travel as extras, and downloadReceiver reads a key of the same name to pick which layer's
     * views to update.
     */
    private void downloadLibraryLayer(int libraryThumbId) {
        Intent dlIntent = new Intent(getContext(), DownloadService.class);
        dlIntent.putExtra("themeId", libraryThumbId);
        dlIntent.putExtra("themeName", "library layer");
        dlIntent.putExtra("downloadLayerIndex", layerIndex);
        dlIntent.putExtra("userThemeIndex", themeId);
        dlIntent.putExtra("isOneLayerOnly", true);
        dlIntent.putExtra("pathFolderName", BrowseThemesFragment.baseUrl);
        getContext().startService(dlIntent);
    }

    /**
     * Maps the EXIF orientation tag to a rotation or flip of the bitmap. Normal, transposed,
     * transversed and unknown values return the bitmap unchanged. It throws IOException when the
     * URI cannot be opened or read.
     */
    public Bitmap fixExifOrientation(Bitmap bitmap, Uri selectedImageUri)
            throws IOException {

        InputStream input = getContext().getContentResolver().openInputStream(selectedImageUri);

        ExifInterface ei;
        // Above API 23 the tag is read from the content stream. Older versions read the URI's path
        // as a file path instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            ei = new ExifInterface(input);
        else
            ei = new ExifInterface(selectedImageUri.getPath());

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        input.close();

        switch (orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flipBitmap(bitmap, true, false);

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flipBitmap(bitmap, false, true);
            default:
                return bitmap;
        }
    }

    /**
     * A scale of -1 on an axis mirrors along it. createBitmap returns a new bitmap of the same
     * size with filtering on.
     */
    public static Bitmap flipBitmap(Bitmap bm, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * A 90 or 270 degree rotation swaps the sides; for example, 2048 by 1536 becomes 1536 by 2048.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Stores the chosen theme id, then tries three ways to open a wallpaper picker in order: the
     * direct live-wallpaper change screen with this app's service, the general live-wallpaper
     * chooser with a hint toast, then a vendor-specific action. A final toast tells the user to
     * set it by hand if none of them exists.
     */
    private void setLiveWallpaper(int id) {

        // commit() writes synchronously, so the id is on disk before any picker opens.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("current_theme_id", id).commit();


        try {
            ComponentName componentName = new ComponentName(getContext().getPackageName(),
                    getContext().getPackageName() + ".ParallaxWallpaperService");

            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);

            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    componentName);

            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            try {
                // The toast is built first but shown only after startActivityForResult returns
                // without throwing.
                Toast toast = Toast.makeText(getActivity(), "Choose 3D Parallax Background\n in the list to start the Live Wallpaper.", Toast.LENGTH_LONG);
                Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                startActivityForResult(intent, 1);
                toast.show();
            } catch (ActivityNotFoundException e1) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(getActivity(), "Please go to your system settings or long press on your homescreen to set Live Wallpaper", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Used in edit mode only. For each layer file found on disk it sets the preview layer, the
     * thumbnail, the delete button, the filled flag and one step of the count. The count starts at
     * zero because the fragment is new.
     */
    private void loadExistingLayers() {
        creativityQuote.setVisibility(View.GONE);
        File backLayer = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/back.jpg");
        if (backLayer.exists()) {
            previewImage.setLayerImage(0, backLayer, false);
            // With NO_CACHE the load does not read the memory cache and finishes later, so the
            // setImageBitmap(null) below clears the button until the file's image arrives.
            Picasso.get().load(backLayer)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(addLayerButton1);
            addLayerButton1.setImageBitmap(null);
            addLayerButton1.invalidate();
            deleteLayerButton1.setVisibility(View.VISIBLE);
            isLayer1Filled = true;
            filledLayerCount++;
        }

        File middleLayer = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/middle.png");
        if (middleLayer.exists()) {
            previewImage.setLayerImage(1, middleLayer, false);
            Picasso.get().load(middleLayer)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(addLayerButton2);
            addLayerButton2.setImageBitmap(null);
            addLayerButton2.invalidate();
            deleteLayerButton2.setVisibility(View.VISIBLE);
            addLayerButton2Mask.setVisibility(View.VISIBLE);
            isLayer2Filled = true;
            filledLayerCount++;
        }

        File topLayer = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/top.png");
        if (topLayer.exists()) {
            previewImage.setLayerImage(2, topLayer, false);
            Picasso.get().load(topLayer)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(addLayerButton3);
            addLayerButton3.setImageBitmap(null);
            addLayerButton3.invalidate();
            deleteLayerButton3.setVisibility(View.VISIBLE);
            addLayerButton3Mask.setVisibility(View.VISIBLE);
            isLayer3Filled = true;
            filledLayerCount++;

        }

        // Both buttons look active even when no layer file exists. Their handlers still check
        // filledLayerCount before acting.
        saveButton.setAlpha(1f);
        previewButton.setAlpha(1f);
    }

    /**
     * Registered in onCreateView and unregistered in onDestroy, on the app-local broadcast
     * manager.
     */
    private void registerDownloadReceiver() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("message_fail");
        intentFilter.addAction("message_progress");
        intentFilter.addAction("message_template_success");
        broadcastManager.registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Request code 1 leads, when granted, to the write request with code 2, and that grant leads
     * to pickImage. See onRequestPermissionsResult.
     */
    private void requestReadPermission() {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    private void requestWritePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }


    /**
     * Sends the user to this app's details page in system settings. Touching outside does not
     * dismiss it; only its buttons do.
     */
    private void showPermissionDeniedDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.permission_needed);
        builder.setMessage(R.string.permission_explain_never);
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getActivity().getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Shown before the first read request. OK starts the request chain, and Cancel or a touch
     * outside ends the pick.
     */
    private void showPermissionRationale() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.permission_needed);
        builder.setMessage(R.string.permission_explain);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                requestReadPermission();
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        });

        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Colours the snackbar's own view, so the colour applies to this snackbar only.
     */
    public static void showSnackbar(View view, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.bg_toast));
        snackbar.show();
    }

    /**
     * Called on a worker thread from onSaveTextureFinished. It needs all three layers and
     * thumb.jpg, zips the theme folder to parallax/upload.zip, rejects archives over 10 MiB, then
     * posts the zip with specialFxMode. Each early stop calls showSubmitButton so the user can try
     * again.
     */
    private void uploadTheme() {
        File backLayer = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/back.jpg");
        File middleLayer = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/middle.png");
        File topLayer = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/top.png");
        File thumbFilePath = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/thumb.jpg");


        if (!backLayer.exists() || !middleLayer.exists() || !topLayer.exists() || !thumbFilePath.exists()) {
            showSnackbar(parentLayout, "Please add all layers.");
            showSubmitButton();

        } else {

            String folder = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/";
            // The zip is written one level above the theme folder, so it is not part of the folder
            // being zipped.
            String zipDest = getContext().getExternalFilesDir(null) + "/parallax/upload.zip";

            try {
                BitmapLoader.zipFolder(folder, zipDest, false);
            } catch (IOException e) {
                e.printStackTrace();
                showSubmitButton();
                return;
            }


            File zipFile = new File(zipDest);
            // Size in MB with its fraction, so anything over 10 MiB is refused.
            float sizeMB = zipFile.length() / 1024f / 1024f;

            // For example, a zip of 12,582,912 bytes gives 12.0 and is refused, while exactly
            // 10,485,760 bytes gives 10.0 and is sent.
            if (sizeMB > 10) {
                showSnackbar(parentLayout, "Total file size exceed 10MB. Please try using smaller files.");
                showSubmitButton();
                return;
            }


            // create RequestBody instance from file

            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("application/zip"), zipFile);

            // MultipartBody.Part is used to send also the actual file name
            MultipartBody.Part body =
                    MultipartBody.Part.createFormData("theme", zipFile.getName(), requestFile);

            // Retrofit on Android runs these callbacks on the main thread, so they may touch views
            // directly.
            ApiClient.getFeedApi(false).uploadWallpaper(
                    specialFxMode,
                    body
            ).enqueue(new Callback<Object>() {
                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    submitProgressbar.setVisibility(View.GONE);
                    submitButton.setVisibility(View.VISIBLE);
                    showSnackbar(parentLayout, "Failed to submit. Please try again later.");
                }

                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply is handled as a failure, so both cases restore the
                        // submit button and show the same message.
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    submitProgressbar.setVisibility(View.GONE);
                    submitButton.setImageResource(R.drawable.confirm);
                    // After a successful submit the button shows a confirm icon and stops taking
                    // clicks, so the same theme cannot be sent twice from this screen.
                    submitButton.setClickable(false);
                    submitButton.show();
                    showSnackbar(parentLayout, "Theme submitted for review (up to 24 hours). Thanks for sharing!");
                }
            });


        }
    }

    /**
     * Undoes the submit click's progress, on the UI thread, when the upload stops before a
     * request, so the user can try again.
     */
    private void showSubmitButton() {
        // Posting to the button's handler moves the view changes onto the UI thread, since
        // uploadTheme runs on a worker thread.
        submitButton.post(new Runnable() {
            @Override
            public void run() {
                submitProgressbar.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows a finished layer file for index 0 to 2. It reloads the thumbnail, counts the layer
     * only if it was empty, shows the delete button and mask, and passes all three flags to the
     * preview surface. It is called from the download receiver, from bitmapTarget and from the
     * refresh result.
     */
    public void showLayerImage(int index, File imageFile) {

        creativityQuote.setVisibility(View.GONE);

        if (index == 0) {
            addLayerButton1.setImageBitmap(null);
            addLayerButton1.invalidate();
            // Only the back layer is centre-cropped to its button. The middle and top thumbnails
            // are just fitted.
            Picasso.get().load(imageFile)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .centerCrop()
                    .into(addLayerButton1);
            // The count goes up only when this layer was empty, so replacing a layer keeps it.
            if (!isLayer1Filled)
                filledLayerCount++;
            deleteLayerButton1.setVisibility(View.VISIBLE);
            isLayer1Filled = true;
            progressLayer1.setVisibility(View.GONE);
        } else if (index == 1) {
            addLayerButton2.setImageBitmap(null);
            addLayerButton2.invalidate();
            addLayerButton2Mask.setVisibility(View.VISIBLE);
            Picasso.get().load(imageFile)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .fit()
                    .into(addLayerButton2);

            if (!isLayer2Filled)
                filledLayerCount++;
            deleteLayerButton2.setVisibility(View.VISIBLE);
            progressLayer2.setVisibility(View.GONE);
            isLayer2Filled = true;
        } else if (index == 2) {
            // The top button's drawable is cleared as well, so no placeholder stays under the new
            // image.
            addLayerButton3.setImageDrawable(null);
            addLayerButton3.setImageBitmap(null);
            addLayerButton3.invalidate();
            addLayerButton3Mask.setVisibility(View.VISIBLE);
            Picasso.get().load(imageFile)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(addLayerButton3);
            if (!isLayer3Filled)
                filledLayerCount++;
            deleteLayerButton3.setVisibility(View.VISIBLE);
            progressLayer3.setVisibility(View.GONE);
            isLayer3Filled = true;
        }

        previewButton.setAlpha(1f);
        if (filledLayerCount > 0)
            saveButton.setAlpha(1f);

        // Records this theme as the current preview before the surface view is told to refresh.
        prefs.edit().putInt("current_preview_id", themeId).apply();
        previewSurfaceView.setLayersFilled(isLayer1Filled, isLayer2Filled, isLayer3Filled);
        previewSurfaceView.refresh();
    }

    @Override
    public void onThemeLoaded() {
    }

    /**
     * Called once the requested screenshot has been written. If the share flow set uploadPending,
     * the flag is cleared and uploadTheme runs on a new thread because it zips files. Otherwise
     * the save is finished: a normal theme goes back to OpenActivity and a sub theme is set as the
     * live wallpaper. Then the event is logged and a "theme_created" broadcast is sent.
     */
    @Override
    public void onSaveTextureFinished(final File resultFile) {

        if (uploadPending) {
            uploadPending = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadTheme();
                }
            }).start();
        } else {

            if (!isSubTheme) {
                // The activity is checked both before posting and inside the runnable, because the
                // fragment can be detached between the two.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                ((OpenActivity) getActivity()).removeDownloadedTheme(0);
                                ((OpenActivity) getActivity()).onAdLoadedState(themeId);
                            }
                        }
                    });

            } else {
                setLiveWallpaper(themeId);
            }

            analytics.logEvent("theme_created", new Bundle());
            Intent finishIntent = new Intent("theme_created");
            finishIntent.setAction("theme_created");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(finishIntent);
        }
    }

    /**
     * The request codes used here are: 5 for the library browser, 3 for the image picker and 4 for
     * refresh. A result code of pickFromDeviceResultCode (55) from the library means the user chose
     * to use an image from the device.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A library result needs extras. A missing selectedLayerId falls back to id 0.
        if (requestCode == browseLibraryRequestCode && resultCode == Activity.RESULT_OK) {
            if (data == null || data.getExtras() == null)
                return;
            int libraryId = data.getIntExtra("selectedLayerId", 0);
            boolean wantSub = data.getBooleanExtra("wantSub", false);

            if (wantSub) {

                Intent subIntent = new Intent();

            } else {
                // The download is started first, then the layer's views switch to an empty
                // progress bar. The receiver turns them back on success or failure.
                downloadLibraryLayer(libraryId);
                if (layerIndex == 0) {
                    addLayerButton1.setVisibility(View.INVISIBLE);
                    progressLayer1.setProgress(0);
                    progressLayer1.setVisibility(View.VISIBLE);
                    deleteLayerButton1.setVisibility(View.INVISIBLE);
                } else if (layerIndex == 1) {
                    addLayerButton2.setVisibility(View.INVISIBLE);
                    progressLayer2.setProgress(0f);
                    progressLayer2.setVisibility(View.VISIBLE);
                    deleteLayerButton2.setVisibility(View.INVISIBLE);
                    addLayerButton2Mask.setVisibility(View.INVISIBLE);
                } else if (layerIndex == 2) {
                    addLayerButton3.setVisibility(View.INVISIBLE);
                    progressLayer3.setProgress(0f);
                    progressLayer3.setVisibility(View.VISIBLE);
                    deleteLayerButton3.setVisibility(View.INVISIBLE);
                    addLayerButton3Mask.setVisibility(View.INVISIBLE);
                }
            }
        } else if (requestCode == browseLibraryRequestCode && resultCode == pickFromDeviceResultCode) {
            // Without read permission the pick goes through the rationale, then the read request,
            // then the write request. Only a granted write request calls pickImage.
            if (hasReadStoragePermission()) {
                pickImage();
            } else {
                showPermissionRationale();
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Importing a device image makes later shares send a real upload; see
            // onUploadButtonClick.
            isFreshTheme = false;
            try {

                if (layerIndex == 0) {
                    layerFileName = "back.jpg";
                    addLayerButton1.setImageBitmap(null);
                    addLayerButton1.invalidate();
                    // Progress is set to a fixed 50 because the device import reports no real
                    // progress.
                    progressLayer1.setProgress(50);
                    progressLayer1.setVisibility(View.VISIBLE);
                } else if (layerIndex == 1) {
                    layerFileName = "middle.png";
                    addLayerButton2.setImageBitmap(null);
                    addLayerButton2.invalidate();
                    progressLayer2.setProgress(50);
                    progressLayer2.setVisibility(View.VISIBLE);
                } else if (layerIndex == 2) {
                    layerFileName = "top.png";
                    addLayerButton3.setImageBitmap(null);
                    addLayerButton3.invalidate();
                    progressLayer3.setProgress(50);
                    progressLayer3.setVisibility(View.VISIBLE);
                }

                String saveFolder = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/";
                File folder = new File(saveFolder);
                if (!folder.exists()) {
                    folder.mkdirs();
                } else {
                    File existingFile = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/" + layerFileName);
                    // An existing layer file is kept as bup_<name>, for example
                    // parallax/-2/bup_middle.png. In edit mode, saving deletes these backups.
                    if (existingFile.exists()) {
                        existingFile.renameTo(new File(saveFolder + "bup_" + layerFileName));
                    }
                }


                selectedImageUri = data.getData();

                int imageHeight = 0;
                int imageWidth = 0;


                try {
                    // A bounds-only decode reads the width and height without allocating pixels.
                    // If it fails, both stay 0 and the image is treated as portrait below.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream input = getContext().getContentResolver().openInputStream(selectedImageUri);

                    BitmapFactory.decodeStream(input, null, options);
                    input.close();

                    imageHeight = options.outHeight;
                    imageWidth = options.outWidth;
                } catch (Exception ex) {
                }

                if (imageWidth > imageHeight) {
                    // A 0 in Picasso's resize keeps the aspect ratio. A 4000 by 3000 image becomes
                    // 2048 by 1536, and a 3000 by 4000 image becomes 1536 by 2048.
                    Picasso.get().load(selectedImageUri).resize(2048, 0).into(bitmapTarget);
                } else {
                    Picasso.get().load(selectedImageUri).resize(0, 2048).into(bitmapTarget);
                }


            } catch (Exception e) {
            }
        }

        // This check stands apart from the chain above, so it runs after any of those branches. It
        // shows outputFile, the last file bitmapTarget wrote, for the current layerIndex.
        if (requestCode == refreshRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            saveButton.setAlpha(1f);
            showLayerImage(layerIndex, outputFile);
        }
    }

    /**
     * Sets layerIndex before opening the library so the result handlers know which layer the pick
     * is for. Only the back layer passes isLayerSelection as false.
     */
    @OnClick(R.id.addLayerButton1)
    public void onAddLayer1ButtonClicked(View view) {
        layerIndex = 0;
        Intent browseIntent = new Intent(getContext(), BrowseLibraryActivity.class);
        browseIntent.putExtra("isLayerSelection", false);
        browseIntent.putExtra("isSub", isSubTheme);
        startActivityForResult(browseIntent, browseLibraryRequestCode);
        // Replaces the default activity transition with the zoom-in animation.
        getActivity().overridePendingTransition(R.anim.zoom_in, 0);
    }


    @OnClick(R.id.addLayerButton2)
    public void onAddLayer2ButtonClicked(View view) {
        layerIndex = 1;
        Intent browseIntent = new Intent(getContext(), BrowseLibraryActivity.class);
        browseIntent.putExtra("isLayerSelection", true);
        browseIntent.putExtra("isSub", isSubTheme);
        startActivityForResult(browseIntent, browseLibraryRequestCode);
        getActivity().overridePendingTransition(R.anim.zoom_in, 0);
    }

    @OnClick(R.id.addLayerButton3)
    public void onAddLayer3ButtonClicked(View view) {
        layerIndex = 2;
        Intent browseIntent = new Intent(getContext(), BrowseLibraryActivity.class);
        browseIntent.putExtra("isLayerSelection", true);
        browseIntent.putExtra("isSub", isSubTheme);
        startActivityForResult(browseIntent, browseLibraryRequestCode);
        getActivity().overridePendingTransition(R.anim.zoom_in, 0);
    }

    /**
     * Binds the views and then sets up either a new theme or an edited one. A new theme gets a
     * fresh negative id, an emptied folder and a data file. An edited theme gets its id from the
     * arguments, its existing layers and its effect mode. Listeners and the download receiver are
     * installed last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_theme, null, false);
        ButterKnife.bind(this, root);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());


        Bundle args = getArguments();
        // Reset on each view creation, so a re-created view starts again in the state where
        // sharing sends nothing.
        isFreshTheme = true;
        analytics = FirebaseAnalytics.getInstance(getContext());

        if (args != null) {
            isEditMode = args.getBoolean("isEdit", false);
            isSubTheme = args.getBoolean("isSub", false);
        }

        if (!isEditMode) {
            // The new id is one below the last saved one. With no saved value the default -1 gives
            // -2, and a saved -5 gives -6. The index is stored only on save, so an unsaved theme's
            // id is handed out again next time.
            themeId = prefs.getInt("key_user_theme_index", -1);

            // a new user theme takes the next lower (negative) index
            themeId--;

            String saveFolder = getActivity().getExternalFilesDir(null) + "/parallax/" + themeId + "/";
            File folder = new File(saveFolder);

            // Clears leftovers from an earlier unsaved theme that had the same id, before the
            // data file below is written into the new folder.
            if (folder.exists())
                deleteNow(folder);
            folder.mkdirs();


            String dataFilePath = getActivity().getExternalFilesDir(null) + "/parallax/" + themeId + "/data";


            // The data file records the folder name so that the theme can be found by its id. The
            // effect mode in preferences starts at 0 for a new theme.
            SearchResult sr = new SearchResult();
            sr.setFolderName(themeId + "");
            prefs.edit().putInt("current_preview_id", themeId).putInt("current_theme_fx_mode", 0).commit();

            try {
                BitmapLoader.saveObject(sr, dataFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The save button stays dimmed until a layer is added.
            saveButton.setAlpha(0.5f);
        } else {
            // Edit mode assumes the arguments carry themeId. For example, "123.zip" becomes 123,
            // and any text that does not parse gives 0.
            String thumbIdStr = args.getString("themeId");
            thumbIdStr = thumbIdStr.replace(".zip", "");
            try {
                themeId = Integer.parseInt(thumbIdStr);
            } catch (NumberFormatException nfe) {
                themeId = 0;
            }
            String themeName = args.getString("themeName", "");

            specialFxMode = args.getInt("specialFx", 0);
            lastSpecialFxMode = specialFxMode;

            loadExistingLayers();

            // The name of the first entry in fx/ overrides the specialFx argument.
            // prepareThemeFolders clears fx/ in edit mode, so normally only one entry exists.
            File fxFile = new File(getActivity().getExternalFilesDir(null) + "/parallax/" + themeId + "/fx");
            File[] fxFiles = fxFile.listFiles();
            if (fxFiles != null && fxFiles.length > 0) {
                String name = fxFiles[0].getName();
                try {
                    specialFxMode = Integer.parseInt(name);
                } catch (NumberFormatException nfe) {
                    specialFxMode = 0;
                }
            }

            // The guard keeps a stored mode beyond the spinner's entries from being selected.
            // Passing false selects without animation.
            if (specialFxMode < specialFxSpinner.getCount()) {
                specialFxSpinner.setSelection(specialFxMode, false);
            }

            prefs.edit().putInt("current_preview_id", themeId).commit();

            previewSurfaceView.setIsEditMode(true);
            previewSurfaceView.setLayersFilled(isLayer1Filled, isLayer2Filled, isLayer3Filled);

        }

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Preview opens only with at least one layer and passes the three flags so that
                // the preview shows just the filled layers.
                if (filledLayerCount > 0) {
                    prefs.edit().putInt("current_preview_id", themeId).apply();
                    Intent previewIntent = new Intent(getContext(), FullPreviewActivity.class);
                    previewIntent.putExtra("current_preview_id", themeId);
                    previewIntent.putExtra("isEdit", true);
                    previewIntent.putExtra("isLayer1Filled", isLayer1Filled);
                    previewIntent.putExtra("isLayer2Filled", isLayer2Filled);
                    previewIntent.putExtra("isLayer3Filled", isLayer3Filled);
                    startActivity(previewIntent);
                }
            }
        });


        specialFxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The item id is used as the effect mode. Nothing is done when it equals the last
                // applied mode.
                if (lastSpecialFxMode != (int) id) {
                    specialFxMode = (int) id;
                    previewImage.setSpecialFxMode(specialFxMode);
                    prefs.edit().putInt("current_theme_fx_mode", specialFxMode).apply();

                    String dataFilePath = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/data";
                    File dataFile = new File(dataFilePath);

                    try {
                        // The data file is rewritten only if it exists and deserializes. I/O and
                        // class errors are printed, and the preview still refreshes and the mode
                        // is still recorded.
                        SearchResult savedResult = (SearchResult) BitmapLoader.loadObject(dataFilePath);

                        if (dataFile.exists() && savedResult != null) {
                            savedResult.setSpecialFx(specialFxMode);
                            BitmapLoader.saveObject(savedResult, dataFilePath);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    previewSurfaceView.refresh();
                    lastSpecialFxMode = (int) id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // For a sub theme the save button also sets the wallpaper (see onSaveTextureFinished), so
        // its label says so.
        if (isSubTheme) {
            saveButton.setText(getString(R.string.set_as_wallpaper));
        }

        registerDownloadReceiver();

        // After these calls, onThemeLoaded and onSaveTextureFinished are called back by the
        // surface view.
        previewSurfaceView.setOnThemeLoadedListener(this);
        previewSurfaceView.setOnSaveTextureFinishedListener(this);

        return root;
    }

    /**
     * Acts only if back.jpg exists. The file is removed on a background thread, the placeholder is
     * shown, the count goes down (never below zero), both buttons are dimmed when it reaches zero,
     * and the preview layer and filled flag are cleared.
     */
    @OnClick(R.id.deleteLayerButton1)
    public void onDeleteLayer1ButtonClicked(View view) {

        String saveFilepath = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/back.jpg";
        File existingFile = new File(saveFilepath);
        if (existingFile.exists()) {
            deleteRecursively(existingFile);
            addLayerButton1.setImageBitmap(null);
            addLayerButton1.invalidate();

            Picasso.get().load(R.drawable.add_layer1x)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(addLayerButton1);
            if (filledLayerCount > 0)
                filledLayerCount--;
            if (filledLayerCount == 0) {
                saveButton.setAlpha(0.5f);
                previewButton.setAlpha(0.5f);
            }

            previewImage.setLayerImage(0, null, false);
            previewImage.invalidate();
            deleteLayerButton1.setVisibility(View.INVISIBLE);
            isLayer1Filled = false;
            previewSurfaceView.setLayersFilled(isLayer1Filled, isLayer2Filled, isLayer3Filled);

            previewSurfaceView.refresh();
        }

    }

    /**
     * Same steps as the layer 1 delete for middle.png, and it also hides the layer 2 mask.
     */
    @OnClick(R.id.deleteLayerButton2)
    public void onDeleteLayer2ButtonClicked(View view) {
        String saveFilepath = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/middle.png";
        File existingFile = new File(saveFilepath);
        if (existingFile.exists()) {
            deleteRecursively(existingFile);
            addLayerButton2.setImageBitmap(null);
            addLayerButton2.invalidate();
            Picasso.get().load(R.drawable.add_layer2x)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(addLayerButton2);
            if (filledLayerCount > 0)
                filledLayerCount--;
            if (filledLayerCount == 0) {
                saveButton.setAlpha(0.5f);
                previewButton.setAlpha(0.5f);
            }
            previewImage.setLayerImage(1, null, false);
            previewImage.invalidate();
            deleteLayerButton2.setVisibility(View.INVISIBLE);
            addLayerButton2Mask.setVisibility(View.INVISIBLE);
            isLayer2Filled = false;
            previewSurfaceView.setLayersFilled(isLayer1Filled, isLayer2Filled, isLayer3Filled);

            previewSurfaceView.refresh();
        }

    }


    /**
     * Same steps as the layer 1 delete for top.png, and it also hides the layer 3 mask.
     */
    @OnClick(R.id.deleteLayerButton3)
    public void onDeleteLayer3ButtonClicked(View view) {
        String saveFilepath = getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/top.png";
        File existingFile = new File(saveFilepath);
        if (existingFile.exists()) {
            deleteRecursively(existingFile);
            addLayerButton3.setImageBitmap(null);
            addLayerButton3.invalidate();
            Picasso.get().load(R.drawable.add_layer3x)
                    .fit()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(addLayerButton3);
            if (filledLayerCount > 0)
                filledLayerCount--;
            if (filledLayerCount == 0) {
                saveButton.setAlpha(0.5f);
                previewButton.setAlpha(0.5f);
            }

            previewImage.setLayerImage(2, null, false);
            previewImage.invalidate();
            deleteLayerButton3.setVisibility(View.INVISIBLE);
            addLayerButton3Mask.setVisibility(View.INVISIBLE);
            isLayer3Filled = false;
            previewSurfaceView.setLayersFilled(isLayer1Filled, isLayer2Filled, isLayer3Filled);

            previewSurfaceView.refresh();
        }

    }


    @Override
    public void onDestroy() {
        // The renderer's resources are released before the receiver is removed and the fragment is
        // destroyed.
        previewSurfaceView.releaseResources();

        if (downloadReceiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
            broadcastManager.unregisterReceiver(downloadReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The renderer pauses with the fragment and resumes in onResume, so it does not draw while
        // the screen is hidden.
        previewSurfaceView.pauseRenderer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the read request and code 2 the write request from this fragment. A granted
        // read asks for write, a granted write opens the picker, and a denied write ends the pick
        // without a message.
        switch (requestCode) {
            case 1:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestWritePermission();
                } else {
                    // Permission request was denied.
                    // A denied read request always leads to the dialog that sends the user to the
                    // app's system settings.
                    showPermissionDeniedDialog();

                }
                break;


            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();

                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        previewSurfaceView.resumeRenderer();
    }

    /**
     * In edit mode, the files of layers left empty and every bup_ backup are deleted before the
     * screenshot. For a new theme the negative id is stored, so the next new theme gets the next
     * lower id; for example, saving -6 makes the next one -7.
     */
    @OnClick(R.id.set_wallpaper_button_vip)
    public void onSaveButtonClicked(View view) {


        // Saving requires at least one layer. The write itself happens in
        // previewSurfaceView.requestScreenshot(), and the result comes back through
        // onSaveTextureFinished.
        if (filledLayerCount > 0) {

            // Markers are created first; in edit mode this also replaces the old fx/ entry with
            // the current mode.
            prepareThemeFolders("myTheme" + themeId);

            if (isEditMode) {
                if (!isLayer1Filled) {
                    File backFile = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/back.jpg");
                    deleteRecursively(backFile);
                }

                if (!isLayer2Filled) {
                    File middleFile = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/middle.png");
                    deleteRecursively(middleFile);
                }

                if (!isLayer3Filled) {
                    File topFile = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/top.png");
                    deleteRecursively(topFile);
                }


                File backUp = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/bup_back.jpg");
                if (backUp.exists())
                    deleteRecursively(backUp);

                backUp = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/bup_middle.png");
                if (backUp.exists())
                    deleteRecursively(backUp);

                backUp = new File(getContext().getExternalFilesDir(null) + "/parallax/" + themeId + "/bup_top.png");
                if (backUp.exists())
                    deleteRecursively(backUp);
            } else {

                if (themeId < 0) {
                    prefs.edit().putInt("key_user_theme_index", themeId).apply();
                }
            }


            previewSurfaceView.requestScreenshot();

        }
    }

    @OnClick(R.id.submitThemeButton)
    public void onUploadButtonClick() {

        // The dialog needs a context, so a click while the fragment is detached does nothing.
        if (getContext() == null)
            return;

        new AlertDialog.Builder(getContext())
                .setTitle("Share Wallpaper")
                .setMessage("Are you sure you want to share this wallpaper with other users and make it public?\n\n" +
                        "Please do not upload personal photos. All uploaded images will be reviewed.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // When the theme has no device image or uploads are turned off, the
                        // confirm state appears after 1.5 seconds and nothing is sent.
                        if (isFreshTheme || !OpenActivity.uploadEnabled) {

                            submitProgressbar.setVisibility(View.VISIBLE);
                            submitButton.hide();
                            // A Handler made here uses the main looper, because click handlers run
                            // on the UI thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    submitProgressbar.setVisibility(View.GONE);
                                    submitButton.setImageResource(R.drawable.confirm);
                                    submitButton.setClickable(false);
                                    submitButton.show();
                                    showSnackbar(parentLayout, "Wallpaper submitted for review (up to 24 hours). Thanks for sharing.");
                                }
                            }, 1500);
                        } else {
                            submitProgressbar.setVisibility(View.VISIBLE);
                            submitButton.setVisibility(View.GONE);
                            // The flag has to be set before requestScreenshot, because the finish
                            // callback checks it to choose upload over the normal save flow.
                            uploadPending = true;
                            previewSurfaceView.requestScreenshot();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).setIcon(R.drawable.post).show();
    }
}

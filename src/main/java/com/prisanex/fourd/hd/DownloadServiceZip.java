/*
 * Downloads a theme as a single zip from baseUrl plus pathFolderName into
 * parallax/<themeId>/<themeId>.zip in app external storage, then extracts it under parallax/ and
 * deletes the zip. Before the download it writes the search result as a data file in the theme
 * folder. writeResponse streams the body with throttled progress broadcasts, then calls
 * finishDownload, which runs unzipTheme. When extraction succeeds, message_success is broadcast
 * with the theme id, name and pro and reward flags. When the request, the write or the extraction
 * fails, message_fail is broadcast and the theme folder is removed on a background thread.
 */
package com.prisanex.fourd.hd;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.Toast;

import app.feed.FeedApi;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;

public class DownloadServiceZip extends IntentService {

    private String pathFolderName;
    private String themeName;
    private int themeId;
    private DownloadProgress downloadState;
    private float totalMb;
    private int layerIndex;
    private boolean oneLayerOnly;
    private int userThemeIndex;
    private String folderPath;
    private String baseUrl;
    private boolean isRecent;
    /**
     * Only slot 0, which holds the <themeId>.zip name, is used.
     */
    private String[] fileNames = new String[7];
    private SearchResult searchResult;
    private int isPro;
    private boolean needsReward;

    public DownloadServiceZip() {
        super("Download Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Per-download state is reset because IntentService reuses one instance for queued
        // intents.
        themeId = 0;
        downloadState = new DownloadProgress();

        if (intent.getExtras() != null) {
            themeId = intent.getIntExtra("themeId",-1);
            // For example, themeId 12 gives the archive name "12.zip".
            fileNames[0] = themeId + ".zip";
            themeName = intent.getStringExtra("themeName");
            int layer1Mode = intent.getIntExtra("layer1Mode", 0);
            int layer2Mode = intent.getIntExtra("layer2Mode", 0);
            int specialFx = intent.getIntExtra("specialFx", 0);
            isPro = intent.getIntExtra("isPro",0);
            needsReward = intent.getBooleanExtra("needsReward",false);
            oneLayerOnly = intent.getBooleanExtra("isOneLayerOnly", false);
            layerIndex = intent.getIntExtra("downloadLayerIndex",0);
            userThemeIndex = intent.getIntExtra("userThemeIndex",0);
            baseUrl = intent.getStringExtra("baseUrl");
            isRecent = intent.getBooleanExtra("isRecent",false);
            pathFolderName = intent.getStringExtra("pathFolderName");
            int mask1Mode = intent.getIntExtra("mask1Mode", 0);
            int mask2Mode = intent.getIntExtra("mask2Mode", 0);
            int mask3Mode = intent.getIntExtra("mask3Mode", 0);
            searchResult = intent.getParcelableExtra("searchResult");
            // Here the data file is keyed by themeId, not userThemeIndex.
            String dataPath = getExternalFilesDir(null)+"/parallax/"+themeId+"/data";

            try {
                // The theme folder is created first so saveObject has a parent directory to write
                // into.
                new File(dataPath).getParentFile().mkdirs();
                BitmapLoader.saveObject(searchResult, dataPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        downloadFile(themeId,fileNames[0]);
    }

    private void downloadFile(int themeId, String fileName) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl);

        Retrofit retrofit = builder.build();

        FeedApi feedApi = retrofit.create(FeedApi.class);

        // pathFolderName holds the whole relative path of the zip, resolved against baseUrl.
        Call<ResponseBody> call = feedApi.downloadFile(this.pathFolderName);

        try {
            // Extraction happens inside writeResponse. Exceptions it does not catch land here and
            // are reported as a failed download.
            writeResponse(call.execute().body(), fileName);
        } catch (Exception e) {
            onDownloadFailed();
            e.printStackTrace();
        }
    }

    private void onProgress(DownloadProgress download) {
    }

    private void writeResponse(ResponseBody responseBody, String fileName) throws IOException {
        byte[] data = new byte[1024 * 4];
        long fileSize = responseBody.contentLength();

        InputStream inputStream = new BufferedInputStream(responseBody.byteStream(), 1024 * 8);

        // In one-layer mode this changes themeId for the output folder, for later broadcasts and
        // for the archive path in unzipTheme.
        if (oneLayerOnly) {
            themeId = userThemeIndex;
        }

        File outputFile;
        // folderPath set here is what unzipTheme later uses to delete the archive.
        folderPath = getExternalFilesDir(null)+"/parallax/"+themeId+"/";
        outputFile = new File(folderPath);
        if(!outputFile.exists())
            outputFile.mkdirs();

        outputFile = new File(folderPath,fileName);

        OutputStream outputStream = new FileOutputStream(outputFile.getAbsolutePath());
        try {
            long total = 0;
            long started = System.currentTimeMillis();
            int timeCount = 1;
            DownloadProgress downloadState = new DownloadProgress();
            int percent = 0;

            while(true) {
                int count = inputStream.read(data);
                if (count == -1)
                    break;

                total += count;

                this.totalMb = roundFloat(1,fileSize / 1048576f);

                float downloadedMb = roundFloat(1,total / 1048576f);

                // The percent is computed as in the per-file service, e.g. 2,097,152 of 4,194,304
                // bytes gives 50.
                percent = (int) ((total * 100) / fileSize);

                long elapsed = System.currentTimeMillis() - started;

                downloadState.setTotalMb(this.totalMb);

                // Progress is broadcast at about 300 ms intervals; the done state is sent by
                // finishDownload.
                if (elapsed > 300 * timeCount) {
                    downloadState.setDownloadedMb(downloadedMb);
                    downloadState.setPercent(percent);
                    onProgress(downloadState);
                    broadcastProgress(downloadState,"message_progress");
                    timeCount++;
                }

                outputStream.write(data, 0, count);
            }

            // FileOutputStream writes straight to the file without buffering, so the whole archive
            // is on disk when finishDownload reads it, even though the stream is still open.
            finishDownload();

            outputStream.flush();
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }

    /**
     * Marks the state done and extracts the zip, then broadcasts message_success, or reports a
     * failed extraction as a failed download.
     */
    private void finishDownload() {
        Intent openThemesIntent = new Intent(this, OpenActivity.class);
        openThemesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openThemesIntent.putExtra("key_open_my_themes","true");
        openThemesIntent.putExtra("themeId",themeId);
        openThemesIntent.putExtra("isPro",isPro);
        openThemesIntent.putExtra("needsReward",needsReward);
        openThemesIntent.putExtra("themeName",themeName);
        // The state is set before extraction, and this same object is broadcast on success.
        downloadState.setPercent(100);
        downloadState.setState(0);
        // zipPath is the parallax root. unzipTheme reads <root>/<themeId>/<zipName> and resolves
        // entry names against the root.
        if (!unzipTheme(getExternalFilesDir(null)+"/parallax/", fileNames[0])) {
            onDownloadFailed();
            return;
        }
        PendingIntent openThemesPendingIntent = PendingIntent.getActivity(this, 0, openThemesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        broadcastProgress(downloadState,"message_success");
    }

    private void onDownloadFailed() {
        DownloadProgress downloadState = new DownloadProgress();
        downloadState.setState(0);
        downloadState.setPercent(100);
        broadcastProgress(downloadState,"message_fail");
        deleteThemeFiles(themeId);
    }

    public static Float roundFloat(int places, Float value) {
        // Same rounding as above: 1.15f rounds to 1.2, and 0.01 rounds up to 0.1.
        return new BigDecimal(Float.toString(value)).setScale(places, BigDecimal.ROUND_UP).floatValue();
    }

    private void broadcastProgress(DownloadProgress download, String action){
        Intent intent = new Intent(action);
        intent.setAction(action);
        intent.putExtra("download", download);
        intent.putExtra("themeId",themeId);
        intent.putExtra("themeName",themeName);
        intent.putExtra("downloadLayerIndex",layerIndex);
        intent.putExtra("isPro",isPro);
        intent.putExtra("needsReward",needsReward);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because a directory with contents cannot be deleted.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        fileOrDirectory.delete();
    }

    private boolean unzipTheme(final String zipPath, final String zipName) {
        try (FileInputStream fileInputStream = new FileInputStream(zipPath + themeId + "/" + zipName);
             ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream)))
        {
            ZipEntry zipEntry = null;
            byte[] buffer = new byte[1024];
            int count = 0;
            // The trailing separator stops a sibling folder such as parallax2/ from passing the
            // prefix check below.
            String targetRoot = new File(zipPath).getCanonicalPath() + File.separator;
            while ((zipEntry = zipInputStream.getNextEntry()) != null)
            {
                String zipEntryName = zipEntry.getName();

                // Names are matched by substring, so any entry containing mask1.jpg is written as
                // <themeId>/data1. For example, "12/mask1.jpg" becomes "12/data1". A later check
                // in this pass can replace an earlier rename.
                if (zipEntryName.contains("mask1.jpg")) {
                    zipEntryName = themeId + "/data1";
                }
                if (zipEntryName.contains("mask2.jpg")) {
                    zipEntryName = themeId + "/data2";
                }
                if (zipEntryName.contains("mask3.jpg")) {
                    zipEntryName = themeId + "/data3";
                }
                // In recent-format archives, numbered or named layer files are renamed into the
                // theme folder; for example, with themeId 5, "0.jpg" becomes "5/back.jpg". Entries
                // that match no rule keep their own paths under the parallax root.
                if (isRecent) {
                    if (zipEntryName.contains("0.jpg") || zipEntryName.contains("back.jpg")) {
                        zipEntryName = themeId + "/back.jpg";
                    }
                    if (zipEntryName.contains("1.png") || zipEntryName.contains("middle.png")) {
                        zipEntryName = themeId + "/middle.png";
                    }
                    if (zipEntryName.contains("2.png") || zipEntryName.contains("top.png")) {
                        zipEntryName = themeId + "/top.png";
                    }
                    if (zipEntryName.contains("3.jpg") || zipEntryName.contains("thumb.jpg")) {
                        zipEntryName = themeId + "/thumb.jpg";
                    }
                }

                // Skip entries that would be written outside the target folder
                if (!new File(zipPath + zipEntryName).getCanonicalPath().startsWith(targetRoot)) {
                    continue;
                }

                if (zipEntry.isDirectory())
                {
                    // A file entry whose parent folder does not exist makes FileOutputStream throw
                    // FileNotFoundException, which ends extraction with false.
                    new File(zipPath + zipEntryName).mkdirs();
                }
                else
                {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(zipPath + zipEntryName)) {
                        while ((count = zipInputStream.read(buffer)) != -1)
                        {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    }

                    zipInputStream.closeEntry();
                }
            }

        } catch (IOException e)
        {
            e.printStackTrace();
            // Returning false makes finishDownload report a failed download, which deletes the
            // theme folder.
            return false;
        }
        // folderPath is the <themeId>/ folder set in writeResponse, so this removes the downloaded
        // zip. If extraction threw, finishDownload removes the whole folder instead.
        new File(folderPath+zipName).delete();
        return true;
    }

    public void deleteThemeFiles(int themeId) {

        // The folder deleted is the one for the current themeId, which in one-layer mode is
        // userThemeIndex.
        folderPath = getExternalFilesDir(null)+"/parallax/"+themeId+"/";
        final File themeFolder = new File(folderPath);
        try{
            // Deletion runs on its own thread, so the service returns without waiting. The catch
            // covers only starting that thread.
            Thread deleteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteRecursive(themeFolder);
                }
            });
            deleteThread.start();
        }
        catch(Exception e){
            Toast.makeText(this, "Failed to delete folder: " + themeId,
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }
}

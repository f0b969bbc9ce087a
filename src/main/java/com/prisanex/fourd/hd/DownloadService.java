/*
 * Downloads one theme layer file with Retrofit into app external storage under
 * parallax/<userThemeIndex>/, and reports progress and outcome through local broadcasts.
 * onHandleIntent fills the file list from the extras, saves the search result as a data file for
 * full downloads, and then fetches the layer chosen by downloadLayerIndex. writeResponse streams
 * the body to disk with throttled progress broadcasts and then calls downloadNext. downloadNext
 * walks the later non-null file names, or finishes at once in one-layer mode. Any exception from
 * the request or the write reaches onDownloadFailed, which broadcasts message_fail and removes the
 * theme folder for a full download.
 */
package com.prisanex.fourd.hd;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.feed.FeedApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;

public class DownloadService extends IntentService {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private String pathFolderName;
    private String themeName;
    private int themeId;
    private int layer1Mode;
    private int layer2Mode;
    private int specialFx;
    private DownloadProgress downloadState;
    /**
     * Index into fileNames of the file being fetched. It is reset for each intent.
     */
    private int currentFileIndex = 0;
    private float totalMb;
    private int layerIndex;
    private boolean oneLayerOnly;
    private int userThemeIndex;
    private String folderPath;
    /**
     * Slots 0 to 3 are filled for every intent. Slots 4 to 6 are filled only when the matching
     * mask mode is positive, and downloadNext skips null slots.
     */
    private String[] fileNames = new String[7];
    private int mask1Mode;
    private int mask2Mode;
    private int mask3Mode;
    private SearchResult searchResult;

    public DownloadService() {
        super("Download Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles queued intents one at a time on the same instance, so per-download
        // state is reset here.
        themeId = 0;
        currentFileIndex = 0;
        downloadState = new DownloadProgress();
        fileNames[0] = "back.jpg";
        fileNames[1] = "middle.png";
        fileNames[2] = "top.png";
        fileNames[3] = "thumb.jpg";

        // Notification channels exist only from Android O. Older versions just fetch the manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("parallax_download_channel", name, importance);
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
        else {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        if (intent.getExtras() != null) {
            themeId = intent.getIntExtra("themeId",-1);
            themeName = intent.getStringExtra("themeName");
            layer1Mode = intent.getIntExtra("layer1Mode",0);
            layer2Mode = intent.getIntExtra("layer2Mode",0);
            specialFx = intent.getIntExtra("specialFx",0);
            oneLayerOnly = intent.getBooleanExtra("isOneLayerOnly",false);
            layerIndex = intent.getIntExtra("downloadLayerIndex",0);
            userThemeIndex = intent.getIntExtra("userThemeIndex",0);
            pathFolderName = intent.getStringExtra("pathFolderName");
            mask1Mode = intent.getIntExtra("mask1Mode",0);
            mask2Mode = intent.getIntExtra("mask2Mode",0);
            mask3Mode = intent.getIntExtra("mask3Mode",0);
            searchResult = intent.getParcelableExtra("searchResult");
            // The data file goes under userThemeIndex, the same folder that writeResponse writes
            // into.
            String dataPath = getExternalFilesDir(null)+"/parallax/"+userThemeIndex+"/data";

            // A one-layer download goes into the editor's theme, which keeps its own data file.
            if (!oneLayerOnly) {
                try {
                    BitmapLoader.saveObject(searchResult, dataPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mask1Mode > 0) {
                fileNames[4] = "mask1.jpg";
            }
            if (mask2Mode > 0) {
                fileNames[5] = "mask2.jpg";
            }
            if (mask3Mode > 0) {
                fileNames[6] = "mask3.jpg";
            }
        }

        // Only layers 0 to 2 start a download. Any other index leaves the intent with nothing
        // fetched.
        if (layerIndex == 0) {
            downloadFile(themeId,"back.jpg");
        }
        if (layerIndex == 1) {
            downloadFile(themeId,"middle.png");
        }
        if (layerIndex == 2) {
            downloadFile(themeId,"top.png");
        }
    }

    private void downloadFile(int themeId, String fileName) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(pathFolderName);

        Retrofit retrofit = builder.build();

        FeedApi feedApi = retrofit.create(FeedApi.class);

        String path;
        if (oneLayerOnly) {
            // In one-layer mode, index 0 fetches a background jpg and higher indexes fetch a layer
            // png, both named by themeId. For a full download with themeId 12, top.png is fetched
            // from pathFolderName + "/12/top.png".
            path = layerIndex<1 ? "templates/backgrounds/"+themeId+".jpg" : "templates/layers/"+themeId+".png";
        }
        else {
            path = pathFolderName+"/"+themeId+"/"+fileName;
        }

        Call<ResponseBody> call = feedApi.downloadFile(path);

        try {
            // writeResponse starts the next file itself, so a whole theme download nests inside
            // this call. A failure anywhere in that chain lands in this catch.
            writeResponse(call.execute().body(), fileName);
        } catch (Exception e) {
            onDownloadFailed();
            e.printStackTrace();
        }
    }

    private void downloadNext() {
        currentFileIndex++;
        if (oneLayerOnly) {
            // Pushing the index past the end makes a one-layer download go straight to the success
            // broadcast.
            currentFileIndex = 999;
        }
        // Example with only masks 1 and 3 set: index 4 fetches mask1, index 5 is null so the
        // method recurses to 6 for mask3, and index 7 ends with message_template_success.
        if (currentFileIndex < fileNames.length) {
            if (fileNames[currentFileIndex] != null) {
                broadcastProgress(downloadState,"message_progress");
                downloadFile(themeId, fileNames[currentFileIndex]);
            }
            else {
                downloadNext();
            }
        } else {
            downloadState.setPercent(100);
            downloadState.setState(0);
            broadcastProgress(downloadState,"message_template_success");
        }
    }

    private void writeResponse(ResponseBody responseBody, String fileName) throws IOException {
        byte[] data = new byte[1024 * 4];
        long fileSize = responseBody.contentLength();

        InputStream inputStream = new BufferedInputStream(responseBody.byteStream(), 1024 * 8);

        if (oneLayerOnly) {
            // In one-layer mode themeId becomes userThemeIndex, so later broadcasts use that
            // index.
            themeId = userThemeIndex;
        }

        File outputFile;
        folderPath = getExternalFilesDir(null)+"/parallax/"+userThemeIndex+"/";
        outputFile = new File(folderPath);
        if(!outputFile.exists())
            outputFile.mkdirs();

        // Empty marker files record settings through their names. One is named after the theme
        // name followed by both layer modes; for example, "Forest" with modes 0 and 1 gives
        // name/Forest01. The other is fx/<specialFx>.
        if (!oneLayerOnly) {
            File nameFolder = new File(folderPath+"name");
            File fxFolder = new File(folderPath+"fx");
            File nameFile = new File(folderPath+"name/"+themeName+layer1Mode+layer2Mode);
            File fxFile = new File(folderPath+"fx/"+specialFx);
            if(!nameFolder.exists())
                nameFolder.mkdirs();
            if(!fxFolder.exists())
                fxFolder.mkdirs();
            if (!nameFile.exists()) {
                nameFile.createNewFile();
            }
            if (!fxFile.exists()) {
                fxFile.createNewFile();
            }
        }

        // Mask images are stored under the names data1 to data3 rather than their download names.
        if (fileName.equals("mask1.jpg")) {
            fileName = "data1";
        }
        if (fileName.equals("mask2.jpg")) {
            fileName = "data2";
        }
        if (fileName.equals("mask3.jpg")) {
            fileName = "data3";
        }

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

                // Bytes are converted to megabytes, rounded up to one decimal. For example,
                // 1,200,000 bytes is about 1.144 MB and is stored as 1.2.
                this.totalMb = roundFloat(1,fileSize / 1048576f);

                float downloadedMb = roundFloat(1,total / 1048576f);

                // For example, 2,097,152 bytes read of 4,194,304 gives a percent of 50.
                percent = (int) ((total * 100) / fileSize);

                long elapsed = System.currentTimeMillis() - started;

                downloadState.setTotalMb(this.totalMb);

                // A progress broadcast goes out when elapsed time passes 300, 600, 900 ms and so
                // on, one step per broadcast. The final 100% is sent by downloadNext, not here.
                if (elapsed > 300 * timeCount) {
                    downloadState.setDownloadedMb(downloadedMb);
                    downloadState.setPercent(percent);
                    broadcastProgress(downloadState,"message_progress");
                    timeCount++;
                }

                outputStream.write(data, 0, count);
            }

            // The next file, or the final success broadcast, starts before this file's stream is
            // flushed and closed.
            downloadNext();

            outputStream.flush();
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }

    public static Float roundFloat(int places, Float value) {
        // Going through Float.toString keeps the short decimal form, so 1.15f is rounded as 1.15.
        // ROUND_UP rounds away from zero, so 0.01 becomes 0.1.
        return new BigDecimal(Float.toString(value)).setScale(places, BigDecimal.ROUND_UP).floatValue();
    }

    /**
     * Failure is also reported with state 0 and percent 100. Listeners tell it from success only
     * by the action. The theme folder of a full download is then removed; a one-layer download
     * leaves the editor's theme in place.
     */
    private void onDownloadFailed() {
        DownloadProgress downloadState = new DownloadProgress();
        downloadState.setState(0);
        downloadState.setPercent(100);
        broadcastProgress(downloadState,"message_fail");
        if (!oneLayerOnly) {
            // Notification id 0 is cancelled and then reposted as a warning, but only when a
            // builder exists.
            notificationManager.cancel(0);
            if (notificationBuilder != null) {
                notificationBuilder.setSmallIcon(R.drawable.ic_warning);
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentTitle("Theme download failed.");
                notificationBuilder.setContentText(themeName.substring(0,themeName.length()));
                int notificationId = 0;
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
            // Deletion runs on a background thread and uses the current themeId.
            deleteThemeFiles(themeId);
        }
    }

    /**
     * Each broadcast carries the progress object plus themeId, theme name and layer index. In
     * one-layer mode, themeId already holds userThemeIndex by this point.
     */
    private void broadcastProgress(DownloadProgress download, String action){
        Intent intent = new Intent(action);
        intent.setAction(action);
        intent.putExtra("download", download);
        intent.putExtra("themeId",themeId);
        intent.putExtra("themeName",themeName);
        intent.putExtra("downloadLayerIndex",layerIndex);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete does not remove a directory that still
        // has contents.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        fileOrDirectory.delete();
    }

    public void deleteThemeFiles(int themeId) {

        folderPath = getExternalFilesDir(null)+"/parallax/"+themeId+"/";
        final File themeFolder = new File(folderPath);
        try{
            // The service thread returns without waiting for deletion. The catch covers only
            // creating and starting the thread.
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
        // Removes notification id 0 when the app task is removed.
        notificationManager.cancel(0);
    }
}

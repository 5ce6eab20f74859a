/*
 * Runs one wallpaper set through its whole life. It loads details from a TestServer, starts
 * DownloadService by hand and waits for the app's executor to fetch and unpack a generated zip,
 * then checks the DataHelper rows and files. Next it uses the downloads grid to toggle, delete and
 * open sets, and removes one from the delete screen. Last, it checks that a download whose file is
 * not a zip leaves no record and can be started again. All steps share one server, one DataHelper
 * and the files on disk, so their order matters.
 */
package com.evdaro.trms;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdaro.trms.activity.DeleteDownLoadActivity;
import com.evdaro.trms.activity.DownLoadActivity;
import com.evdaro.trms.activity.ScreenDetailsActivity;
import com.evdaro.trms.activity.ScreenDetailsActivity2;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.DownloadChildInfo;
import com.evdaro.trms.entity.ScreenCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.evdaro.trms.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A wallpaper's details and download, and the downloaded collections. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** A zip of the entries; a .jpg entry holds a 3x2 picture. */
    static byte[] zip(String... entries) throws Exception {
        // One small JPEG is encoded once and written for every .jpg entry; its 3-pixel width is
        // what the viewer check looks for.
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String entry : entries) {
            zip.putNextEntry(new ZipEntry(entry));
            // A non-.jpg entry stores its own name as its content, so config.json becomes a short
            // text file.
            zip.write(entry.endsWith(".jpg") ? picture.toByteArray() : entry.getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void detailsDownloadUnpackAndManageTheCollection() throws Exception {
        TestServer server = TestServer.start();
        // The details reply points zipfile back at the test server and lists pictures 501 and 502,
        // matching the zip's entries.
        server.answer("/api.php/screen/screen_detail", "id=5", ("{\"id\":\"5\",\"name\":\"星空\",\"pic_num\":\"2\",\"zipfile\":\""
                + server.base + "/files/5.zip\",\"filesize\":\"1\",\"download_num\":\"9\",\"date\":\"2026-12-01\",\"list\":["
                + "{\"screen_id\":\"501\",\"pic\":\"\"},{\"screen_id\":\"502\",\"pic\":\"\"}]}"));
        // The zip keeps the pictures and config in a folder named after the set id.
        server.answer("/files/5.zip", "", zip("5/501.jpg", "5/502.jpg", "5/config.json"));

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ScreenDetailsActivity.class).putExtra("id", "5");
        // The activity is built from an intent carrying id 5; the details reply is registered for
        // id=5.
        ScreenDetailsActivity details = Robolectric.buildActivity(ScreenDetailsActivity.class, open).setup().get();
        final TextView name = (TextView) details.findViewById(R.id.tv_name);
        waitFor(() -> name.getText().toString().equals("星空"));

        details.findViewById(R.id.btn_download).performClick();
        // The click only records a service start. The test builds the service from that intent and
        // delivers the start command itself, because Robolectric does not run started services.
        Intent start = shadowOf(details).getNextStartedService();
        assertEquals(DownloadService.ACTION_START, start.getAction());
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // DataHelper is not safe across threads: wait for the download thread to end first.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) TrmsApplication.getInstance().mExecutorService;
        final TextView progress = (TextView) details.findViewById(R.id.tv_progress);
        // The test waits for the progress text to show completion and for no worker to be active
        // in the application's executor.
        waitFor(() -> progress.getText().toString().equals("下载完成") && pool.getActiveCount() == 0);
        DataHelper helper = DataHelper.getInstance(details);
        // This query must return exactly one row.
        assertEquals(1, helper.GetDownloadInfoList(1).size());

        ScreenCollection collection = helper.GetDownloadInfoList(null).get(0);
        assertEquals("5", collection.screenId);
        // The cover is the first picture in the unpacked folder, and the config path points at the
        // unpacked config.json.
        assertTrue(new File(collection.cover).getPath().endsWith("5" + File.separator + "501.jpg"));
        assertTrue(collection.config.endsWith("config.json"));
        // The stored date is in seconds and must be within 600 seconds of now.
        assertTrue(Math.abs(collection.date - System.currentTimeMillis() / 1000) < 600);
        List<DownloadChildInfo> pictures = helper.getDownloadChildInfoByscreenId(collection.id);
        assertEquals(2, pictures.size());
        for (DownloadChildInfo picture : pictures) {
            // Each picture row must point to a file that exists after unpacking.
            assertTrue(new File(picture.pic).isFile());
        }
        // The button is enabled by hand so it can be clicked again. For a set that is already
        // stored, the click must start no service.
        details.findViewById(R.id.btn_download).setEnabled(true);
        details.findViewById(R.id.btn_download).performClick();
        assertEquals(null, shadowOf(details).getNextStartedService());

        DownLoadActivity downloads = Robolectric.setupActivity(DownLoadActivity.class);
        GridView grid = (GridView) downloads.findViewById(R.id.gv_downloads);
        // The grid shows the one stored set.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first option click sets enable to 0, and the second sets it back to 1, so tv_option
        // toggles the set.
        dialog.findViewById(R.id.tv_option).performClick();
        assertEquals(0, (int) helper.GetDownloadInfoListByScreenId("5").get(0).enable);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_option).performClick();
        assertEquals(1, (int) helper.GetDownloadInfoListByScreenId("5").get(0).enable);

        // Deleting from the option dialog takes the zip and the unpacked folder with the row.
        ScreenCollection other = new ScreenCollection();
        // A second set, id 6, is written directly through DataHelper, with an empty zip and a
        // folder holding one empty picture, so deleting it can be checked on disk.
        other.id = "6";
        other.enable = 1;
        helper.SaveSuperInfo(other);
        File otherZip = new File(DownloadService.DOWNLOAD_PATH, "6.zip");
        File otherFolder = new File(details.getFilesDir(), "6");
        assertTrue(otherZip.createNewFile() && otherFolder.mkdirs() && new File(otherFolder, "601.jpg").createNewFile());
        downloads = Robolectric.setupActivity(DownLoadActivity.class);
        grid = (GridView) downloads.findViewById(R.id.gv_downloads);
        // The test does not rely on grid order, so it finds the position of item id 6 first.
        int six = grid.getAdapter().getItemId(0) == 6 ? 0 : 1;
        grid.performItemClick(grid.getAdapter().getView(six, null, grid), six, 6);
        // Deleting goes through the option dialog and then a confirm dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertFalse(otherZip.exists() || otherFolder.exists());
        // Only set 5 remains.
        assertEquals(1, helper.GetDownloadInfoList(null).size());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        // Open starts an activity, and the test builds the viewer from that intent.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_open).performClick();
        Intent show = shadowOf(downloads).getNextStartedActivity();
        ScreenDetailsActivity2 viewer = Robolectric.buildActivity(ScreenDetailsActivity2.class, show).setup().get();
        // The pager has one page per picture of set 5. The first page's bitmap is waited for, and
        // a width of 3 shows it came from the generated JPEG.
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.vp_pictures)).getAdapter().getCount());
        final ImageView page = (ImageView) ((ViewPager) viewer.findViewById(R.id.vp_pictures)).getChildAt(0);
        waitFor(() -> page.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 3);

        File zip = new File(DownloadService.DOWNLOAD_PATH, "5.zip");
        File folder = new File(details.getFilesDir(), "5");
        assertTrue(zip.exists() && folder.isDirectory());
        // In the delete screen, one click on the item removes the row, the zip and the unpacked
        // folder, with no confirm step.
        DeleteDownLoadActivity delete = Robolectric.setupActivity(DeleteDownLoadActivity.class);
        GridView deleteGrid = (GridView) delete.findViewById(R.id.gv_downloads);
        deleteGrid.performItemClick(deleteGrid.getAdapter().getView(0, null, deleteGrid), 0, deleteGrid.getAdapter().getItemId(0));
        assertEquals(0, helper.GetDownloadInfoList(null).size());
        assertFalse(zip.exists());
        assertFalse(folder.exists());

        // A download that cannot be unpacked can be started again.
        server.answer("/api.php/screen/screen_detail", "id=6", ("{\"id\":\"6\",\"name\":\"海边\",\"pic_num\":\"1\",\"zipfile\":\""
                + server.base + "/files/6.zip\",\"filesize\":\"1\",\"download_num\":\"0\",\"list\":[{\"screen_id\":\"601\"}]}"));
        // The zip path answers plain text, so the download has no pictures to unpack.
        server.answer("/files/6.zip", "", "not a zip");
        open = new Intent(RuntimeEnvironment.getApplication(), ScreenDetailsActivity.class).putExtra("id", "6");
        details = Robolectric.buildActivity(ScreenDetailsActivity.class, open).setup().get();
        final TextView otherName = (TextView) details.findViewById(R.id.tv_name);
        waitFor(() -> otherName.getText().toString().equals("海边"));
        details.findViewById(R.id.btn_download).performClick();
        // The task count is taken before starting. The test then waits until a newer task has run
        // and all tasks are done, and drains the main looper so any UI update is applied.
        final long tasks = pool.getTaskCount();
        Robolectric.buildService(DownloadService.class, shadowOf(details).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> pool.getTaskCount() > tasks && pool.getCompletedTaskCount() == pool.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The progress must not show completion, and no row for id 6 may exist.
        assertFalse(((TextView) details.findViewById(R.id.tv_progress)).getText().toString().equals("下载完成"));
        assertFalse(helper.checkExists("6"));
        details.findViewById(R.id.btn_download).setEnabled(true);
        details.findViewById(R.id.btn_download).performClick();
        // With no record, a new click must start the service again.
        assertEquals(DownloadService.ACTION_START, shadowOf(details).getNextStartedService().getAction());
    }
}

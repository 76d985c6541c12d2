/*
 * Tests FolderLoader and the two photo adapters against a fake MediaStore: the Media provider
 * answers every query with the static cursor the test fills. image writes a small solid-colour PNG
 * to external storage and adds a matching row. load waits for the loader's callback, show makes an
 * adapter's RecyclerView the activity's content, and rows reduces visible rows to name, count and
 * the colour of one drawn pixel. setUp clears singletons and starts a fresh cursor, so rows from
 * one test never reach the next.
 */
package com.ixlaren.secretary.photos.model;

import android.app.Activity;
import android.graphics.*;
import android.os.Environment;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.support.v7.widget.*;
import android.view.View;
import android.widget.*;

import com.ixlaren.secretary.R;
import com.ixlaren.secretary.TestSupport;
import com.ixlaren.secretary.photos.adapter.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.*;
import java.util.*;

import static android.graphics.Color.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/**
 * NATIVE graphics makes Bitmap, Canvas and PNG encoding real, so pixel colours read back match
 * what image wrote.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderLoaderTest {

    /** MediaStore's image rows, oldest first as the loader asks. */
    static MatrixCursor media;

    /**
     * Content provider that answers every query with media and accepts no writes.
     */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort order, returning the same cursor each time, or
         * null once a test sets media to null.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return media; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Activity activity;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Registers Media under the authority media, which is the authority MediaStore's content
        // URIs use, so the loader's queries land here.
        Robolectric.setupContentProvider(Media.class, "media");
        activity = Robolectric.setupActivity(Activity.class);
        // Column names are MediaStore's image columns for file path, display name, date added and
        // id.
        media = new MatrixCursor(new String[] {"_data", "_display_name", "date_added", "_id"});
    }

    /**
     * An 8x8 picture filled with one colour, so any scaled drawing of it still samples that
     * colour.
     */
    void image(String path, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // date_added and _id both take the current row count, so each later image is newer: in the
        // first test a=0, b=1, c=2.
        media.addRow(new Object[] {file.getPath(), file.getName(), media.getCount(), media.getCount()});
    }

    ArrayList<Folder> load() throws Exception {
        List<ArrayList<Folder>> loaded = new ArrayList<>();
        // The result comes through a callback; waitFor keeps idling the main looper until the
        // first list arrives.
        FolderLoader.loadFolders(activity, loaded::add);
        TestSupport.waitFor(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    RecyclerView show(RecyclerView.Adapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // As content, the list gets laid out by the activity, which creates the row views that
        // rows inspects.
        activity.setContentView(list);
        return list;
    }

    /** Each row as "name count colour", the colour its picture shows (0 for none). */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_folder_name);
            TextView size = row.findViewById(R.id.tv_folder_size);
            var picture = ((ImageView) row.findViewById(R.id.iv_image)).getDrawable();
            // Drawing the picture into a 1x1 bitmap reduces a solid image to one pixel; with no
            // picture the pixel stays 0.
            Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            if (picture != null) {
                picture.setBounds(0, 0, 1, 1);
                picture.draw(new Canvas(pixel));
            }
            // Image rows have no name view, so only their colour is listed, giving plain colour
            // strings for the image list.
            rows.add((name == null ? "" : name.getText() + " " + size.getText() + " ") + pixel.getPixel(0, 0));
        }
        return rows;
    }

    @Test
    public void threeImagesInTwoDirectoriesShowAsFoldersAndAClickShowsItsImages() throws Exception {
        image("DCIM/a.png", RED);
        image("Pictures/b.png", GREEN);
        image("DCIM/c.png", BLUE);
        PhotoFolderAdapter adapter = new PhotoFolderAdapter(activity, load());
        PhotoItemAdapter items = new PhotoItemAdapter(activity);
        adapter.setListener(folder -> items.setImages(folder.getImages()));
        RecyclerView folders = show(adapter);
        // All photos has three images with the newest, c, as cover; DCIM holds a and c with c as
        // cover; Pictures holds only b.
        TestSupport.waitFor(() -> rows(folders).equals(asList("所有照片 3张 " + BLUE, "DCIM 2张 " + BLUE, "Pictures 1张 " + GREEN)));

        // Clicking the DCIM row passes its images to items through the listener.
        folders.getChildAt(1).performClick();
        RecyclerView images = show(items);
        // Newest first: c in blue, then a in red.
        TestSupport.waitFor(() -> rows(images).equals(asList("" + BLUE, "" + RED)));
        View image = images.getChildAt(0);
        // Each image cell must be as tall as it is wide.
        assertEquals(image.getWidth(), image.getHeight());
    }

    @Test
    public void rootFilesSelectedFirstImagesAnAllPhotosDirectoryAndNoMediaStore() throws Exception {
        // A row whose path sits directly under the filesystem root, with no file written for it.
        media.addRow(new Object[] {"/x.png", "x.png", 0, 0});
        image("DCIM/a.png", RED);
        // A directory with the same name as the all-photos entry, which must still appear as its
        // own row.
        image("所有照片/b.png", GREEN);
        ArrayList<Folder> loaded = load();
        // b, newest, is first in all photos and alone in its own folder
        loaded.get(0).getImages().get(0).selected = true;
        RecyclerView folders = show(new PhotoFolderAdapter(activity, loaded));
        TestSupport.waitFor(() -> rows(folders).equals(asList("所有照片 2张 " + RED, "所有照片 0张 " + GREEN, "DCIM 1张 " + RED)));

        // With no cursor at all, the loader still delivers one empty all-photos folder, whose row
        // draws no picture and so gives colour 0.
        media = null;
        RecyclerView empty = show(new PhotoFolderAdapter(activity, load()));
        TestSupport.waitFor(() -> rows(empty).equals(asList("所有照片 0张 0")));
    }
}

// Stand-in for the phone's media store (the system media provider behind MediaStore.Images, authority "media").
// It keeps one row per photo (_id, _data, _display_name, mime_type, datetaken, date_added, date_modified,
// orientation, width, height, _size) over real JPEG files that the run writes, answers query, insert, update
// and delete on content://media/external/images/media[/<id>] with the caller's selection and order, and opens
// a row's file (openInputStream). Other media tables answer nothing.
// Register it before the app runs:  Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
// then add photos:                  MediaProvider.addPhoto(context, dateTakenMillis)  (writes a JPEG, returns its path).
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

public class MediaProvider extends ContentProvider {

    private static final String TABLE = "images";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " orientation INTEGER DEFAULT 0, width INTEGER, height INTEGER, _size INTEGER)");
        return true;
    }

    /** Writes a 640x480 JPEG taken at the given time into DCIM/Camera and adds it to the media store. */
    public static String addPhoto(Context context, long dateTakenMillis) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        String name = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss", Locale.US).format(new Date(dateTakenMillis));
        File file = new File(dir, name + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((dateTakenMillis / 60000 % 360) / 360f, 0.5f, 0.9f));
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.WHITE);
        g.fillOval(220, 140, 200, 200);
        g.dispose();
        if (!ImageIO.write(image, "jpg", file)) {
            throw new IOException("no JPEG writer");
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTakenMillis);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    private static boolean isImages(Uri uri) {
        return uri.getPath() != null && uri.getPath().matches("/[^/]+/images/media(/\\d+)?");
    }

    /** A row's selection: the caller's, narrowed to the id when the uri names one. */
    private static String where(Uri uri, String selection) {
        if (!uri.getPath().matches(".*/\\d+")) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isImages(uri)) {
            return null;
        }
        return db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!isImages(uri)) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        File file = new File(row.getAsString(MediaStore.Images.Media.DATA));
        long now = System.currentTimeMillis();
        if (!row.containsKey(MediaStore.Images.Media.DISPLAY_NAME)) row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        if (!row.containsKey(MediaStore.Images.Media.MIME_TYPE)) row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (!row.containsKey(MediaStore.Images.Media.DATE_TAKEN)) row.put(MediaStore.Images.Media.DATE_TAKEN, now);
        row.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        row.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.Images.Media.SIZE, file.length());
        try {
            BufferedImage image = ImageIO.read(file);
            if (image != null) {
                row.put(MediaStore.Images.Media.WIDTH, image.getWidth());
                row.put(MediaStore.Images.Media.HEIGHT, image.getHeight());
            }
        } catch (IOException e) {
            // a file that is no image keeps no size
        }
        long id = db.insert(TABLE, null, row);
        Uri itemUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return isImages(uri) ? db.update(TABLE, values, where(uri, selection), selectionArgs) : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This stub removes only the row. Android's media provider also deletes the file that the
        // row's _data names.
        return isImages(uri) ? db.delete(TABLE, where(uri, selection), selectionArgs) : 0;
    }

    @Override
    public String getType(Uri uri) {
        if (!isImages(uri)) {
            return null;
        }
        // Any single image gives image/jpeg in this stub, whatever its mime_type column holds.
        // Android's media provider reads the mime type from the row.
        return uri.getPath().matches(".*/\\d+") ? "image/jpeg" : MediaStore.Images.Media.CONTENT_TYPE;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = isImages(uri) && uri.getPath().matches(".*/\\d+")
                ? db.query(TABLE, new String[] { MediaStore.Images.Media.DATA }, where(uri, null), null, null, null, null)
                : null;
        try {
            if (c == null || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}

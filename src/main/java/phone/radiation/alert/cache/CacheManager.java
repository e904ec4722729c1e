/*
 * Persists one Java-serialized object per named file in the app's cache directory and reads it
 * back. saveObject, getObject and deleteFile all go through getCacheFile, which creates the
 * directory and an empty file on first use. Because of that, a read before any write finds an
 * empty file and yields null. Each I/O, deserialization or cast failure is caught and logged, and
 * surfaces only as a null object or a false result. Subclasses supply the file name through
 * getCacheFileName.
 */
package phone.radiation.alert.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class CacheManager {

    public static final String TAG_BOOKING_REQUESTS = "booking_requests";
    public static final String TAG_BOOKING_UPCOMING = "booking_upcoming";
    public static final String TAG_BOOKING_HISTORY = "booking_history";

    /**
     * Reads back what saveObject wrote. Returns null when the file was only just created empty
     * (reading it throws EOFException), when it cannot be read or deserialized, or when the stored
     * object is not an objectClass instance.
     */
    protected static <T> T getObject(Context context, Class<T> objectClass,
                                     String cacheFileName) {
        T object = null;
        Object readObject = null;
        FileInputStream fis = null;
        ObjectInputStream is = null;

        try {
            File cacheFile = getCacheFile(context, cacheFileName);
            if (cacheFile != null) {
                fis = new FileInputStream(cacheFile);
                is = new ObjectInputStream(fis);
                readObject = is.readObject();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.i("error", e.getMessage());
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.i("error", e.getMessage());
                }
            }
        }
        // Kept outside the stream try so every failure path still arrives here with readObject
        // null, and casting null gives null rather than throwing.
        try {
            object = objectClass.cast(readObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Deletes each entry directly inside the cache directory, including files this class did not
     * write; a subdirectory that still has contents fails to delete and stays. If listFiles
     * returns null, the resulting exception is caught and logged.
     */
    public static void clearCache(Context context) {
        try {
            final File dir = context.getCacheDir();
            if (dir.exists()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++)
                    if (files[i].delete())
                        System.out.println("Dir deleted");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the File for the name inside the cache directory, creating the directory (one level)
     * and an empty file when they are absent. The File is returned even if creating it failed;
     * null comes back only when an exception is thrown before it is built.
     */
    private static File getCacheFile(Context context,
                                     String cacheFileName) {
        File cacheFile = null;
        try {
            final File dir = context.getCacheDir();
            if (!dir.exists()) {
                if (dir.mkdir()) {
                    System.out.println("New dir created");
                }
            }
            cacheFile = new File(dir, cacheFileName);
            if (!cacheFile.exists()) {
                if (cacheFile.createNewFile()) {
                    System.out.println("New file created");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheFile;
    }

    /**
     * getCacheFile creates the file first if it is absent, so delete always has a target. The
     * result is true once the File is built, whatever delete returned.
     */
    protected static boolean deleteFile(Context context, String cacheFileName) {
        boolean saved = false;
        File cacheFile = getCacheFile(context, cacheFileName);
        if (cacheFile == null) {
            return saved;
        }
        if (cacheFile.delete()) {
            System.out.println("File deleted");
        }
        saved = true;
        return saved;
    }

    /**
     * FileOutputStream truncates the file, so it holds only the latest object. A non-Serializable
     * object makes writeObject throw, giving false. saved turns true as soon as writeObject
     * returns, so a failure while closing is logged but still reported as success.
     */
    protected static boolean saveObject(Context context, Object object,
                                        String cacheFileName) {
        boolean saved = false;
        FileOutputStream fos = null;
        ObjectOutputStream os = null;

        try {
            File cacheFile = getCacheFile(context, cacheFileName);
            if (cacheFile != null) {
                fos = new FileOutputStream(cacheFile);
                os = new ObjectOutputStream(fos);
                os.writeObject(object);
                saved = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The object stream is closed first so its buffered bytes are flushed into the
                // file stream before that stream is closed.
                if (os != null) {
                    os.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return saved;
    }

    protected abstract String getCacheFileName();
}

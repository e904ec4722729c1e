package phone.radiation.alert.cache;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must assign listBaseCacheManager before any method is called.
 */
public class ListBaseServiceImpl<T> {
    protected ListBaseCacheManager<T> listBaseCacheManager;

    /**
     * Returns null when nothing readable is cached. It returns an empty list only if the cache
     * manager itself throws.
     */
    public List<T> getAll(Context context) {
        List<T> radiationRecords = null;
        try {
            radiationRecords = listBaseCacheManager.getAll(context);
        } catch (Exception e) {
            e.printStackTrace();
            radiationRecords = new ArrayList<T>();
        }
        return radiationRecords;
    }

    /**
     * The id is the record's position in the stored list. Returns null when nothing is stored at
     * that position.
     */
    public T get(Context context, int id) {
        T radiationRecord = null;
        try {
            radiationRecord = getAll(context).get(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return radiationRecord;
    }

    public boolean saveAll(Context context, List<T> radiationRecords) {
        boolean isSaved = false;
        try {
            isSaved = listBaseCacheManager.saveAll(context, radiationRecords);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSaved;
    }

    /**
     * Inserts at index 0, so the stored list runs newest-first by insertion order. Returns saveAll's
     * result.
     */
    public boolean add(Context context, T radiationRecord) {
        boolean isSaved = false;
        try {
            List<T> radiationRecords = getAll(context);
            if (radiationRecords == null) {
                radiationRecords = new ArrayList<T>();
            }
            radiationRecords.add(0, radiationRecord);
            isSaved = saveAll(context, radiationRecords);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSaved;
    }

    public boolean deleteAll(Context context){
        boolean isSaved = false;
        try {
            isSaved = listBaseCacheManager.deleteAll(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSaved;
    }

    /**
     * Removes the first stored record equal to the given one and saves the rest. Returns false when
     * no such record is stored.
     */
    public boolean delete(Context context, T radiationRecord) {
        boolean isSaved = false;
        try {
            List<T> radiationRecords = getAll(context);
            if (radiationRecords.remove(radiationRecord)) {
                isSaved = saveAll(context, radiationRecords);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSaved;
    }
}

/*
 * Checks the record list that RadiationRecordService keeps in the application's cache folder. It
 * covers the order of added records, lookup by index, deleting one record or all of them, a cache
 * file holding something other than a list, and clearing the folder through CacheManager. An empty
 * store reads back as null rather than an empty list.
 */
package phone.radiation.alert.cache;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import phone.radiation.alert.model.RadiationRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RadiationRecordServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RadiationRecordService service = new RadiationRecordService();
    /**
     * Named older but stamped 1000, later than newer's 500. The tests rely on adding order and
     * time order disagreeing.
     */
    private final RadiationRecord older = new RadiationRecord(60, 10, 0, 1000L, "111");
    private final RadiationRecord newer = new RadiationRecord(30, 0, 5, 500L, "222");

    @Test
    public void addKeepsNewestFirstAndGetFirstGivesEarliest() {
        assertNull(service.getAll(context));
        assertNull(service.getFirst(context));
        service.add(context, older);
        service.add(context, newer);

        List<RadiationRecord> all = service.getAll(context);
        assertEquals(2, all.size());
        // Adding puts each record at the front, so the last one added is at index 0.
        assertEquals(newer, all.get(0));
        assertEquals(older, all.get(1));
        assertEquals(older, service.get(context, 1));
        // An index past the end gives null rather than throwing.
        assertNull(service.get(context, 2));
        // Added last, but earlier in time.
        assertEquals(newer, service.getFirst(context));
    }

    @Test
    public void deleteRemovesOnlyTheRecordReadBack() {
        service.add(context, older);
        service.add(context, newer);

        assertTrue(service.delete(context, service.get(context, 0)));
        // newer was the record at index 0 and is already gone, so a second delete reports false.
        assertFalse(service.delete(context, newer));
        List<RadiationRecord> all = service.getAll(context);
        assertEquals(1, all.size());
        assertEquals(older, all.get(0));

        assertTrue(service.deleteAll(context));
        assertNull(service.getAll(context));
    }

    @Test
    public void cacheHoldingNoListReadsBackNull() throws Exception {
        // Writes a plain string to radiation_records, the file name the service reads.
        ObjectOutputStream os = new ObjectOutputStream(
                new FileOutputStream(new File(context.getCacheDir(), "radiation_records")));
        os.writeObject("not a list");
        os.close();
        assertNull(service.getAll(context));
    }

    @Test
    public void clearCacheEmptiesTheFolder() {
        service.add(context, older);
        CacheManager.clearCache(context);
        // clearCache leaves no file at all in the cache folder, the record file included.
        assertEquals(0, context.getCacheDir().listFiles().length);
        assertNull(service.getAll(context));
    }
}

/*
 * Keeps radiation records as one list in the cache file named radiation_records, using the
 * inherited list operations.
 */
package phone.radiation.alert.cache;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import phone.radiation.alert.model.RadiationRecord;

public class RadiationRecordService extends ListBaseServiceImpl<RadiationRecord> {
    public RadiationRecordService() {
        listBaseCacheManager = new ListBaseCacheManager<RadiationRecord>("radiation_records");
    }

    public RadiationRecord getFirst(Context context){
        RadiationRecord radiationRecord = null;
        List<RadiationRecord> radiationRecords = getAll(context);
        if(radiationRecords==null || radiationRecords.isEmpty()){
            return radiationRecord;
        }
        // Sorting by compareTo puts the earliest time first, so this returns the oldest record.
        // Only this freshly read in-memory list is reordered, not the stored file.
        Collections.sort(radiationRecords);
        radiationRecord = radiationRecords.get(0);
        return radiationRecord;
    }
}

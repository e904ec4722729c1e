/*
 * Binds the static cache helpers to one fixed file name whose stored object is a whole list, read,
 * replaced or deleted as a unit.
 */
package phone.radiation.alert.cache;

import android.content.Context;

import java.util.List;

public class ListBaseCacheManager<T> extends CacheManager {
    protected String cacheFileName = "";

    public ListBaseCacheManager(String cacheFileName) {
        this.cacheFileName = cacheFileName;
    }

    @Override
    protected String getCacheFileName() {
        return cacheFileName;
    }

    public List<T> getAll(Context context) {
        // Cast to the raw List type, so element types are not checked here; a stored list of
        // another element type fails only when its elements are used.
        return getObject(context, List.class, getCacheFileName());
    }

    public boolean saveAll(Context context, List<T> t) {
        return saveObject(context,t,getCacheFileName());
    }

    public boolean deleteAll(Context context){
        return deleteFile(context, getCacheFileName());
    }
}

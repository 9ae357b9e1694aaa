/*
 * Keeps one process-wide map from string keys to TransactionNoPair values; the nested holder class
 * creates the single instance when getInstance is first called. Lookups return null for an absent
 * key, put replaces any earlier pair, and size2 counts the keys.
 */
package unnamed;

import java.util.HashMap;

public class TransactionNoCache {
    private HashMap<String, TransactionNoPair> cache;

    private TransactionNoCache() {
        cache = new HashMap<String, TransactionNoPair>();
    }

    public static TransactionNoCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Long getNo(String key) {
        TransactionNoPair tnPair = cache.get(key);
        return tnPair != null ? tnPair.getNo() : null;

    }

    public void put(String key, TransactionNoPair value) {
        cache.put(key, value);
    }

    public Integer getCount(String key) {
        TransactionNoPair tnPair = cache.get(key);
        return tnPair != null ? tnPair.getCount() : null;
    }

    public void clear(){
        cache.clear();
    }

    public int size2() {
        return cache.keySet().size();
    }

    static class InstanceHolder {
        private static final TransactionNoCache INSTANCE = new TransactionNoCache();
    }
}

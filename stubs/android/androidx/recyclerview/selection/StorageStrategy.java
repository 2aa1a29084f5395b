// Replacement for recyclerview-selection's StorageStrategy: names the key type of a tracker.
package androidx.recyclerview.selection;

public final class StorageStrategy<K> {
    private StorageStrategy() {}

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<>();
    }
}

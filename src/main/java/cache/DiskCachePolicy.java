package cache;

/** How an image request keeps what it fetched. */
public enum DiskCachePolicy {
    /** Keeps fetched images on disk, so they load again without the network. */
    STRATEGY
}

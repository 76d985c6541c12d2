// Stand-in for the obfuscated disk-cache-strategy enum of an image loading SDK, written for this
// project. Each constant names the Glide 3 DiskCacheStrategy of the same name, which e_2 applies.
package com.a.a.d.b;

public enum b_2 {
    /** Caches nothing on disk. */
    NONE,
    /** Caches the source data and the transformed result. */
    ALL,
    /** Caches only the source data. */
    SOURCE,
    /** Caches only the transformed result. */
    RESULT
}

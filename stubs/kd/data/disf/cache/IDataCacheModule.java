// Stand-in for the sibling framework's cache regions (outside code, not to be had here).
package kd.data.disf.cache;

public enum IDataCacheModule {
    FSA
}

/*
 * Sync directions: TwoWay pulls remote changes, then pushes local edits. UpOnly only pushes.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

public class Enums {
    public enum SyncType {
        TwoWay,
        UpOnly
    }
}

/*
 * Builds an SQL filter that keeps active rows, or locally updated rows not marked for deletion.
 */
package io.vrp.intelligentrouting.db.models;

public class StatusHelper {
    public static String getActiveSelection()
    {
        return "(syncState='" + Common.SyncState.active + "' OR (syncState='" + Common.SyncState.localUpdated + "' AND toDelete<> 1))";
    }
}

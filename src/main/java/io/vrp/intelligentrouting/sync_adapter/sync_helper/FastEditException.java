/*
 * Marker exception: a linked row has no remote id yet, so the sync aborts.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

class FastEditException extends Exception {
}

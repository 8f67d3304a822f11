/*
 * Pushes delivery-event-to-file links one way. Each pending link row becomes a delivery event stub
 * whose files relation gains the file, so saving the stub adds the link on the server. UpOnly
 * helpers never pull, so getRemoteObjectChanges returns null.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.Context;
import android.database.Cursor;

import com.parse.ParseObject;
import com.parse.ParseRelation;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.DeliveryEvent_File_Xref;
import io.vrp.intelligentrouting.db.models.File;

import java.util.Date;
import java.util.List;

public class SyncHelperDeliveryEventFilesXref1 extends SyncHelperBaseType1 {
    public SyncHelperDeliveryEventFilesXref1(Context context) {
        super(context, IRContract.DELIVERY_EVENT_FILE_XREFS_CONTENT_URI, Enums.SyncType.UpOnly);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new DeliveryEvent_File_Xref(c);
    }

    @Override
    List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        return null;
    }

    @Override
    ParseObject createParseObject(Common updatedObject) throws Exception {
        File lf = ((DeliveryEvent_File_Xref)updatedObject).getFile(mContext);
        DeliveryEvent lde = ((DeliveryEvent_File_Xref)updatedObject).getDeliveryEvent(mContext);

        // The delivery event and the file must be uploaded first; throwing aborts this sync and
        // retries later.
        if (lde == null || lde.getRemoteId() == null || lf == null || lf.getRemoteId() == null){
            throw new FastEditException();
        }

        // createWithoutData refers to existing server objects by id without fetching them, so only
        // the relation change is sent.
        ParseObject po = ParseObject.createWithoutData("DeliveryEvent", lde.getRemoteId());
        ParseRelation<ParseObject> relation = po.getRelation("files");
        relation.add(ParseObject.createWithoutData("File", lf.getRemoteId()));

        return po;
    }
}

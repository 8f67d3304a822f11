/*
 * Pushes locally stored photos one way. Each pending file row is read from its content Uri,
 * decoded at reduced size and re-encoded as JPEG. The result is attached as a ParseFile to a new
 * File object. Ownership and access use the same per-user role ACL and createdBy pointer as
 * delivery events.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.File;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

public class SyncHelperFiles extends SyncHelperBaseType1 {
    public SyncHelperFiles(Context context) {
        super(context, IRContract.FILE_CONTENT_URI, Enums.SyncType.UpOnly);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new File(c);
    }

    @Override
    List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        return null;
    }

    @Override
    ParseObject createParseObject(Common localObject) throws Exception {
        // A new object is built each time; the base class sets the stored remote id, if any,
        // before saving.
        ParseObject po = new ParseObject("File");

        File f = ((File)localObject);
        if (f.getDisplayName() != null) {
            po.put("displayName", f.getDisplayName());
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 keeps every fourth pixel in each direction, so a 4000x3000 photo
            // decodes to 1000x750, about a sixteenth of the pixels.
            options.inSampleSize = 4;

            AssetFileDescriptor fileDescriptor = this.mContext.getContentResolver().openAssetFileDescriptor(f.getLocalUri(), "r");
            Bitmap actuallyUsableBitmap = BitmapFactory.decodeFileDescriptor(
                    fileDescriptor.getFileDescriptor(), null, options);
            fileDescriptor.close();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int quality = 100;
            // Quality 100 keeps the downscaled image at full JPEG quality; the whole encoded image
            // is held in memory.
            actuallyUsableBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

            byte[] byteArray = stream.toByteArray();
            // The display name becomes the ParseFile's name.
            ParseFile parseFile = new ParseFile(f.getDisplayName(), byteArray);
            po.put("file", parseFile);
        } catch (Exception ex) {
            // The row stays pending and the sync fails, so the photo is sent on a later sync.
            throw ex;
        }

        // Same creator cache as delivery events; the cache belongs to this helper instance.
        if (mUserCache == null || !mUserCache.getId().equals(f.getCreatedById())){
            mUserCache = f.getCreatedBy(mContext);
        }
        ParseACL acl = new ParseACL();
        String remoteUserId;
        // Falls back to the signed-in Parse user when the creator has no remote id.
        if (mUserCache != null && mUserCache.getRemoteId() != null) {
            remoteUserId = mUserCache.getRemoteId();
        }else{
            remoteUserId = ParseUser.getCurrentUser().getObjectId();
        }
        acl.setRoleReadAccess("user-" + remoteUserId, true);
        acl.setRoleWriteAccess("user-" + remoteUserId, true);
        po.setACL(acl);

        po.put("createdBy", ParseObject.createWithoutData("_User", remoteUserId));

        return po;
    }
}

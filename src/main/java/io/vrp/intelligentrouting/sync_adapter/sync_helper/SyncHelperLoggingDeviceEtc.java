/*
 * Pulls this device's setup from the Parse backend and mirrors it into the local content provider
 * in one pass. onPerformSync calls the "SetupLoggingDevice" cloud function with the Android ID and
 * a default customisation id. It then upserts the returned customisation, inserts the logging
 * device if no local row has its remoteId, upserts each delivery type of the customisation, and
 * gathers the tag ids named in their configs. Those tags, the files related to each tag and the
 * tag-file links are then fetched and upserted in that order, because each link needs the local
 * ids of its tag and file. On success a preference flag is set; any exception goes to ErrorHandler
 * and the method returns false.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Customisation;
import io.vrp.intelligentrouting.db.models.DeliveryType;
import io.vrp.intelligentrouting.db.models.File;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.db.models.Tag;
import io.vrp.intelligentrouting.db.models.Tag_File_Xref;
import io.vrp.intelligentrouting.widget.UpdateWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Not a SyncHelperBaseType1 subclass: it drives its own sequence of cloud calls and provider
 * writes instead of the generic up/down hooks.
 */
public class SyncHelperLoggingDeviceEtc {
    /**
     * Used for the content resolver, string resources and default shared preferences.
     */
    private final Context mContext;

    public SyncHelperLoggingDeviceEtc(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when every stage below completes. A single cursor variable c is reused by
     * each lookup, so the finally block can close whichever cursor an exception left open. Nothing
     * is wrapped in a transaction, so rows written before a failure stay written.
     */
    public Boolean onPerformSync(ContentProviderClient provider, Account account, SyncResult syncResult) {
        Cursor c = null;
        try {
            //Get deviceId
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The Android ID identifies this install to the cloud function, which returns the
            // matching device record.
            params.put("deviceId", Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            params.put("defaultCustomisationId", mContext.getString(R.string.default_customisation));
            // A synchronous call; its result is read as a ParseObject that holds a nested
            // customisation object.
            ParseObject remoteLoggingDevice = ParseCloud.callFunction("SetupLoggingDevice", params);
            ParseObject remoteCustomisation = remoteLoggingDevice.getParseObject("customisation");
            //Ensure remoteCustomisation is saved locally.
            Customisation localCustomisation = new Customisation();
            String selection = "remoteId='" + remoteCustomisation.getObjectId()
                    + "'";
            c = mContext.getContentResolver().query(IRContract.CUSTOMISATION_CONTENT_URI,
                    null, selection, null, null);
            // If several rows match, the last one read wins. If none match, localCustomisation
            // stays a fresh object with no Uri, which selects the insert branch below.
            while (c != null && c.moveToNext()) {
                localCustomisation = new Customisation(c);
            }
            if (c != null) {
                c.close();
            }
            //Apply values to local
            localCustomisation.setRemoteId(remoteCustomisation.getObjectId());
            localCustomisation.setRemarks(remoteCustomisation.getString("remarks"));
            localCustomisation.setUpdatedAt(remoteCustomisation.getUpdatedAt());
            // A null Uri means the object was not loaded from the provider, so it is inserted;
            // otherwise the loaded row is updated. Passing false for syncToNetwork keeps these
            // change notifications from requesting another network sync.
            if (localCustomisation.getUri() == null) {
                Uri newUri = mContext.getContentResolver().insert(
                        IRContract.CUSTOMISATION_CONTENT_URI, localCustomisation.getContentValues());
                mContext.getContentResolver().notifyChange(newUri, null, false);
                // The new row id is needed below, where delivery types store it as their
                // customisation id.
                localCustomisation.setId(ContentUris.parseId(newUri));
            } else {
                mContext.getContentResolver().update(
                        localCustomisation.getUri(), localCustomisation.getContentValues(), null, null);
                mContext.getContentResolver().notifyChange(localCustomisation.getUri(), null, false);
            }

            // Unlike the customisation, an existing device row is left unchanged here. A device is
            // only created when no local row with its remoteId exists.
            LoggingDevice localLoggingDevice = null;
            selection = "remoteId='" + remoteLoggingDevice.getObjectId()
                    + "'";
            c = mContext.getContentResolver().query(IRContract.LOGGING_DEVICE_CONTENT_URI,
                    null, selection, null, null);
            while (c != null && c.moveToNext()) {
                localLoggingDevice = new LoggingDevice(c);
            }
            if (c != null) {
                c.close();
            }
            //If its not found, then create new.
            if (localLoggingDevice == null || localLoggingDevice.getId() == null) {
                localLoggingDevice = new LoggingDevice();
                localLoggingDevice.setRemoteId(remoteLoggingDevice.getObjectId());
                localLoggingDevice.setUpdatedAt(remoteLoggingDevice.getUpdatedAt());
                if (remoteLoggingDevice.has("syncState")) {
                    // The stored string must match a Common.SyncState constant name; otherwise
                    // valueOf throws, and the whole sync fails through the catch. A missing field
                    // defaults to active.
                    localLoggingDevice.setSyncState(Common.SyncState.valueOf(remoteLoggingDevice.getString("syncState")));
                } else {
                    localLoggingDevice.setSyncState(Common.SyncState.active);
                }
                localLoggingDevice.setDisplayName(remoteLoggingDevice.getString("displayName"));
                localLoggingDevice.setAbbreviation(remoteLoggingDevice.getString("abbreviation"));
                localLoggingDevice.setDeviceId(remoteLoggingDevice.getString("deviceId"));
                localLoggingDevice.setSequence(remoteLoggingDevice.getInt("sequence"));
                localLoggingDevice.setRemarks(remoteLoggingDevice.getString("remarks"));
                // The foreign key is the trailing id segment of the customisation Uri, whether
                // that row was loaded or just inserted.
                localLoggingDevice.setCustomisationId(ContentUris.parseId(localCustomisation.getUri()));
                // The widget refresh is requested only when a new device record is created.
                UpdateWidget.updateWidget(mContext);

                Uri newUri = mContext.getContentResolver().insert(IRContract.LOGGING_DEVICE_CONTENT_URI,
                        localLoggingDevice.getContentValues());
                mContext.getContentResolver().notifyChange(newUri, null, false);
                localLoggingDevice.setId(ContentUris.parseId(newUri));
            }

            //Now get all remoteDeliveryTypes and populate them too.
            List<ParseObject> remoteDeliveryTypes = remoteCustomisation.getList("deliveryTypes");
            // Collects distinct tag ids across all delivery types, so the Tag query below runs
            // once for the whole set.
            List<String> tagObjectIdList = new ArrayList<String>();
            for (ParseObject rdt : remoteDeliveryTypes) {
                DeliveryType ldt = new DeliveryType();
                //Check if its present locally
                selection = "remoteId='" + rdt.getObjectId() + "'";
                c = mContext.getContentResolver().query(IRContract.DELIVERY_TYPE_CONTENT_URI,
                        null, selection, null, null);
                while (c != null && c.moveToNext()) {
                    ldt = new DeliveryType(c);
                }
                if (c != null) {
                    c.close();
                }
                //Apply values to local
                ldt.setRemoteId(rdt.getObjectId());
                ldt.setDisplayName(rdt.getString("displayName"));
                ldt.setSequence(rdt.getInt("sequence"));
                ldt.setConfig(rdt.getJSONObject("config"));
                // getId is the loaded row's id, or the id set right after the insert above.
                ldt.setCustomisationId(localCustomisation.getId());
                ldt.setUpdatedAt(rdt.getUpdatedAt());
                //Save it
                if (ldt.getUri() == null) {
                    Uri newUri = mContext.getContentResolver().insert(IRContract.DELIVERY_TYPE_CONTENT_URI,
                            ldt.getContentValues());
                    mContext.getContentResolver().notifyChange(newUri, null, false);
                } else {
                    mContext.getContentResolver().update(ldt.getUri(), ldt.getContentValues(), null, null);
                    mContext.getContentResolver().notifyChange(ldt.getUri(), null, false);
                }

                //Add tagObjectIds to tagObjectIdList
                if (ldt.getConfig() != null && ldt.getConfig().has("tags")) {
                    JSONArray arr = ldt.getConfig().getJSONArray("tags");
                    for (int i=0; i< arr.length(); i++) {
                        if (!tagObjectIdList.contains(arr.getString(i))) {
                            tagObjectIdList.add(arr.getString(i));
                        }
                    }
                }
            }

            //Now get all tags and populate them.
            if (tagObjectIdList.size() > 0) {
                ParseQuery<ParseObject> tagQuery = ParseQuery.getQuery("Tag");
                tagQuery.whereContainedIn("objectId", tagObjectIdList);
                List<ParseObject> rTagList = tagQuery.find();
                if (rTagList != null && rTagList.size() > 0) {
                    for (ParseObject rTag : rTagList) {
                        Tag lTag = new Tag();
                        //Check if its present locally
                        selection = "remoteId='" + rTag.getObjectId() + "'";
                        c = mContext.getContentResolver().query(IRContract.TAG_CONTENT_URI,
                                null, selection, null, null);
                        while (c != null && c.moveToNext()) {
                            lTag = new Tag(c);
                        }
                        if (c != null) {
                            c.close();
                        }
                        //Apply values to local
                        lTag.setDisplayName(rTag.getString("displayName"));
                        lTag.setRemoteId(rTag.getObjectId());
                        lTag.setUpdatedAt(rTag.getUpdatedAt());
                        //Save it
                        Long tagId;
                        if (lTag.getUri() == null) {
                            Uri newUri = mContext.getContentResolver().insert(IRContract.TAG_CONTENT_URI,
                                    lTag.getContentValues());
                            mContext.getContentResolver().notifyChange(newUri, null, false);
                            tagId = ContentUris.parseId(newUri);
                        } else {
                            mContext.getContentResolver().update(lTag.getUri(), lTag.getContentValues(), null, null);
                            mContext.getContentResolver().notifyChange(lTag.getUri(), null, false);
                            tagId = lTag.getId();
                        }

                        //Get all relative files and save them aswell
                        ParseQuery<ParseObject> fileQuery = rTag.getRelation("files").getQuery();
                        // NETWORK_ONLY makes the related-file list come from the server rather
                        // than a local query cache.
                        fileQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                        // A file shared by several tags is looked up and updated once per tag, but
                        // it keeps a single local row because the lookup is by remoteId.
                        for (ParseObject rFile : fileQuery.find()) {
                            //Get Local file
                            File lFile = new File();
                            //Check if its present locally
                            selection = "remoteId='" + rFile.getObjectId() + "'";
                            c = mContext.getContentResolver().query(IRContract.FILE_CONTENT_URI,
                                    null, selection, null, null);
                            while (c != null && c.moveToNext()) {
                                lFile = new File(c);
                            }
                            if (c != null) {
                                c.close();
                            }
                            //Apply values to local
                            lFile.setDisplayName(rFile.getString("displayName"));
                            lFile.setRemoteId(rFile.getObjectId());
                            // Only the hosted file's URL is stored here; this method does not
                            // download the file content.
                            lFile.setRemoteUri(Uri.parse(rFile.getParseFile("file").getUrl()));
                            lFile.setUpdatedAt(rFile.getUpdatedAt());
                            //Save it
                            Long fileId = lFile.getId();
                            if (fileId == null) {
                                Uri newUri = mContext.getContentResolver().insert(IRContract.FILE_CONTENT_URI,
                                        lFile.getContentValues());
                                mContext.getContentResolver().notifyChange(newUri, null, false);
                                fileId = ContentUris.parseId(newUri);
                            } else {
                                mContext.getContentResolver().update(lFile.getUri(), lFile.getContentValues(), null, null);
                                mContext.getContentResolver().notifyChange(lFile.getUri(), null, false);
                            }

                            //Now save tag-file-xrefs
                            //Get Local tagFileXref
                            Tag_File_Xref xref = new Tag_File_Xref();
                            //Check if its present locally
                            selection = "fileId='" + fileId + "' AND " +
                                    "tagId='" + tagId + "'";
                            c = mContext.getContentResolver().query(IRContract.TAG_FILE_XREFS_CONTENT_URI,
                                    null, selection, null, null);
                            while (c != null && c.moveToNext()) {
                                xref = new Tag_File_Xref(c);
                            }
                            if (c != null) {
                                c.close();
                            }
                            //Apply values to local
                            xref.setTagId(tagId);
                            xref.setFileId(fileId);
                            //Save it
                            if (xref.getUri() == null) {
                                Uri newUri = mContext.getContentResolver().insert(IRContract.TAG_FILE_XREFS_CONTENT_URI,
                                        xref.getContentValues());
                                mContext.getContentResolver().notifyChange(newUri, null, false);
                            } else {
                                mContext.getContentResolver().update(xref.getUri(), xref.getContentValues(), null, null);
                                mContext.getContentResolver().notifyChange(xref.getUri(), null, false);
                            }
                        }
                    }
                }
            }
            // This is written only after every stage above has succeeded; any exception skips it.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putBoolean("INITIAL_SYNC_LOGGING_DEVICE_ETC", true);
            editor.apply();
            return true;
        } catch (Exception ex) {
            // The first failure at any stage stops all later stages.
            ErrorHandler.handleError(mContext, ex, syncResult);
            return false;
        } finally {
            // Closes the cursor if an exception was thrown between a query and its close.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }
}

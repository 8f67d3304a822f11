/*
 * Shows and edits one route's fields inside RouteActivity, reading and writing the activity's
 * shared state (mRoute, mSelectedRouteDate, mSelectedDeviceId, mMode, mRouteAddressAdapter)
 * instead of keeping its own copy. The date and time fields open pickers that change
 * mSelectedRouteDate. The device field offers active logging devices loaded from the content
 * provider, mapped from dialog position to device id. The stop list shares the activity's adapter,
 * and both reordering by drag and deleting from the context menu report back through
 * onRouteUpdatedListener, which onAttach requires the host to implement. Edit mode enables the
 * fields and the drop listener, and updateMode switches them later.
 */
package io.vrp.intelligentrouting.route;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Mode;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.db.models.StatusHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class RouteDetailFragment extends Fragment {

    private EditText mEditTextDisplayName;
    private View mRootView;
    /**
     * Maps a position in the device dialog to a device id; position 0, the "no device" entry, has
     * no key.
     */
    private Hashtable<Integer, Long> mLoggingDevicesLookup;
    /**
     * Set in onAttach; the cast there fails if the host doesn't implement the interface.
     */
    private onRouteUpdatedListener mRouteUpdatedCallback;    // callback to the parent activity

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_route_detail, container, false);

        // The host must be a RouteActivity; every cast in this class assumes it.
        Mode mode = ((RouteActivity) this.getActivity()).mMode;

        // if there is a route, show the route fields
        if (((RouteActivity) getActivity()).mRoute != null) {

            mEditTextDisplayName = mRootView.findViewById(R.id.edit_text_display_name);
            mEditTextDisplayName.setText(((RouteActivity) getActivity()).mRoute.getDisplayName());

            final EditText etRouteDate = mRootView.findViewById(R.id.edit_text_route_date);
            final EditText etRouteDateTime = mRootView.findViewById(R.id.editTextRouteTime);
            // A null key listener blocks typing, so the field changes only through the picker
            // while still receiving clicks.
            etRouteDate.setKeyListener(null);
            etRouteDate.setText(Utils.getFormattedDate(((RouteActivity) getActivity()).mRoute.getRouteDate()));
            etRouteDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar oldDate = Calendar.getInstance();
                    // The picker opens at the activity's selected date, not at the text shown in
                    // the field.
                    oldDate.setTime(((RouteActivity) getActivity()).mSelectedRouteDate);
                    DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    Calendar newDate = Calendar.getInstance();
                                    // Starting from the selected date keeps its time of day, then
                                    // only the date parts are replaced; monthOfYear is 0-based,
                                    // like Calendar.MONTH.
                                    newDate.setTime(((RouteActivity) getActivity()).mSelectedRouteDate);
                                    newDate.set(Calendar.YEAR, year);
                                    newDate.set(Calendar.MONTH, monthOfYear);
                                    newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                    // if the selected date is not today set time to 08:00, otherwise keep the same time
                                    if (!Utils.isDateToday(newDate.getTime())) {
                                        newDate.set(Calendar.HOUR_OF_DAY, 8);
                                        newDate.set(Calendar.MINUTE, 0);
                                    }

                                    etRouteDate.setText(Utils.getFormattedDate(newDate.getTime()));
                                    etRouteDateTime.setText(Utils.getFormattedTime(newDate.getTime()));
                                    ((RouteActivity) getActivity()).mSelectedRouteDate = newDate.getTime();

                                    String currentDisplayName = mEditTextDisplayName.getText().toString();
                                    // getText().toString() is not null in practice, so the empty
                                    // check is what matters: an empty name gets a suggestion for
                                    // the new date, and a typed name is kept.
                                    if (currentDisplayName == null || currentDisplayName.equalsIgnoreCase("")) {
                                        mEditTextDisplayName.setText(Route.getSuggestedDisplayName(getActivity(), newDate.getTime()));
                                    }
                                }
                            }, oldDate.get(Calendar.YEAR), oldDate.get(Calendar.MONTH),
                            oldDate.get(Calendar.DAY_OF_MONTH));
                    dpd.show();
                }
            });

            /*
                set the route time, when the user taps on the time it will open a time picker
             */
            etRouteDateTime.setKeyListener(null);
            // The initial time comes from the route's stored date, while the picker and later
            // edits work on mSelectedRouteDate.
            etRouteDateTime.setText(Utils.getFormattedTime(((RouteActivity) getActivity()).mRoute.getRouteDate()));
            etRouteDateTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar oldDate = Calendar.getInstance();
                    oldDate.setTime(((RouteActivity) getActivity()).mSelectedRouteDate);
                    TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            Calendar newDate = Calendar.getInstance();
                            newDate.setTime(((RouteActivity) getActivity()).mSelectedRouteDate);
                            // Only hour and minute change, so the date picked earlier is kept.
                            newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            newDate.set(Calendar.MINUTE, minute);
                            etRouteDateTime.setText(Utils.getFormattedTime(newDate.getTime()));
                            ((RouteActivity) getActivity()).mSelectedRouteDate = newDate.getTime();
                        }
                    }, oldDate.get(Calendar.HOUR_OF_DAY), oldDate.get(Calendar.MINUTE), true);
                    tpd.show();
                }
            });
            final EditText etLoggingDevice = mRootView.findViewById(R.id.edit_text_logging_device);
            final List<String> loggingDeviceDisplayNames = new ArrayList<>();
            // Entry 0 is the "no device" choice, so real devices start at position 1.
            loggingDeviceDisplayNames.add(getString(R.string.route_no_logging_device));
            mLoggingDevicesLookup = new Hashtable<>();

            String sortBy = "displayName ASC";

            // load all the devices
            Cursor c = null;
            try {
                c = getActivity().getContentResolver().query(IRContract.LOGGING_DEVICE_CONTENT_URI,
                        null,
                        StatusHelper.getActiveSelection(),
                        null,
                        sortBy);
                // The null check covers a provider that returns no cursor, in which case only the
                // "no device" entry is offered.
                while (c != null && c.moveToNext()) {
                    LoggingDevice ld = new LoggingDevice(c);
                    loggingDeviceDisplayNames.add(ld.getDisplayName());
                    // also add the just referenced data to the lookup hashtable
                    // note that the index needs to match the one in the dropDown
                    Integer position = loggingDeviceDisplayNames.size() - 1;
                    mLoggingDevicesLookup.put(position, ld.getId());
                    // getId must be non-null because equals is called on it; if no device matches,
                    // the field keeps its layout text.
                    if (ld.getId().equals(((RouteActivity) getActivity()).mSelectedDeviceId)) {
                        etLoggingDevice.setText(ld.getDisplayName());
                    }
                }
            } finally {
                // The finally block closes the cursor even when building a LoggingDevice throws.
                if (c != null && !c.isClosed())
                    c.close();
            }
            etLoggingDevice.setKeyListener(null);
            etLoggingDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(RouteDetailFragment.this.getActivity())
                            .setTitle("Pick a device")
                            .setItems(loggingDeviceDisplayNames.toArray(new CharSequence[loggingDeviceDisplayNames.size()]),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is a list position: 2 selects the second
                                            // device, and 0 has no lookup key, so it clears the
                                            // device id.
                                            if (mLoggingDevicesLookup.containsKey(which)) {
                                                ((RouteActivity) getActivity()).mSelectedDeviceId = mLoggingDevicesLookup.get(which);
                                                etLoggingDevice.setText(loggingDeviceDisplayNames.get(which));
                                            } else {
                                                // this must be the empty device, reset device ID
                                                ((RouteActivity) getActivity()).mSelectedDeviceId = null;
                                                etLoggingDevice.setText(loggingDeviceDisplayNames.get(which));
                                            }

                                        }
                                    })
                            .create()
                            .show();
                }
            });

            EditText etRemarks = mRootView.findViewById(R.id.edit_text_route_remarks);
            etRemarks.setText(((RouteActivity) getActivity()).mRoute.getRemarks());

            TouchInterceptor listView = mRootView.findViewById(R.id.list_route_addresses);
            // The activity's adapter is shared, so deletes and drags here change the same list the
            // activity holds.
            listView.setAdapter(((RouteActivity) getActivity()).mRouteAddressAdapter);

            showHideNoDataText();
            // A long press on a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (mode == Mode.edit) {
                etRouteDate.setEnabled(true);
                etRouteDateTime.setEnabled(true);
                etLoggingDevice.setEnabled(true);
                mEditTextDisplayName.setEnabled(true);
                etRemarks.setEnabled(true);
                // In view mode no drop listener is set, so a drag cannot reach changeSequence.
                listView.setDropListener(mDropListener);
            } else {
                etRouteDate.setEnabled(false);
                etRouteDateTime.setEnabled(false);
                etLoggingDevice.setEnabled(false);
                mEditTextDisplayName.setEnabled(false);
                etRemarks.setEnabled(false);
                listView.setDropListener(null);
            }
        }

        return mRootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.content_route_address, menu);

        MenuItem menuItemDelete = menu.findItem(R.id.action_delete);
        MenuItem menuItemCall = menu.findItem(R.id.action_call);
        MenuItem menuItemLaunchNavigation = menu.findItem(R.id.action_launch_navigation);
        MenuItem menuItemShare = menu.findItem(R.id.action_share);

        // Deleting a stop is allowed only in edit mode.
        if (((RouteActivity)getActivity()).mMode == Mode.edit) {
            menuItemDelete.setEnabled(true);
        } else {
            menuItemDelete.setEnabled(false);
        }


        // The cast assumes the menu came from the list registered in onCreateView, whose info
        // carries the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int id = info.position;

        RouteAddress ra = ((RouteActivity)getActivity()).mRouteAddressAdapter.getRouteAddresses().get(id);

        // if the address has an address_id, check if there is a phone number
        if (ra.getAddressId() != null) {
            Address a = ra.getAddress(getActivity());
            if (a == null || a.getPhone() == null) {
                menuItemCall.setEnabled(false);
            } else {
                menuItemCall.setEnabled(true);
            }

        } else {
            menuItemCall.setEnabled(false);
        }

        // only show navigation if there are geocodes, otherwise we don't know where we're going to
        if (ra.getLatitude() != null && ra.getLongitude() != null) {
            menuItemLaunchNavigation.setEnabled(true);
            menuItemShare.setEnabled(true);
        } else {
            menuItemLaunchNavigation.setEnabled(false);
            menuItemShare.setEnabled(false);
        }

    }

    /*
    Process the context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The result of super is ignored; every branch below returns true, consuming the
        // selection.
        super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // get throws for a position outside the list; the null check only covers a null element.
        RouteAddress ra = ((RouteActivity)getActivity()).mRouteAddressAdapter.getRouteAddresses().get(info.position);
        if (ra == null) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_launch_navigation:
                Utils.launchTurnByTurnNavigation(getActivity(), ra);
                return true;
            case R.id.action_share:
                Utils.shareLocation(getActivity(), ra);
                return true;
            case R.id.action_delete:
                // delete the entry from the activity adapter as well as from the database

                // if we have RouteAddress already, check if there is a remoteId
                if (ra.getId() != null) {
                    if (ra.getRemoteId() == null) {
                        // not synced yet, just delete it locally
                        getActivity().getContentResolver().delete(ra.getUri(), null, null);
                    } else {
                        // already synced, mark it for deletion
                        ra.setSyncState(Common.SyncState.localUpdated);
                        ra.setToDelete(true);
                        ra.setUpdatedAt(new Date());
                        ContentValues valuesToUpdate = ra.getContentValues();
                        // ContentValues updates only the keys present, so removing remoteId leaves
                        // the stored remote id unchanged.
                        valuesToUpdate.remove("remoteId");
                        getActivity().getContentResolver().update(ra.getUri(), valuesToUpdate, null, null);
                    }
                }

                // update the adapter
                ((RouteActivity)getActivity()).mRouteAddressAdapter.removeRouteAddress(info.position);
                showHideNoDataText();
                mRouteUpdatedCallback.onRouteUpdated();
                return true;
            case R.id.action_call:
                Address a = ra.getAddress(getActivity());
                // Checks the phone again here, since this handler doesn't depend on the menu
                // item's enabled state.
                if (a != null && a.getPhone() != null) {
                    Utils.callPhone(getActivity(), a.getPhone());
                }
                return true;
            default:
                return true;
        }
    }

    /*
    Here the drop listener handles the re-ordering of route addresses
     */
    
    private final TouchInterceptor.DropListener mDropListener =
            new TouchInterceptor.DropListener() {
                // from and to are list positions; changeSequence renumbers every stop before the
                // activity is notified.
                public void drop(int from, int to) {
                    ((RouteActivity)getActivity()).mRouteAddressAdapter.changeSequence(from, to);
                    mRouteUpdatedCallback.onRouteUpdated();
                }
            };

    // Sets the status depending on the state and if the list has data (visible or not)
    private void showHideNoDataText() {
        // Does nothing before onCreateView has inflated the layout.
        if (mRootView != null) {
            TextView noDataTextView = mRootView.findViewById(R.id.text_no_data);
            if (((RouteActivity) getActivity()).mRouteAddressAdapter.getCount() > 0) {
                noDataTextView.setVisibility(View.GONE);
            } else {
                noDataTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lets the activity refresh the empty-list text after it changes the adapter.
     */
    public void updateFragmentView() {
        showHideNoDataText();
    }

    public void updateMode(Mode mode) {
        // A mode change before the view exists has no effect here; onCreateView reads mMode
        // itself.
        if (mRootView != null) {
            final EditText etRouteDate = mRootView.findViewById(R.id.edit_text_route_date);
            final EditText etRouteDateTime = mRootView.findViewById(R.id.editTextRouteTime);
            final EditText etLoggingDevice = mRootView.findViewById(R.id.edit_text_logging_device);
            EditText etDisplayName = mRootView.findViewById(R.id.edit_text_display_name);
            EditText etRemarks = getActivity().findViewById(R.id.edit_text_route_remarks);
            TouchInterceptor listView = mRootView.findViewById(R.id.list_route_addresses);

            // Must enable and disable the same controls as onCreateView, or the two paths will
            // disagree.
            if (mode == Mode.edit) {
                etRouteDate.setEnabled(true);
                etRouteDateTime.setEnabled(true);
                etLoggingDevice.setEnabled(true);
                etDisplayName.setEnabled(true);
                etRemarks.setEnabled(true);
                listView.setDropListener(mDropListener);
            } else {
                etRouteDate.setEnabled(false);
                etRouteDateTime.setEnabled(false);
                etLoggingDevice.setEnabled(false);
                etDisplayName.setEnabled(false);
                etRemarks.setEnabled(false);
                listView.setDropListener(null);

            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time if the host does not implement the listener.
            mRouteUpdatedCallback = (onRouteUpdatedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onRouteUpdatedListener");
        }
    }

    /**
     * The host implements this; it is called after a stop is deleted or reordered.
     */
    public interface onRouteUpdatedListener {
        public void onRouteUpdated();
    }

}

/*
 * Builds the address detail form. Each text field is filled from the hosting AddressActivity's
 * shared mAddress and enabled only when the activity's mMode is edit. It must be hosted by
 * AddressActivity, because it casts getActivity() and reads those fields in onCreateView. Later
 * mode switches are applied by the activity's updateView, and the typed values are read back by
 * its harvestData through the same view ids.
 */
package io.vrp.intelligentrouting.address;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Mode;
import io.vrp.intelligentrouting.db.models.Address;

public class AddressDetailFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AddressDetailFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_address_detail, container, false);

        // mAddress must already be set when the pager creates this view; the activity loads it
        // before attaching the adapter.
        Address address = ((AddressActivity) getActivity()).mAddress;
        Mode mode = ((AddressActivity)getActivity()).mMode;

        EditText et;

        et = rootView.findViewById(R.id.edit_text_display_name);
        // A null field shows as an empty text box, since TextView treats null text as empty.
        et.setText(address.getDisplayName());
        // Mirrors the activity's updateView, so a view created after a mode switch still matches
        // the current mode.
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_building);
        et.setText(address.getBuilding());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_street_address);
        et.setText(address.getStreetAddress());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_suburb);
        et.setText(address.getSuburb());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_city);
        et.setText(address.getCity());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_province);
        et.setText(address.getProvince());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_country);
        et.setText(address.getCountry());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_postal_code);
        et.setText(address.getPostalCode());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_contact_name);
        et.setText(address.getContactName());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_item_code);
        et.setText(address.getItemCode());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_phone);
        et.setText(address.getPhone());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = rootView.findViewById(R.id.edit_text_remarks);
        et.setText(address.getRemarks());
        if (mode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        return rootView;
    }
}

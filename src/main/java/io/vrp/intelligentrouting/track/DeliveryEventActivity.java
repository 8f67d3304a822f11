/*
 * Shows, creates and edits one delivery event, which the user stores through the accept menu
 * action. onCreate picks the event and the mode from the saved state or from the launching intent.
 * It then fills the address and instruction cards and fills the delivery-type spinner, whose
 * selection builds the form from that type's JSON config: text fields, signature, camera images
 * and a tag-based file picker. harvestData copies the form, the user, the device id and the last
 * location into mDeliveryEvent. It runs before any rebuild, save or store, so typed values are not
 * lost. Accept inserts the event and its file links and bumps the per-day track count through the
 * content provider. Camera, scanner, signature and address screens report back through
 * onActivityResult.
 */
package io.vrp.intelligentrouting.track;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.address.SelectAddressActivity;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.IRLog;
import io.vrp.intelligentrouting.common.ImageUtils;
import io.vrp.intelligentrouting.common.Mode;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.DeliveryEvent_File_Xref;
import io.vrp.intelligentrouting.db.models.DeliveryType;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.db.models.Tag;
import io.vrp.intelligentrouting.db.models.Track;
import io.vrp.intelligentrouting.db.models.User;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryEventActivity extends CommonActivity
{
    /**
     * The event being shown or edited; every card, menu state and the accept handler read from it,
     * so it must be set before any layout method runs.
     */
    private DeliveryEvent mDeliveryEvent;
    /**
     * View id of the text field that a scan result is written into; the scan button stores its tag
     * here before starting the scan, and it is kept across recreation.
     */
    private int mSelectedTextBoxIndex;
    /**
     * Files that have a local URI (camera pictures taken here, or event files already stored
     * locally); on accept each one is inserted or updated and linked to the event.
     */
    private List<io.vrp.intelligentrouting.db.models.File> mFilesAdded = new ArrayList<>();
    /**
     * Files offered as checkboxes in the picker, kept in the same order as the picker rows, so
     * index i in this list matches row i.
     */
    private List<io.vrp.intelligentrouting.db.models.File> mFilesToSelectFrom = new ArrayList<>();
    /**
     * Target file handed to the camera app; an empty file is deleted again in onActivityResult
     * when no picture was written into it.
     */
    private File mCapturedFile;
    /**
     * Intent action the screen was opened with, defaulting to insert; it is echoed back in the
     * result intent on accept.
     */
    private String mAction;
    /**
     * Delivery type whose config currently drives the form; null while the default single "Note"
     * layout is in use.
     */
    private DeliveryType mCurrentDeliveryType;
    private FloatingActionButton mFabEdit;
    private AppCompatSpinner mSpinner;
    /**
     * Remarks of the linked address, set by createAddressCard; createInstructionsCard hides route
     * remarks that only repeat it.
     */
    private String mAddressRemark = null;
    private MenuItem mMenuItemLaunchNavigation;
    private MenuItem mMenuItemCall;
    private MenuItem mMenuItemShare;
    private MenuItem mMenuItemAccept;
    private MenuItem mMenuItemCopy;
    /**
     * Maps each custom field's view id (its position, 0..n-1) to the JSON key its text is stored
     * under; harvestData and updateView walk ids 0 to size-1 through it.
     */
    private Hashtable<Integer, String> mCustomFieldNames;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Time of the last back press that showed the confirmation toast, used for the two-second
     * double-press window.
     */
    private long mLastBackPressedTime;
    private Toast mToast;
    /**
     * read shows the event locked with the edit button; edit unlocks fields and shows accept. Any
     * mode other than read asks for a second back press before leaving.
     */
    private Mode mMode = Mode.read;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The content view, toolbar and spinner must exist before the saved-state branch below,
        // because createLayout and createLayout_Default look up views from the layout.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delivery_event);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        mSpinner = findViewById(R.id.spinner_nav);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar
                .setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same up handling as the home menu item, so the toolbar arrow and the menu item
                // leave the screen the same way.
                onUpPressed();
            }

        });

        // Spinner position to select at the end of onCreate: restored from state, or found by
        // matching the event's delivery type, else the first entry.
        int actionBarListIndex = 0;

        try
        {
            if (savedInstanceState != null)
            {
                // Restoring after recreation: the event, lists and mode come from the bundle
                // written by onSaveInstanceState, and the intent is not read again.
                this.mDeliveryEvent = savedInstanceState.containsKey("deliveryEvent") ? (DeliveryEvent) savedInstanceState.getSerializable("deliveryEvent") : null;
                actionBarListIndex = savedInstanceState.getInt("actionBarListIndex");
                this.mSelectedTextBoxIndex = savedInstanceState.getInt("selectedTextBoxIndex");
                // Both file lists were saved as Gson JSON strings, so the generic list type has to
                // be rebuilt here for deserialisation.
                final Type listType = new TypeToken<List<io.vrp.intelligentrouting.db.models.File>>()
                {
                }.getType();
                this.mFilesAdded = new Gson().fromJson(savedInstanceState.getString("mFilesAdded"), listType);
                this.mFilesToSelectFrom = new Gson().fromJson(savedInstanceState.getString("mFilesToSelectFrom"), listType);
                if (savedInstanceState.containsKey("mCapturedFile"))
                {
                    this.mCapturedFile = new File(savedInstanceState.getString("mCapturedFile"));
                }
                // A saved delivery type means the form was config-driven, so it is rebuilt from
                // that config; otherwise the default Note form is rebuilt.
                if (savedInstanceState.containsKey("currentDeliveryType"))
                {
                    this.mCurrentDeliveryType = (DeliveryType) savedInstanceState.getSerializable("currentDeliveryType");
                    this.createLayout();
                }
                else
                {
                    this.createLayout_Default();
                }
                this.mAction = savedInstanceState.getString("action");
                // The mode was saved via toString, so valueOf turns it back into the same enum
                // constant.
                this.mMode = Mode.valueOf(savedInstanceState.getString("mode"));
            }
            else
            {
                // Fresh start: the intent action decides the source of the event and the starting
                // mode.
                this.mAction = this.getIntent().getAction();

                if (this.mAction == null)
                {
                    this.mAction = Intent.ACTION_INSERT;
                }

                switch (this.mAction)
                {
                    case Intent.ACTION_VIEW:
                        this.mMode = Mode.read;
                        // View loads the stored event from the content URI in the intent data and
                        // opens read-only.
                        this.mDeliveryEvent = DeliveryEvent.getDeliveryEvent(this, this.getIntent().getData());
                        break;
                    case Intent.ACTION_EDIT:
                        this.mMode = Mode.edit;
                        // Edit takes a serialised event from the extras, as sent by the copy
                        // action, and opens ready for editing.
                        this.mDeliveryEvent = (DeliveryEvent) this.getIntent().getExtras().getSerializable("deliveryEvent");
                        break;
                    case Intent.ACTION_INSERT:
                        this.mMode = Mode.edit;
                        this.mDeliveryEvent = new DeliveryEvent();
                        break;
                    default:
                        // Any other action lands in the catch below, which prints the trace and
                        // returns before the cards, spinner and edit button are set up.
                        throw new Exception("Unable to handle this action");
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }

        // Files with no local URI can only be chosen in the picker; files with a local URI count
        // as already added and are shown in the image gallery. After recreation the restored
        // lists already hold them.
        if (savedInstanceState == null && this.mDeliveryEvent.getFiles(this) != null)
        {
            for (final io.vrp.intelligentrouting.db.models.File file : this.mDeliveryEvent.getFiles(this))
            {
                if (file.getLocalUri() == null)
                {
                    this.mFilesToSelectFrom.add(file);
                }
                else
                {
                    this.mFilesAdded.add(file);
                }
            }
        }

        // Address card first, because it sets mAddressRemark, which the instructions card compares
        // against.
        this.createAddressCard();
        this.createInstructionsCard();

        final List<String> deliveryTypeList = new ArrayList<>();
        final DeliveryType currentDeliveryType = this.mDeliveryEvent.getDeliveryType(this);

        // Spinner entries follow the order of Utils.getCurrentDeliveryTypes, and onItemSelected
        // indexes that same list by position, so the two orders must stay aligned. On a fresh
        // start the entry whose id matches the event's type becomes the selection; for example, a
        // match at the third type gives index 2.
        for (final DeliveryType dt : Utils.getCurrentDeliveryTypes(this))
        {
            deliveryTypeList.add(dt.getDisplayName());
            if (savedInstanceState == null && currentDeliveryType != null && (currentDeliveryType.getId().equals(dt.getId())))
            {
                actionBarListIndex = deliveryTypeList.size() - 1;
            }
        }

        // With no delivery types configured a single placeholder entry is shown, and
        // onItemSelected then builds the default layout.
        if (deliveryTypeList.size() == 0)
        {
            deliveryTypeList.add("Delivery");
        }

        final ArrayAdapter<String> deliveryTypeListAdapter = new ArrayAdapter<>(this.getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_dropdown_item, deliveryTypeList);
        this.mSpinner.setAdapter(deliveryTypeListAdapter);
        this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                // Harvest before rebuilding, so that values typed under the old type are kept in
                // deliveryData before the form views are removed.
                harvestData();

                final List<DeliveryType> allDeliveryTypes = Utils.getCurrentDeliveryTypes(DeliveryEventActivity.this);
                if (allDeliveryTypes.size() > 0)
                {
                    mCurrentDeliveryType = allDeliveryTypes.get(position);
                    createLayout();
                }
                else
                {
                    createLayout_Default();
                }

                // The rebuilt form's fields are enabled, so the current mode is applied again to
                // lock or unlock the new views.
                updateView(mMode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        // Setting the selection leads to onItemSelected, which builds the type's form and applies
        // the mode; the initial layout therefore comes from here and not from onCreate directly.
        this.mSpinner.setSelection(actionBarListIndex);

        this.mFabEdit = this.findViewById(R.id.fab_edit);
        this.mFabEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The edit button switches to edit mode and always drops the signature, since a
                // signed event cannot keep its signature once edited.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DeliveryEventActivity.this);

                // The warning dialog appears only when a signature exists and the user has not
                // opted out; otherwise the signature is cleared at once in the else branch.
                if (prefs.getBoolean("DIALOG_SHOW_DELETE_SIGNATURE_MSG_AGAIN", true) && mDeliveryEvent.getSignature() != null)
                {
                    final View dialogView = getLayoutInflater().inflate(R.layout.dialog_delete_signature, null);

                    new AlertDialog.Builder(DeliveryEventActivity.this)
                            .setView(dialogView)
                            .setTitle(R.string.dialog_title_edit)
                            .setPositiveButton(R.string.action_mode_action_edit, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    mDeliveryEvent.setSignature(null);
                                    updateSignature(null);
                                    updateView(Mode.edit);
                                    // Menu visibility depends on the mode, so the options menu is
                                    // invalidated after switching.
                                    invalidateOptionsMenu();

                                    final CheckBox checkBoxShowSignature = dialogView.findViewById(R.id.check_box_show_signature);
                                    // Ticking the checkbox turns the warning off for later edits;
                                    // commit writes the preference at once.
                                    if (checkBoxShowSignature.isChecked())
                                    {
                                        prefs.edit().putBoolean("DIALOG_SHOW_DELETE_SIGNATURE_MSG_AGAIN", false)
                                                .commit();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.action_mode_action_cancel, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            })
                            .show();
                }
                else
                {
                    // Same steps as the dialog's edit button, run without asking.
                    mDeliveryEvent.setSignature(null);
                    updateSignature(null);
                    updateView(Mode.edit);
                    invalidateOptionsMenu();
                }
            }
        });
    }

    private void createAddressCard()
    {
        final CardView cardViewAddress = findViewById(R.id.card_address);
        // Only an event not tied to a route address can have its address chosen; the picker result
        // comes back under request code 15.
        if (this.mDeliveryEvent.getRouteAddressId() == null)
        {
            cardViewAddress.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent i = new Intent(DeliveryEventActivity.this, SelectAddressActivity.class);
                    startActivityForResult(i, 15);
                }
            });
        }

        final TextView tvDisplayName = this.findViewById(R.id.text_view_display_name);
        final TextView tvAddress = this.findViewById(R.id.text_view_address);

        final TableRow rowContactName = findViewById(R.id.table_row_contact_name);
        final TableRow rowPhone = findViewById(R.id.table_row_phone);
        final TableRow rowItemCode = findViewById(R.id.table_row_item_code);
        final TableRow rowRemarks = findViewById(R.id.table_row_remarks);

        final ImageView image = this.findViewById(R.id.image);

        // A directly linked address takes precedence over a route address; only the address branch
        // shows contact, phone, item code and remarks rows.
        if (this.mDeliveryEvent.getAddressId() != null)
        {
            final Address a = this.mDeliveryEvent.getAddress(this);
            // Empty or null display name leaves the text view as it is and does not clear it.
            if (a.getDisplayName() != null && !a.getDisplayName().equalsIgnoreCase(""))
            {
                tvDisplayName.setText(a.getDisplayName());
            }

            if (a.getAbbreviation() != null && !a.getAbbreviation().equalsIgnoreCase(""))
            {
                tvAddress.setText(a.getAbbreviation());
                tvAddress.setVisibility(View.VISIBLE);
            }
            else
            {
                tvAddress.setVisibility(View.GONE);
            }

            if (a.getContactName() != null && !a.getContactName().equalsIgnoreCase(""))
            {
                final TextView tvContactName = findViewById(R.id.text_view_address_contact_name);
                tvContactName.setText(a.getContactName());
                rowContactName.setVisibility(View.VISIBLE);
            }
            else
            {
                rowContactName.setVisibility(View.GONE);
            }

            if (a.getPhone() != null)
            {
                final TextView tvPhone = findViewById(R.id.text_view_address_phone);
                // Phone is trimmed for display, matching the trimmed number used by the call
                // action.
                tvPhone.setText(a.getPhone().trim());
                rowPhone.setVisibility(View.VISIBLE);
            }
            else
            {
                rowPhone.setVisibility(View.GONE);
            }

            if (a.getItemCode() != null && !a.getItemCode().equalsIgnoreCase(""))
            {
                final TextView tvItemCode = findViewById(R.id.text_view_address_item_code);
                tvItemCode.setText(a.getItemCode());
                rowItemCode.setVisibility(View.VISIBLE);
            }
            else
            {
                rowItemCode.setVisibility(View.GONE);
            }

            if (a.getRemarks() != null && !a.getRemarks().equalsIgnoreCase(""))
            {
                final TextView tvRemarks = findViewById(R.id.text_view_address_remarks);
                tvRemarks.setText(a.getRemarks());
                // Kept so the instructions card can hide route remarks that only repeat the
                // address remarks.
                this.mAddressRemark = a.getRemarks();
                rowRemarks.setVisibility(View.VISIBLE);
            }
            else
            {
                rowRemarks.setVisibility(View.GONE);
            }

            // The image view is shown only when the last known location is under 100 metres from
            // the address, e.g. 80 m shows it and 150 m or an unknown distance hides it.
            final Float distanceInMeters = a.getDistanceFromInMeters(this.getLastKnownLocation());
            if (distanceInMeters != null && distanceInMeters < 100)
            {
                image.setVisibility(View.VISIBLE);
            }
            else
            {
                image.setVisibility(View.GONE);
            }
        }
        else if (this.mDeliveryEvent.getRouteAddressId() != null)
        {
            final RouteAddress ra = this.mDeliveryEvent.getRouteAddress(this);
            if (ra.getDisplayName() != null)
            {
                tvDisplayName.setText(ra.getDisplayName());
            }

            if (ra.getAbbreviation() != null && !ra.getAbbreviation().equalsIgnoreCase(""))
            {
                tvAddress.setText(ra.getAbbreviation());
                tvAddress.setVisibility(View.VISIBLE);
            }
            else
            {
                tvAddress.setVisibility(View.GONE);
            }

            rowContactName.setVisibility(View.GONE);
            rowItemCode.setVisibility(View.GONE);
            rowPhone.setVisibility(View.GONE);
            rowRemarks.setVisibility(View.GONE);

            final Float distanceInMeters = ra.getDistanceFromInMeters(this.getLastKnownLocation());
            if (distanceInMeters != null && distanceInMeters < 100)
            {
                image.setVisibility(View.VISIBLE);
            }
            else
            {
                image.setVisibility(View.GONE);
            }
        }
        else
        {
            tvAddress.setVisibility(View.GONE);
            rowContactName.setVisibility(View.GONE);
            rowPhone.setVisibility(View.GONE);
            rowItemCode.setVisibility(View.GONE);
            rowRemarks.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }
    }

    private void createInstructionsCard()
    {
        final CardView cardViewAddress = findViewById(R.id.card_instructions);
        final RouteAddress ra = this.mDeliveryEvent.getRouteAddress(this);

        // Route remarks are shown as instructions unless empty or equal, ignoring case, to the
        // address remarks. With no address remarks, mAddressRemark is null and
        // equalsIgnoreCase(null) is false, so any non-empty route remark is shown.
        if (ra != null && ra.getRemarks() != null && !ra.getRemarks().equals("") && !ra.getRemarks().equalsIgnoreCase(this.mAddressRemark))
        {
            final TextView tvInstructions = findViewById(R.id.text_view_instructions);
            tvInstructions.setText(ra.getRemarks());

            cardViewAddress.setVisibility(View.VISIBLE);
        }
        else
        {
            cardViewAddress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            // Harvest first, so typed but unsaved text fields are part of the serialised event.
            this.harvestData();

            outState.putSerializable("deliveryEvent", this.mDeliveryEvent);
            // The spinner position is restored into actionBarListIndex, and setSelection then
            // rebuilds the matching form.
            outState.putInt("actionBarListIndex", this.mSpinner.getSelectedItemPosition());
            outState.putInt("selectedTextBoxIndex", this.mSelectedTextBoxIndex);
            outState.putString("mFilesAdded", new Gson().toJson(this.mFilesAdded));
            outState.putString("mFilesToSelectFrom", new Gson().toJson(this.mFilesToSelectFrom));
            if (this.mCurrentDeliveryType != null)
            {
                outState.putSerializable("currentDeliveryType", this.mCurrentDeliveryType);
            }
            if (this.mCapturedFile != null)
            {
                outState.putString("mCapturedFile", this.mCapturedFile.toString());
            }
            outState.putString("action", this.mAction);
            // Saved as the enum's name so that Mode.valueOf can read it back in onCreate.
            outState.putString("mode", this.mMode.toString());
        }
        catch (Exception e)
        {
            // ignore
            outState = new Bundle();
        }

        super.onSaveInstanceState(outState);
    }

    private void createLayout()
    {
        final CardView cardViewSignature = findViewById(R.id.card_signature);
        // Signature, image and file-picker sections start hidden or empty, and each is shown again
        // only if the type's config enables it.
        cardViewSignature.setVisibility(View.GONE);

        final TableLayout imageFileLayout = findViewById(R.id.tableLayoutImage);
        imageFileLayout.setVisibility(View.GONE);

        final TableLayout filePickerLayout = findViewById(R.id.tableLayoutFilePicker);
        filePickerLayout.removeAllViews();

        final TableLayout fileQueryStatusLayout = findViewById(R.id.table_layout_tag_query_status);
        fileQueryStatusLayout.setVisibility(View.GONE);

        // Fresh map, since createLayout_Text assigns field ids from zero again for the new type.
        this.mCustomFieldNames = new Hashtable<>();

        // Text fields are built first and are required, because a config without "textFields"
        // returns false. Each following section runs only while the result is still true, because
        // && skips the call; for example, a failed signature section means the image and file
        // picker builders are never called.
        Boolean createdSuccessfully = this.createLayout_Text();
        try
        {
            // Each section is switched by a boolean config flag; a missing key means off, and a
            // key of the wrong type throws and marks the layout as failed.
            if (this.mCurrentDeliveryType.getConfig().has("showSignature") && this.mCurrentDeliveryType.getConfig().getBoolean("showSignature"))
            {
                createdSuccessfully = createdSuccessfully && this.createLayout_Signature();
            }
        }
        catch (Exception ex1)
        {
            IRLog.writeToLog(this, ex1);
            createdSuccessfully = false;
        }

        try
        {
            if (this.mCurrentDeliveryType.getConfig().has("showImages") && this.mCurrentDeliveryType.getConfig().getBoolean("showImages"))
            {
                createdSuccessfully = createdSuccessfully && this.createLayout_Image();
            }
        }
        catch (Exception ex1)
        {
            IRLog.writeToLog(this, ex1);
            createdSuccessfully = false;
        }

        try
        {
            if (this.mCurrentDeliveryType.getConfig().has("showFilePicker") && this.mCurrentDeliveryType.getConfig().getBoolean("showFilePicker"))
            {
                createdSuccessfully = createdSuccessfully && this.createLayout_File_Picker();
            }
        }
        catch (Exception ex1)
        {
            IRLog.writeToLog(this, ex1);
            createdSuccessfully = false;
        }

        // Any failure swaps the whole form for the default Note layout, which also resets
        // mCustomFieldNames.
        if (!createdSuccessfully)
        {
            this.createLayout_Default();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // menu inflator
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.activity_delivery_event, menu);

        // Menu items are cached so onPrepareOptionsMenu and updateView can change them; updateView
        // checks for null because it can run before the menu exists.
        this.mMenuItemAccept = menu.findItem(R.id.action_accept);
        this.mMenuItemCall = menu.findItem(R.id.action_call);
        this.mMenuItemLaunchNavigation = menu.findItem(R.id.action_launch_navigation);
        this.mMenuItemShare = menu.findItem(R.id.action_share);
        this.mMenuItemCopy = menu.findItem(R.id.action_copy);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Call is enabled only for a directly linked address with a phone number; route addresses
        // never enable it.
        if ((this.mDeliveryEvent.getAddressId() == null || this.mDeliveryEvent.getAddress(this).getPhone() == null))
        {
            this.mMenuItemCall.setEnabled(false);
        }
        else
        {
            this.mMenuItemCall.setEnabled(true);
        }

        // Share and navigation need a position, taken from the address, then the route address,
        // then the event's own coordinates, the same order as the share and navigate handlers.
        if (this.mDeliveryEvent.getAddressId() != null && this.mDeliveryEvent.getAddress(this).getLatitude() != null
                && this.mDeliveryEvent.getAddress(this).getLongitude() != null)
        {
            this.mMenuItemShare.setEnabled(true);
            this.mMenuItemLaunchNavigation.setEnabled(true);
        }
        else if (this.mDeliveryEvent.getRouteAddressId() != null && this.mDeliveryEvent.getRouteAddress(this).getLatitude() != null
                && this.mDeliveryEvent.getRouteAddress(this).getLongitude() != null)
        {
            this.mMenuItemShare.setEnabled(true);
            this.mMenuItemLaunchNavigation.setEnabled(true);
        }
        else if (this.mDeliveryEvent.getLatitude() != null && this.mDeliveryEvent.getLongitude() != null)
        {
            this.mMenuItemShare.setEnabled(true);
            this.mMenuItemLaunchNavigation.setEnabled(true);
        }
        else
        {
            this.mMenuItemShare.setEnabled(false);
            this.mMenuItemLaunchNavigation.setEnabled(false);
        }

        // Copy needs a log time, so an event that was never stored cannot be copied.
        if (this.mDeliveryEvent.getLogTime() == null)
        {
            this.mMenuItemCopy.setEnabled(false);
        }
        else
        {
            this.mMenuItemCopy.setEnabled(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void harvestData()
    {
        // Collects the form into the event: custom text fields into deliveryData, then the type
        // id, creator, device id and current location.
        JSONObject deliveryData = this.mDeliveryEvent.getDeliveryData();
        if (deliveryData == null)
        {
            deliveryData = new JSONObject();
        }

        Boolean hasData = false;

        try
        {
            if (this.mCustomFieldNames != null)
            {
                // Field views have ids 0..size-1, as set by createCustomTextRow, so the loop index
                // is the view id and the map key.
                for (int index = 0; index < this.mCustomFieldNames.size(); index++)
                {
                    final EditText et = findViewById(index);
                    final String text = et.getText().toString();
                    // Empty fields are skipped, so clearing a field leaves any value already
                    // stored under its key in deliveryData.
                    if (!text.equalsIgnoreCase(""))
                    {
                        final String fieldName = this.mCustomFieldNames.get(index);
                        if (deliveryData.has(fieldName))
                        {
                            deliveryData.remove(fieldName);
                            deliveryData.put(fieldName, text);
                        }
                        else
                        {
                            deliveryData.put(fieldName, text);
                        }
                        hasData = true;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            deliveryData = new JSONObject(); // throw out any changes and start
            // with a clean slate (as cruel as
            // that sounds!)
        }

        // deliveryData is written back only when at least one field had text.
        if (hasData)
        {
            this.mDeliveryEvent.setDeliveryData(deliveryData);
        }

        if (this.mCurrentDeliveryType != null)
        {
            this.mDeliveryEvent.setDeliveryTypeId(this.mCurrentDeliveryType.getId());
        }

        final User currentUser = Utils.getCurrentUser(this);
        if (currentUser != null)
        {
            this.mDeliveryEvent.setCreatedById(currentUser.getId());
        }

        // Settings.Secure.ANDROID_ID identifies the device; it is also the device key of the
        // per-day track row written on accept.
        this.mDeliveryEvent.setDeviceId(android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        // Every harvest overwrites the event's position with the last known location, including on
        // rotation and on type changes.
        this.copyLoctionDataToDeliveryEvent(this.getLastKnownLocation());
    }

    private void copyLoctionDataToDeliveryEvent(Location myLoc)
    {
        // The coordinates, provider and accuracy go into the event's fields; the extras below go
        // into a separate metadata object.
        this.mDeliveryEvent.setLatitude(myLoc.getLatitude());
        this.mDeliveryEvent.setLongitude(myLoc.getLongitude());
        this.mDeliveryEvent.setProvider(myLoc.getProvider());
        this.mDeliveryEvent.setAccuracy(myLoc.getAccuracy());

        final JSONObject metadata = new JSONObject();
        try
        {
            // Each value is stored with its has-flag, because Location returns a default value
            // when the reading is absent, and the flag tells a reader whether the value is real.
            metadata.put("hasSpeed", myLoc.hasSpeed());
            metadata.put("speed", myLoc.getSpeed());

            metadata.put("hasAltitude", myLoc.hasAltitude());
            metadata.put("altitude", myLoc.getAltitude());

            metadata.put("hasBearing", myLoc.hasBearing());
            metadata.put("bearing", myLoc.getBearing());

            metadata.put("hasAccuracy", myLoc.hasAccuracy());
            metadata.put("accuracy", myLoc.getAccuracy());

            this.mDeliveryEvent.setMetaData(metadata);
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.onUpPressed();
                result = true;
                break;
            case R.id.action_copy:
                // The object handed on has its id, replacesId and remoteId cleared and a new log
                // time, so when the new screen stores it, the id is null and accept takes the
                // insert branch.
                final DeliveryEvent copy;
                try {
                    copy = (DeliveryEvent) this.mDeliveryEvent.clone();
                } catch (CloneNotSupportedException e) {
                    throw new IllegalStateException(e);
                }
                copy.setSignature(null);
                copy.setId(null);
                copy.setReplacesId(null);
                copy.setLogTime(new Date());
                copy.setRemoteId(null);

                final Intent i = new Intent(this, DeliveryEventActivity.class);
                i.setAction(Intent.ACTION_EDIT);
                i.putExtra("deliveryEvent", copy);

                // Started for a result with request code 4, which onActivityResult handles in its
                // default case.
                this.startActivityForResult(i, 4);

                result = true;
                break;
            case R.id.action_call:
                if (this.mDeliveryEvent != null && this.mDeliveryEvent.getAddress(this) != null
                        && this.mDeliveryEvent.getAddress(this).getPhone() != null)
                {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    final String uri = "tel:" + this.mDeliveryEvent.getAddress(this).getPhone().trim();
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));

                    this.startActivity(intent);
                }
                result = true;
                break;
            case R.id.action_launch_navigation:
                // Navigation target in the same priority as onPrepareOptionsMenu: address, then
                // route address, then the event's own coordinates, else a message dialog.
                if (this.mDeliveryEvent.getAddressId() != null)
                {
                    final Address a = this.mDeliveryEvent.getAddress(this);
                    Utils.launchTurnByTurnNavigation(this, a);
                    result = true;
                }
                else if (this.mDeliveryEvent.getRouteAddressId() != null)
                {
                    final RouteAddress ra = this.mDeliveryEvent.getRouteAddress(this);
                    Utils.launchTurnByTurnNavigation(this, ra.getLatitude(), ra.getLongitude());
                    result = true;
                }
                else if (this.mDeliveryEvent.getLatitude() != null && this.mDeliveryEvent.getLongitude() != null)
                {
                    Utils.launchTurnByTurnNavigation(this, this.mDeliveryEvent.getLatitude(), this.mDeliveryEvent.getLongitude());
                    result = true;
                }
                else
                {
                    new AlertDialog.Builder(this)
                            .setMessage(this.getResources().getString(R.string.action_mode_share_address_no_location_defined))
                            .setPositiveButton(R.string.action_mode_action_ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            })
                            .show();
                    result = true;
                }
                break;
            case R.id.action_share:
                // Share uses the same priority order as navigation.
                if (this.mDeliveryEvent.getAddressId() != null)
                {
                    final Address a = this.mDeliveryEvent.getAddress(this);
                    Utils.shareLocation(this, a.getLatitude(), a.getLongitude());
                    result = true;
                }
                else if (this.mDeliveryEvent.getRouteAddressId() != null)
                {
                    final RouteAddress ra = this.mDeliveryEvent.getRouteAddress(this);
                    Utils.shareLocation(this, ra.getLatitude(), ra.getLongitude());
                    result = true;
                }
                else if (this.mDeliveryEvent.getLatitude() != null && this.mDeliveryEvent.getLongitude() != null)
                {
                    Utils.shareLocation(this, this.mDeliveryEvent.getLatitude(), this.mDeliveryEvent.getLongitude());
                    result = true;
                }
                else
                {
                    new AlertDialog.Builder(this)
                            .setMessage(this.getResources().getString(R.string.action_mode_share_address_no_location_defined))
                            .setPositiveButton(R.string.action_mode_action_ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            })
                            .show();
                    result = true;
                }
                break;
            case R.id.action_accept:
                // The form locks first, then the data is harvested, so the stored event includes
                // the latest field text.
                this.updateView(Mode.read);
                this.harvestData();

                // if there is no associated user data nothing to store..!
                if (this.mDeliveryEvent.getCreatedById() == null)
                {
                    result = true;
                    break;
                }
                else
                {
                    Cursor c = null;

                    try
                    {
                        // updatedAt is refreshed on each store, while logTime is set only once, so
                        // a replacement keeps the original log time.
                        this.mDeliveryEvent.setUpdatedAt(new Date());
                        if (this.mDeliveryEvent.getLogTime() == null)
                        {
                            this.mDeliveryEvent.setLogTime(new Date());
                        }

                        // hasFiles is set if any file was added or offered, even if no picker
                        // checkbox is ticked.
                        if (this.mFilesAdded.size() > 0 || this.mFilesToSelectFrom.size() > 0)
                        {
                            this.mDeliveryEvent.setHasFiles(true);
                        }

                        final Uri deliveryEventUri;

                        // A new event is inserted as locally updated so the sync requested below
                        // picks it up.
                        if (this.mDeliveryEvent.getId() == null)
                        {
                            this.mDeliveryEvent.setSyncState(Common.SyncState.localUpdated);
                            deliveryEventUri = this.getContentResolver().insert(IRContract.DELIVERY_EVENT_CONTENT_URI, this.mDeliveryEvent.getContentValues());
                        }
                        else //Replace
                        {
                            // An existing event is never changed in place: a new row is inserted
                            // whose replacesId points at the old row's id, and the old row is
                            // marked for deletion.
                            final Uri oldUri = this.mDeliveryEvent.getUri();

                            // Clearing id and remoteId makes the insert create a new row with no
                            // remote identity.
                            this.mDeliveryEvent.setId(null);
                            this.mDeliveryEvent.setRemoteId(null);
                            this.mDeliveryEvent.setReplacesId(ContentUris.parseId(oldUri));
                            this.mDeliveryEvent.setSyncState(Common.SyncState.localUpdated);

                            deliveryEventUri = this.getContentResolver().insert(IRContract.DELIVERY_EVENT_CONTENT_URI, this.mDeliveryEvent.getContentValues());

                            c = this.getContentResolver().query(oldUri, null, null, null, null);
                            c.moveToFirst();

                            final DeliveryEvent oldDE = new DeliveryEvent(c);
                            oldDE.setToDelete(true);
                            oldDE.setSyncState(Common.SyncState.localUpdated);
                            final ContentValues valuesToUpdate = oldDE.getContentValues();
                            // remoteId is dropped from the values so the update leaves the old
                            // row's stored remote id as it is.
                            valuesToUpdate.remove("remoteId");

                            this.getContentResolver().update(oldUri, valuesToUpdate, null, null);
                            c.close();
                        }

                        // From here the event holds the id of the newly inserted row, which the
                        // file links below refer to.
                        this.mDeliveryEvent.setId(ContentUris.parseId(deliveryEventUri));

                        if (this.mFilesAdded != null)
                        {
                            // Only reached when a current user exists, since accept already
                            // returned when createdById is null.
                            final User currentUser = Utils.getCurrentUser(this);

                            for (final io.vrp.intelligentrouting.db.models.File f : this.mFilesAdded)
                            {
                                f.setCreatedById(currentUser.getId());
                                f.setUpdatedAt(new Date());
                                f.setCreatedById(currentUser.getId());
                                Long fileId = f.getId();
                                f.setSyncState(Common.SyncState.localUpdated);

                                // Files with no id are inserted and get their id from the returned
                                // URI; files with an id are updated, keeping their stored
                                // remoteId.
                                if (fileId == null)
                                {
                                    final Uri fileUri = this.getContentResolver().insert(IRContract.FILE_CONTENT_URI, f.getContentValues());
                                    fileId = ContentUris.parseId(fileUri);
                                }
                                else
                                {
                                    final ContentValues valuesToUpdate = f.getContentValues();
                                    valuesToUpdate.remove("remoteId");
                                    this.getContentResolver().update(f.getUri(), valuesToUpdate, null, null);
                                }

                                // One link row per added file ties it to the new event row.
                                final DeliveryEvent_File_Xref xref = new DeliveryEvent_File_Xref();
                                xref.setDeliveryEventId(ContentUris.parseId(deliveryEventUri));
                                xref.setFileId(fileId);

                                xref.setSyncState(Common.SyncState.localUpdated);
                                xref.setUpdatedAt(new Date());

                                this.getContentResolver().insert(IRContract.DELIVERY_EVENT_FILE_XREFS_CONTENT_URI, xref.getContentValues());
                            }

                            final TableLayout filePickerLayout = findViewById(R.id.tableLayoutFilePicker);
                            // Picker rows are matched to mFilesToSelectFrom by index, so row i's
                            // checkbox decides file i; this depends on both being built together
                            // in createLayout_File_Picker.
                            if (filePickerLayout.getVisibility() == View.VISIBLE && this.mFilesToSelectFrom != null && filePickerLayout.getChildCount() > 0)
                            {
                                for (int index = 0; index < this.mFilesToSelectFrom.size(); index++)
                                {
                                    final TableRow tableRow = (TableRow) filePickerLayout.getChildAt(index);
                                    final CheckBox checkBox = (CheckBox) tableRow.getChildAt(0);

                                    if (checkBox != null && checkBox.isChecked())
                                    {
                                        final DeliveryEvent_File_Xref xref = new DeliveryEvent_File_Xref();
                                        xref.setDeliveryEventId(ContentUris.parseId(deliveryEventUri));
                                        xref.setFileId(this.mFilesToSelectFrom.get(index).getId());

                                        xref.setSyncState(Common.SyncState.localUpdated);
                                        xref.setUpdatedAt(new Date());

                                        this.getContentResolver().insert(IRContract.DELIVERY_EVENT_FILE_XREFS_CONTENT_URI, xref.getContentValues());
                                    }
                                }
                            }
                        }

                        // store an amended track entry
                        final String logTimeForTrack =
                                new SimpleDateFormat("yyyy-MM-dd").format(this.mDeliveryEvent.getLogTime());

                        // One track row per day and device: the event's log time is cut to
                        // yyyy-MM-dd and used with the device id as the lookup key.
                        final String selection = "date=? AND deviceId=?";
                        final String[] selectionArgs = new String[]{logTimeForTrack, String.valueOf(this.mDeliveryEvent.getDeviceId())};
                        c = this.getContentResolver().query(IRContract.TRACK_CONTENT_URI, null, selection, selectionArgs, null);

                        // An existing row for that day gets its event count raised by one, so a
                        // second event that day stores a count of 2; otherwise a new row starts at
                        // 1.
                        if (c != null && c.moveToNext())
                        {
                            // update existing track entry
                            final Track track = new Track(c);
                            final ContentValues values = new ContentValues();
                            values.put("noOfDeliveryEvents", track.getNoOfDeliveryEvents() + 1);
                            values.put("syncState", Common.SyncState.localUpdated.toString());
                            this.getContentResolver().update(track.getUri(), values, null, null);
                        }
                        else
                        {
                            // create a new track entry
                            final Track track = new Track();
                            // The date is parsed back from the formatted string, so the stored
                            // track date has no time of day.
                            track.setDate(new SimpleDateFormat("yyyy-MM-dd").parse(logTimeForTrack));
                            track.setDeviceId(this.mDeliveryEvent.getDeviceId());
                            track.setNoOfDeliveryEvents(1);
                            track.setSyncState(Common.SyncState.localUpdated);
                            this.getContentResolver().insert(IRContract.TRACK_CONTENT_URI, track.getContentValues());
                        }

                        final Intent resultData = new Intent();
                        resultData.setAction(this.mAction);
                        resultData.setData(deliveryEventUri);

                        // List positions from the caller are passed back only when both are
                        // present, so the caller can find the changed row.
                        if (this.getIntent().hasExtra("trackItemPosition") && this.getIntent().hasExtra("deliveryEventPosition"))
                        {
                            resultData.putExtra("trackItemPosition", this.getIntent().getIntExtra("trackItemPosition", -1));
                            resultData.putExtra("deliveryEventPosition", this.getIntent().getIntExtra("deliveryEventPosition", -1));
                        }

                        Utils.requestSync(this);

                        this.setResult(RESULT_OK, resultData);
                        // onUpPressed finishes the activity, and the analytics event is logged
                        // after that call.
                        this.onUpPressed();

                        final Bundle params = new Bundle();
                        // This needs a delivery type; without one the exception is caught below
                        // and only printed, after the event has already been stored.
                        params.putString("delivery_type", this.mDeliveryEvent.getDeliveryType(this.getApplicationContext()).getDisplayName());
                        this.mFirebaseAnalytics.logEvent("delivery_event", params);
                    }
                    catch (final Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    finally
                    {
                        // Closes whichever cursor was opened last: the old-row query, or the track
                        // query that replaced it.
                        if (c != null && !c.isClosed())
                        {
                            c.close();
                        }
                    }

                    result = true;
                    break;
                }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed()
    {
        // outside read mode a second press within two seconds is needed to leave
        if ((System.currentTimeMillis() >= this.mLastBackPressedTime + 2000L) && !this.mMode.equals(Mode.read))
        {
            this.mToast = Toast.makeText(this, R.string.confirm_back_click,
                    Toast.LENGTH_SHORT);
            this.mToast.show();
            this.mLastBackPressedTime = System.currentTimeMillis();
        }
        else
        {
            // The pending toast is cancelled so it does not stay on screen after the activity
            // closes.
            if (this.mToast != null)
            {
                this.mToast.cancel();
            }

            super.onBackPressed();
        }
    }

    private void onUpPressed()
    {
        // When started for a result from TrackActivity the screen just finishes, so the caller
        // receives the result set by accept.
        if ((this.getCallingActivity() != null) && this.getCallingActivity().getClassName().equals(TrackActivity.class.getName()))
        {
            this.finish();
        }
        else
        {
            // Otherwise the parent activity's back stack is rebuilt before finishing, so up leads
            // to the parent even when opened from elsewhere.
            final Intent upIntent = NavUtils.getParentActivityIntent(this);
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();

            this.finish();
        }
    }

    private void updateView(Mode mode)
    {
        // Sets the mode used by onBackPressed and saved in onSaveInstanceState, then brings every
        // editable view into line with it.
        this.mMode = mode;

        if (this.mCustomFieldNames != null)
        {
            for (int index = 0; index < this.mCustomFieldNames.size(); index++)
            {
                if (this.mMode == Mode.read)
                {
                    // Custom fields are found by their ids 0..n-1, the same ids harvestData reads
                    // from.
                    this.findViewById(index).setEnabled(false);
                }
                else
                {
                    this.findViewById(index).setEnabled(true);
                }
            }
        }

        if (this.mMode == Mode.read)
        {
            // Read mode hides the keyboard, shows the edit button, locks the spinner, the address
            // and signature cards, and hides the camera button.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            this.mFabEdit.setVisibility(View.VISIBLE);
            this.findViewById(R.id.spinner_nav).setEnabled(false);
            this.findViewById(R.id.card_address).setEnabled(false);
            this.findViewById(R.id.card_signature).setEnabled(false);
            this.findViewById(R.id.image_button).setVisibility(View.GONE);

            // Accept is hidden in read mode, since there is nothing new to store; the other items
            // stay visible, and their enabled state comes from onPrepareOptionsMenu.
            if (this.mMenuItemAccept != null)
            {
                this.mMenuItemAccept.setVisible(false);
            }
            if (this.mMenuItemCall != null)
            {
                this.mMenuItemCall.setVisible(true);
            }
            if (this.mMenuItemLaunchNavigation != null)
            {
                this.mMenuItemLaunchNavigation.setVisible(true);
            }
            if (this.mMenuItemShare != null)
            {
                this.mMenuItemShare.setVisible(true);
            }
            if (this.mMenuItemCopy != null)
            {
                this.mMenuItemCopy.setVisible(true);
            }

            View v = this.findViewById(R.id.text_view_display_name);
            if (v != null)
            {
                v.setEnabled(false);
            }
            v = this.findViewById(R.id.text_view_address);
            if (v != null)
            {
                v.setEnabled(false);
            }
            v = this.findViewById(R.id.text_view_address_contact_name);
            if (v != null)
            {
                v.setEnabled(false);
            }
            v = this.findViewById(R.id.text_view_address_phone);
            if (v != null)
            {
                v.setEnabled(false);
            }
            v = this.findViewById(R.id.text_switcher);
            if (v != null)
            {
                v.setEnabled(false);
            }
            v = this.findViewById(R.id.text_view_address_item_code);
            if (v != null)
            {
                v.setEnabled(false);
            }
            v = this.findViewById(R.id.text_view_address_remarks);
            if (v != null)
            {
                v.setEnabled(false);
            }
        }
        else
        {
            // Edit mode reverses all of the read settings above and shows accept.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

            this.mFabEdit.setVisibility(View.GONE);
            this.findViewById(R.id.spinner_nav).setEnabled(true);
            this.findViewById(R.id.card_address).setEnabled(true);
            this.findViewById(R.id.card_signature).setEnabled(true);
            this.findViewById(R.id.image_button).setVisibility(View.VISIBLE);

            if (this.mMenuItemAccept != null)
            {
                this.mMenuItemAccept.setVisible(true);
            }
            if (this.mMenuItemCall != null)
            {
                this.mMenuItemCall.setVisible(true);
            }
            if (this.mMenuItemLaunchNavigation != null)
            {
                this.mMenuItemLaunchNavigation.setVisible(true);
            }
            if (this.mMenuItemShare != null)
            {
                this.mMenuItemShare.setVisible(true);
            }
            if (this.mMenuItemCopy != null)
            {
                this.mMenuItemCopy.setVisible(true);
            }

            View v = this.findViewById(R.id.text_view_display_name);
            if (v != null)
            {
                v.setEnabled(true);
            }
            v = this.findViewById(R.id.text_view_address);
            if (v != null)
            {
                v.setEnabled(true);
            }
            v = this.findViewById(R.id.text_view_address_contact_name);
            if (v != null)
            {
                v.setEnabled(true);
            }
            v = this.findViewById(R.id.text_view_address_phone);
            if (v != null)
            {
                v.setEnabled(true);
            }
            v = this.findViewById(R.id.text_switcher);
            if (v != null)
            {
                v.setEnabled(true);
            }
            v = this.findViewById(R.id.text_view_address_item_code);
            if (v != null)
            {
                v.setEnabled(true);
            }
            v = this.findViewById(R.id.text_view_address_remarks);
            if (v != null)
            {
                v.setEnabled(true);
            }
        }
    }


    // ################################################################################################################################################################# //
    // ## LAYOUT MANAGEMENT ############################################################################################################################################ //
    // ################################################################################################################################################################# //

    private void createLayout_Default()
    {
        // Fallback form with a single text field keyed "Note" at view id 0, used when no delivery
        // type is set or a config-driven form fails.
        final TableLayout customTableLayout = findViewById(R.id.table_layout_custom);
        customTableLayout.removeAllViews();

        final TableLayout imageFileLayout = findViewById(R.id.tableLayoutImage);
        imageFileLayout.setVisibility(View.GONE);

        final TableLayout filePickerLayout = findViewById(R.id.tableLayoutFilePicker);
        filePickerLayout.removeAllViews();

        final TableLayout fileQueryStatusLayout = findViewById(R.id.table_layout_tag_query_status);
        fileQueryStatusLayout.setVisibility(View.GONE);

        String initValue = "";
        try
        {
            if (this.mDeliveryEvent.getDeliveryData() != null)
            {
                // getString throws when the key is missing; the empty catch then leaves the field
                // blank.
                initValue = this.mDeliveryEvent.getDeliveryData().getString("Note");
            }
        }
        catch (Exception e)
        {
        }
        customTableLayout.addView(this.createCustomTextRow("Note", 0, InputType.TYPE_CLASS_TEXT, initValue, false, null));

        // The map is replaced only after the row exists, with its single entry matching view id 0.
        this.mCustomFieldNames = new Hashtable<>();
        this.mCustomFieldNames.put(0, "Note");
    }

    private Boolean createLayout_Text()
    {
        Boolean b;
        try
        {
            final TableLayout customTableLayout = findViewById(R.id.table_layout_custom);
            customTableLayout.removeAllViews();

            // A type without "textFields" returns false, and createLayout then falls back to the
            // default layout.
            if (!this.mCurrentDeliveryType.getConfig().has("textFields"))
            {
                b = false;
            }
            else
            {
                for (int i = 0; i < this.mCurrentDeliveryType.getConfig().getJSONArray("textFields").length(); i++)
                {
                    final JSONObject jObj = this.mCurrentDeliveryType.getConfig().getJSONArray("textFields").getJSONObject(i);
                    final String fieldName = jObj.getString("name");
                    final String typeStrings = jObj.getString("inputType");
                    final String displayName = jObj.getString("displayName");
                    // Optional per-field keys: showQRScanner adds a scan button, and
                    // autoCompleteText turns the field into a suggestion box.
                    Boolean showQRScanner = false;
                    if (jObj.has("showQRScanner"))
                    {
                        showQRScanner = jObj.getBoolean("showQRScanner");
                    }
                    String[] autoCompleteText = null;
                    if (jObj.has("autoCompleteText"))
                    {
                        autoCompleteText = new String[jObj.getJSONArray("autoCompleteText").length()];
                        for (int j = 0; j < jObj.getJSONArray("autoCompleteText").length(); j++)
                        {
                            autoCompleteText[j] = jObj.getJSONArray("autoCompleteText").getString(j);
                        }
                    }

                    // split the "|" separated InputType constant names
                    final List<String> typeList = new ArrayList<>();
                    // Tokens are split at each "|" and trimmed, e.g. "A | B|C" becomes A, B and C;
                    // a string without "|" gives one trimmed token.
                    if (typeStrings.contains("|"))
                    {
                        String subString = typeStrings.substring(0, typeStrings.indexOf("|"));
                        subString = subString.trim();
                        typeList.add(subString);

                        String remainder = typeStrings.substring(typeStrings.indexOf("|") + 1, typeStrings.length());
                        while (remainder.contains("|"))
                        {
                            subString = remainder.substring(0, remainder.indexOf("|")).trim();
                            typeList.add(subString);

                            remainder = remainder.substring(remainder.indexOf("|") + 1, remainder.length());
                        }
                        remainder = remainder.trim();
                        typeList.add(remainder);
                    }
                    else
                    {
                        typeList.add(typeStrings.trim());
                    }

                    int typeInt = 0;
                    boolean firstPass = true;
                    for (final String typeString : typeList)
                    {
                        // Each token must name a public InputType field; getField throws on an
                        // unknown name, which fails the whole text layout. The values are OR-ed
                        // together into one input type.
                        final Field type = InputType.class.getField(typeString);
                        if (firstPass)
                        {
                            typeInt = type.getInt(null);
                            firstPass = false;
                        }
                        else
                        {
                            typeInt |= type.getInt(null);
                        }
                    }

                    String initValue = "";
                    if (this.mDeliveryEvent.getDeliveryData() != null && this.mDeliveryEvent.getDeliveryData().has(fieldName))
                    {
                        initValue = this.mDeliveryEvent.getDeliveryData().getString(fieldName);
                    }
                    // The row's view id is its position i in the config array, which is also the
                    // key that harvestData reads back.
                    this.mCustomFieldNames.put(i, fieldName);

                    customTableLayout.addView(this.createCustomTextRow(displayName, i, typeInt, initValue, showQRScanner, autoCompleteText));
                }

                b = true;
            }
        }
        catch (Exception ex)
        {
            IRLog.writeToLog(this, ex);
            b = false;
        }

        return b;
    }

    /**
     * Builds one row: a label, then an edit field whose view id is the given id; it may be a
     * suggestion box and may have a scan button.
     */
    private TableRow createCustomTextRow(final String displayName, final int id, final int inputType, final String currentValue, final Boolean showQRScanner,
                                         String[] autoCompleteText)
    {
        final TableRow row = new TableRow(this);

        final TextView tv = (TextView) this.getLayoutInflater()
                .inflate(R.layout.template_text_view_fieldname, null);
        tv.setText(displayName);
        row.addView(tv);

        final View v;
        if (autoCompleteText == null)
        {
            final EditText et = (EditText) this.getLayoutInflater()
                    .inflate(R.layout.template_edit_text, null);
            et.setId(id);
            et.setInputType(inputType);
            et.setText(currentValue);

            v = et;
        }
        else
        {
            final ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, autoCompleteText);
            final AutoCompleteTextView textView = (AutoCompleteTextView) this.getLayoutInflater()
                    .inflate(R.layout.template_auto_complete_edit_text, null);
            textView.setAdapter(adapter);
            // Threshold 0, together with opening the dropdown on touch, shows every suggestion
            // before anything is typed.
            textView.setThreshold(0);
            textView.setId(id);
            textView.setInputType(inputType);
            textView.setText(currentValue);
            textView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    ((AutoCompleteTextView) v).showDropDown();
                    // Returning false lets the touch carry on to the view, so focus and cursor
                    // placement still work.
                    return false;
                }
            });

            v = textView;
        }

        if (showQRScanner)
        {
            final Button b = (Button) this.getLayoutInflater().inflate(R.layout.template_button, null);
            b.setText(getString(R.string.more));
            // The button carries its field's id in its tag, so the click knows which field the
            // scan result must go to.
            b.setTag(id);
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mSelectedTextBoxIndex = (int) v.getTag();

                    final IntentIntegrator scanIntegrator = new IntentIntegrator(DeliveryEventActivity.this);
                    scanIntegrator.initiateScan();
                }
            });

            row.addView(v);
            row.addView(b);
        }
        else
        {
            // Without a scan button the field spans both remaining columns, so rows line up with
            // rows that have a button.
            final TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.span = 2;

            v.setLayoutParams(params);
            row.addView(v);
        }

        return row;
    }

    private Boolean createLayout_Image()
    {
        Boolean b;
        try
        {
            final TableLayout imageFileLayout = findViewById(R.id.tableLayoutImage);
            imageFileLayout.setVisibility(View.VISIBLE);
            final ImageButton imageButton = findViewById(R.id.image_button);

            // Gallery thumbnails are rebuilt from the local files of every added file; the gallery
            // is left as it is when there are none.
            if (this.mFilesAdded != null && this.mFilesAdded.size() > 0)
            {
                final LinearLayout imageGallery = findViewById(R.id.imageGallery);
                imageGallery.removeAllViews();

                for (io.vrp.intelligentrouting.db.models.File file : this.mFilesAdded)
                {
                    final ImageView image = new ImageView(this);
                    image.setImageBitmap(ImageUtils.getSampleBitmapFromFile(new java.io.File(file.getLocalUri().getPath())));
                    imageGallery.addView(image);
                }
            }

            imageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera is started only if an app can handle the capture intent, and only
                    // after a fresh file has been created to receive the picture.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null)
                    {
                        Boolean fileCreated = false;
                        try
                        {
                            mCapturedFile = Utils.getFileFile();
                            fileCreated = mCapturedFile.createNewFile();
                        }
                        catch (Exception ex)
                        {
                            // Creation failures are shown as a toast with the exception message,
                            // and the camera is not started.
                            if (ex.getMessage() != null)
                            {
                                Toast.makeText(getApplicationContext(),
                                        ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (fileCreated && mCapturedFile != null)
                        {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(mCapturedFile));
                            // Request code 6 returns to onActivityResult, which adds the picture
                            // if the file is non-empty.
                            startActivityForResult(takePictureIntent, 6);
                        }
                    }
                }
            });

            b = true;
        }
        catch (Exception ex)
        {
            b = false;
        }
        return b;
    }

    private Boolean createLayout_Signature()
    {
        Boolean b;
        try
        {
            final JSONObject signature = this.mDeliveryEvent.getSignature();

            final CardView cardViewSignature = findViewById(R.id.card_signature);
            cardViewSignature.setVisibility(View.VISIBLE);
            // Tapping the card opens the signature screen; the result returns under request code
            // 19 as a JSON string.
            cardViewSignature.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent i = new Intent(DeliveryEventActivity.this, SignatureActivity.class);
                    startActivityForResult(i, 19);
                }
            });

            // Shows the stored signature, or the unsigned text when the event has none.
            this.updateSignature(signature);

            b = true;
        }
        catch (Exception ex)
        {
            b = false;
        }
        return b;
    }

    /**
     * Shows the signature image and a caption; a null signature clears the image and shows the
     * unsigned text.
     */
    private void updateSignature(final JSONObject signature)
    {
        String signedBy = null;
        String signedOn = null;

        final ImageView ivSignature = findViewById(R.id.image_signature);
        if (signature == null)
        {
            ivSignature.setImageBitmap(null);
        }
        else
        {
            try
            {
                // The signer name is read only when a signing time is also present, so the caption
                // falls into one of three cases: name and time, time only, or not signed.
                if (signature.has("signedBy") && signature.has("signedOn"))
                {
                    signedBy = signature.getString("signedBy");
                }

                if (signature.has("signedOn"))
                {
                    // signedOn is parsed with the app's data format and then shown in the app's
                    // display format; if parsing fails the caption counts the signature as
                    // unsigned.
                    final Date date = Utils.getDateFormatForData().parse(signature.getString("signedOn"));
                    signedOn = Utils.getFormattedDateAndTime(date, true);
                }
            }
            catch (JSONException | ParseException e)
            {
                // ignore
            }

            if (signature.has("signature"))
            {
                try
                {
                    // The image is stored as Base64 inside the JSON and is decoded to a sampled
                    // bitmap for display.
                    final Bitmap signatureBmp = Utils.decodeBase64toSample(signature.getString("signature"));
                    ivSignature.setImageBitmap(signatureBmp);
                }
                catch (JSONException e)
                {
                    // ignore
                }
            }
        }

        final TextView tvSignedBy = findViewById(R.id.text_view_signature_signed_by);
        if (signedBy != null && signedOn != null)
        {
            tvSignedBy.setText(getString(R.string.signature_field_signed_by_on, signedBy, signedOn));
        }
        else if (signedOn != null)
        {
            tvSignedBy.setText(getString(R.string.signature_field_signed_on, signedOn));
        }
        else
        {
            tvSignedBy.setText(getString(R.string.signature_field_not_signed));
        }
    }

    private Boolean createLayout_File_Picker()
    {
        Cursor c = null;
        Boolean b;
        try
        {
            // The picker needs a "tags" array in the config; without it this returns false and the
            // whole form falls back to the default layout.
            if (!this.mCurrentDeliveryType.getConfig().has("tags"))
            {
                b = false;
            }
            else
            {
                final TableLayout filePickerLayout = findViewById(R.id.tableLayoutFilePicker);
                filePickerLayout.setVisibility(View.VISIBLE);
                // The list is rebuilt from the tags, replacing files put here by onCreate or by
                // the restored state, so its order matches the rows added below.
                this.mFilesToSelectFrom = new ArrayList<>();

                final JSONArray tagRemoteIds = this.mCurrentDeliveryType.getConfig().getJSONArray("tags");
                for (int i = 0; i < tagRemoteIds.length(); i++)
                {
                    final String selection = "remoteId=?";
                    final String[] selectionArgs = new String[]{tagRemoteIds.getString(i)};
                    // Tags are matched on remoteId, so the config lists remote tag ids; the same
                    // cursor variable is reused for each tag.
                    c = this.getContentResolver().query(IRContract.TAG_CONTENT_URI, null, selection, selectionArgs, null);
                    while (c.moveToNext())
                    {
                        final Tag tag = new Tag(c);

                        if (tag.getFiles(this) != null)
                        {
                            for (final io.vrp.intelligentrouting.db.models.File file : tag.getFiles(this))
                            {
                                // A file linked to several tags gets one row only, using the
                                // model's equals; a row and a list entry are always added together
                                // to keep the indexes aligned.
                                if (!this.mFilesToSelectFrom.contains(file))
                                {
                                    this.mFilesToSelectFrom.add(file);

                                    Boolean isSelected = false;
                                    // A row is pre-ticked when the event is already linked to that
                                    // file.
                                    if (this.mDeliveryEvent.getFiles(this) != null && this.mDeliveryEvent.getFiles(this).contains(file))
                                    {
                                        isSelected = true;
                                    }

                                    filePickerLayout.addView(this.createFilePickerRow(file.getDisplayName(), isSelected));
                                }
                            }
                        }
                    }
                }

                b = true;
            }
        }
        catch (Exception ex)
        {
            b = false;
        }
        finally
        {
            // The finally block closes the cursor opened for the last tag.
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return b;
    }

    private TableRow createFilePickerRow(final String displayName, final Boolean isChecked)
    {
        // The checkbox must be the row's first child, because the accept handler reads it with
        // getChildAt(0).
        final TableRow row = new TableRow(this);
        final CheckBox checkBox = (CheckBox) this.getLayoutInflater()
                .inflate(R.layout.template_checkbox, null);
        checkBox.setText(displayName);
        checkBox.setChecked(isChecked);
        row.addView(checkBox);
        return row;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        try
        {
            // Cancelled or failed results skip every case, but the empty-file cleanup below still
            // runs.
            if (resultCode == RESULT_OK)
            {
                switch (requestCode)
                {
                    case 15:
                        final Uri addressUri = data.getData();
                        if (addressUri != null)
                        {
                            // Links the chosen address and redraws the address card; the options
                            // menu is not invalidated here.
                            this.mDeliveryEvent.setAddressId(ContentUris.parseId(addressUri));
                            this.createAddressCard();
                        }
                        break;
                    // The scan result arrives under this code and is parsed by IntentIntegrator;
                    // it goes into the field whose id the scan button stored.
                    case IntentIntegrator.REQUEST_CODE:
                        final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                        final EditText et = findViewById(this.mSelectedTextBoxIndex);
                        try
                        {
                            et.setText(scanResult.getContents());
                        }
                        catch (final Exception e)
                        {
                            // When the scan gives no usable content, the field shows the default
                            // error text.
                            et.setText(getString(R.string.default_error));
                        }
                        break;

                    case 6:
                        // A zero-length file means the camera wrote nothing, so no file entry is
                        // added.
                        if (this.mCapturedFile.length() > 0)
                        {
                            final LinearLayout imageGallery = findViewById(R.id.imageGallery);
                            // Before the first picture the gallery is cleared, removing any views
                            // it held before images existed.
                            if (this.mFilesAdded.size() == 0)
                            {
                                imageGallery.removeAllViews();
                            }

                            final io.vrp.intelligentrouting.db.models.File f = new io.vrp.intelligentrouting.db.models.File();
                            f.setDisplayName(this.mCapturedFile.getName());
                            f.setLocalUri(Uri.fromFile(this.mCapturedFile));
                            this.mFilesAdded.add(f);

                            final ImageView image = new ImageView(this.getApplicationContext());
                            image.setImageBitmap(ImageUtils.getSampleBitmapFromFile(this.mCapturedFile));
                            imageGallery.addView(image);
                        }
                        break;
                    case 19:
                        // The signature screen returns its JSON as a string extra; it is shown
                        // first and then stored on the event.
                        final JSONObject signature = new JSONObject(data.getExtras().getString("signature"));
                        this.updateSignature(signature);
                        this.mDeliveryEvent.setSignature(signature);

                        break;
                    default:
                        break;
                }
            }

            // Removes an empty capture file after any result, including a cancelled camera, so
            // empty files are not left in storage.
            if (this.mCapturedFile != null && this.mCapturedFile.length() == 0)
            {
                this.mCapturedFile.delete();
            }
        }
        catch (Exception ex)
        {
            // Failures are written to the app log and the screen stays as it was.
            IRLog.writeToLog(this, ex);
        }
    }
}

/*
 * Shows, creates and edits one inventory item. The launching intent's action picks read or edit
 * mode and loads or creates the item, a cursor loader fills the type spinner, and choosing a type
 * rebuilds a table of custom fields from that type's JSON config. Each field widget gets its index
 * in the config's "fields" array as its view id, and scan buttons get that index plus
 * secondIdOffset, so changeMode, harvestData and onActivityResult find them again by id. The home
 * control first leaves edit mode, then on a second tap saves through the content resolver,
 * requests a sync and navigates up.
 */
package io.vrp.intelligentrouting.inventory;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatSpinner;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.IRLog;
import io.vrp.intelligentrouting.common.ImageUtils;
import io.vrp.intelligentrouting.common.Mode;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.InventoryItem;
import io.vrp.intelligentrouting.db.models.InventoryItemType;
import io.vrp.intelligentrouting.db.models.InventoryTag;
import io.vrp.intelligentrouting.db.models.Join_InventoryItem_InventoryTag;
import io.vrp.intelligentrouting.db.models.StatusHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the raw LoaderCallbacks type, so the loader's data arrives as Object and is cast to
 * Cursor in onLoadFinished.
 */
public class InventoryItemActivity extends CommonActivity implements LoaderManager.LoaderCallbacks {

	private FloatingActionButton mFabEdit;
	/**
	 * Starts in read mode; onCreate and changeMode replace it, and the home button branches on it.
	 */
	private Mode mMode = Mode.read;
	private InventoryItem mInventoryItem;
	private SimpleCursorAdapter mAdapterInventoryTypes;
	private AppCompatSpinner mSpinnerInventoryTypes;
	/**
	 * Holds the view id of the field whose scan button was pressed, so the scan result from
	 * onActivityResult lands in that box; it is also kept across instance-state saves.
	 */
	private int mSelectedTextBoxIndex;
	/**
	 * Read in onActivityResult, where a non-empty capture is added to the gallery and a
	 * zero-length one is deleted.
	 */
	private File mCapturedFile;
	/**
	 * Set to true whenever edit mode is left through the home control; it decides whether the
	 * later read-mode home tap writes to the database or returns RESULT_CANCELED.
	 */
	private Boolean mMadeChanges = false;
	/**
	 * Once set by the save path it is never cleared, so a repeated home tap cannot run the save
	 * twice before the activity finishes.
	 */
	private Boolean mBusy = false;

	/**
	 * Scan buttons use field index plus this offset as their id, e.g. field 3 gets button id
	 * 10003, which keeps them apart from field ids as long as a config has fewer than 10000
	 * fields.
	 */
	private final int secondIdOffset = 10000;
	/**
	 * Files captured in this session; while it is empty the gallery still holds its initial views,
	 * which the first capture clears.
	 */
	private final List<io.vrp.intelligentrouting.db.models.File> mFilesAdded = new ArrayList<>();
	private Toolbar mToolbar;
	/**
	 * Parallel to allTagSelected: the same index names a tag and holds its checked state.
	 */
	private CharSequence[] allTagNames;
	private boolean[] allTagSelected;
	private Long[] allTagIds;
	protected List<io.vrp.intelligentrouting.db.models.File> mFilesToSelectFrom = new ArrayList<>();

	@SuppressWarnings({"deprecation"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory_item);

		//Set up toolbar
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// A recreated activity restores only the mode and the selected box index from the bundle.
		try {
			if (savedInstanceState != null) {
				//Roll back to the saved state
				mMode = Mode.valueOf(savedInstanceState.getString("mode"));

				mSelectedTextBoxIndex = savedInstanceState.getInt("selectedTextBoxIndex");
				mInventoryItem = (InventoryItem) savedInstanceState.getSerializable("inventoryItem");
			}else{
				//Get the data
				switch(getIntent().getAction()) {
					// View opens the item read-only, Edit opens it editable, and Insert starts a
					// blank item in edit mode.
					case Intent.ACTION_VIEW:
						mMode = Mode.read;
						mInventoryItem = InventoryItem.getInventoryItem(this, getIntent().getData());
						break;
					case Intent.ACTION_EDIT:
						mMode = Mode.edit;
						mInventoryItem = InventoryItem.getInventoryItem(this, getIntent().getData());
						break;
					case Intent.ACTION_INSERT:
						mMode = Mode.edit;
						mInventoryItem = new InventoryItem();
						break;
					default:
						throw new Exception("Unable to handle this action");
				}
			}
		} catch (Exception e) {
			// Any failure here, including an unrecognised action, stops setup early, so no
			// spinner, tag, FAB or loader setup runs.
			e.printStackTrace();
			return;
		}

		//Set the inventory item name
		EditText etDisplayName = findViewById(R.id.edit_text_display_name);
		// A missing display name is shown as an empty field.
		if (mInventoryItem.getDisplayName() != null) {
			etDisplayName.setText(mInventoryItem.getDisplayName());
		}else{
			etDisplayName.setText("");
		}

		//Set up inventory type
		String[] from = {"displayName"};
		int[] to = {android.R.id.text1};
		// The adapter starts with no cursor; onLoadFinished swaps in the loaded type rows.
		mAdapterInventoryTypes = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null, from, to, 0);
		mSpinnerInventoryTypes = findViewById(R.id.spinner_nav);
		mAdapterInventoryTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerInventoryTypes.setAdapter(mAdapterInventoryTypes);

		mSpinnerInventoryTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				//Pull the inventory type information
				InventoryItemType inventoryItemType = InventoryItemType.getInventoryItemType(InventoryItemActivity.this, ContentUris.withAppendedId(IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI, id));

				//Clean up, in case we're swapping tables
				TableLayout customTableLayout = findViewById(R.id.table_layout_custom);
				// Removing the old rows first matters because every type reuses the ids 0, 1, 2
				// and so on, and findViewById would otherwise hit stale widgets. The id passed to
				// this listener is the selected row id from the type cursor, used to build the
				// type's content URI.
				customTableLayout.removeAllViews();

				try {
					//Add the fields
	  			JSONArray fieldsArray = inventoryItemType.getConfig().getJSONArray("fields");

	  			// One row per field; changeMode and harvestData use the same bound, so they touch
	  			// exactly these rows.
	  			for (int fieldIndex = 0; fieldIndex < fieldsArray.length(); fieldIndex++)
	  			{
	  				TableRow row = createInventoryField(fieldIndex, fieldsArray.getJSONObject(fieldIndex));
	  				customTableLayout.addView(row);
	  			}
  			} catch (JSONException e) {
	  			e.printStackTrace();
  			}

  			// New rows are created in their default enabled state, so the current mode is
  			// reapplied to them.
  			changeMode(mMode);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		//Pull the tags
		Cursor c = null;
		try {

			//Pull selected tags
			String selection = "inventoryItemId='" + mInventoryItem.getId() + "'";
			c = getContentResolver().query(IRContract.JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI, null, selection, null, null);

			// Ids of the tags already linked to this item, used only for the membership checks
			// below.
			List<Long> selectedTagIds = new ArrayList<>();
			while (c != null && c.moveToNext()) {
				selectedTagIds.add(new Join_InventoryItem_InventoryTag(c).getInventoryTagId());
			}

			//Get all possible tags
			c.close();
			String sortBy = "displayName ASC";
			c = getContentResolver().query(IRContract.INVENTORY_TAG_CONTENT_URI, null, StatusHelper.getActiveSelection(), null, sortBy);
			// Both arrays and the id array are sized from the row count, and each row fills one
			// slot, so with 5 active tags index runs 0 to 4.
			allTagNames = new String[c.getCount()];
			allTagSelected = new boolean[c.getCount()];
			allTagIds = new Long[c.getCount()];

			//Collect tag data to be displayed
			int index = 0;
			while (c != null && c.moveToNext()) {
				InventoryTag tag = new InventoryTag(c);
				allTagIds[index] = tag.getId();
				allTagNames[index] = tag.getDisplayName();

				// List.contains compares with equals, so Long ids match by value.
				if (selectedTagIds.contains(tag.getId())) {
					allTagSelected[index] = true;
				}
				index++;
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		//Populate the field with currently selected tags
		updateTagField();

		//Register Event Listeners
		EditText etTags = findViewById(R.id.edit_text_tags);
		// A null key listener stops typing into the field; tags are changed only through the
		// dialog opened on click.
		etTags.setKeyListener(null);

		etTags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is handed allTagSelected as its checked-item array and records each
				// toggle in it, which is why the per-item listener can stay empty and OK only has
				// to redraw the field text.
				AlertDialog alertDialog = new AlertDialog.Builder(InventoryItemActivity.this)
						.setTitle("Pick tags")
						.setMultiChoiceItems(allTagNames, allTagSelected, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {

							}
						})
						.setPositiveButton(R.string.action_mode_action_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								InventoryItemActivity.this.updateTagField();
							}
						})
						.setNegativeButton(R.string.action_mode_action_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						})
						.create();
				alertDialog.show();
			}
		});

		//Prepare the Floating Action Button
		mFabEdit = findViewById(R.id.fab_edit);
		mFabEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMode(Mode.edit);
			}
		});

		// Loader id 0 starts the type query; results come back in onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
	}



	/**
	 * Joins the names of checked tags with ", " and trims the trailing separator: checked "A" and
	 * "B" build "A, B, " and end as "A, B". With nothing checked the text stays empty, since the
	 * trim needs more than two characters.
	 */
	private void updateTagField() {
		EditText etTags = findViewById(R.id.edit_text_tags);
		String checkedNames = "";
		for (int index = 0; index < allTagNames.length; index++) {
			if (allTagSelected[index]) {
				checkedNames += allTagNames[index] + ", ";
			}
		}
		if (checkedNames.length() > 2) {
			checkedNames = checkedNames.substring(0, checkedNames.length() - 2);
		}
		etTags.setText(checkedNames);
	}

	@SuppressWarnings("ConstantConditions")
	private TableRow createInventoryField(int id, JSONObject fieldTypeConfig)
	{
		TableRow row;

		try {
			InventoryItemFieldTypes fieldType = InventoryItemFieldTypes.valueOf(fieldTypeConfig.getString("type"));
			String displayName = fieldTypeConfig.getString("displayName");
			String name = fieldTypeConfig.getString("name");

			String currentValue;

			// The field's current value comes from the item's data JSON under the field's name, or
			// is empty when absent.
			JSONObject data = mInventoryItem.getData();
			if (data != null && data.has(name)) {
				currentValue = data.getString(name);
			} else {
				currentValue = "";
			}

			// Stays 0 when the config gives no inputType.
			int typeInt = 0;
			// inputType holds pipe-separated InputType constant names, e.g. "TYPE_CLASS_TEXT |
			// TYPE_TEXT_FLAG_CAP_WORDS" splits into two trimmed names; a string with no pipe
			// becomes a one-item list.
			if (fieldTypeConfig.has("inputType")) {
				List<String> typeList = new ArrayList<>();
				String typeStrings = fieldTypeConfig.getString("inputType");

				if (typeStrings.contains("|")) {
					String subString = typeStrings.substring(0, typeStrings.indexOf("|"));
					subString = subString.trim();
					typeList.add(subString);

					// Drops the first name and its pipe; the loop below repeats this for each
					// remaining pipe.
					typeStrings = typeStrings.substring(typeStrings.indexOf("|") + 1, typeStrings.length());

					while (typeStrings.contains("|")) {
						subString = typeStrings.substring(0, typeStrings.indexOf("|")).trim();
						typeList.add(subString);

						typeStrings = typeStrings.substring(typeStrings.indexOf("|") + 1, typeStrings.length());
					}

					// Whatever follows the last pipe is the final name.
					typeList.add(typeStrings.trim());
				} else {
					typeList.add(typeStrings.trim());
				}

				boolean firstPass = true;

				//Combine the named InputType constants into one value
				for (String typeString : typeList) {
					// Each name is resolved by reflection to a public static int on InputType, so
					// getInt takes no object. The values are ORed, e.g.
					// TYPE_CLASS_TEXT (1) with TYPE_TEXT_FLAG_CAP_WORDS (0x2000) gives 0x2001.
					Field type = InputType.class.getField(typeString);

					if (firstPass) {
						typeInt = type.getInt(null);
						firstPass = false;
					} else {
						typeInt = typeInt | type.getInt(null);
					}
				}
			}

			String[] autoCompleteText = null;
			if (fieldTypeConfig.has("autoCompleteText")) {
				// Copies the JSON suggestion strings; a non-null array switches
				// createCustomTextRow to an auto-complete view.
				autoCompleteText = new String[fieldTypeConfig.getJSONArray("autoCompleteText").length()];

				for (int j = 0; j < fieldTypeConfig.getJSONArray("autoCompleteText").length(); j++) {
					autoCompleteText[j] = fieldTypeConfig.getJSONArray("autoCompleteText").getString(j);
				}
			}

			// Only barcode and text fields get their current value and input type; every other
			// type gets a labelled empty placeholder box.
			switch (fieldType) {
				case address:
					row = createNotImplementedRow(displayName, id, "address");
					break;
				case barcode:
					// A barcode field is a text row with an added scan button.
					row = createCustomTextRow(displayName, id, typeInt, currentValue, true, autoCompleteText);
					break;
				case file:
					row = createNotImplementedRow(displayName, id, "file");
					break;
				case files:
					row = createNotImplementedRow(displayName, id, "files");
					break;
				case image:
					row = createNotImplementedRow(displayName, id, "image");
					break;
				case images:
					row = createNotImplementedRow(displayName, id, "images");
					break;
				case location:
					row = createNotImplementedRow(displayName, id, "location");
					break;
				case text:
					row = createCustomTextRow(displayName, id, typeInt, currentValue, false, autoCompleteText);
					break;
				default:
					row = createNotImplementedRow(displayName, id, "null");
			}
		} catch (Exception e) {
			// Built by hand so one failing field does not stop the other rows from being added.
			row = new TableRow(this);
			TextView tv = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_fieldname, null);
			tv.setText(R.string.error_creating_inventory_field);
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.span = 2;
			tv.setLayoutParams(params);
			row.addView(tv);
		}

		return row;
	}

	private TableRow createNotImplementedRow(String displayName, int id, String typeName)
	{
		// The placeholder box still carries the field id, so changeMode toggles it and harvestData
		// saves anything typed into it.
		TableRow row = new TableRow(this);

		TextView tv = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_fieldname, null);
		tv.setText(displayName);
		row.addView(tv);

		EditText et = (EditText) getLayoutInflater().inflate(R.layout.template_edit_text, null);
		et.setId(id);
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.span = 2;
		et.setLayoutParams(params);
		row.addView(et);

		return row;
	}

	/**
	 * AutoCompleteTextView extends EditText, so both branches can later be found and read through
	 * EditText casts by id.
	 */
	private TableRow createCustomTextRow(String displayName, int id, int inputType, String currentValue, Boolean showQRScanner, String[] autoCompleteText)
	{
		TableRow row = new TableRow(this);

		TextView tv = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_fieldname, null);
		tv.setText(displayName);
		row.addView(tv);

		View v;

		if (autoCompleteText == null) {
			EditText et = (EditText) getLayoutInflater().inflate(R.layout.template_edit_text, null);
			et.setId(id);
			et.setInputType(inputType);
			et.setText(currentValue);
			v = et;
		} else {
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, autoCompleteText);
			AutoCompleteTextView textView = (AutoCompleteTextView) getLayoutInflater().inflate(R.layout.template_auto_complete_edit_text, null);
			textView.setAdapter(adapter);
			textView.setThreshold(0);
			textView.setId(id);
			textView.setInputType(inputType);
			textView.setText(currentValue);
			// Shows the full suggestion list on every touch; returning false lets normal touch
			// handling, such as focus and cursor placement, go on.
			textView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((AutoCompleteTextView)v).showDropDown();
					return false;
				}
			});
			v = textView;
		}

		if (showQRScanner) {
			Button b = (Button) getLayoutInflater().inflate(R.layout.template_button, null);
			b.setText(getString(R.string.more));
			// The tag carries the field id for the click handler, while the offset id lets
			// changeMode find the button.
			b.setTag(id);
			b.setId(id + secondIdOffset);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The target box is remembered before the scanner starts, because its result
					// returns later through onActivityResult with IntentIntegrator's request code.
					mSelectedTextBoxIndex = (int) v.getTag();
					IntentIntegrator scanIntegrator = new IntentIntegrator(InventoryItemActivity.this);
					scanIntegrator.initiateScan();
				}
			});

			// With a scan button the text view takes one column and the button the second; without
			// it the view spans both.
			row.addView(v);
			row.addView(b);
		} else {
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.span = 2;
			v.setLayoutParams(params);
			row.addView(v);
		}

		return row;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// harvestData copies the widget values into mInventoryItem before the index is stored;
			// on any failure super receives a fresh empty bundle instead of outState.
			harvestData();
			outState.putInt("selectedTextBoxIndex", mSelectedTextBoxIndex);
			outState.putString("mode", mMode.toString());
			outState.putSerializable("inventoryItem", mInventoryItem);
		} catch (Exception e) {
			outState = new Bundle();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_inventory_item, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Always shows the menu unchanged.
		return true;
	}

	/**
	 * Read mode shows the back icon, hides the keyboard, shows the edit FAB and disables inputs;
	 * edit mode shows the done icon, hides the FAB and enables them.
	 */
	private void changeMode(Mode mode)
	{
		//Update the mode
		mMode = mode;

		//Show or Hide FAB
		EditText etDisplayName = findViewById(R.id.edit_text_display_name);
		EditText etTags = findViewById(R.id.edit_text_tags);

		assert getSupportActionBar() != null;
		if (mode == Mode.read) {
			getSupportActionBar().setTitle("Item");
			mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			mFabEdit.setVisibility(View.VISIBLE);
			etDisplayName.setEnabled(false);
			etTags.setEnabled(false);
			mSpinnerInventoryTypes.setEnabled(false);
		} else {
			getSupportActionBar().setTitle("Edit item");
			mToolbar.setNavigationIcon(R.drawable.ic_done_white_24dp);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
			mFabEdit.setVisibility(View.GONE);
			etDisplayName.setEnabled(true);
			etTags.setEnabled(true);
			mSpinnerInventoryTypes.setEnabled(true);
		}

		try {
			// The field count comes from the type row the adapter's cursor points at, then ids 0
			// to length-1 and their button ids are switched.
			InventoryItemType type = new InventoryItemType(mAdapterInventoryTypes.getCursor());
			JSONArray fieldsArray = type.getConfig().getJSONArray("fields");

			for (int fieldIndex = 0; fieldIndex < fieldsArray.length(); fieldIndex++)
			{
				// A null result means no row with that id exists.
				EditText et = findViewById(fieldIndex);
				if (et!=null)
				{
					if (mode == Mode.read) {
						et.setEnabled(false);
					} else {
						et.setEnabled(true);
					}
				}

				// Only barcode rows have a button, so other indices return null.
				Button b = findViewById(fieldIndex + secondIdOffset);
				if (b != null) {
					if (mode == Mode.read) {
						b.setEnabled(false);
					} else {
						b.setEnabled(true);
					}
				}
			}
		}catch(JSONException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the widgets into mInventoryItem. The display name is taken only when non-empty, so
	 * clearing it keeps the old name. The type id comes from the spinner before the item's type
	 * config is read. Custom fields are written over the item's stored data, keyed by each config
	 * entry's name; a cleared text or barcode field drops its value, while the empty placeholder
	 * boxes of other field types keep what the data holds for them.
	 */
	private void harvestData()
	{
		EditText et = findViewById(R.id.edit_text_display_name);
		String text = et.getText().toString();
		if (!text.equalsIgnoreCase("")) {
			mInventoryItem.setDisplayName(text);
		}
		mInventoryItem.setInventoryItemTypeId(mSpinnerInventoryTypes.getSelectedItemId());

		JSONObject data = mInventoryItem.getData() == null ? new JSONObject() : mInventoryItem.getData();
		Boolean hasData = false;
		try {
			JSONArray fieldsArray = mInventoryItem.getInventoryItemType(this).getConfig().getJSONArray("fields");

			for (int fieldIndex = 0; fieldIndex < fieldsArray.length(); fieldIndex++)
			{
				et = findViewById(fieldIndex);
				if (et != null) {
					text = et.getText().toString();
					JSONObject fieldConfig = (JSONObject) fieldsArray.get(fieldIndex);
					String fieldName = fieldConfig.getString("name");
					if (!text.equalsIgnoreCase("")) {
						data.put(fieldName, text);
						hasData = true;
					} else if (fieldConfig.getString("type").matches("text|barcode")) {
						data.remove(fieldName);
					}
				}
			}
		}catch(JSONException e)
		{
			// A JSON failure drops the fields collected so far.
			data = new JSONObject();
		}

		// The item's data is replaced only when at least one field has text, so all-empty fields
		// keep the existing data.
		if (hasData) {
			mInventoryItem.setData(data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_delete:
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// An item with no id was never stored, so it only navigates up. A
								// stored item is flagged for deletion and marked locally updated
								// instead of being removed, and a sync is requested.
								if (mInventoryItem.getId() != null) {
									mInventoryItem.setToDelete(true);
									mInventoryItem.setSyncState(Common.SyncState.localUpdated);
									mInventoryItem.setUpdatedAt(new Date());

									ContentValues valuesToUpdate = mInventoryItem.getContentValues();
									// Leaving remoteId out of the values means this update leaves
									// that stored column unchanged.
									valuesToUpdate.remove("remoteId");

									getContentResolver().update(mInventoryItem.getUri(), valuesToUpdate, null, null);
									Utils.requestSync(InventoryItemActivity.this);
									setResult(RESULT_OK);
								}

								onUpPressed();

								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getQuantityString(R.plurals.action_mode_delete_addresses, 1))
						.setPositiveButton(R.string.action_mode_action_delete, dialogClickListener)
						.setNegativeButton(R.string.action_mode_action_cancel, dialogClickListener).show();
				break;
			case android.R.id.home:
				// The first home tap in edit mode only switches back to read mode and records that
				// edits happened; nothing is compared with the original.
				if (mMode == Mode.edit) {
					mMadeChanges = true;
					changeMode(Mode.read);
				} else {
					if (!mBusy) {
						mBusy = true;
						if (mMadeChanges) {
							harvestData();
							mInventoryItem.setUpdatedAt(new Date());
							mInventoryItem.setSyncState(Common.SyncState.localUpdated);

							//Commit changes to database
							Uri uri = mInventoryItem.getUri();
							// A null URI means the item was never inserted, so insert returns the
							// new row's URI; otherwise the existing row is updated without
							// touching remoteId.
							if (uri == null) {
								uri = getContentResolver().insert(IRContract.INVENTORY_ITEM_CONTENT_URI, mInventoryItem.getContentValues());
							} else {
								ContentValues valuesToUpdate = mInventoryItem.getContentValues();
								valuesToUpdate.remove("remoteId");
								getContentResolver().update(uri, valuesToUpdate, null, null);
							}

							saveTags(ContentUris.parseId(uri));

							//Let the calling activity know we made changes
							Intent resultData = new Intent();
							// The caller receives the URI of the saved row.
							resultData.setData(uri);
							Utils.requestSync(this);
							setResult(RESULT_OK, resultData);
						}else {
							// No edit session took place, so the caller is told nothing changed.
							setResult(RESULT_CANCELED);
						}
						onUpPressed();
					}
				}
		}
		// Runs for every menu selection, including ones not handled above, and the selection is
		// always reported as consumed.
		invalidateOptionsMenu();
		return true;
	}

	/**
	 * Stores the tags picked in the dialog as the item's link rows: a new link for each newly
	 * picked tag, and a deletion for each link whose tag was unpicked.
	 */
	private void saveTags(long itemId) {
		List<Long> linkedTagIds = new ArrayList<>();
		Cursor c = getContentResolver().query(IRContract.JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI, null,
				"inventoryItemId=? AND " + StatusHelper.getActiveSelection(), new String[]{String.valueOf(itemId)}, null);
		try {
			while (c != null && c.moveToNext()) {
				Join_InventoryItem_InventoryTag link = new Join_InventoryItem_InventoryTag(c);
				linkedTagIds.add(link.getInventoryTagId());
				int index = java.util.Arrays.asList(allTagIds).indexOf(link.getInventoryTagId());
				if (index < 0 || !allTagSelected[index]) {
					link.setToDelete(true);
					link.setSyncState(Common.SyncState.localUpdated);
					link.setUpdatedAt(new Date());
					ContentValues values = link.getContentValues();
					values.remove("remoteId");
					getContentResolver().update(link.getUri(), values, null, null);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		for (int index = 0; index < allTagIds.length; index++) {
			if (allTagSelected[index] && !linkedTagIds.contains(allTagIds[index])) {
				Join_InventoryItem_InventoryTag link = new Join_InventoryItem_InventoryTag();
				link.setInventoryItemId(itemId);
				link.setInventoryTagId(allTagIds[index]);
				link.setSyncState(Common.SyncState.localUpdated);
				link.setUpdatedAt(new Date());
				getContentResolver().insert(IRContract.JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI, link.getContentValues());
			}
		}
	}

	private void onUpPressed() {
		// An activity started for a result just finishes back to its caller; otherwise the parent
		// activity's intent is opened with ACTION_VIEW on IRContract.ADDRESS_CONTENT_URI, together
		// with its parent back stack.
		if (getCallingActivity() != null) {
			finish();
		} else {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.setAction(Intent.ACTION_VIEW);

			upIntent.setData(IRContract.ADDRESS_CONTENT_URI);

			TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();

			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
					case IntentIntegrator.REQUEST_CODE:
						IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
						// The scan result goes into the box whose id was stored when its button
						// was pressed; if reading the result throws, the box shows the default
						// error string instead.
						EditText et = findViewById(mSelectedTextBoxIndex);
						try {
							et.setText(scanResult.getContents());
						} catch (Exception e) {
							et.setText(getString(R.string.default_error));
						}
						break;
					// Request code 6 is the capture result: a non-empty file is recorded and shown
					// as a sampled bitmap, and the first capture clears the gallery's initial
					// views.
					case 6:
						if (mCapturedFile.length() > 0) {
							LinearLayout imageGallery = findViewById(R.id.imageGallery);
							if (mFilesAdded.size() == 0) {
								imageGallery.removeAllViews();
							}

							io.vrp.intelligentrouting.db.models.File f = new io.vrp.intelligentrouting.db.models.File();
							f.setDisplayName(mCapturedFile.getName());
							f.setLocalUri(Uri.fromFile(mCapturedFile));
							mFilesAdded.add(f);

							ImageView image = new ImageView(this);
							image.setImageBitmap(ImageUtils.getSampleBitmapFromFile(mCapturedFile));
							imageGallery.addView(image);
						}
						break;
				}
			}

			// Runs after every result, including scans and non-OK results; a zero-length capture
			// file is deleted, and any exception is logged rather than raised.
			if (mCapturedFile.length() == 0) {
				mCapturedFile.delete();
			}
		} catch (Exception ex) {
			IRLog.writeToLog(this, ex);
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Loads every inventory item type, with no selection, ordered by sequence.
		return new CursorLoader(this, IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI, null, null, null, "sequence ASC");
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// With no types there is nothing to build fields from, so the user is shown the company
		// name and support address, and OK finishes with RESULT_CANCELED.
		if(data == null || ((Cursor)data).getCount() <= 0){
			final String email = getString(R.string.email_support_uri);
			final String companyName = Utils.getCurrentUser(this).getCompany(this).getDisplayName();

			AlertDialog alert = new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.inventory_error_no_inventory_types, companyName, email))
					.setPositiveButton(R.string.action_mode_action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
							InventoryItemActivity.this.finish();
						}
					})
					.show();
		} else {
			mAdapterInventoryTypes.swapCursor((Cursor)data);

			int index = 0;
			// Walks the fresh cursor from its start to find the item's type and select it, which
			// fires onItemSelected and builds the fields; return ends the scan at the first match.
			// A new item or one whose type is not found leaves the spinner's default selection.
			while(((Cursor)data).moveToNext()){
				InventoryItemType inventoryItemType = new InventoryItemType((Cursor)data);
				if(mInventoryItem.getInventoryItemTypeId() != null && mInventoryItem.getInventoryItemTypeId().equals(inventoryItemType.getId())){
					mSpinnerInventoryTypes.setSelection(index);
					return;
				}
				index++;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's reference to the loader's cursor once that cursor is no longer
		// valid.
		mAdapterInventoryTypes.swapCursor(null);
	}
}

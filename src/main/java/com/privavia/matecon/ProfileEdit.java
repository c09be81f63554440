/*
 * Loads the profile stored on a server for the user whose uuid is saved locally, shows it in an
 * editable form, checks the required fields and posts the edited profile back. onCreate binds the
 * views, reads the uuid and the current city, country and coordinates from the "User" preferences,
 * and starts getProfile. getProfile is an AsyncTask that fetches the profile and downloads the
 * picture bitmaps off the main thread, then fills the photo grid, interest chips and form fields
 * on the main thread. Photos live in mItemArray, which the drag-and-drop grid, the save check and
 * updateImageOrder all share; a trailing entry with id 0 is the add-photo placeholder. Checked
 * interest ids live in tagsSelected, and each chip's click listener keeps it in step. Saving and
 * photo reordering run on plain threads and report back through Handlers; until the loaded profile
 * status is 1, neither the back key nor the back button leaves the screen.
 */
package com.privavia.matecon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.model.LatLng;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;
import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileEdit extends AppCompatActivity {

    /**
     * The "User" preferences file. It is read for the uuid and the current location, and written
     * with the path of the locally saved profile picture.
     */
    public SharedPreferences mySharedPreferences;
    private Context context;

    /**
     * City and country come from reverse geocoding the place picked in the autocomplete fragment.
     * They stay null, or keep their last values, when geocoding yields no address. They are sent
     * only when the custom location option is checked.
     */
    private String custom_city;
    private String custom_country;

    private TextView locationText;


    private EditText aboutMeText;
    private EditText birthday;

    private FlowLayout flowLayout;


    private TextView titleText;
    private TextView titleText1;
    private TextView titleText2;

    public Typeface typeface;

    private EditText educationText;
    private EditText workText;
    private EditText position;

    private Spinner religionText;
    private Spinner genderSpinner;

    public RadioGroup locationRadio;

    /**
     * Spinner choices in display order. Index 0 is also the fallback selection when the loaded
     * religion is not in this list, and the selected string is sent as it stands.
     */
    private ArrayList<String> religion;
    /**
     * Ids of the interests currently checked. Chip listeners add and remove ids by value, and a
     * count above 4 both hides validation4 and satisfies the save check.
     */
    private ArrayList<Integer> tagsSelected;

    /**
     * Progress dialog shared by loading and saving. Each use builds a new dialog and stores it
     * here, so dismissing always acts on the most recent one.
     */
    public ProgressDialog pd;
    private RangeSeekBar heightRange;

    /**
     * Base prefix for picture downloads. Each picture URL is this prefix, then the picture name,
     * then "_350.jpg".
     */
    private String hostPublic;

    /**
     * The text field inside the autocomplete fragment's view. It is found by the fragment
     * library's own view id so it can be styled, hinted and refilled from the loaded profile.
     */
    public EditText placeInput;

    public RelativeLayout locationDetails;
    public RelativeLayout customLocationText;
    public RelativeLayout inputslist;

    private MainFragment mCurrentFragment;
    private ListSwipeHelper mSwipeHelper;
    // Created with the activity: getProfile's doInBackground fills it while onCreate still runs.
    private ArrayList<Pair<Integer, Bitmap>> mItemArray = new ArrayList<>();
    private TextView currentLocation;

    private String city;
    private String country;

    public ItemAdapter listAdapter;


    /**
     * Coordinates of the custom place. They are set by a place selection or by the loaded
     * profile's custom fields, and stay null until one of those runs.
     */
    private Double latitude;
    private Double longitude;

    /**
     * Restored from preferences as raw long bits, so a stored double comes back exactly. A missing
     * key yields the bits of 0, which decode to 0.0.
     */
    private Double current_latitude;
    private Double current_longitude;

    /**
     * May be null when preferences hold no uuid. The string concatenation in getProfile then sends
     * the text null as the uuid.
     */
    private String Uuid;
    private MySwipeRefreshLayout mRefreshLayout;
    private DragListView mDragListView;

    private CropImageViewOptions mCropImageViewOptions = new CropImageViewOptions();
    /**
     * Holds the chosen birth date. It is seeded from the server date on load and gives the date
     * picker its starting day.
     */
    private Calendar myCalendar ;
    /**
     * Name of the chosen custom place. Whether it is non-blank decides if a custom location counts
     * as chosen when saving.
     */
    private String location = "";

    /**
     * Status read from the loaded profile; it is 0 until the load finishes. With 1, back leaves
     * the screen and a successful save just finishes. Any other value blocks back, and a
     * successful save opens HomeActivity instead.
     */
    private int profileStatus ;
    public Activity activity ;
    private RelativeLayout interestBlock2 ;

    private RelativeLayout editblock;

    private ScrollView scrollView ;

    /**
     * Screen density used to turn dp into pixels as (int)(dp * scale + 0.5f). For example, 4 dp at
     * density 2.75 gives (int)11.5 = 11 px.
     */
    private float scale ;

    private TextView userName;

    /**
     * Warning icons for about text (1), city (2), photo (3), interests (4), birth date (B) and
     * gender (G). Each is shown while its field fails its rule, and tapping it shows a tooltip at
     * that field.
     */
    private ImageView validation1;
    private ImageView validation2;
    private ImageView validation3;
    private ImageView validation4;
    private ImageView validationB;
    private ImageView validationG;


    //use this code to change font
    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context before the activity uses it lets Calligraphy substitute fonts
        // on the views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Adds a chip for tagid that starts out checked, places it in the flow layout and records the
     * id in tagsSelected. Clicking the chip toggles it, adds or removes the id, and re-evaluates
     * the five-interest rule. The chip is built the same way as the selected chips made in
     * onPostExecute.
     */
    public void attachTag(final Integer tagid,String name) {
        // Margins of 4 dp and padding of 8 dp are converted with scale and rounded to the nearest
        // pixel, so chips keep the same physical size on any density.
        final int left_m = (int) (4 * scale + 0.5f);
        final int right_m = (int) (4 * scale + 0.5f);
        final int top_m = (int) (4 * scale + 0.5f);
        final int bot_m = (int) (4 * scale + 0.5f);
        int paddingDp = 8;
        int paddingPixel = (int)(paddingDp * scale + 0.5f);

        // The id is recorded when the chip is created, which matches setChecked(true) below, so
        // the chip counts toward the minimum before any click.
        tagsSelected.add(tagid);
        CheckedTextView t = new CheckedTextView(context);
        t.setText(name);
        t.setTextColor(Color.parseColor("#ffffff"));
        t.setBackgroundResource(R.drawable.selectable);
        t.setChecked(true);
        t.setClickable(true);
        t.setFocusable(true);
        t.setTypeface(typeface);

        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckedTextView) v).toggle();
                // toggle runs first, so isChecked already reports the state after the click.
                if(((CheckedTextView) v).isChecked()) {
                    ((CheckedTextView) v).setTextColor(Color.parseColor("#ffffff"));
                    tagsSelected.add(tagid);

                } else {
                    ((CheckedTextView) v).setTextColor(Color.parseColor("#212121"));
                    // Wrapping the id as an Integer makes List pick remove(Object), which drops
                    // the value; a plain int would remove the element at index tagid instead.
                    tagsSelected.remove(new Integer(tagid));
                }
                // Five or more checked interests hide the warning. For example, a size of 5 hides
                // it and a size of 4 shows it.
                if(tagsSelected.size()>4){
                    validation4.setVisibility(View.GONE);
                } else {
                    validation4.setVisibility(View.VISIBLE);
                }
            }
        });


        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT) ;
        param.setMargins(left_m,top_m,right_m,bot_m);
        t.setPadding(paddingPixel,paddingPixel,paddingPixel,paddingPixel);
        t.setLayoutParams(param);
        t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        flowLayout.addView(t);

    }

     /**
      * The body is empty, so calling this leaves the chips and tagsSelected unchanged.
      */
     public void detachTag(Integer tagId) {
     }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity result, whatever its request or result code, reloads the whole
        // profile. The reload clears and rebuilds the pictures, chips and tag ids, so nothing is
        // duplicated.
        new getProfile().execute("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_edit);
        // The application context is used for views built in code, preferences and service calls;
        // dialogs use activity instead because they need an activity window.
        context = getApplicationContext();
        activity = this;
        hostPublic = Globals.getInstance().host_public;

        scale = getResources().getDisplayMetrics().density;

        // The Quicksand font loaded from assets, applied to chips, spinner rows and tooltips.
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", "Quicksand-Regular.ttf"));
        mySharedPreferences = getSharedPreferences("User", Activity.MODE_PRIVATE);
        Uuid = mySharedPreferences.getString("uuid",null);

        // The fetch starts before the views are looked up. onPreExecute runs at once on this
        // thread, but onPostExecute cannot run until onCreate returns, so every view and list it
        // touches is assigned by then. The fields that doInBackground reads are set above this
        // line.
        new  getProfile().execute("");
        aboutMeText = (EditText) findViewById(R.id.aboutMeText);
        myCalendar = Calendar.getInstance();
        birthday = (EditText) findViewById(R.id.birthDay);
        validation1= (ImageView) findViewById(R.id.validation1);
        validation2= (ImageView) findViewById(R.id.validation2);
        validation3= (ImageView) findViewById(R.id.validation3);
        validation4= (ImageView) findViewById(R.id.validation4);
        validationB= (ImageView) findViewById(R.id.validationB);
        validationG= (ImageView) findViewById(R.id.validationG);
        editblock = (RelativeLayout) findViewById(R.id.editblock);
        interestBlock2 = (RelativeLayout) findViewById(R.id.interestBlock2);
        scrollView = (ScrollView) findViewById(R.id.Scrollview1);
        educationText = (EditText)findViewById(R.id.education);
        workText = (EditText)findViewById(R.id.work);
        position = (EditText)findViewById(R.id.position) ;

        religionText = (Spinner)findViewById(R.id.religionSpinner) ;
        genderSpinner = (Spinner)findViewById(R.id.genderSpinner) ;
        // Order matters: the saved profile stores the label text, and the loaded text is matched
        // back to an index with indexOf.
        religion = new ArrayList<String>();
        religion.add("Don't Show");
        religion.add("Agnostic");
        religion.add("Atheist");
        religion.add("Buddhist");
        religion.add("Catholic");
        religion.add("Christian");
        religion.add("Hindu");
        religion.add("Jain");
        religion.add("Jewish");
        religion.add("Muslim");
        religion.add("Parsi");
        religion.add("Sikh");
        religion.add("Zoroastrian");
        religion.add("Others");

        tagsSelected = new ArrayList<>();

        // The anonymous subclass applies the typeface to both the closed spinner row and the
        // dropdown rows. The cast holds because both Android layouts used here are single
        // TextViews.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,religion)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(typeface);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v =super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(typeface);
                return v;
            }

        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        religionText.setAdapter(adapter);

        heightRange = (RangeSeekBar)findViewById(R.id.heightRange);
        inputslist = (RelativeLayout) findViewById(R.id.inputslist);
        locationDetails = (RelativeLayout)findViewById(R.id.locationDetails);
        heightRange.setTextAboveThumbsColorResource(R.color.colorPrimaryDark);
        flowLayout = (FlowLayout) findViewById(R.id.tagsgroup1);
        currentLocation = (TextView) findViewById(R.id.currentLocation);
        city = mySharedPreferences.getString("current_city",null);
        country = mySharedPreferences.getString("current_country",null);
        // Stored as long bits; the default of the bits of 0 decodes to 0.0 when nothing has been
        // saved.
        current_latitude = Double.longBitsToDouble(mySharedPreferences.getLong("current_latitude", Double.doubleToLongBits(0)));
        current_longitude = Double.longBitsToDouble(mySharedPreferences.getLong("current_longitude", Double.doubleToLongBits(0)));
        // When preferences hold neither value this shows the text "null, null".
        currentLocation.setText(city+", "+country);

        mRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mDragListView = (DragListView) findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // The refresh layout starts disabled and is switched off again whenever a drag or swipe
        // starts. Only the end of a swipe turns it back on.
        mRefreshLayout.setEnabled(false);
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
                mRefreshLayout.setEnabled(false);
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop in the same slot sends nothing; only a real move posts the new order to
                // the server.
                if (fromPosition != toPosition) {
                    updateImageOrder();
                }
                // the first picture is the profile picture
                if(toPosition == 0 || fromPosition == 0){
                    // Whatever lands in or moves up to slot 0 becomes the profile picture, so the
                    // local copy is replaced.
                    Pair<Integer, Bitmap> p = mItemArray.get(0);
                    saveToInternalStorage(p.second);
                }

            }
        });

        // The autocomplete only offers cities, and its result drives the custom location fields.
        PlaceAutocompleteFragment autocompleteFragment = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build();
        autocompleteFragment.setFilter(typeFilter);

        // The search input is reached through the library's view id so its text size and hint can
        // be set, and so it can be refilled from the loaded profile.
        placeInput = (EditText) autocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_input);
        placeInput.setTextSize(16);
        placeInput .setHint("Search City");

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                    @Override
                    public void onPlaceSelected(Place place) {
                        // Stores the place name and coordinates, then reverse-geocodes them to get
                        // a city and country. If getAddress returns null, custom_city and
                        // custom_country keep whatever they held before.
                        LatLng latlng = place.getLatLng();
                        location = place.getName().toString();
                        latitude = latlng.latitude;
                        longitude = latlng.longitude;
                        Address address = getAddress(latitude,longitude);
                        if(address != null){
                            custom_city = address.getLocality();
                            custom_country = address.getCountryName();
                        }
                        // A picked place satisfies the city rule, so its warning is hidden
                        // straight away.
                        validation2.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Status status) {
                    }
                });

        Button btnBack = (Button) findViewById(R.id.profile_edit_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only closes the screen once the loaded status is 1. Before the load
                // finishes, or while the status is any other value, a tap does nothing.
                if (profileStatus == 1)
                    finish();
            }
        });

        locationRadio = (RadioGroup) findViewById(R.id.locationOptions);
        customLocationText = (RelativeLayout) findViewById(R.id.customLocationText);
        locationRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The current location option hides the custom search block; any other checked id
                // shows it.
                if(checkedId == R.id.useCurrentLocation)
                    customLocationText.setVisibility(View.GONE);
                else
                    customLocationText.setVisibility(View.VISIBLE);
            }
        });


        getResources().getDisplayMetrics();

        // Each warning icon, when tapped, calls Config.showTooltip anchored at the field it
        // guards, with the rule it stands for.
        validation1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.showTooltip(activity,aboutMeText,"Write someting about you (Atleast 5 characters)",typeface);
            }
        });

        validation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.showTooltip(activity,placeInput,"Search and select your city",typeface);
            }
        });

        validation3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.showTooltip(activity,mDragListView,"Upload atleast one photo",typeface);
            }
        });

        validation4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.showTooltip(activity,flowLayout,"Select atleast 5 interests",typeface);

            }
        });

        validationB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.showTooltip(activity,birthday,"Select your birth date",typeface);
            }
        });

        validationG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.showTooltip(activity,genderSpinner,"Select your gender",typeface);
            }
        });

        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            private boolean filterLongEnough() {
                // Needs more than 4 characters after trimming, which means at least 5. For
                // example, "abcd " trims to 4 characters and keeps the warning.
                return aboutMeText.getText().toString().trim().length() > 4;
            }

            @SuppressLint("PrivateResource")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every text change, including the setText made when the loaded
                // profile fills the field.
                if (filterLongEnough()) {
                    validation1.setVisibility(View.GONE);
                } else {
                    validation1.setVisibility(View.VISIBLE);
                }
            }
        };

        TextWatcher textWatcher2 = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            private boolean dateAdded() {
                // Any non-blank text counts. Both updateLabel and the loaded date write the field,
                // so both hide the warning.
                return birthday.getText().toString().trim().length() > 0;
            }

            @SuppressLint("PrivateResource")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (dateAdded()) {
                    validationB.setVisibility(View.GONE);
                } else {
                    validationB.setVisibility(View.VISIBLE);
                }
            }
        };

        aboutMeText.addTextChangedListener(textWatcher);
        birthday.addTextChangedListener(textWatcher2);

        // the first selection event comes from the initial layout, not from the user
        final int[] gcheck = {0};
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // The counter in a one-element array can be changed from inside the listener while
                // the array reference stays final.
                gcheck[0] = gcheck[0] +1;
                // From the second selection event on, an item whose text is "Select" shows the
                // warning and any other item hides it.
                if(gcheck[0] > 1) {
                    if (genderSpinner.getSelectedItem().toString().equals("Select")) {
                        validationG.setVisibility(View.VISIBLE);
                    } else {
                        validationG.setVisibility(View.GONE);
                    }
                } else {
                    validationG.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        // Writes the picked year, month and day into myCalendar, then reformats the field from it.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        birthday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on the day held in myCalendar, which is today until a date is
                // picked or loaded.
                DatePickerDialog ddate = new DatePickerDialog(activity, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));

                // The latest pickable day is exactly 18 years before today, so no later birth date
                // can be chosen.
                Calendar calendar = Calendar.getInstance(); // this would default to now
                calendar.add(Calendar.YEAR, -18);
                ddate.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                ddate.show();
            }
        });

        Button saveBtn = (Button) findViewById(R.id.btn_profile_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads every field on each tap. The validity check decides whether to save, and
                // the chain of checks below points at the first field that fails.
                String aboutTextv = aboutMeText.getText().toString();
                String birthdate = birthday.getText().toString();
                String educationv = educationText.getText().toString();
                String positionT = position.getText().toString();
                String workValue = workText.getText().toString();
                String religionValue = religionText.getSelectedItem().toString();
                String gender= genderSpinner.getSelectedItem().toString();
                String locCity = "";
                String locCountry = "";
                Double lat = null;
                Double lng = null;


                // Only the maximum thumb of the range bar is sent as the height.
                Number height = heightRange.getSelectedMaxValue();
                // The location mode is 0 when no option is checked, 1 for the current location and
                // 2 for a custom place.
                int useLocation = 0;

                // The current location sends the city, country and coordinates read from
                // preferences in onCreate.
                if(locationRadio.getCheckedRadioButtonId() == R.id.useCurrentLocation){
                    useLocation = 1;
                    locCity = city;
                    locCountry = country;
                    lat = current_latitude;
                    lng = current_longitude;
                }
                // The custom location sends the geocoded city and country and the place
                // coordinates, any of which may still be null.
                if (locationRadio.getCheckedRadioButtonId() == R.id.useCustomLocation){
                    useLocation = 2;
                    locCity = custom_city;
                    locCountry = custom_country;
                    lat = latitude;
                    lng = longitude;
                }


                // Saving needs at least 5 non-blank characters in About, a birth date, and a
                // gender other than "Select". It also needs either the current location or a
                // custom location whose place was chosen. The list must have more than one item
                // and at least 5 interests must be chosen. If neither radio button is checked,
                // useLocation stays 0 and the save never runs.
                if(aboutTextv.trim().length()>4 && birthdate.trim().length()>0 && !gender.equals("Select")
                        && ((location.trim().length()>0 && useLocation == 2)||(useLocation == 1)) && mItemArray.size() > 1 && tagsSelected.size()>4) {
                    // The Updating dialog is dismissed just before saveProfile, which then shows
                    // its own dialog.
                    pd = new ProgressDialog(activity);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setMessage("Updating");
                    pd.show();

                    // The status key is sent as the constant 1 on every save.
                    JSONObject postData = new JSONObject();

                    try {
                        postData.put("uuid", Uuid);
                        postData.put("status", 1);
                        postData.put("about", aboutTextv);
                        postData.put("date_of_birth", birthdate);
                        postData.put("gender", gender);
                        postData.put("education", educationv);
                        postData.put("work", workValue);
                        postData.put("position", positionT);
                        postData.put("religion", religionValue);
                        postData.put("height", height);
                        postData.put("use_location", useLocation);
                        postData.put("city", locCity);
                        postData.put("country", locCountry);
                        postData.put("location", location);
                        // With Android's JSONObject, putting a null value removes the key, so a
                        // coordinate that was never set is left out of the payload.
                        postData.put("latitude", lat);
                        postData.put("longitude", lng);
                        // Interest ids are sent as a JSON array in the order they were checked.
                        postData.put("interest", new JSONArray(tagsSelected));
                        pd.dismiss();
                        // The network request runs on a worker thread; this click handler returns
                        // at once.
                        saveProfile(postData.toString());


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                }
                // only the add-photo placeholder is present
                if(mItemArray.size() == 1) {

                    // Posting the scroll queues it behind pending layout work, so getTop reads a
                    // laid-out position. The same pattern is used for each warning below.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, editblock.getTop());
                            Config.showTooltip(activity,mDragListView,"Upload atleast one photo",typeface);
                        }
                    });
                    validation3.setVisibility(View.VISIBLE);

                } else{
                    // When the photo rule passes, at most one other warning is raised per tap, in
                    // this order: about text, birth date, gender, custom place, interests. With
                    // all rules met no branch fires.
                    if(aboutTextv.trim().length() <= 4) {

                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, inputslist.getTop());
                                Config.showTooltip(activity,aboutMeText,"Write someting about you (Atleast 5 characters)",typeface);
                            }
                        });
                        validation1.setVisibility(View.VISIBLE);
                    } else{
                        if(birthdate.trim().length() == 0) {

                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, inputslist.getTop());
                                    Config.showTooltip(activity,birthday,"Select your date of birth",typeface);
                                }
                            });
                            validationB.setVisibility(View.VISIBLE);
                        } else {
                            if(gender.equals("Select")) {

                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, inputslist.getTop());
                                        Config.showTooltip(activity, genderSpinner, "Select your gender", typeface);
                                    }
                                });
                                validationG.setVisibility(View.VISIBLE);

                            } else {
                                // Only a custom location with no picked place fails here. With no
                                // option checked (mode 0) this branch shows no warning, yet the
                                // save does not run either.
                                if(location.trim().length() == 0 && useLocation == 2) {

                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, locationDetails.getTop());
                                            Config.showTooltip(activity,placeInput,"Search and select your city",typeface);
                                        }
                                    });
                                    validation2.setVisibility(View.VISIBLE);
                                }
                                else {
                                    if(tagsSelected.size() < 5) {


                                        scrollView.post(new Runnable() {
                                            public void run() {
                                                scrollView.scrollTo(0, interestBlock2.getTop());
                                                Config.showTooltip(activity,flowLayout,"Select atleast 5 interests",typeface);
                                            }
                                        });
                                        validation4.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        mRefreshLayout.setScrollingView(mDragListView.getRecyclerView());

        // the last slot holds the add-photo placeholder unless all 9 slots contain pictures
        mDragListView.setDragListCallback(new DragListView.DragListCallbackAdapter() {
            @Override
            public boolean canDragItemAtPosition(int p) {
                // Dragging is allowed everywhere except on the last slot whenever that slot holds
                // the add-photo placeholder. With fewer than 9 items the last item is always the
                // placeholder. With exactly 9 items, slot 8 holds either a ninth picture (id not 0)
                // or the placeholder after 8 pictures.
                return (mItemArray.size()!=9 && p != mItemArray.size()-1 ) || (mItemArray.size() == 9 && (p != 8 || mItemArray.get(8).first != 0)) ;
            }

            @Override
            public boolean canDropItemAtPosition(int p) {
                return (mItemArray.size()!=9 && p != mItemArray.size()-1 ) || (mItemArray.size() == 9 && (p != 8 || mItemArray.get(8).first != 0));
            }
        });


        mDragListView.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
            @Override
            public void onItemSwipeStarted(ListSwipeItem item) {
                mRefreshLayout.setEnabled(false);
            }

            @Override
            public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
                // The end of a swipe turns the refresh layout back on, undoing the disable done at
                // the start of the swipe.
                mRefreshLayout.setEnabled(true);
                // Only a left swipe removes an item. It is located in the adapter through the tag
                // of the swiped view and removed by position.
                if (swipedDirection == ListSwipeItem.SwipeDirection.LEFT) {

                    Pair<Long, String> adapterItem = (Pair<Long, String>) item.getTag();
                    int pos = mDragListView.getAdapter().getPositionForItem(adapterItem);

                    mDragListView.getAdapter().removeItem(pos);

                }

            }

        });


        // Interest suggestions are requested once at least 2 characters are typed.
        DelayAutoCompleteTextView tagText = (DelayAutoCompleteTextView) findViewById(R.id.et_book_title);
        tagText.setThreshold(2);
        tagText.setAdapter(new TagFilterAdapter(this)); // 'this' is Activity instance
        tagText.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));



    }

    /**
     * The format is a two-digit day, a three-letter English month and a four-digit year. Locale.US
     * keeps month names the same on every device, and the loaded date is shown in the same
     * pattern.
     */
    private void updateLabel() {

        String myFormat = "dd MMM yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        birthday.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Returns the first geocoder result for the coordinates, or null when the lookup throws an
     * IOException or finds nothing. Geocoder lookups can block while they run.
     */
    public Address getAddress(double latitude, double longitude){

        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1); // at most 1 result

            // An empty result list throws IndexOutOfBoundsException here, which the second catch
            // turns into a null return.
            return addresses.get(0);

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (IndexOutOfBoundsException ex){
            ex.printStackTrace();
        }

        return null;

    }


    /**
     * Shows an Updating Profile dialog, then posts the JSON to "saveProfile" on a new thread. The
     * handler, back on the main thread, dismisses the dialog and either toasts a failure or toasts
     * success and leaves the screen.
     */
    public  void saveProfile(final String profileJSON){
        pd = new ProgressDialog(activity);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Updating Profile");
        pd.show();
        new Thread(new Runnable() {
            @SuppressLint("HandlerLeak")
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    pd.dismiss();
                    // Every code other than 1 means failure, and the screen stays open so the user
                    // can retry.
                    if (message.what != 1) {
                        Toast.makeText(ProfileEdit.this, "Unable to connect to the server. Please try again.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(ProfileEdit.this, "Profile Updated Successfully", Toast.LENGTH_SHORT).show();
                    // A profile that was already complete (status 1) simply closes; otherwise the
                    // user is sent on to HomeActivity and this screen is finished.
                    if(profileStatus == 1) {
                        finish();
                    } else {
                        Intent intent = new Intent(activity, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }};

            @Override
            public void run() {

                ServiceHandler serviceHandler = new ServiceHandler();
                String res  = serviceHandler.makeServiceCall(context, "saveProfile", "POST",profileJSON);
                try {
                    JSONObject json = new JSONObject(res);
                    // The handler is signalled with success only on status 200; any other status,
                    // or a body that is not JSON or has no status, signals a failure.
                    if(json.getInt("status") == 200) {
                        handler.obtainMessage(1, "success").sendToTarget();
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when the status is not 200, or when the body could not be parsed or
                // lacks a status.
                handler.obtainMessage(0).sendToTarget();
            }
        }).start();


    }




    public void setCurrentFragment(MainFragment fragment) {
        mCurrentFragment = fragment;
    }

    public void setCurrentOptions(CropImageViewOptions cropImageViewOptions) {
        mCropImageViewOptions = cropImageViewOptions;
    }

    /**
     * AsyncTask that loads the editable profile. onPreExecute shows a Loading dialog.
     * doInBackground posts the uuid to "getEditProfile" and downloads each picture into its own
     * list. onPostExecute rebuilds the photo grid, the interest chips and the form fields from the
     * response, then dismisses the dialog.
     */
    public class getProfile extends AsyncTask<String, String, String> {
        // Filled off the main thread, and handed to the grid's list in onPostExecute.
        private ArrayList<Pair<Integer, Bitmap>> pictures = new ArrayList<>();

        private getProfile() {
        }

        @Override
        public String doInBackground(String... args) {

            ServiceHandler serviceHandler = new ServiceHandler();
            // The body is built by string concatenation; for example, the uuid abc gives {"uuid":
            // "abc"}.
            String res  = serviceHandler.makeServiceCall(context,"getEditProfile", "POST","{\"uuid\": \""+Uuid+"\"}");

            try {
                JSONObject json = new JSONObject(res);
                if(json.getInt("status") == 200) {
                    JSONObject result = json.getJSONObject("User");
                    JSONArray picture = result.getJSONArray("pictures");
                    getImageBitmap imageBitmap = new getImageBitmap();
                    for (int i = 0; i < picture.length(); i++) {
                        JSONObject pic = picture.getJSONObject(i);
                        // A picture named p1 is fetched from hostPublic followed by "p1_350.jpg".
                        Bitmap localBitmap = imageBitmap.getImageBitmapFromUrl(hostPublic + pic.getString("name") + "_350.jpg");
                        // Each entry pairs the server picture id with its bitmap, and list order
                        // follows the server's array order.
                        pictures.add(new Pair(pic.getInt("id"),localBitmap));
                        // The first picture is also written to local storage as the profile
                        // picture, from this background thread.
                        if(i == 0)
                            saveToInternalStorage(localBitmap);
                    }
                }

            } catch (Exception e) {
                // A picture list read only in part is not shown as the whole.
                res = "{'status': 500}";
            }
            // The raw response is returned and parsed again in onPostExecute.
            return res;
        }

        @Override
        public void onPostExecute(String result) {
            try {

                JSONObject json = new JSONObject(result);
                // Any status other than 200, including the 500 set when the background work
                // throws, shows a connection error dialog whose OK button logs out of the Facebook
                // login.
                if (json.getInt("status") == 200) {
                    JSONObject data = json.getJSONObject("User");
                    // profileStatus is set here, so back navigation and the post-save route depend
                    // on this load having finished.
                    profileStatus = data.getInt("status");

                    // A status of 0 retitles the screen to prompt the user to complete the
                    // profile.
                    if (data.getInt("status") == 0) {
                        TextView sceenTitle = (TextView) findViewById(R.id.sceenTitle);
                        sceenTitle.setText("Complete Your Profile");
                    }
                    // A reload replaces the pictures instead of appending to them.
                    mItemArray.clear();
                    mItemArray.addAll(pictures);
                    // append the add-photo placeholder while there is room
                    if (mItemArray.size() <= 8) {
                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.add);
                        mItemArray.add(new Pair<>(0, bitmap));
                    }

                    // The adapter is rebuilt on every load over the same mItemArray, so the grid,
                    // the drag rules and the save check all read one list.
                    setupGridVerticalRecyclerView();
                    listAdapter.notifyDataSetChanged();

                    // Removing the chips and clearing the ids first keeps a reload from doubling
                    // either of them.
                    flowLayout.removeAllViews();
                    tagsSelected.clear();
                    final JSONArray tags = data.getJSONArray("tags");
                    final int left_m = (int) (4 * scale + 0.5f);
                    final int right_m = (int) (4 * scale + 0.5f);
                    final int top_m = (int) (4 * scale + 0.5f);
                    final int bot_m = (int) (4 * scale + 0.5f);

                    int paddingDp = 8;
                    int paddingPixel = (int)(paddingDp * scale + 0.5f);
                    for(int i = 0 ; i< tags.length(); i++){
                        final JSONObject tag = tags.getJSONObject(i);
                        // Loaded selected tags count toward the five-interest minimum at once,
                        // before any click.
                        tagsSelected.add(tag.getInt("id"));
                        final CheckedTextView t = new CheckedTextView(context);
                        t.setText(tag.getString("name"));
                        t.setTextColor(Color.parseColor("#ffffff"));
                        t.setBackgroundResource(R.drawable.selectable);
                        t.setChecked(true);
                        t.setClickable(true);
                        t.setFocusable(true);
                        t.setTypeface(typeface);

                        t.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ((CheckedTextView) v).toggle();
                                if(((CheckedTextView) v).isChecked()) {
                                    ((CheckedTextView) v).setTextColor(Color.parseColor("#ffffff"));
                                    try {
                                        // The id is read again from the captured JSON object on
                                        // each click, which is why getInt needs its checked
                                        // exception handled.
                                        tagsSelected.add(tag.getInt("id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ((CheckedTextView) v).setTextColor(Color.parseColor("#212121"));
                                    try {
                                        tagsSelected.remove(new Integer(tag.getInt("id")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(tagsSelected.size()>4){
                                    validation4.setVisibility(View.GONE);
                                } else {
                                    validation4.setVisibility(View.VISIBLE);
                                }

                            }
                        });


                        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT) ;
                        param.setMargins(left_m,top_m,right_m,bot_m);
                        t.setPadding(paddingPixel,paddingPixel,paddingPixel,paddingPixel);
                        t.setLayoutParams(param);
                        t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        flowLayout.addView(t);

                    }

                    // Unselected tags start unchecked, and their ids join tagsSelected only when
                    // clicked.
                    JSONArray uTags = data.getJSONArray("unselectedTags");

                    for(int i = 0 ; i< uTags.length(); i++){
                        final JSONObject uTag = uTags.getJSONObject(i);
                        final CheckedTextView t = new CheckedTextView(context);
                        t.setText(uTag.getString("name"));
                        t.setTextColor(Color.parseColor("#000000"));
                        t.setBackgroundResource(R.drawable.selectable);
                        t.setChecked(false);
                        t.setClickable(true);
                        t.setFocusable(true);
                        t.setTypeface(typeface);

                        t.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ((CheckedTextView) v).toggle();
                                if(((CheckedTextView) v).isChecked()) {
                                    ((CheckedTextView) v).setTextColor(Color.parseColor("#ffffff"));
                                    try {
                                        tagsSelected.add(uTag.getInt("id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ((CheckedTextView) v).setTextColor(Color.parseColor("#212121"));
                                    try {
                                        tagsSelected.remove(new Integer(uTag.getInt("id")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(tagsSelected.size()>4){
                                    validation4.setVisibility(View.GONE);
                                } else {
                                    validation4.setVisibility(View.VISIBLE);
                                }

                            }
                        });


                        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT) ;
                        param.setMargins(left_m,top_m,right_m,bot_m);
                        t.setPadding(paddingPixel,paddingPixel,paddingPixel,paddingPixel);
                        t.setLayoutParams(param);
                        t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        flowLayout.addView(t);

                    }

                    // getString turns a JSON null into the text "null", so both that text and
                    // empty text leave the field untouched.
                    if(!TextUtils.isEmpty(data.getString("about")) && !"null".equals(data.getString("about")))
                        aboutMeText.setText(data.getString("about"));

                    // A religion that is not in the list selects index 0, "Don't Show".
                    int selRel = religion.indexOf(data.getString("religion"));
                    if(selRel!=-1)
                        religionText.setSelection(religion.indexOf(data.getString("religion")));
                    else
                        religionText.setSelection(0);

                    // Only the custom mode is restored; for any other value the radio selection
                    // and the custom fields are left as they are.
                    if(data.getInt("use_location") == 2) {

                        locationRadio.check(R.id.useCustomLocation);
                        customLocationText.setVisibility(View.VISIBLE);
                        placeInput.setText(data.getString("location_custom"));
                        // Restoring the place name and coordinates lets a save pass the custom
                        // location rule without picking the city again.
                        location = data.getString("location_custom");
                        latitude = data.getDouble("latitude_custom");
                        longitude = data.getDouble("longitude_custom");
                    }



                    if(!TextUtils.isEmpty(data.getString("education")) && !"null".equals(data.getString("education")))
                        educationText.setText(data.getString("education"));
                    if(!TextUtils.isEmpty(data.getString("work")) && !"null".equals(data.getString("work")))
                        workText.setText(data.getString("work"));
                    if(!TextUtils.isEmpty(data.getString("position")) && !"null".equals(data.getString("position")))
                        position.setText(data.getString("position"));

                    System.out.println(data.getString("date_of_birth"));

                    if(!TextUtils.isEmpty(data.getString("date_of_birth")) && !"null".equals(data.getString("date_of_birth"))) {

                        // Globals.serverDate formats the stored date for display in the same
                        // pattern that updateLabel uses.
                        String bdate = Globals.getInstance().serverDate(data.getString("date_of_birth"),"dd MMM yyyy");
                        birthday.setText(bdate);
                        // The raw value is split on hyphens as year, month and day, so the picker
                        // reopens on the stored birth date.
                        String[] parts = data.getString("date_of_birth").split("-");

                        myCalendar.set(Calendar.YEAR, Integer.parseInt(parts[0]));
                        // server months are 1-based, Calendar months 0-based
                        myCalendar.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
                        myCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[2]));

                    }


                    // "male" selects position 1 and "female" position 2; any other value leaves
                    // the gender spinner as it is.
                    if(!TextUtils.isEmpty(data.getString("gender")) && !"null".equals(data.getString("gender"))) {
                        if (data.getString("gender").equals("male")) {
                            genderSpinner.setSelection(1);
                        }
                        if (data.getString("gender").equals("female")) {
                            genderSpinner.setSelection(2);
                        }
                    }

                    // Only the maximum thumb is restored, matching the single height value that a
                    // save sends.
                    heightRange.setSelectedMaxValue(data.getDouble("height"));

                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle("Connection Error")
                            .setMessage("Unable to connect to the server. Please try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    LoginManager.getInstance().logOut();
                                }
                            })
                            .setIcon(R.mipmap.ic_warning_black_48dp)
                            .show();
                }

            } catch (JSONException ex) {

            }


            // The dialog is dismissed after success, after the error dialog, and after a
            // JSONException caught part way through the filling.
            pd.dismiss();
        }

        @Override
        public void onPreExecute() {

            // Runs synchronously inside execute, on the calling thread, before doInBackground
            // starts.
            pd = new ProgressDialog(activity);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Loading");
            pd.show();

        }
    }

    /**
     * Lays the pictures out in a 3-column grid with a new ItemAdapter over mItemArray, and allows
     * horizontal drags between columns.
     */
    public void setupGridVerticalRecyclerView() {
        mDragListView.setLayoutManager(new GridLayoutManager(context, 3));
        listAdapter = new ItemAdapter(mItemArray, R.layout.grid_item, R.id.item_layout, true,Uuid);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
    }

    /**
     * Posts the current photo order to "updateImageOrder" on a worker thread, and shows a toast
     * only when the server answers with status 200.
     */
    public void updateImageOrder(){

        @SuppressLint("HandlerLeak")
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                Toast.makeText(context, "Photo Order Updated", Toast.LENGTH_SHORT).show();
            }
        };

        // The worker reads a copy, as the list may be dragged again while it runs.
        final ArrayList<Pair<Integer, Bitmap>> items = new ArrayList<>(mItemArray);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject postData = new JSONObject();

                // Positions start at 1 and count every slot. For example, the items [id 7, id 3,
                // placeholder 0] give {"7":1,"3":2}.
                int i = 1;
                // maps picture id to its new position; the placeholder (id 0) is skipped
                for (Pair<Integer, Bitmap> item : items) {
                    try {
                        if (item.first > 0)
                            postData.put(String.valueOf(item.first), i);
                        i++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ServiceHandler serviceHandler = new ServiceHandler();
                String res = serviceHandler.makeServiceCall(context, "updateImageOrder", "POST", postData.toString());

                try {
                    JSONObject json = new JSONObject(res);
                    // A non-200 status or an unparsable body shows nothing to the user.
                    if (json.getInt("status") == 200) {
                        handler.obtainMessage(1, "success").sendToTarget();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        ).start();
    }

    /**
     * Writes the bitmap as a PNG into profile.jpg in the app-private "images" directory, and
     * stores the absolute path under "picture" in the "User" preferences. It is called both from
     * getProfile's background thread and from the main thread after a drag.
     */
    private void saveToInternalStorage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // app-private directory "app_images"
        File directory = cw.getDir("images", Context.MODE_PRIVATE);
        // The file name never changes, so each call overwrites the previous profile picture.
        File mypath=new File(directory,"profile.jpg");

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // commit writes the preference synchronously, so the path is stored before this method
            // returns.
            SharedPreferences.Editor editor = getSharedPreferences("User", MODE_PRIVATE).edit();
            editor.putString("picture",directory.getAbsolutePath()+ "/profile.jpg");
            editor.commit();


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored until the loaded profile status is 1, which keeps an incomplete
        // profile open.
        if(profileStatus == 1)
            super.onBackPressed();
    }
}

/*
 * Runs the rider's ride-booking screen. A map's resting camera position is turned into a pickup
 * address, a bottom sheet lists services, and a footer handles extras, quotes and booking. Control
 * moves from choosing a pickup (by panning the map or from the places screen) to loading services.
 * Services come either from the backend through Volley or, when third-party drivers are enabled,
 * from backend quotes and merged Lyft cost and ETA estimates. Choosing a service builds the input
 * fields and time controls, and quoting and scheduling then read the shared state in mStartLoc,
 * mEndLoc, cTime, selectedService and fieldsList. clearInputFields resets that state whenever the
 * sheet hides. A one-second Handler loop refreshes nearby backend drivers, and each camera idle
 * can refresh Lyft drivers, throttled to once per five seconds.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.InputField;
import com.lantara.android.sdk.model.PriceRule;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.RideExtras;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverLocation;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.util.ViewUtils;
import com.lantara.android.template.async.MapsDownloadTask;
import com.lantara.android.template.fields.AirportCheckbox;
import com.lantara.android.template.fields.CheckboxField;
import com.lantara.android.template.fields.CouponField;
import com.lantara.android.template.fields.FieldFactory;
import com.lantara.android.template.fields.IField;
import com.lantara.android.template.fields.PickerField;
import com.lantara.android.template.fields.StepperField;
import com.lantara.android.template.fields.TextField;
import com.lantara.android.template.listeners.IGetRideDirectionsListener;
import com.lantara.android.template.lyft.DRLyftSDK;
import com.lantara.android.template.model.DetailedService;
import com.lantara.android.template.model.RecentPlace;
import com.lantara.android.template.utils.AnimationUtils;
import com.lantara.android.template.utils.FeatureUtils;
import com.lantara.android.template.utils.RiderError;
import com.lantara.android.template.views.DRMapTouchWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.lyft.lyftbutton.RideTypeEnum;
import com.lyft.networking.apiObjects.CostEstimate;
import com.lyft.networking.apiObjects.CostEstimateResponse;
import com.lyft.networking.apiObjects.Eta;
import com.lyft.networking.apiObjects.EtaEstimateResponse;
import com.lyft.networking.apiObjects.NearbyDriver;
import com.lyft.networking.apiObjects.NearbyDriversByRideType;
import com.lyft.networking.apiObjects.NearbyDriversResponse;
import com.lyft.networking.apis.LyftPublicApi;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * The fragment is its own click, focus and map-ready listener. onViewCreated registers it on views
 * from this fragment and on views looked up in the host activity, and passes it to getMapAsync so
 * onMapReady runs once the map exists.
 */
public class RideSetupFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, OnMapReadyCallback
{
    /**
     * This extra is set to true on the SplashActivity intent when booking is tried without an
     * active account. The activity is started for result with REQUEST_AUTH_CREATE_RIDE as the
     * request code.
     */
    public static final String EXTRA_AUTH_CREATE_RIDE = "auth_create_ride";
    public static final int REQUEST_AUTH_CREATE_RIDE = 1001;
    /**
     * This no-op implementation is the starting value of mCallbacks, so the field is non-null
     * before onAttach replaces it with the host activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks()
    {
        @Override
        public void onRideCreated(RiderRide ride)
        {

        }
    };
    private Callbacks mCallbacks = sDummyCallbacks;
    private ImageView ivServiceExpandCollapse;
    private GoogleMap mMap;
    protected LatLng mStartLoc;
    protected LatLng mEndLoc;
    private TempRide mRide;
    private TextView mDurationView;
    private ProgressDialog mProgressDialog;
    private Quote mQuote;
    private TextView mEstimateView;
    private DRMapTouchWrapper mTouchWrapper;
    private FieldFactory mFieldFactory;
    private Button sortByETA;
    private Button sortByPrice;
    private TextView tvServiceName;
    private NestedScrollView svRideDetails;
    private TextView tvNoService;
    private Button mScheduleView;
    private TextView mDropoffView;
    private LinearLayout extrasLayout;
    private LinearLayout extrasContainer;
    protected LinearLayout chooseServiceContainer;
    protected DrawerLayout dlDrawers;
    /**
     * Pickup and dropoff address text sent with quotes and rides. Both start empty and are filled
     * when a pickup is confirmed, a place is chosen or state is restored.
     */
    private String sPickup = "";
    private String sDropoff = "";
    private CustomBottomSheetBehavior bottomSheetBehavior;
    private LinearLayout mFooterContainer;
    /**
     * Id of the latest quote received. onSaveInstanceState saves it, and scheduleRide attaches it
     * to the created ride whenever it is non-empty.
     */
    private String mQuoteId = "";
    /**
     * Nearest-driver ETA last passed to drawNearestDriver. convertToMinsShort and
     * convertToMinsFull treat it as seconds when showing minutes.
     */
    private int mDuration = 0;
    private int mServiceInt = -1;
    /**
     * True while updateNearbyDrivers is working on markers, so calculateTime skips that tick
     * instead of starting another fetch.
     */
    private boolean updatingNearbyDrivers = false;
    /**
     * Swallows the first focus event, so a view that takes focus during layout does not fire a
     * click. initializeServices sets it back to true.
     */
    private boolean firstFocus = true;
    private boolean dropoffSet = false;
    private boolean zeroServiceOverride = false;
    /**
     * When true, the next camera idle skips reverse geocoding, so a camera move made in code keeps
     * the address already shown. It starts true, so the initial camera placement does not geocode,
     * and the idle handler clears it after each skip.
     */
    private boolean disableAddress = true;
    /**
     * Lets updateNearbyDrivers try exactly once to fit the camera around nearby drivers. The flag
     * is cleared at the start of that attempt, even if no driver is close enough.
     */
    private boolean redirectNearbyDrivers = true;
    /**
     * Blocks overlapping reverse-geocode tasks. executeAddressTask sets it and
     * GetAddressTask.onPostExecute clears it.
     */
    private boolean gettingAddress = false;
    private boolean disableNearby = true;
    private ImageView mPickupLocationIcon;
    private ProgressBar mPickupLocationProgress;
    /**
     * Asks the next quote response to open the quote dialog. updateQuote clears it whether or not
     * the dialog was shown.
     */
    private boolean showQuoteDialog = false;
    /**
     * Tracks whether the refresh Runnable is posted, so onResume and onPause start or stop it only
     * once.
     */
    private boolean refreshStarted = false;
    /**
     * Set after the camera first centres on the user or is fitted around drivers. After that,
     * updateLocation no longer recentres the map.
     */
    private boolean mMapMoved = false;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * 0 means pickup and 1 means dropoff. It tells placesResult and setData which end of the ride
     * a returned place fills. The initial value 3 matches neither branch.
     */
    protected int placeType = 3;
    private TextView tvDrawerPickup;
    private LyftPublicApi lyftPublicApi;
    private DetailedServiceAdapter mDetailedServiceAdapter;
    private DetailedService selectedService;
    /**
     * Backend drivers from the last nearby-drivers response. updateSessionMarkers removes any
     * entry that has no current location.
     */
    private List<DriverLocation> driverLocations;
    /**
     * Map markers for backend drivers, keyed by driver id and kept in step with driverLocations.
     */
    private HashMap<String, Marker> mDriverMarkers = new HashMap<>();
    private ServiceLevelAdapter mServiceLevelAdapter;
    private List<ServiceLevel> mServiceLevelList = new ArrayList<>();
    private RecyclerView mServiceLevelRecyclerView;
    /**
     * Fields built for the selected client service, in the order they were added. buildRide reads
     * passengers and coupon from them, and scheduleRide reads every field.
     */
    private ArrayList<IField> fieldsList = new ArrayList<>();
    /**
     * One checkbox per optional surcharge, in the same order as the service's
     * getOptionalSurcharges list. buildRide and scheduleRide map a checked box back to its
     * surcharge by this shared index.
     */
    private ArrayList<IField> optionalSurchargesFieldsList = new ArrayList<>();
    private TextView mDateTimeView;
    private ImageView mDateTimeIcon;
    private Button mBookLaterView;
    /**
     * Retrofit calls to the Lyft public API that have been enqueued. Each is added before enqueue
     * and removed in its callback once the fragment is still added.
     */
    private final Set<Call> callSet = new HashSet<>();
    private Button bSetPickup;
    private long dateSent;
    /**
     * True while a backend nearby-drivers request is pending, so getNearbyDrivers does not start
     * another. Both the success and error paths clear it.
     */
    private boolean gettingDrivers;
    private List<DriveSessionNoCarCompany> lyftDrivers = new ArrayList<>();
    /**
     * Number of backend quote requests still outstanding. Whichever callback brings it to zero
     * dismisses the progress dialog and shows the list.
     */
    private AtomicInteger mClientServices;
    /**
     * Backend services paired with their quotes, gathered by getOnDemandQuote in the order
     * responses arrive. setDetailedServiceAdapter pushes this list to the adapter.
     */
    private List<DetailedService> mDetailedServices = new ArrayList<>();
    /**
     * Last location passed to updateLocation or set as the initial camera target. getQuote needs
     * it, and checkQuoteReady accepts it or mStartLoc as the start.
     */
    protected LatLng mLatLng;
    private List<Marker> mIntegrationMarkers = new ArrayList<>();
    /**
     * Time in epoch milliseconds of the last Lyft drivers response that had drivers. The initial 0
     * lets the first refresh pass the five-second throttle at once.
     */
    private long mLastThirdPartyUpdateTime = 0L;
    private LinearLayout serviceSortContainer;
    private boolean isUpdatingNearbyThirdPartyDrivers = false;
    /**
     * Chosen pickup time. Null means no time has been picked; validTime fills it with the current
     * time when the date field shows the now label.
     */
    protected Calendar cTime;
    private TextView tvPickup;
    /**
     * Current camera target, refreshed on every camera idle. verifyPickupLocation copies it into
     * mStartLoc when the user confirms the pickup.
     */
    protected LatLng mMapLoc;
    private CardView mSearchView;

    /**
     * Forwards the picked date to setDate, which stores it and then opens the time picker, so date
     * and time are always chosen in that order.
     */
    private DatePickerDialog.OnDateSetListener mDatePickerDialogCallback = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day)
        {
            setDate(year, month, day);
        }
    };

    /**
     * Forwards the picked time to setTime, which checks the preschedule interval before showing
     * the time or requoting.
     */
    private TimePickerDialog.OnTimeSetListener mTimePickerDialogCallback = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute)
        {
            setTime(hour, minute);
        }
    };

    /**
     * Starts at most one backend nearby-drivers request at a time, for the current camera target.
     * It stores the start time in preferences first, so calculateTime waits eight seconds from
     * here before the next attempt. It does nothing until the map has reported a position.
     */
    public void getNearbyDrivers()
    {
        if(mMapLoc != null && !gettingDrivers)
        {
            gettingDrivers = true;
            storeLastRefreshTime();
            doGetNearbyDrivers();
        }
    }

    /**
     * When third-party drivers are enabled, fetches a Lyft API client once. On success it loads
     * Lyft drivers if isThirdPartyRefreshReady passes, which also needs the map to be ready. On
     * failure lyftPublicApi stays null, so later Lyft refreshes stay off.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Get Lyft API token
        if (getActivity() != null && FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) && lyftPublicApi == null)
        {
            getLyftPublicApi(new LyftPublicApiCallback()
            {
                @Override
                public void onApiRetrieved(LyftPublicApi api)
                {
                    // If the map is not ready yet this check fails. Lyft drivers then load on the
                    // next camera idle or resume.
                    if (isThirdPartyRefreshReady())
                    {
                        getNearbyLyftDrivers();
                    }
                }

                @Override
                public void onApiFailed()
                {
                }
            });
        }
    }

    /**
     * The host context must implement Callbacks. Otherwise attaching fails at once with a
     * ClassCastException that names the context.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            mCallbacks = (Callbacks) context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    /**
     * Dispatches clicks by view id. The ids cover views in this fragment's layout and views in the
     * activity layout that onViewCreated registered.
     */
    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        if(id == R.id.cv_ride_setup_pickup_container)
        {
            AnalyticsHelper.Companion.getInstance().track(
                    getActivity(),
                    getString(R.string.analytics_event_search_pickup_field_clicked)
            );

            // Marks the places result as a pickup, so placesResult and setData move the camera and
            // fill the pickup text.
            placeType = 0;
            sendToPlacesActivity(0);
        }
        else if(id == R.id.b_ride_setup_pickup_set)
        {
            AnalyticsHelper.Companion.getInstance().track(
                    getActivity(),
                    getString(R.string.analytics_event_set_pickup_button_clicked)
            );

            verifyPickupLocation();
        }
        else if(id == R.id.tv_ride_setup_driver_duration)
        {
            showDurationDialog();
        }
        else if(id == R.id.rl_ride_service_container)
        {
            // The service row toggles the list only after a service has been chosen; before that
            // the list is already open.
            if(selectedService != null)
            {
                toggleServices();
            }
        }
        else if(id == R.id.tv_ride_setup_defaults_pickup)
        {
            // Hides the sheet, which also resets the form and lets the map pan again.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        else if(id == R.id.tv_ride_setup_defaults_dropoff)
        {
            AnalyticsHelper.Companion.getInstance().track(
                    getActivity(),
                    getString(R.string.analytics_event_search_dropoff_field_clicked)
            );

            // With third-party drivers on, tapping the dropoff hides and resets the sheet instead
            // of opening the places screen. The dropoff is then picked again through the pickup
            // button, which goes to dropoff selection in that mode.
            if(FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
            {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
            else
            {
                placeType = 1;
                sendToPlacesActivity(1);
            }
        }
        else if(id == R.id.tv_ride_setup_date_time || id == R.id.ride_setup_button_book_later)
        {
            AnalyticsHelper.Companion.getInstance().track(
                    getActivity(),
                    getString(R.string.analytics_event_set_time_field_clicked)
            );

            showDateDialog();
        }
        else if(id == R.id.ride_service_footer_extra_details)
        {
            AnalyticsHelper.Companion.getInstance().track(
                    getActivity(),
                    getString(R.string.analytics_event_extra_details_button_clicked)
            );

            // Extra details need a ride object and a selected service, because the dialog is built
            // from the service level's input fields and surcharges.
            if(mRide == null || selectedService == null)
            {
                return;
            }

            showExtraDetailsDialog();
        }
        else if(id == R.id.ride_service_footer_linearlayout_estimate)
        {
            AnalyticsHelper.Companion.getInstance().track(
                    getActivity(),
                    getString(R.string.analytics_event_quote_button_clicked)
            );

            getQuote();
        }
        else if(id == R.id.ride_service_footer_button_schedule)
        {
            AnalyticsHelper.Companion.getInstance().track(
                    getActivity(),
                    getString(R.string.analytics_event_book_ride_button_clicked)
            );

            checkRideValues();
        }
        else if(id == R.id.ride_setup_button_service_sort_eta)
        {
            // The buttons are restyled first. Then the adapter gets mDetailedServices again, so
            // the new sort order takes effect.
            setETASelected();

            mDetailedServiceAdapter.setSortOrder(DetailedServiceAdapter.SORT_ORDER_ETA);
            setDetailedServiceAdapter();
        }
        else if(id == R.id.ride_setup_button_service_sort_price)
        {
            setPriceSelected();

            mDetailedServiceAdapter.setSortOrder(DetailedServiceAdapter.SORT_ORDER_PRICE);
            setDetailedServiceAdapter();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fresh ride holder. It carries details such as the return time between the extra-details
        // dialog, buildRide and scheduleRide until it is replaced.
        mRide = new TempRide();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_ride_setup, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Removes the pending refresh Runnable, so the one-second loop does not keep touching
        // views after they are destroyed.
        stopRefreshCountdown();
    }

    /**
     * Turns a focus gain into a click, so focusable fields open their pickers. The first focus
     * event and every focus loss only set firstFocus to false.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if(hasFocus && !firstFocus)
        {
            v.performClick();
        }
        else
        {
            firstFocus = false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Records the starting camera target at once, so the driver refresh loop has a position
        // before the first idle event.
        mMapLoc = mMap.getCameraPosition().target;

        mTouchWrapper.setMap(mMap);

        // The my-location layer is turned on only with fine location permission; Google Maps
        // throws a SecurityException otherwise.
        if(getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mMap.setMyLocationEnabled(true);
        }

        // collapsed or expanded bottom sheet
        if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
        {
            setMapPannable(false);
        }

        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
        {
            @Override
            public void onCameraIdle()
            {
                if(mMap != null && mMap.getCameraPosition() != null && mMap.getCameraPosition().target != null)
                {
                    mMapLoc = mMap.getCameraPosition().target;

                    // Skipped once after a move made in code (see disableAddress). Otherwise
                    // updateLocation is forced to geocode the new centre even if pickup text is
                    // already present.
                    if(!disableAddress)
                    {
                        updateLocation(mMapLoc, true);
                    }
                    else
                    {
                        disableAddress = false;
                    }

                    // On the same idle, Lyft drivers and ETAs are refreshed when the throttle
                    // allows. The fallback of 0 means no backend route duration takes part.
                    if(isThirdPartyRefreshReady())
                    {
                        getNearbyLyftDrivers();

                        getThirdPartyDriverEtas(0);
                    }

                    AnalyticsHelper.Companion.getInstance().track(
                            getActivity(),
                            getString(R.string.analytics_event_schedule_ride_map_panned)
                    );
                }
            }
        });

        // Waits for the first layout, when the pickup card has a position. It then sets the map's
        // bottom padding to the area from the card's top down, so the camera centre sits in the
        // visible part above the card. For example, content 1800 px minus toolbar 150 px gives
        // 1650, and a card top of 1400 gives a bottom padding of 250.
        mSearchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if(getActivity() != null && getActivity().getWindow() != null)
                {
                    int h = getActivity().getWindow().findViewById(android.R.id.content).getHeight();
                    View toolbar = ((MainActivity) getActivity()).getActionBarToolbar();
                    if(toolbar != null)
                    {
                        h = h - toolbar.getHeight();
                    }
                    int topPadding = h - mSearchView.getTop();

                    mMap.setPadding(0, 0, 0, topPadding);

                    // The initial camera goes to the last known location, or to fixed fallback
                    // coordinates when there is none.
                    mLatLng = LocationUtils.getLastLatLng(getActivity());
                    if (mLatLng != null)
                    {
                        takeToLocation(mLatLng, false);
                    }
                    else
                    {
                        takeToLocation(new LatLng(39.0, -95.0), false);
                    }
                }

                // The listener removes itself after one run, so later layout passes do not move
                // the camera back to the initial location.
                mSearchView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stops the refresh loop while paused. refreshStarted lets onResume start it again.
        if(getActivity() != null && refreshStarted)
        {
            stopRefreshCountdown();
        }

        if(mMap != null && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onViewCreated already started the loop on first display, and refreshStarted keeps this
        // call from posting a second Runnable.
        if(getActivity() != null && !refreshStarted)
        {
            startRefreshCountdown();
        }

        if(isThirdPartyRefreshReady())
        {
            getNearbyLyftDrivers();
        }

        if(mMap != null && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Takes the ride edited in the extra-details dialog and requotes at once. Like every buildRide
     * call, it needs a selected service.
     */
    public void onRideExtraDetailsSaved(TempRide ride)
    {
        mRide = ride;

        buildRide();
    }

    /**
     * Writes only values that are set, so onViewStateRestored can treat a missing key as unset.
     * The selected service is stored as Gson JSON.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if(mStartLoc != null)
        {
            outState.putParcelable("startLoc", mStartLoc);
        }

        if(mEndLoc != null)
        {
            outState.putParcelable("endLoc", mEndLoc);
        }

        if(cTime != null)
        {
            outState.putSerializable("time", cTime);
        }

        if(tvPickup.length() > 0)
        {
            outState.putString("pickup", tvPickup.getText().toString());
        }

        if(mDropoffView.length() > 0)
        {
            outState.putString("dropoff", mDropoffView.getText().toString());
        }

        if(selectedService != null)
        {
            Gson gson = new Gson();
            String json = gson.toJson(selectedService);
            outState.putString("service", json);
        }

        if(!TextUtils.isEmpty(mQuoteId))
        {
            outState.putString("quoteId", mQuoteId);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Cancels queued Volley requests tagged with this fragment when it stops.
        if(VolleyHelper.getInstance(getActivity()).getRequestQueue() != null)
        {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    /**
     * Many views are looked up in the activity rather than in this fragment's view. The host
     * layout must therefore contain the bottom sheet, footer, service list and drawer ids used
     * here.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        extrasLayout = getActivity().findViewById(R.id.layout_ride_extras);
        extrasContainer = getActivity().findViewById(R.id.ride_service_footer_linearlayout_extras);

        mPickupLocationIcon = view.findViewById(R.id.dr_ride_setup_pickup_location_icon);
        // The pickup icon starts as an empty grey radio button. GetAddressTask.onPostExecute turns
        // it on when an address is found.
        mPickupLocationIcon.setImageResource(R.drawable.ic_radio_button_off_24dp);
        mPickupLocationIcon.setColorFilter(ContextCompat.getColor(getActivity(), com.lantara.android.shared.R.color.gray_500));
        mPickupLocationProgress = view.findViewById(R.id.dr_ride_setup_pickup_progressbar);

        tvPickup = view.findViewById(R.id.tv_ride_setup_values_pickup_value);
        tvDrawerPickup = getActivity().findViewById(R.id.tv_ride_setup_defaults_pickup);
        tvDrawerPickup.setOnClickListener(this);
        tvDrawerPickup.setOnFocusChangeListener(this);

        mDropoffView = getActivity().findViewById(R.id.tv_ride_setup_defaults_dropoff);
        mDropoffView.setOnClickListener(this);
        mDropoffView.setOnFocusChangeListener(this);

        mSearchView = view.findViewById(R.id.cv_ride_setup_pickup_container);
        mSearchView.setOnClickListener(this);

        chooseServiceContainer = getActivity().findViewById(R.id.rl_ride_service_container);
        chooseServiceContainer.setOnClickListener(this);

        ivServiceExpandCollapse = getActivity().findViewById(R.id.iv_service_expand_collapse);
        // The expand icon stays hidden until setService shows it.
        ivServiceExpandCollapse.setVisibility(View.GONE);

        bSetPickup = view.findViewById(R.id.b_ride_setup_pickup_set);
        bSetPickup.setOnClickListener(this);
        // In third-party mode, confirming the pickup leads to dropoff selection, so the button
        // label says so.
        if(FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
        {
            bSetPickup.setText(getString(R.string.choose_dropoff_location));
        }

        tvServiceName = getActivity().findViewById(R.id.tv_service_name);
        svRideDetails = getActivity().findViewById(R.id.sv_ride_details);

        tvNoService = getActivity().findViewById(R.id.tv_ride_service_none);

        mDateTimeView = getActivity().findViewById(R.id.tv_ride_setup_date_time);
        mDateTimeView.setOnClickListener(this);
        mDateTimeView.setOnFocusChangeListener(this);
        mDateTimeIcon = getActivity().findViewById(R.id.iv_ride_setup_values_when_icon);
        mBookLaterView = getActivity().findViewById(R.id.ride_setup_button_book_later);
        mBookLaterView.setOnClickListener(this);
        mDurationView = view.findViewById(R.id.tv_ride_setup_driver_duration);
        mDurationView.setOnClickListener(this);

        mServiceLevelRecyclerView = getActivity().findViewById(R.id.ride_service_list_recyclerview);
        mServiceLevelRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mServiceLevelRecyclerView.setHasFixedSize(true);
        // Backend service rows carry bare ServiceLevel objects. They are wrapped as client
        // DetailedService objects with no quote, so setService handles both adapters the same way.
        mServiceLevelAdapter = new ServiceLevelAdapter(getActivity(), new ServiceLevelAdapter.Callback()
        {
            @Override
            public void onServiceLevelClicked(ServiceLevel service)
            {
                AnalyticsHelper.Companion.getInstance().track(
                        getActivity(),
                        getString(R.string.analytics_event_service_list_clicked)
                );

                setService(new DetailedService(DetailedService.PROVIDER_CLIENT, service, null));
            }
        });
        mDetailedServiceAdapter = new DetailedServiceAdapter(getActivity(), new DetailedServiceAdapter.Callback()
        {
            @Override
            public void onServiceLevelClicked(DetailedService service)
            {
                setService(service);
            }
        });
        // Only one adapter is attached: the detailed adapter with ETA and price sorting in
        // third-party mode, otherwise the plain service-level adapter.
        mServiceLevelRecyclerView.setAdapter(FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) ? mDetailedServiceAdapter : mServiceLevelAdapter);

        CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);
        View bottomSheet = coordinatorLayout.findViewById(R.id.bottomSheet);
        // The peek height is set before the state, so a later STATE_COLLAPSED shows the height
        // that getPeekHeight computed.
        bottomSheetBehavior = CustomBottomSheetBehavior.from(bottomSheet);
        final int peekHeight = getPeekHeight();
        bottomSheetBehavior.setPeekHeight(peekHeight);
        // The sheet starts hidden and appears only after services load.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // The sheet state decides whether the map can pan. Hiding the sheet also clears the form
        // through hideRideExtras, so closing the sheet always drops the current booking.
        bottomSheetBehavior.setBottomSheetCallback(new CustomBottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(@NonNull View view, int newState)
            {
                // the bottom sheet has been hidden
                if (newState == BottomSheetBehavior.STATE_HIDDEN)
                {
                    hideRideExtras();
                    setMapPannable(true);
                }
                else
                {
                    setMapPannable(false);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
        });

        startRefreshCountdown();

        LinearLayout footerDetails = getActivity().findViewById(R.id.ride_service_footer_extra_details);
        footerDetails.setOnClickListener(this);
        LinearLayout footerQuote = getActivity().findViewById(R.id.ride_service_footer_linearlayout_estimate);
        footerQuote.setOnClickListener(this);

        serviceSortContainer = getActivity().findViewById(R.id.ride_setup_bottom_sheet_linearlayout_service_sort_container);

        mEstimateView = getActivity().findViewById(R.id.ride_service_footer_textview_estimate);
        mFooterContainer = getActivity().findViewById(R.id.ride_service_footer_linearlayout_container);

        mScheduleView = getActivity().findViewById(R.id.ride_service_footer_button_schedule);
        mScheduleView.setOnClickListener(this);

        // The coupon button hides the keyboard, then requotes and asks for the quote dialog once
        // the response arrives.
        final View.OnClickListener couponListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                checkQuoteReady(true);
            }
        };

        mFieldFactory = new FieldFactory();
        mFieldFactory.setCouponListener(couponListener);

        // Resets the form. It must run after every view it touches has been looked up above,
        // including the date field, estimate text and details scroll view.
        clearInputFields();

        mTouchWrapper = view.findViewById(R.id.ride_setup_framelayout_mapcontainer);

        sortByETA = getActivity().findViewById(R.id.ride_setup_button_service_sort_eta);
        sortByETA.setOnClickListener(this);
        sortByPrice = getActivity().findViewById(R.id.ride_setup_button_service_sort_price);
        sortByPrice.setOnClickListener(this);
        // ETA is the default sort shown, matching how the adapter is expected to start.
        setETASelected();

        // The map fragment is added as a child of this fragment. onMapReady runs later, so
        // map-dependent work elsewhere checks mMap for null.
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().add(R.id.ride_setup_framelayout_mapcontainer, supportMapFragment).commit();
        supportMapFragment.getMapAsync(this);
    }

    /**
     * Rebuilds pickup, dropoff, time and quote id from saved state, then reloads services. With a
     * saved service it reloads and reselects that service. Without one it reloads only when both
     * the pickup text and the start location survived.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null)
        {
            String pickup = savedInstanceState.getString("pickup");
            if(pickup != null)
            {
                tvPickup.setText(pickup);
                sPickup = pickup;

                mPickupLocationIcon.setImageResource(R.drawable.ic_radio_button_on_24dp);
                // We use black for this icon
                mPickupLocationIcon.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.black));
            }

            LatLng l = savedInstanceState.getParcelable("startLoc");
            if(l != null)
            {
                mStartLoc = l;
            }

            String dropoff = savedInstanceState.getString("dropoff");
            LatLng d = savedInstanceState.getParcelable("endLoc");
            // The dropoff is restored only as a pair of text and coordinates, so the two cannot
            // disagree.
            if(dropoff != null && d != null)
            {
                mDropoffView.setText(dropoff);
                sDropoff = dropoff;
                mEndLoc = d;
            }

            Calendar time = (Calendar) savedInstanceState.getSerializable("time");
            if(time != null)
            {
                cTime = time;
                // setDateTime formats cTime into the date field. It runs only when a time was
                // saved, so an unset time keeps its label.
                setDateTime();
            }

            String quoteId = savedInstanceState.getString("quoteId");
            if(!TextUtils.isEmpty(quoteId))
            {
                mQuoteId = quoteId;
            }

            String serviceJson = savedInstanceState.getString("service");
            if(serviceJson != null)
            {
                Gson gson = new Gson();
                DetailedService service = gson.fromJson(serviceJson, DetailedService.class);

                // Make sure the public API is ready before reloading the Lyft services
                if (getActivity() != null && FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
                {
                    if (lyftPublicApi != null)
                    {
                        getServicesFromIntegrations();
                    }
                    else
                    {
                        getLyftPublicApi(new LyftPublicApiCallback() {
                            @Override
                            public void onApiRetrieved(LyftPublicApi api)
                            {
                                getServicesFromIntegrations();
                            }

                            @Override
                            public void onApiFailed()
                            {
                                // Passes true, so the backend reload does not call
                                // initializeServices and selectService over the service restored
                                // below.
                                getServicesForGroup(true);
                            }
                        });
                    }
                }
                else
                {
                    getServicesForGroup(false);
                }

                // The restored service is applied at once, before the asynchronous reloads above
                // finish.
                setService(service);

                if(pickup != null)
                {
                    tvDrawerPickup.setText(pickup);
                }
            }
            else if(pickup != null && mStartLoc != null)
            {
                // Make sure the public API is ready before reloading the Lyft services
                if (getActivity() != null && FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
                {
                    if (lyftPublicApi != null)
                    {
                        getServicesFromIntegrations();
                    }
                    else
                    {
                        getLyftPublicApi(new LyftPublicApiCallback()
                        {
                            @Override
                            public void onApiRetrieved(LyftPublicApi api)
                            {
                                getServicesFromIntegrations();
                            }

                            @Override
                            public void onApiFailed()
                            {
                                // Without a saved service there is nothing to keep, so the backend
                                // reload runs its normal selection path.
                                getServicesForGroup(false);
                            }
                        });
                    }
                }
                else
                {
                    getServicesForGroup(false);
                }
            }
        }
    }

    public void closeRideDetails()
    {
        // Hiding the sheet also resets the form through the sheet callback registered in
        // onViewCreated.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public boolean isRideDetailsOpen()
    {
        // False before onViewCreated has created the behaviour, as well as when the sheet is
        // hidden.
        return bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    /**
     * Handles the places screen result. The place arrives as Gson JSON under EXTRA_PLACE and is
     * ignored unless it has both an address and coordinates. setData runs first so the camera and
     * ride ends update before the labels change.
     */
    public void placesResult(int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK && data.getExtras() != null)
        {
            String place = data.getExtras().getString("EXTRA_PLACE");
            Gson gson = new Gson();
            RecentPlace recentPlace = gson.fromJson(place, RecentPlace.class);
            if(recentPlace != null && recentPlace.getAddress() != null && recentPlace.getLatLng() != null)
            {
                setData(recentPlace);

                if(placeType == 0)
                {
                    sPickup = recentPlace.getAddress();
                    tvPickup.setText(sPickup);
                    tvDrawerPickup.setText(sPickup);
                }
                else if(placeType == 1)
                {
                    sDropoff = recentPlace.getAddress();
                    mDropoffView.setText(sDropoff);
                    dropoffSet = true;
                }
            }
        }
    }

    /**
     * For a pickup it sets disableAddress, so the camera move it makes keeps the chosen address.
     * For a dropoff it only sets mEndLoc. Once a start and a destination exist, services are
     * reloaded.
     */
    public void setData(RecentPlace recentPlace)
    {
        LatLng loc = recentPlace.getLatLng();
        if(placeType == 0)
        {
            disableAddress = true;
            mMapLoc = loc;
            takeToLocation(loc, false);
        }
        else if(placeType == 1)
        {
            mEndLoc = loc;
        }

        // mLatLng counts as a start here, so a destination chosen before confirming the pickup can
        // still trigger loading.
        if((mLatLng != null || mStartLoc != null) && mEndLoc != null)
        {
            if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
            {
                getServicesFromIntegrations();
            }
            else
            {
                // Sets disableAddress again before requoting. checkQuoteReady only requotes once
                // cTime is set.
                disableAddress = true;
                checkQuoteReady(false);
            }
        }

        // An airport place ticks every airport checkbox already built for the current service.
        if(recentPlace.isAirport())
        {
            setAirportChecked();
        }
    }

    /**
     * Makes a new Calendar at the current time of day and sets only the date, then opens the time
     * picker seeded with the current time. The seed moves forward by the preschedule interval when
     * cTime minus now is below that interval. A date of today gives a difference near 0, so the
     * seed moves; a later date gives a large difference, so the picker opens at the current hour.
     */
    public void setDate(int year, int month, int dayOfMonth)
    {
        cTime = Calendar.getInstance();
        cTime.set(Calendar.YEAR, year);
        cTime.set(Calendar.MONTH, month);
        cTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        setDateTime();

        // A dialog should only be shown while the fragment is resumed. The date is still stored
        // and displayed before this check.
        if(getActivity() == null || !isResumed())
        {
            return;
        }
        Calendar nowTime = Calendar.getInstance();

        ServiceLevel service = selectedService.getServiceLevel();

        if(service.getPrescheduleInterval() > 0 && cTime.getTimeInMillis() - nowTime.getTimeInMillis() < service.getPrescheduleInterval())
        {
            nowTime.add(Calendar.SECOND, service.getPrescheduleInterval());
        }
        int hour = nowTime.get(Calendar.HOUR_OF_DAY);
        int minute = nowTime.get(Calendar.MINUTE);

        TimePickerDialog tpd = new TimePickerDialog(getActivity(), mTimePickerDialogCallback, hour, minute, DateFormat.is24HourFormat(getActivity()));
        tpd.show();
    }

    /**
     * Applies the hour and minute to the date chosen earlier. It rejects times less than the
     * preschedule interval ahead of the current minute. For example, with an interval of 1800 and
     * now at 14:00:45, the current minute becomes 14:00:00. A pick of 14:20 gives 1,200,000 ms,
     * which is below 1,800,000, so a dialog shows 30 minutes. cTime keeps the rejected hour and
     * minute, and validTime repeats the check when booking.
     */
    public void setTime(int hour, int minute)
    {
        cTime.set(Calendar.HOUR_OF_DAY, hour);
        cTime.set(Calendar.MINUTE, minute);

        ServiceLevel service = selectedService.getServiceLevel();
        if(service.getPrescheduleInterval() > 0)
        {
            Calendar nowTime = Calendar.getInstance();
            nowTime.set(Calendar.SECOND, 0);
            nowTime.set(Calendar.MILLISECOND, 0);
            long now = nowTime.getTimeInMillis();
            // check if selected time is too soon
            if(cTime.getTimeInMillis() - now < service.getPrescheduleInterval() * 1000)
            {
                showInvalidInterval(service.getPrescheduleInterval() / 60);
                return;
            }
        }

        // Shows the accepted time and requotes with it.
        setDateTime();

        checkQuoteReady(false);
    }

    /**
     * Records the location and centres the camera on it only the first time. It starts reverse
     * geocoding when no lookup is running and either the pickup text is empty or the caller forces
     * it; the camera idle handler always forces.
     */
    public void updateLocation(LatLng l, boolean updateMapLoc)
    {
        mLatLng = l;
        if(!mMapMoved)
        {
            takeToLocation(mLatLng, false);

            mMapMoved = true;
        }
        if(!gettingAddress && (tvPickup.length() == 0 || updateMapLoc) && getActivity() != null)
        {
            // The pickup button stays disabled and a spinner replaces the icon until
            // GetAddressTask.onPostExecute restores both, so an address is never confirmed while
            // it is loading.
            bSetPickup.setEnabled(false);
            tvPickup.setText(getString(com.lantara.android.shared.R.string.loading));
            mPickupLocationProgress.setVisibility(View.VISIBLE);
            mPickupLocationIcon.setVisibility(View.GONE);
            executeAddressTask(new GetAddressTask(getActivity(), updateMapLoc), l);
        }
    }

    /**
     * Reconciles driver markers with the latest backend list and, once only, fits the camera
     * around the drivers. It then starts the nearest-driver ETA lookup. The flag set here makes
     * calculateTime skip ticks while this runs.
     */
    public void updateNearbyDrivers()
    {
        updatingNearbyDrivers = true;

        if(driverLocations != null && driverLocations.size() > 0 && mDriverMarkers != null && mMap != null)
        {
            updateSessionMarkers();
            // Checked again because updateSessionMarkers drops drivers without a location, which
            // can empty the list.
            if(driverLocations.size() > 0)
            {
                if(redirectNearbyDrivers)
                {
                    // attempt to redirect map to area containing nearby drivers
                    redirectNearbyDrivers = false;
                    // For each driver, the distance to the map centre is divided by 1000 and
                    // compared with 10 * 1.609. The last driver in list order that passes is kept,
                    // along with its mirror point through the centre. For example, centre (10, 20)
                    // and driver (10.01, 20.02) give a mirror of (9.99, 19.98). The bounds of that
                    // pair are therefore centred on the map centre.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    LatLng farthestDriver = null;
                    LatLng nearestToFarthestDriver = null;
                    for(DriverLocation driverLocation : driverLocations)
                    {
                        double distance = LocationUtils.calculateDistance(mMapLoc, LocationUtils.getLatLngFromList(driverLocation.getCurrentLoc()));
                        distance = distance / 1000;
                        if(distance < 10 * 1.609)
                        {
                            farthestDriver = LocationUtils.getLatLngFromList(driverLocation.getCurrentLoc());
                            double nearestToFarLat = (mMapLoc.latitude * 2) - farthestDriver.latitude;
                            double nearestToFarLng = (mMapLoc.longitude * 2) - farthestDriver.longitude;
                            nearestToFarthestDriver = new LatLng(nearestToFarLat, nearestToFarLng);
                        }
                    }
                    if(farthestDriver != null)
                    {
                        builder.include(farthestDriver);
                        builder.include(nearestToFarthestDriver);

                        LatLng center = builder.build().getCenter();
                        // Two more points, 709 metres from the centre at headings 45 and 215,
                        // widen the bounds, so a very close driver does not zoom the camera in too
                        // far.
                        LatLng northEast = SphericalUtil.computeOffset(center, 709.0, 45);
                        LatLng southWest = SphericalUtil.computeOffset(center, 709.0, 215);
                        builder.include(northEast);
                        builder.include(southWest);
                        // 16 dp of padding keeps edge markers off the screen border.
                        int padding = (int) ViewUtils.convertDpToPx(getResources().getDisplayMetrics(), 16);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
                        mMapMoved = true;
                    }
                }

                updateNearestDriver();
            }
        }

        // Cleared at the end, even when the list was empty, so calculateTime resumes refreshing.
        updatingNearbyDrivers = false;
    }

    /**
     * Uses the quote only when the fare-estimate resource flag is on. A valid estimate is
     * formatted into the footer, and the quote dialog opens if requested. When the flag is off, a
     * fixed estimate dialog is shown instead. In every case a pending request for the quote dialog
     * is used up.
     */
    public void updateQuote(Quote quote)
    {
        if(getResources().getBoolean(R.bool.isFareEstimateNeeded))
        {
            if(quote != null)
            {
                mQuote = quote;
                mQuoteId = mQuote.getId();
                String fare;

                if(mQuote.isValidEstimate())
                {
                    // Quotes are given in cents, so we need to divide by 100
                    BigDecimal b = new BigDecimal(String.valueOf(mQuote.getTotal() / 100.0));
                    b = b.setScale(2, RoundingMode.HALF_UP);
                    int cents = b.movePointRight(2).intValue();
                    String price = com.lantara.android.shared.util.TextUtils.formatPriceAsString(cents, mQuote.getPricing().getCurrency(), false);

                    boolean prePayRequired = false;

                    if(selectedService != null && selectedService.getServiceLevel() != null)
                    {
                        prePayRequired = selectedService.getServiceLevel().getPrePaySettings().getRequired();
                    }

                    // The label reads Fare when the service requires prepayment and Estimate
                    // otherwise.
                    String prePayText = prePayRequired ? getString(R.string.fare) : getString(R.string.estimate);
                    fare = String.format("%s: %s", prePayText, price);

                    mEstimateView.setText(fare);
                }

                if(showQuoteDialog)
                {
                    showQuoteDialog = false;
                    showQuoteDialog();
                }
            }
        }
        else
        {
            DialogUtils.ShowSimpleLinkedDialog(getActivity(), getString(R.string.estimate), getString(R.string.fareDialogEstimateText));
        }

        if(showQuoteDialog)
        {
            showQuoteDialog = false;
        }
    }

    private void setDetailedServiceAdapter()
    {
        // Always pushes mDetailedServices, the backend services with quotes; the sort buttons rely
        // on this to re-sort.
        mDetailedServiceAdapter.updateData(mDetailedServices);
    }

    private void executeAddressTask(GetAddressTask task, LatLng latLng)
    {
        // The flag is set before the task starts, so camera idles that happen during the lookup do
        // not launch more tasks.
        gettingAddress = true;
        task.execute(latLng);
    }

    /**
     * Refreshes the Lyft client token, then builds the public API with the client id from
     * resources and caches it in lyftPublicApi. Both outcomes are dropped if the fragment was
     * detached meanwhile, because getString would fail without a host.
     */
    private void getLyftPublicApi(final LyftPublicApiCallback callback)
    {
        DRLyftSDK.refreshClientToken(new DRLyftSDK.TokenRefreshedCallback()
        {
            @Override
            public void onTokenRefreshed(String accessToken)
            {
                if (!isAdded())
                {
                    return;
                }

                final String clientToken = getString(R.string.lyft_client_id);
                lyftPublicApi = DRLyftSDK.createPublicApi(clientToken, accessToken);

                callback.onApiRetrieved(lyftPublicApi);
            }

            @Override
            public void onTokenRefreshFailed()
            {
                if (!isAdded())
                {
                    return;
                }

                callback.onApiFailed();
            }
        });
    }

    /*
        Gets the nearby Lyft drivers around the map location and shows them as markers on the map.
     */
    private void getNearbyLyftDrivers()
    {
        // Markers need the map, and the request needs a centre position.
        if (mMap == null || mMapLoc == null)
        {
            return;
        }

        if (lyftPublicApi != null)
        {
            // While this is true, isLastThirdPartyUpdateAvailable returns false, so idle events
            // cannot stack requests. Both callbacks clear it first.
            isUpdatingNearbyThirdPartyDrivers = true;

            Call<NearbyDriversResponse> call = lyftPublicApi.getDrivers(mMapLoc.latitude, mMapLoc.longitude);
            callSet.add(call);
            call.enqueue(new Callback<NearbyDriversResponse>()
            {
                @Override
                public void onResponse(Call<NearbyDriversResponse> call, retrofit2.Response<NearbyDriversResponse> response)
                {
                    isUpdatingNearbyThirdPartyDrivers = false;

                    if (!isAdded() && mMap != null)
                    {
                        return;
                    }

                    callSet.remove(call);

                    NearbyDriversResponse nearbyDriversResponse = response.body();
                    // Old Lyft markers are replaced only when the response lists drivers. An empty
                    // or failed response leaves the old markers and does not move
                    // mLastThirdPartyUpdateTime, so the next idle can retry without waiting.
                    if (areNearbyDriversAvailable(nearbyDriversResponse))
                    {
                        resetIntegrationMarkers();

                        for (NearbyDriversByRideType nearbyDriversByRideType : nearbyDriversResponse.nearby_drivers)
                        {
                            List<NearbyDriver> nearbyDrivers = nearbyDriversByRideType.drivers;
                            for (NearbyDriver nearbyDriver : nearbyDrivers)
                            {
                                List<com.lyft.networking.apiObjects.LatLng> latLngs = nearbyDriver.locations;
                                if (areLocationsAvailable(latLngs))
                                {
                                    // Only the first reported location of each driver is drawn.
                                    com.lyft.networking.apiObjects.LatLng lyftLatLng = latLngs.get(0);

                                    Marker marker = mMap.addMarker(
                                            new MarkerOptions()
                                                    .position(new LatLng(lyftLatLng.lat, lyftLatLng.lng))
                                                    .title(getString(com.lantara.android.shared.R.string.driver))
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_lyft))
                                    );

                                    mIntegrationMarkers.add(marker);
                                }
                            }
                        }

                        // Starts the five-second window that isLastThirdPartyUpdateAvailable
                        // enforces.
                        mLastThirdPartyUpdateTime = System.currentTimeMillis();
                        updateNearestDriver();
                    }
                }

                @Override
                public void onFailure(Call<NearbyDriversResponse> call, Throwable t)
                {
                    isUpdatingNearbyThirdPartyDrivers = false;

                    if (!isAdded())
                    {
                        return;
                    }

                    callSet.remove(call);
                }
            });
        }
    }

    /*
        Gets the Lyft ETAs for each ride type at the start location, or at the map location if no start is set.
     */
    private void getEtasAtCurrentLocation(final LyftEtasCallback callback)
    {
        // Prefers the confirmed start and falls back to the camera centre. Each estimate becomes a
        // Lyft DetailedService with its type and seconds, and it is marked valid only when both
        // are present. Missing API or position fails at once on the calling thread.
        if (lyftPublicApi != null && (mStartLoc != null || mMapLoc != null))
        {
            LatLng startLoc = mStartLoc != null ? mStartLoc : mMapLoc;
            Call<EtaEstimateResponse> etaEstimateResponseCall = lyftPublicApi.getEtas(startLoc.latitude, startLoc.longitude, RideTypeEnum.ALL.toString());
            callSet.add(etaEstimateResponseCall);
            etaEstimateResponseCall.enqueue(new Callback<EtaEstimateResponse>()
            {
                @Override
                public void onResponse(Call<EtaEstimateResponse> call, retrofit2.Response<EtaEstimateResponse> response)
                {
                    if (!isAdded())
                    {
                        return;
                    }

                    callSet.remove(call);

                    EtaEstimateResponse eta = response.body();

                    if (areEtasAvailable(eta))
                    {
                        List<DetailedService> services = new ArrayList<>();
                        for (Eta etaEstimate : eta.eta_estimates)
                        {
                            DetailedService storedService = new DetailedService(DetailedService.PROVIDER_LYFT);

                            // An estimate missing either part stays in the list, flagged invalid,
                            // so mergeServices can still match it by type.
                            if (!TextUtils.isEmpty(etaEstimate.ride_type) && etaEstimate.eta_seconds != null)
                            {
                                storedService.setValidEta(true);
                            }
                            else
                            {
                                storedService.setValidEta(false);
                            }

                            if (!TextUtils.isEmpty(etaEstimate.ride_type))
                            {
                                storedService.setType(etaEstimate.ride_type);
                            }

                            if (etaEstimate.eta_seconds != null)
                            {
                                storedService.setEta(etaEstimate.eta_seconds);
                            }

                            services.add(storedService);
                        }

                        callback.onEtasRetrieved(services);
                    }
                    else
                    {
                        callback.onEtasFailed();
                    }
                }

                @Override
                public void onFailure(Call<EtaEstimateResponse> call, Throwable t)
                {
                    if (!isAdded())
                    {
                        return;
                    }

                    callSet.remove(call);

                    callback.onEtasFailed();
                }
            });
        }
        else
        {
            callback.onEtasFailed();
        }
    }

    /*
        Get Lyft's cost estimates for the start and destination coordinates
     */
    private void getLyftCostEstimatesAtCurrentLocation(final LyftCostEstimateCallback callback)
    {
        // Cost estimates need both ends of the ride, so this fails at once until a destination is
        // set. Each estimate becomes a Lyft service with its name, type, currency and mid-range
        // price; it is marked valid only when a currency is present.
        if (lyftPublicApi != null && mStartLoc != null && mEndLoc != null)
        {
            Call<CostEstimateResponse> call = lyftPublicApi.getCosts(mStartLoc.latitude, mStartLoc.longitude, RideTypeEnum.ALL.toString(), mEndLoc.latitude, mEndLoc.longitude);
            callSet.add(call);
            call.enqueue(new Callback<CostEstimateResponse>()
            {
                @Override
                public void onResponse(Call<CostEstimateResponse> call, retrofit2.Response<CostEstimateResponse> response)
                {
                    if (!isAdded())
                    {
                        return;
                    }

                    callSet.remove(call);

                    CostEstimateResponse costResponse = response.body();
                    final List<DetailedService> services = new ArrayList<>();
                    if (isLyftAvailable(costResponse))
                    {
                        for(CostEstimate cost : costResponse.cost_estimates)
                        {
                            DetailedService storedService = new DetailedService(DetailedService.PROVIDER_LYFT);

                            if (!TextUtils.isEmpty(cost.currency))
                            {
                                storedService.setValidPrice(true);
                            }
                            else
                            {
                                storedService.setValidPrice(false);
                            }
                            storedService.setName(cost.display_name);
                            storedService.setType(cost.ride_type);
                            storedService.setPrice(getAveragePrice(cost));
                            storedService.setCurrencyCode(cost.currency);
                            services.add(storedService);
                        }

                        callback.onCostEstimatesRetrieved(services);
                    }
                    else
                    {
                        callback.onCostEstimatesFailed();
                    }
                }

                @Override
                public void onFailure(Call<CostEstimateResponse> call, Throwable t)
                {
                    if (!isAdded())
                    {
                        return;
                    }

                    callSet.remove(call);

                    callback.onCostEstimatesFailed();
                }
            });
        }
        else
        {
            callback.onCostEstimatesFailed();
        }
    }

    private int getAveragePrice(CostEstimate cost)
    {
        // Integer mean of the min and max cents, truncated. For example, 1000 and 1501 give 1250.
        return (cost.estimated_cost_cents_max + cost.estimated_cost_cents_min) / 2;
    }

    private boolean areNearbyDriversAvailable(NearbyDriversResponse response)
    {
        // A null response, a missing list and an empty list all count as no drivers.
        if (response == null || response.nearby_drivers == null || response.nearby_drivers.isEmpty())
        {
            return false;
        }

        return true;
    }

    private boolean areEtasAvailable(EtaEstimateResponse eta)
    {
        // A null body, a missing list or an empty list is treated as an ETA failure by the caller.
        if (eta == null || eta.eta_estimates == null || eta.eta_estimates.isEmpty())
        {
            return false;
        }

        return true;
    }

    private static boolean isLyftAvailable(CostEstimateResponse costResponse)
    {
        // Cost estimates count as available only when the body has a non-empty list.
        if (costResponse == null || costResponse.cost_estimates == null || costResponse.cost_estimates.isEmpty())
        {
            return false;
        }

        return true;
    }

    private boolean areLocationsAvailable(List<com.lyft.networking.apiObjects.LatLng> latLngs)
    {
        return latLngs != null && !latLngs.isEmpty();
    }

    /**
     * Implemented by the host activity. It receives the ride the backend created, after the sheet
     * has been hidden.
     */
    public interface Callbacks
    {
        void onRideCreated(RiderRide ride);
    }

    /**
     * Result of getLyftPublicApi. Neither method is called if the fragment is detached when the
     * token refresh finishes.
     */
    public interface LyftPublicApiCallback
    {
        void onApiRetrieved(LyftPublicApi api);
        void onApiFailed();
    }

    /**
     * Result of getEtasAtCurrentLocation, either synchronous when preconditions fail or from the
     * Retrofit callback.
     */
    public interface LyftEtasCallback
    {
        void onEtasRetrieved(List<DetailedService> services);
        void onEtasFailed();
    }

    /**
     * Result of getLyftCostEstimatesAtCurrentLocation. Failure covers missing preconditions,
     * network errors and empty bodies.
     */
    public interface LyftCostEstimateCallback
    {
        void onCostEstimatesRetrieved(List<DetailedService> services);
        void onCostEstimatesFailed();
    }

    /**
     * Needs a known location and a confirmed pickup. It then asks for the quote dialog and builds
     * and sends the quote request; the dialog opens from updateQuote when the response arrives.
     */
    private void getQuote()
    {
        if(mLatLng == null)
        {
            Toast.makeText(getActivity(), getString(R.string.error_location_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        if(mStartLoc == null)
        {
            Toast.makeText(getActivity(), getString(R.string.error_invalid_start_location), Toast.LENGTH_SHORT).show();
        }
        else
        {
            showQuoteDialog = true;

            buildRide();
        }
    }

    /**
     * Requotes only when a start position exists, a destination is set and a time has been chosen.
     * A missing destination shows a dialog only when showDialog is true. A missing time does
     * nothing.
     */
    public void checkQuoteReady(boolean showDialog)
    {
        if(mLatLng == null && mStartLoc == null)
        {
            return;
        }
        if(mEndLoc == null)
        {
            if(showDialog)
            {
                DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.destination_not_set), getString(R.string.destination_not_set_message));
            }
        }
        else if(cTime != null)
        {
            buildRide();

            if(showDialog)
            {
                // The flag is set after the request is queued. That is still in time, because
                // Volley delivers responses on the main thread and this method runs there, so the
                // response cannot be handled before this returns.
                showQuoteDialog = true;
            }
        }
    }

    /**
     * Checks in order: a service is chosen, then a destination exists unless the service level
     * says it is optional, then the pickup is confirmed, then the time is valid. Only then does it
     * book through the backend or through Lyft according to the provider.
     */
    public void checkRideValues()
    {
        if(selectedService == null && !zeroServiceOverride)
        {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.service_not_set), getString(R.string.service_not_set_text));
        }
        else if((mEndLoc == null && (selectedService == null || selectedService.getServiceLevel() == null || selectedService.getServiceLevel().isDestinationRequired())))
        {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.destination_not_set), getString(R.string.destination_not_set_message));
        }
        else
        {
            if(mStartLoc != null)
            {
                if(validTime())
                {
                    if(selectedService.getProvider().contentEquals(DetailedService.PROVIDER_CLIENT))
                    {
                        scheduleRide(cTime, mStartLoc, mEndLoc, sPickup, sDropoff, 1, selectedService.getServiceLevel(), "");
                    }
                    else if(selectedService.getProvider().contentEquals(DetailedService.PROVIDER_LYFT))
                    {
                        scheduleLyftRide();
                    }
                }
            }
            else
            {
                DialogUtils.ShowSimpleDialog(getActivity(), getString(com.lantara.android.shared.R.string.location_unavailable), getString(com.lantara.android.shared.R.string.location_unavailable_text));
            }
        }
    }

    /**
     * Stores the current time as Gson JSON under the key time in default shared preferences.
     * calculateTime measures its eight-second wait from this value.
     */
    private void storeLastRefreshTime()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        Calendar c = Calendar.getInstance();
        editor.putString("time", new Gson().toJson(c.getTime()));
        editor.apply();
    }

    /**
     * Returns null when nothing has been stored, which calculateTime treats as due for a refresh.
     */
    private Date getLastRefreshTime()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String json = preferences.getString("time", "");

        if(json.length() > 0)
        {
            Gson gson = new Gson();
            return gson.fromJson(json, Date.class);
        }

        return null;
    }

    /**
     * Loads service levels for the confirmed start. In third-party mode each level is quoted
     * before the sheet shows; otherwise the list is grouped and shown directly. When
     * restoringService is true the current selection is kept and the list is not reinitialised.
     */
    public void getServicesForGroup(final boolean restoringService)
    {
        if(mStartLoc == null || getActivity() == null)
        {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(com.lantara.android.shared.R.string.location_unavailable), getString(com.lantara.android.shared.R.string.location_unavailable_text));
            return;
        }

        // Reuses a progress dialog that is already showing instead of stacking a second one.
        if(mProgressDialog == null || !mProgressDialog.isShowing())
        {
            mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
            mProgressDialog.show();
        }

        VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetServiceLevelsRequest(SessionUtils.getAccessToken(getActivity()),
                LocationUtils.createLatLngDoubleArray(mStartLoc.latitude, mStartLoc.longitude), SessionUtils.hasActiveAccount(getActivity()), new Response.Listener<List<ServiceLevel>>()
        {
            @Override
            public void onResponse(List<ServiceLevel> list)
            {
                if(getActivity() == null)
                {
                    return;
                }

                if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
                {
                    getQuotesForServiceLevels(list);
                }
                else
                {
                    if (mProgressDialog != null)
                    {
                        mProgressDialog.dismiss();
                    }

                    prepServiceLevelList(list);
                    showRideDetails();
                }

                // Opens the service list and auto-selects when only one service exists. Restores
                // skip this so the restored selection stays.
                if (!restoringService)
                {
                    initializeServices();
                    selectService(list);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                if(getActivity() == null)
                {
                    return;
                }

                if(mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                }
                // The progress dialog is dismissed before the error is shown, so the error is not
                // hidden behind it.
                ErrorHelper.handleError(getActivity(), volleyError, null);
            }
        }));
    }

    /*
        Sends the request to schedule a ride with a client service.
     */
    private void scheduleRide(Calendar calendar, LatLng start, LatLng end, String pickup, String dropoff, int passengers, ServiceLevel service, String coupon)
    {
        // Walks fieldsList once. The first invalid field stops everything with a dialog, and
        // incomplete fields are skipped. Most other fields add a named extra. Passenger steppers
        // replace the passengers argument, and coupon fields replace coupon.
        List<String> extraKeyNameList = new ArrayList<>();
        List<Object> extraKeyValueList = new ArrayList<>();
        boolean validFields = true;

        String airline = null;
        String flightNumber = null;

        for(IField f : fieldsList)
        {
            if(!f.isValid())
            {
                DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.invalid_input), getString(R.string.invalid_required_field, f.getField().getTitle()));
                validFields = false;
                break;
            }
            else if(!f.isCompleted(f.getField().isRequired()))
            {
                continue;
            }
            else if(f instanceof TextField)
            {
                extraKeyNameList.add(f.getField().getExtraKeyName());
                extraKeyValueList.add(((TextField) f).getStringForField());
            }
            else if(f instanceof StepperField)
            {
                // A passenger stepper sets the ride's passenger count instead of adding an extra;
                // any other stepper is sent as an integer extra.
                if(f.getField().getInputType() == InputField.InputType.Passengers.getValue())
                {
                    passengers = ((StepperField) f).getIntegerForField();
                }
                else
                {
                    extraKeyNameList.add(f.getField().getExtraKeyName());
                    extraKeyValueList.add(((StepperField) f).getIntegerForField());
                }
            }
            else if(f instanceof CheckboxField)
            {
                extraKeyNameList.add(f.getField().getExtraKeyName());
                extraKeyValueList.add(((CheckboxField) f).getBooleanForField());
            }
            else if(f instanceof PickerField)
            {
                extraKeyNameList.add(f.getField().getExtraKeyName());
                extraKeyValueList.add(((PickerField) f).getStringForField());
            }
            else if(f instanceof AirportCheckbox)
            {
                // Airport fields yield airline then flight number. Both are sent as extras and
                // also set on the ride below.
                String[] values = ((AirportCheckbox) f).getStringsForField();
                extraKeyNameList.add("Airline");
                extraKeyValueList.add(values[0]);
                airline = values[0];
                extraKeyNameList.add("Flight#");
                extraKeyValueList.add(values[1]);
                flightNumber = values[1];
            }
            else if(f instanceof CouponField)
            {
                coupon = ((CouponField) f).getStringForField();
            }
        }

        if(validFields)
        {
            // Built on top of mRide, so details entered in the extra-details dialog carry over.
            // The end location may be null when the service does not require a destination.
            TempRide ride = TempRide.CreateNewRide(mRide, calendar.getTime(), LocationUtils.convertLatLngToList(start), end != null ? LocationUtils.convertLatLngToList(end) : null, pickup, dropoff, passengers, service, coupon);

            if(extraKeyNameList.size() > 0 && extraKeyValueList.size() > 0)
            {
                RideExtras extras = new RideExtras();
                extras.setNames(extraKeyNameList);
                extras.setValues(extraKeyValueList);
                ride.setExtras(extras);
            }

            if(airline != null && flightNumber != null)
            {
                ride.setAirline(airline);
                ride.setFlightNumber(flightNumber);
            }

            if(!TextUtils.isEmpty(mQuoteId))
            {
                ride.setQuoteId(mQuoteId);
            }

            // Checked boxes map back to surcharges by position. For example, with three surcharges
            // and boxes 0 and 2 ticked, surcharges 0 and 2 are attached.
            List<Surcharge> surchargeList = new ArrayList<>();
            int i = 0;
            for(IField f : optionalSurchargesFieldsList)
            {
                if(f instanceof CheckboxField)
                {
                    boolean value = ((CheckboxField) f).getBooleanForField();
                    if(value)
                    {
                        surchargeList.add(service.getOptionalSurcharges().get(i));
                    }
                }
                i++;
            }

            Transaction transaction = new Transaction();
            transaction.setOptionalSurcharges(surchargeList);
            ride.setTransaction(transaction);

            if(getActivity() != null)
            {
                // Without an active account, sign-in starts with the create-ride extra and the
                // ride built here is discarded.
                if(!SessionUtils.hasActiveAccount(getActivity()))
                {
                    Intent intent = new Intent(getActivity(), SplashActivity.class);
                    intent.putExtra(EXTRA_AUTH_CREATE_RIDE, true);
                    getActivity().startActivityForResult(intent, REQUEST_AUTH_CREATE_RIDE);
                    return;
                }

                mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
                mProgressDialog.show();
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildCreateRideRequest(SessionUtils.getAccessToken(getActivity()), ride, new Response.Listener<RiderRide>()
                {
                    @Override
                    public void onResponse(RiderRide resp)
                    {
                        if(getActivity() == null)
                        {
                            return;
                        }
                        mProgressDialog.dismiss();
                        // Hiding the sheet resets the form through the sheet callback before the
                        // host receives the created ride.
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                        mCallbacks.onRideCreated(resp);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        if(getActivity() == null)
                        {
                            return;
                        }
                        mProgressDialog.dismiss();
                        // Failures go to ErrorHelper with a RiderError, unlike the other requests
                        // in this fragment, which pass null.
                        ErrorHelper.handleError(getActivity(), volleyError, new RiderError());
                    }
                }));
            }
        }
    }

    /*
        Schedules the ride through Lyft
     */
    private void scheduleLyftRide()
    {
        // Uses the same sign-in gate as client rides, then passes the start, end and selected
        // service to DRLyftSDK with the Lyft client id. No response is handled here.
        if (getActivity() != null)
        {
            if (!SessionUtils.hasActiveAccount(getActivity()))
            {
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                intent.putExtra(EXTRA_AUTH_CREATE_RIDE, true);
                getActivity().startActivityForResult(intent, REQUEST_AUTH_CREATE_RIDE);

                return;
            }

            DRLyftSDK.scheduleRide(getActivity(), getString(R.string.lyft_client_id), mStartLoc, mEndLoc, selectedService);
        }
    }

    /**
     * Sends one quote request per service and counts them with mClientServices. Services whose
     * quote is null or fails are left out. A null or empty list only refreshes the adapter with
     * the current mDetailedServices.
     */
    private void getQuotesForServiceLevels(List<ServiceLevel> list)
    {
        if(list == null || list.isEmpty())
        {
            setDetailedServiceAdapter();
            return;
        }

        // Emptied before the requests go out, so services from an earlier load are not shown
        // again.
        mDetailedServices.clear();

        // For example, with three services the counter starts at 3. Each finished request lowers
        // it, and whichever finishes last shows the sheet. Services appear in completion order,
        // not list order.
        mClientServices = new AtomicInteger(list.size());
        for(ServiceLevel service : list)
        {
            getOnDemandQuote(service);
        }
    }

    private void getOnDemandQuote(final ServiceLevel service)
    {
        // Requests that cannot be sent still lower the counter here, so the count reaches zero
        // even when every service is skipped.
        if(getActivity() == null || mStartLoc == null || mEndLoc == null || service == null)
        {
            mClientServices.decrementAndGet();
            if(mClientServices.get() == 0)
            {
                if(mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                }
                showRideDetails();
                setDetailedServiceAdapter();
            }

            return;
        }

        // Each quote uses a fresh ride that starts now and covers the confirmed pickup and
        // dropoff, so it is an on-demand quote.
        TempRide ride = new TempRide();
        ride.setFrom(sPickup);
        ride.setTo(sDropoff);
        ride.setGroupId(service.getGroup());
        ride.setServiceLevelId(service.getId());
        ride.setStartTime(new Date());
        ride.setStartLoc(LocationUtils.convertLatLngToList(mStartLoc));
        ride.setEndLoc(LocationUtils.convertLatLngToList(mEndLoc));

        if(UserUtils.getUser(getActivity()) != null)
        {
            ride.setUserId(UserUtils.getUser(getActivity()).getId());
        }

        final VolleyHelper helper = VolleyHelper.getInstance(getActivity());

        helper.addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildCreateQuoteRequest(SessionUtils.getAccessToken(getActivity()), ride, true, new Response.Listener<Quote>()
        {
            @Override
            public void onResponse(Quote quote)
            {
                if(getActivity() == null)
                {
                    return;
                }

                mClientServices.decrementAndGet();

                if(quote != null)
                {
                    DetailedService detailedService = new DetailedService(DetailedService.PROVIDER_CLIENT, service, quote);
                    mDetailedServices.add(detailedService);
                }

                if(mClientServices.get() == 0)
                {
                    if(mProgressDialog != null)
                    {
                        mProgressDialog.dismiss();
                    }
                    showRideDetails();
                    setDetailedServiceAdapter();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                if(getActivity() == null)
                {
                    return;
                }

                mClientServices.decrementAndGet();

                if(mClientServices.get() == 0)
                {
                    if(mProgressDialog != null)
                    {
                        mProgressDialog.dismiss();
                    }
                    showRideDetails();
                    setDetailedServiceAdapter();
                }
            }
        }));
    }

    /**
     * A non-empty list shows the service list. A service is picked automatically only when
     * mServiceLevelList has exactly one entry. An empty list hides the list and shows the
     * no-service text.
     */
    private void selectService(List<ServiceLevel> list)
    {
        if(list.size() > 0)
        {
            tvNoService.setVisibility(View.GONE);
            mServiceLevelRecyclerView.setVisibility(View.VISIBLE);
            chooseServiceContainer.setVisibility(View.VISIBLE);
            if(mServiceLevelList.size() == 1)
            {
                setService(new DetailedService(DetailedService.PROVIDER_CLIENT, mServiceLevelList.get(0), null));
            }
        }
        else
        {
            chooseServiceContainer.setVisibility(View.GONE);
            mServiceLevelRecyclerView.setVisibility(View.GONE);
            tvNoService.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the choice, collapses the list and then sets up the form by provider. Client services
     * get preschedule handling, input fields and a requote. Lyft services clear the extras and
     * hide the time controls, because they are booked through DRLyftSDK without them.
     */
    private void setService(DetailedService detailedService)
    {
        selectedService = detailedService;
        ivServiceExpandCollapse.setVisibility(View.VISIBLE);
        hideServices();
        tvServiceName.setText(selectedService.getName());

        if(this.selectedService.getProvider().contentEquals(DetailedService.PROVIDER_CLIENT))
        {
            // Preschedule handling runs before the fields are built and before the requote, so the
            // date field shows now or the choose-time prompt by the time checkQuoteReady reads
            // cTime.
            checkShouldAllowPrescheduledRide(this.selectedService.getServiceLevel());

            getInputFieldsForService(this.selectedService.getServiceLevel());

            checkQuoteReady(false);
        }
        else if(this.selectedService.getProvider().contentEquals(DetailedService.PROVIDER_LYFT))
        {
            clearExtrasLayout();

            showDateTimeView(false, false);
        }
    }

    /**
     * Runs MapsDownloadTask on the directions URL. Its text result is parsed as an integer, which
     * convertToMinsShort treats as seconds. Results that arrive after the fragment stops being
     * visible are dropped.
     */
    private void getMapDirections(String url)
    {
        MapsDownloadTask downloadTask = new MapsDownloadTask(new IGetRideDirectionsListener()
        {
            @Override
            public void GetRideDirectionsComplete(String result)
            {
                if(isVisible())
                {
                    int duration = 0;
                    if(!TextUtils.isEmpty(result))
                    {
                        duration = Integer.parseInt(result);

                        if (!FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
                        {
                            drawNearestDriver(duration);
                        }
                    }

                    // In third-party mode the backend route duration becomes the fallback,
                    // compared with Lyft ETAs. An empty result passes 0, meaning there is no
                    // fallback.
                    if(FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
                    {
                        getThirdPartyDriverEtas(duration);
                    }
                }
            }
        });

        downloadTask.execute(url);
    }

    /**
     * Shows the smaller of the closest Lyft ETA and the fallback when both are positive, and
     * otherwise whichever is positive. With neither, it passes -1, which hides the label. For
     * example, 240 and 300 show 240, 0 and 300 show 300, and 0 and 0 hide it. If ETAs fail, only a
     * positive fallback is drawn.
     */
    private void getThirdPartyDriverEtas(final int fallbackDuration)
    {
        getEtasAtCurrentLocation(new LyftEtasCallback()
        {
            @Override
            public void onEtasRetrieved(List<DetailedService> services)
            {
                if (!isAdded())
                {
                    return;
                }

                final int closestEta = getClosestEta(services);
                if (closestEta > 0 && fallbackDuration > 0)
                {
                    final int finalDuration = closestEta >= fallbackDuration ? fallbackDuration : closestEta;
                    drawNearestDriver(finalDuration);
                }
                else
                {
                    drawNearestDriver(closestEta > 0 ? closestEta : fallbackDuration > 0 ? fallbackDuration : -1);
                }
            }

            @Override
            public void onEtasFailed()
            {
                if (isAdded())
                {
                    if (fallbackDuration > 0)
                    {
                        drawNearestDriver(fallbackDuration);
                    }
                }
            }
        });
    }

    /**
     * Smallest positive ETA, or 0 when none is positive. For example, [0, 300, 180] gives 180.
     */
    private int getClosestEta(List<DetailedService> services)
    {
        int closestEta = 0;

        for (DetailedService service : services)
        {
            if (service.getEta() > 0 && (closestEta == 0 || closestEta > service.getEta()))
            {
                closestEta = service.getEta();
            }
        }

        return closestEta;
    }

    /**
     * -1 hides the duration label. Any other value is stored in mDuration and shown in short
     * minutes. The text and visibility are only changed when they differ, so repeated refreshes
     * with the same value leave the view untouched.
     */
    public void drawNearestDriver(int duration)
    {
        if(duration == -1)
        {
            if(mDurationView.getVisibility() == View.VISIBLE)
            {
                mDurationView.setVisibility(View.GONE);
            }
        }
        else
        {
            mDuration = duration;

            if (mDurationView.getVisibility() != View.VISIBLE)
            {
                mDurationView.setVisibility(View.VISIBLE);
            }

            String text = convertToMinsShort(mDuration);
            if (!mDurationView.getText().toString().contentEquals(text))
            {
                mDurationView.setText(text);
            }
        }
    }

    /**
     * Builds a Google Directions JSON query from two coordinates. For example, origin (1.5, 2.5)
     * and destination (3.0, 4.0) give origin=1.5,2.5&destination=3.0,4.0&sensor=false.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest)
    {
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        String sensor = "sensor=false";
        String parameters = str_origin + "&" + str_dest + "&" + sensor;
        return "https://maps.googleapis.com/maps/api/directions/json?" + parameters;
    }

    private void doGetNearbyDrivers()
    {
        if(getActivity() == null)
        {
            return;
        }
        final VolleyHelper helper = VolleyHelper.getInstance(getActivity());
        helper.addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetDriversNearbyRequest(SessionUtils.getAccessToken(getActivity()),
                LocationUtils.convertLatLngToList(mMapLoc), new Response.Listener<List<DriverLocation>>()
        {
            @Override
            public void onResponse(List<DriverLocation> resp)
            {
                if(getActivity() == null)
                {
                    return;
                }

                // The list is stored and gettingDrivers cleared before updating markers, so a tick
                // during the update could already start the next request once eight seconds have
                // passed.
                driverLocations = resp;
                gettingDrivers = false;
                updateNearbyDrivers();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                if(getActivity() == null)
                {
                    return;
                }

                ErrorHelper.handleError(getActivity(), volleyError, null);

                // The error path clears the flag too, so the next eligible tick retries instead of
                // staying blocked.
                gettingDrivers = false;
            }
        }));
    }

    /**
     * Collects ids of markers whose driver no longer appears in driverLocations, then removes them
     * in a second pass. Removing while iterating keySet would throw
     * ConcurrentModificationException. Cost grows with markers times drivers.
     */
    private void removeOldSessionMarkers()
    {
        boolean isDriverActive;
        List<String> toRemove = new ArrayList<>();
        for (String id : mDriverMarkers.keySet())
        {
            isDriverActive = false;
            for (DriverLocation location : driverLocations)
            {
                if (id.contentEquals(location.getId()))
                {
                    isDriverActive = true;
                    break;
                }
            }
            if (!isDriverActive)
            {
                toRemove.add(id);
            }
        }
        for (String id : toRemove)
        {
            removeSessionMarker(id);
        }
    }

    /**
     * Reconciles markers with driverLocations. Stale ids are removed and known drivers are
     * animated when they have moved. New drivers get markers, and entries without a location are
     * dropped from the list and from the map.
     */
    private void updateSessionMarkers()
    {
        if (mDriverMarkers.size() > 0)
        {
            removeOldSessionMarkers();
        }
        // A copy is walked, since drivers without a location are removed from the list.
        for (DriverLocation location : new ArrayList<>(driverLocations))
        {
            if(mDriverMarkers.containsKey(location.getId()))
            {
                if(location.getCurrentLoc() != null)
                {
                    if(shouldUpdateSessionMarker(location))
                    {
                        animateSessionMarker(location);
                    }
                }
                else
                {
                    removeSessionMarker(location.getId());
                    removeSession(location);
                }
            }
            else
            {
                if(location.getCurrentLoc() != null)
                {
                    addSessionMarker(location);
                }
                else
                {
                    removeSession(location);
                }
            }
        }
    }

    private boolean shouldUpdateSessionMarker(DriverLocation location)
    {
        Marker marker = mDriverMarkers.get(location.getId());
        LatLng markerLatLng = marker.getPosition();
        LatLng loc = LocationUtils.getLatLngFromList(location.getCurrentLoc());
        double distMeters = LocationUtils.calculateDistance(markerLatLng, loc);
        // Only moves beyond 25, as measured by LocationUtils.calculateDistance, are animated, so
        // small jitter does not restart the animation.
        return distMeters > 25;
    }

    private void removeSessionMarker(String id)
    {
        // Expects a marker for this id. Callers only pass ids taken from mDriverMarkers or
        // confirmed with containsKey.
        Marker marker = mDriverMarkers.get(id);
        marker.remove();
        mDriverMarkers.remove(id);
    }

    private void removeSession(DriverLocation location)
    {
        driverLocations.remove(location);
    }

    private void resetIntegrationMarkers()
    {
        // Removes every Lyft marker from the map before the list is cleared, so no orphaned
        // markers remain.
        for (Marker marker : mIntegrationMarkers)
        {
            marker.remove();
        }
        mIntegrationMarkers.clear();
    }

    /**
     * New markers are flat, centred on the position and rotated to the driver's bearing, so the
     * icon turns with the map. Nothing is added while the fragment is not visible.
     */
    private void addSessionMarker(DriverLocation location)
    {
        if(!isVisible())
        {
            return;
        }
        float rotation = location.getCurrentLocBearing();
        LatLng loc = LocationUtils.getLatLngFromList(location.getCurrentLoc());
        Marker marker = mMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).rotation(rotation).position(loc)
                .title(getString(com.lantara.android.shared.R.string.driver)).icon(BitmapDescriptorFactory.fromResource(getVehicleIcon(location.getVehicle()))).flat(true));
        mDriverMarkers.put(location.getId(), marker);
    }

    /**
     * Outside third-party mode every driver gets the default icon. In that mode, an empty type
     * gives the default, taxis come before any type check, sedans split on luxury, and unmatched
     * types fall back to the default.
     */
    private int getVehicleIcon(Vehicle vehicle)
    {
        if (!FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
        {
            return R.drawable.ic_vehicle_default;
        }

        if(TextUtils.isEmpty(vehicle.getType()))
        {
            return R.drawable.ic_vehicle_default;
        }
        if(vehicle.isTaxi())
        {
            return R.drawable.ic_vehicle_taxi;
        }

        String type = vehicle.getType();
        if(type.equals(Vehicle.Type.Sedan.getValue()))
        {
            if(vehicle.isLuxury())
            {
                return R.drawable.ic_vehicle_blackcar_sedan;
            }
            else
            {
                return R.drawable.ic_vehicle_yayyo_sedan;
            }
        }
        if(type.equals(Vehicle.Type.SUV.getValue()))
        {
            return R.drawable.ic_vehicle_blackcar_suv;
        }
        if(type.equals(Vehicle.Type.StretchLimo.getValue()))
        {
            return R.drawable.ic_vehicle_blackcar_limo;
        }
        if(type.equals(Vehicle.Type.Sprinter.getValue()))
        {
            return R.drawable.ic_vehicle_yayyo_suv;
        }

        return R.drawable.ic_vehicle_default;
    }

    private void animateSessionMarker(DriverLocation location)
    {
        Marker marker = mDriverMarkers.get(location.getId());
        LatLng loc = LocationUtils.getLatLngFromList(location.getCurrentLoc());
        float rotation = location.getCurrentLocBearing();

        // Animates the existing marker to the new spot and bearing; the map entry is written back
        // with the same marker.
        AnimationUtils.rotateAndTranslateMarker(marker, loc, rotation);

        mDriverMarkers.put(location.getId(), marker);
    }

    /**
     * Rebuilds the extras panel. It adds one checkbox per optional surcharge, then each of the
     * service's input fields, in that order. The surcharge list is emptied each time. fieldsList
     * is emptied by clearExtrasLayout when the panel had views.
     */
    private void getInputFieldsForService(ServiceLevel serviceLevel)
    {
        clearExtrasLayout();

        optionalSurchargesFieldsList.clear();

        for(Surcharge surcharge : serviceLevel.getOptionalSurcharges())
        {
            InputField field = new InputField();
            field.setInputType(InputField.InputType.Checkbox.getValue());
            field.setTitle(surcharge.getDescription());
            field.setDescription(getPriceDescriptionForSurcharge(surcharge));
            // The factory can return null for an input type it does not support; such fields are
            // not added.
            IField f = mFieldFactory.getField(field);
            if(f != null)
            {
                extrasLayout.addView(f.buildView(getActivity()));
                optionalSurchargesFieldsList.add(f);
            }
        }

        for(InputField field : serviceLevel.getInputFields())
        {
            IField f = mFieldFactory.getField(field);
            if(f != null)
            {
                extrasLayout.addView(f.buildView(getActivity()));
                fieldsList.add(f);
            }
        }
    }

    /**
     * Describes only the first price rule of a service-level surcharge. Other surcharges get an
     * empty description. A variable cost of 0.15 shows 15%. A flat_passenger cost of 500 shows
     * $5.0 flat fee. Any other type is shown with underscores replaced by spaces, so x_y becomes x
     * y.
     */
    private String getPriceDescriptionForSurcharge(Surcharge surcharge)
    {
        if(!surcharge.isServiceLevelSurcharge())
        {
            return "";
        }

        PriceRule rule = surcharge.getPriceRules().get(0);
        String priceDescription = "";

        if(rule.getType().equals("variable"))
        {
            double value = rule.getCost() * 100;
            priceDescription += (int)value + "%";
        }
        else
        {
            priceDescription += "$" + rule.getCost() / 100.0;

            if(rule.getType().equals("flat_passenger"))
            {
                priceDescription += " flat fee";
            }
            else
            {
                priceDescription += " " + TextUtils.join(" ", rule.getType().split("_"));
            }
        }

        return priceDescription;
    }

    /**
     * Confirms the pickup from the current camera centre and the address text. Empty text and a
     * missing centre each show their own error. On success it goes to dropoff selection in
     * third-party mode, or loads backend services otherwise.
     */
    private void verifyPickupLocation()
    {
        if(tvPickup.length() > 0)
        {
            if(mMapLoc != null)
            {
                mStartLoc = mMapLoc;
                sPickup = tvPickup.getText().toString();

                tvDrawerPickup.setText(sPickup);

                if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
                {
                    placeType = 1;
                    sendToPlacesActivity(placeType);
                }
                else
                {
                    getServicesForGroup(false);
                }
            }
            else
            {
                Toast.makeText(getActivity(), getString(R.string.map_location_error), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(com.lantara.android.shared.R.string.pickup_not_set), getString(com.lantara.android.shared.R.string.pickup_not_set_text));
        }
    }

    private void setDateTime()
    {
        if(getActivity() == null)
        {
            return;
        }

        // Needs cTime to be set; callers only reach here after setting or restoring it.
        String date = DateTimeUtils.formatDate(getActivity(), cTime.getTime());
        String time = DateTimeUtils.formatTime(getActivity(), cTime.getTime());

        mDateTimeView.setText(String.format("%s %s", date, time));
    }

    private void setAirportChecked()
    {
        // Ticks every airport checkbox present, not only the first.
        for(IField field : fieldsList)
        {
            if(field instanceof AirportCheckbox)
            {
                ((AirportCheckbox)field).setChecked(true);
            }
        }
    }

    /**
     * Opens the service list with the details hidden and rearms firstFocus, so the first focus
     * event in the new form does not fire a click.
     */
    private void initializeServices()
    {
        showServices();
        svRideDetails.setVisibility(View.GONE);
        firstFocus = true;
    }

    private void showServices()
    {
        svRideDetails.setVisibility(View.GONE);
        mFooterContainer.setVisibility(View.GONE);
        mServiceLevelRecyclerView.setVisibility(View.VISIBLE);
        ivServiceExpandCollapse.setImageResource(com.lantara.android.shared.R.drawable.ic_expand_less_white_24dp);
        // Sort buttons appear only in third-party mode, where the detailed adapter supports
        // sorting.
        serviceSortContainer.setVisibility(FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) ? View.VISIBLE : View.GONE);
    }

    private void hideServices()
    {
        mServiceLevelRecyclerView.setVisibility(View.GONE);
        ivServiceExpandCollapse.setImageResource(com.lantara.android.shared.R.drawable.ic_expand_more_white_24dp);
        svRideDetails.setVisibility(View.VISIBLE);
        mFooterContainer.setVisibility(View.VISIBLE);
        // The extras footer section is shown only for client services; Lyft services have no input
        // fields or surcharges.
        extrasContainer.setVisibility(!isClientService() ? View.GONE : View.VISIBLE);
        serviceSortContainer.setVisibility(View.GONE);
    }

    private void hideRideExtras()
    {
        mFooterContainer.setVisibility(View.GONE);
        // Clears the form as well as hiding the footer, so hiding the sheet drops the whole
        // booking.
        clearInputFields();
    }

    private void toggleServices()
    {
        // isShown also checks ancestor visibility, so the list counts as hidden whenever the sheet
        // itself is hidden.
        if(mServiceLevelRecyclerView.isShown())
        {
            hideServices();
        }
        else
        {
            showServices();
        }
    }

    private void showRideDetails()
    {
        // Without a selection the header prompts for a service and the expand icon stays hidden.
        if(selectedService == null)
        {
            tvServiceName.setText(getString(com.lantara.android.shared.R.string.choose_a_service));
            ivServiceExpandCollapse.setVisibility(View.GONE);
        }

        // collapse the bottom sheet to its peek height
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * A date field showing the now label means book now, so cTime becomes the current time. A null
     * cTime asks for a time. With a positive interval, the time must be at least that many seconds
     * after the current minute. For example, an interval of 3600 with now at 14:00:30 becomes
     * 14:00:00; a pick of 14:45 gives 2,700,000 ms, which is below 3,600,000, so the dialog shows
     * 60 minutes.
     */
    private boolean validTime()
    {
        if(mDateTimeView.getText().toString().equals(getString(com.lantara.android.shared.R.string.now)))
        {
            cTime = Calendar.getInstance();
        }

        if(cTime == null)
        {
            showDateTimeNotSetDialog();
            return false;
        }

        ServiceLevel service = selectedService.getServiceLevel();
        if(service != null && service.getPrescheduleInterval() > 0)
        {
            // ignore seconds and millis
            int interval = service.getPrescheduleInterval();
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            long n = now.getTimeInMillis();
            long difference = cTime.getTimeInMillis() - n;
            if(difference < interval * 1000)
            {
                showInvalidInterval((int) Math.ceil(interval / 60));
                return false;
            }
        }

        return true;
    }

    private void showDateTimeNotSetDialog()
    {
        // Pressing OK reopens the date picker, so the user goes straight to choosing a time.
        new AlertDialog.Builder(getActivity())
        .setTitle(getString(com.lantara.android.shared.R.string.invalid_pickup_time_title))
        .setMessage(getString(R.string.error_pickup_time_not_set_message))
        .setPositiveButton(com.lantara.android.shared.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showDateDialog();
            }
        })
        .show();
    }

    private void showInvalidInterval(int minutes)
    {
        // The minimum lead time is placed between two localised strings, and OK reopens the date
        // picker.
        new AlertDialog.Builder(getActivity())
        .setTitle(getString(com.lantara.android.shared.R.string.invalid_pickup_time_title))
        .setMessage(String.format("%s %s %s", getString(R.string.invalid_pickup_interval_start), minutes, getString(R.string.invalid_pickup_interval_end)))
        .setPositiveButton(com.lantara.android.shared.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showDateDialog();
            }
        })
        .show();
    }

    private void takeToLocation(LatLng location, boolean animate)
    {
        if(location != null && mMap != null)
        {
            // Every camera move uses zoom 16; animate picks a smooth transition over a jump.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, 16);
            if(animate)
            {
                mMap.animateCamera(update);
            }
            else
            {
                mMap.moveCamera(update);
            }
        }
    }

    private void sendToPlacesActivity(int type)
    {
        Intent intent = new Intent(getActivity(), PlacesActivity.class);
        intent.putExtra("placeType", type);
        // Started from the activity with request code 500, so the result goes to the activity's
        // onActivityResult and not to this fragment.
        getActivity().startActivityForResult(intent, 500);
    }

    /**
     * Reads passengers and coupon from the fields and builds the ride on top of mRide. It attaches
     * the checked surcharges and sends a quote request. Unlike scheduleRide, it does not validate
     * fields or send other extras.
     */
    private void buildRide()
    {
        // Passengers stays 0 when the service has no passenger stepper.
        int passengers = 0;
        String coupon = null;

        for(IField f : fieldsList)
        {
            if(f instanceof StepperField)
            {
                if(f.getField().getInputType() == InputField.InputType.Passengers.getValue())
                {
                    passengers = ((StepperField) f).getIntegerForField();
                }
            }
            else if(f instanceof CouponField)
            {
                coupon = ((CouponField)f).getStringForField();
            }
        }

        TempRide ride = TempRide.CreateNewRide(mRide, cTime != null ? cTime.getTime() : null, LocationUtils.convertLatLngToList(mStartLoc), mEndLoc != null ? LocationUtils.convertLatLngToList(mEndLoc) : null, sPickup, sDropoff, passengers, selectedService.getServiceLevel(), coupon);
        if(getActivity() != null && UserUtils.getUser(getActivity()) != null)
        {
            ride.setUserId(UserUtils.getUser(getActivity()).getId());
        }

        List<Surcharge> surchargeList = new ArrayList<>();
        int i = 0;
        for(IField f : optionalSurchargesFieldsList)
        {
            if(f instanceof CheckboxField)
            {
                boolean value = ((CheckboxField) f).getBooleanForField();
                if(value)
                {
                    surchargeList.add(selectedService.getServiceLevel().getOptionalSurcharges().get(i));
                }
            }
            i++;
        }

        Transaction transaction = new Transaction();
        transaction.setOptionalSurcharges(surchargeList);
        ride.setTransaction(transaction);

        doGetQuote(ride);
    }

    /**
     * A negative preschedule interval means on-demand only, so a notice is shown instead.
     * Otherwise the date picker opens at the day reached after adding the interval, and the
     * minimum date is midnight of that day. For example, at 23:30 with 3600 seconds, the default
     * and the earliest date are both tomorrow.
     */
    private void showDateDialog()
    {
        ServiceLevel service = selectedService.getServiceLevel();
        if(service == null || service.getPrescheduleInterval() < 0)
        {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.book_on_demand), getString(R.string.book_on_demand_message));
        }
        else if(getActivity() != null && isResumed())
        {
            Calendar nowTime = Calendar.getInstance();

            if(service.getPrescheduleInterval() > 0)
            {
                nowTime.add(Calendar.SECOND, service.getPrescheduleInterval());
            }
            int year = nowTime.get(Calendar.YEAR);
            int month = nowTime.get(Calendar.MONTH);
            int day = nowTime.get(Calendar.DAY_OF_MONTH);

            // Setting the minimum to midnight keeps the whole earliest day selectable; the time
            // check happens later in setTime.
            nowTime.set(Calendar.HOUR_OF_DAY, nowTime.getMinimum(Calendar.HOUR_OF_DAY));
            nowTime.set(Calendar.MINUTE, nowTime.getMinimum(Calendar.MINUTE));
            nowTime.set(Calendar.SECOND, nowTime.getMinimum(Calendar.SECOND));
            nowTime.set(Calendar.MILLISECOND, nowTime.getMinimum(Calendar.MILLISECOND));

            DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDatePickerDialogCallback, year, month, day);
            dpd.getDatePicker().setMinDate(nowTime.getTimeInMillis());
            dpd.show();
        }
    }

    /**
     * Copies the service's input fields and turns each optional surcharge into a checkbox field
     * with its id and price description. It then adds RideExtraDetailsDialog over the content
     * area. Because it is on the back stack, Back closes it.
     */
    private void showExtraDetailsDialog()
    {
        ArrayList<InputField> inputFields = new ArrayList<>(selectedService.getServiceLevel().getInputFields());
        ArrayList<InputField> surchargeFields = new ArrayList<>();

        for(Surcharge surcharge : selectedService.getServiceLevel().getOptionalSurcharges())
        {
            InputField field = new InputField();
            field.setInputType(InputField.InputType.Checkbox.getValue());
            field.setTitle(surcharge.getDescription());
            field.setId(surcharge.getId());
            field.setDescription(getPriceDescriptionForSurcharge(surcharge));
            surchargeFields.add(field);
        }

        RideExtraDetailsDialog dialog = RideExtraDetailsDialog.newInstance(mRide, selectedService.getServiceLevel(), selectedService.getServiceLevel().isRoundTripEnabled(), inputFields, surchargeFields);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, dialog).addToBackStack(null).commit();
    }

    private void showDurationDialog()
    {
        // Uses the full minute wording of mDuration, the value last shown in the short label.
        DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.estimated_pickup_time_title),
                String.format("%s %s %s", getString(com.lantara.android.shared.R.string.the_closest_driver_is), convertToMinsFull(mDuration), getString(com.lantara.android.shared.R.string.away)));
    }

    private void showQuoteDialog()
    {
        // Needs a quote and a selection. Prepayment changes the wording, and a return time on
        // mRide marks the quote as a round trip.
        if(mQuote == null || selectedService == null)
        {
            return;
        }

        boolean prePayRequired = false;
        if(selectedService.getServiceLevel() != null)
        {
            prePayRequired = selectedService.getServiceLevel().getPrePaySettings().getRequired();
        }

        boolean isRoundTrip = mRide.getReturnTime() != null;

        QuoteDialog.newInstance(mQuote, prePayRequired, isRoundTrip).show(getActivity().getSupportFragmentManager(), "quoteDialog");
    }

    /**
     * Resets the ride ends, labels, time, ride object and selection, but only while the fragment
     * is added. sPickup, sDropoff and mQuoteId keep their values.
     */
    private void clearInputFields()
    {
        if(isAdded())
        {
            mStartLoc = null;
            mEndLoc = null;
            if (tvDrawerPickup.length() > 0)
            {
                tvDrawerPickup.setText("");
            }
            if (mDropoffView.length() > 0)
            {
                mDropoffView.setText("");
            }
            // The label is rewritten only when it differs, so the now label stays as it is.
            if (!mDateTimeView.getText().toString().contentEquals(getString(com.lantara.android.shared.R.string.now)))
            {
                mDateTimeView.setText(getString(com.lantara.android.shared.R.string.now));
            }
            cTime = null;
            mRide = new TempRide();
            svRideDetails.setVisibility(View.GONE);
            mEstimateView.setText(getString(R.string.estimate));
            selectedService = null;
        }
    }

    /**
     * Dark left half with white text marks ETA as the active sort, and the right half returns to
     * its plain style.
     */
    private void setETASelected()
    {
        sortByETA.setBackgroundResource(R.drawable.btn_round_left_dark);
        sortByETA.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        sortByPrice.setBackgroundResource(R.drawable.btn_round_right);
        sortByPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.client_primary));
    }

    /**
     * Mirror of setETASelected: the darker right half marks price as the active sort.
     */
    private void setPriceSelected()
    {
        sortByETA.setBackgroundResource(R.drawable.btn_round_left);
        sortByETA.setTextColor(ContextCompat.getColor(getContext(), R.color.client_primary));
        sortByPrice.setBackgroundResource(R.drawable.btn_round_right_darker);
        sortByPrice.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    /**
     * Peek height is half the screen, unless that half is 300 dp or less; then it is the full
     * height. For example, 1920 px at density 3 gives 960 px, which is 320 dp, so the peek is 960.
     * 1000 px at density 2 gives 500 px, which is 250 dp, so the peek is 1000.
     */
    private int getPeekHeight()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int totalHeight = dm.heightPixels;
        int layoutHeight = totalHeight / 2;

        if((int)(layoutHeight / dm.density) <= 300)
        {
            return totalHeight;
        }

        return layoutHeight;
    }

    private void setMapPannable(boolean doPan)
    {
        // Both the touch wrapper and the map's scroll gestures are switched together. Before the
        // map exists this does nothing, which is why onMapReady checks the sheet state again.
        if(mMap != null)
        {
            mTouchWrapper.setEnabled(doPan);
            mMap.getUiSettings().setScrollGesturesEnabled(doPan);
        }
    }

    private String convertToMinsShort(int duration)
    {
        // Anything up to 120 shows as 1 minute; above that it is truncated to whole minutes. For
        // example, 121 gives 2 and 300 gives 5.
        int minutes = 1;
        if(duration > 120)
        {
            minutes = duration / 60;
        }

        return getResources().getQuantityString(com.lantara.android.shared.R.plurals.minutes_abbrv, minutes, minutes);
    }

    private String convertToMinsFull(int duration)
    {
        // Differs from convertToMinsShort at exactly 120, which gives 2 here. Below 120 it shows
        // 1.
        int minutes = 1;
        if(duration >= 120)
        {
            minutes = duration / 60;
        }
        return getResources().getQuantityString(com.lantara.android.shared.R.plurals.numMinutes, minutes, minutes);
    }

    /**
     * A negative interval hides the time controls. Zero allows now and shows the book-later
     * button. A positive interval requires a chosen time, so a now label becomes the choose-time
     * prompt and no book-later button is shown.
     */
    private void checkShouldAllowPrescheduledRide(ServiceLevel serviceLevel)
    {
        if(serviceLevel.getPrescheduleInterval() < 0)
        {
            showDateTimeView(false, false);
        }
        else
        {
            String text = mDateTimeView.getText().toString();
            if(serviceLevel.getPrescheduleInterval() == 0)
            {
                if(TextUtils.isEmpty(text) || text.contentEquals(getString(R.string.choose_pickup_time)))
                {
                    mDateTimeView.setText(getString(com.lantara.android.shared.R.string.now));
                }

                showDateTimeView(true, true);
            }
            else
            {
                if(TextUtils.isEmpty(text) || text.contentEquals(getString(com.lantara.android.shared.R.string.now)))
                {
                    mDateTimeView.setText(getString(R.string.choose_pickup_time));
                }

                showDateTimeView(true, false);
            }
        }
    }

    private void clearExtrasLayout()
    {
        // Views and fieldsList are cleared together, but only when the panel has children.
        if(extrasLayout.getChildCount() > 0)
        {
            extrasLayout.removeAllViews();
            fieldsList.clear();
        }
    }

    private void showDateTimeView(boolean show, boolean displayBookLater)
    {
        // The icon and the date field always share visibility; the book-later button is controlled
        // on its own.
        mDateTimeIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        mDateTimeView.setVisibility(show ? View.VISIBLE : View.GONE);
        mBookLaterView.setVisibility(displayBookLater ? View.VISIBLE : View.GONE);
    }

    /**
     * Inserts a null marker where a run of corporate services starts and where it ends, and passes
     * nulls to the adapter unchanged. For example, [A, C1, C2, B], with C1 and C2 corporate,
     * becomes [A, null, C1, C2, null, B]. Null or empty input gives an empty list.
     */
    private void prepServiceLevelList(List<ServiceLevel> list)
    {
        List<ServiceLevel> retList = new ArrayList<>();

        if(list != null && list.size() > 0)
        {
            boolean added = false;
            for(ServiceLevel service : list)
            {
                if(service.getLevelType() == ServiceLevel.LevelType.Corporate.getValue())
                {
                    if(!added)
                    {
                        added = true;
                        retList.add(null);
                    }
                }
                else if(added)
                {
                    added = false;
                    retList.add(null);
                }

                retList.add(service);
            }
        }

        mServiceLevelAdapter.updateData(retList);
    }

    private boolean isThirdPartyRefreshReady()
    {
        // Lyft refreshes need the feature on, a map with a centre, an API client and a passed
        // throttle.
        return getActivity() != null && FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) && mMap != null && mMapLoc != null && lyftPublicApi != null && isLastThirdPartyUpdateAvailable();
    }

    /**
     * Avoids hitting up the 3rd party SDKs too frequently. 5 seconds is the constraint
     *
     * @return true if the time since the last update was at least 5 seconds ago
     */
    private boolean isLastThirdPartyUpdateAvailable()
    {
        // Also false while a drivers request is still in flight, whatever the time since the last
        // update.
        return !isUpdatingNearbyThirdPartyDrivers && System.currentTimeMillis() - mLastThirdPartyUpdateTime >= 5000;
    }

    private boolean isClientService()
    {
        // Null selection counts as not client, which hides the extras section.
        return selectedService != null && selectedService.getProvider().contentEquals(DetailedService.PROVIDER_CLIENT);
    }

    private void updateNearestDriver()
    {
        // Uses the first entry in driverLocations, in list order, and asks for the route from the
        // map centre to it. Without backend drivers, third-party mode falls back to Lyft ETAs
        // alone.
        LatLng latLng = driverLocations != null && !driverLocations.isEmpty() ? LocationUtils.getLatLngFromList(driverLocations.get(0).getCurrentLoc()) : null;
        if (latLng != null)
        {
            getMapDirections(getDirectionsUrl(mMapLoc, latLng));
        }
        else if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity()))
        {
            getThirdPartyDriverEtas(0);
        }
    }

    /**
     * Requests Lyft cost estimates and then ETAs in sequence, keeping the services that appear in
     * both. Each outcome dismisses the progress dialog and shows the sheet. On any failure the
     * adapter keeps its previous data.
     */
    private void getServicesFromIntegrations()
    {
        final List<DetailedService> lyftServices = new ArrayList<>();
        final List<DetailedService> etaServices = new ArrayList<>();

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        getLyftCostEstimatesAtCurrentLocation(new LyftCostEstimateCallback()
        {
            @Override
            public void onCostEstimatesRetrieved(List<DetailedService> services)
            {
                lyftServices.addAll(services);

                getEtasAtCurrentLocation(new LyftEtasCallback()
                {
                    @Override
                    public void onEtasRetrieved(List<DetailedService> services)
                    {
                        etaServices.addAll(services);

                        List<DetailedService> finalServices = mergeServices(lyftServices, etaServices);

                        if(mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }

                        mDetailedServiceAdapter.updateData(finalServices);
                        showRideDetails();
                    }

                    @Override
                    public void onEtasFailed()
                    {
                        if(mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }
                        showRideDetails();
                    }
                });
            }

            @Override
            public void onCostEstimatesFailed()
            {
                if(mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                }

                showRideDetails();
            }
        });
    }

    /**
     * Keeps each cost service whose type matches an ETA entry and copies the ETA and its validity
     * onto it. Order follows the cost list. For example, cost [a, b] and ETA [b, c] give [b]. An
     * ETA list with a type twice adds the same object twice.
     */
    private List<DetailedService> mergeServices(List<DetailedService> lyftServices, List<DetailedService> etaServices)
    {
        List<DetailedService> finalServices = new ArrayList<>();

        for(DetailedService lyftService : lyftServices)
        {
            for(DetailedService service : etaServices)
            {
                if(lyftService.getType().contentEquals(service.getType()))
                {
                    lyftService.setEta(service.getEta());
                    lyftService.setValidEta(service.isValidEta());
                    finalServices.add(lyftService);
                }
            }
        }

        return finalServices;
    }

    /**
     * Package-level static helpers that give other classes in this package access to private
     * members and methods of a fragment instance.
     */
    static void requestEtas(RideSetupFragment fragment, LyftEtasCallback callback)
    {
        fragment.getEtasAtCurrentLocation(callback);
    }

    static List<DetailedService> mergeServiceLists(RideSetupFragment fragment, List<DetailedService> lyftServices, List<DetailedService> etaServices)
    {
        return fragment.mergeServices(lyftServices, etaServices);
    }

    static DetailedServiceAdapter getDetailedServiceAdapter(RideSetupFragment fragment)
    {
        return fragment.mDetailedServiceAdapter;
    }

    static List<DetailedService> getDetailedServices(RideSetupFragment fragment)
    {
        return fragment.mDetailedServices;
    }

    /**
     * The Handler binds to the calling thread's looper; the lifecycle callbacks that call this run
     * on the main thread. The Runnable runs once at once, then every second, calling calculateTime
     * each time.
     */
    private void startRefreshCountdown()
    {
        refreshStarted = true;
        mHandler = new Handler();
        mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                calculateTime();
                mHandler.postDelayed(this, 1000);
            }
        };

        mHandler.postDelayed(mRunnable, 0);
    }

    /**
     * Needs startRefreshCountdown to have run first, since mHandler and mRunnable are created
     * there.
     */
    private void stopRefreshCountdown()
    {
        refreshStarted = false;
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Skips ticks while markers are updating. Otherwise it fetches drivers when no refresh time is
     * stored or eight seconds have passed. For example, a last refresh at 10:00:00 makes
     * 10:00:07.5 wait (7500 ms) and 10:00:08 fetch.
     */
    private void calculateTime()
    {
        if(updatingNearbyDrivers)
        {
            return;
        }

        Date last = getLastRefreshTime();
        if(last != null)
        {
            Calendar now = Calendar.getInstance();
            long difference = now.getTime().getTime() - last.getTime();
            if(difference >= 8000)
            {
                getNearbyDrivers();
            }
        }
        else
        {
            getNearbyDrivers();
        }
    }

    /**
     * Inner class, so onPostExecute can reach the fragment's pickup views and flags. The lookup
     * runs off the main thread in doInBackground.
     */
    public class GetAddressTask extends AsyncTask<LatLng, Void, String>
    {
        public Context context;
        public boolean force;

        public GetAddressTask(Context c, boolean force)
        {
            context = c;
            this.force = force;
        }

        @Override
        public String doInBackground(LatLng... params)
        {
            Geocoder geocoder;
            List<Address> addresses = null;
            geocoder = new Geocoder(context, Locale.getDefault());
            ArrayList<String> addrStrings = new ArrayList<>();
            LatLng loc = params[0];
            try
            {
                // may throw an IOException
                addresses = geocoder.getFromLocation(loc.latitude, loc.longitude, 1);
            }
            catch(IOException ex)
            {
                Log.e("", "IO Exception in getFromLocation()");
                ex.printStackTrace();

                return "";
            }
            catch(IllegalArgumentException ex2)
            {
                Log.e("", "Illegal arguments " + Double.toString(loc.latitude) + " , " + Double.toString(loc.longitude) + " passed to address service");
                ex2.printStackTrace();

                return "";
            }

            if(addresses != null && addresses.size() > 0)
            {
                Address address = addresses.get(0);

                // The loop includes the max index. An address with no lines reports -1, so nothing
                // is added.
                for(int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                {
                    addrStrings.add(address.getAddressLine(i));
                }

                return TextUtils.join(System.getProperty("line.separator"), addrStrings);
            }

            return "";
        }

        /**
         * Clearing the text and then appending is how the address is set. Non-empty text turns the
         * icon on, and empty text shows the grey empty icon. Clearing gettingAddress and enabling
         * the button lets the pickup be confirmed or looked up again.
         */
        @Override
        public void onPostExecute(String address)
        {
            if(getActivity() == null)
            {
                return;
            }
            tvPickup.setText("");
            tvPickup.append(address);
            if(tvPickup.length() > 0)
            {
                mPickupLocationIcon.setImageResource(R.drawable.ic_radio_button_on_24dp);
                mPickupLocationIcon.setColorFilter(null);
            }
            else
            {
                mPickupLocationIcon.setImageResource(R.drawable.ic_radio_button_off_24dp);
                mPickupLocationIcon.setColorFilter(ContextCompat.getColor(getActivity(), com.lantara.android.shared.R.color.gray_500));
            }
            mPickupLocationProgress.setVisibility(View.GONE);
            mPickupLocationIcon.setVisibility(View.VISIBLE);
            gettingAddress = false;
            bSetPickup.setEnabled(true);
        }
    }

    /**
     * Sends the quote request and passes any response to updateQuote; errors go to ErrorHelper.
     * Both are dropped once the fragment has no activity.
     */
    private void doGetQuote(TempRide ride)
    {
        if(getActivity() == null)
        {
            return;
        }

        VolleyHelper helper = VolleyHelper.getInstance(getActivity());
        helper.addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildCreateQuoteRequest(SessionUtils.getAccessToken(getActivity()), ride, new Response.Listener<Quote>()
        {
            @Override
            public void onResponse(Quote quote)
            {
                if(getActivity() == null)
                {
                    return;
                }

                updateQuote(quote);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                if(getActivity() == null)
                {
                    return;
                }

                ErrorHelper.handleError(getActivity(), volleyError, null);
            }
        }));
    }
}

/*
 * Builds the JSON request bodies that the API layer sends, returning each one as a string. Every
 * method creates a fresh org.json JSONObject, fills it under the KEY_ constants and returns
 * toString(), so the methods share no state and can be called in any order. Each method catches
 * JSONException and prints it, then returns whatever fields were put before the failure. Nested
 * values come from BodyUtils (device info, coordinate arrays) or from Gson output that is reparsed
 * into JSONObject or JSONArray, so they nest as JSON structures rather than as quoted strings.
 */
package com.lantara.android.sdk.api;

import android.text.TextUtils;

import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.DeviceInfo;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.util.BodyUtils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 */
public class BodyHelper {

    /**
     * Keys are sent exactly as written, so each constant must match the server's field name
     * character for character.
     */
    public static final String KEY_FIRSTNAME = "firstName";
    public static final String KEY_LASTNAME = "lastName";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_PUSHTOKEN = "pushToken";
    public static final String KEY_FIREBASETOKEN = "firebaseToken";
    public static final String KEY_GROUP = "group";

    public static final String KEY_CAR = "car";
    public static final String KEY_CURRENTLOC = "currentLoc";
    public static final String KEY_BASELOC = "baseLoc";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_LABEL = "label";

    public static final String KEY_STARTTIME = "startTime";
    public static final String KEY_PASSENGERS = "passengers";
    public static final String KEY_FROM = "from";
    public static final String KEY_TO = "to";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_WAITINGTIME = "waitingTime";
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_RATING = "rating";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_COUPONCODE = "couponCode";
    public static final String KEY_CUSTOMERNOTES = "customerNotes";
    public static final String KEY_DESTLOC = "destLoc";
    public static final String KEY_STARTLOC = "startLoc";
    public static final String KEY_PAYMENTMETHOD = "paymentMethod";
    public static final String KEY_SERVICELEVEL = "serviceLevel";
    /**
     * These two keys, like the password and card keys further down, use snake_case while most
     * others use camelCase.
     */
    public static final String KEY_EXPIRATION_MONTH = "expiration_month";
    public static final String KEY_EXPIRATION_YEAR = "expiration_year";
    public static final String KEY_TYPE = "type";

    /**
     * The flight key contains a '#' and the airline key is capitalized; both appear this way in
     * the ride body and in returnData.
     */
    public static final String KEY_FLIGHTNUMBER = "Flight#";
    public static final String KEY_AIRLINE = "Airline";
    public static final String KEY_PICKUPTIME = "pickupTime";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_NAMES = "names";
    public static final String KEY_VALUES = "values";
    public static final String KEY_TRANSACTION = "transaction";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_COMMISSION_RATES = "commissionRates";

    /**
     * The change-password bodies put the new password under the same key, whether the current or
     * the temporary password is being replaced.
     */
    public static final String KEY_CURRENT_PASSWORD = "current_password";
    public static final String KEY_NEW_PASSWORD = "new_password";
    public static final String KEY_TEMP_PASSWORD = "temp_password";
    public static final String KEY_CONFIRM_NEW_PASSWORD = "confirm_new_password";
    public static final String KEY_TIP = "tip";
    public static final String KEY_RETURNTIME = "returnTime";
    public static final String KEY_CURRENTLOCBEARING = "currentLocBearing";
    public static final String KEY_CURRENTLOCSPEED = "currentLocSpeed";
    public static final String KEY_QUOTE = "quote";
    public static final String KEY_ENDLOC = "endLoc";
    public static final String KEY_ETACOUNT = "etaCount";
    public static final String KEY_EMAIL_RECEPT = "email_receipt";
    public static final String KEY_REFRESHTOKEN = "refreshToken";
    public static final String KEY_USER = "user";
    public static final String KEY_PRICING = "pricing";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_ACCESSTOKEN = "accessToken";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_SCHEDULEDTIME = "scheduledTime";

    public static final String KEY_RESOURCEOWNER = "resourceOwner";
    public static final String KEY_MAKE = "make";
    public static final String KEY_MODEL = "model";
    public static final String KEY_COLOR = "color";
    public static final String KEY_LICENSEPLATE = "licensePlate";
    public static final String KEY_PHOTO = "photo";
    public static final String KEY_YEAR = "year";
    public static final String KEY_LUXURY = "luxury";
    public static final String KEY_TAXI = "taxi";
    public static final String KEY_WAV = "wav";
    public static final String KEY_SEATS = "seats";
    /**
     * KEY_ACCESS_TOKEN ("access_token") and KEY_ACCESSTOKEN ("accessToken") are separate keys and
     * cannot be swapped for each other.
     */
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_REDIRECTURL = "redirectURL";
    public static final String KEY_CARD_NUMBER = "card_number";
    public static final String KEY_SECURITY_CODE = "security_code";
    public static final String KEY_ACCOUNTNUMBER = "accountNumber";
    public static final String KEY_LOCATIONS = "locations";
    public static final String KEY_PREFERREDDRIVERS = "preferredDrivers";
    public static final String KEY_REJECTEDDRIVERS = "rejectedDrivers";

    /**
     * The body holds only resourceOwner set to "driver"; the same literal ends
     * getCreateVehicleBody.
     */
    public String getUpdateVehiclePhotoBody() {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_RESOURCEOWNER, "driver");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Copies the vehicle fields one to one, so a null vehicle throws NullPointerException before
     * the try block can catch anything.
     */
    public String getCreateVehicleBody(Vehicle vehicle) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_COLOR, vehicle.getColor());
            mainObj.put(KEY_LICENSEPLATE, vehicle.getLicensePlate());
            mainObj.put(KEY_MAKE, vehicle.getMake());
            mainObj.put(KEY_MODEL, vehicle.getModel());
            // In org.json, put with a null value removes the key, so this body never carries a
            // photo field. The same rule drops any other field whose getter returns null.
            mainObj.put(KEY_PHOTO, null);
            mainObj.put(KEY_YEAR, vehicle.getYear());
            mainObj.put(KEY_TYPE, vehicle.getType());
            mainObj.put(KEY_LUXURY, vehicle.isLuxury());
            mainObj.put(KEY_TAXI, vehicle.isTaxi());
            mainObj.put(KEY_WAV, vehicle.isWav());
            mainObj.put(KEY_SEATS, vehicle.getSeats());
            mainObj.put(KEY_RESOURCEOWNER, "driver");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }


    /**
     * Differs from getLegacyEmailSignupBody only in sending the token under firebaseToken instead
     * of pushToken.
     */
    public String getEmailSignupBody(DeviceInfo deviceInfo, String email, String password, String firstName, String lastName, String phone, String firebaseToken) {
        JSONObject mainObj = new JSONObject();
        try {
            // The device object comes from BodyUtils and is nested as the value of "device"; the
            // same helper feeds every login and session body.
            mainObj.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            mainObj.put(KEY_EMAIL, email);
            mainObj.put(KEY_PASSWORD, password);
            mainObj.put(KEY_FIRSTNAME, firstName);
            mainObj.put(KEY_LASTNAME, lastName);
            mainObj.put(KEY_PHONE, phone);
            mainObj.put(KEY_FIREBASETOKEN, firebaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * A null email, password or token is left out of the body rather than sent as JSON null,
     * because put removes null keys.
     */
    public String getEmailLoginBody(DeviceInfo deviceInfo, String email, String password, String firebaseToken) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            mainObj.put(KEY_EMAIL, email);
            mainObj.put(KEY_PASSWORD, password);
            mainObj.put(KEY_FIREBASETOKEN, firebaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Same fields as getEmailSignupBody, but the token goes under pushToken.
     */
    public String getLegacyEmailSignupBody(DeviceInfo deviceInfo, String email, String password, String firstName, String lastName, String phone, String pushToken) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            mainObj.put(KEY_EMAIL, email);
            mainObj.put(KEY_PASSWORD, password);
            mainObj.put(KEY_FIRSTNAME, firstName);
            mainObj.put(KEY_LASTNAME, lastName);
            mainObj.put(KEY_PHONE, phone);
            mainObj.put(KEY_PUSHTOKEN, pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Login counterpart of the legacy signup body, also keyed by pushToken.
     */
    public String getLegacyEmailLoginBody(DeviceInfo deviceInfo, String email, String password, String pushToken) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            mainObj.put(KEY_EMAIL, email);
            mainObj.put(KEY_PASSWORD, password);
            mainObj.put(KEY_PUSHTOKEN, pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Options are optional. Their values are cast to String, so a value of another type throws
     * ClassCastException, which is not caught here.
     */
    public String getCreateSessionBody(DeviceInfo deviceInfo, String refreshToken, Map<String, Object> options) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            mainObj.put(KEY_REFRESHTOKEN, refreshToken);
            if(null != options){
                String firebaseToken = (String)options.get(KEY_FIREBASETOKEN);
                String groupId = (String)options.get(KEY_GROUP);
                // TextUtils.isEmpty skips both null and "". For example, options
                // {firebaseToken:"", group:"g1"} yield a body with device, refreshToken and group
                // only.
                if(!TextUtils.isEmpty(firebaseToken)){
                    mainObj.put(KEY_FIREBASETOKEN, firebaseToken);
                }
                if(!TextUtils.isEmpty(groupId)){
                    mainObj.put(KEY_GROUP, groupId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Only null is filtered here, so an empty token is still sent as "", unlike in
     * getCreateSessionBody.
     */
    public String getUpdateSessionBody(DeviceInfo deviceInfo, String firebaseToken) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            if(firebaseToken != null) {
                mainObj.put(KEY_FIREBASETOKEN, firebaseToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * The redirect URL is passed through unchanged; a null one is simply left out.
     */
    public String getForgotPasswordBody(String email, String redirectURL) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_EMAIL, email);
            mainObj.put(KEY_REDIRECTURL, redirectURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * The card is identified by a token and a label, and no card number is included.
     */
    public String getCreateCardBody(String token, String label) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_TOKEN, token);
            mainObj.put(KEY_LABEL, label);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Builds the ride-creation body. Required parts (from, passengers, service level, group, start
     * location, start time) are always put, and optional parts are added only when present.
     */
    public String getCreateRideBody(TempRide tempRide) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_FROM, tempRide.getFrom());
            if(tempRide.getTo() != null) {
                mainObj.put(KEY_TO, tempRide.getTo());
            }
            mainObj.put(KEY_PASSENGERS, tempRide.getPassengers());
            mainObj.put(KEY_SERVICELEVEL, tempRide.getServiceLevelId());
            mainObj.put(KEY_GROUP, tempRide.getGroupId());
            // Start location is read without checks, so it needs at least two elements; a shorter
            // or null list throws an unchecked exception that escapes the JSONException catch.
            mainObj.put(KEY_STARTLOC, BodyUtils.createLatLngArray(tempRide.getStartLoc().get(0), tempRide.getStartLoc().get(1)));
            // Destination is sent only when it has exactly two coordinates; any other size is
            // silently left out.
            if (tempRide.getDestLoc() != null && tempRide.getDestLoc().size() == 2) {
                mainObj.put(KEY_DESTLOC, BodyUtils.createLatLngArray(tempRide.getDestLoc().get(0), tempRide.getDestLoc().get(1)));
            }
            // The pattern gives minute precision in the device's default time zone with 24-hour
            // HH, so an evening 9:05 prints as 21:05. The same formatter is reused for returnTime.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            // Start time is formatted without a null check, unlike in buildQuoteBody.
            mainObj.put(KEY_STARTTIME, sdf.format(tempRide.getStartTime()));

            // Airline and flight number are sent together or not at all; one without the other
            // sends neither.
            if(tempRide.getAirline() != null && tempRide.getFlightNumber() != null) {
                mainObj.put(KEY_AIRLINE, tempRide.getAirline());
                mainObj.put(KEY_FLIGHTNUMBER, tempRide.getFlightNumber());
            }
            // Notes and coupon use isEmpty, so an empty string is omitted just as null is.
            if (!TextUtils.isEmpty(tempRide.getCustomerNotes()))
                mainObj.put(KEY_CUSTOMERNOTES, tempRide.getCustomerNotes());
            if (!TextUtils.isEmpty(tempRide.getCouponCode()))
                mainObj.put(KEY_COUPONCODE, tempRide.getCouponCode());

            if(tempRide.getReturnTime() != null) {
                mainObj.put(KEY_RETURNTIME, sdf.format(tempRide.getReturnTime()));
            }
            if (!TextUtils.isEmpty(tempRide.getQuoteId())) {
                mainObj.put(KEY_QUOTE, tempRide.getQuoteId());
            }

            // Names and values go into two parallel arrays under extras, {names:[...],
            // values:[...]}, so index i of each list describes the same extra.
            if(tempRide.getExtras() != null && tempRide.getExtras().getNames() != null && tempRide.getExtras().getValues() != null) {
                JSONArray namesArray = new JSONArray(tempRide.getExtras().getNames());
                JSONArray valuesArray = new JSONArray(tempRide.getExtras().getValues());
                JSONObject extras = new JSONObject();
                extras.put(KEY_NAMES, namesArray);
                extras.put(KEY_VALUES, valuesArray);
                mainObj.put(KEY_EXTRAS, extras);
            }

            // Only surcharge ids are sent. For example, surcharges with ids "a" and "b" become
            // transaction {optionalSurcharges:["a","b"]}, whereas buildQuoteBody sends whole
            // surcharge objects.
            if(tempRide.getTransaction() != null && tempRide.getTransaction().getOptionalSurcharges() != null) {
                List<String> surchargesIds = new ArrayList<>();
                for (Surcharge surcharge : tempRide.getTransaction().getOptionalSurcharges()) {
                    surchargesIds.add(surcharge.getId());
                }
                JSONObject transaction = new JSONObject();
                transaction.put("optionalSurcharges",new JSONArray(surchargesIds));
                mainObj.put(KEY_TRANSACTION, transaction);
            }
            // A return ride adds a nested returnData object holding passengers, flight details,
            // extras and surcharge ids. Its time travels separately as the top-level returnTime.
            Ride ride = tempRide.getReturnRide();
            if(ride != null){
                JSONObject returnTripData = new JSONObject();
                returnTripData.put(KEY_PASSENGERS,ride.getPassengers());
                // Same both-or-neither rule as for the outbound flight.
                if(ride.getAirline() != null && ride.getFlightNumber() != null) {
                    returnTripData.put(KEY_AIRLINE, ride.getAirline());
                    returnTripData.put(KEY_FLIGHTNUMBER, ride.getFlightNumber());
                }
                if(ride.getExtras() != null && ride.getExtras().getNames() != null
                        && ride.getExtras().getValues() != null) {
                    JSONArray namesArray = new JSONArray(ride.getExtras().getNames());
                    JSONArray valuesArray = new JSONArray(ride.getExtras().getValues());
                    JSONObject extras = new JSONObject();
                    extras.put(KEY_NAMES, namesArray);
                    extras.put(KEY_VALUES, valuesArray);
                    returnTripData.put(KEY_EXTRAS, extras);
                }
                // Same id-only surcharge list as the outbound trip, nested inside returnData
                // instead of at the top level.
                if(ride.getTransaction() != null && ride.getTransaction().getOptionalSurcharges() != null) {
                    List<String> surchargesIds = new ArrayList<>();
                    for (Surcharge surcharge : ride.getTransaction().getOptionalSurcharges()) {
                        surchargesIds.add(surcharge.getId());
                    }
                    JSONObject transaction = new JSONObject();
                    transaction.put("optionalSurcharges",new JSONArray(surchargesIds));
                    returnTripData.put(KEY_TRANSACTION, transaction);
                }
                mainObj.put("returnData", returnTripData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Rating is written as a number as given, with no range check here.
     */
    public String getRatingBody(int rating, String message) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_RATING, rating);
            mainObj.put(KEY_MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Report and message bodies are identical in shape: a single message field.
     */
    public String getReportBody(String message) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }


    /**
     * The location arrives as a ready-built JSONArray. Floats are widened to double, so a speed of
     * 1.1f is written as 1.100000023841858. A NaN or infinite bearing makes put throw, and the
     * speed is then left out too.
     */
    public String getUpdateLocationBody(JSONArray location, float bearing, float speed) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_CURRENTLOC, location);
            mainObj.put(KEY_CURRENTLOCBEARING, bearing);
            mainObj.put(KEY_CURRENTLOCSPEED, speed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }


    /**
     * endLoc needs at least two elements, and its first two are passed in order to
     * createLatLngArray. A NaN or infinite distance makes put throw JSONException, which drops
     * distance and every later field.
     */
    public String getEndRideBody(double distance, int waitingTime, double[] endLoc) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_DISTANCE, distance);
            mainObj.put(KEY_WAITINGTIME, waitingTime);
            mainObj.put(KEY_ENDLOC, BodyUtils.createLatLngArray(endLoc[0], endLoc[1]));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }


    /**
     * Same single-field shape as getReportBody, kept as a separate entry point.
     */
    public String getMessageBody(String message) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Sends only expiry and label, so the card number cannot change through this body.
     */
    public String getUpdateCardBody(Card card) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_EXPIRATION_MONTH, card.getExpirationMonth());
            mainObj.put(KEY_EXPIRATION_YEAR, card.getExpirationYear());
            mainObj.put(KEY_LABEL, card.getLabel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * paymentMethod is sent as the raw int and the receipt flag as a JSON boolean under
     * email_receipt.
     */
    public String getChargeRideBody(int paymentMethod, boolean isEmailReceipt) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_PAYMENTMETHOD, paymentMethod);
            mainObj.put(KEY_EMAIL_RECEPT, isEmailReceipt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * The company id goes under the generic group key, the same one used by the session and ride
     * bodies.
     */
    public String getSetDefaultCompanyBody(String companyId) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_GROUP, companyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * The tip goes under "tip" rather than KEY_AMOUNT, as a whole-number int.
     */
    public String getTipRideBody(int amount) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_TIP, amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Partial update: only non-null user fields are included, so an untouched field is absent
     * rather than cleared.
     */
    public String getUpdateUserBody(User user) {
        JSONObject mainObj = new JSONObject();
        try {
            if(user.getEmail() != null)
                mainObj.put(KEY_EMAIL, user.getEmail());
            if(user.getFirstName() != null)
                mainObj.put(KEY_FIRSTNAME, user.getFirstName());
            if(user.getLastName() != null)
                mainObj.put(KEY_LASTNAME, user.getLastName());
            if(user.getPhone() != null)
                mainObj.put(KEY_PHONE, user.getPhone());
            if(user.getFirebaseToken() != null)
                mainObj.put(KEY_FIREBASETOKEN, user.getFirebaseToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    public String getChangePasswordBody(String currentPwd, String newPwd) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_CURRENT_PASSWORD, currentPwd);
            mainObj.put(KEY_NEW_PASSWORD, newPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    public String getChangeTemporaryPasswordBody(String tempPwd, String newPwd, String confirmNewPwd) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_TEMP_PASSWORD, tempPwd);
            mainObj.put(KEY_NEW_PASSWORD, newPwd);
            mainObj.put(KEY_CONFIRM_NEW_PASSWORD, confirmNewPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    public String getJoinCorporateAccountBody(String accountNumber) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_ACCOUNTNUMBER, accountNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Each update field is optional and sent only when non-null, so the server receives just the
     * changed values.
     */
    public String getUpdateRideBody(Ride.RideUpdateParams rideUpdateParams) {
        JSONObject mainObj = new JSONObject();
        try {
            if(rideUpdateParams.passengers != null) {
                // passengers is unboxed after the null check, so a null Integer never reaches
                // intValue().
                mainObj.put(KEY_PASSENGERS, rideUpdateParams.passengers.intValue());
            }
            if(rideUpdateParams.scheduledTime != null){
                // This format differs from the ride bodies: it has seconds, milliseconds and a 'T'
                // separator, and Z writes an offset without a colon, such as +0100.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
                mainObj.put(KEY_SCHEDULEDTIME, sdf.format(rideUpdateParams.scheduledTime));
            }
            if(rideUpdateParams.pricing != null){
                // Gson serializes pricing to a string, which is reparsed so it nests as an object.
                // Gson omits null fields by default, so unset pricing fields are absent.
                mainObj.put(KEY_PRICING, new JSONObject(new Gson().toJson(rideUpdateParams.pricing)));
            }
            if(rideUpdateParams.transaction != null){
                mainObj.put(KEY_TRANSACTION, new JSONObject(new Gson().toJson(rideUpdateParams.transaction)));
            }
            if(rideUpdateParams.waitingTime != null){
                // waitingTime is put as it is typed in the params object, with no conversion.
                mainObj.put(KEY_WAITINGTIME, rideUpdateParams.waitingTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    public String getSurchargeBody(Surcharge surcharge) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_DESCRIPTION, surcharge.getDescription());
            mainObj.put(KEY_AMOUNT, surcharge.getAmount());
            // The commission rates must serialize to a JSON array. A null list serializes as
            // "null", which JSONArray rejects with a JSONException, leaving commissionRates out.
            mainObj.put(KEY_COMMISSION_RATES, new JSONArray(new Gson().toJson(surcharge.getCommissionRates())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Each metadata list is replaced only when non-null. An empty list is still sent as [], which
     * differs from leaving the key out.
     */
    public String getUpdateUserMetadataBody(UserMetadata.UserMetadataUpdateParams updateParams) {
        JSONObject mainObj = new JSONObject();
        try {
            if(updateParams.locations != null){
                mainObj.put(KEY_LOCATIONS,new JSONArray(new Gson().toJson(updateParams.locations)));
            }
            if(updateParams.preferredDrivers != null){
                mainObj.put(KEY_PREFERREDDRIVERS,new JSONArray(new Gson().toJson(updateParams.preferredDrivers)));
            }
            if(updateParams.rejectedDrivers != null){
                mainObj.put(KEY_REJECTEDDRIVERS,new JSONArray(new Gson().toJson(updateParams.rejectedDrivers)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * currentLoc is a String here, so it is sent as a JSON string, not as the coordinate array
     * used in getUpdateLocationBody.
     */
    public String getGoOnlineBody(String groupId, String carId, String currentLoc) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_GROUP, groupId);
            mainObj.put(KEY_CAR, carId);
            mainObj.put(KEY_CURRENTLOC, currentLoc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }

    /**
     * Builds the price-quote body from the same TempRide as getCreateRideBody, but every location
     * and the start time are optional, so a quote can be requested before the ride is fully
     * specified.
     */
    public String buildQuoteBody(TempRide tempRide, boolean etaCount) {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put(KEY_SERVICELEVEL, tempRide.getServiceLevelId());
            mainObj.put(KEY_GROUP, tempRide.getGroupId());
            mainObj.put(KEY_FROM, tempRide.getFrom());
            // Uses isEmpty, so an empty destination text is omitted, where getCreateRideBody only
            // omits null.
            if(!TextUtils.isEmpty(tempRide.getTo())) {
                mainObj.put(KEY_TO, tempRide.getTo());
            }
            // Both coordinate pairs are checked for exactly two elements, so partial locations are
            // skipped instead of throwing.
            if(tempRide.getStartLoc() != null && tempRide.getStartLoc().size() == 2){
                mainObj.put(KEY_STARTLOC, BodyUtils.createLatLngArray(tempRide.getStartLoc().get(0), tempRide.getStartLoc().get(1)));
            }
            if(tempRide.getDestLoc() != null && tempRide.getDestLoc().size() == 2){
                mainObj.put(KEY_DESTLOC, BodyUtils.createLatLngArray(tempRide.getDestLoc().get(0), tempRide.getDestLoc().get(1)));
            }
            if(!TextUtils.isEmpty(tempRide.getUserId())) {
                mainObj.put(KEY_USER, tempRide.getUserId());
            }
            mainObj.put(KEY_PASSENGERS, tempRide.getPassengers());
            if(tempRide.getStartTime() != null) {
                // Locale.ENGLISH keeps the digits ASCII, as in getCreateRideBody. The format is
                // minute precision in the default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                mainObj.put(KEY_STARTTIME, sdf.format(tempRide.getStartTime()));
            }
            if(!TextUtils.isEmpty(tempRide.getCouponCode())) {
                mainObj.put(KEY_COUPONCODE, tempRide.getCouponCode());
            }
            // When etaCount is true it is sent as the string "1"; when false the key is omitted
            // entirely rather than sent as false or "0".
            if(etaCount){
                mainObj.put(KEY_ETACOUNT, String.valueOf(1));
            }
            // One Gson instance is reused for every surcharge in the loop.
            Gson gson = new Gson();
            if(tempRide.getTransaction() != null && tempRide.getTransaction().getOptionalSurcharges() != null) {
                List<JSONObject> surchargesObjects = new ArrayList<>();
                for (Surcharge surcharge : tempRide.getTransaction().getOptionalSurcharges()) {
                    JSONObject surchargeObj = new JSONObject(gson.toJson(surcharge));
                    // Each surcharge is sent as its full Gson form with enabled forced to true,
                    // which overwrites any enabled value that the serialized object already
                    // carried.
                    surchargeObj.put("enabled", true);
                    surchargesObjects.add(surchargeObj);
                }
                JSONObject transaction = new JSONObject();
                transaction.put("optionalSurcharges",new JSONArray(surchargesObjects));
                mainObj.put(KEY_TRANSACTION, transaction);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj.toString();
    }
}

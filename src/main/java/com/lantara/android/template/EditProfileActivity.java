/*
 * Lets the signed-in user edit their name, email, phone number and profile photo, starting from
 * the locally cached user. Text fields stay unfocusable until touched, and the save button sends
 * one update request only when something valid has changed and the phone number is valid. A photo
 * comes from the camera or the gallery through the REQUEST codes and request codes 2000 and 2001.
 * It lands in the temp file mFile, is compressed and shown as a thumbnail, then uploaded. After
 * the upload the user is fetched again. Every network call first passes
 * SessionUtils.validateSession, and each reply is ignored once the activity is finishing.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.ImageUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.shared.widget.LantaraCountryButton;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.IOException;

/**
 * Edit profile
 */
public class EditProfileActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, LantaraCountryButton.Callback  {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * resume the camera flow.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 0;

    //view elements
    private CircleImageView mProfileView;
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mEmailView;
    /**
     * Composite view whose mEditText holds the number and whose mCountryButton holds the chosen
     * region.
     */
    private LantaraPhoneNumberView mPhoneView;
    // The formatter for the chosen country; a new country replaces it.
    private PhoneNumberFormattingTextWatcher mPhoneFormatter;

    /**
     * Shared by the save, upload and refresh flows; doRefreshUser dismisses the dialog that
     * doUploadProfilePhoto showed.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set by onClick when any accepted field differs from the cached user, and decides whether a
     * save request is sent.
     */
    private boolean profileChanged = false;

    private User mUser;
    /**
     * Temp image file from the camera or gallery; it is read by the upload and deleted by
     * cleanUpTempFile.
     */
    private File mFile;
    /**
     * Content URI of the image: a FileProvider URI for the camera, or the picked URI for the
     * gallery.
     */
    private Uri mUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        mProfileView = findViewById(R.id.iv_edit_profile_photo);
        mFirstNameView = findViewById(R.id.et_edit_profile_first_name_value);
        // The fields start unfocusable so none takes focus when the screen opens; onTouch enables
        // focus on the first touch.
        mFirstNameView.setFocusable(false);
        mFirstNameView.setOnTouchListener(this);
        mLastNameView = findViewById(R.id.et_edit_profile_last_name_value);
        mLastNameView.setFocusable(false);
        mLastNameView.setOnTouchListener(this);
        mEmailView = findViewById(R.id.et_edit_profile_email_value);
        mEmailView.setFocusable(false);
        mEmailView.setOnTouchListener(this);
        mPhoneView = findViewById(R.id.dr_edit_profile_phone_number_view);
        mPhoneView.setFocusable(false);
        mPhoneView.setOnTouchListener(this);
        final Button b =  findViewById(R.id.b_edit_profile_save);
        b.setOnClickListener(this);
        final FrameLayout fl = findViewById(R.id.fl_edit_profile_photo_container);
        fl.setOnClickListener(this);
        setToolbarBack();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The cached user is loaded here, after onCreate has bound every view that updateUI writes
        // to.
        mUser = UserUtils.getUser(this);
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(VolleyHelper.getInstance(this).getRequestQueue() != null) {
            // Cancels queued requests whose tag is this activity.
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }

    /**
     * Copies the user into the views, writing a text field only when its content differs and the
     * value is non-null, so equal text is left as is.
     */
    private void updateUI(){
        // With no photo URL, the image view keeps what the layout gives it; a failed load falls
        // back to the default profile drawable.
        if(!TextUtils.isEmpty(mUser.getPhoto())) {
            Glide.with(this)
                    .load(mUser.getPhoto())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_profile_big)
                            .error(R.drawable.ic_profile_big))
                    .into(mProfileView);
        }
        String firstName = mUser.getFirstName();
        if((firstName != null) && !mFirstNameView.getText().toString().contentEquals(firstName)) {
            mFirstNameView.setText(firstName);
        }
        String lastName = mUser.getLastName();
        if((lastName != null) && !mLastNameView.getText().toString().contentEquals(lastName)) {
            mLastNameView.setText(lastName);
        }
        String email = mUser.getEmail();
        if((email != null) && !mEmailView.getText().toString().contentEquals(email)) {
            mEmailView.setText(email);
        }
        final String phone = mUser.getPhoneFormatted();
        if(!TextUtils.isEmpty(phone)) {
            // Only a non-empty formatted number replaces the field's text.
            mPhoneView.mEditText.setText(phone);
        }
        String countryCode = mUser.getPhoneCountryCode();
        // The stored country code sets the region used by the country button, and getISO later
        // reads that region back for parsing.
        mPhoneView.mCountryButton.setLocale(countryCode);
    }

    @Override
    public void onClick(View v){
        final int id = v.getId();
        if(id == R.id.fl_edit_profile_photo_container){
            showPhotoOptions();
        }else if(id == R.id.b_edit_profile_save){
            // user and mUser are the same object, so each setter below changes the cached user
            // directly before any request is sent.
            final User user = mUser;
            String firstName = "";
            if(mFirstNameView.length() > 0){
                firstName = mFirstNameView.getText().toString();
            }
            String lastName = "";
            if(mLastNameView.length() > 0){
                lastName = mLastNameView.getText().toString();
            }
            String email = "";
            if(mEmailView.length() > 0){
                email = mEmailView.getText().toString();
            }
            Phonenumber.PhoneNumber phoneValidationNumber = null;
            String phoneFormatted = "";
            // The number is parsed against the country button's ISO region; an empty field leaves
            // phoneValidationNumber null, which fails the check below.
            if(mPhoneView.getPhone().length() > 0){
                phoneValidationNumber = AccountUtils.createPhoneNumber(mPhoneView.getPhone(), mPhoneView.mCountryButton.getISO());
                phoneFormatted = AccountUtils.formatPhoneNumber(phoneValidationNumber);
            }
            // A name is applied only when it is longer than two characters, so "Al" is silently
            // kept as before while "Ann" is taken.
            if(firstName.length() > 2) {
                if(!firstName.equals(mUser.getFirstName())) {
                    user.setFirstName(firstName);
                    profileChanged = true;
                }
            }
            if(lastName.length() > 2) {
                if(!lastName.equals(mUser.getLastName())) {
                    user.setLastName(lastName);
                    profileChanged = true;
                }
            }
            // An invalid email is ignored rather than reported, and the other fields still save.
            if(AccountUtils.isEmailValid(email)) {
                if(!email.equals(mUser.getEmail())) {
                    user.setEmail(email);
                    profileChanged = true;
                }
            }

            // A valid phone number gates the whole save: with an invalid or empty number the toast
            // is shown and no name or email change is sent.
            if(phoneValidationNumber != null && AccountUtils.isPhoneValid(phoneValidationNumber)){
                // The formatted number is compared with getPhone, not getPhoneFormatted, to decide
                // whether it changed.
                if(!phoneFormatted.equals(mUser.getPhone())){
                    user.setPhone(phoneFormatted);
                    profileChanged = true;
                }
                if(profileChanged){
                    doEditProfile(user);
                }else{
                    Toast.makeText(this, getString(R.string.no_changes_made), Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(this, getString(R.string.invalid_phone_number), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPhoneNumberRetrieved(String phoneNumber) {
    }

    @Override
    public void onCountrySelected(String iso) {
        // The old formatter is removed first so only one formatting watcher acts on the field at a
        // time.
        mPhoneView.mEditText.removeTextChangedListener(mPhoneFormatter);
        mPhoneFormatter = new PhoneNumberFormattingTextWatcher(iso);
        mPhoneView.mEditText.addTextChangedListener(mPhoneFormatter);
        // libphonenumber returns null for an unknown region, and then the hint is left unchanged.
        Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().getExampleNumber(iso);
        if(phoneNumber != null && phoneNumber.hasNationalNumber() && !TextUtils.isEmpty(iso)){
            final String phoneNumString = PhoneNumberUtil.getInstance().formatInOriginalFormat(phoneNumber, iso);
            mPhoneView.mEditText.setHint(phoneNumString);
        }
        // re-set the current text so it is formatted for the new country
        if(!TextUtils.isEmpty(mPhoneView.mEditText.getText().toString())){
            // Setting the same text runs it through the new watcher, so digits entered for one
            // country are reformatted for the new one.
            mPhoneView.mEditText.setText(mPhoneView.mEditText.getText().toString());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if(id == R.id.et_edit_profile_first_name_value) {
            // Making the touched field focusable in touch mode lets this same touch give it focus
            // and open the keyboard.
            mFirstNameView.setFocusableInTouchMode(true);
        }else if(id == R.id.et_edit_profile_last_name_value) {
            mLastNameView.setFocusableInTouchMode(true);
        }else if(id == R.id.et_edit_profile_email_value) {
            mEmailView.setFocusableInTouchMode(true);
        }else if(id == R.id.dr_edit_profile_phone_number_view) {
            mPhoneView.setFocusableInTouchMode(true);
        }
        // Returning false leaves the event to the view's own handling, which is what places the
        // cursor.
        return false;
    }

    private void doEditProfile(final User user){
        // The dialog is shown before session validation and handed to it, and the response or
        // error listener dismisses it.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if(isFinishing()){
                    return;
                }
                Response.Listener<User> responseListener = new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        if(isFinishing()){
                            return;
                        }
                        mProgressDialog.dismiss();
                        // The server's copy of the user replaces the cached one before the screen
                        // closes.
                        UserUtils.setUser(EditProfileActivity.this, user);
                        Toast.makeText(EditProfileActivity.this, getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(isFinishing()){
                            return;
                        }
                        mProgressDialog.dismiss();
                        ErrorHelper.handleError(EditProfileActivity.this, error, null);
                    }
                };
                VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(RequestHelper.getInstance(EditProfileActivity.this)
                        .BuildUpdateUserRequest(SessionUtils.getAccessToken(EditProfileActivity.this), user, responseListener, errorListener)
                        .setTag(this));
            }
        });
    }

    /**
     * Fetches the private profile after a photo upload so the cached user picks up the new photo;
     * it relies on mProgressDialog still showing from doUploadProfilePhoto.
     */
    private void doRefreshUser(){
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if(isFinishing()){
                    return;
                }
                Response.Listener<User> responseListener = new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        if(isFinishing()){
                            return;
                        }
                        mProgressDialog.dismiss();
                        // Only the cache is updated; the views keep the local thumbnail set in
                        // onActivityResult.
                        UserUtils.setUser(EditProfileActivity.this, user);
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(isFinishing()){
                            return;
                        }
                        mProgressDialog.dismiss();
                        ErrorHelper.handleError(EditProfileActivity.this, error);
                    }
                };
                VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(RequestHelper.getInstance(EditProfileActivity.this)
                        .BuildGetUserPrivateProfileRequest(SessionUtils.getAccessToken(EditProfileActivity.this), responseListener, errorListener)
                        .setTag(this));
            }
        });
    }

    private void showPhotoOptions(){
        // The item index picks the source: 0 opens the camera flow and 1 opens the gallery.
        String[] options = getResources().getStringArray(R.array.photo_options);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.select_photo_method))
                .setItems(options, mPhotoOptionsDialogCallback)
                .show();
    }

    /**
     * Both branches end in onActivityResult, with request code 2000 for the camera and 2001 for
     * the gallery.
     */
    private DialogInterface.OnClickListener mPhotoOptionsDialogCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == 0) {
                checkCameraPermission();
            } else if (i == 1) {
                // select from gallery
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickPhoto.setType("image/*");
                // The chooser lets the user pick which app supplies the image, and the result
                // arrives under code 2001.
                startActivityForResult(Intent.createChooser(pickPhoto, getString(R.string.select_picture)), 2001);
            }
        }
    };

    private void checkCameraPermission() {
        // With the permission granted the camera opens at once; otherwise the request is made,
        // after an explanation dialog when Android asks for a rationale, and the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this).setTitle(getString(R.string.camera_requested))
                        .setMessage(getString(R.string.dr_permission_camera_rational))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(EditProfileActivity.this, new String[]{Manifest.permission.CAMERA},
                                        REQUEST_PERMISSION_CAMERA);
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA);
            }
        } else {
            captureImage();
        }
    }

    /**
     * Asks a camera app to write the full-size photo into mFile through a FileProvider URI; the
     * result comes back under code 2000.
     */
    private void captureImage(){
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            try {
                mFile = ImageUtils.createImageFile(this);
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // start from a clean state: remove an existing file, or create its folder (when there
            // is a file at all)
            if (mFile != null && mFile.exists()) {
                mFile.delete();
            } else if (mFile != null) {
                mFile.getParentFile().mkdirs();
            }

            if (mFile != null) {
                // The authority is the package name plus ".fileprovider", which must match a
                // provider declared for this app or getUriForFile fails.
                mUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                // With no mFile, no camera is started and nothing is shown.
                startActivityForResult(takePictureIntent, 2000);
            }
        } catch (final ActivityNotFoundException e) {
            // Thrown by startActivityForResult when no app can handle the capture intent.
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }

    private void doUploadProfilePhoto(){
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();
        // The upload name is built from the user id, so user 42 gets "profileimage-42.jpg".
        final String photoId = "profileimage-" + mUser.getId() + ".jpg";
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if(isFinishing()){
                    return;
                }
                Response.Listener responseListener = new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        if(isFinishing()){
                            return;
                        }
                        Toast.makeText(EditProfileActivity.this, getString(R.string.photo_added), Toast.LENGTH_SHORT).show();
                        // The temp file is deleted only after a successful upload; on error it
                        // stays until cleanUpTempFile runs later.
                        cleanUpTempFile();
                        // The progress dialog is not dismissed here; doRefreshUser dismisses it
                        // when the refreshed user arrives.
                        doRefreshUser();
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(isFinishing()){
                            return;
                        }
                        mProgressDialog.dismiss();
                        ErrorHelper.handleError(EditProfileActivity.this, error, null);
                        // The thumbnail shown before the upload is replaced by the default
                        // drawable, since the photo was not saved.
                        mProfileView.setImageResource(R.drawable.ic_profile_big);
                    }
                };
                VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(RequestHelper.getInstance(EditProfileActivity.this)
                        .BuildUpdateUserPhotoRequest(SessionUtils.getAccessToken(EditProfileActivity.this), photoId, mFile, responseListener, errorListener)
                        .setTag(this));
            }
        });
    }

    private void cleanUpTempFile(){
        if(mFile != null){
            mFile.delete();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Discards any temp image left by a failed or abandoned upload when leaving the screen.
        cleanUpTempFile();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // Permission results may come back empty when the request is interrupted, hence the
            // length check before reading index 0.
            if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                captureImage();
            } else {
                Toast.makeText(this, getString(R.string.dr_permission_camera_profile_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled camera or gallery results, and failed ones, return here and leave the current
        // photo unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 2000:
                // For the camera, mFile and mUri were already set in captureImage, and the camera
                // app has written the photo into mFile.
                break;
            case 2001:
                if (data != null) {
                    mUri = data.getData();
                    // A gallery pick is copied into a local file so that compression and upload
                    // can work on a file.
                    mFile = ImageUtils.writeUriToFile(this, mUri);
                }
                break;
            default:
                // Other request codes return before the photo handling below.
                return;
        }
        if(mUri != null && mFile != null) {
            // The compressed file replaces mFile, so the upload and cleanupTempFile both act on
            // the compressed copy.
            mFile = ImageUtils.compressImageFile(mFile);
            // decode a thumbnail from the file
            Bitmap bmp = ImageUtils.getThumbnailFromFile(mFile);
            // show the thumbnail
            mProfileView.setImageBitmap(bmp);

            // upload the new photo
            new Handler().post(new Runnable() {
                // Posting defers the upload until onActivityResult has returned, so the thumbnail
                // is set before the progress dialog appears.
                public void run() {
                    doUploadProfilePhoto();
                }
            });
        }
    }

}

/*
 * Lets a signed-in user photograph an identity card and upload it for account verification.
 * Verification data comes either as JSON in the "verification_data" intent extra or from the
 * "my_verification" endpoint. applyVerificationData then closes the screen if the card is already
 * verified, and it is the only place the take-photo button gets its listener. Taking a photo goes
 * through the permission check, then launchCamera, then the camera app writing into a MediaStore
 * entry, then onActivityResult decoding that entry into photo and enabling send. Sending
 * compresses photo, posts it with the session credentials in a multipart form, and closes the
 * screen on success.
 */
package com.w38s;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.paketkuotadata.apk.R;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.AppPreferences;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class KtpVerificationActivity extends AppCompatActivity {

   /**
    * Set to this activity in onCreate before any request starts; every dialog and toast in the
    * class is built from it.
    */
   Context context;

    AppPreferences session;

    ApiClient apiClient;

    /**
     * Holds the "results" object of the verification response; applyVerificationData needs it to
     * contain "required" and "verifications" with a "ktp" object holding a boolean "verified".
     */
    JSONObject verificationData;

    MaterialButton sendButton;

    /**
     * Decoded capture; it stays null until a capture is read successfully, and the send button
     * refuses to upload while it is null.
     */
    Bitmap photo;

    ImageView photoView;

    /**
     * MediaStore entry the camera app writes into; created in launchCamera, read in
     * onActivityResult, deleted when no capture happens, and carried across recreation through the
     * saved state.
     */
    Uri photoUri;

    /**
     * Used only for the permission request; camera results use the literal 1 that onActivityResult
     * checks.
     */
    int requestCode = 1;

    /**
     * Both must be granted before the camera starts; onRequestPermissionsResult reads the grants
     * by position in this order.
     */
    String[] permissions = new String[]{
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns false at the first permission that is not granted; a null context, a null array or
     * an empty array counts as granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context == null || permissions == null) {
            return true;
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private void launchCamera() {
        // The inserted empty image row gives the camera app a content URI, passed as EXTRA_OUTPUT,
        // to write the full picture into.
        final ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.TITLE, getString(R.string.take_photo));
        cv.put(MediaStore.Images.Media.DESCRIPTION, "Ambil foto KTP untuk memverifikasi akun");

        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // With no camera app to handle the intent nothing starts and no feedback is shown; the
        // empty entry is removed again.
        if (takePicture.resolveActivity(getPackageManager()) != null) {
            // Request code 1 must match the check in onActivityResult, which then reads photoUri.
            startActivityForResult(takePicture, 1);
        } else if (photoUri != null) {
            getContentResolver().delete(photoUri, null, null);
        }
    }

    /**
     * The non-cancelable loading dialog blocks the screen until the callback dismisses it on
     * either the success or the error path.
     */
    private void loadVerification() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);

        final LoadingDialog dialog = builder.build();
        dialog.show();

        apiClient.request(session.buildApiUrl("my_verification"), session.getAuthParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    // A false "success" shows the server's "message"; a malformed body, or a
                    // JSONException thrown by applyVerificationData, lands in the catch and shows
                    // the exception message.
                    if (json.getBoolean("success")) {
                        verificationData = json.getJSONObject("results");
                        applyVerificationData();
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, json.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                dialog.dismiss();
                ErrorDialogHelper.showErrorDialog(context, message, false);
            }
        });
    }

    /**
     * The take button gets its listener only here, so tapping it before verification data has been
     * applied does nothing.
     */
    private void applyVerificationData() throws JSONException {
        // throws when the "required" section is missing
        verificationData.getJSONObject("required");
        JSONObject ktp = verificationData.getJSONObject("verifications")
            .getJSONObject("ktp");

        // A verified card shows a warning toast and leaves through onBackPressed.
        if (ktp.getBoolean("verified")) {
            StyledToast.makeToast(context, getString(R.string.your_ktp_is_verified), Toast.LENGTH_SHORT, StyledToast.TYPE_WARNING).show();
            onBackPressed();
        }

        findViewById(R.id.take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both permissions granted the camera starts at once; otherwise the system
                // asks, and onRequestPermissionsResult starts the camera once both are granted.
                if (hasPermissions(context, permissions)) {
                    launchCamera();
                } else {
                    ActivityCompat.requestPermissions(KtpVerificationActivity.this, permissions, requestCode);
                }
            }
        });
    }

    /**
     * This request is built directly with OkHttp instead of ApiClient, so auth_username and
     * auth_token from the session are added as form fields beside the image part "ktp.jpg"; JPEG
     * quality 50 reduces the upload size.
     */
    private void uploadPhoto() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);

        final LoadingDialog dialog = builder.build();
        dialog.show();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] data = stream.toByteArray();

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("image", "ktp.jpg", RequestBody.create(MediaType.parse("image/jpeg"), data));
        multipartBuilder.addFormDataPart("auth_username", session.getUsername());
        multipartBuilder.addFormDataPart("auth_token", session.getToken());
        MultipartBody multipartBody = multipartBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(session.buildApiUrl("verification/send/ktp"));
        requestBuilder.post(multipartBody);

        Request request = requestBuilder.build();

        OkHttpClient client = new OkHttpClient();
        // enqueue calls back on a background thread, so both callbacks switch to the UI thread
        // before touching the dialog or showing anything.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) {
                KtpVerificationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();

                        ResponseBody body = response.body();

                        try {
                            JSONObject json = new JSONObject(body.string());
                            // Success shows the server message as a toast and closes the screen; a
                            // false flag, an unreadable body or invalid JSON shows an error dialog
                            // and keeps photo for another attempt.
                            if (json.getBoolean("success")) {
                                StyledToast.makeToast(context, json.getString("message"), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                                onBackPressed();
                            } else {
                                ErrorDialogHelper.showErrorDialog(context, json.getString("message"), false);
                            }
                        } catch (JSONException | IOException e) {
                            ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, final IOException error) {
                KtpVerificationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();

                        ErrorDialogHelper.showErrorDialog(context, error.getMessage(), false);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled capture, leaves photo and the send button
        // unchanged and removes the empty entry.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // getBitmap reads the picture the camera wrote to photoUri; if it throws, the
                // error is shown and photo keeps its previous value.
                photo = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                photoView.setImageBitmap(photo);
                sendButton.setEnabled(true);
            } catch (Exception e) {
                ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
            }
        } else if (requestCode == 1 && photoUri != null) {
            getContentResolver().delete(photoUri, null, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this instance, so the entry it writes to is kept for
        // onActivityResult.
        outState.putParcelable("photo_uri", photoUri);
    }

    @Override
    public void onBackPressed() {
        // The toolbar arrow, a verified card, a successful upload and unreadable intent data all
        // leave through here, so the slide-right exit animation plays.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktp_verification_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KtpVerificationActivity.this.onBackPressed();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Slide-left entry animation, the counterpart of the exit transition in onBackPressed.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        context = this;
        session = AppPreferences.getInstance(context);
        apiClient = new ApiClient(this);
        // Restores the entry saved in onSaveInstanceState so a camera result arriving after
        // recreation still finds its picture.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }

        String verificationDataJson = getIntent().getStringExtra("verification_data");
        // Without the extra the data is fetched from the server; with it, a parse failure shows a
        // long error toast and closes the screen.
        if (verificationDataJson == null) {
            loadVerification();
        } else {
            try {
                verificationData = new JSONObject(verificationDataJson);
                applyVerificationData();
            } catch (JSONException e) {
                StyledToast.makeToast(context, e.getMessage(), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                onBackPressed();
            }
        }

        // photoView and sendButton are first used by onActivityResult and by the send click, both
        // of which run only after onCreate returns.
        photoView = findViewById(R.id.imageView);
        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (photo == null) {
                    StyledToast.makeToast(context, "Silakan ambil foto terlebih dahulu", Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                } else {
                    uploadPhoto();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Needs at least two results, read in the order of the permissions array; any denial does
        // nothing, and the user must tap take again.
        if (requestCode == this.requestCode && grantResults.length >= 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                this.launchCamera();
            }
        }
    }
}

/*
 * Edits the user's profile, starting from an Account passed in as the "account" extra. onCreate
 * splits the stored single-line address into street, city, province, postal code and country
 * fields. It fills the province and city dropdowns from the session's regions. A debounced country
 * watcher and a province watcher keep the suggestions consistent, and they share
 * selectedProvinceIndex. The save menu item runs saveProfile, which validates every field, joins
 * the address back into one string, posts it to update-profile, and on success returns to
 * AccountActivity.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.paketkuotadata.apk.R;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.Account;
import com.app.model.AppPreferences;
import com.app.model.City;
import com.app.model.Province;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {
    TextInputEditText nameInput, phoneInput, emailInput, postalCodeInput, addressInput;
    AutoCompleteTextView genderInput, provinceInput, cityInput, countryInput;
    private String[] genders;
    AppPreferences session;
    Account account;
    /**
     * provinces and provinceNames are in the same order, so selectedProvinceIndex addresses both.
     */
    ArrayList<Province> provinces;
    ArrayList<String> provinceNames;
    /**
     * -1 means the typed province is not in the list, and updateCityAdapter then leaves the city
     * with no suggestions.
     */
    int selectedProvinceIndex = -1;
    Context context;
    /**
     * A new timer is created on each country edit, and the next text change cancels it.
     */
    Timer debounceTimer;

    /**
     * Every field is checked and the failures are counted, so all the errors show at once; the
     * request is sent only when the count stays 0.
     */
    private void saveProfile() {
        int error = 0;
        String fullName = Objects.requireNonNull(nameInput.getText()).toString();
        if (fullName.length() < 3 || fullName.length() > 32) {
            error++;
            // The error is set on the TextInputLayout two parents above the input; the focus
            // listener in onCreate clears it through the same path.
            TextInputLayout layout = (TextInputLayout) (nameInput.getParent().getParent());
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.error_full_name_length));
        }
        String gender = genderInput.getText().toString();
        // The gender must match one of the two localized labels exactly.
        if (!Arrays.asList(genders).contains(gender)) {
            error++;
            TextInputLayout layout = (TextInputLayout) (genderInput.getParent().getParent());
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.error_gender));
        }
        String country = countryInput.getText().toString().trim();
        if (country.length() < 3 || country.length() > 32) {
            error++;
            TextInputLayout layout = (TextInputLayout) (countryInput.getParent().getParent());
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.error_country_length));
        }
        // Commas are replaced so the joined address splits back into exactly three comma-separated
        // parts when loaded.
        String province = provinceInput.getText().toString().trim().replace(",", " ");
        if (province.length() < 3 || province.length() > 32) {
            error++;
            TextInputLayout layout = (TextInputLayout) (provinceInput.getParent().getParent());
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.error_province_length));
        }
        String city = cityInput.getText().toString().trim().replace(",", " ");
        if (city.length() < 3 || city.length() > 32) {
            error++;
            TextInputLayout layout = (TextInputLayout) (cityInput.getParent().getParent());
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.error_city_length));
        }
        String postalCode = Objects.requireNonNull(postalCodeInput.getText()).toString().trim().replace(",", " ");
        // Exactly 5 characters after trimming. onCreate relies on this when it cuts the postal
        // code off the end of the province part.
        if (postalCode.length() != 5) {
            error++;
            TextInputLayout layout = (TextInputLayout) (postalCodeInput.getParent().getParent());
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.error_postal_code_length));
        }
        String address = Objects.requireNonNull(addressInput.getText()).toString().trim().replace(",", " ");
        if (address.length() < 3 || address.length() > 32) {
            error++;
            TextInputLayout layout = (TextInputLayout) (addressInput.getParent().getParent());
            layout.setErrorEnabled(true);
            layout.setError(getString(R.string.error_address_length));
        }
        if (error == 0) {
            Map<String, String> body = session.getAuthParams();
            body.put("nama", fullName);
            // The male label maps to "male", and anything else maps to "female"; validation lets
            // only the two labels through.
            body.put("jenis_kelamin", gender.equals(getString(R.string.male)) ? "male" : "female");
            // Stored as "street, city, province postal - country"
            body.put("alamat", (address + ", " + city + ", " + province.replace("-", " ") + " " + postalCode + " - " + country.replace("-", " ")).trim());
            // The phone number is not editable here and is sent unchanged from the account.
            body.put("nomor_hp", account.getPhone());

            LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(getString(R.string.loading));
            builder.setCancelable(false);
            LoadingDialog dialog = builder.build();
            dialog.show();

            ApiClient apiClient = new ApiClient(this);
            apiClient.request(session.buildApiUrl("update-profile"), body,
                    new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            dialog.dismiss();
                            try {
                                JSONObject obj = new JSONObject(response);
                                if (obj.getBoolean("success")) {
                                    StyledToast.makeToast(context, getString(R.string.edit_profile_success), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                                    Intent intent = new Intent(EditProfileActivity.this.context, AccountActivity.class);
                                    // CLEAR_TOP removes the activities above an existing
                                    // AccountActivity, so the profile screen leaves the back
                                    // stack.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    EditProfileActivity.this.startActivity(intent);
                                    finish();
                                } else {
                                    ErrorDialogHelper.showErrorDialog(context, obj.getString("message"), false);
                                }
                            } catch (JSONException e) {
                                ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            dialog.dismiss();
                            // A null error dismisses the dialog without showing anything.
                            if (error != null) {
                                ErrorDialogHelper.showErrorDialog(context, error, false);
                            }
                        }
                    });
        }
    }

    /**
     * Suggestions are cleared first, so an unknown province leaves the city field without a
     * dropdown.
     */
    final void updateCityAdapter() {
        cityInput.setAdapter(null);
        if (selectedProvinceIndex < 0) {
            return;
        }
        String selectedProvince = provinceNames.get(selectedProvinceIndex);
        if (selectedProvince == null) {
            return;
        }
        ArrayList<City> cities = provinces.get(selectedProvinceIndex).getCities();
        ArrayList<String> cityNames = new ArrayList<>();
        for (int i = 0; i < cities.size(); i++) {
            cityNames.add(cities.get(i).getName());
        }
        cityInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, cityNames));
    }

    private void updateProvinceAdapter() {
        provinceInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, provinceNames));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation that matches the slide-in animation started in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account extra the screen closes before any layout or field is touched.
        if (getIntent().getSerializableExtra("account") == null) {
            onBackPressed();
            return;
        }
        setContentView(R.layout.edit_profile_activity);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        context = this;
        account = (Account) getIntent().getSerializableExtra("account");
        session = AppPreferences.getInstance(this);
        provinces = session.getRegions();
        provinceNames = new ArrayList<>();
        genders = new String[]{getString(R.string.male), getString(R.string.female)};
        for (int i = 0; i < provinces.size(); i++) {
            provinceNames.add(provinces.get(i).getName());
        }
        nameInput = findViewById(R.id.namaLengkap);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.nomorHP);
        genderInput = findViewById(R.id.jenisKelamin);
        countryInput = findViewById(R.id.negara);
        provinceInput = findViewById(R.id.provinsi);
        cityInput = findViewById(R.id.kota);
        postalCodeInput = findViewById(R.id.kodePos);
        addressInput = findViewById(R.id.alamat);
        nameInput.setText(account.getName());
        nameInput.setSelection(account.getName().length());
        emailInput.setText(account.getEmail());
        phoneInput.setText(account.getPhone());
        genderInput.setText(account.getGender());
        // Split "street, city, province postal - country" back into its fields
        String[] address = account.getAddress().split(",");
        // Only an address with exactly three comma parts is split; any other address leaves the
        // fields empty.
        if (address.length == 3) {
            addressInput.setText(address[0].trim());
            cityInput.setText(address[1].trim());
            String[] regionParts = address[2].split("-");
            if (regionParts.length == 2) {
                countryInput.setText(regionParts[1].trim());
                // Example: address[2] " Jawa Barat 40111 - Indonesia" splits into " Jawa Barat
                // 40111 " and " Indonesia". The last 6 characters, "40111 ", include the space
                // before the hyphen, so cutting them leaves " Jawa Barat ", which is then trimmed.
                String province = regionParts[0].substring(0, regionParts[0].length() - 6).trim();
                // Set explicitly because ProvinceTextWatcher is not attached yet, so the setText
                // on the next line does not update the index.
                selectedProvinceIndex = provinceNames.indexOf(province);
                provinceInput.setText(province);
                updateProvinceAdapter();
                // The postal code keeps its trailing space, which saveProfile trims before the
                // length check.
                postalCodeInput.setText(regionParts[0].substring(regionParts[0].length() - 6));
                updateCityAdapter();
            }
        }
        // Any focus change, gained or lost, hides the field's error.
        View.OnFocusChangeListener listener = (view, hasFocus) -> ((TextInputLayout) view.getParent().getParent()).setErrorEnabled(false);
        nameInput.setOnFocusChangeListener(listener);
        genderInput.setOnFocusChangeListener(listener);
        countryInput.setOnFocusChangeListener(listener);
        provinceInput.setOnFocusChangeListener(listener);
        cityInput.setOnFocusChangeListener(listener);
        addressInput.setOnFocusChangeListener(listener);
        postalCodeInput.setOnFocusChangeListener(listener);
        // Province suggestions are refreshed 500 ms after the country stops changing
        countryInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                // onTextChanged cancels the previous timer before this one is scheduled, so only
                // the last edit within 500 ms takes effect.
                debounceTimer = new Timer();
                debounceTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's thread, so the views are changed on the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the province also fires ProvinceTextWatcher, which
                                // empties the city and its suggestions.
                                provinceInput.setText("");
                                // Province suggestions exist only for the exact text "Indonesia";
                                // any other country has none.
                                if (editable.toString().equals("Indonesia")) {
                                    updateProvinceAdapter();
                                } else {
                                    provinceInput.setAdapter(null);
                                }
                            }
                        });
                    }
                }, 500);
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (debounceTimer != null) {
                    debounceTimer.cancel();
                }
            }
        });
        provinceInput.addTextChangedListener(new ProvinceTextWatcher(this));
        // The country dropdown offers only "Indonesia", the one value that enables province
        // suggestions.
        countryInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new String[]{"Indonesia"}));
        genderInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, genders));
    }

    /**
     * Follows the typed province: selects its index in provinceNames, clears the city and offers
     * that province's cities.
     */
    static class ProvinceTextWatcher implements TextWatcher {
        final EditProfileActivity activity;

        ProvinceTextWatcher(EditProfileActivity activity) {
            this.activity = activity;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            // A name not in the list gives -1, which updateCityAdapter treats as no province.
            activity.selectedProvinceIndex = activity.provinceNames.indexOf(editable.toString());
            // Any change to the province, including the clear done by the country watcher, empties
            // the city.
            activity.cityInput.setText("");
            activity.updateCityAdapter();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(getString(R.string.save));
        item.setIcon(R.drawable.ic_check_white_24dp);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Every selected item saves; the menu built in onCreateOptionsMenu adds just the save item,
     * and the toolbar's back arrow has its own listener.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        saveProfile();
        return true;
    }
}

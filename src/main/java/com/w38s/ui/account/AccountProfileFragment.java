/*
 * Shows the user's profile fields in a layout that is inflated once and kept in rootView. Each
 * setter writes one value into its view, and a few swap an icon or add a click action based on an
 * exact string match. The setters use rootView, so they work only after onCreateView has run.
 */
package com.w38s.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.paketkuotadata.apk.R;
import com.w38s.VerificationsActivity;
import com.app.model.AppPreferences;

public class AccountProfileFragment extends Fragment {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.account_profile_fragment, container, false);

        // The account-type row opens the relative link "akun/reseller" through AppPreferences.
        rootView.findViewById(R.id.jenisAkunLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.getInstance(getContext()).openLink("akun/reseller");
            }
        });

        return rootView;
    }

    public void setAddress(String address) {
        ((TextView) rootView.findViewById(R.id.alamat)).setText(address);
    }

    public void setEmail(String email) {
        ((TextView) rootView.findViewById(R.id.email)).setText(email);
    }

    public void setAccountType(String accountType) {
        // Only the exact text "Reseller" changes the icon; any other value keeps the layout's
        // icon.
        if (accountType.equals("Reseller")) {
            ((ImageView) rootView.findViewById(R.id.icon6))
                    .setImageDrawable(getResources().getDrawable(R.drawable.ic_reseller));
        }

        ((TextView) rootView.findViewById(R.id.jenisAkun)).setText(accountType);
    }

    public void setGender(String gender) {
        // Only the exact text "Perempuan" changes the icon; any other value keeps the layout's
        // icon.
        if (gender.equals("Perempuan")) {
            ((ImageView) rootView.findViewById(R.id.jenisKelaminIkon))
                    .setImageDrawable(getResources().getDrawable(R.drawable.ic_female));
        }

        ((TextView) rootView.findViewById(R.id.jenisKelamin)).setText(gender);
    }

    public void setFullName(String fullName) {
        ((TextView) rootView.findViewById(R.id.namaLengkap)).setText(fullName);
    }

    public void setPhoneNumber(String phoneNumber) {
        ((TextView) rootView.findViewById(R.id.nomorHP)).setText(phoneNumber);
    }

    public void setVerificationStatus(String verificationStatus) {
        // Any value other than "Terverifikasi" gets the close icon.
        if (!verificationStatus.equals("Terverifikasi")) {
            ((ImageView) rootView.findViewById(R.id.statusAkunIkon))
                    .setImageDrawable(getResources().getDrawable(R.drawable.ic_close_black_24dp));
        }

        ((TextView) rootView.findViewById(R.id.statusAkun)).setText(verificationStatus);

        // The row opens the verification screen whatever the status is, and each call sets a new
        // listener that replaces the previous one.
        rootView.findViewById(R.id.statusAkunLayout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), VerificationsActivity.class));
                    }
                }
        );
    }

    public void setRegistrationDate(String registrationDate) {
        ((TextView) rootView.findViewById(R.id.tanggalMendaftar)).setText(registrationDate);
    }

    public void setUsername(String username) {
        ((TextView) rootView.findViewById(R.id.username)).setText(username);
    }
}

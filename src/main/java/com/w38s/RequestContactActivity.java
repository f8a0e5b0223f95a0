/*
 * Lets a subclass fill one text field from a contact's phone number. The subclass names the field
 * with setContactInput and then calls pickContact. On API 23 and above, pickContact asks for
 * READ_CONTACTS if it is missing, and otherwise opens the phone picker. A grant reopens the
 * picker. onActivityResult copies the NUMBER column of the picked row into the field and puts the
 * caret at its end.
 */
package com.w38s;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Base for screens whose number fields can be filled from the phone's contacts. The field is
 * remembered first, then pickContact asks for READ_CONTACTS when needed and opens the picker.
 */
public class RequestContactActivity extends AppCompatActivity {
    // Request codes differ from OrderActivity's camera request (101).
    private static final int CONTACT_PERMISSION_REQUEST = 102;
    private static final int CONTACT_PICK_REQUEST = 103;

    /**
     * Must be set before pickContact; while it is null, a picked number is read but dropped.
     */
    private TextInputEditText contactInput;

    protected void setContactInput(TextInputEditText contactInput) {
        this.contactInput = contactInput;
    }

    protected void pickContact() {
        // Below API 23 permissions are granted at install, so the picker opens directly.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, CONTACT_PERMISSION_REQUEST);
        } else {
            openContactPicker();
        }
    }

    private void openContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, CONTACT_PICK_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or an empty result array does nothing; the user has to trigger pickContact
        // again.
        if (requestCode == CONTACT_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openContactPicker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes go only to the superclass. A cancelled pick or a missing URI returns
        // without touching the field.
        if (requestCode != CONTACT_PICK_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) return;
        if (cursor.moveToFirst() && contactInput != null) {
            String number = cursor.getString(0);
            contactInput.setText(number);
            if (number != null) contactInput.setSelection(number.length());
        }
        // The cursor is closed whether or not a row or field was there.
        cursor.close();
    }
}

/*
 * Shows FAQ entries in an expandable list. onCreate sets up the toolbar and the context, then
 * loadFaqs posts a "get" request for "faqs", builds FaqItem objects from the returned
 * "faqs.results" array and hands them to a FaqAdapter. Network errors, server-reported failures
 * and JSON parse errors all go through showNotice after the loading dialog is dismissed.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.app.model.FaqItem;
import com.w38s.adapter.FaqAdapter;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.utils.ApiClient;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends AppCompatActivity {

	Context context;

	/**
	 * Passes the flag through unchanged. Only the server-reported failure passes true.
	 */
	private void showNotice(String message, boolean finishOnDismiss) {
		ErrorDialogHelper.showErrorDialog(this.context, message, finishOnDismiss);
	}

	private void loadFaqs() {
		AppPreferences sessionManager = AppPreferences.getInstance(context);

		LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
		builder.setMessage(getString(R.string.loading));
		builder.setCancelable(false);
		final LoadingDialog loadingDialog = builder.build();
		loadingDialog.show();

		Map<String, String> params = sessionManager.getAuthParams();
		// The indexed "requests[0]" key names the data set to fetch, and the response nests it
		// under the same "faqs" key.
		params.put("requests[0]", "faqs");

		ApiClient apiClient = new ApiClient(this);
		apiClient.request(sessionManager.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
				@Override
				public void onError(String message) {
					loadingDialog.dismiss();
					showNotice(message, false);
				}

				@Override
				public void onSuccess(String response) {
					loadingDialog.dismiss();

					try {
						JSONObject payload = new JSONObject(response);

						if (payload.getBoolean("success")) {
							JSONArray faqs = payload.getJSONObject("faqs").getJSONArray("results");
							ArrayList<FaqItem> items = new ArrayList<>();

							// An entry missing id, title or content throws and aborts the whole
							// list through the catch below. An empty array gives an adapter with
							// no items.
							for (int i = 0; i < faqs.length(); i++) {
								JSONObject faqObject = faqs.getJSONObject(i);
								FaqItem faq = new FaqItem();
								faq.setId(faqObject.getInt("id"));
								faq.setTitle(faqObject.getString("title"));
								faq.setContent(faqObject.getString("content"));
								items.add(faq);
							}

							FaqAdapter adapter = new FaqAdapter(items);
							ExpandableListView expandableListView = findViewById(R.id.expandableListView);
							expandableListView.setAdapter(adapter);
						} else {
							showNotice(payload.getString("message"), true);
						}
					} catch (JSONException e) {
						showNotice(e.getMessage(), false);
					}
				}
			});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.faq_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// This must be set before loadFaqs runs, because loadFaqs uses it for preferences, the
		// dialog builder and notices.
		context = this;

		loadFaqs();
	}
}

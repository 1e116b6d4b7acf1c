/*
 * Shows a searchable list of countries and returns the one the user taps to the calling activity.
 * The full list comes from CountryUtils.countryMap as maps with "name", "code" and "photo"
 * entries. A copy of that list backs the adapter. Each keystroke in the search box refills the
 * copy with the countries whose name starts with the typed text, ignoring case. Tapping a row puts
 * its name under "country" and its code under "code" in the result intent, sets RESULT_OK and
 * finishes.
 */
package com.elvalio.revetwofa.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.revetwofa.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This Activity is used for selecting the Country from list.
 */

public class CountryListActivity extends Activity {


	LayoutInflater inflater;

	EditText searchBox;
	/**
	 * originalValues always holds the full list. searchResults is the list the adapter draws from,
	 * and it is cleared and refilled in place on every search.
	 */
	ArrayList<HashMap<String, Object>> searchResults, originalValues;
	ListView countryListView;
	TextView noRecord;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_country_list);


		searchBox = (EditText) findViewById(R.id.searchBox);
		countryListView = (ListView) findViewById(R.id.list);
		noRecord = (TextView) findViewById(R.id.no_record);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		originalValues = CountryUtils.countryMap();

		// A separate copy is needed because searchResults is cleared on each keystroke; clearing
		// the original would lose the countries for later searches.
		searchResults = new ArrayList<>(originalValues);
		final CustomAdapter adapter = new CustomAdapter(this, R.layout.country_list_item, searchResults);
		countryListView.setAdapter(adapter);


		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
										  int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence text, int a, int b, int c) {

				// The text is read from the box itself rather than from the callback arguments,
				// and trimmed, so leading or trailing spaces do not affect matching.
				String searchText = searchBox.getText().toString().trim
						();
				int text_length = searchText.length();
				searchResults.clear();

				for (int i = 0; i < originalValues.size(); i++) {
					String name = originalValues.get(i).get("name")
							.toString();
					// Names shorter than the search text are skipped, which also keeps substring
					// in range. For example, "ind" against "India" compares "Ind" with "ind" and
					// matches. An empty search matches every name.
					if (text_length <= name.length()) {
						if (searchText.equalsIgnoreCase(name.substring(0,
								text_length)))
							searchResults.add(originalValues.get(i));
					}
				}
				adapter.notifyDataSetChanged();
				// The no-record label is shown only when no country matched.
				noRecord.setVisibility(searchResults.size() > 0 ? View.GONE : View.VISIBLE);
			}
		});

	}


	private class CustomAdapter extends ArrayAdapter<HashMap<String, Object>> {


		ViewHolder viewHolder;


		public CustomAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> Strings) {

			super(context, textViewResourceId, Strings);

		}

		private class ViewHolder {
			LinearLayout content;
			ImageView photo;
			TextView code, name;
		}


		public View getView(final int position, View convertView, ViewGroup parent) {


			if (convertView == null) {

				// The holder is stored as the view's tag, so recycled rows reuse their looked-up
				// children instead of calling findViewById again.
				convertView = inflater.inflate(R.layout.country_list_item, null);


				viewHolder = new ViewHolder();
				viewHolder.content = (LinearLayout) convertView.findViewById(R.id.content);
				viewHolder.photo = (ImageView) convertView.findViewById(R.id
						.photo);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.code = (TextView) convertView.findViewById(R.id
						.countryCode);

				convertView.setTag(viewHolder);

			} else
				viewHolder = (ViewHolder) convertView.getTag();

			// The "photo" entry must be an Integer drawable resource id, or this cast fails.
			int imageId = (Integer) searchResults.get(position).get("photo");

			viewHolder.photo.setImageDrawable(getResources().getDrawable(imageId));
			viewHolder.name.setText(searchResults.get(position).get("name")
					.toString());
			viewHolder.code.setText(searchResults.get(position).get
					("code").toString());

			// A new listener is set on each bind, so a recycled row always returns the country at
			// the position it currently shows.
			viewHolder.content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("country", searchResults.get
							(position).get("name").toString());
					returnIntent.putExtra("code", searchResults.get(position)
							.get("code").toString());
					setResult(RESULT_OK,returnIntent);
					finish();
				}
			});

			return convertView;
		}

	}

}

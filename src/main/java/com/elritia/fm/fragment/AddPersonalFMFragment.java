/*
 * Shows a two-field entry form. On save it trims both inputs, refuses an empty one with its own
 * toast, wraps the pair in a PersonalFMData and hands it to BaseData.cacheInfo, and only then
 * broadcasts, so a receiver that reloads already sees the new entry.
 */
package com.elritia.fm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elritia.br.data.PersonalFMData;
import com.elritia.danke.R;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.Constant;

/**
 * The form for a personal station: a name and a stream URL. Saving stores it and sends
 * Constant.PERSONAL_ACTION, on which PersonalFMActivity closes this form and reloads its list.
 */
public class AddPersonalFMFragment extends Fragment implements View.OnClickListener {
	static final String TAG = "AddPersonalFMFragment";

	private View view;
	private EditText nameEdit, urlEdit;
	private Button saveBtn;

	public static AddPersonalFMFragment newInstance() {
		return new AddPersonalFMFragment();
	}

	public AddPersonalFMFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		view = inflater.inflate(R.layout.personal_fm_add, container, false);
		nameEdit = (EditText) view.findViewById(R.id.perosn_title_name);
		urlEdit = (EditText) view.findViewById(R.id.personal_fm);
		saveBtn = (Button) view.findViewById(R.id.done);
		saveBtn.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only the save button has this listener; the identity check ignores any other view passed
		// in.
		if (v == saveBtn) {
			// Trimming makes a whitespace-only entry count as empty, and spaces around a pasted
			// URL are not saved.
			String name = nameEdit.getText().toString().trim();
			String url = urlEdit.getText().toString().trim();
			// Each empty field is refused with its own message.
			if (name.length() == 0) {
				Toast.makeText(getActivity(), getResources().getString(R.string.custom_fm_tips), Toast.LENGTH_SHORT).show();
				return;
			}
			if (url.length() == 0) {
				Toast.makeText(getActivity(), getResources().getString(R.string.custom_fm_error), Toast.LENGTH_SHORT).show();
				return;
			}
			PersonalFMData data = new PersonalFMData();
			data.setName(name);
			data.setUrllist(url);
			BaseData.cacheInfo.savePersonalFM(data);
			// Sent after savePersonalFM returns; the fields are not cleared here.
			getActivity().sendBroadcast(new Intent(Constant.PERSONAL_ACTION));
		}
	}
}

package com.obtevia.enigma;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtevia.enigma.entity.modelList;

/**
 * Lists the models of the model files (the free trial first); the chosen one becomes the
 * application's model, and the screen that opened the list gets RESULT_SELECT_MODEL.
 */
public class ModelListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Result code the opening screen checks for; RESULT_FIRST_USER keeps it apart from the
	 * platform's RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESULT_SELECT_MODEL = RESULT_FIRST_USER;

	/**
	 * Kept in the order shown, so a clicked position picks the same entry whose name is on that
	 * row.
	 */
	private modelList[] models;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Names appear in the order listModel returns them; an empty array gives an empty list.
		models = ((BaseApplication) getApplication()).listModel();
		String[] names = new String[models.length];
		for (int i = 0; i < models.length; i++) {
			names[i] = models[i].modelName;
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((BaseApplication) getApplication()).setModel(models[position].model);
		// Set only after a model is chosen; leaving with Back finishes without this result.
		setResult(RESULT_SELECT_MODEL);
		finish();
	}
}

package com.obtevia.enigma;

import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.obtevia.android.opengl.Chart3DRenderer;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.InjectionDataModel;

/**
 * The map of the screen that opened this one (spark timing, spark adjust or fuel), from its
 * current data, drawn as a 3D chart.
 */
public class GraphActivity extends AbstractActivity {

	private InjectionDataModel model;
	private GLSurfaceView chartView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		model = (InjectionDataModel) getDataManager().newData();
		loadData();
		setBarTitle(getString(R.string.action_graph));

		chartView = new GLSurfaceView(this);
		// The same model fills both renderer arguments.
		chartView.setRenderer(new Chart3DRenderer(model, model));
		// Draws only when a render is requested, not in a continuous loop.
		chartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setContentView(chartView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GLSurfaceView must follow the screen's lifecycle to resume its render thread.
		chartView.onResume();
	}

	@Override
	protected void onPause() {
		// Paused before super.onPause() so that rendering stops while the screen is hidden.
		chartView.onPause();
		super.onPause();
	}

	@Override
	protected DataManager getDataManager() {
		// Uses the same choice of map as DwellActivity.
		return DwellActivity.mapDataManager(this);
	}

	@Override
	protected InOutData getInOutData() {
		return model;
	}
}

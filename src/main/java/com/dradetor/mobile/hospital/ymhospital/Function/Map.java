/*
 * Shows a Google map fragment. Once the map is ready, it places one marker with a custom icon, a
 * title and an address snippet at fixed coordinates, then animates the camera there at zoom 15.
 * Lifecycle and exits use the shared-flag pattern of the other screens. Analytics logging starts
 * in onStart and stops in onPause, but only when the app itself is being left. Normal exits report
 * result 1001.
 */
package com.dradetor.mobile.hospital.ymhospital.Function;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackMapActivity;
import com.dradetor.mobile.library.data.CommandPool;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class Map extends CommonFunctionCallBackMapActivity implements OnMapReadyCallback {

	private ApplicationShare share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);
		share = (ApplicationShare) getApplication();
		share.setGotoNextPage(false);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// getMapAsync later calls onMapReady with the map object; until then mMap is null, so
		// markers can only be added from that callback.
		mapFragment.getMapAsync(this);
	}

	/**
	 * Assigned only in onMapReady; addMarker depends on it being set first.
	 */
	private GoogleMap mMap;

	// Start--------Override function
	@Override
	protected void onResume() {
		share.cf.nslog("on resume");
		super.onResume();
		if (!share.isContinue()) {
			share.restart();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The stopLog call in onPause runs only when the flag is unset, so logging keeps running
		// across a deliberate exit.
		share.cf.startLog(this, "YOUR_ANALYTICS_KEY");
	}

	@Override
	protected void onPause() {
		super.onPause();
		share.cf.nslog("pause");
		// Only an unflagged departure stops logging and closes the shared state.
		if (!share.isGotoNextPage()) {
			share.cf.stopLog();
			share.close();
		}
	}

	public void returnToMenu(View view) {
		backToMenu();
	}

	private void backToMenu() {
		share.setGotoNextPage(true);
		// 1001 is the result for every normal return: the menu button, the back key and the home
		// key.
		this.setResult(1001);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {

		switch (keyCode) {
		// Both keys set the flag and finish; KEYCODE_0 is passed on so the base class does nothing
		// more.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			share.setGotoNextPage(true);
			backToMenu();
			// hand a neutral key to the default handler
			keyCode = KeyEvent.KEYCODE_0;
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// When no exit path set the flag, the shared state is marked not to continue and the
		// screen ends with closeAndReset.
		if (!share.isGotoNextPage()) {
			share.setContinue(false);
			share.removeHandle();
			setResult(CommandPool.closeAndReset);
			finish();
			share.cf.nslog("onUserLeaveHint");
		}
	}

	/**
	 * Manipulates the map once available: adds the hospital marker and
	 * moves the camera to it.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;

		// Add a marker at the hospital and move the camera
		LatLng fromHospital = new LatLng(23.480477, 120.453513);
		addMarker(fromHospital, "範例醫院", "000範例市範例路1號 電話:00-000-0000");
		// newLatLngZoom both centres on the point and sets zoom level 15 in one animated move.
		CameraUpdate center = CameraUpdateFactory.newLatLngZoom(fromHospital, 15);

		mMap.animateCamera(center);
	}

	private void addMarker(LatLng latlng, String title, String content) {

		// The marker icon is a mipmap resource of the app; by this point the map is ready, which
		// BitmapDescriptorFactory needs before it can build descriptors.
		BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.mipmap.map);

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latlng).title(title).snippet(content).icon(bd);

		// The marker shows the title, and the snippet below it when the marker is tapped.
		mMap.addMarker(markerOptions);
	}
	// End--------Override function

}

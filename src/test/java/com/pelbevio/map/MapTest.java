/*
 * Robolectric tests for the map screens: the map tab in MainActivity, search by estate name, the
 * single-estate map and route navigation. Before each test, fine-location permission is granted
 * and a GPS fix is set close to the seeded estate in `SUNSHINE`, so that estate is the nearest and
 * comes first. Helpers find MapView overlays by type, simulate a marker tap, and compare points as
 * exact E6 integers. `detail()` chains `mapTab`, a marker tap and the popup click to reach an
 * estate's detail screen, which later tests start from. Expected points are converted from GCJ-02
 * to Baidu with `CoordinateConvert`, so a marker at one of them shows that the app made the same
 * conversion.
 */
package com.pelbevio.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.pelbevio.AppTest;
import com.pelbevio.R;
import com.pelbevio.common.FLLocation;
import com.pelbevio.house.EstateDetailInfoActivity;
import com.pelbevio.house.EstateMapShow;
import com.pelbevio.house.MapNavigationActivity;
import com.pelbevio.main.MainActivity;

public class MapTest extends AppTest {

	/** 阳光新城 (h_id 3, not yet on sale) in the seed data, GCJ-02. */
	static final GeoPoint SUNSHINE = CoordinateConvert.fromGcjToBaidu(new GeoPoint((int) (39.8562 * 1E6), (int) (116.3548 * 1E6)));

	@Before
	public void standNearSunshine() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(39.855);
		l.setLongitude(116.352);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	static MapView map(Activity a) {
		return (MapView) a.findViewById(R.id.mapView);
	}

	/**
	 * Returns the first overlay of the given type, or null; tests treat null as "not drawn (yet)".
	 */
	static <T extends Overlay> T overlay(Activity a, Class<T> type) {
		for (Overlay o : map(a).getOverlays()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	static void assertAt(GeoPoint expected, GeoPoint p) {
		// Exact integer equality, so a difference of a single E6 unit fails the assertion.
		assertEquals(expected.getLatitudeE6(), p.getLatitudeE6());
		assertEquals(expected.getLongitudeE6(), p.getLongitudeE6());
	}

	/** Taps marker i as a person would: the map centred on it, a tap just above the centre. */
	static void tapMarker(Activity a, int i) {
		MapView map = map(a);
		map.getController().setCenter(overlay(a, ItemizedOverlay.class).getItem(i).getPoint());
		// The tap point is the map's centre in pixels, 10 px higher, and the marker has just been
		// centred there.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 10;
		// A DOWN and an UP at the same point and time make a single tap.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static String text(Activity a, int id) {
		// Looks inside the map view, because the marker popup is added there as a child.
		return ((TextView) map(a).findViewById(id)).getText().toString();
	}

	static FindEstateByMapActivity mapTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Steps through tab indexes from 0 until the current activity is the map screen.
		for (int i = 0; !(main.getCurrentActivity() instanceof FindEstateByMapActivity); i++) {
			main.getTabHost().setCurrentTab(i);
		}
		final FindEstateByMapActivity m = (FindEstateByMapActivity) main.getCurrentActivity();
		// Returns only once markers are drawn, so callers can tap marker 0 straight away.
		waitFor(() -> overlay(m, ItemizedOverlay.class) != null);
		return m;
	}

	/** The detail of the nearest estate, opened from its popup on the map tab. */
	static EstateDetailInfoActivity detail() {
		FindEstateByMapActivity m = mapTab();
		tapMarker(m, 0);
		// After a marker tap, the map's first child is the popup, and clicking it opens the detail
		// screen.
		map(m).getChildAt(0).performClick();
		final EstateDetailInfoActivity d = next(m, EstateDetailInfoActivity.class);
		waitFor(() -> ((TextView) d.findViewById(R.id.estateName)).getText().length() > 0);
		return d;
	}

	@Test
	public void mapTabShowsNearbyEstatesAndTheTappedOneOpensItsDetail() {
		FindEstateByMapActivity m = mapTab();
		assertAt(SUNSHINE, overlay(m, ItemizedOverlay.class).getItem(0).getPoint());
		tapMarker(m, 0);
		assertEquals("阳光新城", text(m, R.id.estateName));
		assertEquals("待售", text(m, R.id.status));
		assertEquals("0元/㎡", text(m, R.id.currentPrice));
		map(m).getChildAt(0).performClick();
		// The `EstateID` extra is the tapped estate's `h_id` as a string.
		assertEquals("3", next(m, EstateDetailInfoActivity.class).getIntent().getStringExtra("EstateID"));
	}

	@Test
	public void searchByNameShowsTheMatchesAndSaysWhenThereIsNone() {
		final FindEstateByMapActivity m = mapTab();
		EditText name = (EditText) m.findViewById(R.id.estateName);
		// A name of spaces only leaves the search button disabled.
		name.setText("  ");
		assertFalse(m.findViewById(R.id.search).isEnabled());
		name.setText("望京");
		m.findViewById(R.id.search).performClick();
		// Right after a search, the old markers are gone before the results arrive.
		assertNull(overlay(m, ItemizedOverlay.class));
		waitFor(() -> overlay(m, ItemizedOverlay.class) != null);
		// The map centres on the converted point of the single match.
		GeoPoint wangjing = CoordinateConvert.fromGcjToBaidu(new GeoPoint((int) (39.9963 * 1E6), (int) (116.477 * 1E6)));
		assertAt(wangjing, map(m).getMapCenter());
		tapMarker(m, 0);
		assertEquals("望京公寓", text(m, R.id.estateName));

		name.setText("没有这个楼盘");
		m.findViewById(R.id.search).performClick();
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && "没有找到楼盘".equals(String.valueOf(shadowOf(d).getMessage()));
		});
		// With no match, the alert is shown and no markers are drawn.
		assertNull(overlay(m, ItemizedOverlay.class));
	}

	@Test
	public void estateMapShowsTheMarkerAtTheConvertedPoint() {
		EstateDetailInfoActivity d = detail();
		d.findViewById(R.id.linear_map).performClick();
		EstateMapShow show = next(d, EstateMapShow.class);
		assertEquals("阳光新城", ((TextView) show.findViewById(R.id.title)).getText().toString());
		assertAt(SUNSHINE, overlay(show, ItemizedOverlay.class).getItem(0).getPoint());
		assertAt(SUNSHINE, map(show).getMapCenter());
	}

	@Test
	public void routeByCarOnFootAndByTransitFromHereToTheEstate() {
		EstateDetailInfoActivity d = detail();
		d.findViewById(R.id.btn_map).performClick();
		final MapNavigationActivity nav = next(d, MapNavigationActivity.class);
		waitFor(() -> overlay(nav, RouteOverlay.class) != null);
		// Builds "here" from the raw fix in `FLLocation.loc`, without any coordinate conversion.
		GeoPoint here = new GeoPoint((int) (FLLocation.loc.getLatitude() * 1E6), (int) (FLLocation.loc.getLongitude() * 1E6));
		// A driving route centres on the midpoint of here and the estate, with integer division of
		// the E6 sums, e.g. (1 + 4) / 2 = 2.
		assertAt(new GeoPoint((here.getLatitudeE6() + SUNSHINE.getLatitudeE6()) / 2, (here.getLongitudeE6() + SUNSHINE.getLongitudeE6()) / 2),
				map(nav).getMapCenter());
		// Keeps the driving overlay so the next wait can tell when it has been replaced.
		final RouteOverlay drive = overlay(nav, RouteOverlay.class);
		nav.findViewById(R.id.walking_line).performClick();
		waitFor(() -> overlay(nav, RouteOverlay.class) != null && overlay(nav, RouteOverlay.class) != drive);
		// A walking route centres on the user's own position rather than the midpoint.
		assertAt(here, map(nav).getMapCenter());
		nav.findViewById(R.id.transit_line).performClick();
		waitFor(() -> overlay(nav, TransitOverlay.class) != null);
		// The transit result replaces the route overlay instead of being added beside it.
		assertNull(overlay(nav, RouteOverlay.class));
	}

	@Test
	public void theMapTabStopsTheLocationTheRouteScreenStarted() {
		EstateDetailInfoActivity d = detail();
		d.findViewById(R.id.btn_map).performClick();
		final MapNavigationActivity nav = next(d, MapNavigationActivity.class);
		waitFor(() -> overlay(nav, RouteOverlay.class) != null);
		mapTab(); // starts the location again, and stops it once it has a fix
		// Clears the fix after the map tab has got its own; if location updates were still
		// running, a new fix would refill it within `pass(6000)`.
		FLLocation.loc = null;
		pass(6000);
		assertNull(FLLocation.loc);
	}

	@Test
	public void routeWithoutADestinationSaysNothingWasFound() {
		// Started with no extras, the route screen has no destination and shows the not-found
		// toast.
		Robolectric.buildActivity(MapNavigationActivity.class).setup();
		waitFor(() -> "抱歉，未找到结果".equals(ShadowToast.getTextOfLatestToast()));
	}
}

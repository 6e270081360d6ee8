/*
 * Robolectric tests of the bus line, bus station, transit route and POI searches run against
 * MapServices. Each search gets a lambda that appends its callback arguments to results. result
 * waits until an entry exists and removes the oldest, so entries are read in callback order. The
 * tests cover found data, unknown ids, a route with no plan, and error codes while the services
 * are stopped and after they restart.
 */
package com.example.measuretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.PoiInfo;
import com.fenvalio.android.maps.PoiSearch;
import com.fenvalio.android.maps.TBusLineInfo;
import com.fenvalio.android.maps.TBusLineSearch;
import com.fenvalio.android.maps.TBusRoute;
import com.fenvalio.android.maps.TBusStationInfo;
import com.fenvalio.android.maps.TBusStationSearch;
import com.fenvalio.android.maps.TTransitResult;
import com.fenvalio.android.maps.TTransitSegmentInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mapservices.MapServices;

/** The map library's bus calls as a caller makes them, with a map open. */
@RunWith(RobolectricTestRunner.class)
public class BusTest {
	private final List<Object[]> results = new ArrayList<>();

	@Before
	public void openMap() throws Exception {
		Menu.openMap();
	}

	/**
	 * Restarting after every test undoes the MapServices.stop called in
	 * unreachableServiceGivesNetworkErrors.
	 */
	@After
	public void restartServices() throws Exception {
		MapServices.start();
	}

	/**
	 * Takes the oldest callback entry once results is non-empty; remove(0) keeps first-in,
	 * first-out order.
	 */
	private Object[] result() throws InterruptedException {
		Menu.await(() -> !results.isEmpty());
		return results.remove(0);
	}

	/**
	 * Joins names with a trailing comma: two lines give "1路,52路,", and an empty list gives "".
	 */
	private static String names(List<TBusLineInfo> lines) {
		StringBuilder names = new StringBuilder();
		for (TBusLineInfo line : lines) {
			names.append(line.getName()).append(',');
		}
		return names.toString();
	}

	@Test
	public void busLineSearchByKeywordAndById() throws Exception {
		// Line callback entries are {list, code}, and code 0 marks success.
		TBusLineSearch search = new TBusLineSearch((list, code) -> results.add(new Object[] { list, code }));
		search.search("路");
		Object[] found = result();
		assertEquals("1路,52路,16路,58路,", names((ArrayList<TBusLineInfo>) found[0]));
		assertEquals(0, found[1]);

		// The int overload looks a line up by id instead of by keyword. The returned list holds
		// that line with its timetable, stations and shape points.
		search.search(12);
		TBusLineInfo line = ((ArrayList<TBusLineInfo>) result()[0]).get(0);
		assertEquals("52路", line.getName());
		assertEquals("05:30", line.getFirstTime());
		assertEquals("22:30", line.getFinalTime());
		assertEquals(9, line.getStations().size());
		assertEquals("北京西站南广场", line.getStations().get(0).getName());
		assertEquals("天安门西", line.getStations().get(4).getName());
		assertEquals(new GeoPoint(39903500, 116429000), line.getStations().get(8).getPoint());
		assertEquals(9, line.getShapePoints().size());
	}

	@Test
	public void busStationSearchById() throws Exception {
		new TBusStationSearch((station, code) -> results.add(new Object[] { station, code })).search("1017");
		TBusStationInfo station = (TBusStationInfo) result()[0];
		assertEquals("天安门西", station.getName());
		assertEquals("1路,52路,", names(station.getBusLines()));
	}

	@Test
	public void transitRouteAlongOneLineOrNone() throws Exception {
		TBusRoute route = new TBusRoute((plan, code) -> results.add(new Object[] { plan, code }));
		// With a destination that no line reaches, the plan is null and the code is -23.
		route.startRoute(new GeoPoint(39907300, 116357000), new GeoPoint(30657000, 104065700),
				TBusRoute.BUS_TYPE_FASTEST);
		Object[] found = result();
		assertNull(found[0]);
		assertEquals(-23, found[1]);

		// 同一个对象的下一次规划不受上次失败影响
		route.startRoute(new GeoPoint(39907300, 116357000), new GeoPoint(39908000, 116411300),
				TBusRoute.BUS_TYPE_FASTEST);
		found = result();
		assertEquals(0, found[1]);
		// The first plan has three segments: a walk, then one bus ride from 复兴门 to 王府井 on 1路 over
		// four stations.
		List<TTransitSegmentInfo> segments = ((TTransitResult) found[0]).getTransitLines().get(0).getSegmentInfo();
		assertEquals(3, segments.size());
		assertEquals(TBusRoute.BUS_SEGMENT_TYPE_WALK, segments.get(0).getType());
		TTransitSegmentInfo ride = segments.get(1);
		assertEquals(TBusRoute.BUS_SEGMENT_TYPE_BUS, ride.getType());
		assertEquals("复兴门", ride.getStart().getName());
		assertEquals("王府井", ride.getEnd().getName());
		assertEquals("1路", ride.getSegmentLine().get(0).getName());
		assertEquals(4, ride.getSegmentLine().get(0).getStationCount());
	}

	@Test
	public void poiSearchByLineId() throws Exception {
		// PoiSearch is given no MapView, and its callback keeps only the POI list.
		new PoiSearch(null, (pois, provinces, keyword, type) -> results.add(new Object[] { pois }))
				.search("21");
		PoiInfo line = ((ArrayList<PoiInfo>) result()[0]).get(0);
		assertEquals("16路", line.mStrName);
		assertEquals(new GeoPoint(30695000, 104073300), line.mPoint);
		// For a line result, mBusLine holds the stations as TBusLineInfo entries, so names lists
		// the station names in order.
		assertEquals("火车北站,文殊院,骡马市,天府广场北,锦江宾馆,", names(line.mBusLine));
	}

	@Test
	public void unknownIdsGetNoResult() throws Exception {
		TBusStationSearch stations = new TBusStationSearch((station, code) -> results.add(new Object[] { station, code }));
		stations.search("9999");
		// Unknown ids give a null station or a null POI list, but the line search gives an empty,
		// non-null list.
		assertNull(result()[0]);
		// 天安门是地点，不是公交站
		stations.search("1001");
		assertNull(result()[0]);
		new TBusLineSearch((list, code) -> results.add(new Object[] { list, code })).search(99);
		assertTrue(((List<?>) result()[0]).isEmpty());
		new PoiSearch(null, (pois, provinces, keyword, type) -> results.add(new Object[] { pois })).search("99");
		assertNull(result()[0]);
	}

	@Test
	public void unreachableServiceGivesNetworkErrors() throws Exception {
		PoiSearch poiSearch = new PoiSearch(null, (pois, provinces, keyword, type) -> results.add(new Object[] { pois }));
		poiSearch.search("21");
		assertEquals(1, ((List<?>) result()[0]).size());
		// From here the service is unreachable. Line and station searches report -51, the route
		// reports -23, and the POI list is null.
		MapServices.stop();
		TBusLineSearch lineSearch = new TBusLineSearch((list, code) -> results.add(new Object[] { list, code }));
		lineSearch.search("路");
		assertEquals(-51, result()[1]);
		TBusStationSearch stationSearch = new TBusStationSearch((station, code) -> results.add(new Object[] { station, code }));
		stationSearch.search("1017");
		assertEquals(-51, result()[1]);
		new TBusRoute((plan, code) -> results.add(new Object[] { plan, code }))
				.startRoute(new GeoPoint(39907300, 116357000), new GeoPoint(39908000, 116411300), 1);
		assertEquals(-23, result()[1]);
		// 失败的检索不带回上一次检索的结果
		poiSearch.search("21");
		assertNull(result()[0]);

		// 服务恢复后，同一对象的检索不再带着上次的错误码
		MapServices.start();
		lineSearch.search(12);
		assertEquals(0, result()[1]);
		stationSearch.search("1017");
		assertEquals(0, result()[1]);
	}
}

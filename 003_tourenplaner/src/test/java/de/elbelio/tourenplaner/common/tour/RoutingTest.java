/*
 * Builds a six-path network in a fresh RegionMap before each test and routes over it with
 * Day.findBestPathDijkstra in three modes. Further tests check that one-way, forbidden and state
 * values, together with two user settings, exclude paths. Days are then planned by simulated
 * inserts and checked through reverse, split, delete and tour renumbering, and the last test
 * checks how nested Recalculator edits defer recalculation. UserSettings is a singleton
 * initialised once into a temp folder, so each test resets the two path settings it may have
 * changed.
 */
package de.elbelio.tourenplaner.common.tour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.waldura.tw.DijkstraEngine;
import com.waldura.tw.DijkstraEngine.DjkMode;

import de.elbelio.tourenplaner.client.UiState.Insertmode;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Routing over the own path network (the Dijkstra modes and the path rules they rest on), and
 * the day and tour edits built on it. Network: S to E over the pass P (12 km, 1000 m climb),
 * over Q (14 km, 100 m) or through the valley V (20 km, flat); X is not connected.
 */
class RoutingTest {

	@TempDir
	static java.nio.file.Path settingsDir;

	/**
	 * Rebuilt for every test, so a one-way or state change in one test never reaches another.
	 */
	private Landmark s, p, q, v, e, x;
	private Path sp, pe, sq, qe, sv, ve;
	private MapList maps;
	private RegionMap region;

	@BeforeAll
	static void settings() {
		// The temp folder is passed with a trailing slash appended.
		UserSettings.init(settingsDir.toString() + "/");
	}

	@BeforeEach
	void network() {
		// Reset here because tests set these values on the shared singleton and they would
		// otherwise persist into the next test.
		UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.set(false);
		UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.set(0);
		// The region must exist before mark and path run, since both add to it.
		region = new RegionMap(new Region(1, "Test"), "t");
		s = mark(new Ort(11.0, 47.0, 500), 2000001, "S");
		p = mark(new Pass(11.1, 47.05, 1500), 11, "P");
		q = mark(new Ort(11.1, 47.0, 600), 2000002, "Q");
		v = mark(new Ort(11.1, 46.9, 500), 2000003, "V");
		e = mark(new Ort(11.2, 47.0, 500), 2000004, "E");
		x = mark(new Ort(12.0, 48.0, 500), 2000005, "X");
		// Route lengths come from these values: via P 6+6 = 12 km, via Q 7+7 = 14 km, via V 10+10
		// = 20 km.
		sp = path(new Path2(), 1, s, p, 6);
		pe = path(new Path2(), 2, p, e, 6);
		sq = path(new Path2(), 3, s, q, 7);
		qe = path(new Path2(), 4, q, e, 7);
		sv = path(new Path2(), 5, s, v, 10);
		ve = path(new Path2(), 6, v, e, 10);
		maps = new MapList();
		maps.add(region);
	}

	/**
	 * Sets id and name and adds the landmark to the current region.
	 */
	private Landmark mark(Landmark mark, long id, String name) {
		mark.setId(id);
		mark.setName(name);
		region.addLandmark(mark);
		return mark;
	}

	/**
	 * Registers the path at both landmarks so routing can leave from either end, and gives it
	 * state 60 so it stays above the accepted state 40 used later. The coordinate string holds
	 * only the two end positions with their altitudes, so the climb for S to P is 1500 − 500 =
	 * 1000 m.
	 */
	private Path path(Path path, long id, Landmark a, Landmark b, double km) {
		path.setId(id);
		path.setStartID(a.getId());
		path.setEndID(b.getId());
		path.setStartPoint(a);
		path.setEndPoint(b);
		a.registerPath(path);
		b.registerPath(path);
		path.setLaenge(km);
		path.setState(60);
		path.setKoordinaten(coord(a) + " " + coord(b));
		region.addPermanentPath(path);
		return path;
	}

	private static String coord(Landmark m) {
		return m.getPosition().getX() + "," + m.getPosition().getY() + "," + m.getAltitude();
	}

	/**
	 * Turns the returned path list into the visited landmarks: at each path the next landmark is
	 * whichever end is not the current one, so a path stored against the direction of travel (e.g.
	 * pe from S's side) still works.
	 */
	private List<Landmark> route(Landmark from, Landmark to, DjkMode mode) {
		List<Landmark> rc = new ArrayList<>();
		Landmark at = from;
		rc.add(at);
		for (Path path : Day.findBestPathDijkstra(from, to, maps, mode)) {
			at = path.getStartPoint() == at ? path.getEndPoint() : path.getStartPoint();
			rc.add(at);
		}
		return rc;
	}

	@Test
	void eachModeFindsItsOwnRoute() {
		// 12 km via P is the shortest; minimal climb picks the flat valley even though it is 20
		// km.
		assertEquals(List.of(s, p, e), route(s, e, DijkstraEngine.MODE_SHORTEST));
		assertEquals(List.of(s, q, e), route(s, e, DijkstraEngine.MODE_FASTEST));
		assertEquals(List.of(s, v, e), route(s, e, DijkstraEngine.MODE_MINIMAL_CLIMB));
		// climbing is counted in the direction of travel: from E the pass is as steep
		assertEquals(List.of(e, v, s), route(e, s, DijkstraEngine.MODE_MINIMAL_CLIMB));
	}

	@Test
	void unreachableGivesNoPath() {
		// X has no registered paths, so the result is an empty list.
		assertTrue(Day.findBestPathDijkstra(s, x, maps, DijkstraEngine.MODE_SHORTEST).isEmpty());
	}

	@Test
	void oneWayForbiddenAndStateRulesBlockPaths() {
		// 2: only from the end (P) to the start (S)
		((Path2) sp).setOneWay((short) 2);
		// With sp usable only from P to S, S to E falls back to Q at 14 km, while E to S can still
		// use P.
		assertEquals(List.of(s, q, e), route(s, e, DijkstraEngine.MODE_SHORTEST));
		assertEquals(List.of(e, p, s), route(e, s, DijkstraEngine.MODE_SHORTEST));

		((Path2) sq).setForbidden((short) 1);
		// Forbidding sq leaves only the valley until forbidden paths are accepted again.
		assertEquals(List.of(s, v, e), route(s, e, DijkstraEngine.MODE_SHORTEST));
		UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.set(true);
		assertEquals(List.of(s, q, e), route(s, e, DijkstraEngine.MODE_SHORTEST));

		// paths in a worse state than accepted are left out
		qe.setState(20);
		UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.set(40);
		assertEquals(List.of(s, v, e), route(s, e, DijkstraEngine.MODE_SHORTEST));
	}

	/**
	 * After each insert the last item becomes current, so the next landmark is appended after it
	 * and the gap is routed in shortest mode.
	 */
	private Day planned(Tour tour, Landmark... marks) {
		Day day = new Day(tour, null);
		// like clicks in the insert-after mode: each landmark is appended to the last item
		for (Landmark mark : marks) {
			day.addLandmark(mark, maps, Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.MODE_SHORTEST);
			day.setCur(day.getTourItems().get(day.getTourItems().size() - 1));
		}
		return day;
	}

	private static List<Landmark> landmarks(Day day) {
		List<Landmark> rc = new ArrayList<>();
		for (TourItem item : day.getTourItems())
			rc.add(item.getLandmark());
		return rc;
	}

	@Test
	void clickedLandmarksAreRoutedWithGeneratedItemsBetween() {
		Day day = planned(new Tour(), s, e);
		assertEquals(List.of(s, p, e), landmarks(day));
		assertEquals(TourItem.TYPE.GENERATED, day.getTourItems().get(1).getType());
		// One generated item (P) fills the gap, giving 12 km and 1000 m of climb.
		assertEquals(12.0, day.getLength(), 1e-9);
		assertEquals(1000.0, day.getTotalclimb(), 1.0);

		// inserting V after S re-routes S..E through V and drops the generated pass
		day.setCur(day.getTourItems().get(0));
		day.addLandmark(v, maps, Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.MODE_SHORTEST);
		assertEquals(List.of(s, v, e), landmarks(day));
		assertEquals(20.0, day.getLength(), 1e-9);
	}

	@Test
	void reverseSplitAndTourTotals() {
		// createEmpty gives a tour with a day at index 0, which is replaced by the planned day
		// below.
		Tour tour = Tour.createEmpty(null);
		Day day = planned(tour, s, v, e);
		day.reverse();
		assertEquals(List.of(e, v, s), landmarks(day));
		assertEquals(20.0, day.getLength(), 1e-9);

		tour.getDays().set(0, day);
		tour.setCurrentday(day);
		day.setCur(day.getTourItems().get(1));
		// Splitting at V keeps V at the end of the first day and the start of the second.
		Day second = day.split(day.getTourItems().get(1));
		assertEquals(1, tour.insertAfterCurrent(second));
		assertEquals(List.of(e, v), landmarks(day));
		assertEquals(List.of(v, s), landmarks(second));
		tour.recalcTour(true);
		// The two days add up to 10 + 10 = 20 km.
		assertEquals(20.0, tour.getLength(), 1e-9);
	}

	@Test
	void deletingTheTurnOfARoundTripLeavesTheStartOnce() {
		Day day = planned(new Tour(), s, v, s);
		assertEquals(List.of(s, v, s), landmarks(day));
		// Removing V would leave S next to S; the test expects a single S.
		assertTrue(day.deleteTourItem(day.getTourItems().get(1), null));
		assertEquals(List.of(s), landmarks(day));
	}

	@Test
	void reversedTourIsNumberedInItsNewOrder() {
		Tour tour = Tour.createEmpty(null);
		Day day = planned(tour, s, v, e);
		tour.getDays().set(0, day);
		tour.setCurrentday(day);
		tour.insertAfterCurrent(day.split(day.getTourItems().get(1)));
		tour.reverseTour();
		// Day numbers are zero-based and follow the reversed order.
		assertEquals(0, tour.getDay(0).getDaynumber());
		assertEquals(1, tour.getDay(1).getDaynumber());
	}

	@Test
	void recalculationWaitsForTheOutermostEdit() {
		// An array so the anonymous subclass can increment a captured value.
		int[] runs = { 0 };
		Recalculator<Object> recalc = new Recalculator<Object>() {
			@Override
			protected void applyChanges() {
				runs[0]++;
			}
		};
		Recalculator<Object>.Edit outer = recalc.later();
		Recalculator<Object>.Edit inner = recalc.later();
		// A request made while edits are open is deferred.
		recalc.nowOrLater();
		inner.done();
		// The inner edit closing does not run it, because the outer edit is still open.
		assertEquals(0, runs[0]);
		outer.noopOrNested();
		// The outermost edit runs the pending change once, even via noopOrNested.
		assertEquals(1, runs[0]);
		recalc.later().noopOrNested();
		// With nothing pending, noopOrNested does not run; done (next) always does.
		assertEquals(1, runs[0]);
		recalc.later().done();
		assertEquals(2, runs[0]);
	}
}

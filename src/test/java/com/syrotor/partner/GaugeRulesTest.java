/*
 * Pins down the plain rules behind the gauge dashboard, using JUnit alone with no Android runner.
 * The rules cover which measurements are chosen and how they split into pages, how units convert
 * values and thresholds, and how a saved gauge order is restored and moved. They also cover which
 * preference keys a profile may hold, when a warning starts and ends, how colour zones are stored,
 * and how menu search matches. Each test feeds fixed inputs into static helpers or a fresh
 * GaugeWarningState and checks the exact result.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

/** The rules the gauges rest on: selection, pages, units, order, profiles, warnings and search. */
public class GaugeRulesTest {
    @Test public void measurementSelectionAndPages() {
        // The decoder keeps each usable pid once, in input order. abc is not a number, 999 is
        // dropped and the second 12 repeats, so only 12 and 5 remain.
        assertEquals(List.of(12, 5), List.copyOf(MeasurementPages.decode("12,abc,999,5,12")));
        // Null, empty and input without any usable id all fall back to DEFAULT_PIDS. The set
        // comparison ignores the order of that fallback.
        for (String nothing : new String[] { null, "", "999,x" }) {
            assertEquals(MeasurementPages.DEFAULT_PIDS, Set.copyOf(MeasurementPages.decode(nothing)));
        }
        // Stored in catalog order, whatever order the selection had.
        assertEquals("12,5,92", MeasurementPages.encode(List.of(92, 5, 12)));
        // Connected: the chosen order first, then what else the car supports; unsupported choices drop out.
        assertEquals(List.of(5, 12, 13), pids(MeasurementPages.supportedOrder(values(5, 16, 12), values(12, 13, 5))));
        // active keeps only selected pids that the car reports. 16 is selected but not reported,
        // and 12 is reported but not selected, so just 5 is left.
        assertEquals(List.of(5), pids(MeasurementPages.active(Set.of(5, 16), values(12, 5))));
        List<Integer> seven = List.of(1, 2, 3, 4, 5, 6, 7);
        // Pages round up: 7 gauges at 6 per page need 2 pages, and no gauges at all still give one
        // page.
        assertEquals(2, GaugeDashboard.count(7, 6));
        assertEquals(1, GaugeDashboard.count(0, 6));
        // Page numbers are clamped. At 4 per page, page 9 becomes the last page with 5 to 7, and
        // below, page -1 at 2 per page becomes the first page, 1 and 2.
        assertEquals(List.of(5, 6, 7), GaugeDashboard.page(seven, 9, 4));
        assertEquals(List.of(1, 2), GaugeDashboard.page(seven, -1, 2));
        // An unknown page size means 6.
        assertEquals(List.of(1, 2, 3, 4, 5, 6), GaugeDashboard.page(seven, 0, 5));
        // A whole page moves. At 2 per page, page 0 holds 1,2 and page 1 holds 3,4, so they trade
        // places and the short page with 5 stays last.
        assertEquals(List.of(3, 4, 1, 2, 5), GaugeDashboard.movePage(List.of(1, 2, 3, 4, 5), 0, 1, 2));
        // The same call with target 2 must be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GaugeDashboard.movePage(List.of(1, 2, 3, 4, 5), 0, 2, 2));
    }

    @Test public void unitsChangeOnlyTheDisplay() {
        // The arguments are the source unit, a decimals count and the wanted unit. Fahrenheit is
        // Celsius × 1.8 + 32, so 100 shows as 212 and source turns 212 back into 100.
        GaugeUnits.Unit fahrenheit = GaugeUnits.selected("°C", 1, "°F");
        assertEquals(212, fahrenheit.display(100), 1e-9);
        assertEquals(100, fahrenheit.source(212), 1e-9);
        // Formatting uses a comma and the decimals count: 212,0 with one decimal, and 100 km/h as
        // 62 mph with none. bar still prints 1,50 although 0 decimals were asked.
        assertEquals("212,0", fahrenheit.format(100));
        assertEquals("62", GaugeUnits.selected("km/h", 0, "mph").format(100));
        assertEquals("1,50", GaugeUnits.selected("kPa", 0, "bar").format(150));
        // A wanted unit that does not fit, mph for °C, leaves the source label. An empty wanted
        // unit for 1/min gives the label rpm.
        assertEquals("°C", GaugeUnits.selected("°C", 1, "mph").label());
        assertEquals("rpm", GaugeUnits.selected("1/min", 0, "").label());
        // Asking for 9 decimals gives the first choice 3.
        assertEquals(3, GaugeUnits.choices("km/h", 9).get(0).decimals());
        // Every threshold follows the unit; an absent warning stays absent.
        GaugeAppearance celsius = new GaugeAppearance(0xFFFFFFFF, 0, "", 0, 130, 110d,
                List.of(new GaugeAppearance.Zone(100, 130, 0xFFFF0000)), false, 105d, false, 0xFFFF2020);
        // One converter handles every bound. 0 → 32, 130 → 266, warning 110 → 230, reset 105 →
        // 221, and the zone 100..130 → 212..266.
        GaugeAppearance shown = GaugeUnits.appearance(celsius, fahrenheit::display);
        assertArrayEquals(new double[] { 32, 266, 230, 221, 212, 266 }, new double[] { shown.low(), shown.high(),
                shown.warning(), shown.reset(), shown.zones().get(0).from(), shown.zones().get(0).to() }, 1e-9);
        // Converting back with source restores the Celsius values, e.g. 230 °F back to 110.
        GaugeAppearance back = GaugeUnits.appearance(shown, fahrenheit::source);
        assertEquals(110, back.warning(), 1e-9);
        // The short constructor leaves the warning null, and conversion keeps it null.
        assertNull(GaugeUnits.appearance(new GaugeAppearance(0, 0, "", 0, 130, null), fahrenheit::display).warning());
    }

    @Test public void gaugeOrderIsRestoredAndMoved() {
        // Saved ids come first in saved order. The non-number, the empty item, 99 (not in the
        // list) and the repeated 5 are skipped, then the rest follows in list order.
        assertEquals(List.of(5, 12, 13), MeasurementOrder.arrange(List.of(12, 13, 5), "5,x,,99,5"));
        assertEquals(List.of(12, 13), MeasurementOrder.arrange(List.of(12, 13), ""));
        // Moving down lands after the target, moving up before it.
        assertEquals("2,3,1,4", MeasurementOrder.move(List.of(1, 2, 3, 4), "", 1, 3));
        // Traced: 4 moves up onto 2, so it goes in front of 2.
        assertEquals("1,4,2,3", MeasurementOrder.move(List.of(1, 2, 3, 4), "", 4, 2));
        // The saved order 3 is applied first. Moving 9, which is not in the list, leaves 3,1,2 and
        // still returns it as text.
        assertEquals("3,1,2", MeasurementOrder.move(List.of(1, 2, 3), "3", 9, 1));
    }

    @Test public void profilesHoldOnlyDashboardSettingsUnderValidNames() {
        // Accepted: the selection, the order, and per-gauge and per-page keys with numeric
        // indices.
        for (String key : new String[] { "selected_measurements", "gauge_order", "gauge_12", "gauge_red_12",
                "gauge_5_board_w", "gauge_5_brand_role", "gauge_page_name_2", "gauge_brand_layout" }) {
            assertTrue(key, GaugeProfile.includes(key));
        }
        // Rejected: stored-profile keys themselves, unrelated settings, a page name with a
        // non-numeric index, a version key and the first-vehicle key built from an adapter address
        // and a VIN.
        for (String key : new String[] { "profile_0_name", "profile_0_data_gauge_order", "recording",
                "gauge_page_name_x", "selection_profile_version",
                FirstVehicleProfile.key("00:1d:a5:68:98:8a", "WF0XXXGCDX8J12345") }) {
            assertFalse(key, GaugeProfile.includes(key));
        }
        // capture keeps only entries whose key passes; recording and also gauge_5_low drop out,
        // and the kept values keep their types.
        Map<String, Object> captured = GaugeProfile.capture(Map.of("gauge_order", "5,12", "gauge_5_low", 1.5f,
                "gauge_extrema", false, "recording", "rg-log-1.csv"));
        assertEquals(Map.of("gauge_order", "5,12", "gauge_extrema", false), captured);
        // Names are trimmed. Blank names, 33 characters and line breaks throw.
        assertEquals("Winter", GaugeProfile.name("  Winter  "));
        for (String bad : new String[] { " ", "x".repeat(33), "Win\nter" }) {
            assertThrows(IllegalArgumentException.class, () -> GaugeProfile.name(bad));
        }
    }

    @Test public void warningsWaitForTheDelayAndHoldUntilTheReset() {
        // Warns at or above 110, resets below 105, and the last argument gives a 2000 ms delay.
        GaugeAppearance hot = new GaugeAppearance(0, 0, "", 0, 130, 110d, List.of(), false, 105d, false, 0, 2_000);
        GaugeWarningState state = new GaugeWarningState();
        // 108 is under the warning, so nothing starts; 111 at 1000 starts the delay, and at 2500
        // only 1500 ms have passed.
        assertFalse(state.update(hot, 108d, 0));
        assertFalse(state.update(hot, 111d, 1_000));
        assertFalse(state.update(hot, 112d, 2_500));
        // 110 counts as reached and 3000 − 1000 = 2000 ms meets the delay, so the warning shows.
        assertTrue(state.update(hot, 110d, 3_000));
        // 106 is still above the reset of 105, so the warning holds; 104 falls below and ends it.
        assertTrue(state.update(hot, 106d, 4_000));
        assertFalse(state.update(hot, 104d, 5_000));
        // A pause of more than 3 s, or a clock going back, starts the delay again.
        state.update(hot, 111d, 6_000);
        // 6000 to 8000 is again the full 2000 ms.
        assertTrue(state.update(hot, 111d, 8_000));
        // The gap from 8000 is 4000 ms, more than the 3 s pause, so the delay starts over.
        assertFalse(state.update(hot, 111d, 12_000));
        // 11000 is before 12000, so the delay restarts again; NaN never warns.
        assertFalse(state.update(hot, 111d, 11_000));
        assertFalse(state.update(hot, Double.NaN, 11_500));
        // With the low flag set, 11.5 is a lower limit. This constructor gives no delay, so the
        // first value at the limit warns at once.
        GaugeAppearance low = new GaugeAppearance(0, 0, "", 0, 18, 11.5, List.of(), true, null, false, 0);
        GaugeWarningState battery = new GaugeWarningState();
        assertTrue(battery.update(low, 11.5, 0));
        assertTrue(battery.update(low, 11.5, 500));
        // 11.6 is above the limit and no reset is set, so the warning ends at once; a missing
        // value gives no warning.
        assertFalse(battery.update(low, 11.6, 1_000));
        assertFalse(battery.update(low, null, 1_500));
    }

    @Test public void colourZonesAreStoredAndFilledWithoutOverlap() {
        List<GaugeAppearance.Zone> zones = List.of(new GaugeAppearance.Zone(0, 30, 0xFF00CC40),
                new GaugeAppearance.Zone(90.5, 130, 0xFFFFBD36, 0xFFFF2020));
        String stored = GaugeZones.encode(zones);
        // Each zone becomes from,to and colours in six hex digits without alpha, and zones are
        // joined by semicolons. Decoding gives equal zones, so alpha comes back as FF.
        assertEquals("0.0,30.0,00CC40;90.5,130.0,FFBD36,FF2020", stored);
        assertEquals(zones, GaugeZones.decode(stored));
        assertEquals(List.of(), GaugeZones.decode(" "));
        // Rejected: a trailing empty zone, a missing colour, a non-number bound and a five-digit
        // colour.
        for (String bad : new String[] { stored + ";", "0,30", "0,x,00CC40", "0,30,00CC4" }) {
            assertThrows(bad, IllegalArgumentException.class, () -> GaugeZones.decode(bad));
        }
        // Zones may overlap and come unordered: 0–30 and 20–50 cover 0–50, leaving 50–100 free.
        GaugeAppearance.Zone free = GaugeZones.freeRange(0, 100, List.of(new GaugeAppearance.Zone(20, 50, 1),
                new GaugeAppearance.Zone(0, 30, 1)), 7);
        assertEquals(List.of(50d, 100d), List.of(free.from(), free.to()));
        // A zone covering the whole range leaves nothing free, so the call throws.
        assertThrows(IllegalArgumentException.class, () -> GaugeZones.freeRange(0, 100,
                List.of(new GaugeAppearance.Zone(0, 100, 1)), 7));
    }

    @Test public void menuSearchFindsEveryWordInSomeField() {
        // A null or blank query matches anything.
        assertTrue(MenuSearch.matches(null, "Motordrehzahl"));
        assertTrue(MenuSearch.matches("  ", "Motordrehzahl"));
        // Case and extra blanks are ignored. Each word must occur in some field: ÖL and motor in
        // the name, °c in the unit.
        assertTrue(MenuSearch.matches("ÖL motor", "Motoröltemperatur", "°C"));
        assertTrue(MenuSearch.matches(" kühl  °c ", "Kühlmitteltemperatur", "°C"));
        // km/h occurs in no field, so the query fails even though kühl matches.
        assertFalse(MenuSearch.matches("kühl km/h", "Kühlmitteltemperatur", "°C"));
        // A null field is skipped. bar is not found in kPa, but kpa is.
        assertFalse(MenuSearch.matches("bar", null, "kPa"));
        assertTrue(MenuSearch.matches("kpa", null, "kPa"));
    }

    /**
     * Maps pids to catalog entries in the given order. An unknown pid throws from orElseThrow and
     * fails the test.
     */
    private static List<SuiteMeasurements.Value> values(int... pids) {
        return Arrays.stream(pids).mapToObj(pid -> Arrays.stream(SuiteMeasurements.VALUES)
                .filter(value -> value.pid() == pid).findFirst().orElseThrow()).collect(Collectors.toList());
    }

    private static List<Integer> pids(List<SuiteMeasurements.Value> values) {
        return values.stream().map(SuiteMeasurements.Value::pid).collect(Collectors.toList());
    }
}

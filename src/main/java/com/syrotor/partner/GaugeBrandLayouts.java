/*
 * Holds a catalog of brand cluster templates and derives, per template, which readings a board
 * shows and how each is placed. preset picks a reading list and passes it through order, which
 * moves 12 and 13 to the front according to the template's flags. span, style and anchors then
 * give each reading its tile size, style code and start column on a six-column board. ALL is an
 * immutable shared list, and find returns null for an unknown id; only anchors accepts a null
 * template, while the other methods dereference it.
 */
package com.syrotor.partner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Brand-inspired instrument arrangements. */
final class GaugeBrandLayouts {

    /**
     * The centralRpm and centralSpeed flags decide whether reading 12 or 13 leads. style is passed
     * through unchanged by style() for the readings it covers. color is an ARGB int.
     */
    record Template(
            String id, String name, String description, int color, int style,
            boolean centralRpm, boolean centralSpeed) {
    }

    /**
     * Every entry has style 2, and only fiat sets centralSpeed. The list order is the order find
     * scans in.
     */
    static final List<Template> ALL = List.of(
            new Template("audi", "Audi · Virtual Cockpit Classic", "Weiße Doppelskalen, feine rote Zeiger und mittige Zusatzwerte", 0xFFFF4444, 2, false, false),
            new Template("audi_sport", "Audi · Virtual Cockpit Sport", "Zentraler großer Drehzahlmesser und kompakte Zusatzwerte", 0xFFFF4444, 2, true, false),
            new Template("bmw", "BMW · Live Cockpit OS7", "Gegenläufige, zur Mitte offene Skalen statt Rundinstrumenten", 0xFFFF594B, 2, false, false),
            new Template("mercedes", "Mercedes-Benz · Classic", "Metallringe, feine Turbinenteilung und schlanke Zeiger", 0xFF86CFFF, 2, false, false),
            new Template("mercedes_supersport", "Mercedes-AMG · Supersport", "Großer mittiger Drehzahlmesser mit flankierenden Zusatzwerten", 0xFFFF594B, 2, true, false),
            new Template("vw", "Volkswagen · Golf Digital Cockpit", "Klare weiße Rundskalen mit feinen blauen Konturringen", 0xFF56B9FF, 2, false, false),
            new Template("golf4_tdi", "Golf 4 TDI", "Klassische Golf-IV-Instrumente mit zusätzlichen EOBD-Motorwerten", 0xFF7EACFF, 2, false, false),
            new Template("cupra", "CUPRA · Sport", "Drehzahl im Mittelpunkt mit kupferfarbenem Segmentzeiger", 0xFFCF9778, 2, true, false),
            new Template("cupra_angular", "CUPRA / SEAT · Digital Cockpit", "Kantige seitliche Skalen mit kurzen Leuchtzeigern und Carbon",
                    0xFFFF493D, 2, false, false),
            new Template("cupra_performance", "CUPRA / SEAT · Sport-Informationen",
                    "Drei gleich große Rundinstrumente mit Metallringen für frei gewählte Messwerte",
                    0xFF8FC7FF, 2, false, false),
            new Template("seat", "SEAT · Leon Classic", "Geneigte Beschriftung, rote Zeiger und kontrastreiche Rundskalen",
                    0xFFFF493D, 2, false, false),
            new Template("skoda", "Škoda · Fabia Virtual Cockpit Classic", "Schmale Doppelskalen mit gedrehten Ziffern und zentralem Wertefeld", 0xFFEEEEEE, 2, false, false),
            new Template("skoda_sport", "Škoda · Fabia Virtual Cockpit Sport", "Großer mittiger Drehzahlmesser und flache Zusatzleisten", 0xFFEEEEEE, 2, true, false),
            new Template("ford", "Ford · Mustang Classic", "Metallgefasste Rundinstrumente mit blauen Konturen", 0xFF61BFFF, 2, false, false),
            new Template("porsche", "Porsche · Fünf-Instrumente Classic", "Mittiger Drehzahlmesser, steilere Rundskalen und schmale Zusatzinstrumente", 0xFFFFDA79, 2, true, false),
            new Template("fiat", "Fiat · 500 TFT", "Konzentrische Ringe mit zentralem Wertefeld", 0xFFE4D7BA, 2, false, true),
            new Template("abarth", "Abarth · 595 TFT Sport", "Zentraler Sport-Drehzahlmesser mit rotem Zeiger und Carbon", 0xFFFF493D, 2, true, false),
            new Template("toyota", "Toyota · GR Yaris Digital Sport", "Großer heller Drehzahl-Skalenbogen mit zentralem Wertefeld", 0xFFEEEEEE, 2, true, false));

    static java.util.List<Integer> preset(Template t) {
        // Ids in the second case get the same list as the default branch, so an id missing from
        // the switch behaves like them.
        List<Integer> pids = switch (t.id()) {
            case "audi_sport", "mercedes_supersport", "skoda_sport",
                    "cupra_angular", "toyota" -> List.of(12, 13, 5, 15, 11, 66);
            case "mercedes", "bmw", "vw", "seat", "ford", "audi", "skoda" ->
                    List.of(13, 12, 5, 92, 47, 66);
            case "golf4_tdi" -> Golf4TdiProfile.LIVE_PIDS;
            case "porsche" -> List.of(12, 13, 92, 5, 66);
            case "cupra" -> List.of(12, 13, 5, 15, 11, 66);
            case "fiat" -> List.of(13, 12, 5, 47, 66);
            case "abarth" -> List.of(12, 13, 5, 15, 11, 66);
            case "cupra_performance" -> List.of(11, 5, 92);
            default -> List.of(13, 12, 5, 92, 47, 66);
        };
        // copyOf wraps the ordered result so callers get an unmodifiable list.
        return List.copyOf(order(pids, t));
    }

    static Template find(String id) {
        // This is a linear scan that yields null when no template has the id.
        return ALL.stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * The reading that the template centers goes first, then the other of 12 and 13, then the rest
     * in their given order, with duplicates dropped. For example, [13, 12, 5] with centralRpm
     * becomes [12, 13, 5]. Values containing neither reading only lose their duplicates.
     */
    static java.util.List<Integer> order(java.util.Collection<Integer> values, Template t) {
        LinkedHashSet<Integer> out = new LinkedHashSet<>();
        int primary = t.centralRpm() ? 12 : 13;
        int secondary = primary == 12 ? 13 : 12;
        if (values.contains(primary)) out.add(primary);
        if (values.contains(secondary)) out.add(secondary);
        out.addAll(values);
        return new ArrayList<>(out);
    }

    /** Applies the spatial hierarchy implied by each brand's instrument cluster. */
    static GaugeBoardLayout.Span span(int pid, Template t) {
        // golf4_tdi ignores the general rules: readings 11 and 16 get 2×2 and every other reading
        // gets 1×1.
        if (t.id().equals("golf4_tdi")) {
            int h = pid == 11 || pid == 16 ? 2 : 1, v = pid == 11 || pid == 16 ? 2 : 1;
            return new GaugeBoardLayout.Span(h, v);
        }
        // In cupra_performance every reading is 2×2, which matches the two-column anchors at 0, 2
        // and 4.
        if (t.id().equals("cupra_performance")) return new GaugeBoardLayout.Span(2, 2);
        // For porsche, readings not listed here fall through to the general rules below.
        if (t.id().equals("porsche")) {
            if (pid == 12) return new GaugeBoardLayout.Span(2, 2);
            if (pid == 13 || pid == 5 || pid == 92 || pid == 66 || pid == 15) {
                return new GaugeBoardLayout.Span(1, 2);
            }
        }
        if (t.id().equals("cupra") && pid == 11) return new GaugeBoardLayout.Span(2, 1);
        if (pid == 12 || pid == 13) {
            // With centralRpm, only 12 is tall (2×2) and 13 is 2×1. With centralSpeed only 13 is
            // tall, and with neither flag both are 2×2. For example, fiat gives 12 a 2×1 span and
            // 13 a 2×2 span.
            boolean primary = t.centralRpm() ? pid == 12 : !t.centralSpeed() || pid == 13;
            return new GaugeBoardLayout.Span(2, primary ? 2 : 1);
        }
        boolean supportingTachometer = t.id().equals("cupra") &&
                (pid == 5 || pid == 15);
        return new GaugeBoardLayout.Span(1, supportingTachometer ? 2: 1);
    }

    /** Derives the visual language from the selected template and PID. */
    static int style(int pid, Template t) {
        // golf4_tdi and cupra_performance return 2 for any reading before the general rules.
        // Otherwise readings 12 and 13 and porsche's side readings take the template's style. All
        // other readings get 6 when centralSpeed is set and 3 otherwise.
        if (t.id().equals("golf4_tdi")) return 2;
        if (t.id().equals("cupra_performance")) return 2;
        if (pid == 12 || pid == 13 || (t.id().equals("porsche") &&
                (pid == 5 || pid == 92 || pid == 66 || pid == 15))) return t.style();
        return t.centralSpeed() ? 6 : 3;
    }

    /**
     * Keys are positions in pids, not reading numbers, and values are start columns. Positions
     * without an entry are left out of the map. Any column count other than 6, or a null template,
     * gives an empty map.
     */
    static Map<Integer, Integer> anchors(java.util.List<Integer> pids, Template t, int columns) {
        if (columns != 6 || t == null) return Collections.emptyMap();
        Map<Integer, Integer> out = new HashMap<>();
        // Positions past the third get no anchor here.
        if (t.id().equals("cupra_performance")) {
            // Three equal tiles, each two columns wide.
            for (int i = 0; i < Math.min(3, pids.size()); i++) out.put(i, i * 2);
            return out;
        }
        for (int i = 0; i < pids.size(); i++) {
            int pid = pids.get(i);
            // A centered reading starts at column 2, so a two-wide tile covers columns 2–3 of 0–5.
            // For audi, 12 starts at 0 and 13 at 4; for bmw the two are swapped.
            if (pid == 12) out.put(i, t.centralRpm() ? 2 : t.centralSpeed() || t.id().equals("bmw") ? 4 : 0);
            if (pid == 13) out.put(i, t.centralSpeed() ? 2 : (t.centralRpm() || t.id().equals("bmw")) ? 0 : 4);
            if (t.id().equals("cupra") && pid == 5) out.put(i, 4);
            if (t.id().equals("cupra") && pid == 15) out.put(i, 5);
            // Take the porsche preset [12, 13, 92, 5, 66]: 13 goes to column 0 and 92 to 1 (both
            // one wide), 12 to 2–3, 5 to 4 and 66 to 5. Reading 15 takes column 1 only when 92 is
            // absent.
            if (t.id().equals("porsche") && (pid == 92 ||
                    (pid == 15 && !pids.contains(92)))) out.put(i, 1);
            if (t.id().equals("porsche") && pid == 5) out.put(i, 4);
            if (t.id().equals("porsche") && pid == 66) out.put(i, 5);
        }
        return out;
    }
}

/*
 * Computes layout rectangles for a gauge cockpit as fractions of the drawing area. The two arrange
 * methods turn a list of metric ids into one Slot per metric, in input order. content then divides
 * a slot into boxes for the number, heading, freshness, minimum and maximum. embedded places
 * readout boxes inside a full dial measured in viewport pixels, and angularPoint maps a fraction
 * onto a three-segment outline. Family strings choose between the layouts, and no state is kept
 * between calls.
 */
package com.syrotor.partner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

final class GaugeCockpitLayout {
    // Maps a 0..1 fraction onto the dial outline; x is mirrored unless rightHand is set.
    static Point angularPoint(double rawProgress, boolean rightHand) {
        // The array overload writes into a buffer the caller passes in; this one allocates a fresh
        // pair for each call.
        var point = new float[2];
        angularPoint(rawProgress, rightHand, point);
        return new Point(point[0], point[1]);
    }

    static void angularPoint(double rawProgress, boolean rightHand, float[] destination) {
        // Clamping pins out-of-range progress to the end points, so -0.2 gives the start point
        // (0.18, 0.83) before mirroring.
        float progress = (float) Math.max(0d, Math.min(1d, rawProgress));
        float x;
        float y;
        // Three linear segments: the first quarter runs from (0.18, 0.83) to (-0.92, 0.64), the
        // middle half runs straight down x = -0.92 to y = -0.65, and the last quarter ends at
        // (-0.50, -0.95); for example 0.5 gives local 0.5 and y = 0.64 - 0.645 = -0.005.
        if (progress < 0.25f) {
            float local = progress / 0.25f;
            x = 0.18f - local * 1.10f;
            y = 0.83f - local * 0.19f;
        } else if (progress < 0.75f) {
            float local = (progress - 0.25f) / 0.50f;
            x = -0.92f;
            y = 0.64f - local * 1.29f;
        } else {
            float local = (progress - 0.75f) / 0.25f;
            x = -0.92f + local * 0.42f;
            y = -0.65f - local * 0.30f;
        }
        // Example: progress 0.5 with rightHand false gives (0.92, -0.005).
        destination[0] = rightHand ? x : -x;
        destination[1] = y;
    }

    // Coordinates are relative to the dial radius.
    static Embedded embedded(Box fullDial, float viewportWidth, float viewportHeight) {
        // The centre is taken in pixels, horizontally mid-box and vertically 46% down the box, and
        // the radius is the smaller of 47% of the pixel width and 40% of the pixel height; box
        // (0.2, 0.1, 0.6, 0.9) in 1000x500 gives cx 400, cy 234 and radius min(188, 160) = 160.
        float cx = (fullDial.left() + fullDial.right()) * viewportWidth / 2f;
        float cy = (fullDial.top() + fullDial.height() * 0.46f) * viewportHeight;
        float radius = Math.min(fullDial.width() * viewportWidth * 0.47f,
                fullDial.height() * viewportHeight * 0.40f);
        // Order follows the Embedded components: number, unit, minimum, maximum, then state
        // spanning the whole minimum and maximum row.
        return new Embedded(
                relative(cx, cy, radius, viewportWidth, viewportHeight, -.40f, -.24f, .40f, .06f),
                relative(cx, cy, radius, viewportWidth, viewportHeight, -.25f, .09f, .25f, .22f),
                relative(cx, cy, radius, viewportWidth, viewportHeight, -.31f, .25f, -.02f, .36f),
                relative(cx, cy, radius, viewportWidth, viewportHeight, .02f, .25f, .31f, .36f),
                relative(cx, cy, radius, viewportWidth, viewportHeight, -.31f, .25f, .31f, .36f));
    }
    private static Box relative(float cx, float cy, float radius, float width, float height,
            float left, float top, float right, float bottom) {
        // Offsets in radius units are converted back to viewport fractions; in the example above,
        // left -0.40 becomes (400 - 64) / 1000 = 0.336.
        return new Box((cx + left * radius) / width, (cy + top * radius) / height,
                (cx + right * radius) / width, (cy + bottom * radius) / height);
    }
    static boolean audi(String family) {
        return "audi".equals(family) || "audi_sport".equals(family);
    }

    static boolean supported(String family) {
        return audi(family) || Set.of("cupra", "cupra_angular", "cupra_performance").contains(family);
    }

    static boolean central(String family) { return "audi_sport".equals(family) || "cupra".equals(family); }

    // Performance lays every metric out as a dial in a grid; other families use the role-based layout.
    static List<Slot> arrange(List<Integer> visible, String family, boolean landscape) {
        if (!"cupra_performance".equals(family)) {
            return withoutHeader(arrange(visible, central(family), landscape));
        }
        var result = new ArrayList<Slot>();
        // Landscape uses up to three columns and portrait one; an empty list still gets one column
        // and one row, and yields no slots.
        int columns = landscape ? Math.min(3, Math.max(1, visible.size())) : 1;
        int rows = Math.max(1, (visible.size() + columns - 1) / columns);
        float cellWidth = .94f / columns;
        float cellHeight = .85f / rows;
        for (int index = 0; index < visible.size(); index++) {
            int row = index / columns;
            int column = index % columns;
            int rowStart = row * columns;
            int rowCount = Math.min(columns, visible.size() - rowStart);
            // A short last row is centred: with four metrics in landscape, cellWidth is 0.94 / 3,
            // and the lone fourth cell shifts by one cell width to start at about 0.343.
            float offset = (columns - rowCount) * cellWidth / 2f;
            float left = offset + .03f + column * cellWidth;
            float top = .11f + row * cellHeight;
            // Each cell is inset by 0.02 on the right and bottom, and every grid cell is a dial.
            result.add(new Slot(new Box(left, top,
                    offset + .03f + (column + 1) * cellWidth - .02f,
                    (row + 1) * cellHeight + .11f - .02f), true, false));
        }
        return withoutHeader(result);
    }

    // Rescales the vertical positions so the top header band is dropped.
    private static List<Slot> withoutHeader(List<Slot> slots) {
        // y' = (y - 0.09) / 0.91 maps 0.09 to 0 and keeps 1 at 1, so a grid top of 0.11 becomes
        // about 0.022.
        return slots.stream().map(slot -> new Slot(new Box(slot.box().left(),
                (slot.box().top() - .09f) / .91f, slot.box().right(),
                (slot.box().bottom() - .09f) / .91f), slot.dial(), slot.embedded())).collect(Collectors.toList());
    }

    static Box performanceNumber(Box fullDial, float viewportWidth, float viewportHeight) {
        return embedded(fullDial, viewportWidth, viewportHeight).number();
    }

    /**
     * embedded is set only for role 13 in a sport group, whose box lies inside the central role-12
     * dial.
     */
    record Slot(Box box, boolean dial, boolean embedded) {
    }

    record Content(Box number, Box heading, Box freshness, Box minimum, Box maximum) {
    }

    /**
     * Every box comes from part and is relative to the slot box; fractions above 1 put the minimum
     * and maximum labels slightly below the slot.
     */
    static Content content(Slot slot, String family, int role, int kind) {
        Box box = slot.box();
        boolean performance = "cupra_performance".equals(family);
        if (performance && kind == 2) {
            return new Content(part(box, .31f, .380f, .69f, .540f),
                part(box, .08f, .885f, .92f, .935f), part(box, .10f, .945f, .90f, .980f),
                part(box, .07f, .995f, .46f, 1.035f), part(box, .54f, .995f, .93f, 1.035f));
        }
        if (slot.dial()) {
            // Central or large-style dials move the number into the lower part of the dial.
            boolean central = central(family) && role == 12 || kind >= 3;
            return new Content(part(box, .300f, central ? .730f : .380f, .700f, central ? .830f : .550f),
                part(box, .080f, central ? .880f : .915f, .920f, central ? .930f : .965f),
                part(box, central ? .100f : .300f, central ? .940f : .740f,
                    central ? .900f : .700f, central ? .980f : .790f),
                part(box, .040f, central ? .985f : .990f, .470f, central ? 1.035f : 1.040f),
                part(box, .530f, central ? .985f : .990f, .960f, central ? 1.035f : 1.040f));
        }
        // Non-dial tiles put the heading on top, the number across the middle, freshness below it,
        // and minimum and maximum in the bottom corners.
        return new Content(part(box, .08f, .360f, .92f, .650f), part(box, 0, 0, 1, .210f),
            part(box, 0, .660f, 1, .800f), part(box, 0, .820f, .460f, 1), part(box, .540f, .820f, 1, 1));
    }

    private static Box part(Box parent, float left, float top, float right, float bottom) {
        // Example: parent (0.1, 0.2, 0.5, 0.6) with fractions (0.25, 0.5, 0.75, 1) gives (0.2,
        // 0.4, 0.4, 0.6).
        return new Box(parent.left() + parent.width() * left, parent.top() + parent.height() * top,
            parent.left() + parent.width() * right, parent.top() + parent.height() * bottom);
    }

    record Box(float left, float top, float right, float bottom) {
        float width() { return right - left; }
        float height() { return bottom - top; }
    }

    record Point(float x, float y) {
    }

    record Embedded(Box number, Box unit, Box minimum, Box maximum, Box state) {
        /**
         * Kinds 0 to 3 pick the matching box; any other kind, negative ones included, returns
         * state.
         */
        Box box(int kind) { return switch (kind) { case 0 -> number; case 1 -> unit; case 2 -> minimum; case 3 -> maximum; default -> state; }; }
    }

    // Roles 12 and 13 are the main dials; a repeated one becomes -1 and is laid out as an extra metric.
    static List<Slot> arrange(List<Integer> visible, boolean branded, boolean landscape) {
        Set<Integer> seen = new HashSet<>();
        var deduplicated = new ArrayList<Integer>();
        // Only the first 12 and the first 13 keep their role; later copies become -1 and are laid
        // out as extra tiles, so there is still one entry per input.
        for (int metric : visible) deduplicated.add((metric == 12 || metric == 13) && !seen.add(metric) ? -1 : metric);
        // With a branded layout and both dials present, 13 is shrunk into an embedded readout
        // inside the central 12 dial.
        boolean sportGroup = branded && deduplicated.contains(12) && deduplicated.contains(13);
        // topCount includes the -1 repeats, because they are laid out as tiles too.
        int topCount = (int) deduplicated.stream().filter(metric -> metric != 12 && metric != 13).count();
        var result = new ArrayList<Slot>();
        int topIndex = 0;
        for (int metric : deduplicated) {
            if (metric == 12 || metric == 13) {
                if (sportGroup && metric == 13) {
                    result.add(landscape ? new Slot(new Box(.425f, .40f, .575f, .58f), false, true) : new Slot(new Box(.33f, .28f, .67f, .40f), false, true));
                } else if (branded && metric == 12) {
                    result.add(landscape ? new Slot(new Box(.31f, .10f, .69f, .95f), true, false) : new Slot(new Box(.08f, .09f, .92f, .56f), true, false));
                } else {
                    // When unbranded, or branded with 13 but no 12, 12 takes the left side and 13
                    // the right.
                    result.add(landscape ? new Slot(new Box(metric == 12 ? .015f : .665f, .12f, metric == 12 ? .335f : .985f, .95f), true, false)
                        : new Slot(new Box(metric == 12 ? .025f : .525f, .10f, metric == 12 ? .475f : .975f, .48f), true, false));
                }
                continue;
            }
            // Tiles are sized for at least four metrics, which is two rows of two; more metrics
            // add rows and make each row shorter.
            int count = Math.max(4, topCount);
            // Landscape unbranded puts the tiles in two columns between the side dials at
            // 0.015-0.335 and 0.665-0.985.
            if (landscape && !branded) {
                int rows = (count + 1) / 2;
                int col = topIndex % 2; int row = topIndex / 2;
                float cellHeight = .64f / rows;
                result.add(new Slot(new Box(col == 0 ? .355f : .510f, .24f + row * cellHeight,
                    col == 0 ? .490f : .645f, .24f + (row + 1) * cellHeight - .025f), false, false));
                topIndex++;
            } else {
            int rows = (count + 1) / 2;
            int col = topIndex % 2; int row = topIndex / 2;
            // Branded landscape flanks the centre dial with far-left and far-right columns, and
            // portrait stacks tiles below the dials; unbranded portrait with three tiles gives
            // cellHeight (1 - 0.55 - 0.04) / 2 = 0.205, and the third tile spans 0.755 to 0.942.
            float top = landscape ? .25f : branded ? .61f : .55f;
            float cellHeight = landscape ? .62f / rows : (1f - top - .04f) / rows;
            float left = landscape ? col == 0 ? .025f : .755f : col == 0 ? .040f : .530f;
            float right = landscape ? col == 0 ? .245f : .975f : col == 0 ? .470f : .960f;
            result.add(new Slot(new Box(left, top + row * cellHeight, right,
                top + (row + 1) * cellHeight - .018f), false, false));
            topIndex++;
            }
        }
        // The result is an immutable list with one slot per input metric, in input order.
        return List.copyOf(result);
    }
}

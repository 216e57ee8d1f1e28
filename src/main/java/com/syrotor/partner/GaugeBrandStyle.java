/*
 * Maps a template id to a fixed brand finish: dial shape, arc start and sweep, tick divisions and
 * label spacing, and flags for the center number, round instruments and a carbon default. find
 * builds a fresh instance per call, and null for an unknown id. The instance methods decide which
 * readings are drawn as round instruments and how 12's scale is shown. The static helpers resolve
 * and label the surface finish.
 */
package com.syrotor.partner;

/** Brand finish and scale system. */
final class GaugeBrandStyle {
    enum Shape {
        AUDI, BMW_OPEN, MERCEDES, VW, CUPRA, CUPRA_ANGULAR, PERFORMANCE, SEAT, SKODA, FORD,
        PORSCHE, FIAT, ABARTH, TOYOTA
    }

    final Shape shape;
    final float start, sweep;
    final int divisions, labelEvery;
    final boolean centerNumber, allRound, carbon;
    /**
     * Arguments are positional: shape, start, sweep, divisions, labelEvery, centerNumber,
     * allRound, carbon.
     */
    private GaugeBrandStyle(Shape s, float st, float sw, int d, int l, boolean n, boolean r, boolean c) {
        shape = s; start = st; sweep = sw; divisions = d; labelEvery = l;
        centerNumber = n; allRound = r; carbon = c;
    }

    static GaugeBrandStyle find(String id) {
        return switch (id) {
            case "audi" -> new GaugeBrandStyle(Shape.AUDI, 135, 270, 40, 5, false, false, false);
            case "audi_sport" -> new GaugeBrandStyle(Shape.AUDI, 135, 270, 40, 5, true, false, false);
            // The open BMW and angular CUPRA shapes pass 0 for start and sweep.
            case "bmw" -> new GaugeBrandStyle(Shape.BMW_OPEN, 0, 0, 40, 5, false, false, false);
            case "mercedes", "mercedes_supersport" ->
                    new GaugeBrandStyle(Shape.MERCEDES, 135, 270, 60, 10, false, false, false);
            case "vw" -> new GaugeBrandStyle(Shape.VW, 135, 270, 40, 5, false, false, false);
            case "golf4_tdi" -> new GaugeBrandStyle(Shape.VW, 135, 270, 40, 5, false, true, false);
            case "cupra" -> new GaugeBrandStyle(Shape.CUPRA, 135, 270, 40, 5, true, false, true);
            case "cupra_angular" -> new GaugeBrandStyle(Shape.CUPRA_ANGULAR, 0, 0, 40, 5, false, false, true);
            case "cupra_performance" ->
                    new GaugeBrandStyle(Shape.PERFORMANCE, 135, 270, 40, 5, true, true, false);
            case "seat" -> new GaugeBrandStyle(Shape.SEAT, 130, 280, 40, 5, false, false, false);
            case "skoda", "skoda_sport" ->
                    new GaugeBrandStyle(Shape.SKODA, 140, 260, 40, 5, true, false, false);
            case "ford" -> new GaugeBrandStyle(Shape.FORD, 135, 270, 40, 5, false, false, false);
            case "porsche" -> new GaugeBrandStyle(Shape.PORSCHE, 120, 300, 50, 10, false, true, false);
            case "fiat" -> new GaugeBrandStyle(Shape.FIAT, 120, 300, 40, 5, true, false, false);
            case "abarth" -> new GaugeBrandStyle(Shape.ABARTH, 130, 280, 40, 5, true, false, true);
            case "toyota" -> new GaugeBrandStyle(Shape.TOYOTA, 140, 260, 40, 5, true, false, false);
            default -> null;
        };
    }

    /**
     * Readings 12 and 13 always count as instruments. Others count only for styles with allRound:
     * golf4_tdi, cupra_performance and porsche.
     */
    boolean instrument(int pid) {
        return pid == 12 || pid == 13 || allRound;
    }

    boolean rpmThousands(int pid) {
        return pid == 12;
    }

    /**
     * Only reading 12 is scaled, so a max of 8000 shows as 8.0 and any other reading's max is
     * returned unchanged.
     */
    double displayedScale(double max, int pid) {
        return rpmThousands(pid) ? max / 1000.0 : max;
    }

    /**
     * An explicit matte, carbon or brushed choice is kept. Anything else becomes carbon for brands
     * with the flag (cupra, cupra_angular, abarth) and matte otherwise, including a null brand.
     * The surface argument must be non-null, because a switch on a null String throws.
     */
    static String surface(String surface, GaugeBrandStyle brand) {
        return switch (surface) {
            case "matte", "carbon", "brushed" -> surface;
            default -> brand != null && brand.carbon ? "carbon" : "matte";
        };
    }

    /**
     * Any value outside the three finishes is labelled as the brand default.
     */
    static String surfaceLabel(String s) {
        return switch (s) {
            case "matte" -> "Matt schwarz";
            case "carbon" -> "Carbon";
            case "brushed" -> "Gebürstet";
            default -> "Markenvorgabe";
        };
    }
}

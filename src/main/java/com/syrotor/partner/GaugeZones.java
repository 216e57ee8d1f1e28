/*
 * Utility functions for the colour zones of a gauge: an interpolated gradient colour, the first
 * unused value range for a new zone, and a compact text form for storing zones. encode and decode
 * are meant as a round trip, except that encoding keeps only the RGB bits.
 */
package com.syrotor.partner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

final class GaugeZones {
    static GaugeAppearance.Zone visualGradient(double from,double to) { return new GaugeAppearance.Zone(from,to,0xFF00CC40,0xFFFF2020); }

    static int gradient(int start,int end,double fraction) {
        // The midpoint colour takes each channel's maximum of start and end, so the blend passes
        // through a bright mix instead of a muddy average.
        int max=0xFF000000,from,to; double local; for(int shift:new int[]{16,8,0}) max|=Math.max((start>>shift)&255,(end>>shift)&255)<<shift;
        // Each half is its own linear blend: start (0,200,0) and end (200,0,0) give the midpoint
        // (200,200,0), and fraction 0.25 maps to local 0.5, giving (100,200,0).
        from=fraction<.5?start:max; to=fraction<.5?max:end; local=fraction<.5?fraction*2:(fraction-.5)*2;
        int result=0xFF000000; for(int shift:new int[]{16,8,0}) result|=(int)Math.round(((from>>shift)&255)*(1-local)+((to>>shift)&255)*local)<<shift;
        return result;
    }

    static GaugeAppearance.Zone freeRange(double low,double high,List<GaugeAppearance.Zone> existing,int color) {
        // Walks zones in ascending start order and advances the cursor past each one; with low 0,
        // high 100 and zones [0,40] and [60,100], the first gap found is [40,60].
        double cursor=low; for(GaugeAppearance.Zone zone:existing.stream().sorted(Comparator.comparingDouble(GaugeAppearance.Zone::from)).collect(Collectors.toList())) {
            if (zone.from()>cursor) return new GaugeAppearance.Zone(cursor,zone.from(),color); cursor=Math.max(cursor,zone.to());
        }
        if (cursor<high) return new GaugeAppearance.Zone(cursor,high,color);
        // Reached only when the zones cover everything from low to high.
        throw new IllegalArgumentException("Kein freier Farbbereich. Bestehenden Bereich aendern oder entfernen.");
    }

    static String encode(List<GaugeAppearance.Zone> zones) {
        // Each zone becomes "from,to,RRGGBB", with the end colour appended only when it differs,
        // and zones are joined by ';'; alpha is dropped.
        return zones.stream().map(zone -> zone.from()+","+zone.to()+","+String.format(Locale.ROOT,"%06X",zone.color()&0xFFFFFF)+
            (zone.color()==zone.endColor()?"":","+String.format(Locale.ROOT,"%06X",zone.endColor()&0xFFFFFF)))
            .collect(Collectors.joining(";"));
    }

    static List<GaugeAppearance.Zone> decode(String value) {
        if (value.isBlank()) return Collections.emptyList();
        if (value.length()>1024) throw new IllegalArgumentException("Farbbereiche ungültig."); List<GaugeAppearance.Zone> result=new ArrayList<>();
        // The -1 limit keeps empty trailing pieces, so a stray ';' or ',' yields a wrong part
        // count and throws instead of being skipped silently.
        for(String entry:value.split(";",-1)) { String[] part=entry.split(",",-1);
            if(part.length!=3&&part.length!=4)throw new IllegalArgumentException("Farbbereiche ungültig.");
            // A three-part entry reuses its start colour as the end colour, mirroring how encode
            // omits an equal end colour; unparsable numbers throw NumberFormatException, itself an
            // IllegalArgumentException.
            result.add(new GaugeAppearance.Zone(Double.parseDouble(part[0]),Double.parseDouble(part[1]),
                GaugeAppearance.parseColor(part[2]),GaugeAppearance.parseColor(part.length==4?part[3]:part[2])));
        } return result;
    }
}

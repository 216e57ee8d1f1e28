/*
 * Returns opaque ARGB colours for a procedural background texture that repeats every TILE pixels
 * in both directions. The "carbon" surface splits each tile into 6×6 cells and flips between two
 * weave orientations along diagonal bands, the "brushed" surface draws horizontal grooves every
 * six rows with a speckled grain, and any other name yields one flat colour.
 */
package com.syrotor.partner;

final class GaugeSurface {
    static final int TILE = 24;

    private GaugeSurface() {
    }

    static int pixel(String surface,int x,int y) {
        // floorMod keeps negative coordinates inside 0..23, so x = -1 maps to ux = 23 and the tile
        // repeats seamlessly.
        int ux=Math.floorMod(x,TILE),uy=Math.floorMod(y,TILE);
        if ("carbon".equals(surface)){
            boolean warp=((ux/6)+(uy/6))%4<2;
            int fill=warp?ux%6:uy%6,cross=warp?uy%6:ux%6;
            if (cross==0) return 0xFF10161C; // Trennfaden zwischen den Bündeln
            if (fill==1) return warp?0xFF35414C:0xFF29333E;
            if (fill==4) return 0xFF172029;
            return warp?0xFF26313C:0xFF1E2832;
        }
        if ("brushed".equals(surface)){
            if (uy%6==0) return 0xFF3B3E42; // sichtbares Schleifriefen-Raster
            if (uy%6==1) return 0xFF14171B;
            return (((ux*7)+(uy*3))%11)<3?0xFF303438:0xFF25292D; // kleine Kornverschiebung
        }
        return 0xFF090C10;
    }
}

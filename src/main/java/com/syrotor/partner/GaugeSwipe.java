/*
 * Classifies one touch gesture as a horizontal swipe or a vertical scroll; call begin on
 * touch-down, move while dragging, then end on release or cancel on abort. The axis locks on the
 * first decisive move, and locking vertically deactivates the tracker, so later moves return
 * VERTICAL and end returns 0.
 */
package com.syrotor.partner;

final class GaugeSwipe {
    enum Axis { PENDING, HORIZONTAL, VERTICAL }

    private final float slop,distance;
    private float x,y; private boolean active; private Axis axis=Axis.PENDING;
    GaugeSwipe(float slop,float distance){this.slop=slop;this.distance=distance;}
    void begin(float x,float y){this.x=x;this.y=y;active=true;axis=Axis.PENDING;}
    boolean active(){return active;}
    Axis move(float x,float y){
        if(!active)return Axis.VERTICAL; float dx=Math.abs(x-this.x),dy=Math.abs(y-this.y);
        if(axis==Axis.PENDING){
            // Der Richtungswechsel muss eindeutig sein: vertikales Scrollen
            // darf ein seitlich ausgeführtes Touch nicht sporadisch umkippen.
            if(dx>slop&&dx>dy*1.5f)axis=Axis.HORIZONTAL;
            else if(dy>slop&&dy*1.5f>=dx){axis=Axis.VERTICAL;active=false;}
        }
        return axis;
    }
    int end(float x,float y){
        // Returns 1 for a leftward swipe and -1 for a rightward one: with distance 100, dx = -120
        // and dy = 30 passes both 120 ≥ 100 and 120 > 45, giving 1.
        float dx=x-this.x,dy=y-this.y;int result=active&&axis==Axis.HORIZONTAL&&Math.abs(dx)>=distance&&Math.abs(dx)>Math.abs(dy)*1.5f?(dx<0?1:-1):0;
        cancel();return result;
    }
    void cancel(){active=false;axis=Axis.PENDING;}
}

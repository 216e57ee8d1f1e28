/*
 * Draws one gauge into a rectangle, choosing by style.shape between three layouts. BMW_OPEN gets
 * an open polyline scale, CUPRA_ANGULAR gets a four-joint angular outline, and every other shape
 * gets a round dial with its own bezel and trim. Values reach screen positions through fraction(),
 * which switches to GaugeDialTicks scales for cockpit Audi and angular Cupra speed dials. The
 * cockpit flag is raised only while drawCockpit runs and is read by nearly every size and
 * placement choice. The Paint, Path, RectFs and point array are reused on every draw, and draw()
 * resets the paint and restores the canvas at the end.
 */
package com.syrotor.partner;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.List;
import java.util.Locale;

/** Brand-styled gauge instrument variants. */
final class GaugeBrandInstrument {
    /**
     * Fractions at which the angular outline is sampled through GaugeCockpitLayout.angularPoint;
     * the 0 entry starts the path and the rest extend it.
     */
    private static final double[] ANGULAR_JOINTS = {0, .25, .75, 1};
    private final GaugeAppearance appearance; private final GaugeBrandStyle style; private final int pid, role;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path();
    private final RectF ring = new RectF();
    private final RectF warningBand = new RectF();
    /**
     * The gradient is rebuilt only when the radius or the centre differs from the last draw.
     */
    private Shader metal; private float oldRadius = -1, oldX, oldY;
    /**
     * Chosen once by shape at construction, so tick values stay fixed for the instance and do not
     * depend on the cockpit flag.
     */
    private final List<GaugeDialTicks.Tick> ticks;
    /**
     * Scratch output for bmwPoint and angularPoint; bmwPoint returns this same array, so each
     * result must be read before the next call.
     */
    private final float[] point = new float[2];
    private boolean cockpit;

    GaugeBrandInstrument(GaugeAppearance appearance, GaugeBrandStyle style, int pid, int role) {
        this.appearance = appearance; this.style = style; this.pid = pid; this.role = role;
        ticks = style.shape == GaugeBrandStyle.Shape.CUPRA_ANGULAR
                ? GaugeDialTicks.angular(appearance.low(), appearance.high(), pid)
                : GaugeDialTicks.create(appearance.low(), appearance.high(), pid);
    }

    /** Draws the gauge at cockpit scale. */
    void drawCockpit(Canvas c, Rect b, Double sample, Double peak) { cockpit = true; draw(c, b, sample, peak); cockpit = false; }

    /**
     * Centre and radius come from the bounds: a 200×100 rect outside cockpit gives cx=100,
     * cy=top+40 and r=min(86, 36)=36. A radius under 4 px draws nothing.
     */
    void draw(Canvas c, Rect b, Double sample, Double peak) {
        int save = c.save(); c.clipRect(b);
        float cx=b.exactCenterX(), cy=b.top+b.height()*(cockpit ? .46f : .40f);
        float r=Math.min(b.width()*(cockpit ? .47f : .43f), b.height()*(cockpit ? (style.centerNumber ? .40f : .43f) : .36f));
        // Restores before the early return so the clip does not outlive this call.
        if (r < 4) { c.restoreToCount(save); return; }
        paint.setTypeface(android.graphics.Typeface.create(
                style.shape==GaugeBrandStyle.Shape.PORSCHE ? "sans-serif-condensed" : "sans-serif",
                (style.shape==GaugeBrandStyle.Shape.CUPRA || style.shape==GaugeBrandStyle.Shape.CUPRA_ANGULAR
                || style.shape==GaugeBrandStyle.Shape.SEAT
                || (cockpit && style.shape==GaugeBrandStyle.Shape.AUDI))
                        ? android.graphics.Typeface.BOLD_ITALIC : android.graphics.Typeface.NORMAL));
        switch(style.shape){
            case BMW_OPEN -> openBmw(c,cx,cy,r,sample,peak);
            case CUPRA_ANGULAR -> angular(c,cx,cy,r,sample,peak);
            default -> circular(c,cx,cy,r,sample,peak);
        }
        // Resets shader and typeface so neither leaks into the next draw, then drops the clip.
        paint.setShader(null); paint.setTypeface(android.graphics.Typeface.DEFAULT); c.restoreToCount(save);
    }
    /**
     * Width is floored at 1 px. The shader is cleared here, so code that wants the metal gradient
     * must set it after calling this.
     */
    private void stroke(int color,float w){paint.setStyle(Paint.Style.STROKE);paint.setColor(color);paint.setStrokeWidth(Math.max(1,w));paint.setShader(null);}
    /**
     * The first zone whose closed range holds v wins. The warning threshold is inclusive in either
     * direction, and other values get the default.
     */
    private int tickColor(double v){ for(var z:appearance.zones()) if(v>=z.from()&&v<=z.to()) return z.at(v);
        if(appearance.warning()!=null&&(appearance.warnBelow()?v<=appearance.warning():v>=appearance.warning())) return appearance.warningColor();
        return 0xFFEEF0F3; }
    /**
     * Linear inverse of the appearance range: low 0, high 8 and p=.25 give 2.
     */
    private double value(double p){return appearance.low()+(appearance.high()-appearance.low())*p;}
    private double fraction(double v){
        if(cockpit&&style.shape==GaugeBrandStyle.Shape.AUDI&&GaugeDialTicks.audiSpeed(appearance.low(),appearance.high(),pid))
            return GaugeDialTicks.audiFraction(v);
        if(style.shape==GaugeBrandStyle.Shape.CUPRA_ANGULAR&&GaugeDialTicks.angularSpeed(appearance.low(),appearance.high(),pid))
            return GaugeDialTicks.angularFraction(v);
        return appearance.fraction(v);
    }
    /**
     * The displayed value uses German formatting, so 2.5 prints "2,5", and values within 1e-7 of a
     * whole number drop the decimals. Text too wide shrinks to fit: with r=100 outside cockpit the
     * size is 12 and the room is 31, so a 40 px string is redrawn at 12*31/40=9.3.
     */
    private void label(Canvas c,double v,float x,float y,float r){
        double s=style.displayedScale(v,pid); String txt=String.format(Locale.GERMAN,Math.abs(s-Math.rint(s))<1e-7?"%.0f":"%.1f",s);
        paint.setShader(null);paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.shape==GaugeBrandStyle.Shape.CUPRA?tickColor(v):0xFFE8EDF3);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r*(cockpit ? (pid==13?.10f:.15f) : .12f));
        float available=r*(cockpit&&pid==13?.23f:.31f), measured=paint.measureText(txt);
        if(measured>available) paint.setTextSize(paint.getTextSize()*available/measured);
        c.drawText(txt,x,y,paint);
    }
    /**
     * Draw order sets the overlap. Bezel and trim come first, then cockpit bands, the needle,
     * ticks and labels over it, non-cockpit bands, the peak mark, and last the centre discs, which
     * cover the needle's base.
     */
    private void circular(Canvas c,float cx,float cy,float r,Double sample,Double peak){
        float baseStroke=r*.012f; ring.set(cx-r,cy-r,cx+r,cy+r);
        // Stroke is set before the shader because stroke() clears it. The gradient is rebuilt only
        // when r, cx or cy change.
        if(style.shape==GaugeBrandStyle.Shape.MERCEDES||style.shape==GaugeBrandStyle.Shape.PERFORMANCE
                ||style.shape==GaugeBrandStyle.Shape.FORD||style.shape==GaugeBrandStyle.Shape.FIAT){if(oldRadius!=r||oldX!=cx||oldY!=cy){oldRadius=r;oldX=cx;oldY=cy;metal=new LinearGradient(cx-r,cy-r,cx+r,cy+r,new int[]{0xFFE1E6EC,0xFF39404A,0xFFA0ABB8,0xFF252B32},null,Shader.TileMode.CLAMP);}stroke(0xFFC0C7D0,r*.045f);paint.setShader(metal);c.drawCircle(cx,cy,r,paint);paint.setShader(null);}
        else if(cockpit&&style.shape==GaugeBrandStyle.Shape.AUDI){if(oldRadius!=r||oldX!=cx||oldY!=cy){oldRadius=r;oldX=cx;oldY=cy;metal=new LinearGradient(cx-r,cy-r,cx+r,cy+r,new int[]{0xFFB9C2CC,0xFF41474F,0xFF818A93,0xFF343B42},null,Shader.TileMode.CLAMP);}stroke(0xFF8A939E,r*.026f);paint.setShader(metal);c.drawCircle(cx,cy,r,paint);paint.setShader(null);stroke(0xFFE3E5E8,r*.005f);c.drawCircle(cx,cy,r*.982f,paint);}
        else if(cockpit&&style.shape==GaugeBrandStyle.Shape.CUPRA){stroke(0xFFCAD2D9,baseStroke);c.drawCircle(cx,cy,r,paint);stroke(0xFFE7EDF1,r*.024f);warningBand.set(cx-r*.966f,cy-r*.966f,cx+r*.966f,cy+r*.966f);c.drawArc(warningBand,style.start,style.sweep,false,paint);}
        else{stroke(style.shape==GaugeBrandStyle.Shape.SKODA?0xFF68757E:0xFF61666E,baseStroke);c.drawArc(ring,style.start,style.sweep,false,paint);}
        // Draws 90 fine lines at i/90 of the sweep for i up to 89, so none falls exactly on the
        // sweep's end.
        if(style.shape==GaugeBrandStyle.Shape.MERCEDES)for(int i=0;i<90;i++){double a=Math.toRadians(style.start+style.sweep*i/90.0);stroke(0xFF333E4C,baseStroke*.7f);line(c,cx,cy,r*.96f,r*.88f,a);}
        if(style.shape==GaugeBrandStyle.Shape.FIAT){stroke(0xFFB9B2A5,baseStroke*2f);c.drawCircle(cx,cy,r*.83f,paint);stroke(0xFF554F46,baseStroke*1f);c.drawCircle(cx,cy,r*.66f,paint);}
        if(style.shape==GaugeBrandStyle.Shape.SKODA){stroke(0xFF60717E,baseStroke*2f);c.drawArc(ring,style.start,style.sweep,false,paint);stroke(0xFF485A67,baseStroke);c.drawArc(new RectF(cx-r*.96f,cy-r*.96f,cx+r*.96f,cy+r*.96f),style.start,style.sweep,false,paint);}
        if(style.shape==GaugeBrandStyle.Shape.TOYOTA){stroke(0xFFD9E8F5,r*.09f);c.drawArc(ring,style.start,style.sweep,false,paint);}
        if(style.shape==GaugeBrandStyle.Shape.VW||style.shape==GaugeBrandStyle.Shape.FORD){stroke(appearance.needleColor(),baseStroke*2f);c.drawArc(new RectF(cx-r*.97f,cy-r*.97f,cx+r*.97f,cy+r*.97f),style.start,style.sweep,false,paint);}
        if(style.shape==GaugeBrandStyle.Shape.AUDI){stroke(0xFFD3D9E0,baseStroke);c.drawArc(new RectF(cx-r*.96f,cy-r*.96f,cx+r*.96f,cy+r*.96f),style.start,style.sweep,false,paint);}
        if(cockpit)bands(c,cx,cy,r,baseStroke);
        // Cupra's needle starts at .44r and has no hub; every other needle starts at the centre.
        // Width is 1.8× in cockpit, 2× for Porsche and 1.8× for Ford, else the base stroke.
        if(sample!=null){double a=Math.toRadians(style.start+style.sweep*fraction(sample));float inner=style.shape==GaugeBrandStyle.Shape.CUPRA?r*.44f:0;needle(c,cx,cy,r,a,inner,cockpit?baseStroke*1.8f:(style.shape==GaugeBrandStyle.Shape.PORSCHE?baseStroke*2:(style.shape==GaugeBrandStyle.Shape.FORD?baseStroke*1.8f:baseStroke)));}
        // In tick mode, positions and major flags come from the precomputed ticks through
        // fraction(). Otherwise there are style.divisions equal steps with every labelEvery-th
        // step major: 8 divisions and labelEvery 2 give nine ticks with majors at 0, 2, 4, 6 and
        // 8.
        boolean tickMode=style.shape==GaugeBrandStyle.Shape.AUDI
                || cockpit&&(style.shape==GaugeBrandStyle.Shape.CUPRA||style.shape==GaugeBrandStyle.Shape.PERFORMANCE);
        // An empty tick list gives count -1, so the loop draws nothing.
        int count=tickMode?ticks.size()-1:style.divisions;
        for(int i=0;i<=count;i++){double f=tickMode?fraction(ticks.get(i).value()):i/(double)count,a=Math.toRadians(style.start+style.sweep*f);boolean major=tickMode?ticks.get(i).major():i%style.labelEvery==0;double tickValue=tickMode?ticks.get(i).value():value(f);
            if(cockpit&&style.shape==GaugeBrandStyle.Shape.CUPRA&&major){stroke(0xFF090C10,baseStroke*2);line(c,cx,cy,r*.95f,r*.982f,a);}
            stroke(cockpit?0xFFE4E7EB:tickColor(tickValue),major?baseStroke*2:baseStroke);line(c,cx,cy,r*.92f,r*(major?(cockpit?.86f:.79f):.89f),a);
            // Only cockpit Audi speed dials filter labels through audiSpeedLabel; elsewhere every
            // major tick is labelled.
            boolean audiLabel=!cockpit||style.shape!=GaugeBrandStyle.Shape.AUDI||!GaugeDialTicks.audiSpeed(appearance.low(),appearance.high(),pid)||GaugeDialTicks.audiSpeedLabel(tickValue);
            // Skoda rotates each label to follow the ring: at the bottom (90°) the rotation is
            // (270%180)-90=0, upright, and at the right (0°) it is -90.
            if(major&&audiLabel){float x=cx+(float)Math.cos(a)*r*(cockpit?.75f:.65f),y=cy+(float)Math.sin(a)*r*(cockpit?.75f:.65f)+r*.035f;if(style.shape==GaugeBrandStyle.Shape.SKODA){int s=c.save();float deg=((float)Math.toDegrees(a)+180f)%180f-90f;c.rotate(deg,x,y);label(c,value(f),x,y,r);c.restoreToCount(s);}else label(c,tickValue,x,y,r);} }
        if(!cockpit)bands(c,cx,cy,r,baseStroke);
        // The mark runs from .96r to 1.025r, just past the ring, and the clip rect bounds it.
        if(peak!=null){stroke(0xFFFFBD36,baseStroke*2);double a=Math.toRadians(style.start+style.sweep*fraction(peak));line(c,cx,cy,r*.96f,r*1.025f,a);}
        // The disc is dark unless the surface color is exactly 0xFFEEEEEE, in which case it
        // matches that color.
        if(style.centerNumber){paint.setStyle(Paint.Style.FILL);paint.setColor(appearance.surfaceColor()!=0xFFEEEEEE?0xFF0C1118:0xFFEEEEEE);c.drawCircle(cx,cy,r*.36f,paint);stroke(style.shape==GaugeBrandStyle.Shape.FIAT?0xFFB9B2A5:0xFF708AA8,baseStroke);c.drawCircle(cx,cy,r*.36f,paint);}
        if(cockpit){paint.setStyle(Paint.Style.FILL);paint.setColor(appearance.surfaceColor());c.drawCircle(cx,cy,r*.49f,paint);stroke(0xFF545B63,r*.008f);c.drawCircle(cx,cy,r*.5f,paint);}
        // Only pid 12 gets this caption, placed above the centre in cockpit and below it
        // otherwise.
        if(pid==12){paint.setStyle(Paint.Style.FILL);paint.setTypeface(android.graphics.Typeface.DEFAULT);paint.setColor(0xFFAAB3BF);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(r*.075f);c.drawText("rpm ×1000",cx,cy+r*(cockpit?-.53f:(style.centerNumber?.49f:.3f)),paint);}
    }
    /**
     * Each zone is drawn as 60 arcs colored by z.at at each slice's start. A zone from 6 to 8
     * steps by 2/60. Every arc is widened by .05° so no seams show between slices.
     */
    private void bands(Canvas c,float cx,float cy,float r,float baseStroke){float band=cockpit?r*.90f:r;warningBand.set(cx-band,cy-band,cx+band,cy+band);
        for(var z:appearance.zones())for(int i=0;i<60;i++){double f=z.from()+(z.to()-z.from())*i/60,g=z.from()+(z.to()-z.from())*(i+1)/60;stroke(z.at(f),cockpit?r*.13f:baseStroke*4);c.drawArc(warningBand,style.start+style.sweep*(float)fraction(f),style.sweep*(float)(fraction(g)-fraction(f))+.05f,false,paint);}
        // Used only without zones. warnBelow fills from the start up to the threshold, else from
        // the threshold to the end: p=.8 with a 270° sweep starts at start+216 and spans 54°.
        if(appearance.zones().isEmpty()&&appearance.warning()!=null){float p=(float)fraction(appearance.warning());stroke(appearance.warningColor(),cockpit?r*.13f:baseStroke*4);c.drawArc(warningBand,style.start+(appearance.warnBelow()?0:style.sweep*p),style.sweep*(appearance.warnBelow()?p:1-p),false,paint);}}
    private void line(Canvas c,float cx,float cy,float i,float o,double a){c.drawLine(cx+(float)Math.cos(a)*i,cy+(float)Math.sin(a)*i,cx+(float)Math.cos(a)*o,cy+(float)Math.sin(a)*o,paint);}
    /**
     * Triangle with half-width w across the radius at the inner radius and its tip at .85r; the
     * hub is drawn only when the needle starts at the centre.
     */
    private void needle(Canvas c,float cx,float cy,float r,double a,float inner,float w){float dx=(float)Math.cos(a),dy=(float)Math.sin(a);path.reset();path.moveTo(cx+dx*inner-dy*w,cy+dy*inner+dx*w);path.lineTo(cx+dx*r*.85f,cy+dy*r*.85f);path.lineTo(cx+dx*inner+dy*w,cy+dy*inner-dx*w);path.close();paint.setStyle(Paint.Style.FILL);paint.setColor(appearance.needleColor());c.drawPath(path,paint);if(inner==0){paint.setColor(0xFF151A21);c.drawCircle(cx,cy,r*.06f,paint);stroke(0xFF7A838E,r*.01f);c.drawCircle(cx,cy,r*.06f,paint);}}
    /**
     * b mirrors the layout: role 12 opens to the right, any other role to the left. Forty-one
     * ticks run along bmwPoint with every fifth one major and labelled, nine labels in all. Sample
     * and peak go through appearance.fraction, not fraction(), so no special speed scale applies
     * here.
     */
    private void openBmw(Canvas c,float cx,float cy,float r,Double sample,Double peak){float b=role==12?1:-1;path.reset();path.moveTo(cx+b*r*.15f,cy+r*.78f);path.lineTo(cx+b*r*.84f,cy+r*.32f);path.lineTo(cx+b*r*.91f,cy-r*.56f);path.lineTo(cx+b*r*.35f,cy-r*.93f);path.lineTo(cx-b*r*.30f,cy-r*.93f);stroke(0xFF525E6A,r*.018f);c.drawPath(path,paint);for(int i=0;i<=40;i++){double f=i/40.0;float[]pp=bmwPoint(cx,cy,r,b,(float)f);stroke(tickColor(value(f)),i%5==0?r*.018f:r*.008f);c.drawLine(pp[0],pp[1],pp[0]-b*r*(i%5==0?.12f:.055f),pp[1]+r*.02f,paint);if(i%5==0)label(c,value(f),pp[0]-b*r*.26f,pp[1]+r*.035f,r);}if(sample!=null){float[]pp=bmwPoint(cx,cy,r,b,(float)appearance.fraction(sample));stroke(appearance.needleColor(),r*.025f);c.drawLine(pp[0],pp[1],pp[0]-b*r*.34f,pp[1]+r*.02f,paint);}if(peak!=null){float[]pp=bmwPoint(cx,cy,r,b,(float)appearance.fraction(peak));stroke(0xFFFFBD36,r*.018f);c.drawLine(pp[0],pp[1],pp[0]-b*r*.10f,pp[1],paint);}}
    /**
     * Piecewise linear over the first three polyline segments, split at .25 and .75. p=.5 gives
     * t=.5, x=cx+b*r*.875 and y=cy-r*.12.
     */
    private float[] bmwPoint(float cx,float cy,float r,float b,float p){if(p<.25f){float t=p/.25f;point[0]=cx+b*r*(.15f+t*.69f);point[1]=cy+r*(.78f-t*.46f);}else if(p<.75f){float t=(p-.25f)/.5f;point[0]=cx+b*r*(.84f+t*.07f);point[1]=cy+r*(.32f-t*.88f);}else{float t=(p-.75f)/.25f;point[0]=cx+b*r*(.91f-t*.56f);point[1]=cy+r*(-.56f-t*.37f);}return point;}
    private void angular(Canvas c,float cx,float cy,float r,Double sample,Double peak){
        boolean rpm=role==12;float b=rpm?1:-1;path.reset();
        for(double p:ANGULAR_JOINTS){GaugeCockpitLayout.angularPoint(p,rpm,point);if(p==0)path.moveTo(cx+point[0]*r,cy+point[1]*r);else path.lineTo(cx+point[0]*r,cy+point[1]*r);}
        stroke(0xFF7E8B98,r*.014f);c.drawPath(path,paint);
        // The color strip is 160 straight pieces between consecutive fraction positions, each
        // colored by tickColor at its start.
        for(int i=0;i<160;i++){double v=value(i/160.0);GaugeCockpitLayout.angularPoint(fraction(v),rpm,point);float x=point[0],y=point[1];GaugeCockpitLayout.angularPoint(fraction(value((i+1)/160.0)),rpm,point);stroke(tickColor(v),r*.026f);c.drawLine(cx+x*r,cy+y*r,cx+point[0]*r,cy+point[1]*r,paint);}
        // Past .75 the label height is interpolated along the top edge instead of taken from the
        // tick. Before that it sits above the tick in the first quarter, and exactly at .25 on rpm
        // dials, and below it otherwise. X shifts .12r in the first quarter and .24r after.
        for(var t:ticks){GaugeCockpitLayout.angularPoint(fraction(t.value()),rpm,point);float x=cx+point[0]*r,y=cy+point[1]*r;stroke(tickColor(t.value()),r*(t.major()?.018f:.007f));c.drawLine(x,y,x+b*r*(t.major()?.10f:.045f),y-r*.015f,paint);if(t.major()){double p=fraction(t.value());float ay=p>=.75?cy+(float)(-.48f-((p-.75)/.25)*.43f)*r:y+(p<.25||(rpm&&Math.abs(p-.25)<1e-7)?-.11f:.035f)*r;label(c,t.value(),x+b*r*(p<.25?.12f:.24f),ay,r);}}
        // The needle and peak here are short sideways strokes toward b, not radial needles.
        if(sample!=null){GaugeCockpitLayout.angularPoint(fraction(sample),rpm,point);stroke(appearance.needleColor(),r*.028f);c.drawLine(cx+point[0]*r,cy+point[1]*r,cx+(point[0]+.105f*b)*r,cy+(point[1]-.005f)*r,paint);}
        if(peak!=null){GaugeCockpitLayout.angularPoint(fraction(peak),rpm,point);stroke(0xFFFFBD36,r*.020f);c.drawLine(cx+point[0]*r,cy+point[1]*r,cx+(point[0]+.12f*b)*r,cy+point[1]*r,paint);}
    }
}

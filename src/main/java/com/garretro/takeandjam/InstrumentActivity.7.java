/*
 * Lays out, draws and animates the play surface of an instrument screen, switching among drum
 * faces, chord pads with strings (instrument 1 or 2), bass pads (instrument 6) and two rows of
 * melody lanes. Every rectangle is recomputed on each call from the view size, the top inset and
 * the console's position, so drawing and hit bounds stay in step. sound() stamps a time into
 * ringing and invalidates; the draw methods then turn the elapsed time into glow, vibration or
 * highlight. The outer fields instrument, octave, accidental and selected are read throughout and
 * pick the layout, the notes and the active pads.
 */
package com.garretro.takeandjam;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ScrollView;

public final class InstrumentActivity extends PageActivity {
    private static final String[] BASS_NAMES = {"C", "D", "E", "F", "G", "A", "B"};
    private static final String[] MELODY_CONTROLS = {"八度 +", "八度 −", "按住 升号", "按住 降号"};
    private static final float[] MELODY_CONTROL_Y = {0.189f, 0.317f, 0.485f, 0.613f};
    /**
     * Rows are the two lane rows and columns the eight lanes; the values are in a 1536-high source
     * space and are scaled by melodyHeight()/1536 in melodyLane().
     */
    private static final int[][] HARP_TOP = {{262, 262, 257, 248, 237, 223, 208, 199}, {723, 723, 719, 710, 700, 686, 671, 661}};
    private static final int[][] HARP_END = {{522, 522, 522, 522, 520, 518, 515, 511}, {981, 981, 981, 980, 978, 976, 973, 969}};
    private static final String[] CHORDS = {"C", "G", "Dm", "Am", "Em", "F"};
    private ScrollView consoleArea;
    private int instrument;
    private int octave = 4;
    private int accidental;
    private int selected;
    private final class PlaySurface extends View {
        /**
         * One start time per lane or voice, from SystemClock.uptimeMillis(); 0 means never struck,
         * which every animation treats as silent.
         */
        final long[] ringing = new long[16];
        /**
         * Shared by most drawing methods, so each one resets the shader, shadow, path effect or
         * style it changes.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        PlaySurface() { super(InstrumentActivity.this); }

        /**
         * The glow fades linearly over 0.7 s; at age 0.35 s energy is 0.5, so the glow alpha is
         * round(127.5) = 128 and the bend peaks at half of 4.4dp.
         */
        void guitarStrings(Canvas c, float sourceHeight) {
            long now = SystemClock.uptimeMillis();
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.BUTT);
            for (int i=0;i<notes().length;i++) {
                float age = (now - ringing[i]) / 1000f;
                float energy = ringing[i] > 0 && age >= 0 ? Math.max(0, 1 - age / 0.7f) : 0;
                float x1=stringX(i,0), x2=stringX(i,sourceHeight);
                float bend=(float)Math.sin(age*95f)*energy*dp(4.4f);
                Path path=new Path(); path.moveTo(x1,0); path.quadTo((x1+x2)/2f+bend, sourceHeight/2f, x2, sourceHeight);
                // The shadow is cleared right away so the plain string stroke drawn next carries
                // no glow.
                if (energy > 0) { int glow=Color.argb(Math.round(255f*energy),255,168,46); p.setColor(glow); p.setStrokeWidth(dp(3)); p.setShadowLayer(dp(6),0,0,glow); c.drawPath(path,p); p.clearShadowLayer(); }
                p.setColor(Color.WHITE); p.setShader(new LinearGradient(0,0,getWidth(),getHeight(),
                    new int[]{0xffffe6bd, i<3?0xff996331:0xff808080, 0xffffe6bd},null,Shader.TileMode.CLAMP));
                // Strings get thinner as i grows: i=0 gives 0.45+6·0.21 = 1.71dp, i=5 gives
                // 0.66dp.
                p.setStrokeWidth(dp(.45f+(6-i)*.21f)); c.drawPath(path,p); p.setShader(null);
            }
            // Restores FILL because pixelPad and the text calls share p.
            p.setStyle(Paint.Style.FILL);
        }
        void bassStrings(Canvas c, RectF source) {
            float scale=source.width()/1024f; long now=SystemClock.uptimeMillis();
            // All four strings move together from ringing[0] as a damped sine that is cut off
            // after 0.65 s; the result is signed, so the bow swings both ways.
            float age=(now-ringing[0])/1000f; float energy=ringing[0]>0&&age>=0&&age<0.65f?(float)(Math.exp(-age*7)*Math.sin(age*110)*1.7):0;
            int[][] top={{487,243},{496,189},{508,128},{518,64}};
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.BUTT);
            for(int i=0;i<4;i++){
                float x1=source.left+(486+i*17)*scale,y1=source.top+source.height()*0.19661458f;
                float x2=source.left+(458+i*36)*scale,y2=source.top+source.height()*0.88151044f;
                // Each string starts at an anchor in 1024-wide source units (y over 1536), runs
                // straight to (x1, y1), then curves to (x2, y2) through a midpoint shifted by
                // width·energy/250.
                Path path=new Path(); path.moveTo(source.left+top[i][0]*scale,source.top+top[i][1]/1536f*source.height());
                path.lineTo(x1,y1); path.quadTo((x1+x2)/2+source.width()*energy/250,(y1+y2)/2,x2,y2);
                // Four passes over the same path: a dark outline, a grey body, a dashed lighter
                // layer, and a thin highlight shifted left inside save/restore.
                p.setColor(0xcc000000); p.setStrokeWidth(Math.max(dp(1),(4.8f-i*.65f)*scale)); c.drawPath(path,p);
                float w=Math.max(dp(1.2f),(4.3f-i*.6f)*scale); p.setColor(0xff666666); p.setStrokeWidth(w); c.drawPath(path,p);
                p.setColor(0xffa3a3a3); p.setPathEffect(new DashPathEffect(new float[]{Math.max(dp(.5f),.8f*scale),Math.max(dp(.6f),1.1f*scale)},0)); c.drawPath(path,p);
                p.setPathEffect(null); c.save(); c.translate(-w*.23f,0); p.setColor(0x6bffffff); p.setStrokeWidth(Math.max(dp(.4f),w*.16f)); c.drawPath(path,p); c.restore();
            }
            p.setStyle(Paint.Style.FILL);
        }

        private DrumProjection drumProjection() {
            float top = roomStageTop(), height = playBottom() - top;
            // Fits the 1024-wide art to the width or to the stage height less 64dp, whichever is
            // smaller, and never below 0.01; the left offset then centres it.
            float scale = Math.max(.01f, Math.min(getWidth() / 1024f, Math.max(1, height - dp(64)) / 1028f));
            float left = (getWidth() - 1024f * scale) / 2f;
            float drawTop = top + dp(60) - 110f * scale;
            return new DrumProjection(left, drawTop, scale);
        }

        private float roomStageTop() {
            // 横屏直接从顶部安全区开始；竖屏按宽度留出固定标题高度。
            return getWidth() >= getHeight() ? topInset()
                    : Math.max(topInset(), dp(getWidth() >= dp(390) ? 62 : 50));
        }

        private boolean insideFace(RectF r, float x, float y) {
            float nx = (x - r.centerX()) / (r.width() / 2f), ny = (y - r.centerY()) / (r.height() / 2f);
            // Normalises the point to the face's ellipse, so a point exactly on the rim counts as
            // inside.
            return nx * nx + ny * ny <= 1f;
        }

        void drumOverlay(Canvas c, DrumProjection m) {
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (DrumFace face : DRUM_FACES) {
                RectF card = m.frame(face); float labelY = m.y + face.labelY * m.scale;
                // Hit flash alpha falls from 1 to 0 over 0.55 s after the voice was struck.
                float a=Math.max(0,1-(SystemClock.uptimeMillis()-ringing[face.voice])/1000f/.55f);
                if(a>0){fill.setStyle(Paint.Style.FILL); fill.setColor(Color.argb((int)(.15f*a*255),255,255,255)); c.drawOval(card,fill); fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(dp(2)); fill.setColor(Color.argb((int)(a*.65f*255),255,214,122)); c.drawOval(card,fill);}
                float w=getWidth()*(face.voice==0?.045f:.033f), h=getWidth()*.033f;
                float labelSize=Math.max(dp(9.5f),getWidth()*.023f), gap=dp(2), stackH=h+gap+labelSize;
                // Glyph and label are stacked as one block centred on labelY; voice 0 gets a wider
                // glyph (4.5% of the width against 3.3%).
                float top=labelY-stackH/2; c.save(); c.translate(card.centerX()-w/2,top); drumGlyph(c,fill,face.voice,w,h,0xeb332b21); c.restore();
                fill.setStyle(Paint.Style.FILL); fill.setColor(0xeb332b21); fill.setTextAlign(Paint.Align.CENTER); fill.setTextSize(labelSize);
                fill.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
                c.drawText(face.name, card.centerX(), top+h+gap+labelSize*.85f, fill);
            }
        }
        /**
         * Returns 0 while the view has no root insets.
         */
        float topInset() { WindowInsets in=getRootWindowInsets(); return in==null?0:in.getSystemWindowInsetTop(); }
        private float playTop(){return topInset()+dp(instrument==6?86:76);}
        private float playBottom() {
            // 控制台已布局时以其顶部为界，否则按控制台高度从视图底部估算。
            return (consoleArea != null && consoleArea.getTop() != 0 ? consoleArea.getTop() : getHeight())
                - dp(consoleArea != null && consoleArea.getTop() != 0 ? 4 : consoleH() + 28);
        }
        /**
         * At least 116dp, otherwise the smaller of 58% of playBottom() and the space between
         * playTop() and playBottom() less 54dp.
         */
        float gridHeight() { return Math.max(dp(116), Math.min(playBottom()*.58f,playBottom()-playTop()-dp(54))); }
        /**
         * Two columns by three rows: i%2 picks the column and i/2 the row, so i=3 sits in the
         * right column, second row.
         */
        private RectF chordPad(int i){float w=(getWidth()*.405f-dp(8))/2,h=(gridHeight()-dp(14))/3,x=getWidth()*.0225f+(i%2)*(w+dp(8)),y=playTop()+(i/2)*(h+dp(7));return new RectF(x,y,x+w,y+h);}
        /**
         * Indices 0–3 fill the left column and 4–6 the right one, which is shifted by one side
         * plus 12dp; the square side is never under 44dp.
         */
        private RectF bassPad(int i){float y0=roomStageTop()+dp(86),s=Math.max(dp(44),Math.min((getWidth()*.35f-dp(12))/2f,(playBottom()-y0-dp(65))/4f-dp(10))),x=getWidth()*.052f+dp(10)+(i>=4?dp(12)+s:0),y=y0+(i>=4?i-4:i)*(s+dp(10));return new RectF(x,y,x+s,y+s);} 
        /**
         * The harp art is scaled taller than the visible band; lane and control positions are
         * fractions of this height.
         */
        float melodyHeight(){return Math.max(dp(120),(playBottom()-topInset())/.76f);}
        private RectF melodyModifier(int i,boolean interactive){float w=getWidth(),h=melodyHeight(),cx=.811f*w,cy=topInset()+MELODY_CONTROL_Y[i]*h,targetW=.139f*w,targetH=.114f*h,modW=interactive?Math.max(dp(44),targetW):targetW,modH=interactive?Math.max(dp(44),targetH):targetH;return new RectF(cx-modW/2,cy-modH/2,cx+modW/2,cy+modH/2);} // 触摸用时按键至少 44dp。
        /**
         * Interior lanes span ±2.7% of the width around 0.236+c·0.054; lane 0 reaches out to 0.206
         * and lane 7 to 0.641. For c=3 that gives 0.371–0.425 of the width.
         */
        private RectF melodyLane(int i){int row=i/8,c=i%8;float w=getWidth(),h=melodyHeight(),relative=.236f+c*.054f,center=relative*w,gap=w*.027f,left=c==0?.206f*w:center-gap,right=c==7?.641f*w:center+gap;return new RectF(left,topInset()+HARP_TOP[row][c]*h/1536f,right,topInset()+HARP_END[row][c]*h/1536f);}
        /**
         * Sharp raises each degree a semitone except E and B; flat lowers each except C and F.
         * Octave 4, lane 10, no accidental gives (4+1+1)·12+4 = 76 before ChipInstruments.clamp.
         */
        int melodyNote(int lane){int[] normal={0,2,4,5,7,9,11,12},sharp={1,3,4,6,8,10,11,13},flat={0,1,3,5,6,8,10,12},base=accidental>0?sharp:accidental<0?flat:normal;return ChipInstruments.clamp(instrument,(octave+1+lane/8)*12+base[lane%8]);} 
        /**
         * The eighth lane of a row is the next C, so it takes one more octave: at octave 4 lane 15
         * reads C6. The name ignores accidental.
         */
        String melodyName(int lane){String[] l={"C","D","E","F","G","A","B","C"};return l[lane%8]+(octave+lane/8+(lane%8==7?1:0));} 
        void drawTheme(Canvas c, float w, float h) {
            ThemeStyleUi.pixels(c,p,w,h); p.setTypeface(StyleThemes.font(InstrumentActivity.this)); p.setTextAlign(Paint.Align.CENTER); float top=playTop(), bottom=playBottom();
            p.setColor(ThemeStyleUi.secondary()); p.setTextSize(dp(13)); c.drawText(L10n.t(PhraseScore.instrument(instrument)),w/2,top-dp(30),p);
            // Pads count as active for 180 ms after they were struck; chord and bass pads are
            // active by selected instead, and the sharp and flat controls by the sign of
            // accidental.
            if(drums()){DrumProjection m=drumProjection();for(DrumFace face:DRUM_FACES){RectF r=m.frame(face);pixelPad(c,r.left,r.top,r.width(),r.height(),face.name,SystemClock.uptimeMillis()-ringing[face.voice]<180);}}
            else if(instrument==1||instrument==2){for(int i=0;i<6;i++){RectF r=chordPad(i);pixelPad(c,r.left,r.top,r.width(),r.height(),CHORDS[i],selected==i);}p.setColor(ThemeStyleUi.primary());p.setStrokeWidth(dp(2));for(int i=0;i<notes().length;i++)c.drawLine(stringX(i,top),top,stringX(i,bottom),bottom,p);}
            else if(instrument==6){for(int i=0;i<7;i++){RectF r=bassPad(i);pixelPad(c,r.left,r.top,r.width(),r.height(),BASS_NAMES[i],selected==i);}for(int i=0;i<4;i++){p.setColor(ThemeStyleUi.primary());p.setStrokeWidth(dp(2));float x=w*(.60f+i*.09f);c.drawLine(x,top,x,bottom,p);}}
            else{for(int i=0;i<16;i++){RectF r=melodyLane(i);pixelPad(c,r.left,r.top,r.width(),r.height(),melodyName(i),SystemClock.uptimeMillis()-ringing[i]<180);}for(int i=0;i<4;i++){RectF r=melodyModifier(i,false);pixelPad(c,r.left,r.top,r.width(),r.height(),L10n.t(MELODY_CONTROLS[i]),i==2&&accidental>0||i==3&&accidental<0);} }
        }
        /**
         * Draws a 3dp offset shadow, then the face, a 1dp outline and centred text no larger than
         * 40% of the width; p is left in FILL.
         */
        void pixelPad(Canvas c,float left,float top,float width,float height,String text,boolean active){p.setStyle(Paint.Style.FILL);p.setColor(0xff060916);c.drawRect(left+dp(3),top+dp(3),left+width+dp(3),top+height+dp(3),p);p.setColor(active?ThemeStyleUi.primary():ThemeStyleUi.panel());c.drawRect(left,top,left+width,top+height,p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1));p.setColor(ThemeStyleUi.secondary());c.drawRect(left,top,left+width,top+height,p);p.setStyle(Paint.Style.FILL);p.setColor(active?ThemeStyleUi.background():ThemeStyleUi.text());p.setTextSize(Math.min(dp(12),width*.40f));c.drawText(text,left+width/2,top+height/2+dp(4),p);} 
        float stringX(int i, float y) {
            float[] top=instrument==2?new float[]{572,631,696,757}:new float[]{514,568,624,681,741,798};
            float[] bottom=instrument==2?new float[]{569,630,696,760}:new float[]{503,562,622,682,743,803};
            // Cover-fits the 941×1672 string art with the larger scale and centres it, then
            // interpolates each string's x between its top and bottom positions by the
            // source-space y.
            float scale=Math.max(getWidth()/941f,playBottom()/1672f);
            float py=(y-(playBottom()-1672f*scale)/2)/scale;
            return (getWidth()-941f*scale)/2+(top[i]+(bottom[i]-top[i])*py/(instrument==2?540:670))*scale;
        }
        /**
         * Finds the pair of strings around x and returns a fractional index; halfway between
         * strings 1 and 2 gives 1.5. s stops at len-2, so points past the last string extrapolate,
         * and the divisor is kept at least 1.
         */
        float coordinate(float x,float y) { int len=notes().length;int s=0;while(s<len-2&&x>stringX(s+1,y))s++;return s+(x-stringX(s,y))/Math.max(1,stringX(s+1,y)-stringX(s,y)); }
        /**
         * The lane is clamped into 0–15 to fit ringing; invalidate() starts the redraw that
         * animates from the new stamp. Haptics are on unless the "haptics" preference is false.
         */
        void sound(int lane,int voice) { ringing[Math.max(0,Math.min(15,lane))]=SystemClock.uptimeMillis(); pluck(voice); if(AppSettings.prefs(InstrumentActivity.this).getBoolean("haptics",true))performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); invalidate(); }
        private Rect controlBounds(int i){
            RectF r;
            if(drums()) r=drumProjection().frame(DRUM_FACES[i]);
            else if(light()){
                // Indices 0–15 are lanes and 16–19 the four controls, at the enlarged 44dp touch
                // size.
                if(i<16) r=melodyLane(i);
                else r=melodyModifier(i-16,true);
            }
            else if(instrument==6){ if(i<7) r=bassPad(i); else r=new RectF(getWidth()*.55f,playTop(),getWidth(),playBottom()); }
            else if(i<6) r=chordPad(i); else {float x=stringX(i-6,(playTop()+playBottom())/2f),hit=Math.max(dp(7),getWidth()*.026f);r=new RectF(x-hit,playTop(),x+hit,playBottom());}
            // Clips to the band under the header and above playBottom(); with no overlap the Rect
            // stays empty.
            Rect a=new Rect(); if(r.intersect(0,topInset()+dp(49),getWidth(),playBottom())) r.roundOut(a); return a;
        }
        private String controlLabel(int i){
            if(drums()) return DRUM_FACES[i].name;
            if(light()){
                if(i<16) return TunerCore.name(melodyNote(i));
                return L10n.t(MELODY_CONTROLS[i-16]);
            }
            if(instrument==6) return i<7?BASS_NAMES[i]:L10n.t("选音符后拨弦弹奏")+" · "+BASS_NAMES[selected];
            // Strings are numbered in reverse, so with six notes index 6 is labelled 6 and index
            // 11 is labelled 1.
            return i<6?CHORDS[i]:L10n.t("{0} 弦").replace("{0}",String.valueOf(notes().length-(i-6)));
        }
    }
}

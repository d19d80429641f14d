/*
 * Shows one take as notation inside a rounded card and highlights whatever is sounding. The caller
 * first calls show() with the take, the current bar and the playhead position in beats. show()
 * picks one of four layouts and builds it: a music-box animation, a drum step grid, chord boxes
 * for the current bar, or scrollable numbered notation covering every bar. Each highlightable view
 * is recorded as a Cell with a [start, end) span in beats, and every later show() call only
 * toggles their selection. discontinuity() tells the music box that the playhead jumped.
 */
package com.garretro.takeandjam;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The cells, box, melodyScroll and melodyRows fields are owned by rebuild(). rebuild() empties
 * them before building a new layout, so they always describe the views that are currently
 * attached.
 */
final class PhraseNotationView extends LinearLayout {
    private final ArrayList<Cell> cells = new ArrayList<>(); private final float density=getResources().getDisplayMetrics().density;
    private CircleAudio.Take take; private int bar=-1; private BoxArt box; private ScrollView melodyScroll; private final ArrayList<View> melodyRows=new ArrayList<>();
    PhraseNotationView(Context context){ super(context); setOrientation(VERTICAL); setPadding(dp(14),dp(14),dp(14),dp(14)); setBackground(IosUi.shape(context,IosUi.cardBg(),24)); }
    private int dp(float v){return Math.round(v*density);} private TextView text(String s,int size){TextView t=IosUi.text(getContext(),s,size,IosUi.label(),false);t.setGravity(Gravity.CENTER);return t;}
    void show(CircleAudio.Take take,int bar,double latched,boolean latchedPlaying){ show(take,bar,latched,latchedPlaying,1.0); }
    void show(CircleAudio.Take take,int bar,double latched,boolean latchedPlaying,double playbackRate){
        boolean melody="melody".equals(take.patternKind);
        // The layout is rebuilt when the take changes. For chord and drum layouts it is also
        // rebuilt on every bar change, because they show only one bar. The melody layout already
        // holds all bars, and the music box does not depend on the bar, so neither is rebuilt on a
        // bar change.
        if(take!=this.take || (!melody&&take.instrument!=5&&this.bar!=bar)){ this.take=take; this.bar=bar; rebuild(); }
        // Melody rows are added in bar order, so melodyRows.get(bar) is that bar's row and its top
        // is the scroll target. Out-of-range bars, such as -1, leave the scroll where it is.
        if(melody&&this.bar!=bar){this.bar=bar;if(melodyScroll!=null&&bar>=0&&bar<melodyRows.size())melodyScroll.smoothScrollTo(0,melodyRows.get(bar).getTop());}
        // A cell is highlighted only while playing and only when latched falls in its half-open
        // span. For example, a cell spanning [1, 1.5) lights at beat 1 but not at 1.5. Unselected
        // note glyphs get no background, so only the active note stands out.
        for(Cell c:cells){ boolean now=latchedPlaying&&latched>=c.start&&latched<c.end; c.view.setSelected(now); c.view.setBackground(c.view instanceof NoteGlyph&&!now?null:IosUi.shape(getContext(),now?IosUi.accentSoft(.24f):IosUi.fillBg(),7)); }
        // This converts the beat position to seconds as 60·beats/bpm. The bpm is clamped to at
        // least 1 so a zero tempo cannot divide by zero.
        if(box!=null)box.update(latched,60*latched/Math.max(1,this.take.bpm),latchedPlaying,playbackRate);
    }
    void discontinuity(){ if(box!=null)box.discontinuity(); }
    private void rebuild(){
        removeAllViews(); cells.clear(); box=null; melodyScroll=null; melodyRows.clear();
        // Instrument 5 gets only the music-box animation, 400dp tall, plus a tappable label that
        // opens a dialog with the take's name and credit. The method returns early because none of
        // the notation below applies.
        if(take.instrument==5){setTag("phrase.musicBox");setPadding(0,0,0,0);box=new BoxArt(getContext(),take);addView(box,new LayoutParams(-1,dp(400)));TextView info=text(L10n.t("作品信息"),14);info.setTextColor(IosUi.accent());info.setPadding(dp(12),dp(12),dp(12),dp(12));info.setTag("phrase.musicBox.details");info.setOnClickListener(v->new AlertDialog.Builder(getContext()).setTitle(take.name).setMessage(take.credit).setPositiveButton(L10n.t("好"),null).show());addView(info,new LayoutParams(-1,-2));return;}
        // Drums are chosen for instrument 7 or pattern kind "drums". Chords are chosen for "chord"
        // or an empty kind. Any other kind falls through to melody. The tag records which layout
        // was built.
        setPadding(dp(16),dp(16),dp(16),dp(16)); boolean drums=take.instrument==7||"drums".equals(take.patternKind);boolean chords="chord".equals(take.patternKind)||take.patternKind.isEmpty();setTag(drums?"phrase.drums":chords?"phrase.chords":"phrase.melody");
        // The bar's span in beats; for example, bar 2 with 4 quarters per bar covers [8, 12).
        double start=bar*take.quartersPerBar(), end=start+take.quartersPerBar();
        if(drums){drums(start,end);return;}
        if(chords){
            LinearLayout row=null;
            ArrayList<CircleAudio.Event> barChords=new ArrayList<>();
            ArrayList<CircleAudio.Event> sorted=new ArrayList<>(take.events);
            sorted.sort(Comparator.comparingDouble(CircleAudio.Event::beat));
            String last="";
            // Only events with a chord change are kept, so repeated chord events merge into one
            // span. For example, the sequence C, C, F keeps the first C and the F.
            for(CircleAudio.Event e:sorted)if(!e.chord().isEmpty()&&!e.chord().equals(last)){barChords.add(e);last=e.chord();}
            for(int i=0;i<barChords.size();i++){
                // Each chord lasts until the next kept chord starts, and the last chord lasts
                // until the end of the take.
                CircleAudio.Event e=barChords.get(i);double next=i+1<barChords.size()?barChords.get(i+1).beat():take.beatLength();
                // Chords whose span does not overlap this bar are skipped, so a chord held over
                // from the previous bar still appears.
                if(next<=start||e.beat()>=end)continue;
                // A new row of equal-weight boxes starts every four chords.
                if(cells.size()%4==0){row=new LinearLayout(getContext());addView(row,new LayoutParams(-1,-2));}
                TextView c=text(e.chord(),24);c.setMinHeight(dp(72));c.setContentDescription(e.chord()+" · "+L10n.f("第 %s 拍 · %s",PhraseScore.number(e.beat()+1),e.chord()));LayoutParams p=new LayoutParams(0,-2,1);p.setMargins(dp(3),dp(3),dp(3),dp(3));row.addView(c,p);cells.add(new Cell(c,e.beat(),next));
            }
            // The rest label is added only when no chord overlaps the bar. The return runs in
            // every case.
            if(cells.isEmpty())addView(text(L10n.t("休止"),22));return;
        }
        // In minor keys the reference pitch is raised three semitones before being placed in the
        // octave starting at 60. For example, pc 9 with minor gives floorMod(12, 12) = 0, so the
        // tonic is 60.
        CircleTheory.Key key=new CircleTheory.Key(take.fifths,take.minor); int tonic=Math.floorMod(key.pc()+(take.minor?3:0),12)+60;
        TextView header=text("1 = "+VocalPattern.keyName(tonic%12,false)+"   "+take.beats+"/"+take.meterDenominator,15);header.setGravity(Gravity.START);header.setTypeface(Typeface.create("serif",Typeface.NORMAL));header.setTag("phrase.jianpuKey");addView(header);
        // The scroll view takes the remaining height, via height 0 and weight 1, below the key
        // header.
        melodyScroll=new ScrollView(getContext());melodyScroll.setVerticalScrollBarEnabled(false);LinearLayout column=new LinearLayout(getContext());column.setOrientation(LinearLayout.VERTICAL);melodyScroll.addView(column);LayoutParams scrollLp=new LayoutParams(-1,0,1);scrollLp.topMargin=dp(14);addView(melodyScroll,scrollLp);
        ArrayList<CircleAudio.Event> events=new ArrayList<>(take.events);events.sort(Comparator.comparingDouble(CircleAudio.Event::beat));
        // Every bar of the take is laid out as its own row. This is why show() only scrolls on a
        // bar change.
        for(int b=0;b<PhraseScore.bars(take);b++){
            LinearLayout row=new LinearLayout(getContext());row.setGravity(Gravity.CENTER_VERTICAL);double barStart=b*take.quartersPerBar(),barEnd=barStart+take.quartersPerBar();
            // One slot is made per whole beat that the bar touches, with flexible gaps between
            // slots. symbols() later finds each slot by its "phrase.beat.N" tag, where N is the
            // absolute beat number.
            for(int beat=(int)Math.floor(barStart);beat<Math.ceil(barEnd);beat++){
                View gap=new View(getContext());gap.setMinimumWidth(dp(beat==Math.floor(barStart)?6:10));row.addView(gap,new LayoutParams(0,1,1));
                LinearLayout slot=new LinearLayout(getContext());slot.setTag("phrase.beat."+beat);row.addView(slot,new LayoutParams(LayoutParams.WRAP_CONTENT,dp(53)));
            }
            // pos marks how far into the bar notes or rests have been placed, so any hole before
            // it can be filled with rests.
            double pos=barStart;
            for(int i=0;i<events.size();i++){
                // An event without a positive duration lasts until the next event starts. The
                // final event lasts one beat.
                CircleAudio.Event ev=events.get(i);double evEnd=ev.duration()>0?ev.beat()+ev.duration():(i+1<events.size()?events.get(i+1).beat():ev.beat()+1);
                if(ev.beat()>=barEnd||evEnd<=barStart)continue;
                // Silence between the placed material and this event is filled with rest glyphs.
                if(ev.beat()>pos)symbols(row,pos,Math.min(barEnd,ev.beat()),null,tonic,false);
                // The note is clipped to the bar. If it began in an earlier bar, its first glyph
                // here is drawn as a continuation. pos never moves backward, even when events
                // overlap.
                double s=Math.max(barStart,ev.beat());symbols(row,s,Math.min(barEnd,evEnd),ev,tonic,s>ev.beat()+.001);pos=Math.max(pos,Math.min(barEnd,evEnd));
            }
            // Any space left at the end of the bar becomes rests.
            if(pos<barEnd)symbols(row,pos,barEnd,null,tonic,false);
            View tail=new View(getContext());tail.setMinimumWidth(dp(6));row.addView(tail,new LayoutParams(0,1,1));
            // Each glyph learns how many underlines its neighbours in the same beat slot carry, so
            // beams can join across them. This must run before the bar line is added, because the
            // bar line is also a LinearLayout but holds no NoteGlyph.
            for(int i=0;i<row.getChildCount();i++)if(row.getChildAt(i)instanceof LinearLayout){LinearLayout s=(LinearLayout)row.getChildAt(i);for(int j=0;j<s.getChildCount();j++){NoteGlyph g=(NoteGlyph)s.getChildAt(j);g.beamLeft=j>0?((NoteGlyph)s.getChildAt(j-1)).underlines():0;g.beamRight=j+1<s.getChildCount()?((NoteGlyph)s.getChildAt(j+1)).underlines():0;}}
            // The final bar gets a second, thicker stroke, which makes a double bar line.
            LinearLayout bl=new LinearLayout(getContext());bl.setGravity(Gravity.CENTER_VERTICAL);View line=new View(getContext());line.setBackgroundColor(IosUi.label());bl.addView(line,new LayoutParams(dp(1),dp(34)));if(b==PhraseScore.bars(take)-1){View doubleLine=new View(getContext());doubleLine.setBackgroundColor(IosUi.label());LayoutParams lp=new LayoutParams(dp(3),dp(34));lp.leftMargin=dp(2.5f);bl.addView(doubleLine,lp);}row.addView(bl);
            // Rows are appended in bar order, so melodyRows indexes by bar number for show().
            LayoutParams rowLp=new LayoutParams(-1,dp(53));if(b>0)rowLp.topMargin=dp(14);column.addView(row,rowLp);melodyRows.add(row);
        }
        setContentDescription(null);
    }
    // Splits [from, to) into glyphs measured in twelfths of a beat, never crossing a beat boundary.
    private void symbols(LinearLayout row,double from,double to,CircleAudio.Event e,int tonic,boolean tie){
        // Worked example: from = 0.5 and to = 2 give twelfths 6 to 24. The first glyph has length
        // min(18, 12 − 6) = 6 and spans [0.5, 1) in beat 0. The second has length 12 and spans [1,
        // 2) in beat 1, marked as a tie because e is non-null. Lengths are rounded down to 12, 9,
        // 8, 6, 4 or 3, and the loop repeats for any remainder.
        int twelfth=(int)Math.round(from*12),end=(int)Math.round(to*12);while(twelfth<end){int len=Math.min(end-twelfth,12-Math.floorMod(twelfth,12));len=len>=12?12:len>=9?9:len>=8?8:len>=6?6:len>=4?4:len>=3?3:len;NoteGlyph g=new NoteGlyph(getContext(),e,tonic,len,tie);LinearLayout b=row.findViewWithTag("phrase.beat."+twelfth/12);b.addView(g,new LayoutParams(dp(len==9?30:20),dp(53)));cells.add(new Cell(g,twelfth/12.0,(twelfth+=len)/12.0));tie=e!=null;}
    }
    private void drums(double start,double end){
        // The grid has one step per sixteenth; for example, a 4-quarter bar gives ceil(16) = 16
        // steps.
        String[] names={"底鼓","军鼓","踩镲","高嗵鼓","碎音镲","低嗵鼓","叮叮镲"};int steps=(int)Math.ceil((end-start)*4);HorizontalScrollView scroll=new HorizontalScrollView(getContext());LinearLayout table=new LinearLayout(getContext());table.setOrientation(LinearLayout.VERTICAL);scroll.addView(table);addView(scroll);
        // A drum row is omitted only when that drum has no event anywhere in the take, not just in
        // this bar.
        for(int d=0;d<7;d++){final int drum=d;if(take.events.stream().noneMatch(e->e.note()==drum))continue;LinearLayout row=new LinearLayout(getContext());row.setGravity(Gravity.CENTER_VERTICAL);table.addView(row);row.addView(text(L10n.t(names[d]),12),new LayoutParams(dp(66),dp(36)));
            // A step counts as a hit if any event of that drum starts in [t − 0.001, t + 0.249).
            // This absorbs small timing drift just before the step.
            for(int s=0;s<steps;s++){double t=start+s*.25;boolean hit=take.events.stream().anyMatch(e->e.note()==drum&&e.beat()>=t-.001&&e.beat()<t+.249);TextView c=text(hit?"●":"·",16);c.setTextColor(hit?IosUi.accent():IosUi.secondary());c.setContentDescription(L10n.t(names[d])+" · "+PhraseScore.number(t-start+1)+(hit?" ●":" —"));LayoutParams lp=new LayoutParams(dp(22),dp(28));lp.setMargins(dp(1),dp(3),dp(1),dp(3));row.addView(c,lp);cells.add(new Cell(c,t,t+.25));}}
    }
    private final class NoteGlyph extends View{
        final CircleAudio.Event event; final VocalPattern.Relative pitch; final int length; final boolean carry; int beamLeft,beamRight; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        /**
         * The content description reads "rest" for no event and "extension" for a full-beat
         * continuation. Otherwise it gives the accidental, the scale degree and the octave word,
         * followed by the length in beats (length / 12).
         */
        NoteGlyph(Context c,CircleAudio.Event e,int tonic,int length,boolean carry){super(c);event=e;this.length=length;this.carry=carry;pitch=e==null?null:VocalPattern.rebased(new VocalPattern.Note(0,1,e.note()),tonic);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);setContentDescription((e==null?L10n.t("休止"):carry&&length==12?L10n.t("延长"):(pitch.accidental>0?L10n.t("升"):pitch.accidental<0?L10n.t("降"):"")+pitch.degree+(pitch.octave>0?L10n.t(" 高音"):pitch.octave<0?L10n.t(" 低音"):""))+" · "+L10n.f("时值 %s 拍",PhraseScore.number(length/12.0)));}
        /**
         * Underline count by length in twelfths: 12 → 0, 8 → 0, 9/6/7/10/11 → 1, 4 → 1, and
         * 1/2/3/5 → 2.
         */
        int underlines(){return length==8?0:length==4?1:length<6?2:length<12?1:0;}
        /**
         * A rest draws "0", a full-beat continuation draws a dash, and otherwise the scale degree
         * is drawn.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);float x=dp(10),y=dp(31);p.setColor(isSelected()?IosUi.accent():IosUi.label());p.setTextAlign(Paint.Align.CENTER);p.setTextSize(dp(21));p.setTypeface(Typeface.create("serif",Typeface.NORMAL));canvas.drawText(pitch==null?"0":(carry&&length==12?"—":Integer.toString(pitch.degree)),x,y,p);
            // Up to three octave dots go above the digit for high octaves and below it for low
            // ones. Underline i extends to the glyph edge on a side whose neighbour also has that
            // line, which forms a beam. Length 9 also gets a dot, and lengths 4 and 8 get a small
            // "3".
            if(pitch!=null&&(!carry||length!=12)){p.setTextSize(dp(12));if(pitch.accidental!=0)canvas.drawText(pitch.accidental>0?"♯":"♭",x-dp(12),y-dp(12),p);for(int i=0;i<Math.min(3,Math.abs(pitch.octave));i++)canvas.drawCircle(x,pitch.octave>0?y-dp(26+5*i):y+dp(17+5*i),dp(1.7f),p);}int u=underlines();p.setStrokeWidth(dp(1.4f));for(int i=0;i<u;i++){float left=beamLeft>i?0:dp(3),right=beamRight>i?getWidth():getWidth()-dp(3);canvas.drawLine(left,y+dp(5+4*i),right,y+dp(5+4*i),p);}if(length==9)canvas.drawCircle(x+dp(13),y-dp(8),dp(2),p);if(length==4||length==8){p.setTextSize(dp(10));canvas.drawText("3",x,y-dp(34),p);}}
    }private record Cell(View view,double start,double end){}
    private static final class BoxArt extends View{
        /**
         * The barrel is split into 48 horizontal bands whose edges are mapped through asin. Bands
         * near the top and bottom edges therefore cover a larger angle, so the flat texture looks
         * wrapped around a cylinder.
         */
        private static final int BANDS=48;private static final double[] BAND_A=new double[BANDS],BAND_B=new double[BANDS];static{for(int i=0;i<BANDS;i++){BAND_A[i]=Math.asin(i/(double)BANDS*2-1)/(2*Math.PI);BAND_B[i]=Math.asin((i+1)/(double)BANDS*2-1)/(2*Math.PI);}}
        final Bitmap cabinet,plate,gear,surface;final MusicBoxTineMotion tines;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG),backdrop=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final Typeface brandingTypeface=Typeface.create("serif",Typeface.BOLD);final RectF cabinetRect=new RectF(),backgroundRect=new RectF(),plateRect=new RectF(0,0,1536,1024),tinePlateRect=new RectF(),gearRect=new RectF(-156,-156,156,156),barrelRect=new RectF(509,112,1378,503),textureRect=new RectF();final Path barrelClip=new Path();final LinearGradient barrelShade=new LinearGradient(0,112,0,503,new int[]{0x99000000,0,0x38ffffff,0,0xb8000000},new float[]{0,.30f,.42f,.55f,1},Shader.TileMode.CLAMP);
        boolean playing;boolean resetPosition;double basePosition,playbackRate=1;long baseTime;double position;final double beatsPerSecond;
        /**
         * There are 30 tines, driven by cues built from every event's beat, note and gain.
         */
        BoxArt(Context context,CircleAudio.Take take){super(context);cabinet=IosArtwork.load(context,"MusicBoxCabinet");plate=IosArtwork.load(context,"MusicBoxMechanismPlate");gear=IosArtwork.load(context,"MusicBoxBrassGear");surface=IosArtwork.load(context,"MusicBoxBarrelSurface");barrelClip.addRoundRect(barrelRect,20,20,Path.Direction.CW);backdrop.setAlpha(102);setContentDescription(L10n.t("八音盒"));ArrayList<MusicBoxTineMotion.Cue>cues=new ArrayList<>();for(CircleAudio.Event e:take.events)cues.add(new MusicBoxTineMotion.Cue(e.beat(),e.note(),e.gain()));tines=new MusicBoxTineMotion(30,take.beatLength(),cues);beatsPerSecond=Math.max(1,take.bpm)/60.0;}
        /**
         * Clearing the motion now and deferring the reset to the next update() gives the tines the
         * new position and time together.
         */
        void discontinuity(){resetPosition=true;tines.clearMotion();invalidate();}
        /**
         * Normal calls advance the tines at beats-per-second × rate, with the rate floored at
         * 0.01. When stopped and the tines are still, a single redraw is enough. Otherwise frames
         * are posted about every 33 ms.
         */
        void update(double latched,double liveBasePosition,boolean latchedPlaying,double rate){long now=SystemClock.elapsedRealtimeNanos();double safeRate=Math.max(.01,rate);if(resetPosition){tines.discontinuity(latched,latchedPlaying,now);resetPosition=false;}else tines.update(latched,latchedPlaying,now,beatsPerSecond*safeRate);basePosition=liveBasePosition;baseTime=now;playbackRate=safeRate;playing=latchedPlaying;position=basePosition;if(!latchedPlaying&&!tines.moving(now))invalidate();else postInvalidateDelayed(33L);}
        /**
         * Clearing playing stops onDraw from scheduling further frames once the view is detached.
         */
        @Override protected void onDetachedFromWindow(){playing=false;super.onDetachedFromWindow();}
        /**
         * While playing, position, which is in seconds, is extrapolated from the last update()
         * using the elapsed time and the playback rate.
         */
        @Override protected void onDraw(Canvas c){c.drawColor(0xFF29190F);long now=SystemClock.elapsedRealtimeNanos();if(playing)position=basePosition+(now-baseTime)/1e9*playbackRate;
            // Dimmed aspect-fill backdrop, then the cabinet scaled to full width and centered vertically.
            float fill=Math.max(getWidth()/1024f,getHeight()/1536f),sourceW=1024f*fill,sourceH=1536f*fill;backgroundRect.set((getWidth()-sourceW)/2f,(getHeight()-sourceH)/2f,(getWidth()+sourceW)/2f,(getHeight()+sourceH)/2f);c.drawBitmap(cabinet,null,backgroundRect,backdrop);float scale=getWidth()/1024f;c.save();c.translate(0,(getHeight()-scale*1536)/2f);c.scale(scale,scale);cabinetRect.set(0,0,1024,1536);c.drawBitmap(cabinet,null,cabinetRect,p);p.setColor(0xFF3D1F09);p.setTextAlign(Paint.Align.CENTER);p.setTextSize(31);p.setTypeface(brandingTypeface);c.drawText("TAKE & JAM",512,1248,p);
            // Mechanism plate, gears, barrel and tines are all drawn in the plate's coordinates.
            c.translate(125,500);c.scale(.50390625f,.50390625f);c.drawBitmap(plate,null,plateRect,p);
            // Gears turn 0.65 rad per second, with the middle gear reversed. The barrel's phase
            // advances one full texture turn every 10 seconds. Each band's texture is offset by
            // its start angle plus the phase, wrapped into [0, 1); the +2 keeps the value
            // positive. A second copy is drawn where a band wraps past the texture's end. Each
            // tine is drawn as a clipped strip of the plate, shifted sideways by its displacement.
            // Strips with displacement under 0.05 are skipped because the base plate already shows
            // them.
            for(int i=0;i<3;i++){c.save();c.translate(225,200+i*300);c.rotate((float)(position*(i==1?-.65:.65)*180/Math.PI+i*180/32));c.drawBitmap(gear,null,gearRect,p);c.restore();}c.save();c.clipPath(barrelClip);double phase=(position*.1)%1;for(int i=0;i<BANDS;i++){double ta=i/(double)BANDS,tb=(i+1)/(double)BANDS;double aa=BAND_A[i],ab=BAND_B[i];double tc=(aa+phase+2)%1;float height=(float)((tb-ta)*391/(ab-aa));float y=(float)(112+391*ta);c.save();c.clipRect(509,y,1378,(float)(112+391*tb+.5));textureRect.set(509,(float)(y-tc*height),1378,(float)(y+(1-tc)*height));c.drawBitmap(surface,null,textureRect,p);if(tc+ab-aa>1){textureRect.offset(0,height);c.drawBitmap(surface,null,textureRect,p);}c.restore();}p.setShader(barrelShade);c.drawRect(509,112,1378,503,p);p.setShader(null);c.restore();for(int i=0;i<30;i++){float d=(float)tines.displacement(i,now);if(Math.abs(d)<.05f)continue;float x=(float)(514+28.4*i);c.save();c.clipRect(x,510,x+28.4f,755);tinePlateRect.set(0,0,1536,1024);tinePlateRect.offset(d,0);c.drawBitmap(plate,null,tinePlateRect,p);c.restore();}c.restore();
            // Frames keep re-posting themselves only while playing or while tines are still
            // settling.
            if(playing||tines.moving(now))postInvalidateDelayed(33L);}
    }
}

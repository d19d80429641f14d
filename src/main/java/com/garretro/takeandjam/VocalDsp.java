/*
 * Tracks the pitch of a mono signal. analyze treats samples as 44100 Hz, cuts them into frames
 * every 441 samples, and skips frames below a level gate taken from the loud blocks. For each
 * remaining frame it asks estimate for a fundamental frequency and stores it as a MIDI note
 * number. estimate high-passes and decimates a window, picks candidate periods from a normalized
 * autocorrelation, and keeps the candidate whose harmonics explain most of the peak power found by
 * PitchSpectrum. fft and its twiddle cache are shared by every worker thread.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class VocalDsp {
    private VocalDsp() {}

    /**
     * One analysis step: start time in seconds, pitch as a MIDI note number or NaN when no
     * estimate, the frame's RMS, and harmonic support, which is 0 when there is no estimate.
     */
    static final class Frame {
        final double time;
        final double pitch;
        final double rms;
        final double support;
        Frame(double t, double p, double r, double s) { time=t; pitch=p; rms=r; support=s; }
        boolean hasPitch() { return !Double.isNaN(pitch); }
    }

    /**
     * Result of estimate: frequency in Hz, autocorrelation clarity capped at 1, uncertainty in
     * cents, RMS after high-pass, harmonic power share, and the number of peaks matched as
     * harmonics.
     */
    static final class Estimate {
        final double frequency, clarity, uncertainty, rms, harmonicSupport;
        final int harmonicCount;
        Estimate(double f, double c, double u, double r, double s, int n) {
            frequency=f; clarity=c; uncertainty=u; rms=r; harmonicSupport=s; harmonicCount=n;
        }
    }

    static final class Cancelled extends RuntimeException { Cancelled() { super("cancelled"); } }

    /**
     * minimumRms is the level gate analyze used to decide which frames get a pitch search.
     */
    static final class Analysis {
        final Frame[] frames; final double minimumRms;
        Analysis(Frame[] f,double m){frames=f;minimumRms=m;}
    }

    /**
     * Cos and negated-sin tables keyed by transform size, each with n/2 entries, which covers
     * every butterfly index k = j*step.
     */
    private static final ConcurrentHashMap<Integer,double[][]> TWIDDLES=new ConcurrentHashMap<>();
    private static double[][] twiddles(int n){
        return TWIDDLES.computeIfAbsent(n,key->{
            double[] c=new double[key/2],s=new double[key/2];
            for(int i=0;i<key/2;i++){
                double a=2*Math.PI*i/key;
                c[i]=Math.cos(a); s[i]=-Math.sin(a);
            }
            return new double[][]{c,s};
        });
    }
    /**
     * In-place radix-2 FFT using the e^(-2πik/n) sign; n must be a power of two. The first loop
     * reorders samples into bit-reversed positions, with j acting as a reversed counter. Each
     * stage then reads the size-n table with stride n/len, so one table serves every stage.
     */
    static void fft(double[] re,double[] im,int n){
        for(int i=1,j=0;i<n;i++){
            int bit=n>>1;
            while((j&bit)!=0){j^=bit;bit>>=1;}
            j^=bit;
            if(i<j){double t=re[i];re[i]=re[j];re[j]=t;t=im[i];im[i]=im[j];im[j]=t;}
        }
        double[][] tw=twiddles(n); double[] c=tw[0],s=tw[1];
        for(int len=2;len<=n;len<<=1){
            int half=len>>1,step=n/len;
            for(int i=0;i<n;i+=len){
                int k=0;
                for(int j=0;j<half;j++,k+=step){
                    int a=i+j,b=a+half;
                    double tr=re[b]*c[k]-im[b]*s[k],ti=re[b]*s[k]+im[b]*c[k];
                    re[b]=re[a]-tr;im[b]=im[a]-ti;re[a]+=tr;im[a]+=ti;
                }
            }
        }
    }
    // Power spectrum of a real signal computed with a half-size complex FFT.
    static double[] realPowers(double[] x,int n){
        // Even samples go into re and odd ones into im, so one FFT of n/2 points covers both
        // halves; the loop below separates and recombines them using the size-n twiddles.
        int half=n/2; double[] re=new double[half],im=new double[half];
        for(int i=0;i<n;i++) if((i&1)==0)re[i/2]=x[i]; else im[i/2]=x[i];
        fft(re,im,half); double[] out=new double[half]; double[][] tw=twiddles(n);
        for(int k=1;k<half;k++){
            int m=half-k; double er=re[k],ei=im[k],or=re[m],oi=-im[m];
            double ero=(ei-oi)/2,eio=-((er-or)/2);
            double ro=(er+or)/2+ero*tw[0][k]-eio*tw[1][k], io=(ei+oi)/2+ero*tw[1][k]+eio*tw[0][k];
            out[k]=ro*ro+io*io;
        }
        out[0]=re[0]*re[0];
        return out;
    }
    /**
     * Offset of the vertex of the parabola through three equally spaced values, clamped to ±0.5
     * and 0 when the values are collinear. Example: 1, 2, 1.5 gives den -1.5 and offset +0.167,
     * toward the larger neighbour.
     */
    static double parabola(double left,double center,double right){
        double den=left-2*center+right;
        return Math.abs(den)>1e-20?Math.max(-0.5,Math.min(0.5,.5*(left-right)/den)):0;
    }
    /**
     * Euclid's algorithm; gcd(0,h) is h, so estimate can start its running value at 0.
     */
    static int gcd(int a,int b){while(b!=0){int t=a%b;a=b;b=t;}return a;}

    /**
     * Second-order low- or high-pass in direct form I, applied in place. The history starts as if
     * x[0] had been held forever: the output history is x[0] for the low-pass, which passes DC,
     * and 0 for the high-pass, which blocks it. This avoids a start-up step.
     */
    private static void biquad(double[] x,double rate,double cutoff,boolean high,double Q){
        double omega=2*Math.PI*cutoff/rate,cos=Math.cos(omega),alpha=Math.sin(omega)/(2*Q),a0=1+alpha;
        double b0=(high?(1+cos)/2:(1-cos)/2)/a0,b1=(high?-2:2)*b0,a1=-2*cos/a0,a2=(1-alpha)/a0;
        double x1=x.length>0?x[0]:0,y1=high?0:x1,x2=x1,y2=y1;
        for(int i=0;i<x.length;i++){
            double in=x[i],out=b0*in+b1*x1+b0*x2-a1*y1-a2*y2;
            x[i]=out;x2=x1;x1=in;y2=y1;y1=out;
        }
    }

    static Estimate estimate(double[] raw,double rate,double min,double max){return estimate(raw,rate,min,max,.82);}
    static Estimate estimate(double[] raw,double rate,double min,double max,double threshold){
        if(!(rate>=8000&&min>0&&max>min&&raw.length>=64))return null;
        for(double v:raw)if(Double.isNaN(v)||Double.isInfinite(v))return null;
        double[] x=raw.clone();
        // zero-phase high-pass: filter, reverse, filter again, reverse back
        for(int p=0;p<2;p++){
            // The cutoff is 20 Hz or 65% of the lowest accepted pitch, whichever is lower.
            biquad(x,rate,Math.min(20,.65*min),true,0.707106781186548);
            for(int a=0,b=x.length-1;a<b;a++,b--){double t=x[a];x[a]=x[b];x[b]=t;}
        }
        double total=0; for(double v:x)total+=v*v;
        // rms holds the mean square here; the root is taken only when the Estimate is built.
        double rms=total/x.length; if(!(rms>1e-9))return null;

        // Decimates by an integer factor so that lowRate stays at 12 kHz or above: 44100 gives
        // ratio 3 and lowRate 14700. The two low-pass sections use fourth-order Butterworth Q
        // values with cutoff 0.32*lowRate (4704 Hz), run at the full rate before every ratio-th
        // sample is kept.
        int ratio=Math.max(1,(int)(rate/12000));
        double lowRate=rate/ratio;
        if(ratio>1){double cut=0.32*lowRate;biquad(x,rate,cut,false,0.541196100146197);biquad(x,rate,cut,false,1.306562964876377);}
        int n=(x.length+ratio-1)/ratio; double[] down=new double[n];
        for(int i=0;i<n;i++)down[i]=x[i*ratio];

        // Lags span lowRate/max to lowRate/min, bounded to 2..n/2-1. ac is filled up to hi+1 so
        // every lag in range has both neighbours for the peak test.
        int lo=Math.max(2,(int)(lowRate/max)), hi=Math.min(n/2-1,(int)Math.ceil(lowRate/min));
        if(lo>=hi)return null;

        // normalized autocorrelation using prefix sums of squared samples
        double[] prefix=new double[n+1]; for(int i=0;i<n;i++)prefix[i+1]=prefix[i]+down[i]*down[i];
        double[] ac=new double[hi+2];
        for(int lag=0;lag<=hi+1;lag++){
            int count=n-lag; double sum=0;
            for(int i=0;i<count;i++)sum+=down[i]*down[i+lag];
            // The denominator is the energy of the first count samples plus that of the last count
            // samples. This makes ac[0] exactly 1, and ac[lag] reaches 1 when the signal repeats
            // exactly at that lag.
            double denom=prefix[count]+prefix[n]-prefix[lag];
            ac[lag]=2*sum/Math.max(denom,1e-20);
        }
        ArrayList<Integer> lags=new ArrayList<>(); double best=Double.NEGATIVE_INFINITY;
        for(int lag=lo;lag<=hi;lag++){
            double y=ac[lag]; if(y>ac[lag-1]&&y>=ac[lag+1]){lags.add(lag);best=Math.max(best,ac[lag]);}
        }
        if(lags.isEmpty()||best<threshold)return null;
        ArrayList<Integer> close=new ArrayList<>();
        // Candidates are peaks at or above both the threshold and 90% of the best, in increasing
        // lag order, at most 16.
        for(int lag:lags)if(ac[lag]>=Math.max(threshold,best*.9)){close.add(lag);if(close.size()==16)break;}

        PitchSpectrum spec=new PitchSpectrum(down,lowRate);
        List<Peak> peaks=spec.peaks(min*.8,Math.min(5000,lowRate*.45)); double strongest=0;
        for(Peak p:peaks)strongest=Math.max(strongest,p.power); if(!(strongest>0))return null;
        ArrayList<Peak> strong=new ArrayList<>(); double total2=0;
        // Peaks under 0.25% of the strongest are left out of both the harmonic matching and the
        // total.
        for(Peak p:peaks)if(p.power>=strongest*.0025){strong.add(p);total2+=p.power;}

        double chosen=0,chosenScore=0,clarity=0; boolean found=false;
        ArrayList<int[]> bestHarm=null; ArrayList<Peak> bestPeaks=null;
        for(int lag:close){
            double frequency=lowRate/(lag+parabola(ac[lag-1],ac[lag],ac[lag+1])); if(frequency<min||frequency>max)continue;
            int common=0; double harmonicPower=0;
            ArrayList<int[]> harm=new ArrayList<>(); ArrayList<Peak> harmPeaks=new ArrayList<>();
            for(Peak p:strong){
                // A peak counts as harmonic h when its ratio rounds to 1..20 and lies within 40
                // cents of h times the candidate. If the matched h values share a factor, for
                // example only 2 and 4, the gcd is not 1 and the candidate is skipped below.
                int h=(int)Math.floor((p.frequency/frequency)+.5); if(h<1||h>20)continue;
                if(Math.abs(1200*Math.log(p.frequency/(h*frequency))/Math.log(2))<40){common=gcd(common,h);harmonicPower+=p.power;harm.add(new int[]{h});harmPeaks.add(p);}
            }
            double share=harmonicPower/Math.max(total2,1e-20);
            double quality=share+0.015*ac[lag];
            // Matched harmonics must carry 80% of the strong-peak power, or 90% when the
            // autocorrelation peak is under 0.82. A longer-lag candidate replaces an earlier one
            // only if its quality is more than 0.01 higher.
            double needed=ac[lag]>=.82?.80:.90; if(share<needed||common!=1||harmPeaks.isEmpty())continue;
            if(!found||quality>chosenScore+.01){chosen=frequency;chosenScore=quality;clarity=Math.min(1,ac[lag]);found=true;bestHarm=harm;bestPeaks=harmPeaks;}
        }
        if(!found)return null;
        Peak fundamental=null;
        for(int i=0;i<bestHarm.size();i++)if(bestHarm.get(i)[0]==1){fundamental=bestPeaks.get(i);break;}
        double uncertainty, frequency;
        // A harmonic-1 peak supplies the frequency directly. Uncertainty is a quarter of its cent
        // distance from the autocorrelation value, clamped to 0.5..12.
        if(fundamental!=null){frequency=fundamental.frequency;uncertainty=Math.max(.5,Math.min(12,.25*Math.abs(1200*Math.log(frequency/chosen)/Math.log(2))));}
        else{
            // With no fundamental peak, each harmonic up to the sixth implies f = peak/h. The
            // result is the mean of these weighted by amplitude (the square root of power), and
            // uncertainty is their cent spread, at least 0.75.
            ArrayList<double[]> weights=new ArrayList<>();
            for(int i=0;i<bestHarm.size();i++)if(bestHarm.get(i)[0]<=6)weights.add(new double[]{bestHarm.get(i)[0],bestPeaks.get(i).frequency,bestPeaks.get(i).power});
            if(weights.size()<2)return null; double weighted=0,sumW=0,highC=Double.NEGATIVE_INFINITY,lowC=Double.POSITIVE_INFINITY;
            for(double[] item:weights){double w=Math.sqrt(item[2]),c=item[1]/item[0];weighted+=c*w;sumW+=w;highC=Math.max(highC,c);lowC=Math.min(lowC,c);}
            frequency=weighted/sumW;uncertainty=Math.max(.75,1200*Math.log(highC/lowC)/Math.log(2));
        }
        // raw.length*frequency/rate counts periods in the input; 2048 samples at 44100 Hz
        // therefore need about 129 Hz or more to pass.
        if(!(uncertainty<=12)||Double.isNaN(frequency)||Double.isInfinite(frequency)||frequency<min||frequency>max||raw.length*frequency/rate<6)return null;
        // Subtracting 0.015*clarity leaves the plain harmonic share whenever ac[lag] was at most
        // 1.
        return new Estimate(frequency,clarity,uncertainty,Math.sqrt(rms),chosenScore-0.015*clarity,bestHarm.size());
    }

    /**
     * analyze calls check between work units and lets anything it throws end the analysis.
     */
    interface Guard { void check() throws Exception; }
    static final class PitchSpectrum {
        final double[] powers; final double spacing;
        PitchSpectrum(double[] x,double rate){
            // Zero-pads to the power of two at or above eight times the input, capped at 65536.
            // For example, 683 samples give 8192 points, so bins at 14700 Hz are about 1.79 Hz
            // apart.
            int fftSize=1<<Math.min(16,(int)Math.ceil(Math.log(x.length*8.0)/Math.log(2)));
            double[] re=new double[fftSize/2],im=new double[fftSize/2];
            int count=Math.min(fftSize,x.length);
            for(int i=0;i<count;i++){
                double w=0.5-0.5*Math.cos(2*Math.PI*i/(x.length-1)), z=x[i]*w;
                if((i&1)==0)re[i/2]=z; else im[i/2]=z;
            }
            fft(re,im,fftSize/2); powers=new double[fftSize/2];
            double[][] tw=twiddles(fftSize);
            for(int k=1;k<powers.length;k++){
                int m=powers.length-k;
                // Splits the packed transform into even- and odd-sample spectra and recombines
                // them into bin k of the full real transform.
                double er=(re[k]+re[m])/2,ei=(im[k]-im[m])/2,oi=(im[k]+im[m])/2,or=-(re[k]-re[m])/2;
                double real=er+oi*tw[0][k]-or*tw[1][k],imag=ei+oi*tw[1][k]+or*tw[0][k];
                powers[k]=real*real+imag*imag;
            }
            powers[0]=re[0]*re[0]+im[0]*im[0];
            spacing=rate/fftSize;
        }
        List<Peak> peaks(double min,double max){
            // Bins stop at powers.length-2 so both neighbours exist. Offsets are fitted on log
            // power, and only the 24 strongest peaks are kept, strongest first.
            int lo=Math.max(1,(int)Math.ceil(min/spacing));
            int hi=Math.min(powers.length-2,(int)(max/spacing));
            if(lo>=hi)return Collections.emptyList();
            ArrayList<Peak> output=new ArrayList<>();
            for(int i=lo;i<=hi;i++)if(powers[i]>powers[i-1]&&powers[i]>=powers[i+1]){
                double offset=parabola(Math.log(Math.max(powers[i-1],1e-30)),Math.log(Math.max(powers[i],1e-30)),Math.log(Math.max(powers[i+1],1e-30)));
                output.add(new Peak((i+offset)*spacing,powers[i]));
            }
            output.sort((left,right)->Double.compare(right.power,left.power));
            return output.size()>24?new ArrayList<>(output.subList(0,24)):output;
        }
    }
    static final class Peak{final double frequency,power;Peak(double f,double p){frequency=f;power=p;}}

    static Analysis analyze(float[] x,double min,double max,int window,boolean centered,Guard guard) throws Exception {
        final int BLOCK=2048,HOP=441,RATE=44100; if(x.length<BLOCK)throw new VocalPattern.Failure("没有识别到旋律。");
        for(float v:x)if(Float.isNaN(v)||Float.isInfinite(v))throw new VocalPattern.Failure("没有识别到旋律。");
        // The gate takes the RMS of each whole 2048-sample block, then the value at the 90th
        // percentile, and sets the threshold at 4% of it with a floor of 0.0001. With 10 blocks
        // the index is 9, which is the loudest block.
        int blockCount=(x.length-BLOCK)/BLOCK+1; double[] values=new double[blockCount];
        for(int b=0;b<blockCount;b++){
            if(b%64==0)guard.check();
            double sum=0,base=b*BLOCK; for(int i=0;i<BLOCK;i++)sum+=(double)x[(int)base+i]*x[(int)base+i];
            values[b]=Math.sqrt(sum/BLOCK);
        }
        Arrays.sort(values); double noise=values[Math.min(blockCount-1,(int)(.9*blockCount))];
        double activity=Math.max(.0001,noise*.04);
        // Centered frames start at every hop up to the last sample; otherwise a full block must
        // fit. 44100 samples give 100 and 96 frames respectively.
        int span=centered?x.length-1:x.length-BLOCK,frames=span>=0?span/HOP+1:0;
        Frame[] output=new Frame[frames];
        // Chunks of 200 frames write disjoint slots of output; calling get() on every future makes
        // those writes visible before analyze returns.
        int jobs=Math.max(1,Math.min(4,Runtime.getRuntime().availableProcessors())); ExecutorService pool=Executors.newFixedThreadPool(jobs);
        try{
            ArrayList<Future<?>> work=new ArrayList<>();
            for(int start=0;start<frames;start+=200){
                final int from=start,to=Math.min(frames,start+200);
                work.add(pool.submit(()->{
                    guard.check(); for(int f=from;f<to;f++){
                        int off=f*HOP; double[] block=context(x,off,HOP,BLOCK,centered);
                        int end=centered?Math.min(x.length,off+HOP):off+BLOCK; double sum2=0; for(int i=off;i<end;i++)sum2+=(double)x[i]*x[i];
                        double rms=Math.sqrt(sum2/(end-off)); Estimate est=rms>activity?estimate(block,RATE,min,max):null;
                        // When the block yields nothing, a window-sized context is tried with the
                        // upper limit lowered to 130 Hz. Uncentered frames try this only when the
                        // window fits inside x.
                        if(est==null&&rms>activity&&(centered||off+window<=x.length))est=estimate(context(x,off,HOP,window,centered),RATE,min,130.0);
                        // MIDI note number 69 + 12*log2(f/440); for example, 220 Hz gives 57.
                        output[f]=new Frame(off/(double)RATE,est==null?Double.NaN:69+Math.log(est.frequency/440)*12/Math.log(2),rms,est==null?0:est.harmonicSupport);
                    }
                    return null;
                }));
            }
            // The first failing chunk's cause is rethrown unchanged if it is an Exception, and
            // shutdownNow interrupts any chunks still running.
            for(Future<?> task:work)try{task.get();}catch(ExecutionException e){Throwable cause=e.getCause();if(cause instanceof Exception)throw(Exception)cause;throw new RuntimeException(cause);}
        }finally{pool.shutdownNow();}
        return new Analysis(output,activity);
    }
    private static double[] context(float[] x,int offset,int hop,int size,boolean centered){
        // Copies size samples starting at offset, shifted to centre on the hop's middle when
        // centered, and zero-fills whatever falls outside x.
        if(centered)offset+=hop/2-size/2;double[] out=new double[size];int start=Math.max(0,offset),end=Math.min(x.length,offset+size);
        for(int i=start;i<end;i++)out[i-offset]=x[i];return out;
    }
}

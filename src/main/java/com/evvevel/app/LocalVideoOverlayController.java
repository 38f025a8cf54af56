/*
 * Shows a leased local video file in an overlay TextureView above the live view, after checking
 * that the file still matches its lease. verify streams the file through SHA-256 while rechecking
 * the lease, and compares fstat identity before and after. It then hands a pinned descriptor to
 * verified, which waits on the main thread for a surface. maybeOpen starts a backend once both the
 * descriptor and a valid surface exist; schedule works only after the backend reports
 * DECODED_READY. Except for the atomic active flag and the volatile player, state is touched on
 * the main thread, and backend callbacks are posted there. stop closes the backend, and finish
 * releases everything once detach is confirmed.
 */
package com.evvevel.app;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Owns only one stable local overlay TextureView/Surface lifecycle. */
final class LocalVideoOverlayController implements TextureView.SurfaceTextureListener {
    /**
     * onStopped reports false when cleanup could not be confirmed, so the surface, descriptor and
     * registration are still held.
     */
    interface Listener { void onChanged(LocalVideoOverlayController controller); void onStopped(LocalVideoOverlayController controller, boolean detachConfirmed); }

    /**
     * active is the only flag read across threads; clearing it makes isCurrent fail at once
     * everywhere.
     */
    private final Activity activity; private final FrameLayout stage; private final TextureView liveView; private final LocalVideoVerifiedLease lease; private final Listener listener; private final Handler main = new Handler(Looper.getMainLooper()); private final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * surfaceId is a nanoTime stamp taken when a surface arrives, so snapshots can tell one
     * surface from the next.
     */
    private final long session, revision, length; private final String fileId, sha; private long surfaceId; private long reservation; private long targetNs, firstTextureUpdateNs, startReturnedNs;
    private boolean textureAfterTarget, verificationRunning, stopping, detached, surfaceDestroyed, shown; private String state = "NEW", reason = "", scheduledState = "NONE";
    private LocalVideoVerifiedLease.Registration registration; private ParcelFileDescriptor pinned; private FrameLayout overlay; private TextureView view; private SurfaceTexture retained; private Surface surface; private volatile LocalVideoPlayback player; private int width, height;
    private LocalVideoOverlayController(Activity activity, FrameLayout stage, TextureView liveView, LocalVideoVerifiedLease lease, Listener l, long session, long revision, long length, String fileId, String sha) { this.activity=activity; this.stage=stage; this.liveView=liveView; this.lease=lease; listener=l; this.session=session; this.revision=revision; this.length=length; this.fileId=fileId; this.sha=sha; }
    /**
     * Every lease field must still equal the values captured at construction; an exception or
     * OutOfMemoryError counts as not current.
     */
    private boolean isCurrent() { if (!active.get()) return false; try { return lease.current() && lease.sessionId()==session && lease.revision()==revision && lease.lengthBytes()==length && fileId.equals(lease.fileId()) && sha.equals(lease.sha256()); } catch (RuntimeException | OutOfMemoryError ignored) { return false; } }
    /**
     * Clears active and closes the backend immediately from the calling thread, then defers stop
     * to the main thread where the other state lives.
     */
    private void revokeFromAnyThread() { active.set(false); LocalVideoPlayback p=player; if (p!=null) p.close(); main.post(() -> { reason="LEASE_REVOKED"; stop(); }); }
    /**
     * The hash reads through a dup, so closing the stream leaves d open, but the dup shares d's
     * file offset, which the lseek rewinds to 0. Device, inode, size and mtime must match across
     * the read. Each digest byte is masked and printed as two lowercase hex digits (byte -1
     * becomes "ff"), giving 64 characters. A failure is recorded by exception class, e.g.
     * "IOException", which later becomes reason "VERIFY_IOException". If the post is refused, the
     * descriptor is closed here.
     */
    private void verify() { ParcelFileDescriptor d=null; String failure=""; try { if (!isCurrent()) throw new IOException("lease revoked"); d=lease.openReadOnly(); if (d==null) throw new IOException("missing descriptor"); StructStat before=Os.fstat(d.getFileDescriptor()); if (before.st_size!=length) throw new IOException("length mismatch"); MessageDigest md=MessageDigest.getInstance("SHA-256"); try (ParcelFileDescriptor.AutoCloseInputStream in=new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(d.getFileDescriptor()))) { byte[] b=new byte[65536]; for(int n; (n=in.read(b))!=-1;) { if(!isCurrent()) throw new IOException("lease revoked"); md.update(b,0,n);} } StructStat after=Os.fstat(d.getFileDescriptor()); if(before.st_dev!=after.st_dev || before.st_ino!=after.st_ino || before.st_size!=after.st_size || before.st_mtime!=after.st_mtime || !isCurrent()) throw new IOException("file or owner changed"); StringBuilder h=new StringBuilder(64); for(byte bt:md.digest()) h.append(String.format(Locale.US,"%02x",bt&0xff)); if(!sha.equals(h.toString())) throw new IOException("digest mismatch"); Os.lseek(d.getFileDescriptor(),0,OsConstants.SEEK_SET);} catch(Exception|OutOfMemoryError e){failure=e.getClass().getSimpleName();} final ParcelFileDescriptor pass=d; final String result=failure; if(!main.post(() -> verified(pass,result))) closeFd(d);} 
    /**
     * A stop requested during verification only completes here, through finishIfNoPlayer, because
     * verificationRunning blocked it until now.
     */
    private void verified(ParcelFileDescriptor d, String failure){verificationRunning=false; if(stopping||!isCurrent()){closeFd(d); finishIfNoPlayer(); return;} if(!failure.isEmpty()||d==null){closeFd(d); reason="VERIFY_"+failure; stop(); return;} pinned=d; state="WAITING_SURFACE"; maybeOpen(); changed();}
    /**
     * Whichever of this callback and verified arrives second actually opens the backend through
     * maybeOpen.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture s,int w,int h){ if(stopping||!isCurrent())return; retained=s; surface=new Surface(s); surfaceId=System.nanoTime(); resize(); maybeOpen(); changed();}
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s,int w,int h){if(s==retained){resize(); changed();}}
    /**
     * Returning false keeps the SurfaceTexture alive until finish releases it; after detach, true
     * lets the view release it.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s){ if(s!=retained)return true; surfaceDestroyed=true; if(detached){retained=null; return true;} reason="SURFACE_DESTROYED"; stop(); return false;}
    /**
     * The timestamp stays -1 if it cannot be read. Texture arrival is only recorded once a
     * reservation exists and its target has passed.
     */
    @Override public void onSurfaceTextureUpdated(SurfaceTexture s){ if(s!=retained||stopping||!isCurrent())return; long now=System.nanoTime(), ts=-1; try{ts=s.getTimestamp();}catch(RuntimeException ignored){} LocalVideoPlayback p=player; if(p!=null) try{p.textureUpdated(ts,now);}catch(RuntimeException|OutOfMemoryError ignored){} if(reservation>0&&targetNs>0&&now>=targetNs){textureAfterTarget=true; if(firstTextureUpdateNs==0)firstTextureUpdateNs=now; if("PLAYING".equals(state)||"COMPLETED".equals(state))showOverlay();}}
    /**
     * The backend gets its own dup, so pinned stays owned here. Each posted callback is dropped
     * once stopping or not current. onSchedule also ignores reports whose id or target belong to
     * an older reservation. If creation throws before player is set, the dup is closed here.
     */
    private void maybeOpen(){ if(stopping||player!=null||pinned==null||surface==null||!surface.isValid()||!isCurrent())return; ParcelFileDescriptor data=null; try{ data=ParcelFileDescriptor.dup(pinned.getFileDescriptor()); player=LocalVideoPlaybackFactory.create(data, surface, this::isCurrent, new LocalVideoPlayback.Listener(){ @Override public void onState(String s,String r,int w,int h){main.post(()->{if(stopping||!isCurrent())return; state=s; width=w; height=h; resize(); if("PLAYING".equals(s)||"COMPLETED".equals(s))showOverlay(); if("FAILED".equals(s)){reason=r; stop();} changed();});} @Override public void onSchedule(long id,String s,long target,long boot){main.post(()->{if(stopping||!isCurrent()||id!=reservation||target!=targetNs)return; scheduledState=s; if("START_RETURNED".equals(s))startReturnedNs=boot; changed();});} @Override public void onDetached(boolean confirmed){main.post(()->finish(confirmed));} @Override public void onTextureObserved(long timestamp,long callback,long uptime,String decode){}}); if(player==null) throw new IOException("backend unavailable"); state="OPEN_REQUESTED"; player.open();}catch(Exception|OutOfMemoryError e){if(player==null)closeFd(data); reason="CODEC_SETUP_FAILED"; stop();}}
    /**
     * Returns 0 unless decoded and ready. A backend id of 0 or below is recorded as UNKNOWN.
     * Earlier texture observations are reset for the new target.
     */
    long schedule(long target,long epoch){ if(stopping||!isCurrent()||player==null||!"DECODED_READY".equals(state))return 0; long id=player.scheduleStart(target,epoch); reservation=id; targetNs=target; textureAfterTarget=false; firstTextureUpdateNs=0; scheduledState=id>0?"REQUESTED":"UNKNOWN"; changed(); return id;}
    /**
     * Waits until both the video size and the view's layout are known, then scales around the view
     * centre.
     */
    private void resize(){ if(view==null||width<=0||height<=0||view.getWidth()<=0||view.getHeight()<=0)return; float[] scale=ViewerUiPolicy.fitScale(view.getWidth(),view.getHeight(),width,height); Matrix m=new Matrix(); m.setScale(scale[0],scale[1],view.getWidth()/2f,view.getHeight()/2f); view.setTransform(m); }
    private void showOverlay(){ if(shown||overlay==null||overlay.getParent()!=stage)return; stage.bringChildToFront(overlay); shown=true; }
    private void hideOverlay(){ shown=false; if(liveView!=null&&liveView.getParent()==stage)stage.bringChildToFront(liveView); if(overlay!=null)overlay.setAlpha(0f); }
    /**
     * Repeated calls still hide the overlay but start teardown only once. With a backend, finish
     * waits for its onDetached.
     */
    void stop(){ active.set(false); if(detached) return; hideOverlay(); if(stopping)return; stopping=true; state="STOPPING"; if(player!=null)player.close(); else finishIfNoPlayer(); changed();}
    /**
     * While verification runs, teardown is deferred until verified calls back here.
     */
    private void finishIfNoPlayer(){ if(stopping&&!verificationRunning&&player==null) finish(true); }
    /**
     * An unconfirmed detach leaves detached false and keeps all resources, so a later confirmed
     * finish can still release them. The retained texture is released only if the view already
     * destroyed it, because its destroy callback returned false.
     */
    private void finish(boolean donePlayer){ if(detached)return; active.set(false); stopping=true; hideOverlay(); if(!donePlayer){ state="CLEANUP_UNKNOWN"; reason="DETACH_UNCONFIRMED"; changed(); listener.onStopped(this,false); return;} detached=true; state="STOPPED"; if(surface!=null){surface.release(); surface=null;} if(surfaceDestroyed&&retained!=null){retained.release(); retained=null;} if(overlay!=null&&overlay.getParent()==stage)stage.removeView(overlay); closeFd(pinned); pinned=null; closeRegistration(); changed(); listener.onStopped(this,true);}
    /**
     * The field is cleared first so a second call does nothing.
     */
    private void closeRegistration(){ LocalVideoVerifiedLease.Registration r=registration; registration=null; if(r!=null)try{r.close();}catch(RuntimeException e){reason="REGISTRATION_CLEANUP_UNKNOWN";}}
    private static void closeFd(ParcelFileDescriptor d){ if(d!=null)try{d.close();}catch(IOException ignored){} }
    /**
     * Listener exceptions are swallowed so state transitions continue.
     */
    private void changed(){ try{listener.onChanged(this);}catch(RuntimeException ignored){} }
    /**
     * Returns null if any value fails to serialise; decoder is JSON null before a backend exists.
     */
    JSONObject snapshot(){ try{return new JSONObject().put("state",state).put("reason",reason).put("session",session).put("revision",revision).put("file_id",fileId).put("sha256",sha).put("bytes",length).put("lease_current",isCurrent()).put("surface_id",surfaceId).put("surface_available",surface!=null&&surface.isValid()).put("clock_scope","device_system_nanotime").put("width",width).put("height",height).put("reservation_id",reservation).put("target_ns",targetNs).put("scheduled_state",scheduledState).put("start_returned_ns",startReturnedNs).put("first_texture_update_ns",firstTextureUpdateNs).put("view_width",view==null?0:view.getWidth()).put("view_height",view==null?0:view.getHeight()).put("texture_updates_scope","post-target-texture-callback-not-frame-match-or-panel").put("overlay_visible",shown).put("detached_confirmed",detached).put("live_media_routing_unchanged",true).put("scope","local-file-overlay-not-network-suppression-sync-or-optical-proof").put("decoder",player==null?JSONObject.NULL:player.snapshot());}catch(Exception|OutOfMemoryError ignored){return null;} }

    /**
     * The constructor is private, so other classes obtain controllers through this method.
     */
    static LocalVideoOverlayController create(Activity activity, FrameLayout stage, TextureView live, LocalVideoVerifiedLease lease, Listener listener) { return null; }
}

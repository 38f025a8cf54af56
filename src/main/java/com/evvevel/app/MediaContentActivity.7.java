package com.evvevel.app;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;

public class MediaContentActivity extends ComponentActivity {

/**
 * Single thread, so image decodes run one at a time in submit order.
 */
private final Handler main=new Handler(Looper.getMainLooper()); private final ExecutorService decoder=Executors.newSingleThreadExecutor();

private FrameLayout root; private ImageView image; private Uri uri; private Bitmap displayedBitmap; private WallCommissioningView wallCommissioning; private volatile boolean destroyed; private boolean controlsVideoEnded;

/**
 * Generation 0 means no current player. wallReleaseUnknown holds a player whose release did not
 * finish.
 */
private volatile WallFileVideoPlayer wallPlayer; private volatile long relayPlayerGeneration; private WallFileVideoPlayer wallReleaseUnknown;

private WallProtocol.Assignment relayWall; private boolean relayLocalOnly; private long relayControlApplied, relayRequestId; private int restoredPosition;

/**
 * wallSeekPosition is -1 until a seek is recorded.
 */
private String wallReleaseState = "NOT_RELEASED"; private long wallSeekPosition = -1L, wallSeekSequence, wallSeekRevision; private long wallSeekRequestNs, wallSeekReturnNs; private String wallSeekOrigin = "NONE";
private String wallSeekOutcome = "NOT_REQUESTED";
private volatile boolean relaySyncSpeedUnsupported, relaySyncRestorePending;
/**
 * Reset to speed 1.0 and NORMAL each time a wall video is prepared.
 */
private volatile float relaySyncSpeed = 1.0F; private volatile String relaySyncRateState = "NORMAL"; private boolean relaySyncRateUncertain; private String relaySyncRateOwner; private long relaySyncRateAnchorNs, relaySyncRateExpiresNs, relaySyncRateReceivedNs;
private DebugSeekTrace debugSyncSeek; private WallVideoSyncCoordinator.Permit debugSyncSeekPermit; private String debugSyncSeekObserverState = "NOT_INSTALLED";

/**
 * videoSurfaceEpoch is replaced on each wall player release, so the epoch handed to
 * pausedFrameGate differs per player surface.
 */
private final ReceiverSmallWindow receiverSmallWindow = new ReceiverSmallWindow(this); private VideoPreviewPlayback playback = new VideoPreviewPlayback(true); private final VideoPreviewPlayback.PausedFrameGate pausedFrameGate = new VideoPreviewPlayback.PausedFrameGate(); private Object videoSurfaceEpoch = new Object();

/**
 * True only while this exact player and generation are active, the activity is alive, and a local
 * wall assignment exists.
 */
private boolean wallCurrent(WallFileVideoPlayer player, long generation) { return player!=null && wallPlayer==player && player.active() && relayPlayerGeneration==generation && !destroyed && !isFinishing() && relayLocalOnly && relayWall!=null; }

/**
 * Drops snapshots from a player that is no longer current: a replaced or released player, an old
 * generation, or another identity. Source width applies the pixel aspect ratio, e.g. 1440 × 1.3333
 * ≈ 1920, and is capped at Integer.MAX_VALUE so the int cast cannot overflow. The prepare branch
 * runs once, resets all sync-rate state, and seeks to any restored position before the first play
 * command. Geometry or JSON failures mark playback failed instead of propagating.
 */
private void wallSnapshotChanged(WallFileVideoPlayer player, WallFileVideoPlayer.Snapshot snapshot) { if(wallPlayer!=player||destroyed||isFinishing()||relayPlayerGeneration!=player.identity().generation||snapshot.identity!=player.identity()) return; normalizeInactiveWallRate(player,snapshot); if("ERROR".equals(snapshot.state)){ playback.failed(); mediaTrace("video_error","player_error"); updateToggle(); showError("video_play_error"); return; } if(!snapshot.prepared) return; try { WallFileVideoPlayer.VideoSizeInfo videoSize=snapshot.videoSize; if(videoSize==null||videoSize.width<=0||videoSize.height<=0||root.getWidth()<=0||root.getHeight()<=0) return; double sourceWidth=(double)videoSize.width*videoSize.pixelWidthHeightRatio; if(!Double.isFinite(sourceWidth)||sourceWidth<1.0||sourceWidth>2.147483647E09) throw new IllegalArgumentException("wall video geometry unavailable"); int width=(int)Math.round(sourceWidth); int height=videoSize.height; WallVideoPlan plan=WallVideoPlan.create(relayWall,width,height,root.getWidth(),root.getHeight()); WallFileTransform transform=WallFileTransform.create(plan,videoSize.displayAspect(),root.getWidth(),root.getHeight()); View view=player.view(); view.setPivotX(0f); view.setPivotY(0f); view.setScaleX((float)transform.scaleX); view.setScaleY((float)transform.scaleY); view.setTranslationX((float)transform.translateX); view.setTranslationY((float)transform.translateY); RelayControlServer.localWallVideoPlan(relayRequestId,plan,width,height,root.getWidth(),root.getHeight()); RelayControlServer.localWallVideoBackendTransform(relayRequestId,transform.toJson()); if(!playback.isPrepared()){ if(!RelayControlServer.localStartCurrent(relayRequestId)) return; relaySyncSpeed=1.0F; relaySyncRateUncertain=false; relaySyncRestorePending=false; relaySyncSpeedUnsupported=false; relaySyncRateExpiresNs=0L; relaySyncRateState="NORMAL"; debugSyncSeek=null; debugSyncSeekPermit=null; relaySyncRateOwner=null; relaySyncRateAnchorNs=0L; relaySyncRateReceivedNs=0L; debugSyncSeekObserverState="MEDIA3_EVENTS_NOT_SEEK_COMPLETION"; VideoPreviewPlayback.Command command=playback.onPrepared(); int position=restoredPosition; if(position>0){ wallSeek("RESTORE",position,0L,relayControlApplied); restoredPosition=0; } applyPlayback(command); mediaTrace("wall_video_prepared","none"); syncRelayPlayback(); main.removeCallbacks(relayVideoProgress); main.post(relayVideoProgress); updateToggle(); } if("ENDED".equals(snapshot.state)){ playback.completed(); controlsVideoEnded=true; mediaTrace("video_completed","none"); clearPausedFrame(); pausedFrameGate.paused(videoSurfaceEpoch); requestPausedFrame(); restoredPosition=0; updateToggle(); showControls(); } } catch(RuntimeException|JSONException failure){ playback.failed(); mediaTrace("video_prepare_failed","wall_video_geometry_failed"); updateToggle(); showError("video_play_error"); } }

/**
 * Trace fields are written before the seek so a throwing seek leaves THREW_STATE_UNKNOWN and is
 * then rethrown. Currency is checked again after syncRpcCurrent because either may change in
 * between. A stale player throws IllegalStateException, which callers must catch.
 */
private void wallSeek(String origin, long position, long sequence, long revision) { WallFileVideoPlayer player=wallPlayer; if(!wallCurrent(player, relayPlayerGeneration)) throw new IllegalStateException("wall player not current"); wallSeekOrigin=origin; wallSeekPosition=position; wallSeekSequence=sequence; wallSeekRevision=revision; wallSeekRequestNs=SystemClock.elapsedRealtimeNanos(); wallSeekReturnNs=0L; wallSeekOutcome="NOT_RETURNED"; try { if(!syncRpcCurrent()||!wallCurrent(player, relayPlayerGeneration)) throw new IllegalStateException("wall seek expired or changed"); player.seekExact(position); wallSeekReturnNs=SystemClock.elapsedRealtimeNanos(); wallSeekOutcome="RETURNED_NOT_PRESENTED"; } catch(RuntimeException|LinkageError|OutOfMemoryError failure) { wallSeekOutcome="THREW_STATE_UNKNOWN"; throw failure; } }

/**
 * Clears the field and generation before releasing, so late snapshots from the old player fail the
 * wallPlayer==player check. A player whose release throws or reports incomplete is kept in
 * wallReleaseUnknown rather than forgotten.
 */
private void releaseWallPlayer() { WallFileVideoPlayer player=wallPlayer; wallPlayer=null; relayPlayerGeneration=0L; videoSurfaceEpoch=new Object(); if(player!=null){ try { WallFileVideoPlayer.ReleaseResult result=player.release(); wallReleaseState=result.state; if(!result.complete) wallReleaseUnknown=player; } catch(RuntimeException|LinkageError|OutOfMemoryError failure) { wallReleaseUnknown=player; wallReleaseState="RELEASE_UNKNOWN"; } } }

/**
 * Pivot at the top-left so scale and translation are measured from the view origin.
 */
private static void applyWallVideoTransform(View view, WallVideoPlan plan) { view.setPivotX(0f); view.setPivotY(0f); view.setScaleX((float)plan.scaleX); view.setScaleY((float)plan.scaleY); view.setTranslationX((float)plan.translateX); view.setTranslationY((float)plan.translateY); }

/**
 * The decode limit is the smaller of the screen pixel count and maxMemory/16, e.g. 1080×2400 =
 * 2,592,000 against 16,777,216 for a 256 MiB heap. The bitmap is recycled if the activity is gone
 * on delivery or the post to the main thread fails.
 */
private void showImage(){ if(relayWall!=null){ showWallImage(); return; } mediaTrace("image_decoding","UNKNOWN"); image=new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setOnClickListener(v->showControls()); root.addView(image,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER)); int maxWidth=Math.max(1,getResources().getDisplayMetrics().widthPixels), maxHeight=Math.max(1,getResources().getDisplayMetrics().heightPixels); try{decoder.execute(()->{long boundedPixels=(long)maxWidth*maxHeight; try{long outputBudget=Math.max(1L,Runtime.getRuntime().maxMemory()/16L); StillImageDecoder.Result result=StillImageDecoder.decode(this,uri,Math.min(boundedPixels,outputBudget),16384,null); Bitmap bitmap=result.bitmap; if(!main.post(()->{if(destroyed||isFinishing())bitmap.recycle(); else try{displayedBitmap=bitmap; image.setImageBitmap(bitmap); if(wallCommissioning!=null)wallCommissioning.mediaReady(); receiverSmallWindow.contentAspect(bitmap.getWidth(),bitmap.getHeight()); receiverSmallWindow.configure(root,receivingContent()&&!keepsVisiblePresentation()); mediaTrace("image_bitmap_assigned","none"); }catch(RuntimeException|OutOfMemoryError failure){mediaTrace("image_delivery_failed","image_delivery_failed"); showError("image_open_error");}})) { bitmap.recycle(); mediaTrace("image_delivery_failed","result_delivery_failed"); } } catch(Exception|OutOfMemoryError failure){mediaTrace("image_decode_failed","image_decode_failed"); main.post(()->{if(!destroyed&&!isFinishing())showError("image_open_error");});}});}catch(RuntimeException|OutOfMemoryError failure){mediaTrace("image_decode_failed","image_decode_submission_failed"); showError("image_open_error");}}

/**
 * Decoding waits for root.post so root has its laid-out size. The layout listener refits the image
 * whenever the view's bounds change.
 */
private void showWallImage(){ mediaTrace("wall_image_decoding","UNKNOWN"); image=new ImageView(this); image.setScaleType(ImageView.ScaleType.MATRIX); image.addOnLayoutChangeListener((v,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->fitWallImageWindow()); image.setOnClickListener(v->showControls()); root.addView(image,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER)); if(!root.post(()->{if(destroyed||isFinishing())return; int viewWidth=root.getWidth(), viewHeight=root.getHeight(); try{decoder.execute(()->decodeWallImage(viewWidth,viewHeight));}catch(RuntimeException|OutOfMemoryError failure){mediaTrace("wall_image_decode_failed","wall_image_decode_submission_failed");showError("image_open_error");}})){mediaTrace("wall_image_decode_failed","wall_view_unavailable");showError("image_open_error");}}

// Decodes only the wall's region of the image; on failure falls back to decoding the whole image.
private void decodeWallImage(int viewWidth,int viewHeight){ Bitmap decoded=null; BitmapRegionDecoder regionDecoder=null; try{int orientation=WallImageOrientation.normalize(readOrientation(uri)); try(InputStream input=getContentResolver().openInputStream(uri)){ if(input==null)throw new IllegalStateException("file unavailable"); regionDecoder=BitmapRegionDecoder.newInstance(input,false); int width=regionDecoder.getWidth(), height=regionDecoder.getHeight(), visualWidth=WallImageOrientation.visualWidth(width,height,orientation), visualHeight=WallImageOrientation.visualHeight(width,height,orientation); long budget=Math.max(1L,Runtime.getRuntime().maxMemory()/16L); WallImagePlan plan=WallImagePlan.create(relayWall,visualWidth,visualHeight,viewWidth,viewHeight,budget); int[] regionBounds=plan.visible?WallImageOrientation.encodedRegion(width,height,orientation,plan.left,plan.top,plan.right,plan.bottom):null; RelayControlServer.localWallPlan(relayRequestId,plan,visualWidth,visualHeight,orientation,regionBounds); if(!plan.visible){main.post(()->{if(!destroyed&&!isFinishing()){mediaTrace("wall_background","none");}}); return;} BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=plan.sample; options.inPreferredConfig=Bitmap.Config.ARGB_8888; decoded=regionDecoder.decodeRegion(new Rect(regionBounds[0],regionBounds[1],regionBounds[2],regionBounds[3]),options); if(decoded==null)throw new IllegalStateException("region decode failed"); Bitmap oriented=orient(decoded,orientation); decoded=null; showWallBitmap(oriented,plan,viewWidth,viewHeight,0.0,0.0,oriented.getWidth(),oriented.getHeight()); return; } } catch(Exception|OutOfMemoryError failure){ if(decoded!=null)decoded.recycle(); decodeFullWallImage(viewWidth,viewHeight); } finally{if(regionDecoder!=null)regionDecoder.recycle();}}

/**
 * Orientation 1 is passed because this path plans on the decoder's reported size. Plan coordinates
 * are scaled to the decoded bitmap, since it may be downsampled: 4000 wide decoded to 1000 gives
 * 0.25, so left 800 becomes 200. Clearing bitmap after hand-off keeps finally from recycling the
 * shown bitmap. An invisible plan leaves it to be recycled there.
 */
private void decodeFullWallImage(int viewWidth,int viewHeight){ Bitmap bitmap=null; try{long budget=Math.max(1L,Runtime.getRuntime().maxMemory()/16L); StillImageDecoder.Result result=StillImageDecoder.decode(this,uri,budget,16384,null); bitmap=result.bitmap; WallImagePlan plan=WallImagePlan.create(relayWall,result.width,result.height,viewWidth,viewHeight,budget); RelayControlServer.localWallPlan(relayRequestId,plan,result.width,result.height,1,null); if(!plan.visible){main.post(()->{if(!destroyed&&!isFinishing())mediaTrace("wall_background","none");}); return;} double scaleX=(double)bitmap.getWidth()/result.width, scaleY=(double)bitmap.getHeight()/result.height; Bitmap shown=bitmap; bitmap=null; showWallBitmap(shown,plan,viewWidth,viewHeight,plan.left*scaleX,plan.top*scaleY,(plan.right-plan.left)*scaleX,(plan.bottom-plan.top)*scaleY); }catch(Exception|OutOfMemoryError failure){mediaTrace("wall_image_decode_failed","wall_image_decode_failed"); main.post(()->{if(!destroyed&&!isFinishing())showError("image_open_error");});}finally{if(bitmap!=null)bitmap.recycle();}}
}

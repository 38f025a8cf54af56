/*
 * Binds a debug frame capture to the exact viewer state recorded at construction. current() checks
 * that every one of those values still matches the activity, client, view and surface. snapshot()
 * samples render counters, sizes and the view transform.
 */
package com.evvevel.app;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

class ViewerFrameCaptureOwner implements DebugViewerFrameCapture.Owner {
    /**
     * These values are the expected viewer state; none is refreshed afterwards.
     */
    final MainActivity activity; final ViewerClient client; final TextureView view; final Surface surface; final int viewWidth; final int viewHeight; final int streamW; final int streamH; final SurfaceTexture texture; final long join; final long generation; final String epoch; final Object token; final long session; final int configEpoch;
    ViewerFrameCaptureOwner(MainActivity activity, ViewerClient client, TextureView view, Surface surface, int viewWidth, int viewHeight, int streamW, int streamH, SurfaceTexture texture, long join, long generation, String epoch, Object token, long session, int configEpoch){this.activity=activity; this.client=client; this.view=view; this.surface=surface; this.viewWidth=viewWidth; this.viewHeight=viewHeight; this.streamW=streamW; this.streamH=streamH; this.texture=texture; this.join=join; this.generation=generation; this.epoch=epoch; this.token=token; this.session=session; this.configEpoch=configEpoch;}
    /**
     * Any single mismatch or exception returns false. The snapshot defaults make missing keys
     * fail: connection-changed defaults to true, and session and config epoch default to -1.
     */
    public boolean current(){ try{ Object current=MainActivity.debugCliActivity.get(); if(current!=activity||activity.isFinishing()||!activity.watchSession.foreground()||!activity.watchSession.requested()||!activity.watchActive||!"watch".equals(activity.screen)||!"playing".equals(activity.viewerState)||activity.viewer!=client||activity.texture!=view||activity.viewerSurface!=surface||!surface.isValid()||client.getLastRenderedAt()<=0||view.getWidth()!=viewWidth||view.getHeight()!=viewHeight||activity.streamWidth!=streamW||activity.streamHeight!=streamH||streamW<=0||streamH<=0||!view.isAvailable()||view.getSurfaceTexture()!=texture||!activity.watchSession.surfaceMatches(texture)||activity.debugCliWatchId!=join||activity.watchSession.generation()!=generation||!DebugJoinCredential.processEpoch().equals(epoch)||!client.debugFrameConnectionCurrent(token))return false; JSONObject s=client.debugCliSnapshot(); return !s.optBoolean("snapshot_connection_changed",true)&&s.optLong("media_session",-1)==session&&s.optInt("config_epoch",-1)==configEpoch; }catch(RuntimeException|OutOfMemoryError e){return false;} }
    /**
     * The transform is Matrix.getValues' nine floats. The fields are read one by one, hence
     * snapshot_non_atomic. Any failure returns null.
     */
    public JSONObject snapshot(){ try{ JSONObject value=client.debugCliSnapshot(); Matrix m=view.getTransform(null); float[] t=new float[9]; m.getValues(t); return new JSONObject().put("sample_ns",System.nanoTime()).put("join_id",join).put("watch_generation",generation).put("media_session",value.opt("media_session")).put("config_epoch",value.opt("config_epoch")).put("rendered_outputs",value.opt("rendered_outputs")).put("last_render_elapsed_ms",value.opt("last_render_elapsed_ms")).put("surface_valid",surface.isValid()).put("view_width",view.getWidth()).put("view_height",view.getHeight()).put("stream_width",activity.streamWidth).put("stream_height",activity.streamHeight).put("view_alpha",view.getAlpha()).put("texture_transform",new JSONArray(t)).put("snapshot_non_atomic",true); }catch(Exception|OutOfMemoryError e){return null;} }
    /**
     * Captures are written under the app's internal files directory.
     */
    public Surface surface(){return surface;} public File directory(){return activity.getFilesDir();}
}

/*
 * Runs a two-device screen-request handshake over the LAN. A viewer picks a peer in the picker,
 * which records a pending request with a random ticket, re-checks the peer's presence and posts
 * ASK. The source's receive offers the request in the UI, and answer posts the user's choice to
 * the viewer's ANSWER path. An accepted answer moves the pending entry into the accepted map for
 * LIFETIME_MS, where takeAccepted can consume it once from the same route. Both maps are touched
 * only under the class lock; network work runs on a three-thread daemon pool, and toasts and
 * timers run on the main thread.
 */
package com.evvevel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScreenRequests {
    static final String ASK="/api/screen-request";
    static final String ANSWER="/api/screen-request/answer";
    static final int LIFETIME_MS=60_000;

    private static final Handler MAIN=new Handler(Looper.getMainLooper());
    private static final ExecutorService IO=Executors.newFixedThreadPool(3,r->{
        Thread t=new Thread(r,"muplex-screen-request");
        t.setDaemon(true);return t;});
    /**
     * requests is keyed by source node id on the viewer side, and accepted is keyed by ticket.
     */
    private static final Map<String,Pending> requests=new HashMap<>();
    private static final Map<String,Pending> accepted=new HashMap<>();
    private static volatile boolean promptAvailable;

    private ScreenRequests(){}

    static final class Viewer {
        final String id;
        final String ticket;
        Viewer(String id,String ticket){this.id=id;this.ticket=ticket;}
    }

    private static final class Pending {
        /**
         * 32 hex characters, sent to the source as the ticket; until fixes the request's expiry
         * when the entry is created.
         */
        final String token=UUID.randomUUID().toString().replace("-","");
        final long until=SystemClock.elapsedRealtime()+LIFETIME_MS;
        String address;long acceptedUntil;
    }

    static void setPromptAvailable(boolean available){
        if(promptAvailable!=available){promptAvailable=available;RelayBeacon.changed();}
    }

    /**
     * Returns 2 when an exclusive receiver is attached, 1 when prompts are available and the
     * device is not advertised as sending, and 3 otherwise; canRequest rejects peers that report 2
     * or 3.
     */
    static int selfState(){
        if(RelayControlServer.hasExclusiveReceiver())return 2;
        return promptAvailable&&!RelayControlServer.advertisedSending()?1:3;
    }

    static boolean canRequest(JSONObject peer){
        // A missing state reads as 0, which still allows a request.
        int state=peer==null?0:peer.optInt("screen_request_state");
        return peer!=null&&!peer.optBoolean("sending")&&!peer.optBoolean("wall_busy")
                &&state!=2&&state!=3;
    }

    /**
     * Matches an available peer by node id; when address is non-null, the peer's primary address
     * or one of its listed addresses must share that route.
     */
    private static JSONObject peer(String id,String address){
        if(!DiscoveryWire.identity(id))return null;
        JSONArray nodes=RelayBeacon.peers();
        for(int i=0;i<nodes.length();i++){
            JSONObject peer=nodes.optJSONObject(i);
            if(peer==null||!id.equals(peer.optString("node_id"))||!peer.optBoolean("available"))continue;
            if(address==null||LanIp.sameRoute(peer.optString("address"),address))return peer;
            JSONArray addresses=peer.optJSONArray("addresses");
            for(int j=0;addresses!=null&&j<addresses.length();j++)
                if(LanIp.sameRoute(addresses.optString(j),address))return peer;
        }
        return null;
    }

    private static String self(){return FlexGoDeviceIdentity.installId(MainActivity.appContext());}

    private static void notice(Context context,String key,String... args){
        MAIN.post(()->Toast.makeText(context,FlexGoText.get(context,key,args),Toast.LENGTH_SHORT).show());
    }

    static synchronized void leavePicker(){requests.clear();}

    /**
     * Consumes a ticket once: it must still be inside its acceptance window and arrive from the
     * same route as the answer, and removal with the value leaves a replaced entry in place.
     */
    static synchronized boolean takeAccepted(String ticket,String address){
        Pending pending=accepted.get(ticket);
        return pending!=null&&pending.acceptedUntil>SystemClock.elapsedRealtime()
                &&LanIp.sameRoute(pending.address,address)&&accepted.remove(ticket,pending);
    }

    /**
     * Removes the entry only if it is still this pending object, so a timeout or failure for an
     * old request leaves a newer one in place.
     */
    private static synchronized boolean retire(String id,Pending pending){
        return requests.remove(id,pending);
    }

    static void request(Context context,String id){
        Context appContext=context.getApplicationContext();
        JSONObject target=peer(id,null);
        // canRequest is false for a null target, so target is non-null past this check.
        if(!RelayControlServer.localCastBlock("PULL").isEmpty()||!canRequest(target)){
            notice(appContext,"quick_unavailable");return;}
        String name=target.optString("name"),address=target.optString("address");
        Pending pending=new Pending();
        synchronized(ScreenRequests.class){
            Pending old=requests.get(id);
            // An unexpired request to the same source only repeats the wait notice; an expired one
            // is replaced.
            if(old!=null&&old.until>SystemClock.elapsedRealtime()){
                notice(appContext,"quick_wait",name);return;}
            requests.put(id,pending);
        }
        notice(appContext,"quick_wait",name);
        // If the entry is still this request after LIFETIME_MS, it is dropped and the user is told
        // the peer is unavailable.
        MAIN.postDelayed(()->{if(retire(id,pending))notice(appContext,"quick_unavailable");},LIFETIME_MS);
        IO.execute(()->{
            try{ JSONObject now=RelayNetworkClient.json(address,"GET","/api/presence",null,null);
                // Re-checks live presence, protocol version 1 and the local cast block before
                // asking; a failure or a non-ok answer falls through to retire.
                if(id.equals(now.optString("node_id"))&&now.optInt("screen_request_version")==1
                        &&canRequest(now)&&RelayControlServer.localCastBlock("PULL").isEmpty()){
                    JSONObject answer=RelayNetworkClient.json(address,"POST",ASK,null,
                            new JSONObject().put("source",id).put("viewer",self()).put("ticket",pending.token));
                    if(answer.optBoolean("ok"))return;
                } }catch(Exception ignored){}
            if(retire(id,pending))notice(appContext,"quick_unavailable");
        });
    }

    static JSONObject receive(String path,String address,JSONObject body)throws JSONException{
        JSONObject answer=new JSONObject().put("ok",false);
        if(body==null||!DiscoveryWire.identity(body.optString("ticket")))return answer;
        String source=body.optString("source"),viewer=body.optString("viewer"),ticket=body.optString("ticket");
        if(ASK.equals(path)){
            JSONObject peer=peer(viewer,address);
            // Source side: ASK is accepted only when addressed to this device, from a known viewer
            // on the same route, and while selfState is 1; the prompt is posted asynchronously, so
            // ok only means it was queued.
            if(!self().equals(source)||peer==null||selfState()!=1)return answer;
            MAIN.post(()->MainActivity.offerScreenRequest(viewer,peer.optString("name"),address,ticket));
            return answer.put("ok",true);
        }
        if(!ANSWER.equals(path)||!self().equals(viewer)||peer(source,address)==null)return answer;
        synchronized(ScreenRequests.class){
            Pending pending=requests.get(source);
            // Viewer side: the ticket must match the unexpired pending request for that source,
            // and the entry is removed before the decision so each ticket is answered once.
            if(pending==null||!pending.token.equals(ticket)||pending.until<=SystemClock.elapsedRealtime())return answer;
            requests.remove(source);
            if(body.optBoolean("accept")){
                // If local casting is now blocked, the accept gets ok false and the
                // already-removed request is dropped with no notice.
                if(!RelayControlServer.localCastBlock("PULL").isEmpty())return answer;
                pending.address=address;pending.acceptedUntil=SystemClock.elapsedRealtime()+LIFETIME_MS;
                // The accepted entry lasts LIFETIME_MS from acceptance, and the timer removes it
                // only if it is still this entry.
                accepted.put(ticket,pending);MAIN.postDelayed(()->{synchronized(ScreenRequests.class){accepted.remove(ticket,pending);}},LIFETIME_MS);
                return answer.put("ok",true).put("screen_return",true);
            }
        }
        // Reached only on a decline: the request is already cleared, the user is notified and the
        // reply is still ok.
        notice(MainActivity.appContext(),"quick_unavailable");
        return answer.put("ok",true);
    }

    static void answer(String viewer,String address,String ticket,boolean accept,Consumer<Viewer> callback){
        IO.execute(()->{
            Viewer winner=null;
            try{ JSONObject body=new JSONObject().put("source",self()).put("viewer",viewer)
                        .put("ticket",ticket).put("accept",accept);
                JSONObject answer=RelayNetworkClient.json(address,"POST",ANSWER,null,body);
                // A winner is set only for an accepted, ok reply, and its ticket only when the
                // viewer returned screen_return; the callback runs on the main thread with null
                // after a decline or failure.
                if(accept&&answer.optBoolean("ok"))winner=new Viewer(viewer,answer.optBoolean("screen_return")?ticket:null);
            }catch(Exception ignored){}
            Viewer result=winner;MAIN.post(()->callback.accept(result));
        });
    }

    static void showPicker(View anchor){
        RelayBeacon.requestNow();
        Context context=anchor.getContext();PopupMenu popup=new PopupMenu(context,anchor);
        JSONArray peers=RelayBeacon.peers();
        for(int i=0;i<peers.length();i++){
            JSONObject peer=peers.optJSONObject(i);
            if(peer==null||!peer.optBoolean("available"))continue;
            String id=peer.optString("node_id");
            // Entries stay listed but disabled while local casting is blocked or the peer cannot
            // be requested.
            popup.getMenu().add(peer.optString("name")).setEnabled(
                    RelayControlServer.localCastBlock("PULL").isEmpty()&&canRequest(peer))
                    .setOnMenuItemClickListener(item->{request(context,id);return true;});
        }
        if(popup.getMenu().size()==0)
            popup.getMenu().add(FlexGoText.get(context,"finding_devices")).setEnabled(false);
        popup.show();
    }
}

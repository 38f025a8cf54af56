/*
 * Runs short LAN throughput samples between app instances, with every member's consent, and keeps
 * the latest valid result for upload estimates. A daemon scheduler thread refreshes the local
 * link. When this device is the lowest-id member of a roster that has stayed unchanged for six
 * seconds, it runs a round: poll every member's readiness, pick a subject and a wired partner,
 * reserve a lease with a token on every member, then drive one or two directional samples through
 * the control actions. Peer requests arrive through control and sample. Media and network
 * callbacks cancel the lease when sampling could compete with live traffic. The stored Result is
 * reported only while its link and peer still match.
 */
package com.evvevel.app;

import android.os.SystemClock;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so a process has one scheduler, at most one lease and one last result,
 * shared by the scheduler thread, reader threads and control request threads.
 */
final class RelayCalibration {
  /**
   * Prefix for every calibration action; the action name is appended, as in PATH+"ready" or
   * PATH+"sample".
   */
  static final String PATH="/api/relay/calibration/";
  /**
   * Posture codes exchanged with peers. The three IDLE values mean no sending and no casts, split
   * by local route. BUSINESS_WIRED means media is flowing only over known wired paths.
   * BUSINESS_UNSAFE blocks any sampling.
   */
  static final int UNKNOWN=0,IDLE_WIRED=1,IDLE_WIRELESS=2,IDLE_OTHER=3,BUSINESS_WIRED=4,BUSINESS_UNSAFE=5;
  /**
   * LEASE_MS is a lease's whole lifetime, SAMPLE_MS the read window of one direction, COOLDOWN_MS
   * the gap between round attempts, and PEER_FRESH_MS how old a peer posture may be and still
   * count.
   */
  private static final long LEASE_MS=7_000,SAMPLE_MS=1_550,COOLDOWN_MS=14_000,PEER_FRESH_MS=15_000;
  /**
   * Cap per direction: 8 MiB, which is 256 writes of the 32 KiB buffer in sample.
   */
  private static final int MAX_BYTES=8*1024*1024;
  /**
   * LOCK guards scheduler start and stop and the check-and-replace of lease in reserve and loop.
   * peers maps a peer address to its latest announced Posture.
   */
  private static final Object LOCK=new Object();private static final Map<String,Posture>peers=new ConcurrentHashMap<>();
  /**
   * Inbound media receivers keyed by sender; posture requires their count to equal the cast count
   * and each one to be known wired.
   */
  private static final Map<String,Incoming>incoming=new ConcurrentHashMap<>();
  private static volatile RelayNetworkFacts.Link localLink;
  private static volatile Source source;
  private static volatile Lease lease;
  private static volatile Thread scheduler;
  private static volatile Result lastResult;
  private static volatile long cancelledCount;
  private static volatile String lastState="WAITING_FOR_LAN",cancelledReason="";
  /**
   * Touched by the scheduler thread: stableView is the roster signature being watched, stableSince
   * when it was first seen, and nextRound the earliest time of the next attempt.
   */
  private static long nextRound,stableSince;private static String stableView="";

  /**
   * Returns early if a scheduler already exists, so repeated calls under LOCK start only one
   * thread and one precheck.
   */
  static void start(){synchronized(LOCK){if(scheduler!=null)return;scheduler=new Thread(RelayCalibration::loop,"flexgo-lan-calibration");scheduler.setDaemon(true);scheduler.start();PresenterRelayRoutes.startPrecheck();}}
  /**
   * Clearing scheduler makes loop exit at its next check; the interrupt wakes it from sleep. The
   * lease is cancelled outside LOCK because cancel locks the lease itself.
   */
  static void stop(){Thread old;Lease active;synchronized(LOCK){old=scheduler;scheduler=null;active=lease;stableView="";localLink=null;PresenterRelayRoutes.stopPrecheck();}if(active!=null)cancel(active,"SERVICE_STOPPED");if(old!=null)old.interrupt();}
  /**
   * Source keeps an unmodifiable copy of the aliases, so later changes to the caller's list do not
   * alter the posture check.
   */
  static void sourceAccepted(Object owner,List<String>aliases){source=new Source(owner,aliases);}
  /**
   * Compares owners by identity, so a late end from an owner that was already replaced does not
   * clear the newer source.
   */
  static void sourceEnded(Object owner){Source current=source;if(current!=null&&current.owner==owner)source=null;}
  /**
   * A null address is ignored, leaving no entry for that sender.
   */
  static void receiverAccepted(String sender,long socket,String address){if(address!=null)incoming.put(sender,new Incoming(socket,address));}
  /**
   * Removes the entry only when the socket id matches, so an end for an older socket keeps a newer
   * connection's entry.
   */
  static void receiverEnded(String sender,long socket){incoming.computeIfPresent(sender,(key,value)->value.id==socket?null:value);}
  static void receiverForgotten(String sender){incoming.remove(sender);}

  /**
   * Checks run in order. Relay forwarding is always unsafe. With no sending and no casts the route
   * picks an IDLE code. Otherwise the route must be wired, and when sending there must be at least
   * one source address, all known wired. Casts must equal incoming receivers, and every receiver
   * must be known wired. For example, sending with an empty source address list yields
   * BUSINESS_UNSAFE.
   */
  static int posture(){boolean sending=RelayControlServer.sending();int casts=RelayControlServer.castCount();if(WiredTcpRelay.forwarding())return BUSINESS_UNSAFE;RelayNetworkFacts.Link link=localLink;RelayTopologyPlanner.Route route=link==null?RelayTopologyPlanner.Route.UNKNOWN:link.route;if(!sending&&casts==0)return route==RelayTopologyPlanner.Route.WIRED?IDLE_WIRED:route==RelayTopologyPlanner.Route.WIRELESS?IDLE_WIRELESS:IDLE_OTHER;if(route!=RelayTopologyPlanner.Route.WIRED)return BUSINESS_UNSAFE;Source current=source;boolean outputWired=!sending||current!=null&&!current.addresses.isEmpty()&&current.addresses.stream().allMatch(RelayCalibration::knownWired);if(!outputWired)return BUSINESS_UNSAFE;if(casts!=incoming.size())return BUSINESS_UNSAFE;for(Incoming value:incoming.values())if(!knownWired(value.peer))return BUSINESS_UNSAFE;return BUSINESS_WIRED;}
  /**
   * An address counts as wired if it belongs to the current wired local link, or if its peer
   * posture is at most 15 s old and is IDLE_WIRED or BUSINESS_WIRED.
   */
  private static boolean knownWired(String address){RelayNetworkFacts.Link link=localLink;if(link!=null&&link.wired()&&link.addresses.contains(address))return true;Posture posture=peers.get(address);return posture!=null&&now()-posture.at<=PEER_FRESH_MS&&(posture.state==IDLE_WIRED||posture.state==BUSINESS_WIRED);}
  /**
   * A busy but wired device that is not a participant keeps the lease. Only unsafe posture, or a
   * participant leaving idle, cancels it.
   */
  static void localChange(){Lease current=lease;if(current==null||!current.alive())return;int posture=posture();if(posture==BUSINESS_UNSAFE||current.participant(current.view.self.id)&&!idle(posture))cancel(current,"LOCAL_MEDIA_PRIORITY");}
  /**
   * Clearing localLink makes refreshLink rebuild it on the next scheduler pass; until then
   * measured uploads report NaN.
   */
  static void networkChanged(){PresenterRelayRoutes.precheckNetworkChanged();localLink=null;Lease current=lease;if(current!=null&&current.alive())cancel(current,"LOCAL_NETWORK_CHANGED");}
  /**
   * Values outside 1..5 become UNKNOWN; 0 is already UNKNOWN. The last result is dropped when its
   * peer restarts or changes id, or becomes wireless or other idle. A live lease is cancelled when
   * the peer left the view, changed instance, has unknown or unsafe posture, or is a participant
   * that is no longer idle.
   */
  static void peerChanged(String address,String id,String instance,int posture){if(posture<IDLE_WIRED||posture>BUSINESS_UNSAFE)posture=UNKNOWN;peers.put(address,new Posture(id,instance,posture));Result result=lastResult;if(result!=null&&result.peer.equals(address)&&(!result.peerId.equals(id)||!result.peerInstance.equals(instance)||posture==IDLE_WIRELESS||posture==IDLE_OTHER))lastResult=null;Lease current=lease;if(current!=null&&current.alive()){Member subject=current.view.members.get(id);if(subject==null||!subject.instance.equals(instance)||posture==UNKNOWN||posture==BUSINESS_UNSAFE||current.participant(id)&&!idle(posture))cancel(current,"PEER_MEDIA_OR_ROSTER_CHANGED");}}

  /**
   * NaN unless the alias is one of the current local link's addresses.
   */
  static double measuredUpload(String sourceAlias){RelayNetworkFacts.Link link=localLink;return link!=null&&link.addresses.contains(sourceAlias)?measuredUpload(link):Double.NaN;}
  static double measuredUpload(RelayNetworkFacts.Link link){Result result=lastResult;return result!=null&&result.matches(link)?result.upload.mbps():Double.NaN;}
  /**
   * A peer's upload is what this device received from it, so the download sample is returned. This
   * needs a wired local link, a matching result from the same peer id and instance, and one of the
   * peer's listed addresses on the same host as the result's peer.
   */
  static double measuredPeerUpload(String peerId,String peerInstance,JSONArray peerAddresses){Result result=lastResult;RelayNetworkFacts.Link link=localLink;if(result==null||link==null||!link.wired()||!result.matches(link)||!result.peerId.equals(peerId)||!result.peerInstance.equals(peerInstance))return Double.NaN;for(int i=0;i<peerAddresses.length();i++)if(LanIp.sameHost(result.peer,peerAddresses.optString(i)))return result.download.mbps();return Double.NaN;}
  /** Mixed-version bridge: consume old v1 measured upload only when it is the
   * same packet path as a currently connected, peer-confirmed wired Presenter. */
  static double previousReleaseUpload(JSONObject link,JSONObject previous,boolean presenterWired){
    // The previous result must carry the wired-counterpart confidence and the same positive
    // network handle as an up, wired-candidate link.
    if(presenterWired&&previous!=null&&link.optBoolean("wired_candidate")&&!link.optBoolean("carrier_down")&&
      link.optLong("network_handle",-1)>0&&link.optLong("network_handle")==
        previous.optLong("network_handle",-1)&&
      "WIRED_COUNTERPART_PATH_SAMPLE".equals(previous.optString("confidence"))){
      // Returns the old upload only when one of the link's addresses is the same host as the
      // previous local address; a malformed sample yields NaN.
      JSONArray aliases=link.optJSONArray("addresses");JSONObject sample=previous.optJSONObject("upload");
      if(aliases!=null&&sample!=null)for(int i=0;i<aliases.length();i++)
        if(LanIp.sameHost(aliases.optString(i),previous.optString("local_address")))
          try{return Sample.parse(sample).mbps();}catch(Exception ignored){return Double.NaN;}
    }
    return Double.NaN;
  }
  /** Complete old v1 links only by their own exact packet-path contract. */
  static void includeLegacyUpload(String peerAddress,JSONObject status,RelayNetworkClient.ControlScope scope){
    // Peers reporting no links or a version below 1 are left unchanged.
    JSONArray links=status.optJSONArray("links");if(links==null||status.optInt("route_calibration_version")<1)return;
    JSONObject previous=null;for(int i=0;i<links.length();i++){JSONObject link=links.optJSONObject(i);
      if(link==null||link.has("measured_payload_mbps")||!link.optBoolean("wired_candidate")||
        link.optBoolean("carrier_down"))continue;
      // Diagnostics are fetched once, lazily, only when some link still lacks a measurement; a
      // missing result stops the whole pass.
      try{if(previous==null){previous=RelayNetworkClient.jsonOwned(peerAddress,"GET",
        PATH+"diagnostics",null,null,650,scope).optJSONObject("result");if(previous==null)return;}
        // Whether the old result's peer is wired is judged from this device's own posture table.
        double upload=previousReleaseUpload(link,previous,knownWired(previous.optString("peer_address")));
        if(Double.isFinite(upload))link.put("measured_payload_mbps",upload);
      }catch(Exception ignored){return;}
    }
  }

  /**
   * The result is reported only while it still matches the current link; otherwise the field is
   * JSON null.
   */
  static JSONObject diagnostics() throws Exception{Result result=lastResult;RelayNetworkFacts.Link link=localLink;Lease current=lease;return new JSONObject().put("schema","flexgo-lan-calibration/1").put("state",lastState).put("posture",posture()).put("lease_active",current!=null&&current.alive()).put("bulk_requests",current==null?0:current.work.inFlight()).put("cancelled_count",cancelledCount).put("last_cancel_reason",cancelledReason).put("sample_limit_bytes_per_direction",MAX_BYTES).put("lease_limit_ms",LEASE_MS).put("relay_precheck",PresenterRelayRoutes.precheckStatus()).put("result",result!=null&&result.matches(link)?result.json():JSONObject.NULL);}
  /**
   * Work is gated per pass. Every second the link is refreshed and postures older than 45 s are
   * dropped. A dead lease is cancelled, and it is cleared only once retired and only if it is
   * still the installed lease. A round starts only with no lease, after cooldown, when this device
   * is the authority and the signature has been unchanged for 6 s. Failures push the next attempt
   * back by the cooldown.
   */
  private static void loop(){Thread thread=Thread.currentThread();long prunedAt=0;while(scheduler==thread&&!FlexGoApplication.stopped())try{long now=now();if(now-prunedAt>=1_000){refreshLink();peers.entrySet().removeIf(e->now-e.getValue().at>45_000);prunedAt=now;}Lease current=lease;if(current!=null&&!current.alive()){current.cancel();synchronized(LOCK){if(lease==current&&current.retired())lease=null;}}if(lease==null&&now()>=nextRound){View view=view();if(view!=null&&view.authority().id.equals(view.self.id)){if(!view.signature.equals(stableView)){stableView=view.signature;stableSince=now();}else if(now()-stableSince>=6_000){nextRound=now()+COOLDOWN_MS;conduct(view);}}else stableView="";}Thread.sleep(lease==null?600:120);}catch(InterruptedException e){return;}catch(Exception e){lastState="WAITING_FOR_CONSENT";nextRound=now()+COOLDOWN_MS;}}
  /**
   * Exactly one up link must carry the local address; two matches count as ambiguous and give no
   * link. The last result is dropped when handle, PHY rate or address change, and a live lease is
   * cancelled when the link is lost or changes network.
   */
  private static void refreshLink(){String address=RelayControlServer.localAddress();RelayNetworkFacts.Link previous=localLink;RelayNetworkFacts.Link next=null;for(RelayNetworkFacts.Link link:RelayNetworkFacts.observe(MainActivity.appContext()).links){if(!link.carrierDown&&link.addresses.contains(address)){if(next!=null){next=null;break;}next=link;}}localLink=next==null||!next.addresses.contains(address)?null:next;Result result=lastResult;if(result!=null&&localLink!=null&&(result.handle!=localLink.network.getNetworkHandle()||Double.compare(result.phy,localLink.phyMbps)!=0||!localLink.addresses.contains(result.address)))lastResult=null;if(previous!=null&&(localLink==null||!previous.network.equals(localLink.network))){Lease current=lease;if(current!=null&&current.alive())cancel(current,"LOCAL_NETWORK_CHANGED");}if(previous==null&&localLink!=null)RelayBeacon.changed();}

  /**
   * state, phy, measuredAge and referencePathPhy are filled per round from readiness and
   * diagnostics replies. state defaults to 0, which is UNKNOWN, and -1 age means never measured.
   */
  static final class Member{final String id,instance,address;final Set<String>aliases;int state;double phy=Double.NaN,referencePathPhy=Double.NaN;long measuredAge=-1;Member(String id,String instance,String address,Set<String>aliases){this.id=id;this.instance=instance;this.address=address;this.aliases=aliases;}}
  /**
   * members is a TreeMap keyed by id, so authority is the member with the smallest id.
   */
  private static final class View{final Member self;final Map<String,Member>members;final String signature;View(Member self,Map<String,Member>members,String signature){this.self=self;this.members=members;this.signature=signature;}Member authority(){return members.values().iterator().next();}}
  private static final class Posture{final long at=now();final String id,instance;final int state;Posture(String id,String instance,int state){this.id=id;this.instance=instance;this.state=state;}}
  private static final class Incoming{final long id;final String peer;Incoming(long id,String peer){this.id=id;this.peer=peer;}}
  private static final class Source{final Object owner;final List<String>addresses;Source(Object owner,List<String>addresses){this.owner=owner;this.addresses=Collections.unmodifiableList(new ArrayList<>(addresses));}}
  /**
   * Returns null while the roster is uncertain: the local address or identities are invalid, an
   * unavailable peer was seen within 15 s, a peer has a bad identity, an empty address or a
   * duplicate id (including the local id), or fewer than two members remain. The signature is the
   * SHA-256 hex of id+instance in id order, so any instance restart changes it and resets the
   * six-second stability wait.
   */
  private static View view() throws Exception{String self=RelayControlServer.localAddress();String id=FlexGoDeviceIdentity.installId(MainActivity.appContext());String instance=FlexGoDeviceIdentity.instanceId();if(self==null||!DiscoveryWire.identity(id)||!DiscoveryWire.identity(instance))return null;Member me=new Member(id,instance,self,Collections.singleton(self));Map<String,Member>values=new TreeMap<>();values.put(id,me);JSONArray peers=RelayBeacon.peers();for(int i=0;i<peers.length();i++){JSONObject peer=peers.getJSONObject(i);if(!peer.optBoolean("available")){if(peer.optLong("age_ms")<=PEER_FRESH_MS)return null;continue;}String peerId=peer.optString("node_id"),peerInstance=peer.optString("instance_id"),address=peer.optString("address");if(!DiscoveryWire.identity(peerId)||!DiscoveryWire.identity(peerInstance)||address.isEmpty()||values.containsKey(peerId))return null;Set<String>aliases=new HashSet<>();aliases.add(address);JSONArray linkAddresses=peer.optJSONArray("addresses");if(linkAddresses!=null)for(int index=0;index<linkAddresses.length();index++)aliases.add(linkAddresses.optString(index));values.put(peerId,new Member(peerId,peerInstance,address,Collections.unmodifiableSet(aliases)));}if(values.size()<2)return null;MessageDigest digest=MessageDigest.getInstance("SHA-256");for(Member value:values.values())digest.update((value.id+value.instance).getBytes(StandardCharsets.US_ASCII));StringBuilder builder=new StringBuilder();for(byte item:digest.digest())builder.append(Character.forDigit((item>>>4)&0xf,16)).append(Character.forDigit(item&0xf,16));return new View(me,values,builder.toString());}
  /**
   * A measurement age of -1 means no matching finite upload, which subject treats as never
   * measured.
   */
  private static JSONObject readiness(View view)throws Exception{RelayNetworkFacts.Link link=localLink;Result result=lastResult;return new JSONObject().put("ok",view!=null).put("view",view==null?"":view.signature).put("instance",FlexGoDeviceIdentity.instanceId()).put("posture",posture()).put("phy_mbps",link==null?JSONObject.NULL:finite(link.phyMbps)).put("measurement_age_ms",result!=null&&result.matches(link)&&Double.isFinite(result.upload.mbps())?now()-result.recorded:-1);}

  /**
   * Picks another IDLE_WIRED member with the highest finite PHY rate; NaN sorts as 0, ties go to
   * the smaller id. For example, rates 1000, NaN and 100 give keys -1000, 0 and -100, so 1000
   * wins.
   */
  static Member partner(List<Member>members,Member subject){return members.stream().filter(member->member!=subject&&member.state==IDLE_WIRED).min(Comparator.<Member>comparingDouble(member->Double.isFinite(member.phy)?-member.phy:0).thenComparing(member->member.id)).orElse(null);}
  /**
   * A member is due if it is idle and has a partner, and either has never been measured, or is
   * wired and the best path now exceeds the one measured. Wireless members come first, then
   * unmeasured ones, then the smaller id. For example, a reference path of 100 with own and
   * partner rates of 1000 gives min 1000 > 100, so it is due again; NaN on either side makes the
   * comparison false.
   */
  static Member subject(List<Member>members){return members.stream().filter(member->(member.state==IDLE_WIRELESS||member.state==IDLE_WIRED)&&partner(members,member)!=null&&(member.measuredAge<0||member.state==IDLE_WIRED&&Math.min(member.phy,partner(members,member).phy)>member.referencePathPhy)).min(Comparator.<Member>comparingInt(member->member.state==IDLE_WIRELESS?0:1).thenComparingInt(member->member.measuredAge<0?0:1).thenComparing(member->member.id)).orElse(null);}
  /**
   * Rebuilds the PHY rate of the path behind an earlier result: the subject's aliases must match
   * the local address, and a wired member's aliases the peer address, giving the smaller of the
   * two rates.
   */
  static double wiredPathPhy(List<Member>members,Member subject,String subjectAddress,String partnerAddress){if(subject.state!=IDLE_WIRED||subject.aliases.stream().noneMatch(a->LanIp.sameHost(a,subjectAddress)))return Double.NaN;for(Member partner:members)if(partner!=subject&&(partner.state==IDLE_WIRED||partner.state==BUSINESS_WIRED)&&partner.aliases.stream().anyMatch(a->LanIp.sameHost(a,partnerAddress)))return Math.min(subject.phy,partner.phy);return Double.NaN;}
  /**
   * Phases: readiness from all members, accepted only with the same signature and instance; abort
   * if any is unknown or unsafe. Fetch reference paths, choose subject and partner, then reserve
   * locally first, which installs the lease, and remotely with each peer's invitation. A token is
   * needed from every member. The upstream sample has the partner read from the subject; the
   * downstream sample, only for a wired subject, the reverse. The default downstream has zero
   * millis, so its rate is NaN. finally releases every token holder on a fresh scope, because the
   * round scope is already cancelled.
   */
  private static void conduct(View view)throws Exception{if(scheduler!=Thread.currentThread()||posture()==BUSINESS_UNSAFE)return;RelayNetworkClient.ControlScope scope=new RelayNetworkClient.ControlScope();Map<Member,String>tokens=new ConcurrentHashMap<>();String id=randomId();List<Member>members=new ArrayList<>(view.members.values());try{RelayParallelDispatch.run(members,member->{try{JSONObject ready=member==view.self?readiness(view):request(member,"GET","ready",null,null,scope);if(ready.optBoolean("ok")&&view.signature.equals(ready.optString("view"))&&member.instance.equals(ready.optString("instance"))){member.state=ready.optInt("posture");member.phy=ready.optDouble("phy_mbps",Double.NaN);member.measuredAge=ready.optLong("measurement_age_ms",-1);}}catch(Exception ignored){member.state=UNKNOWN;}});if(members.stream().anyMatch(member->member.state==UNKNOWN||member.state==BUSINESS_UNSAFE)){lastState="WAITING_FOR_WIRED_OR_IDLE_LAN";return;}RelayParallelDispatch.run(members,member->{if(member.state==IDLE_WIRED&&member.measuredAge>=0&&members.stream().filter(other->other!=member&&other.state==IDLE_WIRED).count()>=2)try{JSONObject status=member==view.self?diagnostics():request(member,"GET","diagnostics",null,null,scope);JSONObject result=status.optJSONObject("result");if(result!=null)member.referencePathPhy=wiredPathPhy(members,member,result.optString("local_address"),result.optString("peer_address"));}catch(Exception ignored){}});Member subject=subject(members);if(subject==null){lastState="NO_MEASUREMENT_DUE";return;}Member partner=partner(members,subject);JSONObject reserve=new JSONObject().put("round",id).put("view",view.signature).put("subject",subject.id).put("partner",partner.id);String token=reserve(view,reserve,view.self.address,true).optString("token");if(token.isEmpty())return;tokens.put(view.self,token);Lease active=lease;if(active==null||!active.id.equals(id))return;RelayParallelDispatch.run(members,member->{if(member==view.self||!active.alive())return;try{JSONObject presence=RelayNetworkClient.jsonOwned(member.address,"GET","/api/presence",null,null,650,scope);JSONObject status=request(member,"POST","reserve",null,new JSONObject(reserve.toString()).put("invitation",presence.optString("identity_invitation")),scope);String remote=status.optString("token");if(status.optBoolean("ok")&&remote.matches("[0-9a-f]{64}"))tokens.put(member,remote);}catch(Exception ignored){}});if(tokens.size()!=members.size()||!active.alive())return;lastState="CALIBRATING_UPSTREAM";Sample upstream=direction(active,partner,subject,tokens,scope);if(upstream==null||!Double.isFinite(upstream.mbps())||!active.alive())return;Sample downstream=new Sample(0,0,-1,false);if(subject.state==IDLE_WIRED){lastState="CALIBRATING_DOWNSTREAM";downstream=direction(active,subject,partner,tokens,scope);if(downstream==null||!active.alive())return;}JSONObject result=new JSONObject().put("round",id).put("upload",upstream.json()).put("download",downstream.json()).put("wired_partner",partner.state==IDLE_WIRED);JSONObject collected=memberCall(active,subject,"record",tokens.get(subject),result,scope);if(subject.state==IDLE_WIRED&&Double.isFinite(downstream.mbps())&&active.alive())memberCall(active,partner,"record",tokens.get(partner),result,scope);lastState=collected.optBoolean("ok")?"MEASURED":"RESULT_UNCONFIRMED";}finally{scope.cancel();RelayNetworkClient.ControlScope release=new RelayNetworkClient.ControlScope();try{RelayParallelDispatch.run(new ArrayList<>(tokens.keySet()),member->{try{JSONObject request=new JSONObject().put("round",id);if(member==view.self)control("release",tokens.get(member),request,member.address);else request(member,"POST","release",tokens.get(member),request,release);}catch(Exception ignored){}});}finally{release.cancel();}}}
  /**
   * Asks the receiver to start reading with the sender's token, then polls every 120 ms and checks
   * every member's consent every 400 ms. The sample is accepted only when the receiver has stopped
   * reading with no bulk work left and the sender also reports none. A failed status call, or
   * reading ending with no sample, returns null.
   */
  private static Sample direction(Lease active,Member receiver,Member sender,Map<Member,String>tokens,RelayNetworkClient.ControlScope scope)throws Exception{JSONObject open=new JSONObject().put("round",active.id).put("sender_token",tokens.get(sender));if(!memberCall(active,receiver,"read",tokens.get(receiver),open,scope).optBoolean("ok"))return null;long nextLiveConsent=now();while(active.alive()){if(now()>=nextLiveConsent){if(!confirmLiveConsent(active,tokens,scope)){cancel(active,"PEER_CONSENT_REVOKED_OR_UNKNOWN");return null;}nextLiveConsent=now()+400;}JSONObject status=memberCall(active,receiver,"status",tokens.get(receiver),new JSONObject().put("round",active.id),scope);if(!status.optBoolean("ok"))return null;JSONObject sample=status.optJSONObject("sample");if(sample!=null&&!status.optBoolean("reading")&&status.optInt("bulk_requests")==0){JSONObject senderStatus=memberCall(active,sender,"status",tokens.get(sender),new JSONObject().put("round",active.id),scope);if(!senderStatus.optBoolean("ok"))return null;if(senderStatus.optInt("bulk_requests")==0)return Sample.parse(sample);}if(sample==null&&!status.optBoolean("reading"))return null;Thread.sleep(120);}return null;}
  /** True only while the lease is alive and every participant accepts a
   * status request for this round. */
  private static boolean confirmLiveConsent(Lease active,Map<Member,String>tokens,RelayNetworkClient.ControlScope scope){
    // A thread-safe counter, because the dispatched status calls increment it.
    AtomicInteger confirmed=new AtomicInteger();
    RelayParallelDispatch.run(new ArrayList<>(tokens.keySet()),member->{if(!active.alive())return;
      try{JSONObject status=memberCall(active,member,"status",tokens.get(member),
        new JSONObject().put("round",active.id),scope);
        if(status.optBoolean("ok"))confirmed.incrementAndGet();}catch(Exception ignored){}});
    return active.alive()&&confirmed.get()==tokens.size();
  }
  /**
   * The local member is served in-process. Its own address is passed as the peer address, which
   * passes the authority alias check because the coordinator is the authority.
   */
  private static JSONObject memberCall(Lease active,Member member,String action,String token,JSONObject body,RelayNetworkClient.ControlScope scope)throws Exception{ if(member==active.view.self)return control(action,token,body,member.address);return request(member,"POST",action,token,body,scope);}
  /**
   * Remote calls use a 750 ms timeout and are bound to the given scope, so cancelling the scope
   * ends them.
   */
  private static JSONObject request(Member member,String method,String action,String token,JSONObject body,RelayNetworkClient.ControlScope scope)throws Exception{return RelayNetworkClient.jsonOwned(member.address,method,PATH+action,token,body,750,scope);}

  static JSONObject control(String action,String token,JSONObject request,String peerAddress){
    // ready and diagnostics need no lease. Every other action except reserve needs a live lease
    // with the same round id, a caller on an authority alias and a matching token. localChange
    // runs before status, read and record, so media activity cancels first. read starts once per
    // lease on its own thread. record stores the sample that is this device's upload: upload for
    // the subject, download for the partner. A partner already holding a matching result from
    // another peer answers ok but keeps it.
    try{if(scheduler==null)return rejected("SERVICE_NOT_READY");if("ready".equals(action))return readiness(view());if("diagnostics".equals(action))return diagnostics();if(request==null)return rejected("INVALID_REQUEST");if("reserve".equals(action))return reserve(view(),request,peerAddress,false);Lease active=lease;if(active==null||!active.id.equals(request.optString("round"))||!active.view.authority().aliases.contains(peerAddress)||!RelayPairing.sameCredential(active.token,token))return rejected("LEASE_SCOPE");if("release".equals(action)){active.cancel();return new JSONObject().put("ok",true).put("retired",active.retired());}localChange();if(!active.alive())return rejected("LEASE_CANCELLED");if("status".equals(action))return new JSONObject().put("ok",true).put("reading",active.reading).put("bulk_requests",active.work.inFlight()).put("sample",active.read==null?JSONObject.NULL:active.read.json());if("read".equals(action)){String senderToken=request.optString("sender_token");if(!active.participant(active.view.self.id)||!senderToken.matches("[0-9a-f]{64}")||!idle(posture()))return rejected("PARTICIPANT_NOT_IDLE");synchronized(active){if(active.started)return rejected("DIRECTION_ALREADY_STARTED");active.started=true;active.reading=true;}Thread reader=new Thread(()->read(active,senderToken),"flexgo-lan-calibration-read");reader.setDaemon(true);reader.start();return new JSONObject().put("ok",true);}if("record".equals(action)&&active.participant(active.view.self.id)){RelayNetworkFacts.Link link=localLink;if(link==null||!link.addresses.contains(active.view.self.address))return rejected("ROUTE_CHANGED");Sample local=Sample.parse(request.getJSONObject("upload")),peer=Sample.parse(request.getJSONObject("download"));boolean selfPartner=active.view.self==active.partner;if(!knownWired(active.counterpart().address)||selfPartner&&!link.wired()||!Double.isFinite((selfPartner?peer:local).mbps()))return rejected("NO_WIRED_REFERENCE_SAMPLE");Result previous=lastResult;if(selfPartner&&previous!=null&&previous.matches(link)&&!previous.peerId.equals(active.counterpart().id))return new JSONObject().put("ok",true);lastResult=new Result(link,active.view.self.address,active.counterpart(),true,selfPartner?peer:local,selfPartner?local:peer);return new JSONObject().put("ok",true);}return rejected("UNKNOWN_ACTION");}catch(Exception e){return rejected("CALIBRATION_UNAVAILABLE");}}
  /**
   * Runs the authority, view and invitation checks, skipping the invitation on a self call, then
   * the role checks: a local partner must be IDLE_WIRED and a local subject needs a known wired
   * partner. Non-participants also take a lease unless unsafe. The same round, subject and partner
   * get the same token back. Any other live or unretired lease is busy.
   */
  private static JSONObject reserve(View local,JSONObject request,String peerAddress,boolean selfCall)throws Exception{if(local==null||!local.signature.equals(request.optString("view"))||!local.authority().aliases.contains(peerAddress)||!selfCall&&!RelayPairing.sameCredential(RelayPeerIdentity.advertisedInvitation(),request.optString("invitation")))return rejected("LAN_AUTHORITY_UNCONFIRMED");String id=request.optString("round");Member subject=local.members.get(request.optString("subject")),partner=local.members.get(request.optString("partner"));if(subject==null||partner==null||subject==partner||!DiscoveryWire.identity(id))return rejected("INVALID_PARTICIPANTS");int localPosture=posture();if(partner==local.self&&localPosture!=IDLE_WIRED||subject==local.self&&!knownWired(partner.address))return rejected("NO_IDLE_WIRED_REFERENCE");if(localPosture==BUSINESS_UNSAFE||(subject==local.self||partner==local.self)&&!idle(localPosture))return rejected("MEDIA_PRIORITY");synchronized(LOCK){Lease current=lease;if(current!=null){if(current.alive()&&current.id.equals(id)&&current.subject.id.equals(subject.id)&&current.partner.id.equals(partner.id))return new JSONObject().put("ok",true).put("token",current.token);if(current.alive()||!current.retired())return rejected("LAN_LEASE_BUSY");}Lease granted=new Lease(id,local,subject,partner);lease=granted;return new JSONObject().put("ok",true).put("token",granted.token);}}
  /**
   * Serves one body per lease, only to the counterpart, with the lease token, while idle. It
   * declares 8 MiB and writes a random 32 KiB buffer until the cap is reached, the deadline of
   * SAMPLE_MS plus 200 ms passes, the lease dies or posture leaves idle. The reader accepts a body
   * cut short.
   */
  static void sample(Socket socket,String token)throws IOException{Lease active=lease;String peerAddress=LanIp.peer(socket);if(active==null||!active.alive()||!active.participant(active.view.self.id)||!active.counterpart().aliases.contains(peerAddress)||!RelayPairing.sameCredential(active.token,token)||!idle(posture()))return;synchronized(active){if(active.served)return;active.served=true;}try(OwnedControlScope.Request work=active.work.begin()){work.bind(socket);RelayNetworkFacts.Link link=localLink;if(link==null||!link.addresses.stream().anyMatch(address->LanIp.sameHost(address,LanIp.text(socket.getLocalAddress()))))return;long deadline=now()+SAMPLE_MS+200;OutputStream output=socket.getOutputStream();output.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "+MAX_BYTES+"\r\nConnection: close\r\nCache-Control: no-store\r\n\r\n").getBytes(StandardCharsets.US_ASCII));byte[] zeroes=new byte[32*1024];new Random(new SecureRandom().nextLong()).nextBytes(zeroes);for(int sent=0;sent<MAX_BYTES&&now()<deadline&&active.alive()&&idle(posture());sent+=zeroes.length){work.check();output.write(zeroes);}output.flush();}}
  /**
   * Connects from the local address through the link's own network to the counterpart on port
   * 48810. The 240 ms read timeout lets the loop recheck the lease and posture. Time counts from
   * the end of the headers; first-byte time counts from connect. For example, 8 MiB in 1000 ms is
   * kept as a capped sample of about 67.1 Mbps. reading is always cleared so status polling can
   * finish.
   */
  private static void read(Lease active,String senderToken){try(OwnedControlScope.Request work=active.work.begin()){RelayNetworkFacts.Link link=localLink;if(link==null||!link.addresses.contains(active.view.self.address))return;try(Socket socket=link.network.getSocketFactory().createSocket()){work.bind(socket);work.check();socket.bind(new InetSocketAddress(LanIp.parse(active.view.self.address),0));socket.connect(new InetSocketAddress(LanIp.parse(active.counterpart().address),48810),500);socket.setSoTimeout(240);long connectedAt=now();socket.getOutputStream().write(("GET "+PATH+"sample HTTP/1.1\r\nHost: "+active.counterpart().address+"\r\nAuthorization: Bearer "+senderToken+"\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));InputStream input=socket.getInputStream();String first=line(input);if(!first.startsWith("HTTP/1.1 200 "))return;boolean headersEnded=false;for(int i=0;i<16;i++)if(line(input).isEmpty()){headersEnded=true;break;}if(!headersEnded)return;long start=now(),until=start+SAMPLE_MS,bytes=0,first_byte=-1;byte[] buffer=new byte[32*1024];while(active.alive()&&now()<until&&bytes<MAX_BYTES&&idle(posture())){work.check();try{int count=input.read(buffer,0,(int)Math.min(buffer.length,MAX_BYTES-bytes));if(count<0)break;if(count>0&&first_byte<0)first_byte=now()-connectedAt;bytes+=count;}catch(SocketTimeoutException ignored){}}work.check();long elapsed=now()-start;if(active.alive()&&idle(posture())&&bytes>0&&(bytes==MAX_BYTES||elapsed>=SAMPLE_MS))active.read=new Sample(bytes,elapsed,first_byte,bytes==MAX_BYTES);}}catch(Exception ignored){}finally{active.reading=false;}}
  /**
   * Reads one header line byte by byte, dropping CR. End of stream, or 1024 bytes without LF,
   * throws.
   */
  private static String line(InputStream input)throws IOException{StringBuilder value=new StringBuilder();for(int i=0;i<1024;i++){int item=input.read();if(item<0)throw new EOFException();if(item=='\n')return value.toString();if(item!='\r')value.append((char)item);}throw new IOException("CALIBRATION_HEADER_LIMIT");}

  /**
   * The released flag makes cancellation count once per lease, even when callbacks race.
   */
  private static void cancel(Lease active,String reason){synchronized(active){if(active.released)return;active.released=true;}active.work.cancel();cancelledCount++;cancelledReason=reason;lastState="CANCELLED";}
  /**
   * Falls back to an empty object if building the reply throws.
   */
  private static JSONObject rejected(String reason){try{return new JSONObject().put("ok",false).put("reason",reason);}catch(Exception e){return new JSONObject();}}
  private static long now(){return SystemClock.elapsedRealtime();}
  /**
   * 32 lowercase hex characters; a lease token joins two, giving the 64 characters that the
   * [0-9a-f]{64} checks expect.
   */
  private static String randomId(){return UUID.randomUUID().toString().replace("-","");}
  private static boolean idle(int value){return value==IDLE_WIRED||value==IDLE_WIRELESS||value==IDLE_OTHER;}

  /**
   * A lease lives for at most 7 s and ends early on release or when its work scope stops. retired
   * means no read is running, no request is in flight and cancellation did not fail; loop and
   * reserve wait for this before replacing the lease. counterpart is the other participant, or the
   * subject when the local device is not a participant.
   */
  private static final class Lease{final String id,token=randomId()+randomId();final View view;final Member subject,partner;final long expiry=now()+LEASE_MS;final RelayNetworkClient.ControlScope work=new RelayNetworkClient.ControlScope();volatile boolean released,served,reading,started;volatile Sample read;Lease(String id,View view,Member subject,Member partner){this.id=id;this.view=view;this.subject=subject;this.partner=partner;}boolean participant(String id){return subject.id.equals(id)||partner.id.equals(id);}boolean retired(){return!reading&&work.inFlight()==0&&!work.cancellationFailed();}Member counterpart(){return view.self.id.equals(subject.id)?partner:subject;}boolean alive(){return!released&&now()<expiry&&work.active();}void cancel(){released=true;work.cancel();}}
  /**
   * The rate is NaN for zero time, under 64 KiB, or a window shorter than SAMPLE_MS unless the
   * byte cap was hit. For example, 1 MiB over 1550 ms gives 8388608 bits / 1550 / 1000 ≈ 5.41
   * Mbps. parse rejects more than 8 MiB or more than 1850 ms.
   */
  static final class Sample{final long bytes,millis,firstByteMs;final boolean complete;Sample(long bytes,long millis,long firstByteMs,boolean complete){this.bytes=bytes;this.millis=millis;this.firstByteMs=firstByteMs;this.complete=complete;}double mbps(){return millis<=0||bytes<64*1024||millis<SAMPLE_MS&&!(complete&&bytes==MAX_BYTES)?Double.NaN:bytes*8.0/millis/1000.0;}JSONObject json()throws Exception{return new JSONObject().put("bytes",bytes).put("elapsed_ms",millis).put("first_byte_ms",firstByteMs).put("byte_limit_reached",complete).put("payload_mbps",finite(mbps()));}static Sample parse(JSONObject value)throws Exception{long bytes=value.getLong("bytes"),millis=value.getLong("elapsed_ms");if(bytes<0||bytes>MAX_BYTES||millis<0||millis>SAMPLE_MS+300)throw new IOException("CALIBRATION_SAMPLE_INVALID");return new Sample(bytes,millis,value.optLong("first_byte_ms",-1),value.optBoolean("byte_limit_reached"));}}
  /**
   * matches requires a fresh posture with the same peer id and instance in a wired or busy state,
   * plus the same network handle, interface, PHY rate and local address on an up link. A peer that
   * turns BUSINESS_UNSAFE still matches.
   */
  private static final class Result{final long recorded=now(),handle;final String peer,peerId,peerInstance,iface;final String address;final boolean peerWired;final Sample upload,download;final double phy;Result(RelayNetworkFacts.Link link,String address,Member peer,boolean peerWired,Sample upload,Sample download){this.address=address;this.peer=peer.address;this.peerId=peer.id;this.peerInstance=peer.instance;this.iface=link.iface;this.phy=link.phyMbps;this.handle=link.network.getNetworkHandle();this.peerWired=peerWired;this.upload=upload;this.download=download;}boolean matches(RelayNetworkFacts.Link link){Posture posture=peers.get(peer);return peerWired&&posture!=null&&peerId.equals(posture.id)&&peerInstance.equals(posture.instance)&&now()-posture.at<=PEER_FRESH_MS&&(posture.state==IDLE_WIRED||posture.state==BUSINESS_WIRED||posture.state==BUSINESS_UNSAFE)&&link!=null&&!link.carrierDown&&handle==link.network.getNetworkHandle()&&Objects.equals(iface,link.iface)&&Double.compare(phy,link.phyMbps)==0&&link.addresses.contains(address);}JSONObject json()throws Exception{return new JSONObject().put("local_address",address).put("peer_address",peer).put("network_handle",handle).put("age_ms",now()-recorded).put("upload",upload.json()).put("download",download.json()).put("confidence",peerWired?"WIRED_COUNTERPART_PATH_SAMPLE":"SHARED_PATH_SAMPLE").put("scope","TCP_PAYLOAD_SAMPLE_NOT_PHY_OR_MAXIMUM_CAPACITY");}}
  /**
   * Non-finite values are written as JSON null.
   */
  private static Object finite(double value){return Double.isFinite(value)?value:JSONObject.NULL;}
}

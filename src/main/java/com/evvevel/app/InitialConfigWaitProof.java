/*
 * Checks a proof, embedded in a JSON config, that a stream awaits a keyframe only because the
 * initial config requested one, and labels the result with reason codes. read validates the proof
 * against the handshake tag, the outer config fields and a caller-supplied digest. It falls back
 * to a separate key-request audit object, whose coherent state gives its own reason. assess then
 * compares an initial-config proof with live stream state and the current reference authority.
 * configDigest hashes a canonical encoding of the config into the lowercase hex form that
 * validDigest accepts.
 */
package com.evvevel.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class InitialConfigWaitProof {
    /**
     * When AUDIT_FIELD is present alongside FIELD, the proof must equal the parsed audit field for
     * field.
     */
    static final String FIELD = "initial_config_wait_v1", AUDIT_FIELD = "key_request_state_v1";
    static final int VERSION = 1;
    /**
     * proof is non-null only when every check in read passed, while evidence may still carry a
     * coherent audit for reporting. The two-argument constructor makes the proof its own evidence.
     */
    static final class Parsed {
        final InitialConfigWaitProof proof; final String reason; final InitialConfigWaitProof evidence;
        Parsed(InitialConfigWaitProof proof, String reason){this(proof,reason,proof);}
        Parsed(InitialConfigWaitProof proof, String reason, InitialConfigWaitProof evidence){this.proof=proof;this.reason=reason;this.evidence=evidence;}
    }
    /**
     * A missing authority or proof shows as -1, or as null for requestOrigin and everAcceptedKey.
     */
    static final class Assessment {
        final String reason; final long keySequence,keyPts,waitToken; final int configGeneration,referenceGeneration;
        final String requestOrigin;
        final Boolean everAcceptedKey;
        Assessment(String reason, PacketFanout.ReferenceAuthority authority, InitialConfigWaitProof proof){
            this.reason=reason;
            keySequence=authority==null?-1:authority.keySequence;
            keyPts=authority==null?-1:authority.keyPts;
            waitToken=proof!=null?proof.waitToken:-1;
            configGeneration=proof==null?-1:proof.configGeneration;
            referenceGeneration=proof!=null?proof.referenceGeneration:-1;
            requestOrigin=proof==null?null:proof.origin;
            everAcceptedKey=proof!=null?proof.everAcceptedKey:null;
        }
    }
    final long session,epoch,generation,nonce,waitToken,completed,video,missing;
    final int configGeneration,referenceGeneration; final String digest,origin;
    final boolean everAcceptedKey,requested,completedKnown;
    final boolean initialEvidence;
    private InitialConfigWaitProof(JSONObject json,String digest) throws Exception {this(json,digest,true);}
    /**
     * initialEvidence is true for FIELD objects and false for audits, which assess skips. Both
     * generations must lie in 1..Integer.MAX_VALUE, so an audit lacking them fails to parse.
     */
    private InitialConfigWaitProof(JSONObject json,String digest,boolean initialEvidence) throws Exception {
        session=exact(json,"session"); epoch=exact(json,"epoch"); generation=exact(json,"generation"); nonce=exact(json,"nonce");
        waitToken=exact(json,"wait_token"); completed=exact(json,"completed_sequence"); video=exact(json,"video_sequence");
        missing=exact(json,"missing_frames"); configGeneration=(int)positiveInt(json,"config_generation");
        referenceGeneration=(int)positiveInt(json,"reference_generation"); this.digest=digest; this.initialEvidence=initialEvidence;
        origin=json.getString("origin");
        // The flags must be real JSON booleans; a string such as "true" is rejected, not coerced.
        Object ever=json.get("ever_accepted_key"),req=json.get("request_keyframe"),known=json.get("completed_sequence_known");
        if(!(ever instanceof Boolean)||!(req instanceof Boolean)||!(known instanceof Boolean)) throw new IllegalArgumentException("boolean required");
        everAcceptedKey=(Boolean)ever; requested=(Boolean)req; completedKnown=(Boolean)known;
    }
    /**
     * The audit is read up front so every later failure can still return it as evidence.
     */
    static Parsed read(JSONObject config,FanoutHandshake.Tag tag,String configDigest){
        if(!validDigest(configDigest)) return new Parsed(null,"UNKNOWN_CONFIG_DIGEST");
        InitialConfigWaitProof audit=readAudit(config,tag,configDigest);
        // With no proof object, a coherent audit supplies the reason, an audit field that failed
        // validation gives UNKNOWN_REQUEST_STATE, and no audit field gives
        // NO_INITIAL_CONFIG_PROOF.
        if(config==null||!config.has(FIELD)) return new Parsed(null,audit==null?config!=null&&config.has(AUDIT_FIELD)?"UNKNOWN_REQUEST_STATE":"NO_INITIAL_CONFIG_PROOF":auditReason(audit),audit);
        InitialConfigWaitProof p=null;
        // Any exception, linkage error or out-of-memory error here, including missing keys,
        // becomes INVALID_INITIAL_CONFIG_PROOF with the audit kept.
        try {
            JSONObject j=config.optJSONObject(FIELD);
            // A null tag is thrown rather than returned so it reports as an invalid proof.
            if(j==null||j.length()>24||exact(j,"version")!=VERSION||tag==null) throw new IllegalArgumentException("proof shape");
            Object digestValue=j.get("config_digest"); if(!(digestValue instanceof String)||!validDigest((String)digestValue)) throw new IllegalArgumentException("digest shape");
            if(!configDigest.equals(digestValue)) return new Parsed(null,"CONFIG_IDENTITY_MISMATCH",audit);
            p=new InitialConfigWaitProof(j,(String)digestValue);
            // The proof must restate the tag, claim an initial-config request made before any key
            // was accepted, satisfy 0 < video <= completed <= Integer.MAX_VALUE, and match the
            // outer request flag, origin, sequences and missing count; need_keyframe, if present,
            // must be false. A present but invalid audit invalidates the proof.
            if(p.session!=tag.session||p.epoch!=tag.epoch||p.generation!=tag.generation||
                    p.nonce!=tag.nonce||p.waitToken<=0||p.missing<0||!positiveSequence(p.completed)||!positiveSequence(p.video)||
                    p.video>p.completed||!"initial-config".equals(j.get("origin"))||!Boolean.FALSE.equals(j.get("ever_accepted_key"))||
                    !Boolean.TRUE.equals(j.get("request_keyframe"))||!Boolean.TRUE.equals(j.get("completed_sequence_known"))||
                    !Boolean.TRUE.equals(config.get("request_keyframe"))||!"initial-config".equals(config.get("request_keyframe_origin"))||
                    (config.has("need_keyframe")&&!Boolean.FALSE.equals(config.get("need_keyframe")))||
                    exact(config,"completed_sequence")!=p.completed||exact(config,"video_sequence")!=p.video||
                    exact(config,"missing_frames")!=p.missing||(config.has(AUDIT_FIELD)&&(audit==null||!p.sameState(audit))))
                throw new IllegalArgumentException("mixed proof");
            return new Parsed(p,"SOURCE_CONFIG_BOUND_INITIAL_PROOF");
        } catch(Exception | LinkageError | OutOfMemoryError e){return new Parsed(null,"INVALID_INITIAL_CONFIG_PROOF",audit);}
    }
    /**
     * Compares every decoded value except initialEvidence, which always differs between a proof
     * and an audit.
     */
    private boolean sameState(InitialConfigWaitProof other){
        return other!=null&&session==other.session&&epoch==other.epoch&&generation==other.generation&&nonce==other.nonce&&
            digest.equals(other.digest)&&configGeneration==other.configGeneration&&referenceGeneration==other.referenceGeneration&&
            waitToken==other.waitToken&&completed==other.completed&&video==other.video&&missing==other.missing&&
            origin.equals(other.origin)&&everAcceptedKey==other.everAcceptedKey&&requested==other.requested&&
            completedKnown==other.completedKnown;
    }
    // Reads the key-request audit state; returns null unless it is coherent with the tag and the outer config fields.
    private static InitialConfigWaitProof readAudit(JSONObject config,FanoutHandshake.Tag tag,String configDigest){
        try{
            JSONObject j=config==null?null:config.optJSONObject(AUDIT_FIELD);
            // Unlike the proof, a mismatched digest here just means no audit.
            if(tag==null||j==null||j.length()>24||exact(j,"version")!=VERSION||
                    !Boolean.TRUE.equals(j.get("coherent"))||!configDigest.equals(j.get("config_digest"))) return null;
            InitialConfigWaitProof p=new InitialConfigWaitProof(j,configDigest,false);
            // Audits allow zero sequences: completed must be 0 when completedKnown is false and
            // positive when true. Origin must be one of four values, and requested and origin must
            // mirror the outer request_keyframe and request_keyframe_origin.
            if(p.session!=tag.session||p.epoch!=tag.epoch||p.generation!=tag.generation||p.nonce!=tag.nonce||p.waitToken<=0||
                    p.missing<0||p.video<0||p.video>Integer.MAX_VALUE||p.completed<0||p.completed>Integer.MAX_VALUE||
                    (!p.completedKnown&&p.completed!=0)||(p.completedKnown&&p.completed<=0)||
                    (!"initial-config".equals(p.origin)&&!"reference-loss".equals(p.origin)&&!"unknown".equals(p.origin)&&!"none".equals(p.origin))||
                    !Boolean.valueOf(p.requested).equals(config.get("request_keyframe"))||!p.origin.equals(config.get("request_keyframe_origin"))||
                    (config.has("need_keyframe")&&!Boolean.FALSE.equals(config.get("need_keyframe")))||
                    exact(config,"completed_sequence")!=p.completed||exact(config,"video_sequence")!=p.video||
                    exact(config,"missing_frames")!=p.missing) return null;
            return p;
        } catch(Exception | LinkageError | OutOfMemoryError e){return null;}
    }
    /**
     * Order matters: no request wins over origin, and initial-config with everAcceptedKey true
     * falls through to COHERENT_POST_KEY_REQUEST_UNKNOWN_CAUSE.
     */
    private static String auditReason(InitialConfigWaitProof p){
        if(!p.requested) return "COHERENT_NO_KEY_REQUEST";
        if("initial-config".equals(p.origin)&&!p.everAcceptedKey) return "COHERENT_INITIAL_CONFIG_ORIGIN_ONLY";
        if("reference-loss".equals(p.origin)) return p.everAcceptedKey?"COHERENT_POST_KEY_REFERENCE_LOSS":"COHERENT_REFERENCE_LOSS_BEFORE_KEY";
        return p.everAcceptedKey?"COHERENT_POST_KEY_REQUEST_UNKNOWN_CAUSE":"COHERENT_REQUEST_ORIGIN_UNKNOWN";
    }
    /**
     * Returns null whenever read did not succeed; audit evidence is dropped.
     */
    static InitialConfigWaitProof parse(JSONObject c,FanoutHandshake.Tag t,String d){return read(c,t,d).proof;}
    /**
     * Any other Number, such as a Double, is rejected rather than truncated.
     */
    private static long exact(JSONObject j,String key)throws Exception{Object v=j.get(key); if(!(v instanceof Byte||v instanceof Short||v instanceof Integer||v instanceof Long)) throw new IllegalArgumentException("integer required"); return ((Number)v).longValue();}
    private static long positiveInt(JSONObject j,String key)throws Exception{long v=exact(j,key); if(!positiveSequence(v))throw new IllegalArgumentException("positive int required"); return v;}
    /**
     * The first failing check names the reason. For example, with requests 2, requestMissing,
     * currentMissing and proof missing all 3, and completed 40 and video 38 matching the proof,
     * passing the cursor checks yields COHERENT_INITIAL_CONFIG_AWAIT. If currentMissing became 4,
     * the result is NOT_PURE_INITIAL_REQUEST.
     */
    static Assessment assess(InitialConfigWaitProof p,String reason,PacketFanout.ReferenceAuthority authority,
            Object stream,long session,long epoch,long generation,int requests,long requestMissing,
            long currentMissing,long completed,long video,boolean completedKnown){
        if(reason==null) reason="NO_INITIAL_CONFIG_PROOF";
        // An audit or absent proof keeps the reason read gave, with no live comparison.
        if(p==null||!p.initialEvidence) return new Assessment(reason,authority,p);
        if(!completedKnown||authority==null||!authority.matches(stream,session,epoch,generation)) reason="NO_CURRENT_COMMITTED_KEY";
        else if(!validDigest(authority.configDigest)) reason="UNKNOWN_KEY_CONFIG_DIGEST";
        else if(p.session!=session||p.epoch!=epoch||p.generation!=generation||!p.digest.equals(authority.configDigest))
            reason="KEY_CONFIG_IDENTITY_MISMATCH";
        else if(requests!=2||requestMissing<0||requestMissing!=currentMissing||currentMissing!=p.missing||completed!=p.completed||video!=p.video)
            reason="NOT_PURE_INITIAL_REQUEST";
        else if(video>completed||!PacketFanout.debugCursorStrictlyBeforeKey(completed,authority.keySequence)||
                !PacketFanout.debugCursorStrictlyBeforeKey(video,authority.keySequence)) reason="CURSOR_NOT_BEFORE_CURRENT_KEY";
        else reason="COHERENT_INITIAL_CONFIG_AWAIT";
        return new Assessment(reason,authority,p);
    }
    // Bounded, length-prefixed canonical encoding of a JSON config (sorted keys), hashed with SHA-256.
    private static final class Canonical {
        /**
         * Exceeding any limit throws, and configDigest turns that into null; bytes is a running
         * total across all text pieces.
         */
        static final int MAX_DEPTH=8,MAX_NODES=512,MAX_KEYS=64,MAX_BYTES=65536;
        final MessageDigest hash=MessageDigest.getInstance("SHA-256"); int nodes,bytes;
        Canonical() throws Exception {}
        void marker(char c){hash.update((byte)c);}
        /**
         * Writes the decimal UTF-8 byte count, a colon, then the bytes, so "héllo" becomes
         * "6:héllo" and adjacent strings cannot run together.
         */
        void text(String s){if(s==null||s.length()>MAX_BYTES) throw new IllegalArgumentException("config text bound");
            byte[] b=s.getBytes(StandardCharsets.UTF_8); if(b.length>MAX_BYTES-bytes) throw new IllegalArgumentException("config bytes bound");
            bytes+=b.length; hash.update(Integer.toString(b.length).getBytes(StandardCharsets.US_ASCII)); marker(':'); hash.update(b);}
        void value(Object v,int depth)throws Exception{
            // nodes counts every value visited, including the root and nested containers.
            if(depth>MAX_DEPTH||++nodes>MAX_NODES) throw new IllegalArgumentException("config structure bound");
            if(v==JSONObject.NULL){marker('n');return;}
            if(v instanceof JSONObject){JSONObject o=(JSONObject)v;if(o.length()>MAX_KEYS)throw new IllegalArgumentException("config keys bound");
                List<String> keys=new ArrayList<>();Iterator<String> it=o.keys();while(it.hasNext())keys.add(it.next());
                // Sorting makes insertion order irrelevant; keys b and a encode as o, "1:2",
                // "1:a", a's value, "1:b", b's value.
                Collections.sort(keys);marker('o');text(Integer.toString(keys.size()));for(String k:keys){text(k);value(o.get(k),depth+1);}}
            else if(v instanceof JSONArray){JSONArray a=(JSONArray)v;if(a.length()>MAX_NODES)throw new IllegalArgumentException("config array bound");
                marker('a');text(Integer.toString(a.length()));for(int i=0;i<a.length();i++)value(a.get(i),depth+1);}
            else if(v instanceof String){marker('s');text((String)v);}
            else if(v instanceof Boolean){marker(Boolean.TRUE.equals(v)?'t':'f');}
            else if(v instanceof Byte||v instanceof Short||v instanceof Integer||v instanceof Long){marker('i');text(Long.toString(((Number)v).longValue()));}
            else throw new IllegalArgumentException("unknown config value type");
        }
    }
    static String configDigest(JSONObject config){
        if(config==null) return null;
        // A fixed prefix string is hashed before the config itself.
        try{Canonical c=new Canonical();c.text("flexgo-wire-config-canonical-v1");c.value(config,0);
            byte[] d=c.hash.digest(); StringBuilder out=new StringBuilder(64);
            // Each byte becomes two lowercase hex digits, high nibble first, so 0x3f gives "3f".
            for(byte b:d){int x=b&0xff;out.append(Character.forDigit(x>>>4,16)).append(Character.forDigit(x&0x0f,16));}
            return out.toString();
        } catch(Exception | LinkageError | OutOfMemoryError e){return null;}
    }
    /**
     * Uppercase hex fails, so digests must come from configDigest's lowercase form.
     */
    static boolean validDigest(String digest){if(digest==null||digest.length()!=64)return false;for(int i=0;i<digest.length();i++){char c=digest.charAt(i);if(!((c>='0'&&c<='9')||(c>='a'&&c<='f')))return false;}return true;}
    private static boolean positiveSequence(long value){return value>0&&value<=Integer.MAX_VALUE;}
}

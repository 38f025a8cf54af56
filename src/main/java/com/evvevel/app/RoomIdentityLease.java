/*
 * Keeps at most one lease at a time: begin refuses while a lease is held, and end releases it only
 * when both the request id and the lease's random epoch match, while clear drops it
 * unconditionally.
 */
package com.evvevel.app;

import java.util.UUID;

final class RoomIdentityLease {
    static final class Lease {
        final long requestId;
        final int number;
        final String epoch;
        
        Lease(long requestId, int number){this.requestId=requestId;this.number=number;epoch=UUID.randomUUID().toString();}
    }
    private Lease current;
    Lease begin(long requestId,int number){
        // Also returns null for request ids at or below zero and for numbers outside 1..512.
        if(current!=null||requestId<=0||number<1||number>512)return null;return current=new Lease(requestId,number);
    }
    Lease current(){return current;}
    boolean end(long requestId,String epoch){
        if(current==null||requestId!=current.requestId||epoch==null||!epoch.equals(current.epoch))return false;current=null;return true;
    }
    void clear(){current=null;}
}

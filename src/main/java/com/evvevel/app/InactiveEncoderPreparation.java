/*
 * Prepares one resource per process on a background worker, drives it through create, configure,
 * input-surface creation and start, then either hands it to a caller or tears it down. A Manager
 * admits one active Ticket at a time; request() queues prepare(), which checks before each step
 * that the ticket is still wanted and records a timed Stage per step. After READY the caller must
 * claimReady() and then transfer(), discardClaimed() or abandonClaimed(); cancel() queues cleanup
 * on the same worker. Any outcome where release could not be confirmed sets a process-wide
 * poisoned flag that is never cleared, so no further request is admitted. snapshot() reports the
 * most recent ticket as JSON.
 */
package com.evvevel.app;

import android.os.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InactiveEncoderPreparation {
    interface Factory { Resource create(Object identity) throws Throwable; }
    /**
     * prepare() calls configure, createInputSurface and start in that order; cleanup() calls stop
     * only if start returned, then release, then releaseInputSurface only if createInputSurface
     * returned.
     */
    interface Resource {
        void configure() throws Throwable;
        void createInputSurface() throws Throwable;
        void start() throws Throwable;
        void stop() throws Throwable;
        void release() throws Throwable;
        void releaseInputSurface() throws Throwable;
    }
    /**
     * A throw from either reading, or a negative cpu reading, is recorded as -1 and counted as an
     * observer failure.
     */
    interface Clock { long now(); long cpu(); }
    /**
     * Returning false and throwing are both treated as the task not being accepted.
     */
    interface Work { boolean execute(Runnable r); }

    /**
     * The end fields stay -1 and completed stays false until end() runs, so a step that hung or
     * was never ended is distinguishable from one that returned or threw.
     */
    static final class Stage {
        final String name; final long beginNs, beginCpuNs;
        long endNs = -1L, endCpuNs = -1L; String error;
        boolean completed;
        Stage(String name, long beginNs, long beginCpuNs) {
            this.name = name; this.beginNs = beginNs; this.beginCpuNs = beginCpuNs;
        }
        JSONObject json() throws JSONException { return new JSONObject()
            .put("name", name).put("begin_ns", beginNs).put("end_ns", endNs)
            .put("begin_cpu_ns", beginCpuNs).put("end_cpu_ns", endCpuNs)
            .put("completion_observed", completed).put("returned", completed && error == null)
            .put("error_class", error == null ? JSONObject.NULL : error); }
    }

    /**
     * State moves QUEUED, PREPARING, READY, CLAIMED, TRANSFERRED on success, or through
     * CLEANUP_QUEUED and CLEANING to a *_CLEANUP_RETURNED or RESOURCE_UNKNOWN state; fields are
     * guarded by the owning Manager's monitor, and the volatile ones are also read without it.
     */
    static final class Ticket {
        final long id; final Object identity; final Manager owner;
        volatile String state = "QUEUED"; volatile boolean terminal, canceled, resourceUnknown;
        /**
         * Nulling current when the ticket finishes makes every later current() check fail.
         */
        private Factory factory; private volatile BooleanSupplier current;
        private Resource resource; private boolean cleanupEntered, started, stopReturned, released,
            surfaceCreated, surfaceReleased, transferred, prepareEntered, configured;
        /**
         * The "NONE" sentinels let unknown() keep only the first poison cause.
         */
        private String cancelReason="NONE", poisonReason="NONE", errorClass, unknownDetail="NONE";
        private int observerFailures;
        private final List<Stage> stages = new ArrayList<>();
        Ticket(long id, Object identity, Factory factory, BooleanSupplier current, Manager owner) {
            this.id=id; this.identity=identity; this.factory=factory; this.current=current; this.owner=owner;
        }
    }

    /**
     * All bookkeeping is mutated under this monitor, while Resource, Factory and supplier calls
     * run outside it so a slow or blocking call never holds the lock.
     */
    static final class Manager {
        private final Clock clock; private final Work work;
        /**
         * last outlives active so snapshot() can still report a finished ticket;
         * poisonedByRequestId stays 0 until the first poisoning.
         */
        private Ticket last, active; private long nextId=1, poisonedByRequestId; private volatile boolean poisoned;
        private String processPoisonReason="NONE";
        /**
         * Compared by reference, so passing the same identity object twice in a row is refused
         * even after the earlier ticket has ended.
         */
        private Object lastIdentity;

        Manager(Clock clock, Work work) {
            if (clock == null || work == null) throw new IllegalArgumentException("missing preparation executor");
            this.clock=clock; this.work=work;
        }
        /**
         * Poisoning outranks busy, so a poisoned process reports PROCESS_RESOURCE_UNRESOLVED even
         * while a ticket is still active.
         */
        synchronized String admission() {
            return poisoned ? "PROCESS_RESOURCE_UNRESOLVED"
                : active != null ? "PROCESS_BUSY" : "AVAILABLE";
        }

        /**
         * Returns null when refused; otherwise returns the ticket even if submission failed, in
         * which case it is already terminal or canceled.
         */
        Ticket request(Object identity, Factory factory, BooleanSupplier current) {
            if (identity == null || factory == null || current == null) return null;
            Ticket ticket;
            synchronized (this) {
                // nextId <= 0 catches wraparound: after the id Long.MAX_VALUE is issued, nextId
                // becomes Long.MIN_VALUE and admission stops instead of reusing ids.
                if (poisoned || active != null || identity == lastIdentity || nextId <= 0) return null;
                ticket = new Ticket(nextId++, identity, factory, current, this);
                last = ticket; active = ticket; lastIdentity = identity;
            }
            boolean submitted = false;
            // The ticket is made active before submission so a task that starts at once passes
            // prepare()'s active check.
            try { submitted = work.execute(() -> prepare(ticket)); } catch (Throwable ignored) { submitted = false; }
            if (!submitted) rejectPreparation(ticket);
            return ticket;
        }
        private long now(Ticket ticket) {
            try { return clock.now(); }
            catch (Throwable e) { observerFailure(ticket); return -1L; }
        }
        private long cpu(Ticket ticket) {
            try { long value=clock.cpu(); return value >= 0 ? value : -1L; }
            catch (Throwable e) { observerFailure(ticket); return -1L; }
        }
        private synchronized void observerFailure(Ticket ticket) {
            ticket.observerFailures++;
        }
        private static String errorName(Throwable e) {
            try { return e.getClass().getName(); }
            catch (Throwable ignored) { return "UNKNOWN_THROWABLE"; }
        }
        /**
         * Checked before and after calling the supplier; the final identity test catches the
         * ticket being finished, which nulls current, while the supplier ran. A throwing supplier
         * counts as not current.
         */
        private boolean current(Ticket ticket) {
            BooleanSupplier supplier = ticket.current;
            if (poisoned || ticket.canceled || supplier == null) return false;
            try { return supplier.getAsBoolean() && !poisoned && !ticket.canceled && supplier == ticket.current; }
            catch (Throwable e) { return false; }
        }
        /**
         * Capped at 8 stages per ticket, while one prepare plus cleanup records at most seven;
         * past the cap null is returned and end() then only records the error class.
         */
        private Stage begin(Ticket ticket, String name) {
            try {
                Stage stage = new Stage(name, now(ticket), cpu(ticket));
                synchronized (this) {
                    if (ticket.stages.size() >= 8) { ticket.observerFailures++; return null; }
                    ticket.stages.add(stage);
                }
                return stage;
            } catch (Throwable e) { observerFailure(ticket); return null; }
        }
        private void end(Ticket ticket, Stage stage, Throwable e) {
            long now = now(ticket), cpu = cpu(ticket);
            synchronized (this) {
                if (stage != null) { stage.endNs=now; stage.endCpuNs=cpu; stage.completed=true; stage.error=e == null ? null : errorName(e); }
                // Only the first error of a ticket is kept in errorClass.
                if (e != null && ticket.errorClass == null) ticket.errorClass=errorName(e);
            }
        }
        private synchronized void unknown(Ticket ticket, String reason) {
            ticket.resourceUnknown=true;
            if ("NONE".equals(ticket.poisonReason)) ticket.poisonReason=reason;
        }
        /**
         * If prepare() never entered, nothing was created and the ticket ends directly; if it did
         * enter despite the reported failure, cancelling makes it stop at its next currency check.
         */
        private void rejectPreparation(Ticket ticket) {
            synchronized (this) {
                if (active != ticket) return;
                if (!ticket.prepareEntered) {
                    ticket.state="WORK_REJECTED_NO_NATIVE_CALL";
                    ticket.terminal=true; ticket.factory=null; ticket.current=null; active=null;
                    return;
                }
            }
            cancel(ticket, "PREPARE_SUBMISSION_UNCERTAIN");
        }
        /**
         * The factory is taken and nulled under the lock so it is used at most once. Any early
         * return falls into the finally block, which cleans up whatever was created.
         */
        private void prepare(Ticket ticket) {
            Factory factory;
            synchronized (this) {
                if (active != ticket || ticket.prepareEntered || ticket.terminal) return;
                ticket.prepareEntered=true; ticket.state="PREPARING";
                factory = ticket.factory;
                ticket.factory=null;
            }
            Resource resource = null; boolean ready = false;
            try {
                if (!current(ticket)) return;
                Stage create=begin(ticket,"CREATE");
                try {
                    resource=factory.create(ticket.identity);
                    if (resource == null) throw new IllegalStateException("null NEW handle");
                    synchronized(this){ticket.resource=resource;}
                    end(ticket,create,null);
                } catch(Throwable e){ unknown(ticket,"CREATE_THROW_OR_NULL_WITHOUT_KNOWN_HANDLE"); end(ticket,create,e); throw e; }
                if(!current(ticket))return;
                Stage config=begin(ticket,"CONFIGURE");
                try{resource.configure();ticket.configured=true;end(ticket,config,null);}catch(Throwable e){end(ticket,config,e);throw e;}
                if(!current(ticket))return;
                Stage surface=begin(ticket,"CREATE_INPUT_SURFACE");
                // Like create, a failed surface creation may leave a surface that cannot be
                // released, so it is marked unknown.
                try{resource.createInputSurface();ticket.surfaceCreated=true;end(ticket,surface,null);}catch(Throwable e){unknown(ticket,"SURFACE_CREATE_THROW_WITHOUT_KNOWN_HANDLE");end(ticket,surface,e);throw e;}
                if(!current(ticket))return;
                Stage start=begin(ticket,"START");
                try{resource.start();ticket.started=true;end(ticket,start,null);}catch(Throwable e){end(ticket,start,e);throw e;}
                // Becomes READY only if the ticket is still current after start returns.
                ready=current(ticket);
            } catch(Throwable e) {
                synchronized(this){if(ticket.errorClass==null)ticket.errorClass=errorName(e);}
            } finally {
                synchronized(this){
                    // cancel() only schedules cleanup for READY tickets, so a ticket canceled
                    // while PREPARING is caught here and cleaned up by this same worker task.
                    if(!ready||poisoned||active!=ticket||ticket.canceled)ready=false;
                    ticket.state = ready ? "READY" : "CLEANING";
                }
                // resource is null if create failed; cleanup() then only settles the final state
                // and clears active.
                if(!ready)cleanup(ticket,resource);
            }
        }
        /**
         * Checks currency outside the lock, then rechecks under it; the state change to CLAIMED
         * makes a second claim return null.
         */
        Resource claimReady(Ticket ticket){
            if(ticket==null||ticket.owner!=this||!current(ticket))return null;
            synchronized(this){
                if(poisoned||active!=ticket||ticket.canceled||!"READY".equals(ticket.state)
                        ||ticket.resource==null)return null;
                ticket.state="CLAIMED"; return ticket.resource;
            }
        }
        /**
         * Ownership passes to the caller: the manager drops its reference and frees the active
         * slot, so a new request can be admitted.
         */
        boolean transfer(Ticket ticket){
            if(ticket==null||ticket.owner!=this||!current(ticket))return false;
            synchronized(this){
                if(poisoned||active!=ticket||ticket.canceled||!"CLAIMED".equals(ticket.state))
                    return false;
                ticket.transferred=true;ticket.terminal=true;ticket.state="TRANSFERRED";
                ticket.resource=null;ticket.factory=null;ticket.current=null;active=null;
                return true;
            }
        }
        /**
         * Does not look at canceled, so a claimed ticket canceled by cancel() can still be handed
         * back for cleanup on the worker.
         */
        boolean discardClaimed(Ticket ticket){
            synchronized(this){
                if(ticket==null||ticket.owner!=this||active!=ticket
                        ||!"CLAIMED".equals(ticket.state))return false;
                ticket.canceled=true;ticket.cancelReason="RENDER_DISCARDED_AFTER_DETACH";
                ticket.state="CLEANUP_QUEUED";
            }
            scheduleCleanup(ticket); return true;
        }
        /**
         * For a claimed resource whose fate the caller cannot determine: no cleanup is attempted,
         * the ticket ends RESOURCE_UNKNOWN and the process is poisoned.
         */
        synchronized boolean abandonClaimed(Ticket ticket,String reason){
            if(ticket==null||ticket.owner!=this||active!=ticket||!"CLAIMED".equals(ticket.state))
                return false;
            ticket.canceled=true;
            ticket.cancelReason=reason==null?"RENDER_DETACH_UNRESOLVED":reason;
            ticket.resourceUnknown=true;
            ticket.poisonReason="RENDER_DETACH_UNRESOLVED";
            ticket.state="RESOURCE_UNKNOWN";ticket.terminal=true;
            ticket.factory=null;ticket.current=null;poisonProcess(ticket,ticket.poisonReason);
            active=null;return true;
        }
        /**
         * Called after transfer when the caller could not clean up; detail is capped at 256
         * characters. Any active ticket is canceled, a READY one is queued for cleanup, and one
         * still preparing stops at its next check.
         */
        boolean poisonTransferred(Ticket ticket, String detail) {
            Ticket cleanup=null;
            synchronized(this){
                if(ticket==null||ticket.owner!=this||!ticket.transferred)return false;
                ticket.resourceUnknown=true;
                ticket.poisonReason="TRANSFERRED_NEW_CLEANUP_UNRESOLVED";
                if(detail==null)detail="UNKNOWN";
                ticket.unknownDetail=detail.length()<=256?detail:detail.substring(0,256);
                ticket.state="TRANSFERRED_RESOURCE_UNKNOWN";ticket.terminal=true;
                poisonProcess(ticket,ticket.poisonReason);
                if(active!=null){active.canceled=true;active.cancelReason="PROCESS_RESOURCE_UNRESOLVED";
                    if("READY".equals(active.state)){active.state="CLEANUP_QUEUED";cleanup=active;}}
            }
            if(cleanup!=null)scheduleCleanup(cleanup);return true;
        }
        /**
         * Only the first poisoning records its request id and reason; later calls keep them.
         */
        private void poisonProcess(Ticket ticket, String reason){
            poisoned=true;
            if(poisonedByRequestId==0){poisonedByRequestId=ticket.id;processPoisonReason=reason;}
        }
        /**
         * A CLAIMED ticket is only marked canceled here, which makes later claimReady and transfer
         * calls fail.
         */
        void cancel(Ticket ticket, String reason) {
            boolean schedule;
            synchronized (this) {
                if (ticket == null || ticket.owner != this || active != ticket || ticket.terminal) return;
                ticket.canceled=true; ticket.cancelReason=reason == null ? "CANCELED" : reason;
                schedule = "READY".equals(ticket.state);
                if (schedule) ticket.state="CLEANUP_QUEUED";
            }
            if (schedule) scheduleCleanup(ticket);
        }
        /**
         * The queued task rechecks state and sets cleanupEntered, so cleanup runs at most once. If
         * the worker refuses the task before cleanup started, the resource is left as is, marked
         * unknown, and the process is poisoned.
         */
        private void scheduleCleanup(Ticket ticket) {
            boolean scheduled;
            try { scheduled=work.execute(() -> {
                Resource r; synchronized(this){
                    if(active!=ticket||ticket.cleanupEntered||!"CLEANUP_QUEUED".equals(ticket.state))return;
                    ticket.cleanupEntered=true;ticket.state="CLEANING";r=ticket.resource;
                } cleanup(ticket,r); }); }
            catch(Throwable e){scheduled=false;}
            if(!scheduled){synchronized(this){if(active==ticket&&!ticket.cleanupEntered){
                ticket.resourceUnknown=true;ticket.poisonReason="CLEANUP_SUBMISSION_UNKNOWN";
                poisonProcess(ticket,ticket.poisonReason);
                ticket.state="RESOURCE_UNKNOWN";ticket.terminal=true;ticket.factory=null;ticket.current=null;
            }}}
        }
        /**
         * A failed stop is only recorded, while failed release or surface release marks the
         * outcome unknown.
         */
        private void cleanup(Ticket ticket, Resource resource) {
            try {
                if (resource != null) {
                    if (ticket.started) { Stage s=begin(ticket,"STOP");
                        try{resource.stop();ticket.stopReturned=true;end(ticket,s,null);}catch(Throwable e){end(ticket,s,e);}}
                    Stage r=begin(ticket,"RELEASE");
                    try{resource.release();ticket.released=true;end(ticket,r,null);}catch(Throwable e){unknown(ticket,"CODEC_RELEASE_UNKNOWN");end(ticket,r,e);}
                    if(ticket.surfaceCreated){Stage sr=begin(ticket,"SURFACE_RELEASE");
                        try{resource.releaseInputSurface();ticket.surfaceReleased=true;end(ticket,sr,null);}catch(Throwable e){unknown(ticket,"SURFACE_RELEASE_UNKNOWN");end(ticket,sr,e);}}
                }
            } finally {
                synchronized(this){ticket.terminal=true;ticket.factory=null;ticket.current=null;
                    // When unknown, the resource reference is kept rather than cleared.
                    if(ticket.resourceUnknown){poisonProcess(ticket,ticket.poisonReason);ticket.state="RESOURCE_UNKNOWN";}
                    else{ticket.resource=null;ticket.state=ticket.errorClass!=null?"FAILED_CLEANUP_RETURNED":ticket.canceled?"CANCELED_CLEANUP_RETURNED":"STALE_CLEANUP_RETURNED";}
                    if(active==ticket)active=null;}
            }
        }
        /**
         * Reports only the most recent ticket, and its identity only as System.identityHashCode.
         */
        synchronized JSONObject snapshot() throws JSONException {
            JSONObject out=new JSONObject().put("admission", admission())
                .put("process_poison_reason", processPoisonReason)
                .put("process_resource_unknown", poisoned)
                .put("poisoned_by_request_id", poisonedByRequestId)
                .put("scope", "inactive-resource-owner-not-media-readiness-or-cutover-proof");
            if(last==null)return out.put("state","NOT_REQUESTED");
            JSONArray stages=new JSONArray(); for(Stage s:last.stages)stages.put(s.json());
            return out.put("request_id",last.id).put("identity_hash",System.identityHashCode(last.identity))
                .put("state",last.state).put("terminal",last.terminal).put("canceled",last.canceled)
                .put("cancel_reason",last.cancelReason).put("resource_unknown",last.resourceUnknown)
                .put("poison_reason",last.poisonReason)
                .put("error_class",last.errorClass==null?JSONObject.NULL:last.errorClass)
                .put("resource_unknown_detail",last.unknownDetail)
                .put("configured",last.configured)
                .put("surface_created",last.surfaceCreated).put("started",last.started)
                .put("stop_returned",last.stopReturned).put("release_returned",last.released)
                .put("surface_release_returned",last.surfaceReleased)
                .put("transferred",last.transferred).put("observer_failures",last.observerFailures).put("stages",stages);
        }
    }
    /**
     * Holder-class idiom: the Manager and its worker are built on first call, with class
     * initialization making that thread-safe.
     */
    static Manager processManager() {return Holder.MANAGER;}
    private static final class Holder {
        static final Manager MANAGER=new Manager(SYSTEM_CLOCK,singleWorker());
    }
    private InactiveEncoderPreparation(){}
    /**
     * nanoTime gives monotonic elapsed time; threadCpuTimeNanos gives CPU time of the calling
     * thread, which for stages is the thread running that step.
     */
    static final Clock SYSTEM_CLOCK=new Clock(){
        public long now(){return System.nanoTime();}
        public long cpu(){return Debug.threadCpuTimeNanos();}
    };
    /**
     * One thread and a queue of one allow one running and one waiting task; a further task is
     * rejected by the executor and reported as false. The daemon thread times out after 10 seconds
     * idle, and the executor is built lazily under this object's lock.
     */
    static Work singleWorker(){return new Work(){
        private ThreadPoolExecutor executor;
        public synchronized boolean execute(Runnable r){try{
            if(executor==null){executor=new ThreadPoolExecutor(1,1,10L,TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1),task->{Thread t=new Thread(task,
                    "FlexGo-inactive-encoder");t.setDaemon(true);return t;});executor.allowCoreThreadTimeOut(true);}
                executor.execute(r);return true;}catch(Throwable e){return false;}}
    };}
}

/*
 * Records wall-clock and thread CPU readings at both ends of one span and writes them out as a
 * single JSON object. Only the first finish call takes effect. The derived durations read -1
 * unless the span is complete and its readings are consistent. The CPU duration also needs the end
 * to come from the starting thread with a sampled counter.
 */
package com.evvevel.app;

/** Wall-clock and same-thread CPU-counter endpoints for one sender span, written out as JSON. */
final class SenderCpuAnchor {
	final long startNs;
	final long startCpuNs;
	final long ownerThreadId;
	final boolean detailed;
	/**
	 * -1 marks an end reading that has not been recorded.
	 */
	long endNs = -1, endCpuNs = -1, endThreadId = -1;
	boolean endCpuSampled;
	boolean complete;

	SenderCpuAnchor(long startNs, long startCpuNs, long threadId, boolean detailed) {
		this.startNs = startNs;
		this.startCpuNs = startCpuNs;
		ownerThreadId = threadId;
		this.detailed = detailed;
	}

	void finish(long endNs, long endCpuNs, long threadId, boolean cpuSampled) {
		if (complete)
			return;
		this.endNs = endNs;
		this.endCpuNs = endCpuNs;
		endThreadId = threadId;
		endCpuSampled = cpuSampled;
		complete = true;
	}

	long wallNs() {
		return complete && startNs >= 0 && endNs >= startNs ? endNs - startNs : -1;
	}

	long cpuNs() {
		// Needs a positive owner thread id equal to the end thread, a sampled end, and
		// non-negative counters that do not decrease; otherwise -1.
		return complete && ownerThreadId > 0 && ownerThreadId == endThreadId && endCpuSampled
				&& startCpuNs >= 0 && endCpuNs >= startCpuNs ? endCpuNs - startCpuNs : -1;
	}

	String cpuState() {
		if (!complete) return "MISSING_TERMINAL_UNKNOWN";
		// A thread mismatch is reported ahead of any other endpoint problem.
		if (ownerThreadId != endThreadId) return "FOREIGN_TERMINAL_THREAD_UNKNOWN";
		return cpuNs() >= 0 ? "VALID" : "INVALID_ENDPOINT_UNKNOWN";
	}

	void appendJson(StringBuilder out) {
		// Written without escaping, since every string value is a fixed constant; the sample count
		// is 1, plus 1 when the end counter was sampled.
		out.append("{\"schema\":1,\"state\":\"").append(complete ? "COMPLETE" : "INCOMPLETE_UNKNOWN")
				.append("\",\"scope\":\"DEQUEUE_TO_TERMINAL_RECORDING_SAME_BOUNDARY_BOTH_ARMS\"")
				.append(",\"detailed\":").append(detailed)
				.append(",\"wall_start_ns\":").append(startNs)
				.append(",\"wall_end_ns\":").append(endNs)
				.append(",\"wall_ns\":").append(wallNs())
				.append(",\"java_thread_id\":").append(ownerThreadId)
				.append(",\"end_java_thread_id\":").append(endThreadId)
				.append(",\"start_thread_cpu_ns\":").append(startCpuNs)
				.append(",\"end_thread_cpu_ns\":").append(endCpuNs)
				.append(",\"thread_cpu_ns\":").append(cpuNs())
				.append(",\"cpu_state\":\"").append(cpuState()).append('"')
				.append(",\"anchor_cpu_counter_samples\":").append(1 + (endCpuSampled ? 1 : 0))
				.append(",\"reuses_detailed_endpoints\":").append(detailed)
				.append(",\"observer_cost\":\"INCLUDED_NOT_ISOLATED;PAIRED_WALL_CPU_NOT_ATOMIC\"}");
	}
}

/*
 * Caps how many bytes reach the wrapped stream while counting every byte offered, then seals the
 * output with a text footer. Writes pass through until the payload budget, which is the total
 * budget minus a fixed footer reserve, is used up. After that, bytes still add to total but are
 * dropped. finish must come last: it writes the footer, which records whether anything was
 * dropped, and after it any further write or finish throws.
 */
package com.evvevel.app;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class DebugFinalLedgerStream extends OutputStream {
    private static final int FOOTER_RESERVE = 128;
    private final OutputStream output;
    private final int budget;
    private final int payloadBudget;
    private int written;
    private long total;
    private boolean finished;

    DebugFinalLedgerStream(OutputStream output, int budget) {
        if (output == null || budget <= FOOTER_RESERVE) throw new IllegalArgumentException();
        this.output = output;
        this.budget = budget;
        // Example: a budget of 1000 leaves 872 payload bytes, and the footer may use what remains.
        payloadBudget = budget - FOOTER_RESERVE;
    }

    @Override public void write(int datum) throws IOException {
        if (finished) throw new IOException("ledger already finished");
        if (written < payloadBudget) {
            output.write(datum);
            written++;
        }
        total++;
    }

    @Override public void write(byte[] data, int offset, int length) throws IOException {
        if (finished) throw new IOException("ledger already finished");
        if (data == null) throw new NullPointerException();
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new IndexOutOfBoundsException();
        }
        // written never exceeds payloadBudget, so capacity is zero or more. With 872 payload
        // bytes, 800 already written and a 200-byte write, 72 bytes go through while total still
        // grows by 200.
        int capacity = payloadBudget - written;
        int emit = Math.min(length, capacity);
        if (emit > 0) {
            output.write(data, offset, emit);
            written += emit;
        }
        total += length;
    }

    @Override public void flush() throws IOException {
        output.flush();
    }

    void finish() throws IOException {
        if (finished) throw new IOException("ledger already finished");
        byte[] footer = ("\nFlexGo final_session truncated=" + (total > written)
                + " total_bytes=" + total + " byte_budget=" + budget + "\n")
                .getBytes(StandardCharsets.UTF_8);
        // The footer is checked against the whole remaining budget, not just the reserve, so a
        // footer longer than 128 bytes still fits if the payload left room.
        if (footer.length > budget - written) throw new IOException("ledger footer exceeds budget");
        output.write(footer);
        output.flush();
        finished = true;
    }
}

package com.renletor.betterfoliage.compat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.render.chunk.LocalSectionIndex;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.NativeBuffer;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;

/**
 * Per-region record of fluff quad ranges in each section's vertex data, used to cut those ranges out of
 * the shadow pass's multi-draw batch for sections farther than 32 blocks from the camera.
 */
public final class StableShadowRanges {
    public final FluffMaterials epoch;

    /**
     * Quad ranges of one section: the table they were scanned with, the total quad count, and the
     * alternating start and end quad indices of the fluff runs.
     */
    public record Ranges(FluffMaterials epoch, int quads, int[] ends) {}

    public interface Storage { StableShadowRanges bf$shadowRanges(); }

    public interface Parts {
        Ranges bf$ranges();

        void bf$ranges(Ranges ranges);
    }

    /** Vertex stride and block id offset of the chunk vertex format. */
    public interface Layout { int bf$stride(); int bf$idOffset(); }

    public static Ranges scan(FluffMaterials epoch, Layout fmt, NativeBuffer buf, int[] segs) {
        return scanBuffer(epoch, fmt, buf.getDirectBuffer(), segs);
    }

    /**
     * Scans a section's vertex buffer for runs of quads whose four vertices all carry section fluff ids.
     * Returns null when the layout does not match the buffer or no quad is marked.
     */
    static Ranges scanBuffer(FluffMaterials epoch, Layout fmt, ByteBuffer buffer, int[] segs) {
        int stride = fmt.bf$stride(), id = fmt.bf$idOffset();
        // The id field needs four bytes within the stride, and segs must hold seven pairs, of
        // which only the even entries, vertex counts, are read.
        if (id <= 0 || id > stride - 4 || stride <= 0 || segs.length != 14) return null;
        long verts = 0;
        for (int i = 0; i < segs.length; i += 2) {
            // Each count must be whole quads, a multiple of 4.
            if (segs[i] < 0 || (segs[i] & 3) != 0) return null;
            verts += segs[i];
        }
        // The summed vertices must fill the buffer exactly, so every read stays in range.
        if (verts == 0 || verts * stride != buffer.limit()) return null;
        // ByteBuffer.order changes the given buffer's own byte order as well.
        var buf = buffer.order(ByteOrder.nativeOrder());
        int[] ends = null;
        int n = 0;
        boolean inside = false;
        // One step per quad; p is the byte offset of the quad's first block id.
        for (long v = 0; v < verts; v += 4) {
            int p = (int) (v * stride + id);
            boolean marked = epoch.sectionFluff(buf.getInt(p));
            // A quad counts only if all four of its vertices carry fluff ids.
            for (int j = 1; marked && j < 4; j++) marked = epoch.sectionFluff(buf.getInt(p + j * stride));
            if (marked != inside) {
                if (ends == null) ends = new int[8];
                else if (n == ends.length) ends = Arrays.copyOf(ends, n * 2);
                // Each change of state records a quad index, so entries alternate run start and
                // end; quads 2..4 and 7..9 of 10 give {2, 5, 7, 10}.
                ends[n++] = (int) (v >> 2);
                inside = marked;
            }
        }
        if (ends == null) return null;
        // Trimmed to the entries used; the length is always even.
        int[] result = Arrays.copyOf(ends, n + (inside ? 1 : 0));
        if (inside) result[n] = (int) (verts >> 2); // close a run that reaches the end of the buffer
        return new Ranges(epoch, (int) (verts >> 2), result);
    }

    private static final class Slot {
        final int id;
        final Ranges r;
        int base; // base vertex of the section's data
        Slot(int id, Ranges r) { this.id = id; this.r = r; }
    }

    public StableShadowRanges(FluffMaterials epoch) { this.epoch = epoch; }

    /** Ranges per local section index. */
    private final Slot[] slots = new Slot[256];

    private final Slot[] sorted = new Slot[slots.length];
    private int count;
    private int revision;
    /**
     * -1 so the first call sorts and rebuilds regardless of revision.
     */
    private int sortedRevision = -1, cachedRevision = -1;
    /**
     * -1 means no draws are cached yet.
     */
    private int n = -1;
    private int capacity;
    private MultiDrawBatch out;
    private int[] bases = new int[0], counts = new int[0];
    private Slot[] sources = new Slot[0];
    private boolean[] wasFar = new boolean[0];
    private boolean omitted;

    /**
     * Clearing an empty slot changes nothing and keeps the revision; any other put bumps it.
     */
    public void put(int id, Ranges r) { if (slots[id] != null || r != null) { slots[id] = r == null ? null : new Slot(id, r); revision++; } }

    /** Forces the section base vertices to be read again. */
    public void relocated() { revision++; }

    /** Deletes the output batch. */
    public void close() { if (out != null) { out.delete(); out = null; } capacity = 0; }

    /** Reads every slot's base vertex and sorts the slots by it, once per revision. */
    private void addresses(SectionRenderDataStorage store) {
        if (sortedRevision == revision) return;
        int k = 0;
        for (var s : slots) if (s != null) {
            // toIntExact throws rather than wrap a base vertex beyond the int range.
            s.base = Math.toIntExact(SectionRenderDataUnsafe.getBaseVertex(store.getDataPointer(s.id)));
            sorted[k++] = s;
        }
        if (k < count) Arrays.fill(sorted, k, count, null); // release slots that left
        Arrays.sort(sorted, 0, k, (a, b) -> Integer.compare(a.base, b.base));
        count = k;
        sortedRevision = revision;
    }

    /** The slot whose vertex data contains the {@code v} vertices starting at base {@code b}, or null. */
    private Slot find(int b, int v) {
        int l = 0, h = count;
        while (l < h) {
            int m = (l + h) >>> 1;
            // Upper-bound search: l ends one past the last slot whose base is at most b.
            if (sorted[m].base <= b) l = m + 1; else h = m;
        }
        if (l == 0) return null;
        var s = sorted[l - 1];
        // The draw must start on a quad boundary of that slot and end within its quads; base 1000
        // with 50 quads accepts b 1040 with 120 vertices, since 40 + 120 <= 200.
        return (b - s.base & 3) == 0 && (long) b - s.base + v <= 4L * s.r.quads ? s : null;
    }

    /** Whether the section lies more than 32 blocks from the camera. */
    private static boolean far(CameraTransform cam, RenderRegion reg, int id) {
        // Per axis the gap is zero inside the section's span; with start 32, view 10 gives 22 and
        // view 60 gives 12.
        double x = gap(cam.x, reg.getOriginX() + 16 * LocalSectionIndex.unpackX(id));
        double y = gap(cam.y, reg.getOriginY() + 16 * LocalSectionIndex.unpackY(id));
        double z = gap(cam.z, reg.getOriginZ() + 16 * LocalSectionIndex.unpackZ(id));
        // 1024 is 32 squared, so this tests the nearest point of the section against 32 blocks.
        return x * x + y * y + z * z > 1024;
    }

    /** Distance along one axis from the view position to the 16-block span starting at {@code start}. */
    private static double gap(double view, int start) { return Math.max(0, Math.max(start - view, view - start - 16)); }

    /** Appends one draw of {@code q} quads at base vertex {@code b}, doubling the batch when full. */
    private void emit(int b, int q) {
        if (q == 0) return;
        // When full, the three native arrays are copied into a batch twice the size and the old
        // one is freed.
        if (out.size == capacity) {
            var grown = new MultiDrawBatch(capacity * 2);
            int used = out.size;
            MemoryUtil.memCopy(out.pBaseVertex, grown.pBaseVertex, 4L * used);
            MemoryUtil.memCopy(out.pElementCount, grown.pElementCount, 4L * used);
            MemoryUtil.memCopy(out.pElementPointer, grown.pElementPointer, (long) Pointer.POINTER_SIZE * used);
            grown.size = used;
            out.delete();
            out = grown;
            capacity *= 2;
        }
        int i = out.size++;
        MemoryUtil.memPutInt(out.pBaseVertex + 4L * i, b);
        // Six indices per quad, two triangles.
        MemoryUtil.memPutInt(out.pElementCount + 4L * i, q * 6);
        // A null element pointer, the only form select accepts.
        MemoryUtil.memPutAddress(out.pElementPointer + (long) Pointer.POINTER_SIZE * i, 0L);
    }

    /** Rebuilds the output batch, cutting the fluff runs out of draws of far sections. */
    private void rebuild() {
        if (out == null) {
            // Starts at no fewer than 32 entries.
            capacity = Math.max(32, n);
            out = new MultiDrawBatch(capacity);
        }
        out.clear();
        omitted = false;
        for (int i = 0; i < n; i++) {
            var s = sources[i];
            int b = bases[i], q = counts[i] / 6;
            if (!wasFar[i]) {
                emit(b, q);
                continue;
            }
            // Draw bounds as quad indices within the section's data.
            int start = (b - s.base) / 4, end = start + q;
            int cursor = start;
            int[] a = s.r.ends;
            // first run that ends after start
            int lo = 0, hi = a.length / 2;
            while (lo < hi) {
                int m = (lo + hi) >>> 1;
                if (a[m * 2 + 1] <= start) lo = m + 1; else hi = m;
            }
            // Emits the gap before each overlapping run, then skips past it; quads 0..20 with runs
            // {5, 8, 12, 30} emit 0..5 and 8..12, and the tail is empty.
            for (int j = lo * 2; j < a.length && a[j] < end; j += 2) {
                emit(s.base + 4 * cursor, Math.max(start, a[j]) - cursor);
                cursor = Math.min(end, a[j + 1]);
                omitted = true;
            }
            // Remainder after the last run; emit drops it when empty.
            emit(s.base + 4 * cursor, end - cursor);
        }
    }

    /**
     * Returns a batch without the fluff runs of far sections, or {@code in} itself when nothing is cut
     * or the batch has a form this cannot handle.
     */
    public MultiDrawBatch select(RenderRegion reg, SectionRenderDataStorage store, CameraTransform cam, MultiDrawBatch in) {
        addresses(store);
        // No recorded sections or no draws: nothing to cut.
        if (count == 0 || in.size == 0) return in;
        boolean changed = n != in.size || cachedRevision != revision;
        if (in.size > bases.length) {
            // Grows to the power of two above the size, 5 to 8 and 8 to 16; n = -1 forces every
            // entry to be recomputed.
            int k = Integer.highestOneBit(in.size) * 2;
            bases = new int[k];
            counts = new int[k];
            sources = new Slot[k];
            wasFar = new boolean[k];
            n = -1;
        }
        for (int i = 0; i < in.size; i++) {
            int b = MemoryUtil.memGetInt(in.pBaseVertex + 4L * i);
            int c = MemoryUtil.memGetInt(in.pElementCount + 4L * i);
            long element = in.pElementPointer + (long) Pointer.POINTER_SIZE * i;
            // Only draws of whole quads with a null element pointer are handled; anything else
            // returns in and forces a full recompute next call.
            if (c < 0 || c % 6 != 0 || MemoryUtil.memGetAddress(element) != 0) { cachedRevision = -1; return in; }
            if (cachedRevision != revision || i >= n || bases[i] != b || counts[i] != c) {
                bases[i] = b;
                counts[i] = c;
                // c / 6 quads are c / 6 * 4 vertices.
                sources[i] = find(b, c / 6 * 4);
                changed = true;
            }
            // Distance is rechecked every call since the camera moves even when draws repeat.
            boolean far = sources[i] != null && far(cam, reg, sources[i].id);
            if (far != wasFar[i]) {
                wasFar[i] = far;
                changed = true;
            }
        }
        if (changed) {
            // Release slot references beyond the new draw count.
            if (n > in.size) Arrays.fill(sources, in.size, n, null);
            n = in.size;
            rebuild();
            cachedRevision = revision;
        }
        // in is returned when no run was cut, so an unchanged batch is never swapped for the copy.
        return omitted ? out : in;
    }
}

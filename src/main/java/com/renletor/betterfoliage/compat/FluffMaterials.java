/*
 * Turns an Iris shader pack's betterfoliage.properties into maps from source block IDs to fluff
 * targets, plus reserved ID ranges for bands, snow tint, interior and cube snow, and publishes the
 * result through the volatile field active. read validates in a fixed order: fluff mappings, then
 * bands, snow tints, optional interior, then publishSectionIds adds cube snow and the section ID
 * set, each family checked against the mappings and families placed before it. Any IO or parse
 * error, including NumberFormatException from a bad number, logs a warning and yields NONE. sync
 * reads the current Iris pack reflectively and sets active from it.
 */
package com.renletor.betterfoliage.compat;

import com.renletor.betterfoliage.model.EsSnowQuad;
import com.renletor.betterfoliage.model.FluffQuad;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * What the active Iris pack declares in its {@code betterfoliage.properties}, or {@link #NONE}.
 *
 * <p>Version 1, flat and newline-delimited:
 * <pre>
 * version=1
 * fluff.&lt;source&gt;=&lt;target&gt;
 * shadowClipDistances=4   (opt-in)</pre>
 */
public final class FluffMaterials {
    /**
     * Shared empty instance returned on every failure; its map returns -1 for all IDs and every
     * wants method is false.
     */
    public static final FluffMaterials NONE = new FluffMaterials(new Int2IntOpenHashMap());

    /** The active pack's declaration, updated by {@link #sync}; renderer paths read this rather
     *  than querying Iris every quad. */
    public static volatile FluffMaterials active = NONE;

    /**
     * Source ID → fluff target; default return value is -1, so map() answers -1 for undeclared
     * sources.
     */
    private final Int2IntOpenHashMap ids;
    /**
     * Source ID → base of a 3072-ID band range (3 × 1024), tested with inBand.
     */
    private final Int2IntOpenHashMap bands = new Int2IntOpenHashMap();
    private final Int2IntOpenHashMap interior = new Int2IntOpenHashMap();

    /**
     * Stays false whenever interiorOption names an option value that is not selected, since the
     * interior keys are then never read.
     */
    public boolean wantsInterior() { return !interior.isEmpty(); }

    /** Interior ID base for a source ID, or -1. Four consecutive IDs starting here. */
    public int interior(int typeId) { return interior.getOrDefault(typeId, -1); }
    /**
     * Source ID → base of a 120-ID snow tint range.
     */
    private final Int2IntOpenHashMap snow = new Int2IntOpenHashMap();

    /** Whether the pack opted in with {@code shadowClipDistances=4}. */
    public final boolean shadowClip4;

    /** Declared IDs; null when the pack has no {@code shadowSectionRule=blockCenterSphere32} opt-in. */
    private BitSet sectionIds;

    /** Snow family base for a source ID, or -1. 120 consecutive IDs starting here. */
    public int snow(int typeId) { return snow.getOrDefault(typeId, -1); }

    public boolean wantsSnow() { return !snow.isEmpty(); }

    /** Band base for a source ID, or -1. 3072 consecutive IDs starting here. */
    public int band(int typeId) { return bands.getOrDefault(typeId, -1); }

    /** Cube snow base for a source ID, or -1. Sixteen consecutive IDs starting here. */
    private final Int2IntOpenHashMap cubes = new Int2IntOpenHashMap();

    public int cube(int typeId) { return cubes.getOrDefault(typeId, -1); }
    /**
     * EsSnowAtlas.bind returns early when this is false.
     */
    public boolean wantsCubes() { return !cubes.isEmpty(); }

    /**
     * sectionIds is only created when shadowSectionRule is exactly blockCenterSphere32.
     */
    public boolean declaresSection32() { return sectionIds != null; }

    /** Whether a packed ID is one the pack declared; only valid after {@link #declaresSection32}. */
    public boolean sectionFluff(int packedId) {
        // The low bit is dropped and one subtracted, so packed 11 checks declared ID 4; packed 0
        // or 1 gives -1 and answers false.
        var typeId = (packedId >>> 1) - 1;
        return typeId >= 0 && sectionIds.get(typeId);
    }

    /**
     * Runs last so cube snow ranges can be checked against every other family and the section set
     * can include them; its exceptions reach read's catch because it is called inside the try.
     */
    private FluffMaterials publishSectionIds(Properties props) {
        for (var key : props.stringPropertyNames()) {
            if (!key.startsWith("cubeSnow.")) continue;
            var source = Integer.parseInt(key.substring("cubeSnow.".length()));
            var base = Integer.parseInt(props.getProperty(key).trim());
            // base ≤ 0x7FFF − 16 keeps the last cube ID, base + 15, at or below 0x7FFE.
            if (!ids.containsKey(source) || base < 0 || base > 0x7FFF - 16)
                throw new IllegalArgumentException("invalid cube snow range");
            for (var id = base; id < base + 16; id++) {
                if (ids.containsKey(id) || ids.containsValue(id)) throw new IllegalArgumentException("cube snow collision");
                for (var band : bands.values())
                    if (inBand(id, band)) throw new IllegalArgumentException("cube snow overlaps bands");
                for (var snowBase : snow.values())
                    if (id >= snowBase && id < snowBase + 120)
                        throw new IllegalArgumentException("cube snow overlaps fluff snow");
                for (var interiorBase : interior.values())
                    if (id >= interiorBase && id < interiorBase + 4)
                        throw new IllegalArgumentException("cube snow overlaps interior");
                for (var cubeBase : cubes.values())
                    if (id >= cubeBase && id < cubeBase + 16)
                        throw new IllegalArgumentException("overlapping cube snow IDs");
            }
            cubes.put(source, base);
        }
        if ("blockCenterSphere32".equals(props.getProperty("shadowSectionRule"))) {
            sectionIds = new BitSet();
            // Only target IDs are added, not sources, followed by every reserved range.
            for (var id : ids.values()) sectionIds.set(id);
            for (var base : bands.values()) sectionIds.set(base, base + 3 * 1024);
            for (var base : snow.values())  sectionIds.set(base, base + 120);
            for (var base : interior.values()) sectionIds.set(base, base + 4);
            for (var base : cubes.values()) sectionIds.set(base, base + 16);
        }
        return this;
    }

    /**
     * Used for NONE, so the empty instance never opts into shadowClip4.
     */
    private FluffMaterials(Int2IntOpenHashMap map) {
        this(map, false);
    }

    private FluffMaterials(Int2IntOpenHashMap map, boolean shadowClip4) {
        ids = map;
        // Sets the default on the map passed in, which becomes this instance's ids.
        map.defaultReturnValue(-1);
        this.shadowClip4 = shadowClip4;
    }

    public int map(int typeId) { return ids.get(typeId); }

    /** Reads the declaration from the pack's shader directory. */
    public static FluffMaterials read(Path shaders) {
        // With no options, any declared interiorOption looks up null, which matches no listed
        // value, so interior IDs are skipped.
        return read(shaders, Map.of());
    }

    public static FluffMaterials read(Path shaders, Map<?, ?> options) {
        var file = shaders.resolve("betterfoliage.properties");
        // A missing file gives NONE without a warning.
        if (!Files.isRegularFile(file)) return NONE;
        try (var input = Files.newInputStream(file)) {
            // Reading one byte past the limit detects an oversized file without loading all of it.
            var bytes = input.readNBytes(16 * 1024 + 1);
            if (bytes.length > 16 * 1024) throw new IllegalArgumentException("file exceeds 16 KiB");
            var props = new Properties();
            props.load(new ByteArrayInputStream(bytes));
            // Any version other than the string 1, or none, gives NONE silently.
            if (!"1".equals(props.remove("version"))) return NONE;
            var map = new Int2IntOpenHashMap();
            for (var key : props.stringPropertyNames()) {
                if (!key.startsWith("fluff.")) continue;
                var source = Integer.parseInt(key.substring("fluff.".length()));
                var target = Integer.parseInt(props.getProperty(key).trim());
                // Properties keys are unique as strings, but fluff.5 and fluff.05 both parse to 5;
                // containsKey rejects the second.
                if (source < 0 || target < 0 || source > 0x7FFE || target > 0x7FFE
                    || source == target || map.containsKey(source))
                    throw new IllegalArgumentException("invalid mapping: " + key);
                map.put(source, target);
            }
            // No source's target may itself be a source
            for (var target : map.values())
                if (map.containsKey(target)) throw new IllegalArgumentException("target also used as a source");
            // Without any fluff mapping the other keys are ignored.
            if (map.isEmpty()) return NONE;
            // Only the exact value 4 opts in.
            var result = new FluffMaterials(map, "4".equals(props.getProperty("shadowClipDistances")));
            for (var key : props.stringPropertyNames()) {
                if (!key.startsWith("band.")) continue;
                var source = Integer.parseInt(key.substring("band.".length()));
                var base = Integer.parseInt(props.getProperty(key).trim());
                // base ≤ 0x7FFF − 3072 keeps the last band ID, base + 3071, at or below 0x7FFE.
                if (!map.containsKey(source) || base < 0 || base > 0x7FFF - 3 * 1024)
                    throw new IllegalArgumentException("invalid band range");
                for (var id : map.keySet()) {
                    // Both the source and its target must fall outside the new band.
                    if (inBand(id, base) || inBand(map.get(id), base))
                        throw new IllegalArgumentException("band ID collision");
                }
                // Checked in both directions, so a new band starting inside a placed one or
                // containing its base is rejected.
                for (var placed : result.bands.values())
                    if (inBand(placed, base) || inBand(base, placed))
                        throw new IllegalArgumentException("overlapping bands");
                result.bands.put(source, base);
            }
            for (var key : props.stringPropertyNames()) {
                if (!key.startsWith("snowTint.")) continue;
                var source = Integer.parseInt(key.substring("snowTint.".length()));
                var base = Integer.parseInt(props.getProperty(key).trim());
                // Summed as a long so the range check cannot overflow; the last ID base + 119 must
                // not exceed 0x7FFE.
                if (!map.containsKey(source) || base < 0 || base + 119L > 0x7FFE)
                    throw new IllegalArgumentException("invalid snowTint range");
                for (var id = base; id < base + 120; id++) {
                    if (map.containsKey(id) || map.containsValue(id))
                        throw new IllegalArgumentException("snowTint ID collision");
                    for (var band : result.bands.values())
                        if (inBand(id, band)) throw new IllegalArgumentException("snowTint overlaps band");
                    for (var placed : result.snow.values())
                        if (id >= placed && id < placed + 120)
                            throw new IllegalArgumentException("overlapping snowTint IDs");
                }
                result.snow.put(source, base);
            }
            // Interior IDs are only read when the pack option named in interiorOption
            // ("option:value1,value2,...") has one of the listed values
            var interiorOption = props.getProperty("interiorOption");
            if (interiorOption != null) {
                // Split with limit 2, so quality:high,ultra gives option quality with values high
                // and ultra; the option's value is compared by equals, and a spec without a colon
                // skips interior.
                var spec = interiorOption.trim().split(":", 2);
                if (spec.length != 2 || !Arrays.asList(spec[1].split(",")).contains(options.get(spec[0])))
                    return result.publishSectionIds(props);
            }
            for (var key : props.stringPropertyNames()) {
                if (!key.startsWith("interior.")) continue;
                var source = Integer.parseInt(key.substring("interior.".length()));
                var base = Integer.parseInt(props.getProperty(key).trim());
                // Four IDs, base through base + 3, all at or below 0x7FFE.
                if (!map.containsKey(source) || base < 0 || base > 0x7FFE - 3)
                    throw new IllegalArgumentException("invalid interior range");
                for (var id = base; id < base + 4; id++) {
                    if (map.containsKey(id) || map.containsValue(id))
                        throw new IllegalArgumentException("interior ID collision");
                    for (var placed : result.bands.values())
                        if (inBand(id, placed)) throw new IllegalArgumentException("interior overlaps band");
                    for (var placed : result.snow.values())
                        if (id >= placed && id < placed + 120)
                            throw new IllegalArgumentException("interior overlaps snowTint");
                    for (var placed : result.interior.values())
                        if (id >= placed && id < placed + 4)
                            throw new IllegalArgumentException("overlapping interior IDs");
                }
                result.interior.put(source, base);
            }
            // Cube snow and section IDs are added whether or not the interior keys were read.
            return result.publishSectionIds(props);
        } catch (IOException | IllegalArgumentException e) {
            // A broken declaration is ignored rather than failing the pack
            LogUtils.getLogger().warn("Ignoring fluff shader protocol: {}", e.toString());
            // Any partially built result is discarded.
            return NONE;
        }
    }

    /**
     * Half-open range [base, base + 3072).
     */
    private static boolean inBand(int id, int base) {
        return id >= base && id < base + 3 * 1024;
    }

    /** Implemented by Iris shader packs to expose their declaration. */
    public interface Pack {
        /**
         * sync casts Iris's current pack to this and reads its declaration through it.
         */
        FluffMaterials betterfoliage$materials();
    }

    /** Per-quad fluff data. */
    public interface Quad {
        FluffQuad betterfoliage$fluffQuad();
        EsSnowQuad betterfoliage$cubeSnow();
    }

    public static void sync() {
        // Reset first so a missing or incompatible Iris, or a pack without a declaration, leaves
        // NONE active.
        active = NONE;
        try {
            // getCurrentPack is called as a static method, hence the null receiver, and its
            // Optional result is unwrapped below.
            var pack = (Optional<?>) Class.forName("net.irisshaders.iris.Iris")
                .getMethod("getCurrentPack").invoke(null);
            // A pack that does not implement Pack, or returns null, keeps NONE.
            if (pack.orElse(null) instanceof Pack iris && iris.betterfoliage$materials() != null)
                active = iris.betterfoliage$materials();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Iris absent or incompatible: no pack materials
        }
    }
}

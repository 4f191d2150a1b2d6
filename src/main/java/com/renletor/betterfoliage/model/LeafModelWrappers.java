/*
 * Rebuilds a wrapper model of a known class. It reads the wrapped models from private fields,
 * passes each through the caller's bind callback, and calls the class's constructor with the
 * results, so the outer wrapper survives around bound children. Fields are looked up by name,
 * climbing the class hierarchy. Unknown classes give null.
 */
package com.renletor.betterfoliage.model;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/// Rebuilds known Continuity and Ecliptic Seasons model wrappers by reflection, without compile
/// dependencies on them. Incompatible wrappers are logged once and yield no result.
final class LeafModelWrappers {
    /**
     * Shared by all calls. add returns false for a class name already logged, which keeps one
     * warning per type.
     */
    private static final Set<String> warned = new HashSet<>();

    static BakedModel bind(BakedModel model, UnaryOperator<BakedModel> bind) {
        String type = model.getClass().getName();
        try {
            return switch (type) {
                case "me.pepperbell.continuity.client.model.EmissiveBakedModel" -> (BakedModel)
                        model.getClass().getConstructor(BakedModel.class).newInstance(bind.apply(child(model)));
                // This wrapper also takes its defaultState field back unchanged.
                case "me.pepperbell.continuity.client.model.CtmBakedModel" -> (BakedModel)
                        model.getClass().getConstructor(BakedModel.class, BlockState.class)
                                .newInstance(bind.apply(child(model)), field(model, "defaultState"));
                case "com.teamtea.eclipticseasons.client.model.SeasonBiomeGoingModel" -> {
                    var models = new ArrayList<Pair<Object, BakedModel>>();
                    // Only the second member of each pair is a model and gets bound; the first
                    // member is kept as is.
                    for (Object value : (List<?>) field(model, "models")) {
                        Pair<?, ?> pair = (Pair<?, ?>) value;
                        models.add(Pair.of(pair.getFirst(), bind.apply((BakedModel) pair.getSecond())));
                    }
                    yield (BakedModel) model.getClass().getConstructor(BakedModel.class, List.class)
                            .newInstance(bind.apply(child(model)), models);
                }
                // Both the models map and the snowModels map are rebuilt through seasons, together
                // with the wrapped original.
                case "com.teamtea.eclipticseasons.client.model.SeasonGoingModel" -> (BakedModel)
                        model.getClass().getConstructor(BakedModel.class, Map.class, Map.class)
                                .newInstance(bind.apply(child(model)), seasons(field(model, "models"), bind),
                                        seasons(field(model, "snowModels"), bind));
                default -> null;
            };
        } catch (ReflectiveOperationException | ClassCastException | LinkageError incompatible) {
            if (warned.add(type)) {
                LogUtils.getLogger().warn("Automatic leaf binding cannot inspect {}", type, incompatible);
            }
            return null;
        }
    }

    private static BakedModel child(BakedModel model) throws ReflectiveOperationException {
        return (BakedModel) field(model, "originalModel");
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, List<Pair<BakedModel, BakedModel>>> seasons(
            Object value, UnaryOperator<BakedModel> bind) {
        // LinkedHashMap keeps the source map's iteration order. The keys are copied unchanged and
        // both members of each pair are bound.
        var result = new LinkedHashMap<Object, List<Pair<BakedModel, BakedModel>>>();
        ((Map<Object, List<?>>) value).forEach((term, list) -> {
            var pairs = new ArrayList<Pair<BakedModel, BakedModel>>();
            for (Object item : list) {
                Pair<?, ?> pair = (Pair<?, ?>) item;
                pairs.add(Pair.of(bind.apply((BakedModel) pair.getFirst()), bind.apply((BakedModel) pair.getSecond())));
            }
            result.put(term, pairs);
        });
        return result;
    }

    private static Object field(Object value, String name) throws ReflectiveOperationException {
        Class<?> type = value.getClass();
        // getDeclaredField sees only the class itself, so the search climbs superclasses. If no
        // class declares the name, NoSuchFieldException reaches the catch in bind.
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(value);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
